package com.alveza.map;

import com.alveza.engine.GraphicsContext;
import com.alveza.util.ObjectList;
import com.alveza.util.Rect2;

/**
 * Hooks that drive a MapData. Hook methods that are not abstract do nothing by default: boolean
 * ones return false, others null or 0.
 */
public abstract class MapDriver
{
    public abstract void setMode(byte mode);

    protected abstract void onEntityRemove(MapObject entity);

    protected void onEntityDrawDetailed(MapObject entity,
                                        int screenLeft, int screenTop,
                                        int entryIndex, int screenBottom,
                                        int drawX, int drawY,
                                        int screenWidth, int screenHeight)
    {
    }

    public abstract void reset();

    /**
     * Must be set before create, which instantiates it reflectively. A null value throws
     * NullPointerException, which create does not catch.
     */
    protected static Class implClass;

    /**
     * When true, MapData.loadTileSets returns at once without loading.
     */
    public abstract boolean isReady();

    public abstract byte getMode();

    public void onClick(int startX, int startY)
    {
    }

    protected abstract void onScroll(int x, int y);

    public void onDraw(GraphicsContext g)
    {
    }

    protected void onEntityDraw(MapObject entity,
                                int screenLeft, int screenTop,
                                int screenWidth, int screenHeight)
    {
    }

    public boolean onEntityTouch(MapObject entity,
                                 int destX, int destY)
    {
        return false;
    }

    public Rect2 getTimer()
    {
        return null;
    }

    public boolean isEntityVisible(MapObject entity)
    {
        return false;
    }

    public boolean onEventConsume(MapEvent event)
    {
        return false;
    }

    public boolean canEntityMove(MapObject entity)
    {
        return false;
    }

    public int getCount()
    {
        return 0;
    }

    public MoveManager getCursor()
    {
        return null;
    }

    public void onEvent(MapEvent event)
    {
    }

    public void setPaused(boolean paused)
    {
    }

    public abstract boolean canEntityUse(MapObject entity);

    public abstract int getLayerCount();

    /**
     * The new driver gets onScroll with the target coordinates before it is returned. Returns null
     * if reflection fails.
     */
    public static MapDriver create(int targetX, int targetY)
    {
        try
        {
            MapDriver instance = (MapDriver)implClass.newInstance();
            instance.onScroll(targetX, targetY);
            return instance;
        }
        catch (InstantiationException ex)
        {
            ex.printStackTrace();
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public void afterDraw(GraphicsContext graphicsContext)
    {
    }

    public boolean onAreaTouched(MapArea region)
    {
        return false;
    }

    public boolean isFlipped()
    {
        return false;
    }

    public abstract MapArea[] getRegionList();

    public boolean isLocked()
    {
        return false;
    }

    public void onAreaReleased(MapArea region)
    {
    }

    public void tick()
    {
    }

    /**
     * MapData.updateAll only updates entities whose z order is at most this value.
     */
    public abstract int getUpdateLimit();

    public MapObject getPlayer()
    {
        return null;
    }

    public abstract void setVisible(boolean visible);

    public void onMapLoaded(MapData mapData)
    {
    }

    protected void onEntityHit(MapObject entity)
    {
    }

    public int getOffsetX()
    {
        return 0;
    }

    protected void onEntityLeave(MapObject entity)
    {
    }

    public int getOffsetY()
    {
        return 0;
    }

    public void onEntityUpdate(MapObject entity)
    {
    }

    public int getTickCount()
    {
        return 0;
    }

    public void onEntityAttach(MapObject entity)
    {
    }

    public MapData getDialog()
    {
        return null;
    }

    protected void onRegionDraw(MapArea region,
                                int screenLeft, int screenTop, int zOrder)
    {
    }

    protected void onEntityDrawEnd(MapObject entity,
                                   int screenLeft, int screenTop,
                                   int entryIndex, int screenBottom,
                                   int drawX, int drawY,
                                   int screenWidth, int screenHeight)
    {
    }

    public void onTileDraw(int leftTile, int topTile,
                           int screenLeft, int screenTop,
                           ObjectList paintQueue)
    {
    }

    public MapObject[] getEntityArray()
    {
        return null;
    }

    public MapArea findRegionById(long id)
    {
        return null;
    }

    public MapObject findEntityById(long id)
    {
        return null;
    }

    public int getTileSize()
    {
        return 0;
    }

    public abstract void setLayer(int layer);

    public void setEnabled(boolean enabled)
    {
    }

    public abstract void onEntityAdd(MapObject entity);

    public boolean isPaused()
    {
        return false;
    }

    protected MapDriver()
    {
        super();
    }

    public void flush()
    {
    }

}
