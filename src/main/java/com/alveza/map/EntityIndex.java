/*
 * Keeps per-cell bookkeeping for the map: a layer byte, an entity set, a depth-ordered list of map
 * objects, the regions covering the cell, and a cached coordinate pair that starts at -1. Region
 * changes lock regionSet, while ordered inserts lock sortedEntities, so each list has its own
 * lock. With debug logging on, StreamUtil.require reports duplicate region adds and failed
 * removals.
 */
package com.alveza.map;

import com.alveza.messages.Messages;
import com.alveza.util.ListNode;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.Logger;
import com.alveza.util.StreamUtil;

final class EntityIndex
{
    byte layer;
    LinkedObjectList entitySet;
    LinkedObjectList sortedEntities;
    LinkedObjectList regionSet;
    short cachedX;
    short cachedY;
    EntityIndex()
    {
        super();

        entitySet = new LinkedObjectList();
        sortedEntities = new LinkedObjectList();
        regionSet = new LinkedObjectList();
        cachedX = (short)-1;
        cachedY = (short)-1;
    }

    /**
     * Appends the region. The duplicate check runs only when debug logging is enabled; otherwise
     * no duplicates are checked.
     */
    final void addRegion(MapArea region)
    {
        synchronized (this.regionSet)
        {
            if (Logger.instance.isDebugEnabled())
                StreamUtil.require(!regionSet.contains(region),
                            "重复添加区域到格子中");

            regionSet.addLast(region);
        }
    }

    /**
     * Moves or inserts entity into sortedEntities. The walk starts at the last node and goes
     * backward, and currentIndex counts the nodes passed. Any existing node holding entity is
     * unlinked without advancing the counter. The insert position is the first counter value where
     * difference(current tile id, entity tile id) is negative. It is also chosen when the
     * difference is zero and current's y is smaller, or y is equal and current's x is larger. If
     * nothing matches, insertIndex stays -1 when passed to insert.
     */
    public final void insertSorted(MapObject entity)
    {
        synchronized (sortedEntities)
        {
            ListNode node;
            LinkedObjectList list = sortedEntities;
            ListNode sentinel = sortedEntities.getSentinel();

            int currentIndex = 0;
            int insertIndex = -1;

            for (node = sentinel.getPrev(); sentinel != node;)
            {
                ListNode entry = node;
                MapObject current = (MapObject)entry.getValue();

                if (current == entity)
                {
                    node = node.getPrev();

                    sortedEntities.unlink(entry);
                    --currentIndex;
                    if (insertIndex != -1)
                        break;
                    ++currentIndex;
                    continue;
                }

                node = node.getPrev();

                if (insertIndex == -1)
                {
                    int tileSizeRatio = MapManagerImpl.difference(current.getTileId(),
                        entity.getTileId());
                    if (tileSizeRatio <= 0)
                    {
                        if (tileSizeRatio < 0)
                            insertIndex = currentIndex;
                        else
                        {
                            if (current.position.yCoord <= entity.position.yCoord)
                            {
                                // Reached only when current's y is at most entity's y. An equal y
                                // falls back to comparing x, and a smaller y qualifies at once.
                                if ((current.position.yCoord >= entity.position.yCoord) ?
                                    (current.position.xCoord > entity.position.xCoord) : true)
                                    insertIndex = currentIndex;
                            }
                        }
                    }
                }

                ++currentIndex;
            }

            // Once a position is recorded, the walk stops at the first old copy it meets. A copy
            // nearer the head would still be present here, and it raises an exception rather than
            // being duplicated.
            if (sortedEntities.contains(entity))
                throw new RuntimeException(Messages.translate("UEMapManagerImpl.2"));

            sortedEntities.insert(insertIndex, entity);
        }
    }

    /**
     * Returns whether the region was present. With debug logging on, a missing region also fails
     * the require check.
     */
    final boolean removeRegion(MapArea region)
    {
        synchronized (this.regionSet)
        {
            boolean removed = regionSet.remove(region);
            if (Logger.instance.isDebugEnabled())
                StreamUtil.require(removed, "找不到要删除的区域。");

            return removed;
        }
    }

}
