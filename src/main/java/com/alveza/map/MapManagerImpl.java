/*
 * Keeps a scrolling, tile-based map view and the entities and areas placed on it. Each map cell
 * gets an EntityIndex the first time something covers it, and that index lists the entities and
 * areas over the cell. Tiles around the viewport are drawn into a ring-shaped back buffer:
 * scrolling shifts tileOffset and redraws only the columns or rows that come into view, and paint
 * copies the buffer to the screen in four pieces before drawing sprites in the order kept by a
 * binary heap. Entity and area changes arrive through the on* callbacks, which compare old and new
 * cell rectangles and then send collision, enter and exit notifications. onScroll creates the
 * fields that every other method uses, so it must run first. Most changes hold syncLock, and the
 * pools of Rect2, Point2 and SpriteEntry are static, so all instances share them.
 */
package com.alveza.map;

import com.alveza.EventEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.lua.vm.Context2;
import com.alveza.messages.Messages;
import com.alveza.resource.Releasable;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.BinaryHeap;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.Logger;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.StreamUtil;

import java.lang.reflect.Array;

/**
 *场景管理器。<code>场景管理器</code>负责管理地图、遮罩区域和精灵等事物。
 * <p>
 * 场景管理器具有这样的职责：
 * <li>维护应用于游戏的实际地图
 * <li>提供精灵和遮罩区域的管理
 * <li>提供事件发布机制
 * </p>
 */

public class MapManagerImpl extends MapDriver implements MapListener,Releasable
{

	/**
	 * Class objects filled in by registerClasses the first time it runs and reused on later calls.
	 */
	static Class selfClass;
	static Class baseClass;
	/**
	 * Recycled Point2 objects used as queued tile coordinates; paint stops returning them once the
	 * pool holds more than elementPoolLimit.
	 */
	private static LinkedObjectList elementPool = new LinkedObjectList();
	private static short elementPoolLimit = 150;
	/**
	 * Recycled Rect2 objects; releaseRect keeps one only while the pool size is at most
	 * rectPoolLimit, so the pool holds at most 51.
	 */
	private static LinkedObjectList rectPool = new LinkedObjectList();
	private static short rectPoolLimit = 50;
	/**
	 * paint returns a SpriteEntry to spritePool only while the pool holds fewer than this many.
	 */
	static int spritePoolLimit = 1000;
	static ObjectList spritePool = new ArrayBackedList();
	/**
	 * Buffer column and row where viewRect.x and viewRect.y are drawn, kept wrapped into 0 to
	 * viewRect.width-1 and 0 to viewRect.height-1.
	 */
	private Point2 tileOffset;
	/**
	 * Colour that paintRegion fills each block with before it paints the tiles.
	 */
	private int fillColor;
	/**
	 * Set by resizeView to the buffer size minus the view size, in pixels.
	 */
	private Point2 pixelOffset;
	/**
	 * Camera position wrapped into back-buffer pixel space; it is the corner at which leftTopRect
	 * starts.
	 */
	private Point2 scrollPos;
	private MapObject focusElement;
	/**
	 * Coordinates of scrolled-in tiles whose base is already in the buffer but whose entities
	 * paint has yet to draw.
	 */
	private LinkedObjectList pendingElements;
	private LinkedObjectList listeners;
	private MoveManager scroller;
	private LinkedObjectList areas;
	/**
	 * Indexed by an entity's tile id; addEntity and onEntityTileIdChanged pass the entry to
	 * setAttached, so tile ids must be 0 to 2.
	 */
	private boolean[] layerVisible;
	private Point2 focusOffset;
	/**
	 * EntityIndex objects cleared by pruneCellPool and reused by getOrCreateCell.
	 */
	private ArrayBackedList cellPool;
	/**
	 * True while no map is set; it stops paintTileBase and paintElementsAt from drawing.
	 */
	private boolean detached;
	private BinaryHeap renderQueue;
	/**
	 * Width of the view in tiles, rounded up, plus one spare column so a partly scrolled view is
	 * still covered.
	 */
	private int visibleCols;
	private int visibleRows;
	/**
	 * Entities whose zOrder is above this value are refused by addEntity and removed by
	 * setEffectLevel.
	 */
	private int effectLevel;
	int tileWidth;
	int tileHeight;
	/**
	 * Camera top-left in map pixels, clamped by setCameraPos to between 0 and scrollLimit.
	 */
	private Point2 scrollPosition;
	private MapData mapData;
	private LinkedObjectList allElements;
	/**
	 * Grid of size map width by map height; an entry stays null until getOrCreateCell needs that
	 * cell.
	 */
	private EntityIndex[][] cells;
	/**
	 * Pixel rectangle of the map held in the back buffer: x and y move with viewRect, and width
	 * and height equal the buffer size.
	 */
	private Rect2 mapBounds;
	/**
	 * Cell rectangle of the map held in the back buffer; its width and height are the buffer size
	 * in tiles.
	 */
	private Rect2 viewRect;
	private GameImage backBuffer;
	/**
	 * The four pieces of the buffer that together make up the view, set by updateScrollRects and
	 * copied to the screen by drawBackBuffer.
	 */
	private Rect2 leftTopRect;
	private Rect2 rightTopRect;
	private Rect2 leftBottomRect;
	private Rect2 rightBottomRect;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Largest camera x and y for the current map, never below 0.
	 */
	private Point2 scrollLimit;
	private GraphicsContext bufferGraphics;
	private byte drawLevel=0;
	private boolean autoScroll=true;
	private boolean useBuffer=true;
	private byte drawBatchLimit=5;
	private boolean showGrid=false;
	/**
	 * Attribute layer that the offscreen view and the grid overlay test with hasAttribute.
	 */
	private short layer=1;
	/**
	 * When false, entity moves and visibility changes skip resolveCollisions, so no collision
	 * added or removed notifications are sent.
	 */
	private boolean elementsEnabled=true;
	private Object syncLock=new Object();
	/**
	 * When true there is no back buffer, and drawBackBuffer instead marks in grey the cells that
	 * have attribute `layer`.
	 */
	private boolean offscreen=false;
	/**
	 * Takes a Rect2 from the shared pool, or allocates one when the pool is empty; callers hand it
	 * back through releaseRect.
	 */
	private static Rect2 acquireRect()
	{
		Rect2 rect;
		synchronized(rectPool)
		{
			if(rectPool.isEmpty())
			{
				rect=new Rect2();
			}
			else
			{
				rect=(Rect2)rectPool.pollFirst();
			}
		}
		return rect;
	}
	/**
	 * xCoord and yCoord are the map cell and col and row the buffer slot. With buffering on, only
	 * the tile base is drawn now and the cell is queued so that paint draws its entities later;
	 * with buffering off, the whole tile is drawn at once under syncLock.
	 */
	private void redrawTile(int xCoord,int yCoord,int col,int row)
	{
		if(useBuffer)
		{
			paintTileBase(xCoord,yCoord,bufferGraphics,col*tileWidth,row*tileHeight);
			Point2 elem=acquireElement();
			elem.moveTo(xCoord,yCoord);
			pendingElements.push(elem);
		}
		else
		{
			GraphicsContext gc=bufferGraphics;
			synchronized(syncLock)
			{
				paintTile(xCoord,yCoord,gc,col*tileWidth,row*tileHeight);
			}
		}
	}
	private void paintTile(int xCoord,int yCoord,GraphicsContext gc,int x,int y)
	{
		paintTileFully(xCoord,yCoord,gc,x,y);
		updateTileState(xCoord,yCoord);
	}
	/**
	 * Fills a block of buffer slots and then paints cols by rows map cells into it, column by
	 * column. For example, start_col 3 with a 24 pixel tile puts map column xCoord at buffer x 72,
	 * and xCoord+1 at 96.
	 */
	private void paintRegion(GraphicsContext gc, int xCoord, int yCoord, int cols, int rows, int start_col, int start_row)
	{
		gc.setColor(fillColor);
		gc.fillRect(tileWidth*start_col,tileHeight*start_row,tileWidth*cols,tileHeight*rows);
		int sc=xCoord+cols;
		int sr=yCoord+rows;
		int _col=start_col*tileWidth;
		while(xCoord<sc)
		{
			int _row=start_row*tileHeight;
			int ny=yCoord;
			while(ny<sr)
			{
				paintTile(xCoord,ny,gc,_col,_row);
				_row+=tileHeight;
				ny++;
			}
			_col+=tileWidth;
			xCoord++;
		}
	}
	/**
	 * Maps the entity's dirty bounds to cells and adds it to (op 0) or drops it from (op 1) each
	 * cell's entitySet; any other op is only logged when debug logging is on.
	 */
	private void updateTileOccupancy(MapObject entity, byte op)
	{
		Rect2 rect=acquireRect();
		int x=entity.position.xCoord+entity.dirtyBounds.x;
		int y=entity.position.yCoord+entity.dirtyBounds.y;
		setRectFromPixels(rect,x,y,entity.dirtyBounds.width,entity.dirtyBounds.height);
		int ex=rect.getRight();
		int ey=rect.getBottom();
		for(int cx=rect.x;cx<ex;cx++)
		{
			for(int cy=rect.y;cy<ey;cy++)
			{
				if(op==0)
				{
					addElementAt(entity,cx,cy);
				}
				else if(op==1)
				{
					dropElementAt(entity,cx,cy);
				}
				else
				{
					if(Logger.instance.isDebugEnabled())
					{
						Logger.instance.debug(new StringBuffer("unkonw op=").append(op).toString()).newLine();
					}
				}
			}
		}
	}
	/**
	 * Updates the cells that list the entity's collision bounds: cells only in oldRect lose it,
	 * cells in both are repainted, and cells only in newRect gain it in sorted order.
	 */
	private void refreshElementCoverage(MapObject entity, Rect2 oldRect, Rect2 newRect)
	{
		synchronized(syncLock)
		{
			int ex=oldRect.getRight();
			int ey=oldRect.getBottom();
			for(int cx=oldRect.x;cx<ex;cx++)
				for(int cy=oldRect.y;cy<ey;cy++)
				{
					if(!newRect.contains(cx,cy))
					{
						removeElementAt(entity,cx,cy);
					}
				}
			ex=newRect.getRight();
			ey=newRect.getBottom();
			for(int cx=newRect.x;cx<ex;cx++)
				for(int cy=newRect.y;cy<ey;cy++)
				{
					if(oldRect.contains(cx,cy))
					{
						refreshTileAt(entity,cx,cy);
					}
					else
					{
						attachElementAt(entity,cx,cy);
					}
				}
		}
	}
	/**
	 * Compares the collidable entities overlapping obj's dirtyBounds before and after a move, and
	 * sends added or removed notifications to both sides. Flags are left clear on every entity on
	 * return; this method and collectEntities both rely on that for de-duplication.
	 */
	private void resolveCollisions(MapObject obj,Rect2 old,Rect2 current,int old_x,int old_y,int new_x,int new_y)
	{
		obj.isVisible();
		if(obj.isCollidable())
		{
			// objRect holds the moved object's dirty bounds at its old pixel position, and
			// otherRect is reused for each neighbour.
			Rect2 objRect=acquireRect();
			Rect2 otherRect=acquireRect();
			objRect.set(obj.dirtyBounds);
			objRect.translate(old_x,old_y);
			int ex=old.getRight();
			int ey=old.getBottom();
			LinkedObjectList newly=new LinkedObjectList();
			LinkedObjectList exclude=new LinkedObjectList();
			// flag 0x20: seen in the old area, 0x08: touched before the move
			for(int cx=old.x;cx<ex;cx++)
			{
				for(int cy=old.y;cy<ey;cy++)
				{
					EntityIndex data=getCell(cx,cy);
					if(data==null)
					{
						continue;
					}
					ListNode sentinel=data.entitySet.getSentinel();
					// A neighbour can lie in several cells, but flag 0x20 makes sure it is tested
					// only once in this pass.
					ListNode n=sentinel.getPrev();
					while(n!=sentinel)
					{
						MapObject entity=(MapObject)n.getValue();
						n=n.getPrev();
						if((entity!=obj)&&entity.isCollidable()&&!entity.hasFlags((short)0x20))
						{
							entity.addFlags((short)0x20);
							otherRect.set(entity.dirtyBounds);
							otherRect.translate(entity.position);
							// A neighbour that overlapped before the move goes to newly, and one
							// that did not goes to exclude only so its flags can be cleared later.
							if(objRect.intersects(otherRect))
							{
								entity.addFlags((short)0x08);
								newly.addLast(entity);
							}
							else
							{
								exclude.addLast(entity);
							}
						}
					}
				}
			}
			// Same test again with the bounds at the new position, now using flags 0x40 and 0x10.
			objRect.set(obj.dirtyBounds);
			objRect.translate(new_x,new_y);
			ex=current.getRight();
			ey=current.getBottom();
			// flag 0x40: seen in the new area, 0x10: touched after the move
			for(int cx=current.x;cx<ex;cx++)
			{
				for(int cy=current.y;cy<ey;cy++)
				{
					EntityIndex d=getCell(cx,cy);
					if(d==null)
					{
						continue;
					}
					ListNode sentinel=d.entitySet.getSentinel();
					ListNode n=sentinel.getPrev();
					while (n!=sentinel)
					{
						MapObject entity=(MapObject)n.getValue();
						n=n.getPrev();
						if((entity!=obj)&&entity.isCollidable()&&!entity.hasFlags((short)0x40))
						{
							entity.addFlags((short)0x40);
							otherRect.set(entity.dirtyBounds);
							otherRect.translate(entity.position);
							if(objRect.intersects(otherRect))
							{
								entity.addFlags((short)0x10);
								// An entity already in newly from the first pass is not added a
								// second time.
								if(!entity.hasFlags((short)0x08))
								{
									newly.addLast(entity);
								}
							}
							else if(!entity.hasFlags((short)0x20))
							{
								exclude.addLast(entity);
							}
						}
					}
				}
			}
			ListNode sentinel=newly.getSentinel();
			ListNode n=sentinel.getPrev();
			while (n!=sentinel)
			{
				MapObject entity=(MapObject)n.getValue();
				boolean was=entity.hasFlags((short)0x08);
				boolean is_now=entity.hasFlags((short)0x10);
				// 0x78 clears all four flags. For example, a neighbour that overlapped before but
				// not after has was true and is_now false, so both sides get notifyChildRemoved.
				entity.removeFlags((short)0x78);
				if (was&&is_now)
				{
				}
				else if(was&&!is_now)
				{
					obj.notifyChildRemoved(entity);
					entity.notifyChildRemoved(obj);
				}
				else if(!was&&is_now)
				{
					obj.notifyChildAdded(entity);
					entity.notifyChildAdded(obj);
				}
				n=n.getPrev();
			}
			sentinel=exclude.getSentinel();
			n=sentinel.getPrev();
			while (n!=sentinel)
			{
				((MapObject)n.getValue()).removeFlags((short)0x60);
				n=n.getPrev();
			}
			releaseRect(objRect);
			releaseRect(otherRect);
		}
	}
	/**
	 * The first pair of arguments is the pixel x and y and the second the pixel width and height.
	 * Integer division rounds toward zero, so a negative origin is moved down by one. Example with
	 * 24 pixel tiles: x -5 gives column -1; x 10 and width 30 give column 0 and width (40/24)-0+1
	 * = 2 cells. The cell holding x+width is always included, so x 0 and width 24 also give 2.
	 */
	private void setRectFromPixels(Rect2 rect,int top,int left,int bottom,int right)
	{
		rect.x=top/tileWidth;
		rect.y=left/tileHeight;
		if(top<0)
		{
			rect.x--;
		}
		if(left<0)
		{
			rect.y--;
		}
		rect.width=((top+bottom)/tileWidth)-rect.x+1;
		rect.height=((left+right)/tileHeight)-rect.y+1;
	}
	private static boolean isNonEmpty(Rect2 rect)
	{
		return((rect.width>0)&&(rect.height>0));
	}
	/**
	 * Marks the tile id as attached and attaches every current entity that has it. When onScroll
	 * calls this, allElements is still empty, so only the flag takes effect.
	 */
	private void markLayerDirty(byte layer)
	{
		layerVisible[layer]=true;
		ListNode sentinel=allElements.getSentinel();
		for(ListNode n=sentinel.getPrev();n!=sentinel;)
		{
			MapObject obj=(MapObject)n.getValue();
			n=n.getPrev();
			if(obj.getTileId()==layer)
			{
				obj.setAttached(true);
			}
		}
	}
	/**
	 * Does nothing when neither the view size nor the tile size changed. Example: a 240x320 view
	 * with 24 pixel tiles gives visibleCols 10+0+1 = 11 and visibleRows 13+1+1 = 15, a 264x360
	 * buffer, pixelOffset (24,40) and drawBatchLimit (11+15)/8 = 3. The limit is kept at least 1,
	 * so paint always draws some queued tiles.
	 */
	private void resizeView(int view_w,int view_h,int w,int h)
	{
		if((viewWidth!=view_w)||(viewHeight!=view_h)||(tileWidth!=w)||(tileHeight!=h))
		{
			viewWidth=view_w;
			viewHeight=view_h;
			tileWidth=w;
			tileHeight=h;
			int cols=view_w/w;
			int rows=view_h/h;
			visibleCols=cols+((view_w%w==0)?0:1);
			visibleRows=rows+((view_h%h!=0)?1:0);
			visibleCols++;
			visibleRows++;
			createBuffer();
			viewRect.width=visibleCols;
			viewRect.height=visibleRows;
			mapBounds.width=visibleCols*tileWidth;
			mapBounds.height=visibleRows*tileHeight;
			pixelOffset.moveTo(mapBounds.width-view_w,mapBounds.height-view_h);
			drawBatchLimit=(byte)((visibleCols+visibleRows)/8);
			drawBatchLimit=(drawBatchLimit>0)?drawBatchLimit:(byte)1;
		}
	}
	private void paintTileFully(int xCoord,int yCoord,GraphicsContext gc,int x,int y)
	{
		paintTileBase(xCoord,yCoord,gc,x,y);
		paintElementsAt(xCoord,yCoord,gc,x,y);
	}
	/**
	 * Same diff as refreshElementCoverage, but on entitySet (dirty bounds), and with no repaint;
	 * cells in both rectangles are left alone.
	 */
	private void refreshBoundsCoverage(MapObject entity, Rect2 oldRect, Rect2 newRect)
	{
		int ex=oldRect.getRight();
		int ey=oldRect.getBottom();
		for(int cx=oldRect.x;cx<ex;cx++)
		{
			for(int cy=oldRect.y;cy<ey;cy++)
			{
				if(!newRect.contains(cx,cy))
				{
					dropElementAt(entity,cx,cy);
				}
			}
		}
		ex=newRect.getRight();
		ey=newRect.getBottom();
		for(int cx=newRect.x;cx<ex;cx++)
		{
			for(int cy=newRect.y;cy<ey;cy++)
			{
				if(!oldRect.contains(cx,cy))
				{
					addElementAt(entity,cx,cy);
				}
			}
		}
	}
	private boolean dropElementAt(MapObject entity, int xCoord, int yCoord)
	{
		EntityIndex dat=getCell(xCoord,yCoord);
		return dat==null?false:dat.entitySet.remove(entity);
	}
	/**
	 * Maps the entity's collision bounds to cells. op 0 creates the cells and inserts sorted, op 1
	 * removes, op 2 only repaints and refreshes the cell state, and op 3 inserts sorted again in
	 * cells that already exist and then repaints. Every op ends in refreshTileAt.
	 */
	private void applyElementBounds(MapObject entity, byte op)
	{
		Rect2 rect=acquireRect();
		int ex=entity.position.xCoord;
		int left=entity.bounds.x+ex;
		int ey=entity.position.yCoord;
		int bottom=entity.bounds.y+ey;
		setRectFromPixels(rect,left,bottom,entity.bounds.width,entity.bounds.height);
		ex=rect.getRight();
		ey=rect.getBottom();
		for(int cx=rect.x;cx<ex;cx++)
		{
			for(int cy=rect.y;cy<ey;cy++)
			{
				if(op==0)
				{
					attachElementAt(entity,cx,cy);
				}
				else if(op==1)
				{
					removeElementAt(entity,cx,cy);
				}
				else if(op==2)
				{
					refreshTileAt(entity,cx,cy);
				}
				else if(op==3)
				{
					EntityIndex data=getCell(cx,cy);
					if(data!=null)
					{
						data.insertSorted(entity);
						refreshTileAt(entity,cx,cy);
					}
				}
			}
		}
		releaseRect(rect);
	}
	/**
	 * A rect offered when the pool is already past its limit is not kept.
	 */
	private static void releaseRect(Rect2 rect)
	{
		synchronized(rectPool)
		{
			if(rectPool.size()<=rectPoolLimit)
			{
				rectPool.addLast(rect);
			}
		}
	}
	/**
	 * Draws into the buffer the static (non-dynamic) collidable entities over one cell, each
	 * clipped to the tile: the source offset is the cell's pixel origin minus the entity position.
	 * Dynamic entities are drawn every frame in paint instead. The list is locked because
	 * removeElementAt and pruneCellPool also change it under its own lock.
	 */
	private void paintElementsAt(int xCoord,int yCoord,GraphicsContext gc,int x,int y)
	{
		if(!detached)
		{
			if(gc!=null)
			{
				EntityIndex data=getCell(xCoord,yCoord);
				if(data!=null)
				{
					LinkedObjectList els=data.sortedEntities;
					synchronized(els)
					{
						ListNode sentinel=els.getSentinel();
						ListNode n=sentinel.getNext();
						while(n!=sentinel)
						{
							MapObject obj=(MapObject)n.getValue();
							if(!obj.isDynamic())
							{
								if(obj.isCollidable())
								{
									int srcX=xCoord*tileWidth-obj.position.xCoord;
									int srcY=yCoord*tileHeight-obj.position.yCoord;
									obj.renderRegion(gc,x,y,srcX,srcY,tileWidth,tileHeight);
								}
							}
							n=n.getNext();
						}
					}
					paintMapOverlay(xCoord,yCoord,gc,x,y);
				}
			}
		}
	}
	/**
	 * In debug mode, StreamUtil.require checks that the entity is not already in the cell's
	 * entitySet.
	 */
	private void addElementAt(MapObject entity, int xCoord, int yCoord)
	{
		EntityIndex data=getOrCreateCell(xCoord,yCoord);
		if(data!=null)
		{
			if(Logger.instance.isDebugEnabled())
			{
				StreamUtil.require(!data.entitySet.contains(entity),"精灵重复添加。");
			}
			data.entitySet.addLast(entity);
		}
	}
	/**
	 * A listener that throws is printed, and the remaining listeners still run.
	 */
	private void notifyAreaAdded(MapArea area)
	{
		ListNode sentinel=listeners.getSentinel();
		ListNode n=sentinel.getPrev();
		while (n!=sentinel)
		{
			MapListener2 listener=(MapListener2)n.getValue();
			n=n.getPrev();
			try
			{
				listener.onAreaAdded(area);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Offscreen mode paints the view black and then a grey tile for each buffered cell inside the
	 * map that has attribute `layer`; its origin arithmetic is the same as paint's. Otherwise,
	 * each non-empty quarter from updateScrollRects is copied, offset by leftTopRect's width
	 * and/or height so that the four pieces fill the view.
	 */
	private void drawBackBuffer(GraphicsContext gc)
	{
		if(offscreen)
		{
			gc.setColor(0);
			gc.fillRect(0,0,viewWidth,viewHeight);
			gc.setColor(0x333333);
			int origin_x=scrollPos.xCoord-(tileOffset.xCoord*tileWidth);
			int origin_y=scrollPos.yCoord-(tileOffset.yCoord*tileHeight);
			origin_x=(origin_x<0)?origin_x+mapBounds.width:origin_x;
			origin_y=(origin_y<0)?origin_y+mapBounds.height:origin_y;
			for(int col_index=0;col_index<viewRect.width;col_index++)
			{
				for(int row_index=0;row_index<viewRect.height;row_index++)
				{
					int x_pos=(tileWidth*col_index)-origin_x;
					int y_pos=(tileHeight*row_index)-origin_y;
					int cell_x=viewRect.x+col_index;
					int cell_y=viewRect.y+row_index;
					if((cell_x<mapData.getWidth())&&(cell_y<mapData.getHeight())&&mapData.hasAttribute(layer,cell_x,cell_y))
					{
						gc.fillRect(x_pos,y_pos,tileWidth,tileHeight);
					}
				}
			}
			return;
		}
		else
		{
			if(isNonEmpty(leftTopRect))
			{
				try
				{
					gc.drawImageTransformed(backBuffer,leftTopRect.x,leftTopRect.y,leftTopRect.width,leftTopRect.height,0,0,0,0);
				}
				catch(Exception exception)
				{
					System.out.println(new StringBuffer("left_top->").append(leftTopRect).append("::::").append(backBuffer.getHeight()).append("/").append(backBuffer.getWidth()).toString());
				}
			}
			if(isNonEmpty(rightTopRect))
			{
				try
				{
					gc.drawImageTransformed(backBuffer,rightTopRect.x,rightTopRect.y,rightTopRect.width,rightTopRect.height,0,leftTopRect.width,0,0);
				}
				catch(Exception exception)
				{
					System.out.println(new StringBuffer("right_top->").append(rightTopRect).append("::::").append(backBuffer.getHeight()).append("/").append(backBuffer.getWidth()).toString());
				}
			}
			if(isNonEmpty(leftBottomRect))
			{
				try
				{
					gc.drawImageTransformed(backBuffer,leftBottomRect.x,leftBottomRect.y,leftBottomRect.width,leftBottomRect.height,0,0,leftTopRect.height,0);
				}
				catch(Exception exception)
				{
					System.out.println(new StringBuffer("left_bottom->").append(leftBottomRect).append("::::").append(backBuffer.getHeight()).append("/").append(backBuffer.getWidth()).toString());
				}
			}
			if(!isNonEmpty(rightBottomRect))
			{
				return;
			}
			try
			{
				gc.drawImageTransformed(backBuffer,rightBottomRect.x,rightBottomRect.y,rightBottomRect.width,rightBottomRect.height,0,leftTopRect.width,leftTopRect.height,0);
			}
			catch(Exception exception)
			{
				System.out.println(new StringBuffer("right_bottom->").append(rightBottomRect).append("::::").append(backBuffer.getHeight()).append("/").append(backBuffer.getWidth()).toString());
			}
			return;
		}
	}
	private void notifyAreaAdded(MapArea area,int unused)
	{
	}
	static int difference(int left,int right)
	{
		return left-right;
	}
	/**
	 * Fills the tile with the context's current colour and then has mapData draw its objects for
	 * the cell; this is skipped with no map, while detached, or offscreen.
	 */
	private void paintTileBase(int xCoord,int yCoord,GraphicsContext gc,int x,int y)
	{
		if (!detached&&(mapData!=null)&&!offscreen)
		{
			if(gc != null)
			{
				gc.fillRect(x,y,tileWidth,tileHeight);
				mapData.drawObjects(gc,xCoord,yCoord,x,y);
			}
		}
	}
	/**
	 * Inserts the entity into the cell's sorted list, creating the cell if needed, and repaints or
	 * refreshes that cell.
	 */
	private void attachElementAt(MapObject entity, int xCoord, int yCoord)
	{
		EntityIndex data=getOrCreateCell(xCoord,yCoord);
		if(data!=null)
		{
			data.insertSorted(entity);
			refreshTileAt(entity,xCoord,yCoord);
		}
	}
	/**
	 *滚动视图，并重绘滚入环形缓冲区的格子。
	 */
	private void scrollViewBy(int dx,int dy)
	{
		// A diagonal scroll is split: the recursive call does x alone, and the loop then runs
		// again with dy alone. Otherwise the body runs once and ends at the break.
		while(dx!=0||dy!=0)
		{
			if(dx!=0&&dy!=0)
			{
				scrollViewBy(dx,0);
				dx=0;
				continue;
			}
			int newX=scrollPosition.xCoord+dx;
			int newY=scrollPosition.yCoord+dy;
			boolean outX=!mapBounds.containsSpan(newX,viewWidth);
			boolean outY=!mapBounds.containsVertically(newY,viewHeight);
			// The buffer only has to shift when the new pixel window leaves mapBounds; otherwise
			// just the quarter rectangles move.
			if(outX||outY)
			{
				int colShift;
				if(outX)
				{
					int delta=newX-mapBounds.x;
					if(delta>0)
					{
						colShift=delta/tileWidth;
					}
					else if(delta<0)
					{
						// Floor division for a negative delta. With 24 pixel tiles, delta -5 gives
						// -1+0 = -1 and delta -48 gives 0+(-2) = -2.
						colShift=(delta%tileWidth==0?0:-1)+delta/tileWidth;
					}
					else
					{
						colShift=0;
					}
				}
				else
				{
					colShift=0;
				}
				int rowShift;
				if(outY)
				{
					int delta=newY-mapBounds.y;
					if(delta>0)
					{
						rowShift=delta/tileHeight;
					}
					else if(delta<0)
					{
						rowShift=(delta%tileHeight==0?0:-1)+delta/tileHeight;
					}
					else
					{
						rowShift=0;
					}
				}
				else
				{
					rowShift=0;
				}
				int newTileX=tileOffset.xCoord+colShift;
				int newTileY=tileOffset.yCoord+rowShift;
				int firstCol=tileOffset.xCoord;
				int firstRow=tileOffset.yCoord;
				// Wraps the new ring offset. For example, width 11, offset 9 and shift +3 give
				// 12%11 = 1; offset 1 and shift -3 give -2, and adding 11 makes 9.
				int wrappedX=newTileX%viewRect.width;
				int wrappedY=newTileY%viewRect.height;
				if(wrappedX<0)
				{
					wrappedX+=viewRect.width;
				}
				if(wrappedY<0)
				{
					wrappedY+=viewRect.height;
				}
				tileOffset.moveTo(wrappedX,wrappedY);
				// When the shift is smaller than the buffer, only the newly exposed columns or
				// rows are redrawn into the slots they reuse; otherwise viewRect moves and tick
				// repaints the whole buffer.
				if(StreamUtil.abs(colShift)<viewRect.width&&StreamUtil.abs(rowShift)<viewRect.height)
				{
					int startCol;
					if(colShift>0)
					{
						// Scrolling right adds columns past the old right edge. They take the
						// slots that held the old left columns, which start at the old
						// tileOffset.x kept in firstCol.
						startCol=viewRect.getRight();
					}
					else if(colShift<0)
					{
						// Scrolling left adds columns before viewRect.x, and they go into slots
						// from the new wrapped offset on.
						startCol=viewRect.x+colShift;
						firstCol=wrappedX;
					}
					else
					{
						startCol=viewRect.x;
					}
					int startRow;
					if(rowShift>0)
					{
						startRow=viewRect.getBottom();
					}
					else if(rowShift<0)
					{
						startRow=viewRect.y+rowShift;
						firstRow=wrappedY;
					}
					else
					{
						startRow=viewRect.y;
					}
					int colCount=StreamUtil.abs(colShift);
					int rowCount=StreamUtil.abs(rowShift);
					int col=startCol;
					for(int i=0;i<colCount;i++)
					{
						int bufferCol=firstCol%viewRect.width;
						int row=startRow;
						for(int j=0;j<viewRect.height;j++)
						{
							int bufferRow=(wrappedY+j)%viewRect.height;
							redrawTile(col,row,bufferCol,bufferRow);
							row++;
						}
						firstCol++;
						col++;
					}
					for(int i=0;i<rowCount;i++)
					{
						int bufferRow=firstRow%viewRect.height;
						int rowCol=startCol;
						for(int j=0;j<viewRect.width;j++)
						{
							int bufferCol=(wrappedX+j)%viewRect.width;
							redrawTile(rowCol,startRow,bufferCol,bufferRow);
							rowCol++;
						}
						firstRow++;
						startRow++;
					}
					viewRect.x+=colShift;
					viewRect.y+=rowShift;
					mapBounds.x+=tileWidth*colShift;
					mapBounds.y=rowShift*tileHeight+mapBounds.y;
				}
				else
				{
					viewRect.x+=colShift;
					viewRect.y+=rowShift;
					mapBounds.x+=tileWidth*colShift;
					mapBounds.y=rowShift*tileHeight+mapBounds.y;
					tick();
				}
			}
			// scrollPos moves by the same delta and is wrapped again in buffer space, so the
			// quarters follow the camera.
			updateScrollRects(scrollPos.xCoord+dx,scrollPos.yCoord+dy);
			scrollPosition.xCoord=newX;
			scrollPosition.yCoord=newY;
			break;
		}
	}
	/**
	 * Terrain is drawn by mapData straight to the given context; paint calls this for every
	 * visible cell each frame.
	 */
	private void paintMapOverlay(int xCoord,int yCoord,GraphicsContext gc,int x,int y)
	{
		if (!offscreen)
		{
			mapData.drawTerrain(gc,xCoord,yCoord,x,y);
		}
	}
	/**
	 * Dynamic entities are drawn per frame, so only the cell's cached state is refreshed. For
	 * static ones, a cell inside the buffer is repainted at its ring slot. Example: tileOffset.x
	 * 3, viewRect.x 10, width 11 and xCoord 18 give (3+18-10)%11 = 0, so pixel x 0.
	 */
	private void refreshTileAt(MapObject entity,int xCoord,int yCoord)
	{
		if(entity.isDynamic())
		{
			updateTileState(xCoord,yCoord);
		}
		else
		{
			if(viewRect.contains(xCoord,yCoord))
			{
				int x=(tileOffset.xCoord+xCoord-viewRect.x)%viewRect.width*tileWidth;
				int y=(tileOffset.yCoord+yCoord-viewRect.y)%viewRect.height*tileHeight;
				paintTileFully(xCoord,yCoord,bufferGraphics,x,y);
			}
			updateTileState(xCoord,yCoord);
		}
	}
	private void removeElementAt(MapObject entity,int xCoord,int yCoord)
	{
		EntityIndex data=getCell(xCoord,yCoord);
		if(data!=null)
		{
			synchronized(data.sortedEntities)
			{
				data.sortedEntities.remove(entity);
			}
			refreshTileAt(entity,xCoord,yCoord);
		}
	}
	/**
	 * Outside the buffer, the cell only gets bit 1 of layer set and its cache reset, so that paint
	 * recomputes it once it is visible. Inside, it records in cachedX and cachedY the countdown
	 * value size-1-index of the first and the last dynamic collidable entity. Example: 4 entries
	 * with dynamic ones at indices 1 and 2 give cachedX 2 and cachedY 1; -1 means none. Returns
	 * whether any were found.
	 */
	private boolean updateTileState(int xCoord, int yCoord)
	{
		boolean changed=false;
		if (!offscreen)
		{
			if (!viewRect.contains(xCoord,yCoord))
			{
				EntityIndex data=getCell(xCoord,yCoord);
				if(data!=null)
				{
					data.cachedX=-1;
					data.cachedY=-1;
					data.layer|=1;
				}
			}
			else
			{
				EntityIndex dat=getCell(xCoord,yCoord);
				if (dat!=null)
				{
					dat.layer&=~1;
					dat.cachedX = -1;
					dat.cachedY = -1;
					LinkedObjectList els=dat.sortedEntities;
					synchronized(els)
					{
						ListNode sentinel=els.getSentinel();
						ListNode n=sentinel.getNext();
						int limit=els.size();
						changed=false;
						while (n!=sentinel)
						{
							if ((n==null))
							{
								break;
							}
							MapObject entity=(MapObject)n.getValue();
							limit--;
							if (entity.isDynamic()&&entity.isCollidable())
							{
								if (dat.cachedX==-1)
								{
									dat.cachedX=(short)limit;
								}
								dat.cachedY=(short)limit;
								changed = true;
							}
							n=n.getNext();
						}
						if (dat.cachedX>=els.size())
						{
							throw new RuntimeException("error");
						}
					}
				}
			}
		}
		return changed;
	}
	/**
	 * Clears the cells of the current map and moves them to cellPool, stopping once the pool holds
	 * w*h entries. setMap calls this before mapData changes, so the loop uses the old map's size.
	 * With w and h both 0, the check is already met after cell (0,0).
	 */
	private void pruneCellPool(int w,int h)
	{
		if(mapData!=null)
		{
			int poolSize=w*h;
			int cols=mapData.getWidth();
			int rows=mapData.getHeight();
			for(int col_index=0;col_index<cols;col_index++)
			{
				for(int row_index=0;row_index<rows;row_index++)
				{
					EntityIndex data=cells[col_index][row_index];
					if(data!=null)
					{
						data.regionSet.clear();
						synchronized(data.sortedEntities)
						{
							data.sortedEntities.clear();
						}
						data.entitySet.clear();
						cellPool.addLast(data);
					}
					if(cellPool.size()>=poolSize)
					{
						return;
					}
				}
			}
		}
	}
	/**
	 * Wraps the origin into the buffer and divides the view into four pieces of the buffer.
	 * Example: buffer width 264, view 240, origin_x 100 give leftTop width min(240,164) = 164, and
	 * a rightTop width of 76 read from buffer x 0. A negative origin such as -10 wraps to -10+264
	 * = 254.
	 */
	private void updateScrollRects(int origin_x,int origin_y)
	{
		if(origin_x>=mapBounds.width)
			origin_x%=mapBounds.width;
		else if(origin_x<0)
			origin_x=origin_x%mapBounds.width+mapBounds.width;
		if(origin_y>=mapBounds.height)
			origin_y%=mapBounds.height;
		else if(origin_y<0)
			origin_y=origin_y%mapBounds.height+mapBounds.height;
		scrollPos.xCoord=origin_x;
		scrollPos.yCoord=origin_y;
		leftTopRect.x=origin_x;
		leftTopRect.y=origin_y;
		leftTopRect.width=StreamUtil.min(viewWidth,(mapBounds.width-origin_x));
		leftTopRect.height=StreamUtil.min(viewHeight,(mapBounds.height-origin_y));
		leftBottomRect.x=origin_x;
		leftBottomRect.y=0;
		leftBottomRect.width=leftTopRect.width;
		leftBottomRect.height=viewHeight-leftTopRect.height;
		rightTopRect.x=0;
		rightTopRect.y=origin_y;
		rightTopRect.width=viewWidth-leftTopRect.width;
		rightTopRect.height=leftTopRect.height;
		rightBottomRect.x=0;
		rightBottomRect.y=0;
		rightBottomRect.width=viewWidth-leftTopRect.width;
		rightBottomRect.height=viewHeight-leftTopRect.height;
	}
	/**
	 * Returns null outside the map, when there is no map, or when the cell was never created.
	 */
	private EntityIndex getCell(int xCoord,int yCoord)
	{
		return(cells!=null&&mapData!=null&&(xCoord>=0)&&(yCoord>=0)&&(xCoord<mapData.width)&&(yCoord<mapData.height))?cells[xCoord][yCoord]:null;
	}
	/**
	 * Takes a pooled cell from the end of cellPool when one is free; returns null outside the map
	 * or when there is no map.
	 */
	private EntityIndex getOrCreateCell(int xCoord, int yCoord)
	{
		EntityIndex data=null;
		if(mapData!=null)
		{
			if((xCoord>=0)&&(yCoord>=0)&&(xCoord<mapData.width)&&(yCoord<mapData.height))
			{
				data=cells[xCoord][yCoord];
				if(data==null)
				{
					if(cellPool.isEmpty())
					{
						data=new EntityIndex();
					}
					else
					{
						data=(EntityIndex)cellPool.removeAt(cellPool.size()-1);
					}
					cells[xCoord][yCoord]=data;
				}
			}
		}
		return data;
	}
	private void fireElementAdded(MapObject elem)
	{
		ListNode sentinel=listeners.getSentinel();
		ListNode n=sentinel.getPrev();
		while(n!=sentinel)
		{
			MapListener2 listener=(MapListener2)n.getValue();
			n=n.getPrev();
			try
			{
				listener.onSpriteAdded(elem);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Caches the Class objects, assigns implClass and registers this class with Context2 as a
	 * subtype of MapDriver, which is loaded by name. A missing MapDriver becomes a
	 * NoClassDefFoundError.
	 */
	public static void registerClasses()
	{
		Class self=selfClass;
		if(self==null)
		{
			self=MapManagerImpl.class;
			selfClass=self;
		}
		implClass=self;
		Class subclass=selfClass;
		if(subclass==null)
		{
			subclass=MapManagerImpl.class;
			selfClass=subclass;
		}
		Class base=baseClass;
		if(base==null)
		{
			try
			{
				base=Class.forName("com.alveza.map.MapDriver");
			}
			catch(ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			baseClass=base;
		}
		Context2.registerType(subclass,base);
	}
	private static Point2 acquireElement()
	{
		Point2 elem;
		synchronized(elementPool)
		{
			if(elementPool.isEmpty())
			{
				elem=new Point2();
			}
			else
			{
				elem=(Point2)elementPool.poll();
			}
		}
		return elem;
	}
	/**
	 * The buffer is visibleCols by visibleRows tiles; its contents stay blank until tick or
	 * redrawTile paints them.
	 */
	private void createBuffer()
	{
		backBuffer=null;
		backBuffer=GameImage.createEmpty(visibleCols*tileWidth,visibleRows*tileHeight);
		bufferGraphics=backBuffer.getGraphics();
		bufferGraphics.setColor(0);
	}
	private static SpriteEntry acquireSprite()
	{
		SpriteEntry sprite;
		synchronized(spritePool)
		{
			if(spritePool.isEmpty())
			{
				sprite=new SpriteEntry();
			}
			else
			{
				sprite=(SpriteEntry)spritePool.removeAt(spritePool.size()-1);
			}
		}
		return sprite;
	}
	/**
	 * Example: a 240x320 view, the focus at (500,400) and focusOffset (0,-30) from init ask for
	 * camera (380,210); setCameraPos then clamps this to the map.
	 */
	private void centerOnFocus()
	{
		setCameraPos(
			focusElement.position.xCoord-(viewWidth/2)+focusOffset.xCoord,
			focusElement.position.yCoord-(viewHeight/2)+focusOffset.yCoord)
		;
	}
	/**
	 *释放缓存的Rect和Point对象。
	 */
	public final void release()
	{
		synchronized(elementPool)
		{
			elementPool.clear();
		}
		synchronized(rectPool)
		{
			rectPool.clear();
		}
	}
	/**
	 *根据ID查找精灵
	 */
	public final MapObject findObject(long id)
	{
		ListNode sen;
		for(ListNode cur=(sen=allElements.getSentinel()).getPrev();cur!=sen;)
		{
			MapObject entity=(MapObject)cur.getValue();
			cur=cur.getPrev();
			if(entity.getCreatedAt()==id)
			{
				return entity;
			}
		}
		return null;
	}
	/**
	 *设置绘制的级别。
	 */
	public final void setRenderMode(byte drawLevel)
	{
		// A negative level throws IllegalArgumentException and leaves drawLevel unchanged.
		if(drawLevel<0)
		{
			throw new IllegalArgumentException(Messages.translate("UEMapManagerImpl.4"));
		}
		this.drawLevel=drawLevel;
	}
	/**
	 *设置效果等级。移除等级高于该值的精灵，并加入地图中等级不高于该值且尚未加入的精灵。
	 */
	public final void setEffectLevel(int level)
	{
		// Over-level entities are removed first. Then map entities not yet in the map within the new
		// level are added through addEntity.
		this.effectLevel=level;
		// Works on an array copy because onEntityZOrderChanged can remove entries from
		// allElements.
		Object[] temp=allElements.toArray();
		for(int i=0;i<temp.length;i++)
		{
			onEntityZOrderChanged((MapObject)temp[i]);
		}
		if(mapData!=null)
		{
			temp=mapData.getEntities().toArray();
			for(int i=0;i<temp.length;i++)
			{
				MapObject obj=(MapObject)temp[i];
				if(obj.getZOrder()>this.effectLevel)
				{
					continue;
				}
				// Skipping entities already in a map avoids the exception addEntity throws for
				// them.
				if(obj.isInMap())
				{
					continue;
				}
				addEntity(obj);
			}
		}
	}
	/**
	 *收集指定格子区域内的精灵。
	 */
	public final void collectEntities(int xCoord,int yCoord,int w,int h,ObjectList toDraw)
	{
		LinkedObjectList temp=new LinkedObjectList();
		// w and h become exclusive end coordinates.
		w+=xCoord;
		h+=yCoord;
		while(xCoord<w)
		{
			for(int y=yCoord;y<h;y++)
			{
				EntityIndex data=getCell(xCoord,y);
				if(data!=null)
				{
					synchronized(data.sortedEntities)
					{
						ListNode sen=data.sortedEntities.getSentinel();
						for(ListNode cur=sen.getPrev();cur!=sen;)
						{
							MapObject obj=(MapObject)cur.getValue();
							cur=cur.getPrev();
							if(!obj.hasFlags((short)0x20))
							{
								obj.addFlags((short)0x20);
								temp.addLast(obj);
							}
						}
					}
				}
			}
			xCoord++;
		}
		ListNode sen=temp.getSentinel();
		for(ListNode cur=sen.getPrev();cur!=sen;)
		{
			MapObject obj=(MapObject)cur.getValue();
			cur=cur.getPrev();
			obj.removeFlags((short)0x20);
		}
		toDraw.addAll(temp);
	}
	/**
	 *绘制画面。
	 */
	public final void paint(GraphicsContext gc)
	{
		try
		{
			if(mapData!=null)
			{
				synchronized(syncLock)
				{
					if(useBuffer)
					{
						// repaints at most drawBatchLimit+1 queued tiles per frame
						byte processed=-1;
						Point2 currentTile;
						while((processed++<drawBatchLimit) && (currentTile=(Point2)pendingElements.poll())!=null)
						{
							// A polled tile that has scrolled out of the buffer is dropped without
							// being drawn.
							if(viewRect.contains(currentTile))
							{
								int x=currentTile.xCoord;
								int y=currentTile.yCoord;
								// Buffer slot of the cell, the same ring arithmetic as
								// refreshTileAt.
								int srcX=((tileOffset.xCoord+x-viewRect.x)%viewRect.width)*tileWidth;
								int srcY=((tileOffset.yCoord+y-viewRect.y)%viewRect.height)*tileHeight;
								paintElementsAt(x,y,bufferGraphics,srcX,srcY);
								updateTileState(currentTile.xCoord,currentTile.yCoord);
								synchronized(elementPool)
								{
									if(elementPool.size()>elementPoolLimit)
									{
										// Once the pool holds more than elementPoolLimit, the
										// point is not kept and the loop moves on.
										continue;
									}
									elementPool.addLast(currentTile);
								}
							}
						}
					}
					drawBackBuffer(gc);
					int ex=viewRect.getRight();
					int ey=viewRect.getBottom();
					// viewRect can reach past the map edge, so the cell loop is limited to the map
					// size.
					if(ex>mapData.width)
					{ex=mapData.width;}
					if(ey>mapData.height)
					{ey=mapData.height;}
					// Offset of the screen origin inside the buffer column at tileOffset. Example:
					// tileOffset.x 3, 24 pixel tiles and scrollPos.x 80 give 8, so the view starts
					// 8 pixels into column viewRect.x. A negative result wraps by the buffer
					// width.
					int offsetX=scrollPos.xCoord-(tileOffset.xCoord*tileWidth);
					int offsetY=scrollPos.yCoord-(tileOffset.yCoord*tileHeight);
					if(offsetX<0)
					{offsetX+=mapBounds.width;}
					if(offsetY<0)
					{
						offsetY+=mapBounds.height;
					}
					renderQueue.clear();
					BinaryHeap orderedSprites=renderQueue;
					SpriteEntry entry;
					MapObject obj;
					int cx;
					int cy;
					int dx;
					int dy;
					// Map pixel at the screen origin; subtracting it from an entity position gives
					// that entity's screen position.
					int srcX=offsetX+(viewRect.x*tileWidth);
					int srcY=offsetY+(viewRect.y*tileHeight);
					int y_pos=viewRect.y;
					while(y_pos<ey)
					{
						for(int col_index=ex-1;col_index>=viewRect.x;col_index--)
						{
							EntityIndex data=cells[col_index][y_pos];
							cx=((col_index-viewRect.x)*tileWidth)-offsetX;
							cy=((y_pos-viewRect.y)*tileHeight)-offsetY;
							if(data!=null)
							{
								// Cells marked stale by updateTileState while outside the buffer
								// are recomputed before their cache is read.
								if((data.layer&1)==1)
								{
									updateTileState(col_index,y_pos);
								}
								short first=data.cachedX;
								if(offscreen)
								{
									// Offscreen the cache is not used, and the walk starts at
									// nodeAt(size-1).
									first=(byte)(data.sortedEntities.size()-1);
								}
								if(first>=0)
								{
									LinkedObjectList els=data.sortedEntities;
									for(ListNode cur=data.sortedEntities.nodeAt(first);cur!=els.getSentinel();)
									{
										obj=(MapObject)cur.getValue();
										cur=cur.getNext();
										if(obj.isCollidable())
										{
											dx=obj.position.xCoord-srcX;
											dy=obj.position.yCoord-srcY;
											if(obj.isDynamic())
											{
												// Flag 0x100 queues a dynamic entity that spans
												// several cells only once per frame; it is cleared
												// when that entry is drawn.
												if(!obj.hasFlags((short)0x100))
												{
													entry=acquireSprite();
													obj.addFlags((short)0x100);
													entry.bind(obj,dx,dy);
													SpriteEntry.setOrder(entry,dx);
													SpriteEntry.setLayer(entry,dy);
													orderedSprites.add(entry);
												}
											}
											else
											{
												entry=acquireSprite();
												// Static entities get one entry per cell, each
												// clipped to that tile, because the buffer may not
												// hold them.
												entry.bindSized(obj,cx,cy,(tileWidth*col_index)-obj.position.xCoord,(tileHeight*y_pos)-obj.position.yCoord,tileWidth,tileHeight);
												SpriteEntry.setOrder(entry,dx);
												SpriteEntry.setLayer(entry,dy);
												orderedSprites.add(entry);
											}
										}
									}
								}
							}
							paintMapOverlay(col_index,y_pos,gc,cx,cy);
						}
						y_pos++;
					}
					// The heap releases entries in the order set by the SpriteEntry comparator,
					// using the keys set above. Each drawn entry goes back to spritePool unless
					// the pool is full.
					while(!orderedSprites.isEmpty())
					{
						SpriteEntry current=(SpriteEntry)orderedSprites.poll();
						if(current.target.isDynamic())
						{
							current.target.removeFlags((short)0x100);
						}
						current.render(gc);
						synchronized(spritePool)
						{
							if(spritePool.size()>=spritePoolLimit)
							{continue;}
							spritePool.addLast(current);
						}
					}
					// Debug overlay: each buffered cell with attribute `layer` is crossed out and
					// framed in red.
					if(showGrid)
					{
						gc.setColor(0xff0000);
						int origin_x=scrollPos.xCoord-(tileOffset.xCoord*tileWidth);
						int origin_y=scrollPos.yCoord-(tileOffset.yCoord*tileHeight);
						origin_x=(origin_x<0)?origin_x+mapBounds.width:origin_x;
						origin_y=(origin_y<0)?origin_y+mapBounds.height:origin_y;
						for(int col_index=0;col_index<viewRect.width;col_index++)
						{
							for(int row_index=0;row_index<viewRect.height;row_index++)
							{
								int gridX=(tileWidth*col_index)-origin_x;
								int gridY=(tileHeight*row_index)-origin_y;
								cx=viewRect.x+col_index;
								cy=viewRect.y+row_index;
								if((cx<mapData.getWidth())&&(cy<mapData.getHeight())&&mapData.hasAttribute(layer,cx,cy))
								{
									gc.drawLine(gridX,gridY,tileWidth+gridX,tileHeight+gridY);
									gc.drawLine(tileWidth+gridX,gridY,gridX,tileHeight+gridY);
									gc.drawRect(gridX,gridY,tileWidth,tileHeight);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			EventEngine.getInstance().postSecondaryMessage(Messages.translate("UEMapManagerImpl.0"),exception);
		}
	}
	/**
	 *区域移动后更新其覆盖的格子。
	 */
	protected final void onAreaBoundsChanged(MapArea area,int xCoord,int yCoord,int oldSize)
	{
		// The old footprint is an oldSize by oldSize square of cells at xCoord, yCoord. Cells inside
		// both footprints are left untouched.
		Rect2 old_=acquireRect();
		old_.set(xCoord,yCoord,oldSize,oldSize);
		int ex=old_.getRight();
		int ey=old_.getBottom();
		for(int cx=old_.x;cx<ex;cx++)
		{
			for(int cy=old_.y;cy<ey;cy++)
			{
				if(!area.bounds.contains(cx,cy))
				{
					EntityIndex data=getCell(cx,cy);
					if(data!=null)
					{
						data.removeRegion(area);
					}
				}
			}
		}
		ex=area.bounds.getRight();
		ey=area.bounds.getBottom();
		for(int cx=area.bounds.x;cx<ex;cx++)
		{
			for(int y=area.bounds.y;y<ey;y++)
			{
				if(!old_.contains(cx,y))
				{
					EntityIndex data=getOrCreateCell(cx,y);
					if(data!=null)
					{
						data.addRegion(area);
					}
				}
			}
		}
		releaseRect(old_);
	}
	/**
	 *切换当前地图。
	 */
	public final synchronized void setMap(MapData newMapData)
	{
		detached=(newMapData==null);
		if(scroller!=null)
		{
			scroller.stop();
		}
		MapData oldTile=mapData;
		if(oldTile!=null)
		{
			oldTile.removeListener(this);
		}
		synchronized(syncLock)
		{
			Object[] temp=allElements.toArray();
			for(int i=0;i<temp.length;i++)
				removeEntity((MapObject)temp[i]);
			temp=areas.toArray();
			for(int i=0;i<temp.length;i++)
				removeArea((MapArea)temp[i]);
			if(newMapData==null)
			{
				pruneCellPool(0,0);
			}
			else
			{
				pruneCellPool(newMapData.getWidth(),newMapData.getHeight());
			}
			if(useBuffer)
			{
				pendingElements.clear();
			}
			mapData=newMapData;
			if(newMapData!=null)
			{
				cells=(EntityIndex[][])Array.newInstance(EntityIndex.class,new int[] { newMapData.getWidth(),newMapData.getHeight() });
				int _w=newMapData.getCellWidth();
				int _h=newMapData.getCellHeight();
				if(tileWidth!=_w||tileHeight!=_h)
				{
					resizeView(viewWidth,viewHeight,_w,_h);
				}
				scrollLimit.xCoord=(_w*newMapData.getWidth())-viewWidth;
				scrollLimit.yCoord=(_h*newMapData.getHeight())-viewHeight;
				scrollLimit.xCoord=(scrollLimit.xCoord<0)?0:scrollLimit.xCoord;
				scrollLimit.yCoord=(scrollLimit.yCoord<0)?0:scrollLimit.yCoord;
				// If the camera is already at (0,0) this does nothing; the tick below still
				// repaints the buffer.
				setCameraPos(0,0);
			}
		}
		if(newMapData!=null)
		{
			// drawTiles controls whether the map's entities are added, and drawObjects whether its
			// regions are added.
			if(newMapData.drawTiles)
			{
				ObjectList elements=newMapData.getEntities();
				elements.size();
				int count=elements.size();
				for(int i=0;i<count;i++)
				{
					MapObject elem=(MapObject)elements.get(i);
					addEntity(elem);
				}
			}
			if(newMapData.drawObjects)
			{
				ArrayBackedList regions=newMapData.getRegions();
				for(int i=0,limit=regions.size();i<limit;i++)
				{
					MapArea region=(MapArea)regions.get(i);
					addArea(region);
				}
			}
		}
		if(scroller!=null)
		{
			scroller.setGrid(newMapData);
		}
		if(newMapData!=null)
		{
			newMapData.addListener(this);
		}
		// Refreshes the cached state of every buffered cell before tick repaints; listeners are
		// then told of the new map, which may be null.
		int right=viewRect.getRight();
		int bottom=viewRect.getBottom();
		for(int col_index=viewRect.x;col_index<right;col_index++)
		{
			for(int row_index=viewRect.y;row_index<bottom;row_index++)
			{
				updateTileState(col_index,row_index);
			}
		}
		tick();
		ListNode sentinel=listeners.getSentinel();
		for(ListNode n=sentinel.getPrev();n!=sentinel;)
		{
			MapListener2 listener=(MapListener2)n.getValue();
			n=n.getPrev();
			try
			{
				listener.onTileChanged(this,newMapData);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 *添加监听器。
	 */
	public final void addMapListener(MapListener2 listener)
	{
		listeners.addLast(listener);
	}
	/**
	 *刷新精灵所占的格子。
	 */
	public final void refreshEntityCells(MapObject entity)
	{
		synchronized(syncLock)
		{
			if (entity.isInMap()&&(entity.map==this))
			{
				applyElementBounds(entity,(byte)2);
			}
		}
	}
	/**
	 *精灵移动后更新格子、碰撞和区域。
	 */
	protected final void onEntityMoved(MapObject entity,int old_x,int old_y,int xCoord,int yCoord)
	{
		Rect2 oldRect=acquireRect();
		Rect2 newRect=acquireRect();
		setRectFromPixels(oldRect,old_x+entity.bounds.x,old_y+entity.bounds.y,entity.bounds.width,entity.bounds.height);
		setRectFromPixels(newRect,xCoord+entity.bounds.x,yCoord+entity.bounds.y,entity.bounds.width,entity.bounds.height);
		if(!oldRect.equals(newRect))
		{
			refreshElementCoverage(entity,oldRect,newRect);
		}
		synchronized(syncLock)
		{
			applyElementBounds(entity,(byte)3);
		}
		if(entity.isVisible())
		{
			setRectFromPixels(oldRect,old_x+entity.dirtyBounds.x,old_y+entity.dirtyBounds.y,entity.dirtyBounds.width,entity.dirtyBounds.height);
			setRectFromPixels(newRect,xCoord+entity.dirtyBounds.x,yCoord+entity.dirtyBounds.y,entity.dirtyBounds.width,entity.dirtyBounds.height);
			if(!oldRect.equals(newRect))
			{
				refreshBoundsCoverage(entity,oldRect,newRect);
			}
			if(elementsEnabled)
			{
				resolveCollisions(entity,oldRect,newRect,old_x,old_y,xCoord,yCoord);
			}
		}
		releaseRect(oldRect);
		releaseRect(newRect);
		if((focusElement==entity)&&autoScroll)
		{
			centerOnFocus();
		}
		// Region enter and exit use only the cell holding the entity's position, found by plain
		// division. Flag 1 marks an enabled region at the old cell and flag 2 one at the new cell:
		// a region only at the old cell gets notifyExit, one only at the new cell gets
		// notifyEnter, and one at both gets nothing.
		if(entity.isDestroyed())
		{
			int old_col=old_x/tileWidth;
			int old_row=old_y/tileHeight;
			int new_col=xCoord/tileWidth;
			int new_row=yCoord/tileHeight;
			if((old_col!=new_col)||(old_row!=new_row))
			{
				EntityIndex old=getCell(old_col,old_row);
				EntityIndex current=getCell(new_col,new_row);
				LinkedObjectList difference=new LinkedObjectList();
				// flag 1: region at the old cell, flag 2: region at the new cell
				if((old!=null)&&(!old.regionSet.isEmpty()))
				{
					ListNode item;
					ListNode sen;
					for(item=(sen=old.regionSet.getSentinel()).getPrev();item!=sen;)
					{
						MapArea region=(MapArea)item.getValue();
						item=item.getPrev();
						if(region.isEnabled())
						{
							region.setFlag((byte)1);
							difference.addLast(region);
						}
					}
				}
				if((current!=null)&&(!current.regionSet.isEmpty()))
				{
					ListNode item;
					ListNode sen;
					for(item=(sen=current.regionSet.getSentinel()).getPrev();item!=sen;)
					{
						MapArea region=(MapArea)item.getValue();
						item=item.getPrev();
						if(region.isEnabled())
						{
							region.setFlag((byte)2);
							if(!region.hasFlag((byte)1))
							{
								difference.addLast(region);
							}
						}
					}
				}
				ListNode item;
				ListNode sen;
				for(item=(sen=difference.getSentinel()).getPrev();item!=sen;)
				{
					MapArea region=(MapArea)item.getValue();
					item=item.getPrev();
					boolean was=region.hasFlag((byte)1);
					boolean is_now=region.hasFlag((byte)2);
					region.clearFlags();
					if(was&&is_now)
					{
						;
					}
					else if(was&&!is_now)
					{
						region.notifyExit(entity);
						if(Logger.instance.isDebugEnabled())
						{
							Logger.instance.debug("退出区域：").debug(new StringBuffer().append(entity).append("/").append(region).toString()).newLine();
						}
					}
					else if(!was&&is_now)
					{
						region.notifyEnter(entity);
						if(Logger.instance.isDebugEnabled())
						{
							Logger.instance.debug("进入区域：").debug(new StringBuffer().append(entity).append("/").append(region).toString()).newLine();
						}
					}
				}
			}
		}
	}
	/**
	 *精灵边界变化后更新格子。
	 */
	protected final void onEntityBoundsChanged(MapObject elem,int old_x,int old_y,int old_w,int old_h,int cur_x,int cur_y,int cur_w,int cur_h)
	{
		// The arguments are offsets from the entity position and are turned into map pixels here.
		old_x+=elem.position.xCoord;
		old_y+=elem.position.yCoord;
		cur_x+=elem.position.xCoord;
		cur_y+=elem.position.yCoord;
		Rect2 oldArea=acquireRect();
		Rect2 newArea=acquireRect();
		setRectFromPixels(oldArea,old_x,old_y,old_w,old_h);
		setRectFromPixels(newArea,cur_x,cur_y,cur_w,cur_h);
		refreshElementCoverage(elem,oldArea,newArea);
		releaseRect(oldArea);
		releaseRect(newArea);
	}
	/**
	 * True switches to offscreen drawing and drops the buffer. False creates a new buffer, which
	 * stays blank until the next tick or redraw.
	 */
	public final void setVisible(boolean largestClip)
	{
		this.offscreen=largestClip;
		if(largestClip)
		{
			backBuffer=null;
			bufferGraphics=null;
		}
		else
		{
			createBuffer();
		}
	}
	public final boolean isReady()
	{
		return offscreen;
	}
	/**
	 * Returns false when the area belongs to another manager or none, or when it is not in the
	 * list; observer is cleared before the list check. Listeners run after syncLock is released.
	 */
	public final boolean removeArea(MapArea area)
	{
		boolean ret=false;
		synchronized(syncLock)
		{
			if(Logger.instance.isDebugEnabled())
			{}
			if((area.observer==null)||(area.observer!=this))
			{
				return ret;
			}
			area.observer=null;
			if(!areas.remove(area))
			{
				return ret;
			}
			int right=area.bounds.getRight();
			int bottom=area.bounds.getBottom();
			for(int col_index=area.bounds.x;col_index<right;col_index++)
			{
				for(int row_index=area.bounds.y;row_index<bottom;row_index++)
				{
					EntityIndex d=getCell(col_index,row_index);
					if(d!=null)
					{
						d.removeRegion(area);
					}
				}
			}
		}
		ListNode sentinel=listeners.getSentinel();
		for(ListNode n=sentinel.getPrev();n!=sentinel;)
		{
			MapListener2 listener=(MapListener2)n.getValue();
			n=n.getPrev();
			try
			{
				listener.onAreaRemoved(area);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Converts pixels to a cell. Returns false outside the map or when the cell has the attribute
	 * given by obj.getKind(). A map must be set.
	 */
	public final boolean isPassable(MapObject obj,int x,int y)
	{
		x/=mapData.cellWidth;
		y/=mapData.cellHeight;
		return(((x<0)||(y<0)||(x>=mapData.width)||(y>=mapData.height))||mapData.hasAttribute(obj.getKind(),x,y))?false:true;
	}
	/**
	 * Linear scan that compares getIndex with id; returns null when there is no match.
	 */
	public final MapArea getAreaByID(long id)
	{
		ListNode sen;
		for(ListNode cur=(sen=areas.getSentinel()).getPrev();cur!=sen;)
		{
			MapArea area=(MapArea)cur.getValue();
			cur=cur.getPrev();
			if(area.getIndex()==id)
			{
				return area;
			}
		}
		return null;
	}

	/**
	 * Needs onScroll to have run first, because onScroll creates focusOffset. With y -30,
	 * centerOnFocus shows the focus 30 pixels below the centre of the view.
	 */
	public final void init()
	{
		focusOffset.moveTo(0,-30);
	}

	/**
	 *初始化场景管理器。
	 * @param sw 窗口的实际宽度
	 * @param sh 窗口的实际高度
	 */
	protected final void onScroll(int sw,int sh)
	{
		// viewRect, mapBounds and pixelOffset must exist before resizeView, and allElements and
		// layerVisible before markLayerDirty. tileWidth is still 0 on a first call, so resizeView
		// always builds the buffer, here with 24 pixel tiles.
		this.focusOffset=new Point2();
		this.cellPool=new ArrayBackedList();
		this.layerVisible=new boolean[3];
		this.areas=new LinkedObjectList();
		this.scrollPosition=new Point2();
		this.scrollLimit=new Point2();
		this.tileOffset=new Point2();
		this.allElements=new LinkedObjectList();
		this.mapBounds=new Rect2();
		this.viewRect=new Rect2();
		this.leftTopRect=new Rect2();
		this.rightTopRect=new Rect2();
		this.leftBottomRect=new Rect2();
		this.rightBottomRect=new Rect2();
		this.pixelOffset=new Point2();
		this.scrollPos=new Point2();
		this.pendingElements=new LinkedObjectList();
		this.useBuffer=true;
		MoveManager newCursor=new MoveManager();
		if(scroller!=newCursor)
		{
			if(scroller!=null)
			{
				scroller.uninstall();
			}
			scroller=newCursor;
			if(scroller!=null)
			{
				scroller.install(this);
			}
		}
		this.listeners=new LinkedObjectList();
		resizeView(sw,sh,24,24);
		setAutoUpdateCamera(true);
		ResourceManager.getInstance().registerReleasable(this);
		markLayerDirty((byte)0);
		markLayerDirty((byte)2);
		renderQueue=new BinaryHeap();
		renderQueue.setComparator(new SpriteEntry());
	}

	/**
	 * Copies only the back buffer; no sprites or terrain are drawn.
	 */
	public final void afterDraw(GraphicsContext g)
	{
		drawBackBuffer(g);
	}

	/**
	 *添加一个<code>MapArea</code>对象到该<code>MapManager</code>。
	 */
	public final void addArea(MapArea area)
	{
		synchronized(syncLock)
		{
			if(Logger.instance.isDebugEnabled())
			{}
			if(area.observer!=null)
			{
				throw new RuntimeException(Messages.translate("UEMapManagerImpl.3"));
			}
			area.observer=this;
			areas.addLast(area);
			int right=area.bounds.getRight();
			int bottom=area.bounds.getBottom();
			for(int col_index=area.bounds.x;col_index<right;col_index++)
			{
				for(int row_index=area.bounds.y;row_index<bottom;row_index++)
				{
					EntityIndex dat=getOrCreateCell(col_index,row_index);
					if(dat!=null)
					{
						dat.addRegion(area);
					}
				}
			}
		}
		notifyAreaAdded(area);
	}

	/**
	 *刷新精灵所占的格子。
	 */
	protected final void onEntityCollidableChanged(MapObject entity)
	{
		synchronized(syncLock)
		{
			applyElementBounds(entity,(byte)2);
		}
	}

	/**
	 *精灵可见范围变化后更新格子和碰撞。
	 */
	protected final void onEntityDirtyBoundsChanged(MapObject entity,int old_x,int old_y,int old_w,int old_h,int cur_x,int cur_y,int cur_w,int cur_h)
	{
		if(entity.isVisible())
		{
			int oldLeft=entity.position.xCoord+old_x;
			int oldTop=old_y+entity.position.yCoord;
			int curLeft=cur_x+entity.position.xCoord;
			int curTop=cur_y+entity.position.yCoord;
			Rect2 oldArea=acquireRect();
			Rect2 newArea=acquireRect();
			setRectFromPixels(oldArea,oldLeft,oldTop,old_w,old_h);
			setRectFromPixels(newArea,curLeft,curTop,cur_w,cur_h);
			refreshBoundsCoverage(entity,oldArea,newArea);
			if(elementsEnabled)
			{
				resolveCollisions(entity,oldArea,newArea,entity.position.xCoord,entity.position.yCoord,entity.position.xCoord,entity.position.yCoord);
			}
			releaseRect(oldArea);
			releaseRect(newArea);
		}
	}

	/**
	 * true makes the camera follow the focus entity, and it recentres at once when one is set.
	 */
	public final void setAutoUpdateCamera(boolean paused)
	{
		autoScroll=paused;
		if(paused&&focusElement!=null)
		{
			centerOnFocus();
		}
	}

	public final boolean removeMapListener(MapListener2 listener)
	{
		return listeners.remove(listener);
	}

	public final byte getMode()
	{
		return drawLevel;
	}

	/**
	 * Example: with scrollLimit (960,640), a request for (-10,700) becomes (0,640). Listeners are
	 * told only when the camera really moved.
	 */
	public final synchronized void setCameraPos(int newX,int newY)
	{
		if(newX<0)
		{
			newX=0;
		}
		newY=(newY<0)?0:newY;
		newX=(newX>scrollLimit.xCoord)?scrollLimit.xCoord:newX;
		newY=(newY>scrollLimit.yCoord)?scrollLimit.yCoord:newY;
		if((newX!=scrollPosition.xCoord)||(newY!=scrollPosition.yCoord))
		{
			int dx=newX-scrollPosition.xCoord;
			int dy=newY-scrollPosition.yCoord;
			int old_x=scrollPosition.xCoord;
			int old_y=scrollPosition.yCoord;
			scrollViewBy(dx,dy);
			if((scrollPosition.xCoord!=old_x)||(scrollPosition.yCoord!=old_y))
			{
				newX=scrollPosition.xCoord;
				newY=scrollPosition.yCoord;
				ListNode sen;
				ListNode cur=(sen=listeners.getSentinel()).getPrev();
				while(cur!=sen)
				{
					MapListener2 listener=(MapListener2)cur.getValue();
					cur=cur.getPrev();
					try
					{
						listener.onScroll(newX,newY);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 *精灵可见性变化后更新格子。
	 */
	protected final void onEntityVisibilityChanged(MapObject entity)
	{
		if(entity.isVisible())
		{
			updateTileOccupancy(entity,(byte)0);
			if(elementsEnabled)
			{
				Rect2 old_=acquireRect();
				Rect2 current=acquireRect();
				old_.set(-1,-1,0,0);
				int x=entity.dirtyBounds.x+entity.position.xCoord;
				int y=entity.dirtyBounds.y+entity.position.yCoord;
				setRectFromPixels(current,x,y,entity.dirtyBounds.width,entity.dirtyBounds.height);
				resolveCollisions(entity,old_,current,0,0,entity.position.xCoord,entity.position.yCoord);
				releaseRect(old_);
				releaseRect(current);
			}
		}
		else
		{
			updateTileOccupancy(entity,(byte)1);
		}
	}

	public final void setHasSpriteCollidedEvent(boolean enabled)
	{
		this.elementsEnabled=enabled;
	}

	public final int getAreaCount()
	{
		return areas.size();
	}

	/**
	 *设置焦点精灵。
	 */
	public final void setOwner(MapObject target)
	{
		focusElement=target;
		if((target!=null)&&autoScroll)
		{
			centerOnFocus();
		}
	}

	/**
	 *从场景中移除精灵。
	 */
	public final boolean removeEntity(MapObject obj)
	{
		boolean result=false;
		boolean removed;
		synchronized(syncLock)
		{
			if(Logger.instance.isDebugEnabled())
			{}
			if(obj.map!=this)
			{
				return result;
			}
			removed=allElements.remove(obj);
			if(!removed)
			{
				return result;
			}
			// Flag 1 marks membership and is set again by addEntity.
			obj.removeFlags((short)1);
			applyElementBounds(obj,(byte)1);
			if(obj.isVisible())
			{
				updateTileOccupancy(obj,(byte)1);
			}
			if(obj.getLayer()==0)
			{
				obj.tick();
			}
		}
		obj.onRemoved(this);
		obj.notifyMapDetached(this);
		obj.map=null;
		{
			ListNode sen;
			ListNode cur=(sen=listeners.getSentinel()).getPrev();
			while(cur!=sen)
			{
				MapListener2 listener=(MapListener2)cur.getValue();
				cur=cur.getPrev();
				try
				{
					listener.onSpriteRemoved(obj);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		result=removed;
		return result;
	}

	/**
	 * Returns a new array; changing it does not change the manager.
	 */
	public final MapArea[] getRegionList()
	{
		return(MapArea[])areas.toArray(new MapArea[areas.size()]);
	}

	public final MapData getMapData()
	{
		return mapData;
	}

	/**
	 * Entities with zOrder above effectLevel are skipped and false is returned; entities already in a map
	 * are rejected with an exception. Entity and listener callbacks run after syncLock is
	 * released.
	 */
	public final boolean addEntity(MapObject obj)
	{
		boolean result=false;
		if(obj.getZOrder()>effectLevel)
		{
			if(Logger.instance.isDebugEnabled())
			{
				Logger.instance.debug(new StringBuffer("忽略精灵：")
					.append(obj)
					.append(",因为其效果等级高于场景管理器设定.(")
					.append(obj.getZOrder())
					.append(">")
					.append(effectLevel)
					.append(")")
					.toString()
				).newLine();
			}
		}
		else
		{
			synchronized(syncLock)
			{
				if(Logger.instance.isDebugEnabled())
				{}
				if(obj.isInMap())
				{
					throw new RuntimeException(Messages.translate("UEMapManagerImpl.1"));
				}
				obj.addFlags((short)1);
				allElements.addLast(obj);
				obj.map=this;
				applyElementBounds(obj,(byte)0);
				if(obj.isVisible())
				{
					updateTileOccupancy(obj,(byte)0);
					if(elementsEnabled)
					{
						Rect2 old_=acquireRect();
						Rect2 current=acquireRect();
						// As in onEntityVisibilityChanged, the empty old rectangle reports every current overlap
						// as added.
						old_.set(-1,-1,0,0);
						int x=obj.dirtyBounds.x+obj.position.xCoord;
						int y=obj.dirtyBounds.y+obj.position.yCoord;
						setRectFromPixels(current,x,y,obj.dirtyBounds.width,obj.dirtyBounds.height);
						resolveCollisions(obj,old_,current,0,0,obj.position.xCoord,obj.position.yCoord);
						releaseRect(old_);
						releaseRect(current);
					}
				}
				// Attachment follows layerVisible for the entity's tile id, so tile ids must be 0
				// to 2.
				obj.setAttached(layerVisible[obj.getTileId()]);
			}
			if(obj.getLayer()==0)
			{
				obj.update();
			}
			obj.onAdded(this);
			fireElementAdded(obj);
			obj.notifyMapEntered(this);
			result=true;
		}
		return result;
	}

	public final MoveManager getController()
	{
		return scroller;
	}

	/**
	 * Tests against the whole buffered area, which reaches one tile or more past the view, not
	 * against the camera rectangle.
	 */
	public final boolean isEntityVisible(MapObject obj)
	{
		return mapBounds.contains(obj.position);
	}

	/**
	 * A new rectangle each call: camera position and view size in map pixels.
	 */
	public final Rect2 getViewRect()
	{
		return new Rect2(scrollPosition.xCoord,scrollPosition.yCoord,viewWidth,viewHeight);
	}

	/**
	 *更新精灵的附着状态并刷新其格子。
	 */
	protected final void onEntityTileIdChanged(MapObject entity)
	{
		entity.setAttached(layerVisible[entity.getTileId()]);
		if((entity.isInMap())&&(entity.map==this))
		{
			synchronized(syncLock)
			{
				applyElementBounds(entity,(byte)3);
			}
		}
	}

	/**
	 *移除效果等级高于设定值的精灵。
	 */
	public final void onEntityZOrderChanged(MapObject newSprite)
	{
		if(newSprite.getZOrder()>effectLevel)
		{
			removeEntity(newSprite);
		}
	}

	public final boolean hasSpriteCollidedEvent()
	{
		return elementsEnabled;
	}

	public final boolean isAutoUpdateCamera()
	{
		return autoScroll;
	}

	public final int getWidth()
	{
		return viewWidth;
	}

	public final int getHeight()
	{
		return viewHeight;
	}

	public final MapObject getOwner()
	{
		return focusElement;
	}

	public final int getOffsetX()
	{
		return scrollPosition.xCoord;
	}
	public final int getOffsetY()
	{
		return scrollPosition.yCoord;
	}
	public final boolean isBuffered()
	{
		return useBuffer;
	}
	/**
	 * With false, tiles scrolled in are painted directly instead of being queued.
	 */
	public final void setBuffered(boolean buffered)
	{
		useBuffer=buffered;
	}
	public final int getObjectCount()
	{
		return allElements.size();
	}
	/**
	 * The number of sprites drawn as animated (dynamic) each frame.
	 */
	public final int getDynamicCount()
	{
		int count=0;
		Object[] temp=allElements.toArray();
		for(int i=0;i<temp.length;i++)
		{
			if(((MapObject)temp[i]).isDynamic())
			{
				count++;
			}
		}
		return count;
	}
	public final MapObject[] getObjects()
	{
		return(MapObject[])allElements.toArray(new MapObject[allElements.size()]);
	}
	/**
	 * Steps every non-fixed entity over the buffered cells whose layer is not 2, then repaints the
	 * whole ring buffer in four blocks. Example: width 11 and tileOffset.x 3 send the first 8
	 * columns from viewRect.x to slots 3 to 10 and the next 3 to slots 0 to 2; rows are split the
	 * same way.
	 */
	public final void tick()
	{
		ArrayBackedList toDraw=new ArrayBackedList();
		collectEntities(viewRect.x,viewRect.y,viewRect.width,viewRect.height,toDraw);
		for(int i=0,cnt=toDraw.size();i<cnt;i++)
		{
			MapObject obj=(MapObject)toDraw.get(i);
			if((obj.getLayer()!=2)&&!obj.isFixed())
			{
				obj.step();
			}
		}
		if(offscreen)
		{
			return;
		}
		bufferGraphics.fillRect(0,0,backBuffer.getHeight(),backBuffer.getWidth());
		int tailX=viewRect.width-tileOffset.xCoord;
		int tailY=viewRect.height-tileOffset.yCoord;
		int headX=viewRect.x+tailX;
		int headY=viewRect.y+tailY;
		paintRegion(bufferGraphics,viewRect.x,viewRect.y,tailX,tailY,tileOffset.xCoord,tileOffset.yCoord);
		paintRegion(bufferGraphics,headX,viewRect.y,tileOffset.xCoord,tailY,0,tileOffset.yCoord);
		paintRegion(bufferGraphics,headX,headY,tileOffset.xCoord,tileOffset.yCoord,0,0);
		paintRegion(bufferGraphics,viewRect.x,headY,tailX,tileOffset.yCoord,tileOffset.xCoord,0);
		updateScrollRects(scrollPos.xCoord,scrollPos.yCoord);
	}

	/**
	 * Returns effectLevel, the value set by setEffectLevel.
	 */
	public final int getUpdateLimit()
	{
		return effectLevel;
	}
}
