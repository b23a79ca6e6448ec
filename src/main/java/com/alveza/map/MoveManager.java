/*
 * Moves map sprites in two ways: direct four-way control of one controlled sprite through
 * startMoving, and queued per-sprite MoveStep chains through scheduleMove, moveByDirection,
 * appendPath and moveTo, whose route comes from an A* search over grid cells. install submits the
 * ticker, which calls execute; each call first advances the controlled sprite by elapsed time,
 * sliding along obstacles, then walks activeMoves and advances each listed task. The node grid and
 * activeMoves are shared state guarded by lock, while per-sprite changes synchronize on the
 * sprite. setGrid must have supplied a grid before moveTo or any movement, and it stops all moves
 * first.
 */
package com.alveza.map;

import com.alveza.EventEngine;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.resource.Releasable;
import com.alveza.util.BinaryHeap;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;
import com.alveza.util.ThreeWayComparator;

import java.text.MessageFormat;

/**  
 * <p>地图角色移动管理器</p>
 * <p>负责角色的移动，使用A*寻路算法进行寻路</p>
 */
public final class MoveManager implements Releasable, ThreeWayComparator,TaskAction{
	//当前控制角色
	MapObject sprite;
	//上次走消息
	long lastTime;//为控制速度而使用
	
	/**
	 * Set by install and cleared by uninstall; advanceSprite asks it whether each pixel position
	 * is passable for the sprite.
	 */
	private MapDriver walkMap;
	private MapData grid;
	/**
	 * Search nodes indexed [x][y], reused across searches; setGrid only ever grows it, so it can
	 * be larger than the current grid.
	 */
	private PathNode[][] nodes;
	/**
	 * Side step used when a horizontal move is blocked; startMoving and setSprite reset both side
	 * steps to -1, so execute picks a default on the first block.
	 */
	private byte horizontalDir;//角色偶数方向
	private byte verticalDir;//角色奇数方向
	/**
	 * Step costs in a 10:14 ratio, close to 1 : √2 for straight versus diagonal moves.
	 */
	private short straightCost=10;
	private short diagonalCost=14;
	/**
	 * While false, only the four straight neighbours are relaxed in findPath.
	 */
	private boolean allowDiagonal=false;//运动精灵是否能对角线行走
	/**
	 * direction is the requested heading; currentDirection is the one being walked and differs
	 * from it while execute slides around an obstacle.
	 */
	private byte direction=DIRECTION_UNDEFINED;//目标移动方向
	private byte currentDirection=DIRECTION_UNDEFINED;//当前移动方向
	/**
	 * recyclePoint adds while the size is <= this value, so the point pool can reach 51 entries.
	 */
	private byte maxPoolSize=50;//移动对象池的大小
	int expandedCount=0;

	/**
	 * MoveTask entries; execute, cancelMove and scheduleMove walk it from the sentinel backwards
	 * and change it only under lock.
	 */
	private LinkedObjectList activeMoves=new LinkedObjectList();
	/**
	 * Submitted to the engine queue by install and stopped by uninstall; it drives execute.
	 */
	private StateHolder ticker=new StateHolder(this, 0);

	private LinkedObjectList movePool=new LinkedObjectList();
	/**
	 * The same codes as MoveStep: 0 up, 1 left, 2 down, 3 right.
	 */
	static final byte DIRECTION_UNDEFINED=-1;
	private static final byte DIRECTION_LEFT=1;
	private static final byte DIRECTION_RIGHT=3;
	private static final byte DIRECTION_UP=0;
	private static final byte DIRECTION_DOWN=2;

	private Object lock=new Object();
	
	/**
	 * Returns the direction code from start to end, comparing x first: larger x gives 3 (RIGHT),
	 * smaller x 1 (LEFT), then larger y 2 (DOWN), smaller y 0 (UP), and equal points -1. E.g.
	 * (5,5) to (5,9) gives 2.
	 */
	public static int getDirection(Point2 start,Point2 end){
		int out=DIRECTION_UNDEFINED;
		if(start.xCoord<end.xCoord){
			out=DIRECTION_RIGHT;
		}else{
			if(start.xCoord>end.xCoord){
				out=DIRECTION_LEFT;
			}else{
				if(start.yCoord<end.yCoord){
					out=DIRECTION_DOWN;
				}else{
					if(start.yCoord>end.yCoord){
						out=DIRECTION_UP;
					}
				}
			}
		}
		return out;
	}
	//向四个方向的移动方法
	
	private void startMoving(byte direction) {
		// Any queued step chain on the controlled sprite is cancelled first, so the two movement
		// modes never drive it together; lastTime is stamped so the first execute tick measures
		// distance from this call.
		if (sprite != null){
			synchronized(sprite){
				// 重复设置方向会有一些问题，所以这里每次都需要初始化
				if (sprite.isMoving())
					cancelMove(sprite);
				verticalDir=-1;
				horizontalDir=-1;
				this.direction=direction;
				lastTime = EventEngine.currentTime();
				this.setDirection(this.direction);
				this.sprite.setPriority(this.currentDirection);
				this.sprite.addFlags((short) 2);
				this.sprite.activate();
			}
		}
	}
	
	private void recyclePoint(Point2 node) {

		if (movePool.size() <= maxPoolSize) {
			movePool.addLast(node);
		}
	}
	
	/**
	 * Returns true only when (x,y) is walkable and is the destination, whether it was newly
	 * opened, improved or left as is; closed nodes are never updated. A new node's cost is
	 * PathNode.estimateCost from current to (x,y) plus current.cost, while an improved open node
	 * uses the passed step cost.
	 */
	private boolean relaxNode(BinaryHeap openList,PathNode current,int x,int y,short cost,int destX,int destY,short characterType){
		boolean flag=false;
		if(isWalkable(characterType,x,y)){
			PathNode node=nodes[x][y];
			//节点没有被访问过
			if(node==null){
				node= PathNode.obtain(current,x,y);
				nodes[x][y]=node;
				node.heuristic= PathNode.estimateCost(x,y,destX,destY);
				node.cost= PathNode.estimateCost(current.x,current.y,x,y);
				node.cost+=current.cost;
				node.updateTotal();
				node.markOpen();
				openList.add(node);
				expandedCount++;
			}else if(node.isOpen()){
				//节点已经被访问了
				//打开列表中
				int newCost=current.cost+cost;
				if(newCost<node.cost){
					node.parent=current;
					node.cost=(short)newCost;
					node.updateTotal();
					// Removing and re-adding makes the heap reorder the node by its lowered total.
					openList.remove(node);
					openList.add(node);
				}
			}

			//判断是不是终点
			if(x==destX&&y==destY){
				flag=true;
			}
		}
		return flag;
	}
	
	/**判断是否可走*/
	private boolean isWalkable(short kind,int x, int y) {
		// Out-of-range cells are never walkable; otherwise a cell is walkable only when
		// grid.hasAttribute reports false for that kind.
		return (x<0||y<0||x>=grid.width||y>=grid.height)?false:!grid.hasAttribute(kind,x,y);
	}
	
	//使用A*算法寻路
	private Point2[] findPath(int startX,int startY,int destX,int destY,short characterType){
		
		// Returns cell points from start to destination inclusive, or null when either end is out
		// of range or not walkable, or when no route exists.
		Point2[] out=null;
		if(startX<0||startY<0||startX>=grid.width||startY>=grid.height||destX<0||destY<0||destX>=grid.width||destY>=grid.height){
			//越界
			return null;
		}
		
		if(!isWalkable(characterType,startX,startY)){
			//起点不可走
			return null;
		}
		
		if(!isWalkable(characterType,destX,destY)){
			//终点不可走
			return null;
		}

		// Counts the start node, so the debug log shows nodes created against the grid area.
		expandedCount=1;
		long startTime=EventEngine.currentTime();
		
		//寻路
		synchronized(lock){
			// Returns the previous search's nodes to the PathNode pool, so each cell holds at most
			// one node for this search.
			this.clearNodes();
	
			BinaryHeap openList=new BinaryHeap();
			// The heap orders by compare below, so poll yields the lowest totalCost.
			openList.setComparator(this);
			
			//初始化起始节点
			PathNode current=PathNode.obtain(null,startX,startY);
	
			//添加到开放列表中
			nodes[startX][startY]=current;
			openList.add(current);
			current.cost=0;
			current.heuristic= PathNode.estimateCost(startX,startY,destX,destY);
			current.updateTotal();
	
			//是否是终点
			boolean finish=false;
			// Neighbours are tried in the order up, left, down, right (with diagonals between them
			// when allowed); the short-circuit chain stops at the first one that is the
			// destination, so the search ends on reaching the goal as a neighbour, before it is
			// polled.
			while((current!=null)&&(!finish)) {
				//先尝试直行
				if(relaxNode(openList,current,current.x, current.y- 1, straightCost,destX,destY,characterType)){
					//上
					finish=true;
				}else if(allowDiagonal&&isWalkable(characterType,current.x, current.y) && isWalkable(characterType,current.x- 1, current.y)&&relaxNode(openList,current,current.x- 1, current.y- 1, diagonalCost,destX,destY,characterType)){
					//left top
					finish=true;
				}else if(relaxNode(openList,current,current.x- 1, current.y, straightCost,destX,destY,characterType)){
					//left
					finish=true;
				}else if(allowDiagonal&&isWalkable(characterType,current.x- 1, current.y) &&isWalkable(characterType,current.x, current.y+1)&&relaxNode(openList,current,current.x- 1, current.y+1, diagonalCost,destX,destY,characterType)){
					//left bottom
					finish=true;
				}else if(relaxNode(openList,current,current.x, current.y+ 1, straightCost,destX,destY,characterType)) {
					//下
					finish=true;
				}else if(allowDiagonal&&isWalkable(characterType,current.x, current.y+1) &&isWalkable(characterType,current.x+1, current.y)&&relaxNode(openList,current,current.x+1, current.y+1, diagonalCost,destX,destY,characterType)){
					//right bottom
					finish=true;
				}else if(relaxNode(openList,current,current.x+ 1, current.y, straightCost,destX,destY,characterType)) {
					//right
					finish=true;
				}else if(allowDiagonal&&isWalkable(characterType,current.x, current.y- 1) &&isWalkable(characterType,current.x+1, current.y)&&relaxNode(openList,current,current.x+1, current.y+1, diagonalCost,destX,destY,characterType)){
					//right top
					finish=true;
				}else{
					// An empty open list with no goal reached leaves finish false, so null is
					// returned.
					if(openList.isEmpty()){
						current=null;//没有需要访问的节点，寻路结束
						finish=false;
						System.out.println("OpenList is empty");
					}else{
						current=(PathNode)openList.poll();
						current.markClosed();
					}
				}
	
				
			}
			long endTime=EventEngine.currentTime();
			if (Logger.instance.isDebugEnabled()){
				Logger.instance.debug("寻路耗时(毫秒):"+(endTime-startTime)+",消耗节点："+expandedCount+"/"+grid.width*grid.height).newLine();
			}
			if(!finish){
				//寻路失败
				out=null;
			}else{
				//寻路成功
				PathNode target=nodes[destX][destY];
				// Counts nodes along the parent chain; e.g. a straight route from (2,3) to (4,3)
				// gives 3 points, start included.
				int length=0;
				PathNode node=target;
				//计算寻路长度
				while(node!=null){
					node=node.parent;
					length++;
				}
				//创建路径数组，用来保存路径
				out=new Point2[length];
		
				int index=out.length-1;
				node=target;
		
				//填充路径
				while(index>=0){
					short x=node.x;
					short y=node.y;
					Point2 point = null;
					// Points come from movePool when it has any, filled from the end so index 0 is
					// the start cell.
					if (movePool.isEmpty()){
						point = new Point2(x,y);
					}else{
						point= (Point2)movePool.pollFirst();
						point.moveTo(x,y);
					}
					out[index]=point;
					node=node.parent;
					index--;
				}
			}
		}
		return out;
	}
	
	private void setDirection(byte direction) {
		this.currentDirection=direction;
		this.sprite.setPriority(direction);
	}

	/**
	 * Moves spr up to distance pixels in pieces no longer than one cell, checking passability at
	 * each piece end. Returns true only when the whole distance was walked (a distance of 0 on a
	 * passable spot counts); false for no grid, an unknown direction, an impassable current spot
	 * or a blocked piece. isPositive is true for LEFT and UP, which use negative offsets.
	 */
	private boolean advanceSprite(MapObject spr, byte toword, int distance) {
		boolean out = false;
		if (grid==null) return out;
		boolean pixelDirection;//角色是否水平移动
		boolean isPositive;//是否正向
		int step=0;//格子像素长度
		switch (toword) {
		case DIRECTION_LEFT://left
			isPositive= true;
			step=grid.cellWidth;
			pixelDirection=true;
			break;
		case DIRECTION_UP://up
			isPositive= true;
			step=grid.cellHeight;
			pixelDirection=false;
			break;
		case DIRECTION_DOWN://down
			isPositive= false;
			step=grid.cellHeight;
			pixelDirection=false;
			break;
		case DIRECTION_RIGHT://right
			isPositive=false;
			step=grid.cellWidth;
			pixelDirection=true;
			break;

		default:
			pixelDirection=true;
			isPositive=false;
			if (Logger.instance.isDebugEnabled())
				Logger.instance.debug("未知方向：sprite="+spr+",toword="+toword).newLine();
			return out;
		}
		int absX = spr.position.xCoord, absY = spr.position.yCoord;
		int newX,newY;
		//控制人物移动
		int offsetX=0, offsetY=0;
		if (walkMap.isPassable(spr,absX,absY)) { 
			//当前位置可行
			while(distance>0){
				//防止出现一步了大
				int pieceLength = StreamUtil.min(step,distance);
				distance-=pieceLength;
				//移动一个格子
				if(pixelDirection){
					//左右移动
					offsetX = isPositive ? -pieceLength : pieceLength;
					offsetY=0;
				}else{
					//上下移动
					offsetY=isPositive ? -pieceLength : pieceLength;
					offsetX=0;
				}
				newX = absX+offsetX;
				newY = absY+offsetY;
	
				if(walkMap.isPassable(spr,newX,newY)){
					//当前位置行走的话，直接跳转
					spr.setPosition(newX,newY);
					absX = newX;
					absY = newY;
				}else {
					//如果不能走,让角色对齐格子，并保持
					if(pixelDirection){
						//垂直方向快速对齐
						int quickAdjust=0;
						if(isPositive){
							quickAdjust = (grid.cellWidth-newX%grid.cellWidth)+1;
						}else{
							quickAdjust = -(newX%grid.cellWidth)-1;
						}
						spr.setPosition(newX+quickAdjust,absY);
					}else{
						//水平方向快速对齐
						int quickAdjust=0;
						if(isPositive){
							quickAdjust = (grid.cellHeight-newY%grid.cellHeight)+1; 
						}else{
							quickAdjust = -(newY%grid.cellHeight)-1;
						}
						spr.setPosition(absX,newY+quickAdjust);
					}
					return false;
				}
			}
			out=true;
		} 
		return out;
	}
	
	/**
	 * Each non-null node goes back to the PathNode pool and every slot is nulled, so relaxNode
	 * sees every cell as unvisited.
	 */
	private void clearNodes(){

		if(nodes!=null){
			for(int x=0;x<nodes.length;x++){
				for(int y=0;y<nodes[x].length;y++){
					PathNode temp=nodes[x][y];
					if(temp!=null){
						PathNode.recycle(temp);
					}
					nodes[x][y]=null;
				}
			}
		
		}
	}
	
	public final void release() {
		this.movePool.clear();
	}

	/**
	 * Ascending totalCost by subtraction; the key argument is unused.
	 */
	public final int compare(Object obj1,Object obj2,int key){
		return ((PathNode)obj1).totalCost-((PathNode)obj2).totalCost;
	}
	protected final void uninstall() {
		this.walkMap = null;
		this.ticker.stopIfRunning();
		ResourceManager.getInstance().unregisterReleasable(this);
		if (Logger.instance.isDebugEnabled())
			Logger.instance.debug("卸除移动管理器").newLine();
	}
	
	/**
	 * All moves stop before the grid changes. nodes is reallocated only when the new grid exceeds
	 * the previous one in width or height (or there was none), and is dropped for a null grid.
	 */
	final void setGrid(MapData g) {
		this.stopAllMoves();
		this.clearNodes();
		if (g != null && (grid == null || grid.width < g.width
				|| grid.height < g.height)) {
			nodes=new PathNode[g.width][g.height];
		} else if (g == null) {
			// 现有节点数组足够大时继续使用
			nodes = null;
		}
		//设置地图
		grid = g;
	}

	/**
	 * Registered with ResourceManager so release empties the point pool; uninstall reverses both
	 * steps.
	 */
	protected final void install(MapDriver driver) {
		this.walkMap = driver;
		//开始运行移动脚本
		TaskQueue.getEngineQueue().submit(this.ticker);
		ResourceManager.getInstance().registerReleasable(this);
		if (Logger.instance.isDebugEnabled())
			Logger.instance.debug("安装移动管理器").newLine();
	}

	/**按方向移动指定像素长度*/
	public final void moveByDirection(
			MapObject sprite,
			byte direction,
			int pixelLength) {
		MoveStep step = MoveStep.obtain();
		step.direction = direction;
		step.length = pixelLength;

		this.scheduleMove(sprite,step);
	}
	
	/**
	 * Replaces the sprite's remaining steps with the chain headed by step, creates the MoveTask on
	 * first use, and lists that task in activeMoves at most once. Does nothing for a null step or
	 * a disabled sprite.
	 */
	public final void scheduleMove(MapObject sprite,MoveStep step){

		boolean registered = false;

		synchronized (sprite){
			if(step==null||!sprite.isEnabled()){
				return;
			}
			if(sprite==this.sprite&&this.direction!=MoveManager.DIRECTION_UNDEFINED){
				this.cancelCurrentMove();
			}
			//如果注册过了则不用再注册了
			if (sprite.animation == null) {
				sprite.animation = new MoveTask(sprite);
				registered = false;
			} else {
				registered = true;
			}
			sprite.animation.steps=step;
			// startTime is reset only for a sprite at rest, so a sprite given a new route mid-walk
			// keeps its frame timing.
			if(!sprite.isMoving()){
				sprite.animation.startTime = EventEngine.currentTime();
			}else{
				sprite.removeFlags((short) 2);
				sprite.enter();
			}
			sprite.addFlags((short) 2);
			sprite.removeFlags((short) 4);
			sprite.setPriority(sprite.animation.steps.direction);
			sprite.activate();
		}

		//将移动对象加入移动队列中
		synchronized(this.lock) {
			// A sprite that already had a MoveTask may have been unlinked when its last chain
			// finished, so the list is searched before pushing to avoid a duplicate entry.
			if (registered) {
				ListNode node = this.activeMoves.getSentinel();
				node = node.getPrev();
				boolean found = false;
				while (node != this.activeMoves.getSentinel()) {
					MoveTask move = (MoveTask) node.getValue();
					if (move == sprite.animation) {
						found = true;
						break;
					}
					node = node.getPrev();
				}
				if (!found) {
					this.activeMoves.push(sprite.animation);
				}
			} else {
				this.activeMoves.push(sprite.animation);
			}
		}

	}
	
	/**取消精灵的移动*/
	public final boolean cancelMove(MapObject spr) {
		// Returns false when the sprite has no task or isMoving() is false. Otherwise it marks the
		// sprite stopped (flag 4), unlinks its task and returns true, even if the task was not
		// listed.
		boolean out=false;
		synchronized(spr){
			if(spr.animation==null){
				return out;
			}
			// 如果非静止，则不能去掉静止的请求
			if(!spr.isMoving()){
				return out;
			}
			
			if(spr==this.sprite){
				this.cancelCurrentMove();
			}
			spr.removeFlags((short) 2);
			spr.addFlags((short) 4);
			spr.enter();
		}
		synchronized(this.lock) {
			ListNode move = this.activeMoves.getSentinel();
			move = move.getPrev();
			label:
			while (move != null) {
				if (move == this.activeMoves.getSentinel()) {
					break label;
				}
				MoveTask task = (MoveTask) move.getValue();
				if (task == spr.animation) {
					this.activeMoves.unlink(move);
					break label;
				} else {
					move = move.getPrev();
				}
			}
			out = true;
		}
		return out;
	}

	/**移动到目标点*/
	public final boolean moveTo(MapObject sprite,int destX,int destY){
		
		// destX and destY are cell coordinates; the sprite's pixel position is divided by the cell
		// size to get the start cell. Returns false when there is no path or the sprite already
		// stands on the destination (one point).
		boolean out=true;
		int sx=sprite.position.xCoord;
		int sy=sprite.position.yCoord;
		

		Point2[] path=this.findPath(sx/grid.cellWidth,sy/grid.cellHeight,destX,destY,sprite.getKind());
		
		if(path!=null&&path.length>=2){
			Point2 node=path[0];
			int index=1;
			
			MoveStep root = null;
			MoveStep current = null;
			// Each consecutive point pair becomes a one-cell step; e.g. with 32 px cells,
			// (1,1),(2,1),(3,1),(3,2) gives RIGHT 32, RIGHT 32, DOWN 32, which merge turns into
			// RIGHT 64, DOWN 32.
			while(index<path.length){
				Point2 target=path[index];

				//当前
				if(root==null){
					root=MoveStep.obtain();
					current=root;
				}else{
					// The direction given here is overwritten below once the pair's offset is
					// known.
					current=current.replaceNext(MoveStep.DIRECTION_UP);
				}
				
				int x=target.xCoord-node.xCoord;
				int y=target.yCoord-node.yCoord;
				
				//左右移动
				if(x!=0&&y==0){
					//向左
					if(x<0){
						current.direction=MoveStep.DIRECTION_LEFT;
					}else{
						current.direction=MoveStep.DIRECTION_RIGHT;
					}
					//分成整格
					int temp=StreamUtil.abs(x);
					//数量
					current.length=temp*grid.cellWidth;

				}else if(x==0&&y!=0){
					if(y<0){
						current.direction=MoveStep.DIRECTION_UP;
					}else{
						current.direction=MoveStep.DIRECTION_DOWN;
					}

					//取得y坐标步长
					int temp=StreamUtil.abs(y);
					//数量
					current.length=temp*grid.cellHeight;

				}else{
					// A pair differing on both axes (a diagonal step) throws when debug logging is
					// on and otherwise returns false without scheduling.
					if (Logger.instance.isDebugEnabled()) {
						throw new RuntimeException(
								MessageFormat.format(Messages.translate("UEMoveManager.0"),node,target));
					}
					return false;					
				}

				//回收路径点
				this.recyclePoint(node);
				node = target;
				index++;
			}
			root.merge();
			this.recyclePoint(path[path.length-1]);
			this.scheduleMove(sprite, root);
		}else{
			if (Logger.instance.isDebugEnabled())
				Logger.instance.debug("没有可行路径到->"+destX+","+destY).newLine();
			out=false;
		}
		
		return out;
	}

	/**定时执行移动*/
	public final boolean execute(StateHolder stateHolder){
		try {
            walk:
            if(this.direction!=DIRECTION_UNDEFINED){
            	if(this.sprite!=null){
	            	// 如果角色速度为零了，则停止移动？！
	            	if(this.sprite.getFps()<=0 || !this.sprite.isEnabled()){
	            		this.cancelCurrentMove();
	            		break walk;
	            	}
	                long currentTimeMillis = EventEngine.currentTime();
					//根据角色速度计算角色应该移动的距离
	                int distance = (int) (currentTimeMillis - this.lastTime) * this.sprite.getFps() / 1000;
					boolean wantedMoved = this.advanceSprite(this.sprite,this.currentDirection,distance);
					if(this.sprite!=null){
						this.lastTime = currentTimeMillis;
						if(!wantedMoved){
							// Blocked while heading in the requested direction: on the map's edge
							// cell in that direction the move is cancelled; otherwise the sprite
							// turns to a side step, DOWN by default for horizontal moves and RIGHT
							// for vertical ones.
							if(this.currentDirection==this.direction){
								//失败
								int tempX=this.sprite.position.xCoord/grid.cellWidth;
								int tempY=this.sprite.position.yCoord/grid.cellHeight;
								switch(this.direction){
								case DIRECTION_LEFT:if(tempX==0){ this.cancelCurrentMove();break walk;}
									break;
								case DIRECTION_RIGHT:
									if(tempX==grid.width-1){
										this.cancelCurrentMove();
										break walk;
									}
									break;

								case DIRECTION_UP:if(tempY==0){ this.cancelCurrentMove();break walk;}
									break;
								case DIRECTION_DOWN: if(tempY==grid.height-1){ this.cancelCurrentMove();break walk;}
									break;
								}
								if(this.direction==DIRECTION_LEFT||this.direction==DIRECTION_RIGHT){
									//水平移动
									if(this.horizontalDir==-1){
										horizontalDir=DIRECTION_DOWN;//默认方向下
									}
									this.setDirection(horizontalDir);
								}else{
									//垂直移动
									if(verticalDir==-1){
										verticalDir=DIRECTION_RIGHT;
									}
									this.setDirection(verticalDir);
								}
							}else{
								//转换方向
								if(this.direction==DIRECTION_LEFT||this.direction==DIRECTION_RIGHT){
									//水平移动，垂直方向优先
									if(this.currentDirection==DIRECTION_DOWN){
										// The side step itself is blocked, so the opposite
										// perpendicular is chosen and remembered, and the next
										// block tries that side first.
										horizontalDir=DIRECTION_UP;
										this.setDirection(DIRECTION_UP);
									}else{
										horizontalDir=DIRECTION_DOWN;
										this.setDirection(DIRECTION_DOWN);
									}
								}else{
									//水平优先
									if(this.currentDirection==DIRECTION_LEFT){
										verticalDir=DIRECTION_RIGHT;
										this.setDirection(DIRECTION_RIGHT);
									}else{
										verticalDir=DIRECTION_LEFT;
										this.setDirection(DIRECTION_LEFT);
									}
								}
							}
						}else{
							//成功
							if(this.currentDirection!=this.direction){
								// After a successful side step, the sprite returns to the
								// requested direction once the neighbouring cell that way is
								// walkable for its kind.
								int tempX=this.sprite.position.xCoord/grid.cellWidth;
								int tempY=this.sprite.position.yCoord/grid.cellHeight;
								if(this.direction==DIRECTION_DOWN){
		           					//下
		           					short characterType=this.sprite.getKind();
		           					if(this.isWalkable(characterType, tempX, tempY+1)){
		           						this.setDirection(this.direction);
		           					}
		           				}else if(this.direction==DIRECTION_LEFT){
									//左
									short characterType=this.sprite.getKind();
									if(this.isWalkable(characterType, tempX-1, tempY)){
										this.setDirection(this.direction);
									}
								}else if(this.direction==DIRECTION_RIGHT){
		           					//右
		           					short characterType=this.sprite.getKind();
		           					if(this.isWalkable(characterType, tempX+1, tempY)){
		           						this.setDirection(this.direction);
		           					}
		           				}else if(this.direction==DIRECTION_UP){
		           					//上
		           					short characterType=this.sprite.getKind();
		           					if(this.isWalkable(characterType, tempX, tempY-1)){
		           						this.setDirection(this.direction);
		           					}
		           				}
							}
						}
					}
            	}
            }
        } catch (Exception e) {
			e.printStackTrace();
		}

		// One timestamp for all tasks keeps them in step within a tick.
		long currentTime = EventEngine.currentTime(); //所有移动使用同一时间
		
		try{
			/* 取出每个移动容器 */
			ListNode node = this.activeMoves.getSentinel();
	
			node = node.getPrev();
			tasks:
			while (node != this.activeMoves.getSentinel()) {
				MoveTask task = (MoveTask) node.getValue();
				// The previous node is taken before processing because the current node may be
				// unlinked during it.
				ListNode nextNode = node.getPrev();
				/* 被告知要停止 */
				try {
					if (task.sprite.hasFlags((short) 4)) {
						/* 从活动容器移去 */
						synchronized (this.lock) {
							this.activeMoves.unlink(node);
						}
						if (Logger.instance.isDebugEnabled())
							Logger.instance.debug("已经被告知停止:" + task.sprite).newLine();
					} else {
						// 计算时间移动多少
						int duration = (int)(currentTime - task.startTime);
	
						// A task is skipped until at least one frame delay has passed since its
						// startTime.
						if (duration < task.sprite.frameDelayMs) {
							// 0人物暂停
							node = nextNode;
							continue;
						}
						// Whole frame delays are kept and the remainder is carried over; e.g. 130
						// ms with a 50 ms delay keeps 100 ms and sets startTime 30 ms back.
						int discard = duration
								% task.sprite.frameDelayMs;

						duration -= discard;
						/* 更新时间 */
						long startTime = currentTime - discard;
						
						MoveStep step = (MoveStep) task.steps;
						if(step==null){
							//没有移动步骤了，移去活动容器
							synchronized (this.lock) {
								this.activeMoves.unlink(node);
							}
							task.sprite.removeFlags((short) 2);
							task.sprite.exit();
						}else{
							int speed = task.sprite.getFps(); //角色移动速度
							if(speed<=0 || !task.sprite.isEnabled()){
								// 如果速度已经为0了，则取消移动
								this.cancelMove(task.sprite);
								node = nextNode;
								continue;
							}
							
							// 计算这段时间可以移动的像素
							int length = speed * duration / 1000;
							if(length==0){
								node = nextNode;
								continue;
							}
							
							// 每帧移动的像素不超过速度除以帧率
							int fps = EventEngine.getInstance().getFps();
							// Caps a tick at ceil(speed / engine fps) pixels; e.g. speed 100 at 30
							// fps allows at most 4 px even after a long pause.
							if(fps>0){
								int lowLength = speed / fps;
								if(speed % fps != 0){
									lowLength ++;
								}
								
								if(length > lowLength){
									length = lowLength;
								}
							}
							
							task.startTime = startTime;
							while(length>0){
								// 每次最多移动一格
								int moveLength = StreamUtil.min(length,step.length);
								boolean advanced = this.advanceSprite(task.sprite,step.direction,moveLength);
								
								if(advanced){
									step.length-=moveLength;
									length-=moveLength;
									if(step.length==0){
										//当前运动结束
										step=step.next;
										// The next step is taken before release, because release
										// clears the finished step's next link.
										MoveStep.release(task.steps);
										task.steps = step;
									}
								}else{
									//控制失败，告诉精灵取消移动
									this.cancelMove(task.sprite);
									node = nextNode;
									continue tasks;
								}
								
								// 如果没有了下一步，走完退出
								if(step==null){
									// 移去活动容器
									synchronized (this.lock) {
										this.activeMoves.unlink(node);
									}
									task.sprite.removeFlags((short) 2);
									task.sprite.exit();	
									node = nextNode;
									continue tasks;
								}
	
								// Priority follows the direction of the step now at the head of
								// the chain.
								task.sprite.setPriority(task.steps.direction);
							}
						}//间隔时间移动	
					}//移动
					
				} catch (Throwable e) {
					//出错，停止移动
					this.cancelMove(task.sprite);
					e.printStackTrace();
				}
				
				// 继续下一个执行
				node = nextNode;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**停止所有的移动*/
	private void stopAllMoves() {
		// A snapshot is needed because cancelMove unlinks entries; cancelMove returns early for
		// sprites whose isMoving() is false, so their entries stay listed until execute removes
		// them.
		Object[] snapshot = this.activeMoves.toArray();
		for (int i = 0; i < snapshot.length; i++) {
			MoveTask move = (MoveTask) snapshot[i];
			this.cancelMove(move.sprite);
		}

		this.cancelCurrentMove();
	}

	/**停止所有移动，并取消当前角色的移动*/
	public final void stop(){
		this.stopAllMoves();
	}

	/**
	 * Stops the old sprite's direct control before switching, and clears the heading and side
	 * steps so the new sprite starts idle.
	 */
	public final void setSprite(MapObject newSprite){
		//检查角色是否已经有移动请求了
		this.cancelCurrentMove();

		this.sprite=newSprite;
		this.verticalDir=-1;
		this.horizontalDir=-1;
		this.direction = DIRECTION_UNDEFINED;
	}
	
	public final void appendPath(MapObject sprite,MoveStep move){
		// When isMoving() is true, move (with any chain it heads) is appended to the tail of the
		// sprite's listed task; otherwise it is scheduled as a fresh chain.
		boolean moved=sprite.isMoving();
		if(moved){
			//加入新的移动步骤
			synchronized(this.lock) {
				ListNode root = this.activeMoves.getSentinel();
				ListNode node = root.getPrev();
				while (node != root) {
					MoveTask task = (MoveTask) node.getValue();
					node = node.getPrev();
					if (task.sprite == sprite) {
						// The new chain goes after the last existing step, or becomes the whole
						// chain when the task has run out of steps but is still listed.
						if (task.sprite.animation.steps != null) {
							task.sprite.animation.steps.tail().next = move;
						} else {
							task.sprite.animation.steps = move;
						}
					}
				}
			}
		}else{
			this.scheduleMove(sprite,move);
		}
	}
	
	public final void moveDown(){
		this.startMoving(DIRECTION_DOWN);
	}

	public final void moveUp(){
		this.startMoving(DIRECTION_UP);
	}

	public final void moveLeft(){
		this.startMoving(DIRECTION_LEFT);
	}

	public final void moveRight(){
		this.startMoving(DIRECTION_RIGHT);
	}

	public final MapObject getSprite(){
		return this.sprite;
	}
	
	/**
	 * Acts only while flag 2 is set; it then clears the requested direction and sets flag 4, which
	 * execute and cancelMove use to stop movement.
	 */
	public final void cancelCurrentMove(){
		if (this.sprite != null){
			synchronized(this.sprite){
				if(this.sprite.hasFlags((short) 2)){
					this.direction=MoveManager.DIRECTION_UNDEFINED;
					this.sprite.removeFlags((short) 2);
					this.sprite.addFlags((short) 4);	
					this.sprite.exit();
				}
			}
		}
	}
}
