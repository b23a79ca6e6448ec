/*
 * Abstract base for the object that runs a loaded map, declaring entity and area access, camera,
 * drawing and listener methods together with hooks named for entity and area changes. Abstract
 * methods must be supplied by subclasses, while the others do nothing or return false, 0 or null
 * until they are overridden. create instantiates the subclass stored in implClass and passes the
 * starting position to onScroll. MapData reads isReady and getUpdateLimit to decide what its
 * loading methods do.
 */
package com.alveza.map;

import com.alveza.engine.GraphicsContext;
import com.alveza.util.ObjectList;
import com.alveza.util.Rect2;

public abstract class MapDriver
{
    public abstract void setRenderMode(byte mode);

    protected abstract void onEntityTileIdChanged(MapObject entity);

    protected void onEntityBoundsChanged(MapObject entity,
                                         int oldX, int oldY,
                                         int oldWidth, int oldHeight,
                                         int newX, int newY,
                                         int newWidth, int newHeight)
    {
    }

    public abstract void init();

    /**
     * Must hold a subclass with an accessible no-argument constructor before create is called; if
     * it is null, the NullPointerException from create is not caught.
     */
    protected static Class implClass;

    /**
     * When true, MapData.loadTiles returns at once without loading.
     */
    public abstract boolean isReady();

    public abstract byte getMode();

    public void setCameraPos(int startX, int startY)
    {
    }

    protected abstract void onScroll(int x, int y);

    public void paint(GraphicsContext g)
    {
    }

    protected void onEntityMoved(MapObject entity,
                                 int oldX, int oldY,
                                 int newX, int newY)
    {
    }

    /**
     * The default refuses every move until a subclass overrides this.
     */
    public boolean isPassable(MapObject entity,
                                 int destX, int destY)
    {
        return false;
    }

    public Rect2 getViewRect()
    {
        return null;
    }

    /**
     * By default no entity is reported as visible.
     */
    public boolean isEntityVisible(MapObject entity)
    {
        return false;
    }

    public boolean removeMapListener(MapListener2 listener)
    {
        return false;
    }

    public boolean removeEntity(MapObject entity)
    {
        return false;
    }

    public int getObjectCount()
    {
        return 0;
    }

    public int getDynamicCount()
    {
        return 0;
    }

    public MoveManager getController()
    {
        return null;
    }

    public void addMapListener(MapListener2 listener)
    {
    }

    public void setAutoUpdateCamera(boolean paused)
    {
    }

    public abstract boolean addEntity(MapObject entity);

    public abstract int getAreaCount();

    /**
     * Returns a new driver whose onScroll has already received the target position, or null when
     * instantiation fails. Those failures are printed, not thrown.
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

    public boolean removeArea(MapArea region)
    {
        return false;
    }

    public boolean hasSpriteCollidedEvent()
    {
        return false;
    }

    public abstract MapArea[] getRegionList();

    public boolean isBuffered()
    {
        return false;
    }

    public void addArea(MapArea region)
    {
    }

    public void tick()
    {
    }

    /**
     * MapData.loadObjects only updates entities whose z order is at most this value.
     */
    public abstract int getUpdateLimit();

    public MapObject getOwner()
    {
        return null;
    }

    public abstract void setVisible(boolean visible);

    public void setMap(MapData mapData)
    {
    }

    protected void onEntityVisibilityChanged(MapObject entity)
    {
    }

    public int getOffsetX()
    {
        return 0;
    }

    protected void onEntityCollidableChanged(MapObject entity)
    {
    }

    public int getOffsetY()
    {
        return 0;
    }

    public void setOwner(MapObject entity)
    {
    }

    public int getWidth()
    {
        return 0;
    }

    public void refreshEntityCells(MapObject entity)
    {
    }

    public MapData getMapData()
    {
        return null;
    }

    protected void onAreaBoundsChanged(MapArea region,
                                       int oldX, int oldY, int oldSize)
    {
    }

    protected void onEntityDirtyBoundsChanged(MapObject entity,
                                              int oldX, int oldY,
                                              int oldWidth, int oldHeight,
                                              int newX, int newY,
                                              int newWidth, int newHeight)
    {
    }

    public void collectEntities(int leftTile, int topTile,
                                int columns, int rows,
                                ObjectList result)
    {
    }

    public MapObject[] getObjects()
    {
        return null;
    }

    public MapArea getAreaByID(long id)
    {
        return null;
    }

    public MapObject findObject(long id)
    {
        return null;
    }

    public int getHeight()
    {
        return 0;
    }

    public abstract void setEffectLevel(int level);

    public void setHasSpriteCollidedEvent(boolean enabled)
    {
    }

    public abstract void onEntityZOrderChanged(MapObject entity);

    public boolean isAutoUpdateCamera()
    {
        return false;
    }

    /**
     * Protected, so instances come only from subclasses, usually through create.
     */
    protected MapDriver()
    {
        super();
    }

    public void setBuffered(boolean buffered)
    {
    }

}
