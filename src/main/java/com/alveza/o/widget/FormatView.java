/*
 * Renders markup text as a chain of laid-out text, image and animation nodes inside a read-only
 * multi-line text field, and turns pointer and key input on those nodes into listener callbacks.
 * applyText and appendText run parseMarkup to split the source on '#', '~' and newlines.
 * applyFormats and applyFormat then build sibling LayoutNode chains from those pieces, and
 * layoutLine gives each node a row, an x and a y. Image and animation tags resolve through
 * resource ids, a per-instance library or the static libraries shared by every FormatView.
 * Animation players sit in animationPool, indexed by animationIndex, so each relayout reuses the
 * players of the one before until setText drops them.
 */
package com.alveza.o.widget;

import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.input.KeyState;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.Controllable;
import com.alveza.ui.LineBorder;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.PaintListener;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.StreamUtil;
import com.alveza.util.TiledSprite;

import java.io.InputStream;

/**
 * 使用格式文本的多行文本域。
 */
public class FormatView extends MultiTapTextField implements Controllable {
	/**
	 * Added to each FormatView when its constructor runs; changing it later does not reach views
	 * already built.
	 */
	public static PaintListener defaultListener;
	/**
	 * Copied into textFilter by each new instance's field initializer, so setTextFilter only
	 * affects views created afterwards.
	 */
	private static Translator defaultTextFilter = null;

	/**
	 * Names accepted inside a color tag; entry i maps to colorValues[i]. Each color is listed
	 * under an English and a Chinese name, so both give the same value. Matching is exact and
	 * case-sensitive.
	 */
	private static final String[] colorNames = new String[] { "red", "红",
			"green", "绿", "blue", "蓝", "white", "白", "black", "黑", "brown",
			"褐", "cyan", "青", "yellow", "黄", "purple", "紫", "orange", "橙",
			"pink", "粉", "gray", "灰" };
	/**
	 * Values packed as 0xRRGGBB by shifting, kept in the same order as colorNames.
	 */
	private static final int[] colorValues = new int[] { 255 << 16, 255 << 16,
			255 << 8, 255 << 8, 255, 255, 255 << 16 | 255 << 8 | 255,
			255 << 16 | 255 << 8 | 255, 0, 0, 0xA5 << 16 | 0x2A << 8 | 0x2A,
			0xA5 << 16 | 0x2A << 8 | 0x2A,
			255 << 8 | 255, 255 << 8 | 255, 255 << 16 | 255 << 8,
			255 << 16 | 255 << 8, 128 << 16 | 128, 128 << 16 | 128,
			0xFF << 16 | 0xA5 << 8, 0xFF << 16 | 0xA5 << 8, 255 << 16 | 0xC0
					<< 8 | 0xCB, 255 << 16 | 0xC0 << 8 | 0xCB,
			128 << 16 | 128 << 8 | 128, 128 << 16 | 128 << 8 | 128 };

	/** 默认字体 */
	public static TextFont defaultStyle2 = Component2.defaultStyle;
	/**
	 * Shared by every FormatView; registerStaticAnimation appends here and returns -size, which
	 * loadAnimation turns back into index -id-1.
	 */
	private static ArrayBackedList staticAnimations = new ArrayBackedList();
	/**
	 * Shared by every FormatView; registerStaticImage appends here and loadImage reads it back
	 * with index -id-1.
	 */
	private static ArrayBackedList staticImages = new ArrayBackedList();
	/** 绘制时用于计算绝对边界的矩形 */
	public static Rect2 defaultTextFactory = new Rect2();

	/**
	 * Fill and border for the selection band in paintChild, used only when renderer is null;
	 * either may be null and is then skipped.
	 */
	private Background primaryPainter;
	private LineBorder secondaryPainter;

	/**
	 * Bit set; the only bit written here is X_MOVED, which onMove sets and the next onHover
	 * clears.
	 */
	private int flags;
	private static final int X_MOVED = 1;

	/** 排版后的节点链表头 */
	private LayoutNode lines;

	/** 排版时累计的字符数 */
	private int lineWidth;
	/** 固定宽度模式下使用的排版宽度 */
	private int viewHeight;

	/**
	 * Number of link tags opened by applyFormat and not yet closed by a later "lk" piece in
	 * applyFormats; reset to 0 before every full parse.
	 */
	private int linkDepth;

	/** 用于标记当前被鼠标拾取的行 */
	private LayoutNode hoveredLine;

	/**
	 * 1 while hoveredLine is a node whose group is enabled, 0 otherwise; press, release and hover
	 * handling act only on 1.
	 */
	private byte hoverState;
	/** 被处理的内容 */
	private String hoverText;

	/** 当前选择的行 */
	private LayoutNode selectedLine;
	/**
	 * Result of the last key-release navigation, which isHeld returns for the same navigation
	 * keys.
	 */
	private boolean handled;

	private ArrayBackedList listeners;

	/**
	 * Row counter used by layoutLine; each node gets its current value as label index.
	 */
	private short rowCount;
	/**
	 * Animation players in the order loadAnimation handed them out, with null for failed loads so
	 * positions stay aligned with animationIndex.
	 */
	private ArrayBackedList animationPool;
	public boolean visible;
	/** 无论何时都绘制，默认只绘制可视区域 */
	private boolean alwaysDraw;

	/**
	 * Set by onMove when the pointer reaches a new grouped label in an active view; onHover then
	 * consumes it instead of calling notifyOut.
	 */
	private boolean dragging;

	/**
	 * Count of loadAnimation calls in the current parse; reset to 0 before each full reparse so
	 * the same tags map to the same pool slots.
	 */
	private int animationIndex;

	/**
	 * When true, updateBounds measures against viewHeight instead of the engine screen width.
	 */
	protected boolean fixedWidth = false;
	/** 下面是选定作为渲染的一些内容 */
	private int selectionStart = -1, selectionEnd = -1;
	private boolean renderSelection = true;
	/**
	 * When true, setSelectedLine moves the selection band to the selected node's vertical span.
	 */
	private boolean trackSelection = true;
	/**
	 * With wrapSelection, moveSelection restarts from the other end when it runs out of selectable
	 * nodes.
	 */
	private boolean wrapSelection;
	/**
	 * Vertical placement inside a row used by layoutLine: 3 aligns tops, 4 aligns bottoms, any
	 * other value centers.
	 */
	private int alignment = 0;
	/** 关闭后不再按资源编号加载图片 */
	private boolean allowImagesFlag = true;
	/** 关闭后不再按资源编号加载动画 */
	private boolean allowImageLoadingFlag = true;
	/** 为真时使用库中动画的副本 */
	private boolean allowAnimationsFlag = true;
	/** 选区的渲染支持，默认为空 */
	TiledSprite renderer = null;

	/** 本实例注册的图片库 */
	private ArrayBackedList imageCache = new ArrayBackedList(1);
	/** 本实例的动画库 */
	private ArrayBackedList animationCache = new ArrayBackedList(1);
	private Translator textFilter = defaultTextFilter;
	/**
	 * Must be true for loadAnimation to resolve anything; the constructor sets it.
	 */
	private boolean cacheDisabled;
	/**
	 * Must be true for loadImage to resolve anything; the constructor sets it.
	 */
	private boolean imageCacheFlag;

	public FormatView() {
		super();

		setBlocksInput(false);
		// Input is capped at 64 * 1024 = 65536 characters.
		maxLength = 64 * 1024;
		animationPool = new ArrayBackedList();
		wrapSelection = false;
		setEditable(false);
		super.setActive(true);
		setComponentId(2);

		font = defaultStyle2;
		foregroundColors = new int[4];
		// Enables the pooled path in loadAnimation; with it false every animation lookup yields
		// null.
		cacheDisabled = true;
		imageCacheFlag = true;

		// 设置默认的监听器
		if (defaultListener != null) {
			addListener(defaultListener);
		}
	}

	/**
	 * 在静态库中注册动画，格式中以负数编号引用
	 * 
	 * @return 负数编号
	 */
	public static int registerStaticAnimation(AnimPlayer animation) {
		// The first registration returns -1, the second -2. Markup needs a one-character prefix
		// such as "s-1", because an unprefixed "-1" parses as a number and goes to the resource
		// manager instead.
		staticAnimations.addLast(animation);
		return -staticAnimations.size();
	}

	/**
	 * 在静态库中注册图片，格式中以负数编号引用
	 * 
	 * @return 负数编号
	 */
	public static int registerStaticImage(GameImage image) {
		// Same numbering as registerStaticAnimation, counted in its own sequence.
		staticImages.addLast(image);
		return -staticImages.size();
	}

	/**
	 * Fills head from the first piece of a '#' segment. A leading tag sets colors or lines, sets a
	 * start mark, opens a link, or makes the node an image (alignment 1) or animation (alignment
	 * 2); anything else is plain text. Matching ignores case, and since "c" is tested first, any
	 * piece starting with c is taken as a color tag. An image or animation that cannot be loaded
	 * leaves the node as text holding the whole piece.
	 */
	private LayoutNode applyFormat(String formatString, LayoutNode head) {
		/*
		 * c 设置全部四种颜色，ec/fc/dc/pc 分别设置单项颜色，颜色写在 <...> 中
		 * ul/dl 添加线，bs 起始标记，lk/lkf 链接，img 图片，ani 动画
		 */
		String remainString = formatString;
		// One-slot array so parseColor can hand back the color as well as the remaining text.
		int[] colorRef = new int[1];
		LayoutNode newNode;

		String normalizedFormat = formatString.toLowerCase();
		// E.g. "c<ff8800>hi" calls parseColor("<ff8800>hi"), which yields color 0xff8800 for all
		// four slots and text "hi".
		if (normalizedFormat.startsWith("c")) {
			remainString = parseColor(formatString.substring(1), colorRef);
			newNode = head;
			LayoutNode.markTopEdgeSet(newNode);
			LayoutNode.setEdgeColor(newNode, colorRef[0]);
			LayoutNode.markBottomEdgeSet(newNode);
			LayoutNode.setHeightHint(newNode, colorRef[0]);
			LayoutNode.markLeftEdgeSet(newNode);
			LayoutNode.setMaxHeight(newNode, colorRef[0]);
			LayoutNode.markEndEdgeSet(newNode);
			LayoutNode.setEndValue(newNode, colorRef[0]);
		} else if (normalizedFormat.startsWith("ec")) {
			remainString = parseColor(formatString.substring(2), colorRef);
			newNode = head;
			LayoutNode.markTopEdgeSet(newNode);
			LayoutNode.setEdgeColor(newNode, colorRef[0]);
		} else if (normalizedFormat.startsWith("fc")) {
			remainString = parseColor(formatString.substring(2), colorRef);
			newNode = head;
			LayoutNode.markBottomEdgeSet(newNode);
			LayoutNode.setHeightHint(newNode, colorRef[0]);
		} else if (normalizedFormat.startsWith("dc")) {
			remainString = parseColor(formatString.substring(2), colorRef);
			newNode = head;
			LayoutNode.markLeftEdgeSet(newNode);
			LayoutNode.setMaxHeight(newNode, colorRef[0]);
		} else if (normalizedFormat.startsWith("pc")) {
			remainString = parseColor(formatString.substring(2), colorRef);
			newNode = head;
			LayoutNode.markEndEdgeSet(newNode);
			LayoutNode.setEndValue(newNode, colorRef[0]);
		} else if (normalizedFormat.startsWith("ul")) {
			newNode = head;
			LayoutNode.markHasTopLine(newNode);
			LayoutNode.markHasTopLineSet(newNode);
			remainString = formatString.substring(2);
		} else if (normalizedFormat.startsWith("dl")) {
			newNode = head;
			LayoutNode.markHasBottomLineSet(newNode);
			LayoutNode.markHasLeftLine(newNode);
			remainString = formatString.substring(2);
		} else if (normalizedFormat.startsWith("bs")) {
			newNode = head;
			LayoutNode.setStartMarkValue(newNode, true);
			LayoutNode.markHasStartFlag(newNode);
			remainString = formatString.substring(2);
		} else if (normalizedFormat.startsWith("lk")) {
			String linkContent;
			if (normalizedFormat.startsWith("lkf")) {
				linkContent = formatString.substring(3);
				LayoutNode.setEdgeSet(head, true);
			} else {
				linkContent = formatString.substring(2);
				LayoutNode.setEdgeSet(head, false);
			}
			// Paired with the decrement in applyFormats when a later piece of the segment starts
			// with "lk".
			++linkDepth;
			// "lk<id>text" makes the tag content the title and the rest the shown text; without a
			// tag the title is empty and everything after "lk" is text.
			String[] linkInfo = splitTag(linkContent);
			LayoutNode.setTitle(head, linkInfo[0]);
			remainString = linkInfo[1];
			LayoutNode.markTopEdge(head);
			newNode = head;
		} else if (normalizedFormat.startsWith("img")) {
			// Tag content is id[,frame or x/y/w/h][,x/y/w/h]. E.g. "img<i0,2>" uses registered
			// image 0 with frame 2, while "img<i0,0/0/16/16>" clips a 16x16 area because the
			// second value is not an integer.
			String[] imgParams = StreamUtil.split(
					splitTag(formatString.substring(3))[0], ',');
			String imgData = imgParams[0];
			GameImage img = loadImage(imgData);
			int frame = 0;
			Rect2 clip = null;
			if (imgParams.length == 2) {
				try {
					frame = Integer.parseInt(imgParams[1]);
				} catch (Exception ex) {
					clip = parseRect(imgParams[1]);
				}
			} else if (imgParams.length > 2) {
				try {
					frame = Integer.parseInt(imgParams[1]);
				} catch (Exception ex) {
					if (Logger.instance.isDebugEnabled())
						Logger.instance.debug("图像翻转不是有效值").newLine();
				}
				clip = parseRect(imgParams[2]);
			}
			// On load failure the piece stays as plain text with its tag visible.
			if (img == null) {
				newNode = head;
				remainString = formatString;
			} else {
				newNode = head;
				LayoutNode.setSpacing(newNode, frame);
				LayoutNode.setFont(newNode, img);
				newNode.alignment = 1;
				LayoutNode.setBounds(newNode, clip);
				remainString = formatString;
			}
		} else if (normalizedFormat.startsWith("ani")) {
			// Tag content is id[,sequence][,mirrorX][,mirrorY]. The sequence may be a number or a
			// name looked up with findSequence, and each flag is true only for the word true in
			// any case.
			String paramString = splitTag(formatString.substring(3))[0];
			// 以逗号分割参数
			ArrayBackedList paramList = new ArrayBackedList();
			int start = 0;
			int pos = 0;
			for (; pos < paramString.length(); ++pos) {
				if (paramString.charAt(pos) == ',') {
					String param = paramString.substring(start, pos);
					start = pos + 1;
					paramList.addLast(param);
				}
			}
			// Adds the text after the last comma, so a tag without commas still yields one
			// parameter.
			paramList.addLast(paramString.substring(start, pos));
			String[] params = new String[paramList.size()];
			paramList.toArray(params);
			AnimPlayer anim;

			int sequenceIdx = 0;
			boolean keepFirst = false;
			boolean keepReference = false;
			anim = loadAnimation(params[0]);
			if (params.length > 1) {
				try {
					sequenceIdx = Integer.parseInt(params[1]);
				} catch (Exception ex) {
					// With no animation loaded, a non-numeric sequence becomes -1, which sends the
					// tag to the text fallback below.
					sequenceIdx = anim != null ? anim.findSequence(params[1]) : -1;
					ex.printStackTrace();
				}
			}
			if (params.length > 2) {
				try {
					keepFirst = parseBoolean(params[2]);
				} catch (Throwable ex3) {
					keepFirst = false;
				}
			}
			if (params.length > 3) {
				try {
					keepReference = parseBoolean(params[3]);
				} catch (Throwable ex1) {
					keepReference = false;
				}
			}

			if (sequenceIdx == -1 || anim == null) {
				newNode = head;
				remainString = formatString;
			} else {
				// The player is activated, mirrored and started on its sequence during the parse,
				// not when first drawn.
				anim.setActive(true);
				anim.setMirrorX(keepFirst);
				anim.setMirrorY(keepReference);
				anim.playSequence(sequenceIdx, true, true);
				newNode = head;
				LayoutNode.setRenderer(newNode, anim);
				newNode.alignment = 2;
				remainString = formatString;
			}
		} else {
			newNode = head;
			remainString = formatString;
		}
		// Records whether the piece ends in the newline that parseMarkup keeps; when
		// getSelectedFlag then reports true, the last character is cut from the shown text.
		LayoutNode.setRootFlag(newNode, remainString.endsWith("\n"));
		if (LayoutNode.getSelectedFlag(newNode))
			newNode.text = remainString.substring(0,
					remainString.length() - 1);
		else
			newNode.text = remainString;
		// The label keeps the raw piece prefixed with '#', so a split in layoutLine can cut it at
		// the displayed suffix.
		LayoutNode.setLabelText(newNode, "" + '#' + formatString);
		return newNode;
	}

	/**
	 * Turns one '#' segment into nodes chained after effectiveHead and returns the last one, so
	 * the next segment continues the chain; an empty segment returns effectiveHead unchanged. Only
	 * the first piece gets a full tag through applyFormat. Later pieces starting with a tag name
	 * only call a setter on the node from getParentNode: "#c<red>hot~c cold" makes "hot" red, and
	 * the "c" before " cold" sets four flags on that node, leaving text " cold".
	 */
	private LayoutNode applyFormats(String[] formatArrays,
			Boolean[] newLineFlags, LayoutNode effectiveHead) {
		if (formatArrays.length == 0)
			return effectiveHead;
		String remainString;
		LayoutNode newNode2 = effectiveHead.addSibling();
		LayoutNode newNode = applyFormat(formatArrays[0], newNode2);
		LayoutNode head2 = newNode;
		for (int i = 1; i < formatArrays.length; ++i) {
			String formatString = formatArrays[i];
			head2 = head2.addSibling();
			newNode = head2;
			// True when this piece followed a newline rather than a '~' in parseMarkup; see the
			// flag shift there.
			boolean saveMarker = newLineFlags[i].booleanValue();
			String normalizedFormat = formatString.toLowerCase();
			if (normalizedFormat.startsWith("c")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setRightLineFlag(
							LayoutNode.getParentNode(newNode), true);
					LayoutNode.setEnabledFlag(
							LayoutNode.getParentNode(newNode), true);
					LayoutNode.setMidLineFlag(
							LayoutNode.getParentNode(newNode), true);
					LayoutNode.setEndEdgeFlag(
							LayoutNode.getParentNode(newNode), true);
				}
				remainString = formatString.substring(1);
			} else if (normalizedFormat.startsWith("ec")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setRightLineFlag(
							LayoutNode.getParentNode(newNode), true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("fc")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setEnabledFlag(
							LayoutNode.getParentNode(newNode), true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("dc")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setMidLineFlag(LayoutNode.getParentNode(newNode),
							true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("pc")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setEndEdgeFlag(LayoutNode.getParentNode(newNode),
							true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("ul")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setTopLineSet(LayoutNode.getParentNode(newNode),
							true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("dl")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode.setBottomLineSet(
							LayoutNode.getParentNode(newNode), true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("bs")) {
				if (LayoutNode.getParentNode(newNode) != null) {
					LayoutNode
							.setStartFlag(LayoutNode.getParentNode(newNode), true);
				}
				remainString = formatString.substring(2);
			} else if (normalizedFormat.startsWith("lk")) {
				remainString = formatString.substring(2);
				// A closing "lk" marks its node only while a link is open; linkDepth is
				// decremented either way and can go below zero.
				if (linkDepth > 0) {
					if (LayoutNode.getParentNode(newNode) != null) {
						LayoutNode.setSelectedFlag(
								LayoutNode.getParentNode(newNode), true);
					}
				}
				--linkDepth;
			} else
				remainString = formatString;
			LayoutNode.setRootFlag(newNode, remainString.endsWith("\n"));
			if (LayoutNode.getSelectedFlag(newNode))
				newNode.text = remainString.substring(0,
						remainString.length() - 1);
			else
				newNode.text = remainString;
			// Pieces after a '~' get a '~' prefix in their label; pieces after a newline keep the
			// raw text.
			LayoutNode.setLabelText(newNode, (saveMarker ? "" : "" + '~')
					+ formatString);
		}
		effectiveHead = newNode;
		return effectiveHead;
	}

	/**
	 * Reads a "<...>" tag from the front of rawColorString, first as a name from colorNames, then
	 * as a hex number. A missing, unknown or unparsable tag falls back to getForegroundColor().
	 * The text after the tag is returned in every case.
	 */
	private String parseColor(String rawColorString, int[] colorRef) {
		/* 分割出颜色值 */
		String remainString;
		String[] colorTuple = splitTag(rawColorString);
		String colorString = colorTuple[0];
		remainString = colorTuple[1];
		if (colorString != null) {
			boolean resolved = false;
			// 先处理已知字符串
			if (colorNames != null) {
				// No break here: a later match would overwrite an earlier one, but duplicate names
				// map to equal values.
				for (int i = 0; i < colorNames.length; ++i) {
					if (colorString.equals(colorNames[i])) {
						colorRef[0] = colorValues[i];
						resolved = true;
					}
				}
			}
			if (resolved) {
				return remainString;
			}
			// 按十六进制解析颜色值
			try {
				// Radix 16 with no prefix, so "00ff00" parses to 65280.
				colorRef[0] = Integer.parseInt(colorString, 16);
				return remainString;
			} catch (Exception exc) {
				Logger.instance.debug("不是有效的颜色：").debug(colorString).newLine();
			}
		}
		colorRef[0] = getForegroundColor();
		return remainString;
	}

	/**
	 * The old node's edge mode drops to 0 and the new one gets 2, with its bounds passed to
	 * notifyChildBounds. With trackSelection, the band follows the node's vertical span, or is
	 * hidden with -1 when line is null.
	 */
	private void setSelectedLine(LayoutNode line) {
		if (selectedLine != null) {
			LayoutNode.setEdgeMode(selectedLine, (byte) 0);
		}
		selectedLine = line;
		if (selectedLine != null) {
			Rect2 lineBounds = LayoutNode.getBoundsOf(line);
			this.notifyChildBounds(lineBounds.x, lineBounds.y, lineBounds.width,
					lineBounds.height);
			LayoutNode.setEdgeMode(selectedLine, (byte) 2);
		}
		if (trackSelection) {
			if (selectedLine != null) {
				Rect2 bounds = LayoutNode.getBoundsOf(selectedLine);
				selectionStart = bounds.y;
				selectionEnd = bounds.getBottom();
			} else {
				selectionStart = selectionEnd = -1;
			}
		}
	}

	/**
	 * Lays out the chain from page within maxLineLength pixels in two passes. The first gives
	 * every node a row index, x, width and height, and splits text nodes that overflow. The second
	 * groups runs of nodes with equal getStyleFlags into rows and sets y by the alignment field.
	 * border.insetTop serves as the left start x, insetBottom as the right margin and insetLeft as
	 * the first row's y.
	 */
	private void layoutLine(LayoutNode page, int maxLineLength) {
		rowCount = 0;
		LayoutNode node = page;
		do {
			if (node == null)
				break;
			int targetX = border.insetTop;
			int targetWidth = 0;
			int targetHeight = 0;
			// If the width left after the right margin is not positive, layout stops and the
			// remaining nodes keep their old bounds.
			int lineLength = maxLineLength - border.insetBottom; // 扣除右边距
			if (lineLength <= 0)
				break;
			LayoutNode.setLabelIndex(node, rowCount); // 使用行计数标记行号
			// node.alignment is the content kind: 0 text, 1 image, 2 animation.
			if (node.alignment == 0) {
				// 文本
				if ((node.text == null || node.text.equals(""))
						&& !LayoutNode.getSelectedFlag(node)) {
					// 空文本只占据行高
					if (LayoutNode.getParentNode(node) != null
							&& LayoutNode.getStyleFlags(node) == LayoutNode
									.getStyleFlags(LayoutNode.getParentNode(node))) {
						// An empty node continues after its parent when both share style flags; it
						// takes no width but a full font height.
						targetX = LayoutNode
								.getBoundsOf(
										LayoutNode.getParentNode(node))
								.getRight();
					} else {
						targetX = border.insetTop;
					}
					targetHeight = font.getHeight();
				} else {
					targetWidth = font.stringWidth(node.text);
					targetHeight = font.getHeight();
					// A node without a parent starts at the left inset and resets the character
					// count.
					if (LayoutNode.getParentNode(node) == null) {
						targetX = border.insetTop;
						lineWidth = 0;
					} else {
						LayoutNode parent = LayoutNode.getParentNode(node);
						if (LayoutNode.getStyleFlags(parent) == LayoutNode
								.getStyleFlags(node)) {
							targetX = LayoutNode.getBoundsOf(parent).getRight();
						} else {
							targetX = border.insetTop;
						}
					}
					// On overflow the longest prefix that fits stays and the rest moves to a new
					// sibling. E.g. with 6 px per character, lineLength 96 and targetX 70,
					// "abcdefgh" (48 px) leaves 26 px; four characters (24 px) fit, so "abcd"
					// stays and "efgh" becomes the next node.
					if (targetX + targetWidth > lineLength) {
						++rowCount;
						String textValue = node.text;
						int availableWidth = lineLength - targetX;
						int validCount = -1; // 能放入本行的字符数
						int maxCount = textValue.length();
						for (int i = 0; i < maxCount; ++i) {
							String testString = textValue.substring(0, i + 1);
							if (font.stringWidth(testString) > availableWidth)
								break;
							validCount = i + 1;
						}
						// When no character fits after earlier content, the node moves to the new
						// row at the left inset and its prefix is measured against the full inner
						// width.
						if (validCount == -1) {
							// 本行放不下任何字符时，按整行宽度重新计算
							LayoutNode.setLabelIndex(node, rowCount); // 使用行计数标记行号
							int fullLength = maxLineLength - border.insetTop
									- border.insetBottom;
							for (int i = 0; i < maxCount; ++i) {
								String testString = textValue
										.substring(0, i + 1);
								if (font.stringWidth(testString) > fullLength)
									break;
								validCount = i + 1;
							}
							targetX = border.insetTop;
						}
						if (validCount != -1) {
							String preText = textValue.substring(0, validCount);
							String postText = textValue.substring(validCount);
							targetWidth = font.stringWidth(preText);
							LayoutNode originalNext = LayoutNode
									.getSiblingNode(node);
							// The suffix node is linked between node and its old next sibling. The
							// flags are copied to it and then cleared on node, so they apply after
							// the split text.
							LayoutNode newNode2 = node.addSibling();
							// 拆分结点，后半段移到新结点并继承格式
							LayoutNode.setRightLineFlag(newNode2,
									LayoutNode.hasRightLine(node));
							LayoutNode.setMidLineFlag(newNode2,
									LayoutNode.hasMidLine(node));
							LayoutNode.setEndEdgeFlag(newNode2,
									LayoutNode.isEndEdge(node));
							LayoutNode.setEnabledFlag(newNode2,
									LayoutNode.hasBottomLine(node));
							LayoutNode.setBottomLineSet(newNode2,
									LayoutNode.hasLeftLineFlag(node));
							LayoutNode.setTopLineSet(newNode2,
									LayoutNode.hasTopLineFlag(node));
							LayoutNode.setSelectedFlag(newNode2,
									LayoutNode.isExpanded(node));
							LayoutNode.setRootFlag(newNode2,
									LayoutNode.getSelectedFlag(node));
							LayoutNode.setStartMarkValue(newNode2,
									LayoutNode.getStartMarkValue(node));
							LayoutNode.setStartFlag(node, false);
							LayoutNode.setRightLineFlag(node, false);
							LayoutNode.setMidLineFlag(node, false);
							LayoutNode.setEndEdgeFlag(node, false);
							LayoutNode.setEnabledFlag(node, false);
							LayoutNode.setBottomLineSet(node, false);
							LayoutNode.setTopLineSet(node, false);
							LayoutNode.setSelectedFlag(node, false);
							LayoutNode.setSiblingNode(newNode2, originalNext);
							if (originalNext != null) {
								LayoutNode.setParentNode(originalNext, newNode2);
							}
							newNode2.text = postText;
							LayoutNode.setLabelIndex(newNode2, rowCount);
							node.text = preText;
							// The label is cut at the last occurrence of the suffix: the prefix
							// node keeps the label up to the split and the suffix node gets the
							// rest.
							int startPos = StreamUtil.lastIndexOf(
									LayoutNode.getLabelText(node), postText);
							String tupplePost = LayoutNode.getLabelText(node)
									.substring(startPos);
							LayoutNode.setLabelText(node, LayoutNode
									.getLabelText(node).substring(0, startPos));
							LayoutNode.setLabelText(newNode2, tupplePost);
						}
					} else if (LayoutNode.getSelectedFlag(node)) {
						++rowCount; // 以换行符结尾时换到下一行
					}
					// Running count of laid-out characters, which getTextLength reports.
					lineWidth += node.text.length();
				}
			} else {
				if (node.alignment == 1 || node.alignment == 2) {
					if (node.alignment == 1) {
						// 图片显示
						if (LayoutNode.getRendererBounds(node) != null) {
							targetWidth = LayoutNode.getRendererBounds(node).width;
							targetHeight = LayoutNode.getRendererBounds(node).height;
						} else {
							targetWidth = LayoutNode.getFontOf(node).getHeight();
							targetHeight = LayoutNode.getFontOf(node).getWidth();
						}
					} else if (node.alignment == 2) {
						// 动画
						targetWidth = LayoutNode.getRendererOf(node).getBoundsRight();
						targetHeight = LayoutNode.getRendererOf(node).getBoundsBottom();
					}
					if (LayoutNode.getParentNode(node) == null) {
						targetX = border.insetTop;
						lineWidth = 0;
					} else {
						LayoutNode parent = LayoutNode.getParentNode(node);
						if (LayoutNode.getStyleFlags(parent) == LayoutNode
								.getStyleFlags(node)) {
							targetX = LayoutNode.getBoundsOf(parent).getRight();
						} else {
							targetX = border.insetTop;
						}
						// An image or animation counts as one character and wraps as a whole to
						// the next row at the left inset.
						++lineWidth;
						if (targetX + targetWidth > lineLength) {
							++rowCount;
							LayoutNode.setLabelIndex(node, rowCount); // 使用行计数标记行号
							targetX = border.insetTop;
						}
					}
				} else {
					if (Logger.instance.isErrorEnabled())
						Logger.instance.error("不支持的格式：").error(node.alignment)
								.newLine();
				}
			}
			// 放置这个内容在适当的位置
			Rect2 relactor = LayoutNode.getBoundsOf(node);
			// Every node is placed at y 0 here; the second pass sets y.
			relactor.set(targetX, 0, targetWidth, targetHeight);
			node = LayoutNode.getSiblingNode(node);
		} while (true);
		// 按行号分组，逐行设置纵向位置
		LayoutNode.getStyleFlags(page);
		LayoutNode tail = null;
		// currY starts at border.insetLeft and grows by each row's height.
		int currY = border.insetLeft;
		LayoutNode lineHead = page;
		while (true) {
			short flag = LayoutNode.getStyleFlags(lineHead);
			int tupleHeight = 0; // 行高度
			LayoutNode scan = lineHead;
			boolean lastLine;
			// Scans forward while the style flags equal flag, taking the tallest node as the row
			// height and ending the row at tail.
			while (true) {
				if (scan == null) {
					lastLine = false;
					break;
				}
				int nodeHeight = LayoutNode.getBoundsOf(scan).height;
				if (tupleHeight <= nodeHeight)
					tupleHeight = nodeHeight;
				LayoutNode nextNode = LayoutNode.getSiblingNode(scan);
				if (nextNode == null) {
					lastLine = true;
					tail = scan;
					break;
				}
				if (LayoutNode.getStyleFlags(nextNode) != flag) {
					tail = scan;
					lastLine = false;
					break;
				}
				tail = scan;
				scan = nextNode;
			}
			if (alignment == 3) {
				// 上对齐
				for (; lineHead != null; lineHead = LayoutNode
						.getSiblingNode(lineHead)) {
					LayoutNode.getBoundsOf(lineHead).y = currY;
					if (lineHead == tail)
						break;
				}
			} else if (alignment == 4) {
				// 下对齐
				for (; lineHead != null; lineHead = LayoutNode
						.getSiblingNode(lineHead)) {
					LayoutNode.getBoundsOf(lineHead).y = currY + tupleHeight
							- LayoutNode.getBoundsOf(lineHead).height;
					if (lineHead == tail)
						break;
				}
			} else {
				// 上下居中
				for (; lineHead != null; lineHead = LayoutNode
						.getSiblingNode(lineHead)) {
					// Centered: with row height 20 and a 12 px node, (20 - 12) >> 1 = 4 puts the
					// node 4 px below the row top; the subtraction binds before the shift.
					LayoutNode.getBoundsOf(lineHead).y = (tupleHeight - LayoutNode
							.getBoundsOf(lineHead).height >> 1)
							+ currY;
					if (lineHead == tail)
						break;
				}
			}
			// Stops after the row that ended at the last node.
			if (lastLine)
				return;
			lineHead = LayoutNode.getSiblingNode(tail);
			currY = tupleHeight + currY;
		}
	}

	/**
	 * Passes x, y and text to each listener's drawPressed; there are no listeners until
	 * addListener runs.
	 */
	private void notifyHover(int x, int y, String text) {
		if (listeners != null) {
			for (int i = 0, last = listeners.size(); i < last; ++i)
				((PaintListener) listeners.get(i)).drawPressed(this, x, y,
						text);
		}
	}

	/**
	 * Same loop as notifyHover, calling drawDisabled.
	 */
	private void notifyOut(int x, int y, String text) {
		if (listeners != null) {
			for (int i = 0, last = listeners.size(); i < last; ++i)
				((PaintListener) listeners.get(i)).drawDisabled(this, x, y,
						text);
		}
	}

	/**
	 * Same loop as notifyHover, calling drawHover.
	 */
	private void notifyPress(int x, int y, String text) {
		if (listeners != null) {
			for (int i = 0, last = listeners.size(); i < last; ++i)
				((PaintListener) listeners.get(i)).drawHover(this, x, y,
						text);
		}
	}

	/**
	 * 设置默认的文本过滤器
	 */
	public static void setTextFilter(Translator filter) {
		defaultTextFilter = filter;
	}

	/**
	 * Splits input into '#' segments and each segment into pieces at '~' and newline. The result
	 * alternates String[] pieces with Boolean[] flags, so callers step by 2. A backslash before
	 * '#' (first pass) or '~' (second pass) yields the bare character; before any other character
	 * the backslash is kept. Empty segments and empty pieces before a '~' are dropped.
	 */
	private static Object[][] parseMarkup(String input) {
		/*
		 * 类似:#aa#bb~cc~dd#ee~ffg"\n"这样的序列 字符#和~只能使用反斜杠转义
		 */
		StringBuffer inputBuffer = new StringBuffer(input);
		int inputLen = inputBuffer.length();
		ArrayBackedList formatList = new ArrayBackedList();
		StringBuffer lastBuffer = new StringBuffer();
		boolean escapeFlag = false;
		for (int i = 0; i < inputLen; ++i) {
			char ch = inputBuffer.charAt(i);
			if (ch == '\\') {
				escapeFlag = true;
			} else {
				if (escapeFlag) {
					if (ch != '#') {
						// 只有 # 的转义会去掉反斜杠
						lastBuffer.append('\\');
					}
					lastBuffer.append(ch);
				} else if (ch == '#') {
					// 以 # 分段
					String prefixString = lastBuffer.toString();
					if (prefixString.length() > 0) {
						formatList.addLast(prefixString);
						lastBuffer = new StringBuffer();
					}
				} else
					lastBuffer.append(ch);
				escapeFlag = false;
			}
		}
		if (lastBuffer.length() > 0)
			formatList.addLast(lastBuffer.toString());
		Object[] formats = formatList.toArray(); // 全标签
		formatList.clear();
		lastBuffer = new StringBuffer();
		for (int i = 0; i < formats.length; ++i) {
			String format = (String) formats[i];
			StringBuffer formatBuffer = new StringBuffer(format);
			int formatLen = formatBuffer.length();
			// 每段再以 ~ 和换行符分割，反斜杠用于转义
			ArrayBackedList tupleList = new ArrayBackedList();
			ArrayBackedList tupleFlag = new ArrayBackedList();
			for (int j = 0; j < formatLen; ++j) {
				char ch = formatBuffer.charAt(j);
				if (ch == '\\') {
					escapeFlag = true;
				} else {
					if (escapeFlag) {
						if (ch != '~') {
							lastBuffer.append('\\');
						}
						lastBuffer.append(ch);
					} else if (ch == '\n') {
						// force call new line
						lastBuffer.append(ch);
						tupleList.addLast(lastBuffer.toString());
						lastBuffer = new StringBuffer();
						tupleFlag.addLast(new Boolean(true));
					} else if (ch == '~') {
						// 直接分割,并马上加入
						String prefixString = lastBuffer.toString();
						if (prefixString.length() > 0) {
							tupleList.addLast(prefixString);
							lastBuffer = new StringBuffer();
							tupleFlag.addLast(new Boolean(false));
						}
					} else
						lastBuffer.append(ch);
					escapeFlag = false;
				}
			}
			if (lastBuffer.length() > 0) {
				tupleList.addLast(lastBuffer.toString());
				lastBuffer = new StringBuffer();
			}
			// The shift makes flag i describe the delimiter before piece i. E.g. "ab~cd\nef" gives
			// pieces ab, cd\n, ef with flags false, false, true: cd follows a '~' and ef a
			// newline. A segment ending in a delimiter gets one more flag than pieces, which
			// applyFormats never reads.
			tupleFlag.insert(0, new Boolean(false));
			formatList.addLast(tupleList.toArray(new String[tupleList.size()]));
			formatList.addLast(tupleFlag.toArray(new Boolean[tupleFlag.size()]));
		}
		return (Object[][]) formatList.toArray(new Object[formatList.size()][]);
	}

	/**
	 * Anything but the word true, in any case, gives false.
	 */
	private static boolean parseBoolean(String booleanString) {
		booleanString = booleanString.toLowerCase();
		return booleanString.equals("true");
	}

	/**
	 * Parses "x/y/w/h", e.g. "0/0/16/16"; any missing or non-numeric part gives null.
	 */
	private static Rect2 parseRect(String rectTuple) {
		Rect2 ret;
		try {
			ret = new Rect2();
			String[] dims = StreamUtil.split(rectTuple, '/');
			ret.x = Integer.parseInt(dims[0]);
			ret.y = Integer.parseInt(dims[1]);
			ret.width = Integer.parseInt(dims[2]);
			ret.height = Integer.parseInt(dims[3]);
		} catch (Exception ex) {
			if (Logger.instance.isDebugEnabled())
				Logger.instance.debug("NOT Ex:").debug(ex.getClass())
						.debug(":").debug(ex.getMessage()).newLine();
			ret = null;
		}
		return ret;
	}

	private boolean hasFlag(int k) {
		return (flags & k) != 0;
	}

	/**
	 * Resolves an animation id and records the result in animationPool. If the pool already holds
	 * an entry at the current counter position, that entry is returned, so repeated parses of the
	 * same text reuse earlier players. A numeric id is read from a resource stream unless that
	 * loading is turned off. Otherwise the first character is dropped and the rest indexes
	 * animationCache (0 and up) or staticAnimations (-1 is entry 0). With allowAnimationsFlag each
	 * use gets a copy of the library player.
	 */
	private AnimPlayer loadAnimation(String animId) {
		if (cacheDisabled) {
			++animationIndex;
			// 已加载过的直接复用
			if (animationPool.size() >= animationIndex)
				return (AnimPlayer) animationPool
						.get(animationIndex - 1);
			AnimPlayer anim;
			try {
				// 数字按资源编号加载
				int imageId = Integer.parseInt(animId);
				if (allowImageLoadingFlag) {
					InputStream in = ResourceManager.getInstance()
							.getResourceStream(imageId);
					try {
						anim = AnimPlayer.fromStream(in);
					} catch (Exception decodeEx) {
						anim = null;
					} finally {
						in.close();
					}
					// A stream that fails to decode still stores null, keeping later pool
					// positions aligned.
					animationPool.addLast(anim);
					return anim;
				}
			} catch (Exception exception1) {
				// 去掉前缀后按库索引处理
				String xn = animId.substring(1);
				try {
					int id = Integer.parseInt(xn);
					if (id >= 0) {
						// 正数为本实例的动画库索引
						if (id < animationCache.size()) {
							anim = (AnimPlayer) animationCache.get(id);
							if (allowAnimationsFlag) {
								anim = anim.copy();
							}
							animationPool.addLast(anim);
							return anim;
						}
					} else {
						// 负数为静态库索引
						int index = -id - 1;
						if (index < staticAnimations.size()) {
							anim = (AnimPlayer) staticAnimations
									.get(index);
							if (allowAnimationsFlag) {
								anim = anim.copy();
							}
							animationPool.addLast(anim);
							return anim;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Each failed lookup on this path also stores null, so positions stay aligned.
		animationPool.addLast(null);
		return null;
	}

	/**
	 * A plain number goes to the resource manager, or gives null if allowImagesFlag is off.
	 * Otherwise the first character is dropped and the rest indexes imageCache from 0 or
	 * staticImages from -1. Unlike loadAnimation, nothing is pooled per parse.
	 */
	private GameImage loadImage(String text) {
		if (!imageCacheFlag)
			return null;
		// 数字按资源编号加载
		try {
			int imageID = Integer.parseInt(text);
			if (!allowImagesFlag)
				return null;
			return ResourceManager.getInstance().getImage(imageID);
		} catch (Exception ex) {
			// 去掉前缀后按库索引处理
			String xn = text.substring(1);
			try {
				int id = Integer.parseInt(xn);
				if (id >= 0) {
					// 正数为本实例的图片库索引
					if (id < imageCache.size()) {
						return (GameImage) imageCache.get(id);
					}
				} else {
					// 负数为静态库索引
					int index = -id - 1;
					if (index < staticImages.size()) {
						return (GameImage) staticImages.get(index);
					}
				}
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Splits a leading "<...>" off content, so "<red>hi" gives {"red", "hi"}. Without a leading
	 * '<' or a closing '>', the tag part is empty and the whole content is the rest.
	 */
	private static String[] splitTag(String content) {
		String[] tuple = new String[] { "", content };
		tuple[1] = content;
		int contentLen = content.length();
		if (contentLen > 0 && content.charAt(0) == '<') {
			for (int i = 1; i < contentLen; ++i) {
				if (content.charAt(i) == '>') {
					String prefixString = content.substring(1, i);
					String contentString = content.substring(i + 1);
					tuple[0] = prefixString;
					tuple[1] = contentString;
					break;
				}
			}
		}
		return tuple;
	}

	/**
	 * Moves selectedLine to the next node for which hasAncestorOfGroup is true, stepping with
	 * previousGroupNode when lastNode is true and nextGroupNode otherwise. With no selection the
	 * walk starts at lines (true) or the last sibling (false); that start node is skipped because
	 * the first step comes before the check. With wrapSelection and no hit, the search restarts
	 * from the same start node and tests it too. Returns whether a node was selected.
	 */
	private boolean moveSelection(boolean lastNode) {
		if (lines == null)
			return false;
		LayoutNode p = selectedLine;
		if (p == null) {
			if (lastNode)
				p = lines;
			else {
				p = lines;
				while (LayoutNode.getSiblingNode(p) != null) {
					p = LayoutNode.getSiblingNode(p);
				}
			}
		}
		if (lastNode)
			p = p.previousGroupNode();
		else
			p = p.nextGroupNode();
		do {
			if (p == null)
				break;
			if (p.hasAncestorOfGroup())
				break;
			if (lastNode)
				p = p.previousGroupNode();
			else
				p = p.nextGroupNode();
		} while (true);
		if (p != null) {
			setSelectedLine(p);
			return true;
		}
		if (wrapSelection) {
			// 到达末端时从另一端重新查找
			if (lastNode)
				p = lines;
			else {
				p = lines;
				while (LayoutNode.getSiblingNode(p) != null) {
					p = LayoutNode.getSiblingNode(p);
				}
			}
			do {
				if (p == null)
					break;
				if (p.hasAncestorOfGroup())
					break;
				if (lastNode)
					p = p.previousGroupNode();
				else
					p = p.nextGroupNode();
			} while (true);
			if (p != null) {
				setSelectedLine(p);
				return true;
			}
		}
		return false;
	}

	@Override
	protected final void initComponent() {
		super.initComponent();
		// Starts with the selection band hidden.
		setSelection(-1, -1);
	}

	/**
	 * Sets the selection band from start to end (pixel rows inside the padding); -1, -1 hides it.
	 */
	public final void setSelection(int start, int end) {
		selectionStart = start;
		selectionEnd = end;
		repaint();
	}

	/**
	 * With wrapSelection, key navigation past the last selectable line starts again at the first.
	 */
	public final void setWrapSelection(boolean wrap) {
		wrapSelection = wrap;
	}

	@Override
	public final void setMaxWidth(int v) {
		// Stores the wrap width that updateBounds uses when fixedWidth is on; bounds are
		// recomputed at once only in that mode.
		viewHeight = v;
		if (fixedWidth && text != null)
			updateBounds(text);
	}

	public final void addListener(PaintListener l) {
		// Null is ignored; the list is created on first use and duplicates are kept, so a listener
		// added twice is called twice.
		if (l != null) {
			if (listeners == null)
				listeners = new ArrayBackedList(1);
			listeners.addLast(l);
		}
	}

	@Override
	public final void paintChild(Component2 p, GraphicsContext g) {
		// The font is swapped in and restored at the end so node drawing measures with this view's
		// font.
		TextFont oldFont = g.setFont(font);
		LayoutNode node = lines;
		Rect2 r = getAbsoluteBounds(defaultTextFactory);
		// -1 hides the band. It spans the inner width between the horizontal insets and is shifted
		// by insetLeft, the same y origin layoutLine uses.
		if (selectionStart != -1) {
			int selectionY = selectionStart + border.insetLeft;
			int selectionWidth = getWidth() - border.insetTop - border.insetBottom;
			int selectionHeight = selectionEnd - selectionStart;
			if (renderer == null) {
				if (primaryPainter != null)
					primaryPainter.paintFill(g, border.insetTop, selectionY,
							selectionWidth, selectionHeight);
				if (secondaryPainter != null) {
					secondaryPainter.paintBorder(g, border.insetTop, selectionY, selectionWidth, selectionHeight);
				}
			} else {
				renderer.draw(g, border.insetTop, selectionY, selectionWidth, selectionHeight, renderSelection);
			}
		}
		while (node != null) {
			// Unless alwaysDraw is set, only nodes whose bounds meet the view's absolute bounds
			// are drawn.
			if (alwaysDraw || r.intersects(LayoutNode.getBoundsOf(node)))
				node.draw(g, this);
			node = LayoutNode.getSiblingNode(node);
		}
		if (active)
			this.onPostPaint(g);
		g.setFont(oldFont);
	}

	@Override
	public final void setWordWrap(boolean fixedWidth) {
		if (fixedWidth != this.fixedWidth) {
			this.fixedWidth = fixedWidth;
			if (text != null)
				updateBounds(text);
		}
	}

	@Override
	public final boolean isPressed(byte keyCode) {
		// While active, keys go to the text field; otherwise 19 and 16 move the selection and 15
		// reports the selected node through notifyPress.
		if (active)
			return super.isPressed(keyCode);
		if (keyCode == 19) {
			return moveSelection(true);
		} else if (keyCode == 16) {
			return moveSelection(false);
		} else if (keyCode == 15 && selectedLine != null) {
			this
					.notifyPress(LayoutNode.getBoundsOf(selectedLine).x,
							LayoutNode.getBoundsOf(selectedLine).y, selectedLine
									.getLabel());
			return true;
		}
		return false;
	}

	@Override
	public final boolean processKeys(KeyState state, int event) {
		return super.processKeys(state, event);
	}

	@Override
	public final boolean onPress(int x, int y) {
		// Reports the hovered label to drawNormal only when bit 2 of flags is set and onMove left
		// an enabled node under the pointer.
		if (hasFlag(2)) {
			if (hoveredLine != null && hoverState == 1) {
				String hoverString = hoverText;
				if (listeners != null) {
					for (int i = 0, last = listeners.size(); i < last; ++i)
						((PaintListener) listeners.get(i)).drawNormal(this, x,
								y, hoverString);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 注册一个图片到本实例的图片库
	 * 
	 * @return image id for render.
	 */
	public final int registerImage(GameImage image) {
		// Returns the 0-based index before adding, so the first image is 0, referenced in markup
		// with a one-character prefix such as "i0".
		int currentId = imageCache.size();
		imageCache.addLast(image);
		return currentId;
	}

	public final void setAlignment(int mode) {
		// Reparses at once, because alignment is applied only during layout.
		alignment = mode;
		applyText(text);
	}

	@Override
	protected final void applyText(String text) {
		// Rebuilds the node chain from text and lays it out at the component width. linkDepth and
		// animationIndex are reset so link nesting starts fresh and animation tags reuse pool
		// slots from 0. Any exception while parsing or laying out falls back to the plain text
		// field rendering of the raw string.
		this.text = text;
		rowCount = 0;
		final String formatString = text;
		try {
			Object[][] arrays = parseMarkup(formatString);
			linkDepth = 0;
			animationIndex = 0;
			LayoutNode pNode = lines = new LayoutNode(this);
			for (int i = 0; i < arrays.length; i += 2) {
				String[] formatArrays = (String[]) arrays[i];
				Boolean[] newLineFlags = (Boolean[]) arrays[i + 1];
				pNode = applyFormats(formatArrays, newLineFlags, pNode);
			}
			layoutLine(lines, width);
		} catch (Exception ex) {
			// 出现错误就渲染出原始字符串
			super.applyText(text);
		}
	}

	@Override
	public final boolean isReleased(byte keyCode) {
		// Stores the navigation result in handled for isHeld; on 15 it reports through notifyHover
		// and sets edge mode 3, which isHeld puts back to 2.
		if (active)
			return super.isReleased(keyCode);
		if (keyCode == 19) {
			handled = moveSelection(true);
			return handled;
		} else if (keyCode == 16) {
			handled = moveSelection(false);
			return handled;
		} else if (keyCode == 15 && selectedLine != null) {
			this
					.notifyHover(LayoutNode.getBoundsOf(selectedLine).x,
							LayoutNode.getBoundsOf(selectedLine).y, selectedLine
									.getLabel());
			if (selectedLine != null) {
				LayoutNode.setEdgeMode(selectedLine, (byte) 3);
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean onRelease(int x, int y) {
		// Reports the hovered label through notifyPress when onMove left an enabled node under the
		// pointer.
		if (hoveredLine != null && hoverState == 1) {
			notifyPress(x, y, hoverText);
			return true;
		}
		return false;
	}

	@Override
	protected final void placeCursor() {
		// Sums node text lengths until cursorPos falls inside a node. E.g. with "abc" then "defg"
		// and cursorPos 5, the second node holds it with prefix "de": cursorX is the width of "de"
		// plus that node's x and cursorOffset, and cursorY is its y. If cursorPos lies past all
		// text, the cursor stays unchanged.
		LayoutNode an = lines;
		int currentPos = 0;
		while (an != null) {
			if (an.text != null) {
				int halfResult = an.text.length();
				if (currentPos + halfResult >= cursorPos) {
					// 找到光标所在的段，计算光标坐标
					int prefixLength = cursorPos - currentPos;
					String prefixText = an.text.substring(0, prefixLength);
					cursorX = (short) ((font.stringWidth(prefixText))
							+ LayoutNode.getBoundsOf(an).x + cursorOffset);
					cursorY = (short) LayoutNode.getBoundsOf(an).y;
					break;
				} else
					currentPos += halfResult;
			}
			an = LayoutNode.getSiblingNode(an);
		}
	}

	@Override
	public final void show(Component2 parent) {
		super.show(parent);
	}

	@Override
	public synchronized final void setText(String text) {
		// The filter runs before anything is stored, so the raw text never reaches the layout.
		if (textFilter != null)
			text = textFilter.translate(text);
		// Stops and drops every pooled animation so the new text loads its own players from slot
		// 0.
		if (animationPool != null) {
			for (int i = 0, last = animationPool.size(); i < last; ++i) {
				AnimPlayer anim = (AnimPlayer) animationPool
						.get(i);
				if (anim != null)
					anim.setActive(false);
			}
			animationPool.clear();
			animationPool.trimToSize();
		}
		super.setText(text);
		repaintWith(22111);
		selectedLine = null;
	}

	@Override
	public final boolean isHeld(byte keyCode) {
		// For 19 and 16 it repeats the last release result; on 15 it reports through notifyOut and
		// resets edge mode to 2.
		if (active)
			return super.isHeld(keyCode);
		if (keyCode == 19) {
			return handled;
		} else if (keyCode == 16) {
			return handled;
		} else if (keyCode == 15 && selectedLine != null) {
			this
					.notifyOut(LayoutNode.getBoundsOf(selectedLine).x,
							LayoutNode.getBoundsOf(selectedLine).y, selectedLine
									.getLabel());
			if (selectedLine != null) {
				LayoutNode.setEdgeMode(selectedLine, (byte) 2);
			}
			return true;
		}
		return false;
	}

	@Override
	public final boolean onMove(int x, int y) {
		// Finds the node under the pointer. Failing a direct hit, it uses the last enabled node
		// whose vertical span holds y, with the top excluded and the bottom included. An enabled
		// hit gets edge mode 3 and becomes hoveredLine with its label as hoverText. Listeners are
		// not notified when the node belongs to a group, the view is active and the label changed;
		// dragging is set instead. Otherwise hover state is cleared, and if the base class did not
		// consume the move, X_MOVED tells the next onHover to skip.
		boolean consumed = super.onMove(x, y);
		LayoutNode currentNode = lines;
		LayoutNode sNode = null;
		hoverState = 0;
		while (true) {
			// 遍历每一个结点，查找是否有交点
			if (currentNode == null) {
				// 没有直接命中时使用同一行上的可用结点
				currentNode = sNode;
				break;
			}
			if (y > LayoutNode.getBoundsOf(currentNode).y
					&& y <= LayoutNode
							.getBoundsOf(currentNode).getBottom()
					&& currentNode.isGroupEnabled())
				sNode = currentNode;
			if (LayoutNode.getBoundsOf(currentNode).contains(x, y)) {
				break;
			}
			currentNode = LayoutNode.getSiblingNode(currentNode);
		}
		if (currentNode != null) {
			hoveredLine = currentNode;
			if (currentNode.isGroupEnabled()) {
				// 结点可用，取得这个结点的字符串
				hoverState = 1;
				LayoutNode.setEdgeMode(currentNode, (byte) 3);
				String labelString = currentNode.getLabel();
				// != compares references, so an equal but new label string counts as changed.
				if (currentNode.hasAncestorOfGroup() && this.isActive()
						&& hoverText != labelString) {
					dragging = true;
					hoverText = labelString;
				} else {
					hoverText = labelString;
					// 发散消息
					notifyHover(x, y, hoverText);
				}
				return true;
			} else {
				hoverState = 0;
			}
		} else {
			hoveredLine = null;
			hoverState = 0;
		}
		hoverText = null;
		hoveredLine = null;
		if (!consumed) {
			flags |= X_MOVED;
			repaintWith(22112);
			consumed = true;
		}
		return consumed;
	}

	@Override
	public final void hide(Component2 g) {
		super.hide(g);
		// Clears the selection and hover text so a shown view starts without a highlight.
		setSelectedLine(null);
		hoverText = null;
	}

	@Override
	public final boolean onHover(int x, int y) {
		// Right after an unconsumed move it only clears X_MOVED. Otherwise an enabled hovered node
		// is selected when it belongs to a group and the view is active, or has its edge mode
		// reset. A pending dragging flag is consumed; failing that, notifyOut runs unless
		// ModeManager suppresses it. With no hovered node the base result is returned.
		boolean consumed = true;
		boolean consumed2 = super.onHover(x, y);
		if (hasFlag(X_MOVED)) {
			flags &= ~X_MOVED;
		} else {
			if (hoveredLine != null && hoverState == 1) {
				if (hoveredLine.hasAncestorOfGroup() && isActive()) {
					// 选中结点
					if (isFocusOwner())
						isFocusedVisible();
					setSelectedLine(hoveredLine);
				} else {
					LayoutNode.setEdgeMode(hoveredLine, (byte) 0);
				}
				if (dragging) {
					dragging = false;
					if (!isFocusOwner())
						hoverText = null;
				} else if (!ModeManager.isSuppressed())
					this.notifyOut(x, y, hoverText);
			} else {
				hoveredLine = null;
				consumed = consumed2;
			}
		}
		return consumed;
	}

	@Override
	protected final int getTextLength() {
		// Characters laid out by the last layoutLine, with each image or animation counting as
		// one.
		return lineWidth;
	}

	@Override
	public final void setSize(int width, int height) {
		// Only a real size change reparses, because wrapping depends on width.
		if (this.width != width || this.height != height) {
			super.setSize(width, height);
			applyText(this.text);
		}
	}

	public final synchronized void appendText(String text) {
		// Parses only the new text and chains its nodes after the current last node, then lays out
		// the whole chain again and recomputes bounds; before any layout it behaves like setText.
		// animationIndex is not reset, so new animation tags take pool slots after the existing
		// ones, the same positions a later full reparse of the joined text gives them.
		if (lines == null)
			setText(text);
		else {
			String oldText;
			if (textFilter != null)
				text = textFilter.translate(text);
			linkDepth = 0;
			Object[][] formats = parseMarkup(text);
			LayoutNode tail = lines;
			while (LayoutNode.getSiblingNode(tail) != null) {
				tail = LayoutNode.getSiblingNode(tail);
			}
			for (int index = 0; index < formats.length; index += 2) {
				String[] formatArrays = (String[]) formats[index];
				Boolean[] newLineFlags = (Boolean[]) formats[index + 1];
				tail = applyFormats(formatArrays, newLineFlags, tail);
			}
			oldText = this.text;
			this.text = String.valueOf(oldText) + text;
			// 重新排版并更新尺寸
			layoutLine(lines, width);
			updateBounds(this.text);
			invalidateLayout();
		}
	}

	public final void disableAnimations() {
		// Later library animations are no longer copied: each use shares the stored player
		// instance.
		allowAnimationsFlag = false;
	}

	/**
	 * Builds a separate chain from text only to measure it, wrapping at viewHeight in fixed-width
	 * mode or at the engine's screen width otherwise; lines is left untouched. Because
	 * animationIndex is reset, animation tags reuse players already pooled. The minimum size is
	 * the furthest right and bottom edges plus the right and bottom insets; null or empty text
	 * gives just the insets.
	 */
	@Override
	protected final void updateBounds(String text) {
		// 根据排版结果计算所需尺寸
		int maxWidth = 0;
		int maxHeight = 0;
		if (text == null || text.equals("")) {
			this.minimumSize.cellX = (short) (border.insetTop + border.insetBottom);
			this.minimumSize.cellY = (short) (border.insetRight + border.insetLeft);
			return;
		}
		Object[][] arrays = parseMarkup(text);
		LayoutNode pnode;
		LayoutNode cnode = pnode = new LayoutNode(this);
		linkDepth = 0;
		animationIndex = 0;
		for (int index = 0; index < arrays.length; index += 2) {
			String[] formatArrays = (String[]) arrays[index];
			Boolean[] newLineFlags = (Boolean[]) arrays[index + 1];
			cnode = applyFormats(formatArrays, newLineFlags, cnode);
		}
		layoutLine(pnode, //
				fixedWidth ? this.viewHeight : GameEngine.getInstance()
						.getWidth());
		try {
			// 获取最右和最下的位置
			maxWidth = border.insetTop;
			maxHeight = border.insetLeft;
			while (pnode != null) {
				int r = LayoutNode.getBoundsOf(pnode).getRight();
				int b = LayoutNode.getBoundsOf(pnode).getBottom();
				if (r > maxWidth)
					maxWidth = r;
				if (b > maxHeight)
					maxHeight = b;
				pnode = LayoutNode.getSiblingNode(pnode);
			}
			maxWidth += border.insetBottom;
			maxHeight += border.insetRight;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cast to short, so sizes above 32767 wrap around.
		this.minimumSize.cellX = (short) maxWidth;
		this.minimumSize.cellY = (short) maxHeight;
	}

	/**
	 * 取消按资源编号加载动画。
	 */
	public final void disableImageLoading() {
		// Numeric ids then resolve to null in loadAnimation; prefixed library ids still work.
		allowImageLoadingFlag = false;
	}

	/**
	 * 设置激活和取消激活状态
	 */
	@Override
	public final void setActive(boolean active) {
		super.setActive(active);
	}

	/**
	 * 返回去掉格式后的文本，图片和动画以占位文字表示。
	 * 
	 * @return String 编辑器内容
	 */
	public final String updateLayout() {
		// Joins node texts in order and puts a translated placeholder for each image and
		// animation; nodes of other kinds add nothing. Returns an empty string before any text was
		// laid out.
		StringBuffer sb;
		if (lines == null)
			return "";
		sb = new StringBuffer();
		LayoutNode pnode = lines;
		while (pnode != null) {
			String currentString = pnode.text;
			if (pnode.alignment == 0) {
				// 文本
				if (currentString != null && currentString.length() > 0) {
					sb.append(currentString);
				}
			} else if (pnode.alignment == 1) {
				// 图片
				sb.append(Messages.translate("UEFormatView.0"));
			} else if (pnode.alignment == 2) {
				// 动画
				sb.append(Messages.translate("UEFormatView.1"));
			}
			pnode = LayoutNode.getSiblingNode(pnode);
		}
		return sb.toString();
	}

	@Override
	public final void setEditable(boolean editable) {
		// Editing stays off whatever is passed; a debug line records the call.
		super.setEditable(false);
		if (Logger.instance.isDebugEnabled())
			Logger.instance.debug("FormatView.setEditable is always pass false")
			.newLine();
	}
}
