/*
 * Pooled A* node for one grid cell: cost is the path cost so far, heuristic the Manhattan
 * estimate, and totalCost their sum that orders the open list. State 0 is unvisited, 1 open and 2
 * closed.
 */
package com.alveza.map;

import com.alveza.util.LinkedObjectList;
import com.alveza.util.StreamUtil;

/**
 * 角色寻路结点
 */
public final class PathNode {
	static LinkedObjectList nodePool = new LinkedObjectList();
	static int poolLimit=1000;

	short x,y;
	short heuristic;
	short cost;
	short totalCost;
	PathNode parent;

	byte state=0;//0表示没有访问，1表示在开放列表中,2表示在关闭列表中

	static PathNode obtain(PathNode p,
			int x,
			int y) {
		PathNode node = null;
		if (nodePool.isEmpty()) {
			node=new PathNode();
		}else{
			node=(PathNode)nodePool.pollFirst();
		}

		node.x = (short)x;
		node.y = (short)y;
		node.parent=p;
		node.state=0;
		return node;
	}

	/**
	 * Manhattan distance times 10, cast to short; for example, (0,0) to (3,4) gives 70.
	 */
	static short estimateCost(int x1,int y1,int x2,int y2){
		return (short) ((StreamUtil.abs(x2 - x1) + StreamUtil.abs(y2 - y1)) * 10);
	}

	static void recycle(PathNode node) {
		if (nodePool.size() < poolLimit) {
			nodePool.push(node);
		}
	}
	
	public final void markClosed(){
		this.state=2;
	}
	
	public final boolean isOpen(){
		return this.state==1;
	}
	
	public final void markOpen(){
		this.state=1;
	}
	
	final void updateTotal(){
		this.totalCost=(short)(this.heuristic+this.cost);
	}
}
