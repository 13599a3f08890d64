/*
 * Manages which screen is shown and the sliding transition between screens. Each show method
 * builds a page, gives it banner images through drawBackground and hands it to setCurrent2, which
 * puts it on the Display. When an animation table is set, setCurrent2 also records the screen in a
 * short history that decides the slide direction. paintTransition then draws the outgoing panel
 * shifted per step and queues run through callSerially to repaint until the table is used up.
 * initialize must run first because it loads the title record and the table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PanelScreen extends UiManager implements Runnable {
   public DataRecord title;
   private Image backgroundImage;
   public Image overlayImage;
   public boolean outerDisplay = AppBase.getInstance().config.getBoolean("hasOuterDisplay", false);
   /**
    * Percentages of the panel width, one per animation frame, parsed from panelAnimTable; while
    * this is null, no slide is recorded.
    */
   public int[] animationTable;
   private int animationStep;
   private Paintable animatedPanel;
   private boolean animating = false;
   private boolean reverse;
   /**
    * Hash codes of recently shown paintable screens, at most 20, used to tell a move back from a
    * move forward.
    */
   private int[] recentHashes = new int[20];
   private int recentCount = 0;

   public final void pushScreen(ResultHandler handler) {
      PlayerScreen2 screen;
      (screen = new PlayerScreen2(handler)).initScreen();
      setCurrent2(screen);
   }

   public final Object createTransition(Object target, ResultHandler handler) {
      boolean outerDisplay = this.outerDisplay;

      PlayerScreen transition;
      transition = canPlayVideos() ? new VideoPlayerCanvas(outerDisplay) : new PlayerScreen(outerDisplay);

      transition.load(target, handler);
      return transition;
   }

   public final boolean canPlayVideos() {
      if (super.canPlayVideos() && AppBase.getInstance().config.getBoolean("playVideos", true)) {
         return true;
      } else {
         return false;
      }
   }

   public final void showMenu(String text, Object[] args, ResultHandler handler) {
      TrackSelectionMenu menu = new TrackSelectionMenu(text, args, handler, currentScreen);
      drawBackground(menu, null);
      setCurrent2(menu);
   }

   public final void showDialog(Object target, String text, Callback callback) {
      ItemScreen screen;
      if (target instanceof AbstractEntryList) {
         screen = ShopScreen.open((AbstractEntryList) target, text, callback, null);
      } else {
         screen = buildMessagePage(AppBase.getString("err.msg"), "" + target, Command2.SHOP_BACK, null, callback);
      }
      if (screen instanceof ItemScreen) {
         drawBackground((ItemScreen) screen, title.unit);
      }
      // Only switch when the dialog is a different screen; setting the same one again would rerun
      // setCurrent2's history tracking and relayout.
      if (screen != currentScreen) {
         setCurrent2(screen);
      }
   }

   public Surface createDialog(Callback callback, String first, String second, String third, boolean flag) {
      DownloadProgressPage page;
      (page = new DownloadProgressPage(callback, first, second, third, flag)).syncExtraItems();
      drawBackground(page, title.unit);
      setCurrent2(page);
      return page;
   }

   public final void initialize(MIDlet midlet) {
      this.midlet = midlet;
      title = (DataRecord) PageFactory.getInstance().getItem("SDAtitle");
      AppConfig config;
      if ((config = AppBase.getInstance().config).getBoolean("swapStarAndPoundKey", false)) {
         // 35 is '#' and 42 is '*', so these two hard key characters are swapped.
         setHardkeyChars(35, 42);
      }
      setHardkeyChars(config.getStringOrDefault("hardkey.spaceChar", defaultSpaceChar), config.getStringOrDefault("hardkey.modeChar", defaultModeChar()));
      String table;
      if ((table = AppBase.getInstance().config.getString("panelAnimTable")) != null) {
         try {
            // The table is space-separated integers, e.g. "0 25 50 75 100" gives five frames. Any
            // non-numeric token aborts parsing, logs the error and leaves animationTable
            // unchanged.
            Tokenizer tokenizer = new Tokenizer(table.trim(), ' ');
            Vector vector = new Vector();
            while (tokenizer.hasMore()) {
               vector.addElement(tokenizer.nextToken());
            }
            int[] values = new int[vector.size()];
            for (int i = 0; i < values.length; i++) {
               values[i] = Integer.parseInt((String) vector.elementAt(i));
            }
            animationTable = values;
         } catch (Exception e) {
            AppBase.logError(6734, e);
         }
      }
      super.register(this);
   }

   public final void showDialog(String heading, String subtitle, Object primary, Object secondary, ResultHandler handler) {
      try {
         SubtitledPage page = buildMessagePage(heading, subtitle, primary, secondary, handler);
         drawBackground(page, null);
         setCurrent2(page);
      } catch (Exception e) {
         AppBase.logError(3560, e);
      }
   }

   public final void setCurrent2(Object o) {
      setBusy(false);
      boolean animEnabled = AppBase.getInstance().config.getBoolean("animationEnabled", true);
      // History is tracked only when a table exists and the user setting, which defaults to the
      // config value, enables animation.
      if (animationTable != null && AppBase.getInstance().config.getUserBoolean("animationEnabled", animEnabled)) {
         // This must run before currentScreen is replaced, because recordHistory takes the
         // outgoing screen as the panel to animate.
         recordHistory(o);
      }
      currentScreen = (Displayable) o;
      if (o instanceof ItemScreen) {
         ((ItemScreen) o).relayout();
      }
      Display.getDisplay(midlet).setCurrent(currentScreen);
      resetIdleTimer();
   }

   public final void drawBackground(Object page, String key) {
      if (backgroundImage == null) {
         backgroundImage = ImageCache.getImage(title.key);
      }
      // Without a key, the title's hint is used only while no overlay has been loaded; otherwise
      // the previous overlay stays.
      if (key == null && overlayImage == null) {
         key = title.hint;
      }
      if (key != null) {
         overlayImage = ImageCache.getImage(key);
      }
      if (page != null) {
         ((ItemScreen) page).setBannerImages(backgroundImage, overlayImage, title.offset, title.length);
      }
   }

   private static SubtitledPage buildMessagePage(String heading, String subtitle, Object primary, Object secondary, ResultHandler handler) {
      SubtitledPage page = new SubtitledPage(heading, subtitle, handler, (TrackHeader) PageFactory.getInstance().getItem("page.message"));
      if (primary != null) {
         ((ItemScreen) page).addLabelCommand(primary, true);
      }
      if (secondary != null) {
         ((ItemScreen) page).addLabelCommand(secondary, false);
      }
      return page;
   }

   public final Object createItem(String name) {
      return new PlaylistScreen(name);
   }

   public final SoftKeyBar createSoftKeyBar() {
      return SoftKeyBar.create();
   }

   public void run() {
      if (currentScreen instanceof Paintable) {
         ((Paintable) currentScreen).repaint();
      }
   }

   private void recordHistory(Object o) {
      if (o instanceof Paintable) {
         Paintable paintable = (Paintable) o;
         reverse = false;
         int hashCode = paintable.hashCode();
         // The incoming hash is written to slot 0, so the search below finds it at once: the
         // history shrinks to one entry and the slide runs in reverse.
         if (paintable.isActive() && recentCount >= 2) {
            recentHashes[0] = hashCode;
            recentHashes[1] = recentHashes[recentCount - 1];
         }
         // Finding the hash again means returning to an earlier screen, so later entries are
         // dropped and reverse is set. Example: with history A,B,C, showing B leaves A,B with
         // reverse true.
         for (int i = 0; i < recentCount; i++) {
            if (recentHashes[i] == hashCode) {
               reverse = true;
               recentCount = i + 1;
               break;
            }
         }
         if (!reverse && recentCount < recentHashes.length) {
            recentHashes[recentCount++] = hashCode;
         }
         // The outgoing screen becomes the panel that slides away; if it is not paintable, no
         // slide happens.
         if (!(currentScreen instanceof Paintable)) {
            animatedPanel = null;
            return;
         } else {
            animatedPanel = (Paintable) currentScreen;
            animating = true;
            animationStep = 0;
         }
      }
   }

   public boolean paintTransition(Object source, Object graphicsArg) {
      if (super.paintTransition(source, graphicsArg)) {
         return true;
      } else if (source == animatedPanel) {
         return super.paintTransition(source, graphicsArg);
      } else if (animating && source instanceof Paintable && animatedPanel != null) {
         Paintable target = (Paintable) source;
         Bounds clip = new Bounds((Graphics) graphicsArg);
         // Example: a 240-wide target with a table entry of 25 gives offset 60. Forward, the old
         // panel is drawn at -60 and the next starts at 180; in reverse, they are at 60 and -180.
         int offset = target.getWidth() * animationTable[animationStep] / 100;
         int y = 0;
         int x = 0;
         int width = target.getWidth();
         int shiftCur;
         int shiftNext;
         if (reverse) {
            shiftCur = offset;
            shiftNext = -width + shiftCur;
         } else {
            shiftCur = -offset;
            shiftNext = width + shiftCur;
         }
         // Each frame advances the step and queues run to repaint the current screen. After the
         // last frame animating is cleared, so later calls draw no slide.
         animationStep++;
         if (animationStep < animationTable.length) {
            Display.getDisplay(midlet).callSerially(this);
            animating = true;
         } else {
            Display.getDisplay(midlet).callSerially(this);
            animating = false;
         }
         Graphics graphics;
         (graphics = (Graphics) graphicsArg).translate(shiftCur, 0);
         animatedPanel.paint2(graphics);
         graphics.translate(-shiftCur, 0);
         graphics.translate(shiftNext, 0);
         clip.applyClip((Graphics) graphicsArg);
      }
      return false;
   }

   public final boolean isAnimating() {
      return animating;
   }


}
