/*
 * Stand-in for the Motorola device API class com.motorola.secondarydisplay.SecondaryDisplayGraphics,
 * which the host (MicroEmulator) lacks. It is an lcdui Graphics (the program hands it to the
 * paint(Graphics) of its list items) that draws into the image of the stand-in SecondaryDisplay:
 * every call goes to the Graphics of that image.
 */
package com.motorola.secondarydisplay;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SecondaryDisplayGraphics extends Graphics {

    private final Graphics g;

    SecondaryDisplayGraphics(Graphics target) {
        this.g = target;
    }

    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public void drawArc(int x, int y, int w, int h, int start, int arc) { g.drawArc(x, y, w, h, start, arc); }
    public void drawChar(char c, int x, int y, int anchor) { g.drawChar(c, x, y, anchor); }
    public void drawChars(char[] d, int off, int len, int x, int y, int anchor) { g.drawChars(d, off, len, x, y, anchor); }
    public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    public void drawString(String s, int x, int y, int anchor) { g.drawString(s, x, y, anchor); }
    public void drawSubstring(String s, int off, int len, int x, int y, int anchor) { g.drawSubstring(s, off, len, x, y, anchor); }
    public void fillArc(int x, int y, int w, int h, int start, int arc) { g.fillArc(x, y, w, h, start, arc); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    public int getBlueComponent() { return g.getBlueComponent(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getColor() { return g.getColor(); }
    public Font getFont() { return g.getFont(); }
    public int getGrayScale() { return g.getGrayScale(); }
    public int getGreenComponent() { return g.getGreenComponent(); }
    public int getRedComponent() { return g.getRedComponent(); }
    public int getStrokeStyle() { return g.getStrokeStyle(); }
    public int getTranslateX() { return g.getTranslateX(); }
    public int getTranslateY() { return g.getTranslateY(); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    public void setFont(Font font) { g.setFont(font); }
    public void setGrayScale(int value) { g.setGrayScale(value); }
    public void setStrokeStyle(int style) { g.setStrokeStyle(style); }
    public void translate(int x, int y) { g.translate(x, y); }
    public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int x, int y, int anchor) { g.drawRegion(src, xs, ys, w, h, transform, x, y, anchor); }
    public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { g.drawRGB(rgb, off, scan, x, y, w, h, alpha); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
    public void copyArea(int xs, int ys, int w, int h, int x, int y, int anchor) { g.copyArea(xs, ys, w, h, x, y, anchor); }
    public int getDisplayColor(int color) { return g.getDisplayColor(color); }
}
