/*
 * Tracks the monsters and pickup items of the current map and brings them back after they are
 * killed or collected. Kills arrive as engine events and pickups through onItemPicked. Each one
 * queues a RespawnEntry, in deadEntries or respawnQueue, that holds the entity's creation id, the
 * map id and a countdown. A StateHolder timer on the game queue calls execute, which lowers every
 * countdown by five and re-adds expired entities when their map is the one recorded by
 * onTileChanged. Mission callbacks add or remove items tagged with mission ids, and onScroll sets
 * the visible2 flag that MonsterAi checks before moving a monster.
 */
package com.melbelix.ai;

import com.melbelix.core.guard.GameState;
import com.melbelix.entity.EventInfo;
import com.melbelix.entity.Monster;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionStep;
import com.alveza.EngineListener;
import com.alveza.map.MapArea;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapListener2;
import com.alveza.map.MapObject;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class EntityManager implements MissionListener, EngineListener,
		MapListener2, TaskAction {

	/**
	 * Shared instance, created lazily by getInstance; release stops its timer before clearing it.
	 */
	private static EntityManager instance;
	private Rect2 viewport;
	private MapDriver world;
	private StateHolder timer;
	/**
	 * Amount taken from every RespawnEntry countdown on each timer run, so a countdown of 10
	 * expires on the second run.
	 */
	private final byte tickStep = (byte) 5;
	/**
	 * Countdown entries for killed monsters, matched by creation id and map id and drained by
	 * execute.
	 */
	private ArrayBackedList deadEntries = new ArrayBackedList();
	public ArrayBackedList monsters = new ArrayBackedList();
	public ArrayBackedList items = new ArrayBackedList();
	/**
	 * Countdown entries for collected items; they expire in execute or are removed early by
	 * removeTrappedEntities.
	 */
	public ArrayBackedList respawnQueue = new ArrayBackedList();
	/**
	 * Id of the loaded map, kept current by onTileChanged; expired entries whose type differs are
	 * not respawned.
	 */
	private int mapId;
	/**
	 * Scratch references reused by execute.
	 */
	RespawnEntry tempEntry;
	Monster tempMonster;

	/**
	 * Takes the map driver from GameState and makes itself the owner of a new timer, which it
	 * submits with priority 5000. It then listens for map changes so that mapId follows the loaded
	 * map.
	 */
	public EntityManager() {
		this.world = GameState.getGameState().finishTransition();
		this.viewport = this.world.getViewRect();
		this.timer = new StateHolder();
		this.timer.setOwner(this);
		this.timer.priority = 5000;
		TaskQueue.getGameQueue().submit(timer);
		this.world.addMapListener(this);
	}

	public static EntityManager getInstance() {
		if (instance == null) {
			instance = new EntityManager();
		}
		return instance;
	}

	/**
	 * Linear search on the creation value, which serves as the entity id throughout this class;
	 * returns null when no monster matches.
	 */
	private Monster findMonsterById(long id) {
		for (int i = 0, count = monsters.size(); i < count; i++) {
			Monster m = (Monster) monsters.get(i);
			if (m.getCreatedAt() == id) {
				return m;
			}
		}
		return null;
	}

	public static void release() {
		if (instance.timer != null)
			instance.timer.stopIfRunning();
		instance = null;
	}

	/**
	 * Removes map items tagged with this mission's id unless one of their ids belongs to an
	 * accepted mission that is not yet completed. An item tagged with missions 4 and 7, for
	 * example, stays while mission 7 is still open. A removed item also loses its queued respawn
	 * for the current map, so execute does not bring it back.
	 */
	private void removeTrappedEntities(Mission mission) {
		int count = this.items.size();
		int id = mission.id;
		Mission[] missions = GameState.getGameState().getFightDisplay()
				.getAcceptedMissions();
		for (int i = 0; i < count; i++) {
			EventInfo entity = (EventInfo) this.items.get(i);
			if (entity.isInMap()) {
				boolean found = false;
				int[] entityIds = entity.getIds();
				for (int j = entityIds.length - 1; j >= 0; j--) {
					if (entityIds[j] == id) {
						found = true;
						break;
					}
				}
				if (found) {
					// Clears found as soon as any id of the item matches an open accepted mission,
					// which keeps the item.
					for (int j = entityIds.length - 1; j >= 0; j--) {
						for (int k = missions.length - 1; k >= 0; k--) {
							Mission currentMission = missions[k];
							if (currentMission != null
									&& !currentMission.isCompleted()
									&& entityIds[j] == currentMission.id) {
								found = false;
								break;
							}
						}
						if (!found) {
							break;
						}
					}
					if (found) {
						GameState.getGameState().finishTransition()
								.removeEntity(entity);
						for (int j = 0, total = respawnQueue.size(); j < total; j++) {
							RespawnEntry entry = (RespawnEntry) respawnQueue
									.get(j);
							if (entry != null && entry.id == entity.getCreatedAt()
									&& entry.type == mapId) {
								respawnQueue.removeAt(j);
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onScroll(int scrollX, int scrollY) {
		this.viewport.x = scrollX;
		this.viewport.y = scrollY;
		for (int i = 0, count = monsters.size(); i < count; i++) {
			Monster m = (Monster) monsters.get(i);
			if (m != null) {
				if (m.bodyBox.intersects(viewport)
						|| (m.getX() > viewport.x
								&& m.getX() < viewport.getRight()
								&& m.getY() > viewport.y && m.getY() < viewport
								.getBottom())) {
					m.visible2 = true;
				} else {
					m.visible2 = false;
				}
			}
		}
	}

	@Override
	public final void onRecordUpdated(Mission mission) {
		MissionStep[] steps = mission.getSteps();
		for (MissionStep step : steps) {
			if (step.isFinished() && !step.isDone()) {
				int size = this.items.size();
				for (int i = 0; i < size; i++) {
					EventInfo entity = (EventInfo) this.items.get(i);
					if (!entity.isInMap() && !entity.consumed) {
						int id = mission.id;
						boolean found = false;
						int[] entityIds = entity.getIds();
						for (int j = entityIds.length - 1; j >= 0; j--) {
							if (entityIds[j] == id) {
								found = true;
								break;
							}
						}
						if (found) {
							GameState.getGameState().finishTransition()
									.addEntity(entity);
						}
					}
				}
			}
		}
	}

	@Override
	public final void onStepUpdate(Mission mission, MissionStep step) {
		if (step.isFinished() && step.isDone()) {
			removeTrappedEntities(mission);
		}
	}

	@Override
	public final void onMissionMessage(Mission mission, String message) {
	}

	/**
	 * Takes a collected item off the map and marks it consumed so that onRecordUpdated will not
	 * restore it. Unless the item reports itself initialized, a respawn entry is queued for the
	 * current map with the item's limit as its countdown.
	 */
	public final void onItemPicked(EventInfo entity) {
		GameState.getGameState().finishTransition().removeEntity(entity);
		entity.consumed = true;
		if (!entity.isInitialized()) {
			RespawnEntry entry = new RespawnEntry();
			entry.id = entity.getCreatedAt();
			entry.timer = (short) entity.getLimit();
			entry.type = mapId;
			respawnQueue.addLast(entry);
		}
	}

	@Override
	public final void onAreaAdded(MapArea mapReader) {
	}

	@Override
	public final void onTileChanged(MapDriver mapCanvas, MapData mapLoader) {
		// A null map leaves the previous mapId in place.
		if (mapLoader != null) {
			mapId = mapLoader.getMapId();
		}
	}

	/**
	 * True when a monster with this id has a dead entry on the map shown by mapCanvas and that
	 * entry's pending flag is clear.
	 */
	public final boolean isPendingDeath(long id, MapDriver mapCanvas) {
		for (int i = 0, len = deadEntries.size(); i < len; i++) {
			RespawnEntry entry = (RespawnEntry) deadEntries.get(i);
			if (entry != null && entry.id == id
					&& entry.type == mapCanvas.getMapData().getMapId()
					&& !entry.pending) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the item has a queued respawn on the map shown by mapCanvas; onTick uses this to
	 * avoid re-adding collected items before their countdown ends.
	 */
	public final boolean isRespawnQueued(EventInfo entity, MapDriver mapCanvas) {
		for (int i = 0, len = respawnQueue.size(); i < len; i++) {
			RespawnEntry entry = (RespawnEntry) respawnQueue.get(i);
			if (entry.id == entity.getCreatedAt()
					&& entry.type == mapCanvas.getMapData().getMapId()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean execute(StateHolder holder) {
		if (holder == timer) {
			RespawnEntry entry;
			int i = 0;
			int size = deadEntries.size();
			while (i < size) {
				entry = (RespawnEntry) deadEntries.get(i);
				tempEntry = entry;

				tempEntry.timer = (short) (tempEntry.timer - tickStep);
				if (tempEntry.timer <= 0) {
					deadEntries.remove(tempEntry);
					// The entry has already been removed, so an expired entry for another map is
					// discarded without respawning anything.
					if (tempEntry.type == mapId) {
						tempMonster = findMonsterById(tempEntry.id);
						if (tempMonster != null) {
							if (!tempMonster.isInMap()) {
								tempMonster.visible2 = true;
								// State 0 is the idle state in MonsterAi, so a revived monster
								// starts idle and visible.
								tempMonster.state = (byte) 0;
								world.addEntity(tempMonster);
							}
						}
					}
					i--;
					size--;
				}
				i++;
			}

			int j = 0;
			int count = respawnQueue.size();
			while (j < count) {
				tempEntry = (RespawnEntry) respawnQueue.get(j);
				tempEntry.timer -= (short) tickStep;
				if (tempEntry.timer <= 0) {
					respawnQueue.removeAt(j);
					if (tempEntry.type == mapId) {
						long id = tempEntry.id;
						int entityCount = this.items.size();
						EventInfo item = null;
						// Searches the item list from the end for the creation id; an item already
						// back on the map is left alone.
						for (int k = entityCount - 1; k >= 0; k--) {
							EventInfo entity = (EventInfo) this.items.get(k);
							if (entity.getCreatedAt() == id) {
								item = entity;
								break;
							}
						}
						if (item != null && !item.isInMap()) {
							// Clearing consumed and making the item collidable again lets it be
							// picked up a second time.
							item.consumed = false;
							item.setCollidable(true);
							world.addEntity(item);
						}
					}
					j--;
					count--;
				}
				j++;
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean onEngineEvent(Object source, int eventCode) {
		if (eventCode == 0x6d
				&& GameState.getGameState() != null
				&& GameState.getGameState().getUiManager() != null) {
			long selectedId = GameState.getGameState().getUiManager()
					.getSelectedId();
			if (selectedId > 0L && selectedId != 0L) {
				// A monster found in the list is removed from the map unless its state type is 3.
				// It gets a dead entry only when it is not initialized and is either not loaded or
				// on a map whose direction is -1. With direction -1 the countdown is 10, which is
				// two timer runs; otherwise it is the monster's getPower2 value.
				Monster monster = findMonsterById(selectedId);
				if (monster != null && (monster instanceof Monster)) {
					if (monster.getStateType() != 3) {
						world.removeEntity(monster);
						monster.visible2 = false;
						if (!monster.isInitialized()
								&& (!monster.loaded || GameState.getGameState()
										.getMapDirection() == -1)) {
							RespawnEntry entry = new RespawnEntry();
							if (GameState.getGameState().getMapDirection() == -1) {
								entry.timer = (short) 10;
							} else {
								entry.timer = monster.getPower2();
							}
							entry.id = monster.getCreatedAt();
							entry.type = world.getMapData().getMapId();
							this.deadEntries.addLast(entry);
						}
					}
				} else {
					// An id missing from the monster list is looked up on the map, and the object
					// is removed only if it is a Monster currently placed there.
					MapObject sprite = GameState.getGameState()
							.finishTransition().findObject(selectedId);
					if (sprite != null && sprite.isInMap()
							&& (sprite instanceof Monster)) {
						GameState.getGameState().finishTransition()
								.removeEntity(sprite);
					}
				}
			}
		}
		return false;
	}

	@Override
	public final void onRecordAdded(Mission mission) {
	}

	@Override
	public final void onMissionDialog(Mission mission, String text) {
	}

	@Override
	public final void onAreaRemoved(MapArea mapReader) {
	}

	@Override
	public final void onSpriteAdded(MapObject sprite) {
	}

	@Override
	public final void onTick() {
		if (this.items.size() != 0 && this.world != null
				&& this.world.getMapData() != null) {
			int count = this.items.size();
			for (int i = 0; i < count; i++) {
				EventInfo entity = (EventInfo) this.items.get(i);
				if (!entity.isInMap()
						&& !isRespawnQueued(entity, this.world)) {
					this.world.addEntity(entity);
				}
			}
		}
	}

	@Override
	public final void onMissionReset(Mission mission) {
	}

	@Override
	public final void onMissionNotify(Mission mission, String text) {
	}

	@Override
	public final void onSpriteRemoved(MapObject sprite) {
	}

	@Override
	public final void onAllMissionsDone() {
	}

	@Override
	public final void onMissionCancel(Mission mission) {
		MissionStep[] steps = mission.getSteps();
		for (MissionStep step : steps) {
			if (step.isFinished() && !step.isDone()) {
				removeTrappedEntities(mission);
			}
		}
	}

	@Override
	public final void onMissionFail(Mission mission) {
	}

}
