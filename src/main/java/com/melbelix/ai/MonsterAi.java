/*
 * Drives monster behaviour from a repeating task created with 2000 as its argument and submitted
 * to the IO queue. Each run walks EntityManager's monster list and advances a state machine for
 * every monster that is visible, on the map, collidable and has facing 0. In state 0 the monster
 * idles for a random number of runs, and in state 1 it takes one random walk inside its body box.
 * In state 2 it chases the player while they stay in its head box, state 3 walks it back to its
 * spawn, and state 4 means there is no path finder. attach must supply the MoveManager before
 * walking or chasing can happen.
 */
package com.melbelix.ai;

import com.melbelix.core.GameSession;
import com.melbelix.entity.Monster;
import com.melbelix.entity.PlayerUnit;
import com.alveza.map.MapDriver;
import com.alveza.map.MoveManager;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.util.Random;

public final class MonsterAi implements TaskAction {

	private MoveManager pathFinder = null;
	/**
	 * Direction codes drawn at random for a walk; in the walk code, 0 lowers y, 1 lowers x, 2
	 * raises y and 3 raises x.
	 */
	private byte[] directions;
	private StateHolder timer;
	/**
	 * Pixel size of one tile, used to turn pixel positions into tile coordinates for moveTo.
	 */
	private byte tileWidth = 16;
	private byte tileHeight = 16;
	private Monster current;
	private PlayerUnit player;
	/**
	 * Half side of the square around a chasing monster; inside it, the monster stops re-pathing
	 * toward the player.
	 */
	private int detectRange;
	private boolean active = true;
	private EntityManager manager;
	public static MonsterAi instance;
	private Random random = null;

	/**
	 * Returns a value from min to max inclusive: for (2, 5), the absolute random value modulo 4
	 * gives 0 to 3, which is shifted to 2 to 5.
	 */
	private int randomInRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Takes the shared EntityManager and the session's main role, then creates its task and
	 * submits it to the IO queue.
	 */
	public MonsterAi() {
		directions = new byte[] { 0, 2, 1, 3 };
		detectRange = 16;
		manager = EntityManager.getInstance();
		player = GameSession.getInstance().getMainRole();
		random = new Random();
		if (timer != null) {
			timer.stopIfRunning();
		}
		timer = TaskQueue.obtainTask(this, 2000);
		TaskQueue.getIoQueue().submit(timer);
	}

	public static void release() {
		if (instance != null && instance.timer != null) {
			if (instance.timer.isIdle()) {
				instance.timer.stopIfRunning();
			}
		}
		instance = null;
	}

	/**
	 * Sets the monster's state; entering chase (2) sets fps to 60, returning (3) sets it to 40,
	 * and other states keep the current rate.
	 */
	private static void setMonsterState(Monster monster, byte state) {
		switch (state) {
		case 2:
			monster.setFps(60);
			break;
		case 3:
			monster.setFps(40);
			break;
		}
		monster.state = state;
	}

	private boolean isNearPlayer(Monster monster) {
		int range = detectRange;
		return player.getX() > monster.getX() - range
				&& player.getX() < monster.getX() + range
				&& player.getY() > monster.getY() - range
				&& player.getY() < monster.getY() + range;
	}

	/**
	 * True when the player is strictly inside the square of half side scale around the monster;
	 * this is what triggers a chase.
	 */
	private boolean isPlayerInRange(Monster m) {
		int px = player.getX();
		int py = player.getY();
		boolean inRange = px > m.getX() - m.scale
				&& py > m.getY() - m.scale
				&& px < m.getX() + m.scale
				&& py < m.getY() + m.scale;
		if (inRange) {
			Logger.instance.isDebugEnabled();
		}
		return inRange;
	}

	/**
	 * True when the player is strictly inside the monster's head box, which bounds where the
	 * monster may chase.
	 */
	private boolean isInsideBounds(Monster m) {
		return player.getX() > m.headBox.x && player.getY() > m.headBox.y
				&& player.getX() < m.headBox.getRight()
				&& player.getY() < m.headBox.getBottom();
	}

	/**
	 * Until this is called, monsters in states 1 and 2 switch to state 4 instead of moving.
	 */
	public final void attach(MapDriver mapDriver) {
		this.pathFinder = mapDriver.getController();
	}

	@Override
	public final boolean execute(StateHolder stateHolder) {
		if (stateHolder != this.timer) {
			return false;
		}

		if (active) {
			// The size is re-read on every pass, so monsters added to the list during a run are
			// also handled.
			for (int i = 0; i < manager.monsters.size(); i++) {
				this.current = (Monster) manager.monsters.get(i);
				if (this.current != null && current.visible2
						&& this.current.isInMap()
						&& this.current.isCollidable()) {
					Monster m = this.current;
					switch (m.facing) {
					case 0:
						switch (m.state) {
						// Idle: counts runs while standing still, and after speed3 runs switches
						// to walking with a new wait of 2 to 5 runs.
						case 0:
							if (isPlayerInRange(m)) {
								setMonsterState(m, (byte) 2);
								break;
							}
							if (!m.isMoving()) {
								m.tier += 1;
								if (m.tier >= m.speed3) {
									m.tier = (byte) 0;
									m.state = (byte) 1;
									m.speed3 = (byte) randomInRange(2, 5);
								}
							}
							break;
						// Walk: the direction loop below caps the distance so the monster stops 3
						// px inside its body box. At y 100 with a box top of 60, for example, an
						// upward roll of 55 becomes 37.
						case 1:
							if (isPlayerInRange(m) && isInsideBounds(m)) {
								setMonsterState(m, (byte) 2);
								break;
							}
							if (m.isMoving()) {
								break;
							}
							if (this.pathFinder == null) {
								setMonsterState(m, (byte) 4);
								break;
							}
							if (m.bodyBox.height == 0 || m.bodyBox.width == 0) {
								break;
							}
							// With fewer than 10 px left in every direction no walk fits, so the step is
							// skipped.
							if (m.getY() - m.bodyBox.y - 3 < 10
									&& m.getX() - m.bodyBox.x - 3 < 10
									&& m.bodyBox.getBottom() - m.getY() - 3 < 10
									&& m.bodyBox.getRight() - m.getX() - 3 < 10) {
								break;
							}
							// pick random directions until the distance kept inside the body box reaches 10
							byte dir = 0;
							int range = 0;
							while (range < 10) {
								dir = directions[random.nextInt(4)];
								Rect2 box = m.bodyBox;
								int r = randomInRange(50, 70);
								switch (dir) {
								case 0:
									r = m.getY() - r < box.y ? m.getY() - box.y
											- 3 : r;
									break;
								case 1:
									r = m.getX() - r < box.x ? m.getX() - box.x
											- 3 : r;
									break;
								case 2:
									r = m.getY() + r > box.getBottom() ? box
											.getBottom() - m.getY() - 3 : r;
									break;
								case 3:
									r = m.getX() + r > box.getRight() ? box
											.getRight() - m.getX() - 3 : r;
									break;
								}
								range = r;
							}
							// After starting the walk the monster goes back to idle, so walks
							// alternate with waits.
							this.pathFinder.moveByDirection(m, dir, range);
							m.state = (byte) 0;
							break;
						// Chase: leaving the head box sends the monster back toward its spawn
						// tile. Otherwise, whenever it stands still outside detectRange, it paths
						// to the player's tile; an x of 200, for example, becomes column 12.
						case 2:
							if (this.pathFinder == null) {
								setMonsterState(m, (byte) 4);
								break;
							}
							if (!isInsideBounds(m)) {
								m.setFps(40);
								setMonsterState(m, (byte) 3);
								this.pathFinder.moveTo(m, m.spawnX
										/ this.tileWidth, m.spawnY
										/ this.tileHeight);
								break;
							}
							if (!m.isMoving() && !isNearPlayer(m)) {
								this.pathFinder.moveTo(m, player.getX()
										/ this.tileWidth, player.getY()
										/ this.tileHeight);
							}
							break;
						// Return: resumes the chase if the player comes back into range and
						// bounds; otherwise it wanders again once it has stopped moving.
						case 3:
							if (isPlayerInRange(m) && isInsideBounds(m)) {
								setMonsterState(m, (byte) 2);
								break;
							}
							if (!m.isMoving()) {
								setMonsterState(m, (byte) 1);
							}
							break;
						// No path finder: the monster stays in this state.
						case 4:
							isNearPlayer(m);
							break;
						}
						break;
					}
				}
			}
		}
		return true;
	}

}
