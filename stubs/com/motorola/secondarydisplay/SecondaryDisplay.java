/*
 * Stand-in for the Motorola device API class com.motorola.secondarydisplay.SecondaryDisplay (the
 * outer display of a flip phone), which the host (MicroEmulator) lacks. Only the members the
 * program calls, and one way to look at the result: the outer display is an off-screen image the
 * size of the system properties secondarydisplay.width and secondarydisplay.height (default
 * 128x160). Each repaint of the current canvas draws into it; when the system property
 * secondarydisplay.png names a file, every finished frame is written there as a PNG.
 * The flip counts as closed (the outer display shown) unless secondarydisplay.flip is "open".
 */
package com.motorola.secondarydisplay;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SecondaryDisplay {

    private static SecondaryDisplay display;

    final int width = Integer.getInteger("secondarydisplay.width", 128).intValue();
    final int height = Integer.getInteger("secondarydisplay.height", 160).intValue();
    private final boolean flipClosed = !"open".equals(System.getProperty("secondarydisplay.flip"));
    private SecondaryDisplayCanvas current;
    private Image frame;

    private SecondaryDisplay() {
    }

    /** The phone has one outer display, shared by every MIDlet. */
    public static synchronized SecondaryDisplay getDisplay(MIDlet midlet) {
        if (display == null) {
            display = new SecondaryDisplay();
        }
        return display;
    }

    public boolean isFlipClosed() {
        return flipClosed;
    }

    public void setCurrent(SecondaryDisplayCanvas canvas) {
        synchronized (this) {
            current = canvas;
            canvas.display = this;
        }
        paint(canvas);
    }

    /** Draws the canvas into the frame if it is the current one, then writes the PNG if asked. */
    synchronized void paint(SecondaryDisplayCanvas canvas) {
        if (canvas != current) {
            return;
        }
        if (frame == null) {
            frame = Image.createImage(width, height);
        }
        try {
            canvas.paint(new SecondaryDisplayGraphics(frame.getGraphics()));
        } catch (Throwable t) {
            // as on the phone, a failing paint reaches the display's log, not the repaint caller
            t.printStackTrace();
            return;
        }
        String file = System.getProperty("secondarydisplay.png");
        if (file != null) {
            writePng(new File(file));
        }
    }

    private void writePng(File file) {
        int[] rgb = new int[width * height];
        frame.getRGB(rgb, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, rgb, 0, width);
        try {
            // written beside the target and renamed, so a reader never sees half a file
            File part = new File(file.getPath() + ".part");
            ImageIO.write(image, "png", part);
            if (!part.renameTo(file)) {
                file.delete();
                part.renameTo(file);
            }
        } catch (Exception e) {
            System.err.println("outer display: cannot write " + file + ": " + e);
        }
    }
}
