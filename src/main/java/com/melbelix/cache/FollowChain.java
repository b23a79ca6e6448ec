/*
 * Keeps heroes in an ordered follow chain where each member's target is the member after it and
 * each member's leader is the member before it. append links a new hero behind the current tail,
 * and remove unlinks a hero and rejoins its neighbours; removing the head dissolves the whole
 * chain through clear. reposition moves a hero to the head, snaps to the corner of its map cell,
 * places members not yet on the map there and rebuilds every leader and target link. contains and
 * remove match heroes by uid.
 */
package com.melbelix.cache;

import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.core.guard.GameState;
import com.alveza.map.MapData;
import com.alveza.util.ArrayBackedList;

/**
 * 角色跟随链
 */
public final class FollowChain {

    /**
     * Holds Hero objects in follow order, with index 0 as the head; every method casts elements
     * back to Hero.
     */
    private ArrayBackedList chain = new ArrayBackedList();
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private long offset;

    /**
     * @return the chain
     */
    public final ArrayBackedList getChain() {
        return chain;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Linear scan by uid, so a different Hero object with the same uid counts as present; an empty
     * chain gives false.
     */
    public final boolean contains(Hero hero) {
        boolean contains = false;
        if (chain != null && !chain.isEmpty()) {
            for (int i = 0; i < chain.size(); i++) {
                if (((Hero) chain.get(i)).getUid() == hero.getUid()) {
                    return true;
                }
            }
        }
        return contains;
    }

    public final long getOffset() {
        return offset;
    }

    /**
     * 1.如果跟随链为空，则该hero为第一个成员，加入跟随链最后位置
     * 2.如果跟随链非空，则从跟随链中找到最后一个hero，更新target为要加入跟随链的hero，加入跟随链最后位置
     * @param hero
     */
    public final void append(Hero hero) {
        // On an empty chain the hero is added unchanged, keeping whatever leader and target it
        // already had.
        if (!chain.isEmpty()) {
            // 尾元素更新目标为新加入的hero
            Hero trailHero = (Hero) chain.get(chain.size() - 1);
            trailHero.setTarget(hero);
            // 新元素以原尾元素为前驱，自身没有目标
            hero.setLeader(trailHero);
            hero.setTarget((GameRole) null);
        }
        chain.addLast(hero);
    }

    /**
     * 清空跟随链
     */
    public final void clear() {
        final int size = chain.size();
        // Each member gets refreshTarget and then clearTarget before the list itself is emptied;
        // leader fields are not touched here.
        for (int i = 0; i < size; i++) {
            Hero hero = (Hero) chain.get(i);
            hero.refreshTarget();
            hero.clearTarget();
        }
        chain.clear();
    }

    /**
     * 从跟随链中移除hero；若该hero为首位，则清空整条跟随链
     * @param hero
     */
    public final void remove(Hero hero) {
        if (chain != null && !chain.isEmpty()) {
            int size = chain.size();
            for (int i = 0; i < size; i++) {
                Hero heroA = (Hero) chain.get(i);
                // The loop breaks after the first uid match, so only that entry is removed and the
                // cached size is never used after the list shrinks.
                if (heroA.getUid() == hero.getUid()) {
                    // Removing the head clears the whole chain, so every member is released, not
                    // only this one.
                    if (i == 0) {
                        clear();
                    } else if (i == size - 1) {
                        // 末位，前一个hero清空目标后移除
                        Hero prevHero = (Hero) chain.get(i - 1);
                        prevHero.clearTarget();
                        heroA.setLeader((GameRole) null);
                        heroA.setTarget((GameRole) null);
                        chain.removeAt(i);
                    } else {
                        // 中间位置，将前后hero重新连接后移除
                        Hero prevHero = (Hero) chain.get(i - 1);
                        Hero nextHero = (Hero) chain.get(i + 1);
                        prevHero.setTarget(nextHero);
                        nextHero.setLeader(prevHero);
                        heroA.setLeader((GameRole) null);
                        heroA.setTarget((GameRole) null);
                        chain.removeAt(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 获取首位
     * @return
     */
    public final Hero first() {
        return chain != null && !chain.isEmpty() ? (Hero) chain.get(0) : null;
    }

    /**
     * 将hero移至跟随链首位，并以该hero所在格子坐标作为参照点重新排列跟随链
     *
     * @param hero
     */
    public final void reposition(Hero hero) {
        // Cell indices are computed before the chain changes; integer division truncates, e.g.
        // x=100 with cell width 32 gives cell 3.
        MapData mapData = GameState.getGameState().finishTransition().getMapData();
        short startXQuantity = (short) (hero.getX() / mapData.getCellWidth());
        short startYQuantity = (short) (hero.getY() / mapData.getCellHeight());

        int index = chain.indexOf(hero);
        // indexOf gives -1 when the hero is absent, and a hero already at the head needs no move.
        if (index == -1 || index == 0) {
            // 如果跟随链没有这个hero，或者该hero已经是首位，则不再重新确定
            return;
        }

        remove(hero);
        // The chain is empty here only when remove emptied it; append then adds the hero alone.
        if (chain.isEmpty()) {
            append(hero);
        } else {
            // 更换当前目标并移动到首位
            Hero firstHero = (Hero) chain.get(0);
            firstHero.setLeader(hero);
            hero.setTarget(firstHero);
            chain.insert(0, hero);
        }

        MapData mapData2 = GameState.getGameState().finishTransition().getMapData();
        // 以该hero当前x轴所处的位置
        int startX = startXQuantity * mapData2.getCellWidth();
        // 以该hero当前y轴所处的位置
        int startY = startYQuantity * mapData2.getCellHeight();
        int size = chain.size();
        for (int i = 0; i < size; i++) {
            Hero member = (Hero) chain.get(i);
            // Only members missing from the map are added and placed; members already on it keep
            // their positions.
            if (!member.isInMap()) {
                GameState.getGameState().finishTransition().addEntity(member);
                member.setPosition(startX, startY);
            }
            member.refreshTarget();
        }

        // Rewires every adjacent pair from the head, replacing links left by remove and insert;
        // the last member's target is not set by this loop.
        if (!chain.isEmpty() && chain.size() > 1) {
            Hero leader = (Hero) chain.get(0);
            for (int i = 1; i < size; i++) {
                Hero follower = (Hero) chain.get(i);
                leader.setTarget(follower);
                follower.setLeader(leader);
                leader = follower;
            }
        }
    }

    @Override
    public final String toString() {
        // Concatenates each member's own string between fixed start and end markers, with no
        // separator.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("followStart");
        int size = chain.size();
        for (int i = 0; i < size; i++) {
            stringBuffer.append(chain.get(i));
        }
        stringBuffer.append("follow-End");
        return stringBuffer.toString();
    }
}
