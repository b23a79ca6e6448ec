/*
 * Loads a tile map from a bit-packed stream and draws its cells. load creates the instance, which
 * may be of a class configured through implClass, and reads the whole stream into memory. It then
 * parses the header, ground and overlay layers, per-cell attributes, tile info, regions and
 * entities in a fixed order, each section starting where the previous one stopped. loadTiles reads
 * tile set images and index tables through ResourceManager and binds pooled tiles to the slots of
 * idTable, keeping the loaded sets in static fields for the next map. drawTerrain and drawObjects
 * map each cell's stored slot index to a tile image, and release returns those tiles to the pool.
 */
package com.alveza.map;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.BitStream;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.ThreeWayComparator;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.text.MessageFormat;

public class MapData implements ThreeWayComparator
{

    /**
     * compare reports an ordering only for this code value; every other code treats its arguments
     * as equal.
     */
    private static byte compareMode = 0;

    /**
     * Binds a pooled tile to the first slot whose idTable entry equals id, found by linear search.
     * Ids this map does not list are logged at debug level and dropped. slotUsed follows the tile,
     * so passing null both clears the slot and disables it for drawLayer.
     */
    private void setTileEntry(int id, PooledTile tile)
    {
        int index = -1;

        for (int i = 0; i < idTable.length; ++i)
        {
            int element = idTable[i];
            if (element == id)
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            if (Logger.instance.isDebugEnabled())
                Logger.instance.debug("当前地图没有使用地图块：" + id).newLine();
            return;
        }

        if (Logger.instance.isDebugEnabled())
            Logger.instance.debug("设置id图片：" + id + "::::" + (++idCounter)).newLine();
        tileRefs[index] = tile;
        slotUsed[index] = (tile != null);
    }

    /**
     * Builds a reduced overview of the ground layers with a scale of cell size divided by 8 per
     * axis, so 32 by 24 pixel cells give a scale of 4 by 3 and a result sized width*4 by height*3.
     * Each cell is drawn into a cell-sized scratch image and sampled there. Returns null when
     * either cell side is under 8. When percent is given, percent[0] receives the share of cells
     * done as a whole percentage.
     */
    public final GameImage renderToImage(int[] percent, GameImage buffer)
    {
        GameImage result = null;

        // Below 8 the integer scale would be 0 and the result would have no pixels.
        if (8 > cellWidth || 8 > cellHeight)
        {
            if (Logger.instance.isErrorEnabled())
                Logger.instance.error("缩放值不能小于格子的尺寸。scaleValue=" + 8).newLine();
            return result;
        }

        ResourceManager resMan = ResourceManager.getInstance();
        GameImage tileImage = resMan.createImage(cellWidth, cellHeight);
        byte scaleX = (byte)(cellWidth / 8);
        byte scaleY = (byte)(cellHeight / 8);
        result = null;
        int newWidth = width * scaleX;
        int newHeight = height * scaleY;
        // The caller's buffer is reused only when it passes this size check and its format is not
        // 0; otherwise a new image of the scaled size is created.
        if (null != buffer && newWidth <= buffer.getHeight() && newHeight <= buffer.getWidth())
            result = buffer;
        if (null == result || result.getFormat() == 0)
            result = resMan.createImage(newWidth, newHeight);

        GraphicsContext tileGc = tileImage.getGraphics();
        GraphicsContext mapGc = result.getGraphics();

        tileGc.setColor(0x000000);
        tileGc.fillRect(0, 0, cellWidth, cellHeight);

        mapGc.setColor(0x000000);
        mapGc.fillRect(0, 0, result.getHeight(), result.getWidth());

        // Splitting the cell into scale+1 equal steps keeps every sample inside the cell and off
        // its far edge: a 32-pixel cell with scale 4 gives step 6 and samples at 6, 12, 18 and 24.
        byte sampleStepX = (byte)(cellWidth / (scaleX + 1));
        byte sampleStepY = (byte)(cellHeight / (scaleY + 1));
        int total = width * height;
        int progress = 0;

        for (int x = 0; x < width; ++x)
            for (int y = 0; y < height; ++y)
            {
                // The scratch cell is cleared before each draw so that empty layer entries don't
                // carry pixels over from the previous cell.
                tileGc.setColor(0x000000);
                tileGc.fillRect(0, 0, cellWidth, cellHeight);
                drawTerrain(tileGc, x, y, 0, 0);

                for (int sy = 0; sy < scaleY; ++sy)
                {
                    for (int sx = 0; sx < scaleX; ++sx)
                    {
                        mapGc.setColor(tileImage.getPixel((sx + 1) * sampleStepX, (sy + 1) * sampleStepY));
                        mapGc.setOrigin(x * scaleX + sx, y * scaleY + sy);
                    }
                }

                progress = progress + 1;
                if (null != percent)
                    percent[0] = progress * 100 / total;
            }

        return result;
    }

    /**
     * Draws every layer of the stack for one cell at destLeft, destTop, in increasing layer index.
     * Coordinates outside the map and a null stack draw nothing. An entry of -1 marks an empty
     * cell. Other negative entries are indexes above 32767 stored in a short and are moved back
     * into 0..65535 by adding 65536, so -32768 becomes 32768. The index selects a slot in
     * tileRefs. Disabled slots and slots without a tile are skipped, and the per-cell flag is
     * passed on as the draw transform.
     */
    private void drawLayer(GraphicsContext g,
                           short[][][] image,
                           byte[][][] flags,
                           int x, int y,
                           int destLeft, int destTop)
    {
        if (x < 0
            || y < 0
            || x >= width
            || y >= height
                || image == null)
            return;

        for (int i = 0; i < image.length; ++i)
        {
            int imageIndex = image[i][x][y];
            if (imageIndex == -1)
                continue;

            byte flag = flags[i][x][y];

            if (imageIndex < 0)
            {
                if (imageIndex < 0)
                    imageIndex += 65536;
            }
            if (!slotUsed[imageIndex])
                continue;

            PooledTile tile = tileRefs[imageIndex];
            if (tile == null)
                continue;
            
            g.drawImageTransformed(tile.image,
                          tile.tileX, tile.tileY,
                          cellWidth, cellHeight,
                          flag,
                          destLeft, destTop, 0);
        }
    }

    /**
     * Reads the tile id table, then the ground layer stack, then the overlay layer stack. The
     * table has a 16-bit entry count and an 8-bit width per id, which may be at most 16. Every
     * slot starts enabled but without a tile until loadTiles binds one. Each layer holds one slot
     * index per cell, with x in the outer loop and y in the inner loop. Every index whose short
     * value is not -1 is followed by a 2-bit transform flag.
     */
    private void readLayers(BitStream stream)
    {
        int tileEntryCount = stream.readBits(16);
        int idBitCount = stream.readBits(8);
        if (idBitCount > 16)
            throw new RuntimeException("too large idBitCount=" + idBitCount);
        idTable = new short[tileEntryCount];
        slotUsed = new boolean[tileEntryCount];
        for (int i = 0; i < slotUsed.length; i++)
            slotUsed[i] = true;
        tileRefs = new PooledTile[tileEntryCount];

        for (int i = 0; i < tileEntryCount; ++i)
        {
            short id = (short)stream.readBits(idBitCount);
            idTable[i] = id;
        }

        // Layer entries are slot numbers, so their width comes from the entry count: 300 entries
        // need 9 bits.
        byte indexBitCount = bitsFor(tileEntryCount);

        // The layer count is read as an 8-bit value here, and the arrays are indexed
        // [layer][x][y].
        tileIds = (short[][][])Array.newInstance(Short.TYPE,
                                                 new int[]{stream.readBits(8),
                                                 width, height});
        tileFlags = (byte[][][])Array.newInstance(Byte.TYPE,
                                                  new int[]{tileIds.length,
                                                  width, height});

        for (int layer = 0; layer < tileIds.length; ++layer)
        {

            for (int x = 0; x < width; ++x)
            {
                for (int y = 0; y < height; ++y)
                {
                    short imageIndex = (short)stream.readBits(indexBitCount);
                    tileIds[layer][x][y] = imageIndex;
                    if (imageIndex != -1)
                        tileFlags[layer][x][y] = (byte)layerBitValues[stream.readBits(2)];
                }
            }
        }

        // Overlay layers follow all ground layers in the stream and use the same index width and
        // flag coding.
        overlayIds = (short[][][])Array.newInstance(Short.TYPE,
                                                    new int[]{stream.readBits(8),
                                                    width, height});
        overlayFlags = (byte[][][])Array.newInstance(Byte.TYPE,
                                                     new int[]{overlayIds.length,
                                                     width, height});

        for (int layer = 0; layer < overlayIds.length; ++layer)
        {

            for (int x = 0; x < width; ++x)
            {
                for (int y = 0; y < height; ++y)
                {
                    short imageIndex = (short)stream.readBits(indexBitCount);
                    overlayIds[layer][x][y] = imageIndex;
                    if (imageIndex != -1)
                    {
                        int flag = stream.readBits(2);
                        overlayFlags[layer][x][y] = (byte)layerBitValues[flag];
                    }
                }
            }
        }
    }

    // Number of bits needed to hold x; at least one.
    private static byte bitsFor(int x)
    {
        byte bits = 0;
        // The do-while runs at least once, so 0 returns 1. The value 7 shifts to 3, 1 and 0 and
        // returns 3, while 8 returns 4.
        do
        {
            x >>>= 1;
            bits = (byte)(bits + 1);
        }
        while (x != 0);
        return bits;
    }

    /**
     * Maps each 2-bit transform code read from the stream to the flag stored for the cell; each of
     * the four codes maps to itself.
     */
    private static final short[] layerBitValues = new short[]{0, 1, 2, 3};
    /**
     * Per-cell terrain value: readHeader sets it to 1 for every cell, and getTerrain also reports
     * 1 outside the map.
     */
    protected byte[][] terrainFlags;
    protected String mapName;
    protected int mapId;
    protected int width;
    protected int height;
    protected int cellWidth;
    protected int cellHeight;

    /**
     * Ground layer stack: slot indexes into idTable and tileRefs, indexed [layer][x][y], with a
     * matching transform flag per cell in tileFlags.
     */
    protected short[][][] tileIds;
    protected byte[][][] tileFlags;
    /**
     * Overlay layer stack, laid out like the ground stack and drawn by drawObjects.
     */
    protected short[][][] overlayIds;
    protected byte[][][] overlayFlags;
    /**
     * Tile id held by each slot; layers store the slot position, and setTileEntry finds slots by
     * these ids.
     */
    protected short[] idTable;
    /**
     * Per-cell attribute masks, indexed [x][y] and tested by hasAttribute.
     */
    protected short[][] attributes;
    public String[] tileSetNames;
    /**
     * For each tile set of this map, the index table read with its image: entry k is the tile id
     * of the k-th cell-sized tile in the image, counted row by row.
     */
    private int[][] tileIndexes;
    private GameImage[] tileImages;
    /**
     * Tile sets of the most recent loadTiles call, kept so that the next map can reuse sets with
     * the same name instead of reading them again.
     */
    private static GameImage[] tileSets;
    private static String[] loadedTileSetNames;
    private static int[][] tileSetIndexes;
    /**
     * Pooled tile bound to each slot of idTable; this array runs parallel to idTable and slotUsed.
     */
    protected PooledTile[] tileRefs;
    protected boolean[] slotUsed;

    public boolean drawTiles = true;
    public boolean drawObjects = true;

    protected ArrayBackedList regions = new ArrayBackedList();
    protected ArrayBackedList entities = new ArrayBackedList();
    protected ArrayBackedList listeners = new ArrayBackedList(1);

    static PooledByteBuffer sharedBuffer = new PooledByteBuffer(10240);
    public static int batchSize = 10;

    /**
     * Weak references to the entities of the last map loaded through implClass, replaced on each
     * such load.
     */
    static ArrayBackedList weakCache;

    /**
     * Counts tile assignments in setTileEntry; it is read only by the debug log.
     */
    int idCounter = 0;

    public static Class implClass = null;

    /**
     * Returns the parsed map, or null when reading fails or the configured class cannot be
     * instantiated; those errors are printed, not thrown. RuntimeExceptions from the parsers, such
     * as an oversized bit width, are not caught. With implClass set, that class needs an
     * accessible no-argument constructor, and weakCache is rebuilt from the new map's entities.
     * Otherwise a plain MapData is used and weakCache is left as it was.
     */
    public static MapData load(InputStream stream, MapDriver driver)
    {
        MapData newMap;
        if (MapData.implClass != null)
        {
            try
            {
                newMap = (MapData.implClass == null) ?
                         new MapData() : (MapData)MapData.implClass.newInstance();

                newMap.readStream(stream, driver);
                ArrayBackedList entityList = newMap.entities;
                int entityCount = entityList.size();
                MapData.weakCache = new ArrayBackedList(entityCount);
                for (int i = 0; i < entityCount; ++i)
                {
                    Object entity = entityList.get(i);
                    MapData.weakCache.addLast(new WeakReference(entity));
                }
                return newMap;
            }
            catch (InstantiationException ex1)
            {
                ex1.printStackTrace();
            }
            catch (IllegalAccessException ex1)
            {
                ex1.printStackTrace();
            }
            catch (IOException ex1)
            {
                ex1.printStackTrace();
            }
        }
        else
        {
            newMap = new MapData();
            try
            {
                newMap.readStream(stream, driver);
                return newMap;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public static void setImplClass(Class implClass)
    {
        MapData.implClass = implClass;
    }

    /**
     * BitStream works on a byte array, so the stream is first read to its end one byte at a time.
     * The sections must be read in this order, because each one starts where the previous one
     * stopped and a change in order would misalign every later field. The stream is not closed
     * here.
     */
    private void readStream(InputStream stream, MapDriver driver) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int b = stream.read(); b != -1; b = stream.read())
            out.write(b);

        byte[] data = out.toByteArray();
        out.close();

        BitStream bitStream = new BitStream();
        bitStream.setBuffer(data);

        readHeader(bitStream, driver);

        readLayers(bitStream);
        readAttributes(bitStream);
        readTileInfo(bitStream);
        readRegions(bitStream);
        readEntities(bitStream);
    }

    /**
     * Reads an 8-bit value width, at most 16, followed by one value per cell with x in the outer
     * loop. A larger width throws a RuntimeException with a translated message.
     */
    private void readAttributes(BitStream bitStream)
    {
        int attributeBitCount = bitStream.readBits(8);
        if (attributeBitCount > 16)
            throw new RuntimeException(MessageFormat.format(Messages.translate("UEMapData.0"),
                                        new Integer(attributeBitCount)));

        attributes = (short[][])Array.newInstance(Short.TYPE,
                                                  new int[]{width, height});
        for (int x = 0; x < width; ++x)
        {
            for (int y = 0; y < height; ++y)
            {
                short attribute = (short)bitStream.readBits(attributeBitCount);
                attributes[x][y] = attribute;
            }
        }
    }

    /**
     * Reads the name, a 32-bit id, a 16-bit map size in cells, an 8-bit cell size in pixels and an
     * 8-bit count of tile set names. It sizes the per-set image and index arrays that loadTiles
     * fills and sets every cell's terrain to 1. A subclass that overrides it must consume exactly
     * these fields, since readLayers continues from where this stops.
     */
    protected void readHeader(BitStream bitStream, MapDriver driver) throws IOException
    {
        mapName = bitStream.readString();
        mapId = bitStream.readBits(32);

        width = bitStream.readBits(16);
        height = bitStream.readBits(16);
        cellWidth = bitStream.readBits(8);
        cellHeight = bitStream.readBits(8);

        String[] tileSetNames = new String[bitStream.readBits(8)];
        for (int i = 0; i < tileSetNames.length; ++i)
            tileSetNames[i] = bitStream.readString();

        this.tileSetNames = tileSetNames;

        tileImages = new GameImage[tileSetNames.length];
        tileIndexes = new int[tileSetNames.length][];
        terrainFlags = (byte[][])Array.newInstance(Byte.TYPE,
                                                   new int[]{width, height});
        for (int x = 0; x < width; ++x)
        {
            for (int y = 0; y < height; ++y)
            {
                terrainFlags[x][y] = 1;
            }
        }

    }

    /**
     * Consumes the tile info section so that readRegions starts at the right position. The section
     * has a 32-bit record count. Each record holds an 8-bit kind, a 1-bit flag, a 16-bit origin
     * pair and an 8-bit count of entries. Each entry holds a tile id, a 2-bit flag unless the id
     * is -1, and a 24-bit value. Ids use bitsFor(idTable.length) bits, so readLayers must have run
     * first.
     */
    private void readTileInfo(BitStream in)
    {
        int count = in.readBits(32);

        byte idBitCount = bitsFor(idTable.length);

        for (int i = 0; i < count; ++i)
        {
            TileInfo info = new TileInfo();

            info.kind = (byte)in.readBits(8);
            info.hasExtra = in.readBits(1) == 1;

                info.originX = (short)in.readBits(16);
                info.originY = (short)in.readBits(16);

                int infoIdCount = in.readBits(8);
                info.idCodes = new byte[infoIdCount];
                info.idFlags = new byte[infoIdCount];
                info.meta = new int[infoIdCount];

                for (int j = 0; j < infoIdCount; ++j)
                {
                    byte id = (byte)in.readBits(idBitCount);
                    info.idCodes[j] = id;

                    if (id != -1)
                        info.idFlags[j] = (byte)layerBitValues[in.readBits(2)];

                    info.meta[j] = in.readBits(24);
                }
            }
    }

    /**
     * Keeps the sprite in entities. An override that doesn't call this leaves the sprite out of
     * loadObjects, findObject, resetState and release.
     */
    protected void onEntityLoaded(int kind, MapSprite entity)
    {
        entities.addLast(entity);
    }

    /**
     * By default a missing sprite is dropped; subclasses may keep or replace it.
     */
    protected void onEntityMissing(int kind,
                                 MapSprite entity)
    {
    }

    /**
     * Reads a 16-bit count of regions. Each region starts with an 8-bit kind, MapArea reads the
     * rest, and regions keep stream order for findArea.
     */
    private void readRegions(BitStream st) throws IOException
    {
        int size = st.readBits(16);
        for (int i = 0; i < size; ++i)
        {
            byte kind = (byte)st.readBits(8);

            MapArea area = new MapArea();
            area.setKind(kind);

            area.readFrom(st);
            regions.addLast(area);
        }
    }

    /**
     * Reads a 16-bit count of entities. Each entity starts with an 8-bit kind, which is passed to
     * createEntity so that a subclass can choose the sprite type before the sprite reads its own
     * state.
     */
    private void readEntities(BitStream st) throws IOException
    {
        int n = st.readBits(16);
        for (int i = 0; i < n; ++i)
        {
            int kind = st.readBits(8);

            MapSprite sprite = createEntity(kind);

            sprite.readState(st);

            // Sprites reporting isMissing go to onEntityMissing, which ignores them unless
            // overridden. All other sprites are kept through onEntityLoaded.
            if (sprite.isMissing())
                onEntityMissing(kind, sprite);
            else
                onEntityLoaded(kind, sprite);
        }
    }

    /**
     * The default ignores kind. An override must not return null, because readEntities uses the
     * result directly.
     */
    protected MapSprite createEntity(int kind)
    {
        return new MapSprite();
    }

    public final int getHeight()
    {
        return height;
    }

    /**
     * Cells outside the map report 1, the value readHeader gives every cell, so callers need no
     * bounds check.
     */
    public final byte getTerrain(int x, int y)
    {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height)
            return 1;
        return terrainFlags[x][y];
    }

    @Override
    public final int compare(Object a, Object b, int code)
    {
        if (code == compareMode)
            return ((Point2)a).xCoord - ((Point2)b).xCoord;
        return 0;
    }

    public final String getName()
    {
        return mapName;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getCellHeight()
    {
        return cellHeight;
    }

    public final int getCellWidth()
    {
        return cellWidth;
    }

    public final int getMapId()
    {
        return mapId;
    }

    /**
     * Returns the attributes grid itself, not tileFlags, so changes made by the caller affect
     * hasAttribute.
     */
    public final short[][] getTileFlags()
    {
        return attributes;
    }

    /**
     * Sets statusText[0] to a translated label. Then, for each entity, which must be a MapObject,
     * whose z order is at most driver.getUpdateLimit(), it calls step when runtime is true and
     * update otherwise. percent[0] counts processed entities against the total, so skipped
     * entities keep it below 100: 3 of 4 gives 75. With no entities, percent is left unchanged.
     */
    public final void loadObjects(boolean runtime, int[] percent, String[] statusText, MapDriver driver)
    {
        int total = entities.size();

        statusText[0] = Messages.translate("UEMapData.1");
        int progress = 0;

        for (int i = 0; i < total; i = i + 1)
        {
            MapObject entity = (MapObject)entities.get(i);
            if (entity.getZOrder() <= driver.getUpdateLimit())
            {
                if (runtime)
                    entity.step();
                else
                    entity.update();
                progress = progress + 1;
                percent[0] = progress * 100 / total;
            }
        }
    }

    /**
     * True when any bit of the mask is set in the cell, so mask 2 matches an attribute of 6. There
     * is no bounds check: coordinates outside the map throw ArrayIndexOutOfBoundsException.
     */
    public final boolean hasAttribute(short attribute, int x, int y)
    {
        return (attributes[x][y] & attribute) != 0;
    }
    public final ArrayBackedList getRegions()
    {
        return regions;
    }

    public final ArrayBackedList getEntities()
    {
        return entities;
    }

    /**
     * Linear search that returns the first entity whose getCreatedAt equals id, or null when none
     * does.
     */
    public final MapObject findObject(long id)
    {
        int count = entities.size();

        for (int i = 0; i < count; ++i)
        {
            MapObject entity = (MapObject)entities.get(i);
            if (entity.getCreatedAt() == id)
                return entity;
        }

        return null;
    }

    /**
     * Linear search that returns the first region whose getIndex equals index, or null when none
     * does.
     */
    public final MapArea findArea(int index)
    {
        int count = regions.size();

        for (int i = 0; i < count; ++i)
        {
            final MapArea area = (MapArea) regions.get(i);
            if (area.getIndex() == index)
                return area;
        }

        return null;
    }

    /**
     * Only MapSprite entities get reapplyEnabled; other entries are skipped.
     */
    public final void resetState()
    {
        int count = entities.size();

        for (int i = 0; i < count; ++i)
        {
            Object entity = entities.get(i);
            if (entity instanceof MapSprite)
            {
                MapSprite sprite = (MapSprite)entity;
                sprite.reapplyEnabled();
            }
        }
    }

    public final void drawObjects(GraphicsContext g, int x, int y, int destLeft, int destTop)
    {
        drawLayer(g, overlayIds, overlayFlags, x, y, destLeft, destTop);
    }

    public final void drawTerrain(GraphicsContext g, int x, int y, int destLeft, int destTop)
    {
        drawLayer(g, tileIds, tileFlags, x, y, destLeft, destTop);
    }

    public final void addListener(MapListener listener)
    {
        listeners.addLast(listener);
    }

    public final void removeListener(MapListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns each bound tile to the pool, nulling its slot first so a second release does not
     * recycle it again. It also clears this map's tile set references and resets every entity,
     * each of which must be a MapObject. The static tile set cache keeps its own copy of the
     * images for the next loadTiles. tileRefs must already exist, so the map has to be fully read
     * first.
     */
    public final void release()
    {
        for (int i = 0; i < tileRefs.length; ++i)
        {
            PooledTile tile = tileRefs[i];
            if (tile != null)
            {
                tileRefs[i] = null;
                PooledTile.recycle(tile);
            }
        }

        for (int i = 0; i < tileImages.length; ++i)
            tileImages[i] = null;
        int count = entities.size();
        for (int i = 0; i < count; ++i)
        {
            MapObject entity = (MapObject)entities.get(i);
            entity.reset();
        }
    }

    /**
     * Does nothing when driver.isReady() is true. Otherwise each set whose name matches a set
     * cached by the previous call reuses that image and index table. The other sets are read from
     * the resource keyed by the hashCode of "tgs\\" plus the name. The resource holds an int
     * count, that many int ids, one ignored int and then the image. Each set image is cut into
     * cell-sized tiles bound to slots through setTileEntry, and this map's sets then replace the
     * static cache. A missing resource or read error is printed, and that set is skipped.
     */
    public final void loadTiles(MapDriver driver, int[] percent)
    {
        if (driver.isReady())
            return;

        int total = tileSetNames.length * 100;
        boolean[] reused = new boolean[tileSetNames.length];
        int progress = 0;

        if (loadedTileSetNames != null)
        {
            for (int i = 0; i < tileSetNames.length; ++i)
            {
                String name = tileSetNames[i];
                for (int j = 0; j < loadedTileSetNames.length; ++j)
                {
                    String cachedName = loadedTileSetNames[j];
                    if (cachedName.equals(name))
                    {
                        reused[i] = true;
                        tileImages[i] = MapData.tileSets[j];
                        tileIndexes[i] = MapData.tileSetIndexes[j];
                        break;
                    }
                }
            }
        }

        // The cache is cleared before loading, so sets this map does not use are dropped rather
        // than carried on.
        MapData.loadedTileSetNames = null;
        MapData.tileSets = null;
        MapData.tileSetIndexes = null;

        for (int i = 0; i < tileSetNames.length; ++i)
        {
            String name = tileSetNames[i];
            if (!reused[i])
            {
                try
                {
                    int[][] indexes = tileIndexes;
                    GameImage[] images = tileImages;

                    String fileName = "tgs\\" + name;
                    int resourceId = fileName.hashCode();
                    InputStream resourceStream = ResourceManager.getInstance().getResourceStream(resourceId);
                    if (resourceStream != null)
                    {
                        DataInputStream dataInputStream = new DataInputStream(resourceStream);
                        try
                        {
                            int[] tileIndexArray = new int[dataInputStream.readInt()];
                            indexes[i] = tileIndexArray;

                            for (int m = 0; m < tileIndexArray.length; ++m)
                                tileIndexArray[m] = dataInputStream.readInt();
                            // The int between the index table and the image data is read only to
                            // skip it.
                            dataInputStream.readInt();
                            images[i] = ResourceManager.getInstance().decodeImage(dataInputStream);
                        }
                        finally
                        {
                            resourceStream.close();
                        }
                    }
                    else
                    {
                        throw new IOException("tilegroup " + name + " not found");
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // percent only advances for reused sets, by 100 per set against 100 per set: 1
                // reused set out of 4 gives 25.
                progress = progress + 100;
                percent[0] = progress * 100 / total;
            }

            GameImage tileSet = tileImages[i];
            int[] tileIndices = tileIndexes[i];
            if (tileSet == null || tileIndices == null)
                continue;
            int columnCount = tileSet.getHeight() / cellWidth;
            int rowCount = tileSet.getWidth() / cellHeight;

            for (int row = 0; row < rowCount; ++row)
            {
                for (int col = 0; col < columnCount; ++col)
                {
                    // Tiles are numbered row by row, so with 8 columns the tile at row 2, column 3
                    // has index 19.
                    int flatIndex = row * columnCount + col;
                    // The break ends only the current row; later rows have larger indexes and stop
                    // at once as well.
                    if (flatIndex >= tileIndices.length)
                        break;

                    PooledTile tile = PooledTile.obtain(tileSet,
                        cellWidth * col,
                        cellHeight * row);

                    setTileEntry(tileIndices[flatIndex], tile);
                }
            }

        }

        MapData.loadedTileSetNames = tileSetNames;
        // The images are copied into a new array because release nulls the entries of tileImages,
        // and the cache has to keep them; the index tables are shared without copying.
        MapData.tileSets = new GameImage[tileImages.length];

        for (int i = 0; i < tileImages.length; ++i)
            MapData.tileSets[i] = tileImages[i];
        MapData.tileSetIndexes = tileIndexes;
    }
}
