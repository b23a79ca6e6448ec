/*
 * Accumulates inline markup in a StringBuffer. Plain values are appended as their text, and
 * formatting tokens are written as a hash-prefixed tag with optional angle-bracket arguments.
 * Opening calls such as appendColor or appendBoldStart pair with their matching end calls. Callers
 * must issue these in nesting order, since nothing is checked. build and toString both return the
 * text gathered so far without clearing it.
 */
package com.alveza.o.widget;

/** builds string containing type extensions */
public final class MarkupBuilder {
    private StringBuffer buffer = new StringBuffer();

    public final void appendNewline() {
        buffer.append('\n');
    }

    public final void appendByte(byte obj) {
        buffer.append(obj);
    }

    public final void appendChar(char obj) {
        buffer.append(obj);
    }

    public final void appendAnimation(int ani) {
        buffer.append("#ani<i").append(ani).append(">~");
    }

    public final void appendAnimationAt(int ani, int offset) {
        // For example, ani 3 at offset 10 gives #ani<i3,10>~.
        buffer.append("#ani<i").append(ani).append(',').append(offset).append(">~");
    }

    public final void appendImage(int img, int width, int height) {
        buffer.append("#img<").append(-2115302936).append(',').append(0).append(',').append(img).append('/').append(0).append('/').append(width).append('/').append(height).append(">~");
    }

    public final void appendImageRect(int img, int x, int y, int width, int height) {
        // Region form: image 4 at x 8, y 0 with size 16 by 16 yields #img<i4,0,8/0/16/16>~.
        buffer.append("#img<i").append(img).append(',').append(0).append(',').append(x).append('/').append(y).append('/').append(width).append('/').append(height).append(">~");
    }

    public final void appendLong(long obj) {
        buffer.append(obj);
    }

    public final void appendObject(Object obj) {
        buffer.append(obj);
    }

    public final void appendLink(String link) {
        // The link tag has no closing ~ after its argument; appendLinkEnd writes ~lk to close the
        // link.
        buffer.append("#lkf").append('<').append(link).append('>');
    }

    public final void appendShort(short obj) {
        buffer.append(obj);
    }

    public final void appendBoldStart() {
        buffer.append("#bs");
    }

    public final void appendImageIndex(int img) {
        buffer.append("#img<i").append(img).append(">~");
    }

    public final void appendBoldEnd() {
        buffer.append("~bs");
    }

    /**
     * Writes the argument into the image slot followed by a zero, e.g. 12 gives #img<i12,0>~.
     */
    public final void appendImageWidth(int width) {
        buffer.append("#img<i").append(width).append(',').append(0).append(">~");
    }

    public final void appendImageSentinel() {
        buffer.append("#img<").append(834388822).append(">~");
    }

    public final void appendColor(int clrCode) {
        // Color codes are written in lowercase hex without padding, so 255 becomes #c<ff> and
        // 0x00FF00 becomes #c<ff00>.
        buffer.append("#c").append('<').append(Integer.toHexString(clrCode)).append('>');
    }

    public final void appendColorEnd() {
        buffer.append('~').append('c');
    }

    public final void appendColorCode(int code) {
        buffer.append("#ec").append('<').append(Integer.toHexString(code)).append('>');
    }

    public final void appendColorCodeEnd() {
        buffer.append('~').append("ec");
    }

    public final void appendFontColor(int clrCode) {
        buffer.append("#fc").append('<').append(Integer.toHexString(clrCode)).append('>');
    }

    public final void appendFontEnd() {
        buffer.append('~').append("fc");
    }

    public final void appendPlainColor(int clrCode) {
        buffer.append("#pc").append('<').append(Integer.toHexString(clrCode)).append('>');
    }

    public final void appendPlainEnd() {
        buffer.append('~').append("pc");
    }

    public final void appendInt(int obj) {
        buffer.append(obj);
    }

    public final void appendLinkEnd() {
        buffer.append("~lk");
    }

    /**
     * Leaves the buffer intact, so further appends extend the same text.
     */
    public final String build() {
        return buffer.toString();
    }

    /**
     * returns the string representation
     */
    @Override
    public final String toString() {
        return buffer.toString();
    }
}
