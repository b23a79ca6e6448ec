/*
 * Pooled singly linked steps, each a direction code and a pixel length, that MoveManager consumes
 * head first. obtain and release recycle nodes through a shared pool capped at poolLimit,
 * replaceNext appends a fresh node, tail finds the end for appending, and merge folds neighbours
 * that share a direction.
 */
package com.alveza.map;

import com.alveza.util.LinkedObjectList;

/**移动一步，可以为链表。
 * direction:表示方向
 * pixLen:表示走多少像素
 * */
public final class MoveStep {
	public static final byte DIRECTION_LEFT= 1;//left
	public static final byte DIRECTION_UP= 0;//up
	public static final byte DIRECTION_DOWN= 2;
	public static final byte DIRECTION_RIGHT= 3;//right

	private static LinkedObjectList stepPool = new LinkedObjectList();
	public static int poolLimit= 200;

	/**方向*/
	public byte direction;
	/**当前方向走的长度*/
	public int length;

	public MoveStep next;

	private MoveStep(){

	}

	/**
	 * Fields are reset before pooling; once the pool holds poolLimit steps, further steps are
	 * simply not kept.
	 */
	public static void release(MoveStep step) {
		synchronized (MoveStep.stepPool) {
			if (MoveStep.stepPool.size() < MoveStep.poolLimit) {
				step.direction = -1;
				step.length = 0;
				step.next = null;
				MoveStep.stepPool.push(step);
			}
		}
	}

	public static MoveStep obtain() {
		MoveStep out;
		synchronized (MoveStep.stepPool) {
			if (MoveStep.stepPool.isEmpty()) {
				out = new MoveStep();
			} else {
				out = (MoveStep) MoveStep.stepPool.pollFirst();
			}
		}
		return out;
	}
	
	public final MoveStep tail(){
		MoveStep temp = this;
		while(temp.next!=null){
			temp = temp.next;
		}
		return temp;
	}
	
	/**
	 * Overwrites next without releasing any previous successor.
	 */
	public final MoveStep replaceNext(byte dir){
		MoveStep step = obtain();
		step.direction = dir;	
		step.length = 0;
		this.next = step;
		return this.next;
	}
	
	/**
	 * Merges equal-direction neighbours in place; e.g. RIGHT 32 → RIGHT 32 → DOWN 32 becomes RIGHT
	 * 64 → DOWN 32, and the removed node is released.
	 */
	public final void merge(){
		MoveStep current = this;
		while(current.next!=null){
			if(current.next.direction==current.direction){
				//同一方向,合并进行
				current.length+=current.next.length;
				//删除点
				MoveStep temp = current.next;
				current.next = current.next.next;
				//回收
				MoveStep.release(temp);
				
			}else{
				//不同方向，继续下一个
				current = current.next;
			}
		}
	}
	
	public final String toString(){
		return "[UEMoveNode:"+"toword="+this.direction+",pixLen="+this.length+"]"+(this.next!=null?"->"+this.next:"");
	}
}
