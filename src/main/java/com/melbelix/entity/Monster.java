/*
 * Monster is a role that reads one of two record layouts from a bit stream, chosen by its state
 * type. Type 2 carries the map-related values and type 3 carries reward and extra data. Both
 * layouts supply skill ids and a level. The box widths read here are radii in cells. onAdded turns
 * them into pixel rectangles the first time the monster joins a map, then registers it with the
 * EntityManager. The display name is rebuilt from the stored name, rank and level whenever any of
 * them changes.
 */
package com.melbelix.entity;

import com.melbelix.ai.EntityManager;
import com.alveza.engine.GraphicsContext;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.util.BitStream;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;

import java.io.IOException;

public class Monster extends GameRole {

    public Rect2 bodyBox;
    public Rect2 headBox;
    public boolean visible2;
    public byte state;
    public byte tier;
    int level;
    public short spawnX;
    public short spawnY;
    public int scale;
    public byte facing;
    public byte speed3;
    /**
     * Filled by either readState layout; canAttack tests membership in this array.
     */
    int[] skillIds;
    private Point2[] rewards;
    /**
     * Set through obtainTile; when above zero it adds an " Lv." suffix to the display name.
     */
    private int rank2;
    private boolean hasExtra;
    private byte extraValue;
    private int[] extraIds;
    private String extraText;
    private short power2;
    private int monsterId;
    private String name2;
    public boolean loaded;
    public boolean hidden3 = false;

    public Monster() {
        enableDrawOverlay();
        setFps(40);
        setCollidable(true);
        // Dirty region of 48x48 centred on the monster's position.
        setDirtyBounds(-24, -24, 48, 48);
        bodyBox = new Rect2();
        headBox = new Rect2();
        setStateType((byte)2);
        setTypeMask(1);
    }
    
    public static void initTables(){
        
    }

    private String buildDisplayName() {
        // Builds e.g. "Wolf Lv.3 [7]" for name Wolf, rank 3 and level 7 with debug logging on. The
        // rank part is omitted when rank is 0 or less. Returns null when no name has been set.
        if(name2 != null){
            String r = name2;
            if(rank2 > 0)
                r = r + " Lv." + rank2;
            if(Logger.instance.isDebugEnabled()){
                r = r + (" [" + level + "]");
            }
            return r;
        }
        return null;
    }

    /**
     * Stores the level and rebuilds the display name without changing the stored base name.
     */
    public final void findCached(int lv) {
        this.level = lv;
        super.setName(buildDisplayName());
    }

    @Override
    public final void render(GraphicsContext g) {
        super.render(g);
    }

    @Override
    protected final void onAdded(MapDriver m) {
        super.onAdded(m);
        // 首次加入地图时, 把以格为单位的半径换算成以出生点为中心的像素矩形
        if(bodyBox.x == 0){
            // With 16x16 cells, a radius of 3 and a position of (100,80), bodyBox becomes x 52, y
            // 32, width 96 and height 96.
            int du = m.getMapData().getCellWidth();
            int dv = m.getMapData().getCellHeight();
            int lx = bodyBox.width;
            bodyBox.x = getX() - lx * du;
            bodyBox.y = getY() - lx * dv;
            bodyBox.width = (2 * lx) * du;
            bodyBox.height = (2 * lx) * dv;
            int hr = headBox.width;
            headBox.x = getX() - hr * du;
            headBox.y = getY() - hr * dv;
            headBox.width = (2 * hr) * du;
            headBox.height = (2 * hr) * dv;
            // scale is read in cells and converted to pixels using the cell width only.
            scale = scale * du;
            spawnX = (short)getX();
            spawnY = (short)getY();
        }
        EntityManager manager = EntityManager.getInstance();
        // Hidden monsters are not added to the manager's monster list, but the pending-death check
        // below still runs for them.
        if(!hidden3){
            manager.monsters.addLast(this);
        }
        // A monster the manager already marks as dying at this creation time is removed from the
        // map as soon as it is added.
        if(EntityManager.getInstance().isPendingDeath(getCreatedAt(), m)){
            m.removeEntity(this);
        }
    }

    @Override
    protected final void readState(BitStream s) throws IOException {
        super.readState(s);
        // Read after super.readState; a type other than 2 or 3 reads nothing beyond the superclass
        // fields.
        byte t = getStateType();
        if( t == 2 ) {
            // The first 16-bit value is the rank, applied through obtainTile, which also rebuilds
            // the name.
            obtainTile(s.readBits(16));
            short _blk = (short)s.readBits(16);
            bodyBox.width = _blk;
            scale = s.readBits(16);
            // A fresh Rect2 replaces the head box, so any pixel rectangle from an earlier onAdded
            // is discarded; its width holds a cell radius until onAdded converts it.
            headBox = new Rect2();
            headBox.width = (short)s.readBits(16);
            power2 = (short)s.readBits(16);
            // Stored as the read value plus 5, e.g. a stream value of 10 gives 15.
            power2 = (short)(power2 + 5);
            level = s.readBits(32);
            skillIds = new int[s.readBits(16)];
            for(int i = 0; i < skillIds.length; i++){
                skillIds[i] = s.readBits(32);
                // Each skill id is followed by a 3-bit value that is read only to keep the stream
                // aligned and is then discarded.
                s.readBits(3);
            }
            loaded = s.readBits(1) == 1;
            setName(name2);
        } else if( t == 3)
        {
            int i = 0;
            rewards = new Point2[s.readBits(16)];
            for(i = 0; i < rewards.length; i++) {
                Point2 pt = new Point2();
                rewards[i] = pt;
                pt.xCoord = s.readBits(16);
                pt.yCoord = s.readBits(16);
            }
            rank2 = s.readBits(16);
            hasExtra = s.readBits(1) == 1;
            if(hasExtra){
                extraValue = (byte)s.readBits(8);
            }
            // The extra id count is 8 bits wide, so at most 255 ids.
            extraIds = new int[s.readBits(8)];
            for(i = 0; i < extraIds.length; i++){
                extraIds[i] = s.readBits(32);
            }
            if((s.readBits(1)) != 0){
                extraText = s.readString(false);
            } else {
                extraText = null;
            }
            skillIds = new int[s.readBits(16)];
            for(i = 0; i < skillIds.length; i++){
                skillIds[i] = s.readBits(32);
                s.readBits(3);
            }
            level = s.readBits(32);
            loaded = true;
            // Rebuilds the display name so it reflects the rank and level just read.
            setName(name2);
        }
    }

    @Override
    public final void setName(String name) {
        // Keeps the base name so later rank or level changes can rebuild the full display name
        // from it.
        name2 = name;
        super.setName(buildDisplayName());
    }

    @Override
    protected final void onChildAdded(MapObject m) {
        super.onChildAdded(m);
    }

    public final short getPower2() {
        return power2;
    }

    public final void obtainTile(int rank) {
        rank2 = rank;
        setName(name2);
    }

    @Override
    protected final void onRemoved(MapDriver m) {
        super.onRemoved(m);
    }

    @Override
    protected final void onActivate() {
        super.onActivate();
    }

    /**
     * The id the server gave this monster (its spawn record).
     */
    public final void setMonsterId(int id) {
        monsterId = id;
    }

    public final int getLevel() {
        return level;
    }

    @Override
    protected final void onExit() {
        super.onExit();
    }

    @Override
    public final boolean canAttack(int func) {
        // Any matching skill id gives true; unlike ItemDef, no flag bits are checked, because the
        // per-skill values were discarded when read.
        if(skillIds == null){
            return false;
        }
        boolean found = false;
        for(int i = 0; i < skillIds.length; i++){
            if(func == skillIds[i]){
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    protected final void onEnter() {
        super.onEnter();
    }
}
