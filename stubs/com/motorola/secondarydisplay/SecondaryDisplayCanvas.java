/*
 * Stand-in for the Motorola device API class com.motorola.secondarydisplay.SecondaryDisplayCanvas,
 * which the host (MicroEmulator) lacks. Only the members the program calls. A subclass paints the
 * outer display; repaint draws it at once into the stand-in SecondaryDisplay's image when the
 * canvas is that display's current one.
 */
package com.motorola.secondarydisplay;

public abstract class SecondaryDisplayCanvas {

    SecondaryDisplay display;

    protected abstract void paint(SecondaryDisplayGraphics g);

    public int getWidth() {
        return display != null ? display.width : SecondaryDisplay.getDisplay(null).width;
    }

    public int getHeight() {
        return display != null ? display.height : SecondaryDisplay.getDisplay(null).height;
    }

    public void repaint() {
        if (display != null) {
            display.paint(this);
        }
    }

    /** The phone's drawing mode of the outer display; the host's image has one mode only. */
    public void setMode(int mode) {
    }
}
