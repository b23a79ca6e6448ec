/*
 * Draws a label above a map object and follows that object by moving with it on each move event.
 * The label can show a name line, a title line, an optional level number built from digit glyphs,
 * and an optional badge and overlay. Each setter for name, head text, title, icon or label
 * visibility calls layout(), which measures the strings with the shared small font, centres each
 * line within the widest one and sets the bounds upward from the anchor. When both name and head
 * text are non-empty, a 5000 ms StateHolder is submitted to the game queue, and its execute()
 * swaps the text, colours and x offset between the two. The first instance loads the shared images
 * and glyph rectangles.
 */
package com.melbelix.map2;

import com.melbelix.ItemTooltipHelper;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.resource.ResourceManager;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

// 头顶精灵
public final class HeadNameplate extends MapObject implements MapObjectListener, TaskAction {
	private boolean borderedText = true;// 文字边框设置
	private boolean bordered = true;// 文字边框设置
	private int nameOffset;
	private int titleOffset;
	/**
	 * The state of the alternating line, rendered as-is and flipped between its two settings by
	 * execute().
	 */
	private int currentColor;
	private int currentShadowColor;
	private String currentText = "";
	private int currentTextX;
	private AnimPlayer iconSprite;
	private boolean showLabels;
	/**
	 * Gates all drawing in render() and sets how many text lines setVisible3() reserves in the
	 * bounds.
	 */
	private boolean visible4;
	private boolean changed;
	// 叠加图片
	private boolean overlayEnabled;
	private AnimPlayer overlay;

	private boolean highlighted;
	private static AnimPlayer badgeSprite;

	private String name4 = "";
  private String title = "";

  private String headSpriteName = "";

  /**
   * X of the title line within the bounds, and the right anchor for the level number and badge.
   */
  private int numberX;

  private int titleWidth; // 称号的宽度
	private int nameWidth;
  private static TextFont font = null;

  private static ArrayBackedList cache = new ArrayBackedList();
  private int lineHeight; // 行高
  private static int defaultHeight = 40;

	/**
	 * Shared by all instances so the static images and glyph rectangles are loaded only once.
	 */
	static boolean initialized = false;

	private MapObject owner = null;
	private int highlightColor = 0xffff00;
	private int textColor = 0xffffff;
	private int borderColor = 0;
	private int shadowColor = 0x333300;
	private int alternateColor = 0xffff;
	private int alternateShadowColor = 0x3399;
	private int headWidth;

	private boolean showNumbers = true;
	private boolean outlined = true;

	/**
	 * Level number drawn in glyphs; zero or below is drawn as a single 0.
	 */
	private byte number;
	private byte state;

	private static GameImage leftCapImage;
	private static Rect2[] digitGlyphs;
	private static GameImage digitImage;

	/**
	 * The setup in the if-block runs once per class and fills static fields that every instance
	 * draws with. The font and line height are set again for each instance.
	 */
	private HeadNameplate() {
		if (!initialized) {
			AnimPlayer heightAnim = AnimPlayer.createPlayer(-1624674133);
			if (heightAnim != null) {
				heightAnim.playSequenceNow(0);
				heightAnim.scheduleLoad();
				heightAnim.play();
				badgeSprite = heightAnim;
			}

			leftCapImage = ResourceManager.getInstance().getImage(375999037);
			digitImage = ResourceManager.getInstance().getImage(-332142044);
			digitGlyphs = new Rect2[10];
			if (digitImage != null) {
				// hack, we know there are 10 digits
				int digitSize = digitImage.getHeight() / digitGlyphs.length;
				int digitImageWidth = digitImage.getWidth();
				for (int i = 0; i < digitGlyphs.length; i++) {
					digitGlyphs[i] = new Rect2();
					digitGlyphs[i].x = i * digitSize;
					digitGlyphs[i].y = 0;
					digitGlyphs[i].width = digitSize;
					digitGlyphs[i].height = digitImageWidth;
				}
			}

			initialized = true;
		}

		font = ItemTooltipHelper.smallFont;
		// Cached line height used by render() and the bounds setters.
		lineHeight = getLineHeight();
		setDynamic(true);

		markDirty();
		setTileId((byte) 2);

		// 每5000毫秒切换一次显示内容
		timer = new StateHolder(this, 5000);
	}

	public static void preload(HeadNameplate sprite) {
	}

	/**
	 * With outlined on, the outline colour is drawn at four 1-pixel offsets to form a ring;
	 * otherwise it is drawn only right and down, as a drop shadow. The fill is drawn last so it
	 * sits on top.
	 */
	private void drawOutlinedText(GraphicsContext g,
			String text, int fillColor,
			int outlineColor, int x, int y) {
		g.setColor(outlineColor);
		if (outlined) {
			g.drawString(text, x - 1, y);
			g.drawString(text, x + 1, y);
			g.drawString(text, x, y - 1);
			g.drawString(text, x, y + 1);
		} else {
			g.drawString(text, x + 1, y);
			g.drawString(text, x, y + 1);
		}

		g.setColor(fillColor);
		g.drawString(text, x, y);
	}

	/**
	 * Null measures 0. If no shared font exists yet, a styled font is created and kept for later
	 * calls.
	 */
	private static int measureText(String text) {
		if (text == null) {
			return 0;
		}
		if (font != null) {
			return font.stringWidth(text);
		}
		font = TextFont.createStyled("fs", 1);
		return font.stringWidth(text);
	}

	public static HeadNameplate create() {
		return new HeadNameplate();
	}

	private StateHolder timer;

	/**
	 * Needs both strings non-empty, because there is nothing to alternate otherwise. Submitting
	 * only while the holder is idle keeps the same holder from being queued twice.
	 */
	private void scheduleRefresh() {
		if (name4 == null || name4.equals("")
				|| headSpriteName == null || headSpriteName.equals(""))
			return;

		if (timer.isIdle()) {
            TaskQueue.getGameQueue().submit(timer);
        }
	}

	private static int getLineHeight() {
		if (font != null) {
			return font.getHeight();
		}
		font = ItemTooltipHelper.smallFont;
		return font.getHeight();
	}

	/**
	 * The height counts the title line if the title is non-empty, plus one line when labels are
	 * shown and name or head text exists. It is raised to the icon bottom plus one line if that is
	 * taller. The bounds are anchored with their bottom at the object's position.
	 */
	private void layout() {
  int maxWidth = 0;
  int totalHeight = 0;
  if (title != null && !title.equals("")) {
  	totalHeight = getLineHeight();
		titleWidth = measureText(title);
  } else {
  	titleWidth = 0;
  }

  if (showLabels && ((name4 != null && !name4.equals("") || (headSpriteName != null && !headSpriteName.equals("")))))
  	totalHeight += getLineHeight();

  if (name4 != null && !name4.equals("")) nameWidth = measureText(name4);
		else nameWidth = 0;
		if (headSpriteName != null && !headSpriteName.equals("")) headWidth = measureText(headSpriteName);
		else headWidth = 0;

  if (iconSprite != null) {
  	int iconY = iconSprite.getBoundsBottom() + getLineHeight();
  	if (iconY > totalHeight)
			totalHeight = iconY;
  }

  if (nameWidth > headWidth) {
  	maxWidth = nameWidth;
  } else {
  	maxWidth = headWidth;
  }
  if (titleWidth > maxWidth) {
  	maxWidth = titleWidth;
  }

  // Each line is centred in the widest. With name 60, head 80 and title 40, the widest is 80, so
  // numberX is 20, nameOffset 10 and titleOffset 0, and the bounds start at x -40.
  numberX = maxWidth / 2 - titleWidth / 2;
  nameOffset = maxWidth / 2 - nameWidth / 2;
  titleOffset = maxWidth / 2 - headWidth / 2;

  setBounds(-maxWidth / 2, -totalHeight, maxWidth, totalHeight);
	}

	/**
	 * Each digit takes its glyph width minus 2, and two or three digits add 1. With 12-wide
	 * glyphs, 7 gives 10, 42 gives 21 and 123 gives 31. Missing glyphs or a negative number give
	 * 0.
	 */
	private int getNumberWidth() {
		if (digitGlyphs == null || digitGlyphs[0] == null || number < 0) {
			return 0;
		}
		if (number < 10) {
			return digitGlyphs[0].width - 2;
		}
		if (number < 100) {
			return (digitGlyphs[0].width - 2) * 2 + 1;
		}
		if (number < 1000) {
			return (digitGlyphs[0].width - 2) * 3 + 1;
		}
		return 0;
	}

	public final void clearIcon() {
		iconSprite = null;
		layout();
	}

	/**
	 * Sets the title text colour and its border colour from a state code. A code missing from the
	 * first switch keeps white text, and one missing from the second gets a border of 0.
	 */
	public final void setState(byte state) {
		int color = 0xffffff;
		this.state = state;
		switch (state) {
			case 0:
			case 4:
			case 9:
			case 10:
			case 11:
				color = 0xffffff;
				break;
			case 1:
				color = 0xffff00;
				break;
			case 2:
			case 12:
				color = 0xffff;
				break;
			case 3:
			case 7:
			case 8:
				color = 0xff0000;
				break;
			case 5:
				color = 0xff6633;
				break;
			case 6:
				color = 0xff3300;
				break;
		}
		textColor = color;
		switch (state) {
			case 0:
			case 3:
			case 4:
			case 9:
			case 10:
			case 11:
				color = 0;
				break;
			case 1:
				color = 0x9900;
				break;
			case 2:
			case 12:
				color = 0xff;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				color = 0x330000;
				break;
			default:
				color = 0;
		}
		borderColor = color;
	}

	public final void setTextColor(int color) {
		textColor = color;
	}

	public final void setIcon(AnimPlayer icon) {
		iconSprite = icon;
		layout();
	}

	/**
	 * Nothing is drawn while hidden. The overlay is drawn before the translate, at the anchor's x
	 * and the bounds top. Everything after it uses coordinates local to the bounds' top-left
	 * corner.
	 */
	@Override
	public final void render(GraphicsContext g) {
		if (!visible4)
			return;

		if (overlayEnabled && overlay != null) {
			overlay.drawAt(g, 0, getTop());
		}

		g.translate(getLeft(), getTop());

		// The caller's font is restored at the end.
		final TextFont savedFont = g.getFont();
        g.setFont(font);

		if (showLabels) {
			boolean drawText = true;
			// When an icon is set and the name is the current line, the icon is drawn centred in
			// place of the name.
			if (iconSprite != null && currentText.equals(name4)) {
				drawText = false;
				int x = getWidth() / 2;
				int y = 0;
				iconSprite.drawAt(g, x, y);
			}

			if (drawText) {
                if (bordered)
                	drawOutlinedText(g, currentText, currentColor, currentShadowColor, currentTextX, 0);
                else {
                	g.setColor(currentColor);
                	g.drawString(currentText, currentTextX, 0);
                }
			}
		}

		int numberWidth = 0;
		// The title sits one line down when a label line exists, or at the icon bottom while the
		// icon replaces the name.
		int y = 0; //绘制title的高度
		if (showLabels && !(name4.equals("") && (headSpriteName.equals("")))) {
			y = lineHeight;
			if (iconSprite != null) {
				if (currentText.equals(name4)) {
					y = iconSprite.getBoundsBottom();
				}
			}
		}

		if (visible4 && title != null) {
			if(borderedText)
				drawOutlinedText(g, title, textColor, borderColor, numberX, y);
			else {
				g.setColor(textColor);
				g.drawString(title, numberX, y);
			}
		}
		if (showNumbers && leftCapImage != null && digitImage != null && digitGlyphs != null) {
			// The cap image goes left of the digits, offset by its height and shifted back 4
			// pixels.
			int levelNumberX = numberX - getNumberWidth() - 5;
			if (leftCapImage != null) {
				g.drawImage(leftCapImage, levelNumberX - leftCapImage.getHeight() + 4, y, 0);
			}

			levelNumberX = numberX - 5;
			if (digitImage != null && digitGlyphs != null) {
				if (number <= 0) {
					g.drawImageTransformed(digitImage, digitGlyphs[0].x,
							digitGlyphs[0].y, digitGlyphs[0].width, digitGlyphs[0].height, 0, 
							levelNumberX - digitGlyphs[0].width + 2, y + digitGlyphs[0].height / 2, 0);
				} else {
					// Digits are drawn right to left from numberX - 5. For 42 with 12-wide glyphs,
					// digit 2 is drawn 10 pixels left of that point and digit 4 is drawn 20 pixels
					// left.
					int n = 1;
					int tmpNumber = number;
					while (tmpNumber > 0) {
						int idx = tmpNumber % 10;
						tmpNumber /= 10;
						int digitX = levelNumberX - (digitGlyphs[idx].width - 2) * n;
						g.drawImageTransformed(digitImage, digitGlyphs[idx].x,
								digitGlyphs[idx].y, digitGlyphs[idx].width,
								digitGlyphs[idx].height, 0, digitX, y + digitGlyphs[idx].height / 2, 0);
						n++;
					}
				}
			}
			// Widens the badge offset so the badge lands left of the cap and digits.
			numberWidth = leftCapImage.getHeight() + getNumberWidth();
		}

		if (highlighted && badgeSprite != null) {
			badgeSprite.drawAt(g, numberX - badgeSprite.getBoundsRight() - numberWidth,
					badgeSprite.getBoundsBottom() + y);
		}
		g.setFont(savedFont);
		g.translate(-getLeft(), -getTop());
	}
	
	@Override
	public final void renderRegion(GraphicsContext g, int x, int i, int i0, int i1, int centerX, int centerY) {
	}

	@Override
	public final void onMapEntered(MapDriver map, MapObject source) {
	}

	@Override
	public final void onVisibilityChanged(MapObject source) {
	}

	@Override
	public final void onLayerChanged(MapObject source, byte oldLayer,
	    byte newLayer) {
	}

	/**
	 * Moves by the same amount as the owner: the x change is i1 - i and the y change is i2 - i0.
	 * An owner moving from (100,50) to (104,50) shifts this label 4 pixels right.
	 */
	@Override
	public final void onMoved(MapObject source, int i, int i0, int i1,
	    int i2) {
    int x = getX();
    int y = getY();
    setPosition(x + i1 - i, y + i2 - i0);
  }

	@Override
	public final void onBoundsChanged(MapObject source, int i, int i0,
	    int i1, int i2, int i3, int i4, int i5, int i6) {
	 }

	@Override
	public final void onChildAdded(MapObject source, MapObject child) {
	}

	/**
	 * Adjusts only the bounds, not the layout. Showing reserves two lines if the label was taller
	 * than one line, otherwise one. Hiding keeps one line if it was taller, otherwise collapses to
	 * zero height.
	 */
	public final void setVisible3(boolean flag) {
		visible4 = flag;
		if (flag) {
			if (getHeight() > lineHeight) {
				setBounds(getLeft(), -lineHeight * 2, getWidth(), lineHeight * 2);
			} else {
				setBounds(getLeft(), -lineHeight, getWidth(), lineHeight);
			}
		} else {
			if (getHeight() > lineHeight) {
				setBounds(getLeft(), -lineHeight, getWidth(), lineHeight);
			} else {
				setBounds(getLeft(), 0, getWidth(), 0);
			}
		}
	}
	
	/**
	 * Returns false and changes nothing when either string is empty. Otherwise each current field
	 * flips to the other of its pair; a value matching neither becomes the first option. The
	 * method then returns true.
	 */
	@Override
	public final boolean execute(StateHolder holder) {
        if (name4 == null || name4.equals("") || (headSpriteName == null || headSpriteName.equals("")))
            return false;

		changed = true;
		currentColor = (currentColor == highlightColor ? alternateColor : highlightColor); // 颜色切换
		currentShadowColor = (currentShadowColor == shadowColor ? alternateShadowColor : shadowColor);
		currentText = (currentText == name4 ? headSpriteName : name4); // 内容切换
		currentTextX = (currentTextX == nameOffset ? titleOffset : nameOffset); // 位置切换
		// With an icon, the height follows the line shown: icon bottom plus one line for the name,
		// or two lines for the head text. The width is kept.
		if (iconSprite != null) {
			if (currentText.equals(name4)) {
				int totalWidth = getWidth();
				int totalHeight = iconSprite.getBoundsBottom() + getLineHeight();
				setBounds(-totalWidth / 2, -totalHeight, totalWidth, totalHeight);
			} else {
				int totalWidth = getWidth();
				int totalHeight = getLineHeight() * 2;
				setBounds(-totalWidth / 2, -totalHeight, totalWidth, totalHeight);
			}
		}

		return changed;
	}

	public final void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}
	public final void setNumber(byte number) {
		this.number = number;
	}

	// 设置叠加图片
	public final void setOverlay(AnimPlayer overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onMapLeft(MapDriver map2, MapObject source) {
	}

	@Override
	public final void onActivated(MapObject source) {
	}

	@Override
	public final void onDirtyBoundsChanged(MapObject source, int i, int i0, int i1, int i2, int i3, int i4, int i5, int i6) {
	}

	@Override
	public final void onChildRemoved(MapObject source, MapObject child) {
	}

	/**
	 * Null becomes empty. A non-blank value gets the translated prefix put before the argument as
	 * passed. Afterwards the name line is shown first only if the head text is empty and the name
	 * is not.
	 */
	public final void setHeadSprite(String headSprite2) {
		if(headSprite2 == null)
			headSpriteName = "";
		else{
			headSpriteName = headSprite2.trim();
			if(headSpriteName.equals("") == false)
				headSpriteName = Messages.translate("HeadSprite.9") + headSprite2;	
		}
		layout();
		if (headSpriteName.equals("") && !(name4.equals(""))) {
			currentColor = highlightColor;
			currentShadowColor = shadowColor;
			currentText = name4;
			currentTextX = nameOffset;
		} else {
			currentColor = alternateColor;
			currentShadowColor = alternateShadowColor;
			currentText = headSpriteName;
			currentTextX = titleOffset;
		}
        scheduleRefresh();
	}

	/**
	 * Null arguments are ignored. If already in a map, the first owner is kept and only the
	 * position is synced to its top edge. Otherwise the owner is replaced and hooked, and the
	 * label is added only when the map has data.
	 */
	public final void attachTo(MapDriver map, MapObject object) {
		if (map == null || object == null) {
			return;
		}
		if (isInMap()) {
			if (owner == null) {
				owner = object;
				owner.addListener(this);
			}
			setPosition(owner.getX(), owner.getY() + owner.getTop());
		} else {
			owner = object;
			owner.addListener(this);
			setPosition(owner.getX(), owner.getY() + owner.getTop());

			if (map.getMapData() != null) {
				map.addEntity(this);
			} else {
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug("地图有问题，不允许加入头顶精灵.").newLine();
				}
			}
		}
	}

	@Override
	public final void onEntered(MapObject source) {
	}

	/**
	 * Null becomes empty. The head text is shown first only when the name is empty and the head
	 * text is not.
	 */
	public final void setName3(String name) {
		if(name == null)
			name4 = "";
		else name4 = name;
		layout();
		if (name4.equals("") && !(headSpriteName.equals(""))) {
			currentColor = alternateColor;
			currentShadowColor = alternateShadowColor;
			currentText = headSpriteName;
			currentTextX = titleOffset;
		} else {
			currentColor = highlightColor;
			currentShadowColor = shadowColor;
			currentText = name4;
			currentTextX = nameOffset;
		}
        scheduleRefresh();
	}

	public final void setShowLabels(boolean showNames2) {
		showLabels = showNames2;
		layout();
	}

	public final void setTitle(String title) {
    	this.title = title;
    	layout();
  }

	@Override
	public final void update() {
	}

	// 设置是否开启叠加图片
	public final void setOverlayEnabled(boolean overlayEnabled) {
		this.overlayEnabled = overlayEnabled;
	}

	@Override
	public final void onExited(MapObject object) {
	}

	@Override
	public final void onCollidableChanged(MapObject source) {
	}

	@Override
	public final void tick() {
	}

	/**
	 * Turning the badge on while hidden makes sure at least one line of bounds exists. Turning it
	 * off collapses the bounds to zero only if the label is hidden and no taller than one line.
	 */
	public final void setHighlighted(boolean flag) {
		highlighted = flag;
		if (flag) {
			if (getHeight() < lineHeight && !visible4) {
				setBounds(getLeft(), -lineHeight, getWidth(), lineHeight);
			}
		} else {
			if (getHeight() > lineHeight || visible4) {
				return;
			}
			setBounds(getLeft(), 0, getWidth(), 0);
		}
	}

	@Override
	public final void step() {
	}

	public final void setShowNumbers(boolean showNumbers2) {
		showNumbers = showNumbers2;
	}

	public final void enableBorder() {
		bordered = true;
	}

	@Override
	public final void reset() {
	}
}
