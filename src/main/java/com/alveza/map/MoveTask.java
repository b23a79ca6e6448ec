/*
 * Holds one sprite's step chain and the time its movement is measured from.
 */
package com.alveza.map;

/**记录角色的移动信息*/
public final class MoveTask {
	
	boolean paused=false;
	/* 移动开始时间 */
	long startTime;
	/* 移动步骤 */
	MoveStep steps;

	final MapObject sprite;
	public MoveTask(MapObject sprite){
		this.sprite=sprite;
	}
}
