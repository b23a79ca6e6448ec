package com.alveza.map;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.BitStream;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Provide a component that draws a scaled version of the current map data,
 * together with markers for the map objects on it. A marker is either a part
 * of an image added via {@link #addImage(GameImage, Rect2)} or a small shape.<p>
 * 
 * <b>Persistent Data</b><p>
 * The first time a map is built, its scaled image is stored in the
 * {@link DataStore} as a color palette followed by the palette index of every
 * pixel, under the key {@code "MapScaleImage"} followed by the map id. Later
 * builds of the same map read the image back from this data. The list of
 * stored map ids is kept under {@code "MapScaleImage"} itself.
 */
public final class MiniMapComponent extends Component2
    implements MapListener2, MapObjectListener, AttachListener, TaskAction {
  
  //  全局：保存所有已经缓存过的小地图的ID
  private static short[] savedIds;
  
  /**
   * This is the base key used when loading and storing minimaps.
   * Note that the actual key used will be this String followed by the id
   * of the map, of the form [{@value #cacheKeyPrefix}][mapId].
   */
  private static String cacheKeyPrefix = "MapScaleImage";
  
  /**
   * Shared by every instance, so the stored id list is read from the DataStore at most once per
   * process, even when that read fails.
   */
  static boolean cacheLoaded = false;
  /**
   * This stores the scaled image of the current map.<p>
   * 
   * Note that if the minimap is told to reload its image, if this field is
   * not null, it may be reused.
   */
  private GameImage CacheImage;
  /** This records the map driver that is currently being tracked. */
  private MapDriver driver;
  /** This records the current view into the map data. */
  private Rect2 viewport;
  /**
   * Offset in map pixels, subtracted in centerOn before scaling so that the driver surface ends up
   * in the middle of the viewport.
   */
  Point2 panOffset;
  /**
   * Upper bounds for viewport.x and viewport.y in scaled pixels, set by updateOffsets.
   */
  private int maxOffsetX;
  private int maxOffsetY;
  /**
   * Marker shape size in pixels, by shape index.
   */
  private byte[] objectSizes = null;
  private int mapWidth;
  private int mapHeight;
  /**
   * Map pixels per minimap pixel. It is 1 until buildMap sets it to 8. Object positions keep the
   * scale that was in effect when they were added or last moved.
   */
  private int scale = 1;
  /**
   * Size of the driver surface in map pixels, recorded by startTracking.
   */
  private ShortPoint mapSize;
  /**
   * Every object in this list has a non-null clip for as long as it is tracked.
   */
  private ArrayBackedList trackedObjects;
  
  /**
   * This stores the drawing orders that have their own marker settings.
   * 0 marks a free entry. The settings for each drawing order are stored at
   * the same index in objectVisible and objectTypes.
   */
  private int[] objectIds;
  /**
   * Whether objects of the drawing order at the same index in objectIds are
   * drawn with an image instead of a shape.
   */
  private boolean[] objectVisible;
  /**
   * This records the image or shape index used for the drawing order at the
   * same index in objectIds.
   */
  private byte[] objectTypes;
  
  /**
   * These records the outline and fill colors of the marker shapes, by
   * shape index.
   */
  private int[] colorKeys;
  private int[] fillColors;
  
  /** These store the marker images and the regions of them to draw. */
  private GameImage[] images;
  private Rect2[] imageRegions;
  
  /** This records the number of marker images. */
  private int imageCount;
  
  /**
   * If set, marker shapes get an extra outline drawn in colorKeys.
   */
  private boolean outlined;
  
  /**
   * If autoLoad is set to true (the default), then the map image is loaded
   * when the map is built.
   */
  private boolean autoLoad = true;
  /**
   * Store the value for the opacity applied to the map image, from 0 to 255.
   */
  private short opacity = 255;
  /**
   * If dirty is set to true, then the component is repainted on the next
   * run of the refresh task.
   */
  private boolean dirty;
  
  /**
   * Passed to every refresh task this component creates.
   */
  private int maxEntries = 1000;
  
  /**
   * This records the task executed to refresh the display of this component.
   * 
   * @see #execute(StateHolder)
   */
  private StateHolder refreshTask = new StateHolder(this, maxEntries);
  
  /**<p>The initial capacity of objectIds, objectVisible, and objectTypes.</p> */
  private byte initialCapacity = 5;
  
  /** Create a new MiniMapComponent. By default, an opaque mini map is created.*/
  public MiniMapComponent() {
    super(24);
    // Initialize savedIds with data from the data store, if possible
    if (!cacheLoaded) {
      // The id list holds a short count followed by that many shorts, the format saveCachedIds
      // writes. Without a store or data, savedIds stays null.
      DataStore loader = DataStore.getInstance();
      byte[] data = (loader == null ? null : loader.load(cacheKeyPrefix));
      if (data != null) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
          // If reading fails partway, savedIds keeps its full length with zeros in the entries not
          // yet read.
          savedIds = new short[dis.readShort()];
          for (int i = 0; i < savedIds.length; i++) {
            savedIds[i] = dis.readShort();
          }
        }catch (IOException e) {
          e.printStackTrace();
        }
      }
      cacheLoaded = true;
    }
    viewport = new Rect2();
    panOffset = new Point2();
    mapSize = new ShortPoint();
    trackedObjects = new ArrayBackedList();
    objectIds = new int[initialCapacity];
    objectVisible = new boolean[initialCapacity];
    objectTypes = new byte[initialCapacity];
    images = null;
    imageRegions = null;
    colorKeys = new int[initialCapacity];
    objectSizes = new byte[initialCapacity];
    fillColors = new int[initialCapacity];
    for (int i = 0; i < fillColors.length; i++) {
      fillColors[i] = 0xFFFFFFFF;
    }
    addAttachListener(this);
    // Default drawing orders 1, 2, 4, 8 and 16 use shape indexes 0 to 4, one per slot, and are
    // drawn as shapes.
    objectIds[0] = 1;
    objectIds[1] = 2;
    objectIds[2] = 4;
    objectIds[3] = 8;
    objectIds[4] = 16;
    colorKeys[0] = 0xFF00FF;
    colorKeys[1] = 0x00FF00;
    colorKeys[2] = 0xFFFF00;
    colorKeys[3] = 0x000000;
    colorKeys[4] = 0x00FF99;
    fillColors[0] = 0xFF0000;
    fillColors[1] = 0x00FFFF;
    fillColors[2] = 0xFFFFFF;
    fillColors[3] = 0x0000FF;
    fillColors[4] = 0x000000;
    objectSizes[0] = 2;
    objectSizes[1] = 2;
    objectSizes[2] = 2;
    objectSizes[3] = 2;
    objectSizes[4] = 4;
    objectTypes[0] = 0;
    objectTypes[1] = 1;
    objectTypes[2] = 2;
    objectTypes[3] = 3;
    objectTypes[4] = 4;
    objectVisible[0] = false;
    objectVisible[1] = false;
    objectVisible[2] = false;
    objectVisible[3] = false;
    objectVisible[4] = false;
    // Last step, because setRendering starts the refresh task and needs the fields above in place.
    setRendering(true);
  }
  
  /**
   * Load the stored scaled image of the given map, or return null if there is none.
   */
  private GameImage loadMiniMapImage(int mapId) {
    // Reads the layout that buildMap writes: width and height in 16 bits each, a 16-bit palette
    // size, 24 bits per palette color, an 8-bit index width, then one index per pixel.
    byte[] data = DataStore.getInstance().load(cacheKey(mapId));
    if (data != null) {
      try {
        BitStream reader = new BitStream();
        reader.setBuffer(data);
        // Get the data
        int w = reader.readBits(16);
        int h = reader.readBits(16);
        GameImage ret;
        if (CacheImage != null && w <= CacheImage.getHeight() && h <= CacheImage.getWidth() && CacheImage.getFormat() == 1) {
          ret = CacheImage;
        } else {
          // mapWidth and mapHeight must be set before this call, as buildMap does; stored sizes
          // larger than them are rejected.
          if (w < 0 || h < 0 || w > mapWidth || h > mapHeight) throw new RuntimeException(Messages.translate("UEMiniMapComponent.2"));
            ret = ResourceManager.getInstance().createImage(w, h);
        }
        int[] palette = new int[reader.readBits(16)];
        int i;
        for (i = 0; i < palette.length; i++) {
          palette[i] = reader.readBits(24);
        }
        GraphicsContext gc = ret.getGraphics();
        gc.setColor(0x000000);
        gc.fillRect(0, 0,ret.getHeight(), ret.getWidth());
        int shift = reader.readBits(8);
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++) {
            gc.setColor(palette[reader.readBits(shift)]);
            gc.setOrigin(x, y);
          }
        }
        return ret;
      } catch (Exception e) {
        e.printStackTrace();
        // Delete data from data store to ensure it doesn't cause a problem
        DataStore.getInstance().exists(cacheKey(mapId));
      }
    }
    return null;
  }
  
  /**
   * <p>设置一个地图对象的图像。目标地图对象必须已经加入小地图，否则只输出调试信息</p>
   * @param obj the map object
   * @param index the image index
   */
  public static void setGroupId(MapObject obj, byte index) {
    // The object must already be tracked, since clip is only created by addObject. The index must
    // come from addImage, because paintChild looks it up in images.
    if (obj.clip == null) {
      if (Logger.instance.isDebugEnabled()) {
        Logger.instance.debug("没有找到小地图信息 in setObjectImageFlag：" + obj).newLine();
      }
    }else {
      MapObjectInfo.setImageFlag(obj.clip, true);
      obj.clip.imageIndex = index;
    }
  }
  
  /**
   * 
   * @param mapId the id of the map
   * @return the data store key of the map's scaled image
   */
  private static String cacheKey(int mapId) {
    // For example, map 12 is stored under "MapScaleImage12".
    return cacheKeyPrefix + mapId;
  }
  
  /**
   * Test whether the object with the given type mask is temporarily hidden.
   * @param typeMask - is the type of the object
   * @return boolean value to indicate the given type   
   */
  private boolean isHidden(int typeMask) {
    // A null hiddenIds means no type mask is hidden.
    if (hiddenIds != null) {
      for (int i = 0; i < hiddenIds.length; i++) {
        if (hiddenIds[i] == typeMask) return true;
      }
    }
    return false;
  }

  /**
   * Add the given MapObject to the appropriate structure for display in
   * the minimap. Objects with drawing orders that match one set with
   * this MiniMap's hiddenIds will not be displayed.
   */
  private void addObject(MapObject obj) {
    // Objects of hidden drawing orders are never tracked and get no clip, so the other listener
    // methods ignore them.
    if (!isHidden(obj.getTypeMask())) {
      dirty = true;
      trackedObjects.addLast(obj);
      // The clip must exist before refreshEntity, which does nothing but log when clip is
      // null.
      obj.clip = new MapObjectInfo();
      MapObjectInfo.setDrawnFlag(obj.clip, obj.isCollidable());
      obj.addListener(this);
      refreshEntity(obj);
      // Integer division truncates. At scale 8 an object at x = 100 lands at 12.
      obj.clip.mapX = (short)(obj.getX() / scale);
      obj.clip.mapY = (short)(obj.getY() / scale);
      MapObjectInfo.setDrawnFlag(obj.clip, obj.isCollidable());
    }
  }
  
  private static void saveCachedIds() {
    if (savedIds == null || savedIds.length == 0) {
      DataStore.getInstance().exists(cacheKeyPrefix);
    } else {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      try {
        dos.writeShort(savedIds.length);
        for (int i = 0; i < savedIds.length; i++) {
          dos.writeShort(savedIds[i]);
        }
        // Flushed before toByteArray so that no written bytes are lost.
        dos.flush();
        dos.close();
        DataStore.getInstance().save(cacheKeyPrefix, baos.toByteArray());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * <p>开始刷新这个小地图</p>
   */
  private void startRefreshTask() {
    // The previous task is stopped before it is replaced, so only one refresh task per component
    // is left running.
    if (refreshTask != null) {
      refreshTask.stopIfRunning();
    }
    refreshTask = TaskQueue.obtainTask(this, maxEntries);
    TaskQueue.getEngineQueue().submit(refreshTask);
  }
  
  /** <p>由于小地图不需要刷新了，停止所有关于刷新的动作</p>*/
  private void stopRefreshTask() {
    if (refreshTask != null) {
      refreshTask.stopIfRunning();
    }
  }
  
  /**
   * <p>如果地图数据不为null则更新视口的最大偏移</p>
   */
  private void updateOffsets() {
    // The driver must be set. Example: 40 cells of 32 pixels at scale 8 gives 160, and a viewport
    // 100 wide leaves maxOffsetX at 60.
    MapData data = driver.getMapData();
    if (data != null) {
      int cellWidth = data.getCellWidth();
      int columns = data.getWidth();
      maxOffsetX = cellWidth * columns / scale;
      int cellHeight = data.getCellHeight();
      maxOffsetY = data.getHeight() * cellHeight / scale;
      maxOffsetX -= viewport.width;
      maxOffsetY -= viewport.height;
    }
  }
  
  /**
   * Add an image, and the region of it to draw, that map objects can be
   * marked with. Returns the index of the added image.
   */
  public final byte addImage(GameImage image, Rect2 region) {
    // Allows up to 121 images, indexes 0 to 120, all of which fit in the returned byte.
    if (imageCount > 120) throw new IllegalStateException("最多支持120种图形标记");
    // The arrays grow by exactly one entry per call.
    int newCount = imageCount + 1;
    if (images == null) {
      images = new GameImage[newCount];
      imageRegions = new Rect2[newCount];
    } else {
      GameImage[] newImages = new GameImage[newCount];
      Rect2[] regions = new Rect2[newCount];
      System.arraycopy(images, 0, newImages, 0, images.length);
      System.arraycopy(imageRegions, 0, regions, 0, imageRegions.length);
      images = newImages;
      imageRegions = regions;
    }
    images[imageCount] = image;
    imageRegions[imageCount] = new Rect2(region);
    byte ret = (byte)imageCount; // Grab imageCount before incrementing it
    imageCount++;
    return ret;
  }
  
  /**
   * <p>Set the image index to use for a given drawing order, and mark objects
   * of that drawing order to be drawn with an image.</p>
   * @param mapId the drawing order
   * @param image is image index
   */
  public final void setObjectType(int mapId, byte image) {
    // Despite its name, mapId is a drawing order. An existing entry is updated first so a drawing
    // order never holds two slots, then the first free slot is taken. A drawing order of 0 matches
    // a free slot.
    while (true) {
      for (int i = 0; i < objectIds.length; i++) {
        if (objectIds[i] == mapId) {
          objectVisible[i] = true;
          // Objects already tracked keep their old settings; these values reach an object only
          // when refreshEntity runs for it.
          objectTypes[i] = image;
          return;
        }
      }
      for (int i = 0; i < objectIds.length; i++) {
        if (objectIds[i] == 0) {
          objectIds[i] = mapId;
          objectVisible[i] = true;
          objectTypes[i] = image;
          return;
        }
      }
      // Resize the arrays, then try again
      int[] ids = new int[objectIds.length + 5];//放大数组的容量
      boolean[] visible = new boolean[objectVisible.length + 5];
      byte[] types = new byte[objectTypes.length + 5];
      System.arraycopy(objectIds, 0, ids, 0, objectIds.length);
      System.arraycopy(objectVisible, 0, visible, 0, objectVisible.length);
      System.arraycopy(objectTypes, 0, types, 0, objectTypes.length);
      objectIds = ids;
      objectVisible = visible;
      objectTypes = types;
    }
  }
  
  /**
   * <p>Ignored; the minimap does not scroll.</p>
   */
  @Override
  public final void onScroll(int direction, int amount) {}//never scroll!
  
  /**
   * <p>布置空的实现</p>
   */
  @Override
  public final void onAreaRemoved(MapArea area) {}
  
  /**
   * <p>Start tracking the given MapDriver.</p>
   */
  public final void startTracking(MapDriver mapDriver) {
    // Registers this component with the driver and records the surface size that detachWithBounds
    // uses for panOffset.
    driver = mapDriver;
    driver.addMapListener(this);
    Rect2 surface = driver.getViewRect();
    mapSize.cellX = (short) surface.width;
    mapSize.cellY = (short) surface.height;
    if (isRendering()) {
      startRefreshTask();
    }
  }
  
  /**<p>Stop tracking the given MapDriver.</p> */
  public final void stopTracking(MapDriver mapDriver) {
    // Afterwards driver is null, so buildMap must not run until a driver is tracked again.
    mapDriver.removeMapListener(this);
    stopRefreshTask();
    driver = null;
  }
  
  /**
   * <p>Respond to a change of the current map. This drops all tracked
   * objects, builds the new map's image and tracks its entities instead.</p>
   */
  @Override
  public final void onTileChanged(MapDriver map, MapData to) {
    dirty = true;
    int count = trackedObjects.size();
    // Remove all trackedObjects
    for (int i = 0; i < count; i++) {
      MapObject obj = (MapObject)trackedObjects.get(i);
      if (obj.clip != null) {
        MapObjectInfo clip = obj.clip;
      }
      obj.removeListener(this);
      // Clearing clip makes later events for the old objects be ignored, since onMoved and the
      // other handlers check it.
      obj.clip = null;
    }
    trackedObjects.clear();
    if (map.getMapData() != null) {
      buildMap(null, null);
      // Add all entities
      ArrayBackedList list = map.getMapData().getEntities();
      if (list != null) {
        int entityCount = list.size();
        for (int i = 0; i < entityCount; i++) {
          MapObject obj = (MapObject)list.get(i);
          addObject(obj);
        }
      }
      // Complete refresh
      execute(null);
    }
  }
  
  /**
   * <p>Paint the visible part of the map image, and the markers of the
   * tracked objects that lie inside the viewport. Objects are drawn with
   * their image if the image flag is set, and as a shape otherwise.</p>
   */
  @Override
  public final void paintChild(Component2 parent, GraphicsContext gc) {
    int left = border.insetTop;
    int top = border.insetLeft;
    int right = width - border.insetBottom;
    int bottom = height - border.insetRight;
    //纪录修改之前的参数
    savedClipX = gc.getClipX();
    savedClipY = gc.getClipY();
    savedClipW = gc.getClipWidth();
    savedClipH = gc.getClipHeight();
    // The clip is narrowed to the area inside the border while painting.
    gc.setClip(left, top, right, bottom);//修改剪切参数，绘制结束后恢复
    
    if (CacheImage != null) {
      int x = viewport.x;
      int y = viewport.y;
      int w = viewport.width;
      int h = viewport.height;
      try {
        gc.drawImageTransformed(CacheImage, x, y, w, h, 0, left,top, 0);//绘制小地图图像作为底图
      } catch (Exception e) {
        System.out.println("绘制小地图错误：" + CacheImage.getHeight() + "/" + CacheImage.getWidth() + "/" + viewport + ":::" + mapWidth + "/" + mapHeight);
      }
    }
    // Draw the tracked objects
    int count = trackedObjects.size();
    for (int i = 0; i < count; i++) {
      MapObject obj = (MapObject)trackedObjects.get(i);
      MapObjectInfo info = obj.clip;
      // Only objects with the 0x04 flag, set from isCollidable, are drawn.
      if (info != null && MapObjectInfo.isDrawnFlag(info)) {
        if (viewport.contains(info.mapX, info.mapY)) {
          // Draw the objects...
          if (MapObjectInfo.isImageFlag(info)) {
            // With the image flag set, imageIndex must be below imageCount. images stays null
            // until addImage has been called.
            Rect2 region = imageRegions[info.imageIndex];
            // A null region draws the whole image.
            if (region == null) {
              GameImage image = images[info.imageIndex];
              gc.drawImageTransformed(image, 0, 0, image.getHeight(), image.getWidth(), 0,info.mapX - viewport.x, info.mapY - viewport.y, 0);
            } else {
              gc.drawImageTransformed(images[info.imageIndex], region.x, region.y, region.width, region.height, 0, info.mapX - viewport.x, info.mapY - viewport.y, 0);
            }
          } else {
            // Here imageIndex is a shape index into colorKeys, fillColors and objectSizes.
            gc.setColor(fillColors[info.imageIndex]);
            gc.fillRect(info.mapX - viewport.x, info.mapY - viewport.y, objectSizes[info.imageIndex], objectSizes[info.imageIndex]);
            if (outlined) {
              gc.setColor(colorKeys[info.imageIndex]);
              gc.drawRect(info.mapX - viewport.x, info.mapY - viewport.y, objectSizes[info.imageIndex], objectSizes[info.imageIndex]);
            }
          }
        }
      }
    }
    gc.fillEllipse(savedClipX, savedClipY, savedClipW, savedClipH);
  }
  
  /**
   * <p>No-op.</p>
   */
  @Override
  public final void attach(Component2 component) {}
  
  /**
   * <p>No-op.</p>
   */
  @Override
  public final void attachWithBounds(Component2 component, int width, int height, int right, int bottom) {}
  
  /**
   * <p>Repaint, if something changed since the last run.</p>
   */
  @Override
  public final boolean execute(StateHolder task) {
    if (dirty) {
      // Cleared before repainting, so a change made during the repaint asks for another one.
      // Always returns true.
      dirty = false;
      // Repaint if visible
      if (isShowing()) {
        repaint();
      }
    }
    return true;
  }
  
  /**
   * <p>布置空的实现</p>
   */
  @Override
  public final void onActivated(MapObject object) {}
  
  /**
   * <p>Set the given offset as the new upper-left corner for the viewport. The
   * offset is in map pixels, and relates to real pixels by the scale multiplier.
   * If the offset would place part of the viewport offscreen, it will be corrected.
   * The panOffset is subtracted first so the given point is centered.</p>
   */
  public final void centerOn(int x, int y) {
    // Example at scale 8: x = 400 with panOffset.xCoord = -20 gives (400 + 20) / 8 = 52, then
    // clamped to 0..maxOffsetX.
    int oldx = x - panOffset.xCoord;
    int oldy = y - panOffset.yCoord;
    oldx /= scale;
    oldy /= scale;
    // Set even when the viewport does not move.
    dirty = true;
    if (oldx < 0) {
      oldx = 0;
    } else if (oldx > maxOffsetX) {
      oldx = maxOffsetX;
    }
    if (oldy < 0) {
      oldy = 0;
    } else if (oldy > maxOffsetY) {
      oldy = maxOffsetY;
    }
    if (oldx != viewport.x || oldy != viewport.y) {
      viewport.x = oldx;
      viewport.y = oldy;
      // The size is trimmed only when the position changed.
      if (viewport.getRight() > mapWidth) {
        viewport.width = mapWidth - viewport.x;
      }
      if (viewport.getBottom() > mapHeight) {
        viewport.height = mapHeight - viewport.y;
      }
    }
  }
  
  /**
   * <p>Set the image settings of the object from those stored for its
   * drawing order.</p>
   */
  public final void refreshEntity(MapObject obj) {
    if (obj.clip == null) {
      if (Logger.instance.isDebugEnabled()) {
        Logger.instance.debug("没有找到小地图信息 in setObjectUseDefaultFlag：" + obj).newLine();
      }
    } else {
      // No break here, so the last match wins. setObjectType keeps one slot per drawing order.
      // With no match, the object keeps a clear image flag, imageIndex 0 and slot 0.
      for (int i = 0; i < objectIds.length; i++) {
        if (objectIds[i] == obj.getTypeMask()) {
          MapObjectInfo.setImageFlag(obj.clip, objectVisible[i]);
          obj.clip.imageIndex = objectTypes[i];
          obj.clip.slot = (byte) i;
        }
      }
    }
  }
  
  /**
   * <p>No-op.</p>
   */
  @Override
  public final void onExited(MapObject obj) {}
  
  @Override
  public final void onDirtyBoundsChanged(MapObject obj,int oldx, int oldy, int oldw, int oldh,int newx, int newy, int neww, int newh) {}
  
  /**
   * <p>Not used.</p>
   */
  @Override
  public final void detach(Component2 component) {}
  
  @Override
  public final void detachWithBounds(Component2 component, int oldWidth, int oldHeight, int width, int height) {
    if (driver != null) {
      // The viewport in scaled pixels is the inner size capped at the map size, shifted back so it
      // stays inside the map.
      int w = width - border.insetTop - border.insetBottom;//减去边框得到小地图图像的宽和高。
      int h = height - border.insetLeft - border.insetRight;
      dirty = true;
      if (w != viewport.width || h != viewport.height) {
        if (w > mapWidth) w = mapWidth;
        if (h > mapHeight) h = mapHeight;
        viewport.width = w;
        viewport.height = h;
        if (viewport.getRight() > mapWidth) viewport.x = mapWidth - viewport.width;
        if (viewport.getBottom() > mapHeight) viewport.y = mapHeight - viewport.height;
      }
      int pw = viewport.width * scale;
      int ph = viewport.height * scale;
      // Example: a viewport 100 wide at scale 8 covers 800 map pixels; with a surface 240 wide,
      // (800 - 240) >> 1 = 280. The shift rounds negative values down.
      panOffset.xCoord = (pw - mapSize.cellX) >> 1;
      panOffset.yCoord = (ph - mapSize.cellY) >> 1;
      // Must follow the viewport change, because the maximum offsets depend on the viewport size.
      updateOffsets();
    }
  }
  
  @Override
  public final void onBoundsChanged(MapObject obj,int oldx, int oldy, int oldw, int oldh,int newx, int newy, int neww, int newh) {}
  
  /**
   * <p>Track the new object in the MiniMapComponent.</p>
   */
  @Override
  public final void onChildAdded(MapObject parent, MapObject obj) {
    addObject(obj);
  }
  
  @Override
  public final void onCollidableChanged(MapObject object) {
    if (object.clip != null) {
      dirty = true;
      MapObjectInfo.setDrawnFlag(object.clip, object.isCollidable());
    } else {
      // An untracked object is added, which still skips hidden drawing orders.
      addObject(object);
    }
  }
  
  @Override
  public final void onChildRemoved(MapObject parent, MapObject child) {}
  
  /** Set whether this component renders, and start or stop the refresh
   * task with it.
   */
  @Override
  public final void setRendering(boolean canrender) {
    // Each call with true replaces the running refresh task with a new one.
    super.setRendering(canrender);
    if (canrender) {
      startRefreshTask();
    } else {
      stopRefreshTask();
    }
  }
  
  /** Returns the width of the scaled map image. */
  public final int onTick() {
    return mapWidth;
  }
  
  @Override
  public final void onMoved(MapObject obj,int oldmapx, int oldx, int mapx,int y) {
    if (obj.clip != null) {
      dirty = true;
      // Scaled as in addObject. mapx and y hold the new position.
      obj.clip.mapX = (short)(mapx / scale);
      obj.clip.mapY = (short)(y / scale);
    }
  }
  
  /**
   * <p>Returns the height of the scaled map image.</p>
   */
  public final int onStop() {
    return mapHeight;
  }
  
  /**
   * <p>Pass the event to the parent as well, then change the background
   * color. Always reports the event as handled.</p>
   */
  @Override
  public final boolean onHover(int xOffset, int yOffset) {
    super.onHover(xOffset, yOffset);
    setBackgroundColor(4110423);
    return true;
  }
  
  /**
   * <p>布置空的实现</p>
   */
  @Override
  public final void onEntered(MapObject obs) { }
  
  /**
   * <p>Track the sprite that joined the map.</p>
   */
  @Override
  public final void onSpriteAdded(MapObject object) { addObject(object); }
  @Override
  public final void onMapEntered(MapDriver dialog, MapObject object) { }
  
  /**<p>Set a flag to indicate that the minimap needs to be refreshed, and
   * stop tracking the object.</p>*/
  @Override
  public final void onSpriteRemoved(MapObject obj) {
    dirty = true;
    // Objects of hidden drawing orders were never tracked and are skipped. Any object of drawing
    // order 8 tracked before hideObjects was called is still removed here.
    if (obj.clip != null) {
      int index = trackedObjects.indexOf(obj);
      if (index >= 0) {
        trackedObjects.removeAt(index);
        obj.removeListener(this);
        MapObjectInfo clip = obj.clip;
        // Clearing clip and removing the listener stops any further updates for this object.
        obj.clip = null;
      }
    }
  }
  
  /**
   * <p>布置空的实现</p>
   */
  @Override
  public final void onVisibilityChanged(MapObject object) { }
  
  /**
   * <p>布置空的实现</p>
   */
  @Override
  public final void onLayerChanged(MapObject object,byte oldLayer, byte newLayer) {}
  /**
   * <p>布置空的实现</p>
   */
  @Override
  public final void onAreaAdded(MapArea area) { }
  
  /** Turn loading of the map image back on. */
  public final void onPropsCleared() {
    autoLoad = true;
  }
  
  /**
   * <p>Load the current map image, if needed. Note that the cached image is recorded
   * at 8:1.
   */
  public final void buildMap(int[] progress, String[] status) {
    if (progress != null) progress[0] = 0;
    // Requires a tracked driver.
    MapData dialog = driver.getMapData();
    if (dialog != null) {
      // Example: 40 cells of 32 pixels gives 1280 map pixels, and 1280 / 8 = 160. scale is set to
      // 8 here even after useHighResScale.
      mapWidth = dialog.getCellWidth() * dialog.getWidth() / 8;
      mapHeight = dialog.getCellHeight() * dialog.getHeight() / 8;
      scale = 8;
      if (autoLoad) {
        GameImage reuse = CacheImage;
        // The stored image is tried first; the map is rendered only when none is stored or it
        // cannot be read.
        CacheImage = loadMiniMapImage(driver.getMapData().getMapId());
        if (CacheImage == null) {
          CacheImage = driver.getMapData().renderToImage(progress, reuse);
          if (status != null) status[0] = Messages.translate("UEMiniMapComponent.0");
          if (CacheImage != null) {
            int mapId = driver.getMapData().getMapId();
            GameImage tempImage = CacheImage;

            // Store minimap in cache
            int[] colors = new int[mapWidth * mapHeight]; // Allocate all pixels
            short[] pixelValues = new short[mapWidth * mapHeight];
            // The rendered image must be at least mapWidth by mapHeight.
            tempImage.getPixels(mapWidth, mapHeight, colors, mapWidth);
            int pos = 0;
            outerLoop: for (int i = 0; i < colors.length; i++) {
              int color = colors[i];
              for (int j = 0; j < pos; j++) {
                if (colors[j] == color) {
                  pixelValues[i] = (short)j; // Found the matching color, noted
                  continue outerLoop;
                }
              }
              // This is a new color
              pixelValues[i] = (short)pos;
              colors[pos] = color;
              pos++;
            }
            
            if (Logger.instance.isDebugEnabled()) 
              Logger.instance.debug("小地图颜色数：" + pos).newLine();
            // Write to data store
            BitStream writer = new BitStream();
            writer.startWriting();
            writer.writeBits(mapWidth, 16);
            writer.writeBits(mapHeight, 16);
            writer.writeBits(pos, 16);
            for (int i = 0; i < pos; i++) {
              // 24 bits per palette entry, the width loadMiniMapImage reads back.
              writer.writeBits(colors[i], 24);
            }
            // The index width is stored with the data so that the reader uses the same number of
            // bits per pixel.
            int shift = StreamUtil.log2(pos);
            writer.writeBits(shift, 8);
            
            for (int i = 0; i < pixelValues.length; i++) {
              writer.writeBits(pixelValues[i], shift);
            }
            byte[] value = writer.toByteArray();
            // Save the image to the cache only if nonnull
            if (value != null) {
              try {//此处是保存小地图数据用的
                DataStore.getInstance().save(cacheKey(mapId), value);
              } catch (IOException e) {
                e.printStackTrace();
              }
              if (Logger.instance.isDebugEnabled())
                Logger.instance.debug("保存小地图：" + mapId + ",大小:" + value.length).newLine();
              
              //Update savedIds
              boolean found = false;
              if (savedIds != null) {
                for (int i = 0; i < savedIds.length; i++) {
                  if (savedIds[i] == mapId) {
                    found= true;
                    break;
                  }
                }
                if (!found) {
                  short[] newSaved = new short[savedIds.length + 1];
                  for (int i = 0; i < savedIds.length; i++) {
                    newSaved[i] = savedIds[i];
                  }
                  newSaved[newSaved.length - 1] = (short)mapId;
                  savedIds = newSaved;
                }
              } else {
                savedIds = new short[1];
                savedIds[0] = (short)mapId;
              }
              // The id list is saved only when a new id was appended.
              if (!found) {
                saveCachedIds();
              }
            }
          }
        }
      } else {
        CacheImage = null;
      }
      // When progress is given, status must be given too.
      if (progress != null) {
        progress[0] = 100;
        status[0] = Messages.translate("UEMiniMapComponent.1");
      }
      // Run before centerOn so the clamp uses the new map size. detachWithBounds then refits the
      // viewport and recomputes the offsets.
      updateOffsets();
      // Center the viewport
      Rect2 view = driver.getViewRect();
      centerOn(view.x, view.y);
      // Fit the viewport to the current size
      detachWithBounds(this, getWidth(), getHeight(), getWidth(), getHeight());
      minimumSize.cellX = (short) mapWidth;
      minimumSize.cellY = (short) mapHeight;
      if (CacheImage != null) {
        // Applied after storing, so the stored data never carries the opacity. Each build applies
        // it to the fresh image.
        CacheImage = ResourceManager.getInstance().applyAlpha(CacheImage, opacity);
      }
      repaint();
    }
  }
  
  /**<p>Not used.</p> */
  @Override
  public final void onMapLeft(MapDriver dialog, MapObject object) { }
  
  /**
   * Set the opacity, and apply it to the current map image.
   */
  public final void setOpacity(short newOpacity) {
    this.opacity = newOpacity;
    if (CacheImage != null) {
      CacheImage = ResourceManager.getInstance().applyAlpha(CacheImage, newOpacity);
    }
  }
  
  /**
   * If autoLoad is set to true, then the map image is loaded when the map
   * is built via {@link #buildMap(int[], String[])}. Otherwise the map image
   * is dropped.<p>
   * 
   * By default, this property is set to true.
   */
  public final boolean isAutoLoad() {
    return autoLoad;
  }
  
  /**
   * <p>Hide map objects with the drawing order 8 from the minimap. If that
   * drawing order is already hidden, then the call has no effect.</p>
   */
  public final void hideObjects() {
    // Affects only objects added afterwards; objects already tracked stay tracked.
    if (hiddenIds == null) {
      hiddenIds = new int[1];
      hiddenIds[0] = 8;
    } else {
      for (int i = 0; i < hiddenIds.length; i++) {
        if (hiddenIds[i] == 8) return;
      }
      int[] temp = new int[hiddenIds.length + 1];
      for (int i = 0; i < hiddenIds.length; i++) {
        temp[i] = hiddenIds[i];
      }
      hiddenIds = temp;
      hiddenIds[hiddenIds.length - 1] = 8;
    }
  }
  
  /**
   * <p>Set the scalar for this MiniMap to 8:1 regardless of the size of
   * the dialog.</p>
   */
  public final void useHighResScale() {
    // buildMap sets the scale to 8 on every build anyway.
    scale = 8;
  }
  
  /**
   * Null means no drawing order is hidden.
   */
  private int[] hiddenIds;
  /**
   * The clip that was in effect when paintChild began.
   */
  int savedClipX;
  int savedClipY;
  int savedClipW;
  int savedClipH;
}
