/*
 * Holds a mutable integer rectangle as a top-left corner plus width and height, and offers point
 * and span tests, overlap tests, intersection, union, in-place growth and translation. Edges are
 * half-open: a point on x+width or y+height lies outside. The merging methods (include, union)
 * treat a rectangle whose width or height is negative as empty and take the other operand in its
 * place. intersect and include reuse or change an existing object, while intersection and union
 * always return a new one.
 */
package com.alveza.util;

/**
 * 表示一个矩形对象
 */
public class Rect2 {
	
	/**
	 * Leaves all four fields at 0, a zero-size rectangle at the origin; include and union do not
	 * treat it as empty, because zero is not negative.
	 */
	public Rect2(){
		
	}
	
	/**
	 * 以指定位置和宽高构造一个矩形对象
	 * 
	 * @param x 起始位置
	 * @param y 起始位置
	 * @param width 宽长
	 * @param height 高长
	 */
	public Rect2(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	/**
	 * 以另一个矩形的位置和宽高构造一个矩形对象
	 * 
	 * @param rect 另一个矩形
	 */
	public Rect2(Rect2 rect) {
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
	}

	/**
	 * 获取下边长
	 * 
	 * @return 下边长
	 */
	public final int getBottom() {
		return this.y + this.height;
	}

	/**
	 * 返回源矩形与目标矩形的交集
	 * 
	 * @param x2 目标矩形左上角的x轴坐标
	 * @param y2 目标矩形左上角的y轴坐标
	 * @param width2 目标矩形宽
	 * @param height2 目标矩形高
	 * @param dest 保存求交结果的矩形对象，可为null
	 * @return 输入的目标矩形与源矩形相交的结果
	 */
	public final Rect2 intersect(int x2, int y2, int width2, int height2,
			Rect2 dest) {
		// The overlap runs from the larger left/top edge to the smaller right/bottom edge; e.g.
		// (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
		int minX = x2 > x ? x2 : x;
		int maxX = (x + width) < (x2 + width2) ? (x + width) : (x2 + width2);
		int minY = y2 > y ? y2 : y;
		int maxY = (y + height) < (y2 + height2) ? (y + height) : (y2 + height2);
		// With no overlap the width or height comes out zero or negative; e.g. (0,0,10,10) against
		// x2=20, width2=5 gives minX 20, maxX 10 and width -10, which include and union then read
		// as empty.
		int width = maxX - minX;
		int height = maxY - minY;
		if (width < Integer.MIN_VALUE) {
			width = Integer.MIN_VALUE;

		}
		if (height < Integer.MIN_VALUE) {
			height = Integer.MIN_VALUE;

		}
		// A given dest is overwritten and returned, so callers can reuse one object instead of
		// allocating.
		if (dest == null) {
			dest = new Rect2(minX, minY, width, height);
		} else {
			dest.set(minX, minY, width, height);
		}
		return dest;
	}

	/**
	 * 移到指定位置
	 * 
	 * @param offsetX X轴坐标偏移量
	 * @param offsetY Y轴坐标偏移量
	 */
	public final void translate(int offsetX, int offsetY) {
		// If x+offsetX wraps past an int limit, the sum moves the opposite way from the offset's
		// sign, which the two branches below detect.
		int xOut = this.x + offsetX;
		if (offsetX < 0) {
			if (xOut > this.x) {
				if (this.width >= 0) {
					// Pins x to Integer.MIN_VALUE and shortens width so the right edge stays where
					// the move puts it: x = MIN_VALUE+5 with offsetX -10 wraps xOut, and width +
					// xOut - MIN_VALUE works out, in wrapping arithmetic, to width - 5.
					this.width = this.width + xOut - Integer.MIN_VALUE;

				}
				xOut = Integer.MIN_VALUE;
			}
		} else if (xOut < this.x) {
			// On overflow past Integer.MAX_VALUE, x is pinned there and a non-negative width is
			// recomputed, capped at Integer.MAX_VALUE if it turns negative; a negative width is
			// left as it is on either side.
			if (this.width >= 0) {
				this.width = this.width + xOut - Integer.MAX_VALUE;
				if (this.width < 0) {
					this.width = Integer.MAX_VALUE;
				}
			}
			xOut = Integer.MAX_VALUE;
		}
		this.x = xOut;
		// The y axis repeats the x-axis steps, with height in place of width.
		int yOut = this.y + offsetY;
		if (offsetY < 0) {
			if (yOut > this.y) {
				if (this.height >= 0) {
					this.height = this.height + yOut - Integer.MIN_VALUE;
				}
				yOut = Integer.MIN_VALUE;
			}
		} else if (yOut < this.y) {
			if (this.height >= 0) {
				this.height = this.height + yOut - Integer.MAX_VALUE;
				if (this.height < 0) {
					this.height = Integer.MAX_VALUE;
				}
			}
			yOut = Integer.MAX_VALUE;
		}
		this.y = yOut;
	}

	/**
	 * 按指定点的坐标移动
	 * 
	 * @param point 坐标偏移量
	 */
	public final void translate(Point2 point) {
		// The point's coordinates are used as offsets, not as a target position.
		translate(point.xCoord, point.yCoord);
	}

	/**
	 * 重置矩形信息
	 * 
	 * @param newX 新的起始x轴坐标
	 * @param newY 新的起始y轴坐标
	 * @param newWidth 新的宽长
	 * @param newHeight 新的高长
	 */
	public final void set(int newX, int newY, int newWidth, int newHeight) {
		this.x = newX;
		this.y = newY;
		this.width = newWidth;
		this.height = newHeight;
	}

	/**
	 * 重置矩形信息
	 * 
	 * @param rect 另一个矩形
	 */
	public final void set(Rect2 rect) {
		this.width = rect.width;
		this.height = rect.height;
		this.x = rect.x;
		this.y = rect.y;
	}

	/**
	 * 判断指定的点是否在矩形框范围内
	 * 
	 * @param point 被检查的点
	 * @return 是否包含
	 */
	public final boolean contains(Point2 point) {
		// Same half-open test as contains(int, int).
		return contains(point.xCoord, point.yCoord);
	}

	/**
	 * The four public fields are changed in place by set, translate and include, so every
	 * reference to a shared instance sees the change.
	 */
	public int x;

	public int y;

	/**
	 * A negative width or height marks the rectangle as empty for include and union; intersect and
	 * intersection can produce such values.
	 */
	public int width;

	public int height;

	/**
	 * 获取右边长
	 * 
	 * @return 右边长
	 */
	public final int getRight() {
		return this.x + this.width;
	}

	/**
	 * 将指定矩形区域扩展到当前矩形框上
	 * 
	 * @param px 指定区域的x轴坐标
	 * @param py 指定区域的y轴坐标
	 * @param pw 指定区域的宽
	 * @param ph 指定区域的高
	 */
	public final void include(int px, int py, int pw, int ph) {
		int resultWidth = this.width, resultHeight = this.height;
		// (a | b) < 0 holds when either value has its sign bit set, i.e. either dimension is
		// negative; an empty receiver first takes the given bounds, which then merge with
		// themselves below.
		if ((resultWidth | resultHeight) < 0) {
			set(px, py, pw, ph);
		}
		// A given rectangle with a negative dimension adds nothing, so the receiver keeps its
		// bounds.
		if ((pw | ph) < 0) {
			return; // nothing left to add
		}
		int x1 = this.x;
		int y1 = this.y;
		// From here the width/height variables hold right and bottom edges; e.g. (0,0,10,10)
		// including (5,-5,10,3) gives left 0, top -5, right max(10,15)=15, bottom max(10,-2)=10,
		// so the result is (0,-5,15,15).
		resultWidth += x1;
		resultHeight += y1;
		int x2 = px;
		int y2 = py;
		pw += x2;
		ph += y2;
		if (x1 > x2)
			x1 = x2;
		if (y1 > y2)
			y1 = y2;
		if (resultWidth < pw)
			resultWidth = pw;
		if (resultHeight < ph)
			resultHeight = ph;
		// Turns the merged edges back into width and height before storing them.
		pw = resultWidth - x1;
		ph = resultHeight - y1;
		if (pw > Integer.MAX_VALUE) {
			pw = Integer.MAX_VALUE;
		}
		if (ph > Integer.MAX_VALUE) {
			ph = Integer.MAX_VALUE;
		}
		set(x1, y1, pw, ph);
	}

	/**
	 * 将指定矩形框扩展到当前矩形框上
	 * 
	 * @param r 指定的矩形框
	 */
	public final void include(Rect2 r) {
		int x1, y1, x2, y2;
		int w, h;
		int w2, h2;
		w = this.width;
		h = this.height;
		// Same steps as include(int, int, int, int), reading the other rectangle's fields in place
		// of parameters.
		if ((w | h) < 0) {
			set(r.x, r.y, r.width, r.height);
		}
		w2 = r.width;
		h2 = r.height;
		if ((w2 | h2) < 0) {
			return; // nothing left to add
		}
		x1 = this.x;
		y1 = this.y;
		// w and h now hold this rectangle's right and bottom edges, w2 and h2 those of r.
		w += x1;
		h += y1;
		x2 = r.x;
		y2 = r.y;
		w2 += x2;
		h2 += y2;
		if (x1 > x2)
			x1 = x2;
		if (y1 > y2)
			y1 = y2;
		if (w < w2)
			w = w2;
		if (h < h2)
			h = h2;
		w -= x1;
		h -= y1;
		if (w > Integer.MAX_VALUE) {
			w = Integer.MAX_VALUE;
		}
		if (h > Integer.MAX_VALUE) {
			h = Integer.MAX_VALUE;
		}
		set(x1, y1, w, h);
	}

	/**
	 * 用于确定此矩形内是否包含指定的像素
	 * 
	 * @param x 像素的x轴坐标
	 * @param y 像素的y轴坐标
	 * @return 矩形内是否包含指定的像素
	 */
	public final boolean contains(int x, int y) {
		// Half-open test: left and top edges count as inside, right and bottom do not, so a
		// rectangle with zero width or height contains no point.
		return (this.x <= x) && (x < (this.x + this.width)) && (this.y <= y)
				&& (y < (this.y + this.height));
	}

	/**
	 * 用于确定此矩形内是否包含某一水平区域
	 * 
	 * @param x1 区域起始点的x轴坐标
	 * @param length 区域的水平长度
	 * @return 矩形内是否包含指定的水平区域
	 */
	public final boolean containsSpan(int x1, int length) {
		// Both ends must fall in [x, x+width): with x=0, width=10, the span (2,7) ends at 9 and
		// passes, while (2,8) ends at 10 and fails.
		int x2 = x1 + length;
		int rectRight = (this.x + this.width);
		return (this.x <= x1) && (x1 < rectRight) && (this.x <= x2)
				&& (x2 < rectRight);
	}

	/**
	 * 用于确定此矩形与指定的矩形是否交叉
	 * 
	 * @param x2 指定矩形在x轴上的起始位置
	 * @param y2 指定矩形在y轴上的起始位置
	 * @param width2 指定矩形的宽度
	 * @param height2 指定矩形的高度
	 * @return 指定的矩形是否与此矩形交叉
	 */
	public final boolean intersects(int x2, int y2, int width2, int height2) {
		boolean contained = false;
		int internalWidth = this.width;
		int internalHeight = this.height;
		// A zero or negative dimension on either side means no overlap.
		if (width2 > 0 && height2 > 0 && internalWidth > 0 && internalHeight > 0) {
			int internalX = this.x;
			int internalY = this.y;
			int externalRight = x2 + width2;
			int externalBottom = y2 + height2;
			int internalRight = internalX + internalWidth;
			int internalBottom = internalY + internalHeight;
			// Each edge pair needs a strict >, so rectangles that only share an edge do not
			// intersect; the < tests accept a far edge that wrapped past Integer.MAX_VALUE as
			// lying beyond the other rectangle.
			if ((externalRight < x2 || externalRight > internalX)
					&& (externalBottom < y2 || externalBottom > internalY)
					&& (internalRight < internalX || internalRight > x2)
					&& (internalBottom < internalY || internalBottom > y2)) {
				contained = true;
			}
		}
		return contained;
	}

	/**
	 * 判断两个矩形之间是否有交集
	 * 
	 * @param r 参与判断的某一矩形
	 * @return 两个矩形之间是否有交集
	 */
	public final boolean intersects(Rect2 r) {
		boolean contained = false;
		int internalWidth = this.width;
		int internalHeight = this.height;
		int externalWidth = r.width;
		int externalHeight = r.height;
		// Same test as intersects(int, int, int, int); externalWidth and externalHeight are reused
		// below to hold r's right and bottom edges.
		if (externalWidth > 0 && externalHeight > 0 && internalWidth > 0
				&& internalHeight > 0) {
			int internalX = this.x;
			int internalY = this.y;
			int externalX = r.x;
			int externalY = r.y;
			externalWidth += externalX;
			externalHeight += externalY;
			int internalRight = internalWidth + internalX;
			int internalBottom = internalHeight + internalY;
			if ((externalWidth < externalX || externalWidth > internalX)
					&& (externalHeight < externalY || externalHeight > internalY)
					&& (internalRight < internalX || internalRight > externalX)
					&& (internalBottom < internalY || internalBottom > externalY)) {
				contained = true;
			}
		}
		return contained;
	}

	/**
	 * 求指定矩形与此矩形的交集
	 * 
	 * @param r 指定矩形
	 * @return 指定矩形与此矩形的交集。 如果源矩形与指定矩形没有相交的区域，则是一个空的矩形
	 */
	public final Rect2 intersection(Rect2 r) {
		int x1, y1, x2, y2;
		x1 = this.x;
		y1 = this.y;
		x2 = r.x;
		y2 = r.y;
		// Same computation as intersect but always returns a new Rect2; with no overlap the width
		// or height is zero or negative.
		int right = (x1 + this.width) < (x2 + r.width) ? (x1 + this.width)
				: (x2 + r.width);
		int bottom = (y1 + this.height) < (y2 + r.height) ? (y1 + this.height)
				: (y2 + r.height);
		x1 = (x1 > x2) ? x1 : x2;
		y1 = (y1 > y2) ? y1 : y2;
		x2 = right - x1;
		y2 = bottom - y1;
		if (x2 < Integer.MIN_VALUE) {
			x2 = Integer.MIN_VALUE;
		}
		if (y2 < Integer.MIN_VALUE) {
			y2 = Integer.MIN_VALUE;
		}
		return new Rect2(x1, y1, x2, y2);
	}

	/**
	 * 求指定矩形与此矩形的并集
	 * 
	 * @param newX 指定矩形的起始x
	 * @param newY 指定矩形的起始y
	 * @param newWidth 指定矩形的宽
	 * @param height2 指定矩形的高
	 * @return 指定矩形与此矩形的并集
	 */
	public final Rect2 union(int newX, int newY, int newWidth,
			int height2) {
		Rect2 dest;
		int x1, y1, x2, y2;
		// An empty receiver makes the result copy the given bounds as they are, even when those
		// are empty too; if only the given bounds are empty the result copies the receiver.
		if ((this.width | this.height) < 0) {
			dest = new Rect2(newX, newY, newWidth, height2);
		} else {
			if ((newWidth | height2) < 0) {
				dest = new Rect2(this);
			} else {
				x1 = this.x;
				y1 = this.y;
				x2 = this.width;
				y2 = this.height;
				// x2/y2 become the receiver's right and bottom edges and newWidth/h3 the given
				// ones; the result spans from the smaller left/top to the larger right/bottom,
				// e.g. (0,0,10,10) with (20,5,5,10) gives (0,0,25,15).
				x2 += x1;
				y2 += y1;
				int x3 = newX;
				int y3 = newY;
				newWidth += x3;
				int h3 = height2 + y3;
				x1 = (x1 > x3) ? x3 : x1;
				y1 = (y1 > y3) ? y3 : y1;
				x2 = (x2 >= newWidth) ? x2 : newWidth;
				y2 = (y2 >= h3) ? y2 : h3;
				x2 -= x1;
				y2 -= y1;
				if (x2 > Integer.MAX_VALUE) {
					x2 = Integer.MAX_VALUE;
				}
				if (y2 > Integer.MAX_VALUE) {
					y2 = Integer.MAX_VALUE;
				}
				dest = new Rect2(x1, y1, x2, y2);
			}
		}
		return dest;
	}

	/**
	 * 用于确定此矩形内是否包含某一垂直区域
	 * 
	 * @param y1 区域起始点的y轴坐标
	 * @param length 区域的垂直长度
	 * @return 矩形内是否包含指定的垂直区域
	 */
	public final boolean containsVertically(int y1, int length) {
		int y2 = y1 + length;
		// Vertical form of containsSpan: y1 and y1+length must both lie in [y, y+height).
		int rectLen = (this.y + this.height);
		return (this.y <= y1) && (y1 < rectLen) && (this.y <= y2)
				&& (y2 < rectLen);
	}

	/**
	 * 求指定矩形与此矩形的并集
	 * 
	 * @param rect 被并集的矩形
	 * @return 指定矩形与此矩形的并集
	 */
	public final Rect2 union(Rect2 rect) {
		Rect2 newRect;
		int x1, y1, x2, y2;
		// Mirrors union(int, int, int, int) with rect's fields; the receiver is never modified.
		if ((this.width | this.height) < 0) {
			newRect = new Rect2(rect);
		} else {
			if ((rect.width | rect.height) < 0) {
				newRect = new Rect2(this);
			} else {
				x1 = this.x;
				y1 = this.y;
				x2 = this.width;
				y2 = this.height;
				x2 += x1;
				y2 += y1;
				int x3 = rect.x;
				int y3 = rect.y;
				int r3 = rect.width;
				r3 += x3;
				int b3 = rect.height;
				b3 += y3;
				x1 = (x1 > x3) ? x3 : x1;
				y1 = (y1 > y3) ? y3 : y1;
				x2 = (x2 >= r3) ? x2 : r3;
				y2 = (y2 >= b3) ? y2 : b3;
				x2 -= x1;
				y2 -= y1;
				if (x2 > Integer.MAX_VALUE) {
					x2 = Integer.MAX_VALUE;
				}
				if (y2 > Integer.MAX_VALUE) {
					y2 = Integer.MAX_VALUE;
				}
				newRect = new Rect2(x1, y1, x2, y2);
			}
		}
		return newRect;
	}

	/**
	 * 将指定点扩展到当前矩形框上
	 * 
	 * @param px 指定点的x轴坐标
	 * @param py 指定点的y轴坐标
	 */
	public final void include(int px, int py) {
		int resultWidth = this.width, resultHeight = this.height;
		// An empty receiver collapses to a zero-size rectangle at the point; otherwise the edges
		// stretch to reach the point, e.g. (0,0,10,10) including (15,-3) becomes (0,-3,15,13).
		if ((resultWidth | resultHeight) < 0) {
			this.x = px;
			this.y = py;
			this.width = this.height = 0;
		} else {
			int x1 = this.x;
			int y1 = this.y;
			resultWidth += x1;
			resultHeight += y1;
			if (x1 > px)
				x1 = px;
			if (y1 > py)
				y1 = py;
			if (resultWidth < px)
				resultWidth = px;
			if (resultHeight < py)
				resultHeight = py;
			resultWidth -= x1;
			resultHeight -= y1;
			if (resultWidth > Integer.MAX_VALUE) {
				resultWidth = Integer.MAX_VALUE;
			}
			if (resultHeight > Integer.MAX_VALUE) {
				resultHeight = Integer.MAX_VALUE;
			}
			set(x1, y1, resultWidth, resultHeight);
		}
	}

	/**
	 * 判断此矩形内是以指定的坐标和宽高设置的矩形是否相等
	 * 
	 * @param x2 指定矩形的起始x轴坐标
	 * @param y2 指定矩形的起始y轴坐标
	 * @param width2 指定矩形的宽高
	 * @param height2 指定矩形的高度
	 * @return 此矩形内是以指定的坐标和宽高设置的矩形是否相等
	 */
	public final boolean equalsBounds(int x2, int y2, int width2, int height2) {
		return (x2 == this.x) && (y2 == this.y) && (width2 == this.width)
				&& (height2 == this.height);
	}

	/**
	 * 判断两个矩形是否相等
	 * 
	 * @param object 另一个矩形对象
	 * @return 两个矩形是否相等
	 */
	@Override
	public boolean equals(Object object) {
		boolean result;
		// Two Rect2 objects are equal when all four fields match; any other object falls to
		// Object.equals, which is false since it cannot be this instance.
		if (object instanceof Rect2) {
			Rect2 theOther = (Rect2) object;
			result = (theOther.x == this.x && theOther.y == this.y
					&& theOther.width == this.width && theOther.height == this.height);
		} else {
			result = super.equals(object);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, so equal rectangles hash alike; the
		// products may wrap on overflow.
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	/**
	 * 获取矩形的字面量
	 * 
	 * @return 矩形的字面量
	 */
	@Override
	public String toString() {
		// Appends -[x,y,width,height] to Object's class-name-and-hash text.
		return new StringBuffer(String.valueOf(super.toString())).append("-[")
				.append(x).append(",").append(y).append(",").append(width)
				.append(",").append(height).append("]").toString();
	}
}
