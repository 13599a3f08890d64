/*
 * Startup screen: start loads a background, title and logo image and shows this canvas, or records
 * the error text to show in red instead. paint picks a layout by the background's width and draws
 * an optional progress slider on top. initSlider turns on key input; handlePointer keeps returning
 * true until FIRE is pressed, and stop turns input off and removes the slider.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas {
  private Image background;

  private Image titleImage;

  private Image logoImage;

  private String startupError = null;

  public boolean painted = false;

  public final void paint(Graphics g) {
    if (startupError != null) {
      // The error screen fills a fixed 240 by 320 area.
      g.setColor(0xFFFFFF); g.fillRect(0, 0, 240, 320);

      g.setColor(0xFF0000);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      g.drawString(startupError, 5, 5, g.TOP + g.LEFT);
    } else {
      // A background narrower than the screen gets a solid blue fill behind it.
      if (background.getWidth() < getWidth()) {
        g.setColor(20, 80, 150);
        g.fillRect(0, 0, 320, 320);
      }
      // The 240-wide layout centres the background, e.g. on a 320-wide screen bgX is (320 - 240) /
      // 2 = 40.
      if (background.getWidth() == 240) {
        int bgX = 0;
        if (background.getWidth() < getWidth())
          bgX = (getWidth() - background.getWidth()) / 2;   // center iff smaller than screen
        g.drawImage(background, bgX, 0, g.TOP + g.LEFT);
        g.drawImage(titleImage, bgX, 62, g.TOP + g.LEFT);
        g.drawImage(logoImage, bgX, 143, g.TOP + g.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        g.drawString("Now Loading...", getWidth() / 2, 190, g.TOP + g.HCENTER);
      } else if (background.getWidth() == 320) {
        // A 320-wide background is centred by a negative offset that crops both sides, e.g. on a
        // 240-wide screen bgX is -40.
        int bgX = -(background.getWidth() - getWidth()) / 2;
        g.drawImage(background, bgX, 0, g.TOP + g.LEFT);
        g.drawImage(titleImage, bgX + 34, 38, g.TOP + g.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.setColor(0xFFFFFF);
        g.drawString("Now Loading...", getWidth() / 2, 170, g.TOP + g.HCENTER);
      } else if (background.getWidth() == 128) {
        // The 128-wide layout draws only background and title, with no logo or text.
        int bgX = 0;
        if (getWidth() > background.getWidth())
          bgX = (getWidth() - background.getWidth()) / 2;   // center iff smaller than screen

        g.drawImage(background, bgX, 0, g.TOP + g.LEFT);
        g.drawImage(titleImage, bgX + 4, 33, g.TOP + g.LEFT);
      } else {
        // Any other width, including the 10 by 10 emptyImage from a failed load, uses this layout.
        int bgX = 0;
        if (getWidth() > background.getWidth())
          bgX = (getWidth() - background.getWidth()) / 2;   // center iff smaller than screen
        g.drawImage(background, bgX, 0, g.TOP + g.LEFT);
        g.drawImage(titleImage, bgX, 46, g.TOP + g.LEFT);
        g.drawImage(logoImage, bgX, 103, g.TOP + g.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        g.drawString("Now Loading...", getWidth() / 2, 140, g.TOP + g.HCENTER);
      }
      if (slider != null) slider.paint(g);
    }
    // Lets callers see that at least one frame has been drawn.
    painted = true;
  }

  public SplashCanvas() { }

  public final void start(MIDlet midlet) throws Exception {
    try {
      setFullScreenMode(true);
      background = ImageCache.getImage("/default_bg.png");
      titleImage = Image.createImage("/splash_title.png");
      logoImage = Image.createImage("/splash_logo.png");
      // Calling getWidth on each image makes a missing image fail here and become the startup
      // error.
      bgWidth = background.getWidth();
      titleImage.getWidth();
      logoImage.getWidth();
    } catch (Exception e) {
      startupError = "Startup Error: " + e.toString();
    }

    Display.getDisplay(midlet).setCurrent(this);
    repaint();
    serviceRepaints();
  }
  public int bgWidth = 176;

// DYNAMIC ATTRIBUTES ........................................................
  private ProgressBarItem slider;

// INITIALISATION

  public final void initSlider() {
    try {
      // Without a slider description slider stays null; an IllegalArgumentException while building
      // it is ignored.
      BinaryReader reader = PageFactory.getInstance().getItem("splash.slider"); if (reader != null) {
        slider = new ProgressBarItem(reader);
        // Centres the slider horizontally on the screen.
        slider.bounds.x = (getWidth() - slider.bounds.width) / 2;
      }
    } catch (IllegalArgumentException iae) { }
    nextRepaintTime = 0; active = true;
  }

  private long nextRepaintTime = 0; private boolean active = false;

// INPUT

  public final boolean handlePointer(int x, int y) {
    if (slider != null) { slider.setProgress(y, x); }
    long curTime = System.currentTimeMillis();
    // Repaints at most once every 500 ms while pointer events keep arriving.
    if (nextRepaintTime == 0 || (curTime > nextRepaintTime)) {
      nextRepaintTime = curTime + 500; repaint();
    }
    if (! finished) return true; else return false;
  }

// LIFE

  public final void stop() {
    active = false; slider = null; repaint();
  }

  private boolean finished = false;

  public final void keyPressed(int keyCode) {
    // Keys are ignored before initSlider and after stop.
    if (! active) return; int code = ItemScreen.safeGameAction(this, keyCode);
    switch (code) {
      case Canvas.FIRE: finished = true;
    }
  }
}
