/*
 * Runs a MIDP game on a GameCanvas: run() is the frame loop that updates the current game,
 * repaints, calls GameBase.tick() and sleeps to keep a frame rate. The loop runs on its own thread
 * or, when BoxALMidlet.serialCalls is set, one pass per Display.callSerially callback. paint()
 * grabs the screen size on the first paint, shows a reorientation screen when the handset is held
 * the wrong way, and otherwise renders the game, optionally through a back buffer. Key and pointer
 * callbacks write into GameBase statics and forward to the game, while pause() and resume() add
 * hidden time to GameBase.pausedTime. The game screen is built from run() only after the first
 * paint has run and ready is true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoxALCanvas extends GameCanvas implements Runnable {

  /** Main game loop thread. */
  static Thread gameThread;
  /**
   * While true the loop keeps going. Once false, run() stops and calls exitPlatform().
   */
  static boolean running = true;
  /**
   * Gates building and drawing the game. enableApp() sets it, and it stays false under rotation
   * unless feature131Is3 is set. paint() then sets it on its first ordinary pass and draws nothing
   * that pass.
   */
  static boolean ready = false;
  /**
   * With feature221Enabled, keyPressed only stores the code here, and run() handles it on the
   * loop. A later press in the same frame overwrites an earlier one.
   */
  int pendingKey;
  static BoxALCanvas instance = null;
  static Display display = null;
  static boolean needsInit = true;
  /**
   * Target milliseconds per frame. It stays 50 until the first frame with a game reads
   * GameBase.frameDelayMs().
   */
  static long frameDelay = 50L;
  static int minFrameDelay = 3;
  /**
   * -9999 means no frame has finished yet. resume() checks for this value before measuring time
   * since the last frame.
   */
  static long lastFrameTime = -9999L;
  static boolean paused = false;
  static String exitUrl = null;
  static boolean wasShown;
  /**
   * Off-screen image used when feature208Enabled. It is rebuilt whenever GameBase's clip size
   * differs from its size.
   */
  Image backBuffer = null;
  static GameBase game = null;
  static boolean reorientating = false;
  /**
   * Holds the previous paint's reorientating value, so pause() runs only on entering the wrong
   * orientation and resume() only on leaving it.
   */
  static boolean lastReorientating = reorientating;
  static boolean firstPaint = true;
  static long lastPaintTime = -1L;
  static boolean fixedSize = false;
  boolean isPaused = false;
  static long pauseStart = -9999L;
  static long lastShowTime = -1L;
  static int keyFlags = 0;
  static int numberKeyMask = 0;
  /**
   * 4567 is the "no match" index from detectDevice(). With it, setKeyMaps() leaves GameBase.keyMap
   * alone.
   */
  static int mapIndex = 4567;
  /**
   * Rows of nine key codes in GameBase.keyMap's slot order, picked by the index detectDevice()
   * returns. Slots 0 and 7 are 0 in every row.
   */
  public static final short[][] keyMappings = new short[][]{{0, -1, -2, -21, -22, -5, -6, 0, -20}, {0, -1, -3, -6, -7, -4, -2, 0, -5}, {0, -1, -3, -7, -6, -4, -2, 0, -5}, {0, -1, -3, -202, -203, -4, -2, 0, -5}, {0, -59, -61, -1, -4, -62, -60, 0, -26}, {0, 1, 2, 21, 22, 5, 6, 0, 20}, {0, 1, 2, 21, 22, 5, 6, 0, 8}, {0, -1, -2, -21, -22, -5, -6, 0, -8}, {0, -1, -3, 105, 106, -4, -2, 0, -5}, {0, -1, -3, -7, -8, -4, -2, 0, -5}};

  /** Creates and shows the single game canvas if none exists yet. */
  static void showCanvas() {
    if (instance == null) {
      instance = new BoxALCanvas();
      Display.getDisplay(BoxALMidlet.instance).setCurrent(instance);
    }
  }

  /**
   * Rotation-enabled setups other than feature131Is3 start not ready, and paint() sets ready once
   * the orientation is right.
   */
  static void enableApp() {
    ready = true;
    if (BoxALMidlet.rotationEnabled && !BoxALMidlet.feature131Is3) {
      ready = false;
    }
  }

  /**
   * Looks up the Display once and reuses it afterwards.
   */
  static Display getDisplay() {
    if (display == null) {
      display = Display.getDisplay(BoxALMidlet.instance);
    }
    return display;
  }

  /**
   * Switches to full screen unless feature25Enabled, then starts the frame loop either on a new
   * thread or as a serial callback.
   */
  public BoxALCanvas() {
    super(false);
    if (!BoxALMidlet.feature25Enabled) {
      super.setFullScreenMode(true);
    }
    instance = this;
    if (!BoxALMidlet.serialCalls) {
      System.out.println("first launchMainThread()");
      this.startThread();
    } else {
      getDisplay().callSerially(this);
    }
  }

  private void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void run() {
    boolean again = true;
    do {
      if (game != null) {
        if (needsInit) {
          needsInit = false;
          frameDelay = GameBase.frameDelayMs();
        }
        // GameCanvas.getKeyStates() clears latched key states. The result is discarded, so this
        // drops any states latched since the last frame.
        instance.getKeyStates();
      }
      try {
        if (game != null) {
          try {
            if (BoxALMidlet.feature14Enabled) {
              // A change in isShown() between frames is treated as hide or show. This pauses or
              // resumes even when the platform sends no notify calls.
              boolean shown = this.isShown();
              if (wasShown && !shown) {
                this.pause();
              }
              if (!wasShown && shown) {
                this.resume(this.isPaused);
              }
              wasShown = shown;
            }
            // Game time stands still while the handset is turned or updateHold is nonzero.
            if (!reorientating && GameBase.updateHold == 0) {
              game.update();
            }
            if (BoxALMidlet.feature221Enabled) {
              if (this.pendingKey != 0) {
                this.handleKey(this.pendingKey);
              }
              this.pendingKey = 0;
            }
          } catch (Exception ex) {
          }
        } else if (!firstPaint && ready) {
          // The game screen is built only once the first paint has recorded the clip size.
          System.out.println("makeBoxALApplication in BoxALCanvas.run()");
          BoxALMidlet.createGameScreen();
        }
        if (running) {
          this.repaint();
          if (BoxALMidlet.feature26Enabled) {
            this.serviceRepaints();
          }
        }
        // GameBase.tick() runs every frame, even while the game update is held.
        GameBase.tick();
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        try {
          // Sleep whatever is left of the frame. Example: frameDelay 50, elapsed 20 gives 30 ms,
          // while elapsed 70 gives -20, raised to minFrameDelay 3. On the first frame
          // lastFrameTime is -9999, so elapsed is large and the sleep is 3 ms.
          long sleepMs = frameDelay - elapsed;
          if (sleepMs > frameDelay) {
            sleepMs = frameDelay;
          }
          if (BoxALMidlet.feature2Enabled) {
            Thread.sleep(BoxALMidlet.feature2Value);
          } else {
            if (sleepMs < minFrameDelay) {
              sleepMs = minFrameDelay;
            }
            if (sleepMs > 0L) {
              Thread.sleep(sleepMs);
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        long nowAfter = System.currentTimeMillis();
        // While the reorientation screen shows, the whole frame, sleep included, is added to
        // pausedTime so the game clock does not advance.
        if (reorientating) {
          GameBase.pausedTime += nowAfter - lastFrameTime;
        }
        lastFrameTime = nowAfter;
      } catch (Throwable ex) {
      }
      // The loop ends after one pass in serial mode, when another thread has replaced gameThread,
      // or when running is false.
      if (BoxALMidlet.serialCalls || gameThread != Thread.currentThread() || !running) {
        again = false;
      }
    } while (again);
    // Still running: continue on a fresh thread, or queue the next pass through callSerially.
    if (running) {
      if (!BoxALMidlet.serialCalls) {
        instance.startThread();
        return;
      }
      getDisplay().callSerially(this);
      return;
    }
    exitPlatform();
  }

  private static void exitPlatform() {
    gameThread = null;
    // The exit URL is opened through platformRequest only when feature103Value is 1 and exitUrl
    // has been set.
    if (BoxALMidlet.feature103Enabled && BoxALMidlet.feature103Value == 1 && exitUrl != null) {
      try {
        BoxALMidlet.instance.platformRequest(exitUrl);
      } catch (Exception e) {
        // ignored
      }
    }
  }

  /**
   * Blanks the canvas, then covers a square as large as the bigger of canvas and clip sizes, so
   * both orientations are blanked. Then draws the prompt at x = textX and half the canvas height.
   */
  private void drawReorientate(Graphics graphics, int textX) {
    int width = super.getWidth();
    int height = super.getHeight();
    GameBase.fillRegion(graphics, 0, 0, width, height);
    graphics.setColor(0);
    GameBase.clearRegion(graphics, 0, 0, width, height);
    if (GameBase.clipWidth > width) {
      width = GameBase.clipWidth;
    }
    if (GameBase.clipHeight > height) {
      height = GameBase.clipHeight;
    }
    if (height > width) {
      width = height;
    }
    try {
      GameBase.fillRegion(graphics, 0, 0, width, width);
    } catch (Exception e) {
      // ignored
    }
    try {
      GameBase.clearRegion(graphics, 0, 0, width, width);
    } catch (Exception e) {
      // ignored
    }
    // White small system font. textX carries the orientation value passed from paint().
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.setColor(0xFFFFFF);
    graphics.drawString("Please Reorientate Handset Screen", textX, super.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
  }

  public final void paint(Graphics graphics) {
    if (BoxALMidlet.feature11Enabled) {
      if (lastPaintTime != -1L && !paused) {
        int idleMs;
        // A gap between paints longer than feature11Value counts as a hidden period. It is booked
        // as a pause and resumed at once, and resume adds it to pausedTime as lastPauseDuration.
        if ((idleMs = (int) (System.currentTimeMillis() - lastPaintTime)) > BoxALMidlet.feature11Value) {
          GameBase.lastPauseDuration = idleMs;
          this.pause();
          this.isPaused = false;
          this.resume(false);
        }
      }
      paused = false;
      lastPaintTime = System.currentTimeMillis();
    }
    if (firstPaint) {
      firstPaint = false;
      if (!fixedSize && !BoxALMidlet.feature23Enabled) {
        // Screen size is taken from the first paint's clip unless fixedSize or feature23Enabled.
        GameBase.clipHeight = graphics.getClipHeight();
        GameBase.clipWidth = graphics.getClipWidth();
      }
      GameBase.layoutScreen();
      return;
    }
    if (game == null && ready && !BoxALMidlet.rotationEnabled) {
      // Magenta fill while the game screen is not built yet.
      graphics.setColor(0xFF00FF);
      GameBase.clearRegion(graphics, 0, 0, GameBase.clipWidth, GameBase.clipHeight);
      return;
    }
    // 4 marks the wrong orientation. feature131Is3 compares the width with the recorded clipWidth,
    // feature131Is1 rejects landscape, and feature131Is2 rejects portrait.
    int orientation = 0;
    if (BoxALMidlet.rotationEnabled) {
      if (BoxALMidlet.feature131Is3) {
        if (super.getWidth() != GameBase.clipWidth) {
          orientation = 4;
        }
      } else if (BoxALMidlet.feature131Is1) {
        if (super.getWidth() > super.getHeight()) {
          orientation = 4;
        }
      } else if (BoxALMidlet.feature131Is2 && super.getWidth() < super.getHeight()) {
        orientation = 4;
      }
    }
    if (BoxALMidlet.rotationEnabled) {
      reorientating = false;
    }
    if (orientation > 0) {
      reorientating = true;
      if (!lastReorientating) {
        this.pause();
        if (BoxALMidlet.feature28Enabled) {
          Display.getDisplay(BoxALMidlet.instance).setCurrent(instance);
        }
      }
      lastReorientating = reorientating;
      this.drawReorientate(graphics, orientation);
      return;
    }
    if (lastReorientating) {
      // Coming back from the wrong orientation before ready, the clip size is read again so it
      // matches the turned screen.
      if (!fixedSize && !ready) {
        GameBase.clipHeight = graphics.getClipHeight();
        GameBase.clipWidth = graphics.getClipWidth();
      }
      this.resume(this.isPaused);
    }
    lastReorientating = reorientating;
    if (!ready) {
      ready = true;
      return;
    }
    Graphics targetGraphics = graphics;
    if (BoxALMidlet.feature208Enabled) {
      if (backBuffer == null || backBuffer.getWidth() != GameBase.clipWidth || backBuffer.getHeight() != GameBase.clipHeight) {
        try {
          backBuffer = Image.createImage(GameBase.clipWidth, GameBase.clipHeight);
        } catch (Exception e) {
          // ignored
        }
      }
      if (backBuffer != null) {
        // The game and soft keys draw into the back buffer. It is copied to the screen afterwards,
        // and graphics is set back to the screen's.
        graphics = backBuffer.getGraphics();
      }
    }
    game.render(graphics);
    GameBase.drawSoftKeys(graphics);
    if (BoxALMidlet.feature208Enabled) {
      if (backBuffer != null) {
        targetGraphics.drawImage(backBuffer, 0, 0, 0);
      }
      graphics = targetGraphics;
    }
    int gapHeight;
    // Blacks out the strip below feature21Value2. Example: height 320 and feature21Value2 300 fill
    // the 20 pixels from y 300.
    if (BoxALMidlet.feature23Enabled && BoxALMidlet.feature225Enabled && (gapHeight = super.getHeight() - BoxALMidlet.feature21Value2) > 0) {
      graphics.setColor(0);
      graphics.setClip(0, 0, super.getWidth(), super.getHeight());
      graphics.fillRect(0, BoxALMidlet.feature21Value2, super.getWidth(), gapHeight);
    }
  }

  protected final void keyPressed(int keyCode) {
    if (BoxALMidlet.feature221Enabled) {
      this.pendingKey = keyCode;
    } else {
      this.handleKey(keyCode);
    }
  }

  protected final void keyReleased(int keyCode) {
    // mapKey's result is used as a bit mask, and its bits are cleared from keysHeld.
    GameBase.keysHeld &= ~GameBase.mapKey(keyCode);
  }

  private void handleKey(int keyCode) {
    if (reorientating) {
      return;
    }
    if (game == null) {
      return;
    }
    int action;
    // Actions -6 and -7 only clear bits in keyFlags and never reach the game.
    if ((action = GameBase.mapKey(keyCode)) == -6) {
      updateKeyFlags(false);
      return;
    }
    if (action == -7) {
      updateKeyFlags(true);
      return;
    }
    // Only the codes KEY_NUM0 to KEY_NUM9 touch numberKeyMask.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      // Keys '0'..'9' clear their bit in numberKeyMask. Example: '3' ANDs with 4095 - 8 = 4087;
      // bits 12 and up are cleared too.
      numberKeyMask &= 4095 - (1 << keyCode - KEY_NUM0);
    }
    game.onKey(action);
  }

  /**
   * Clears flag bits; pressed clears 8192|16 = 8208, otherwise 128|8 = 136. Subtracting from
   * Integer.MAX_VALUE also clears the sign bit.
   */
  private static void updateKeyFlags(boolean pressed) {
    if (game == null) {
      return;
    }
    int baseFlag;
    if (pressed) {
      baseFlag = 8192;
    } else {
      baseFlag = 128;
    }
    int mask;
    if (pressed) {
      mask = baseFlag | 0x10;
    } else {
      mask = baseFlag | 8;
    }
    keyFlags &= Integer.MAX_VALUE - mask;
  }

  protected final void showNotify() {
    // resume() calls setCurrent, which can bring a showNotify right back. A show within two frames
    // of the last resume is ignored, for example 100 ms when frameDelay is 50.
    if (BoxALMidlet.feature28Enabled && System.currentTimeMillis() - lastShowTime < frameDelay << 1) {
      return;
    }
    if (!BoxALMidlet.ignoreShowNotify && !BoxALMidlet.feature11Enabled) {
      this.resume(true);
    }
  }

  protected final void hideNotify() {
    if (!BoxALMidlet.feature11Enabled) {
      this.pause();
    }
  }

  /**
   * keepTime records the time since the last frame as lastPauseDuration. pausedTime then grows by
   * the time since pauseStart if paused, else by lastPauseDuration. isPaused is cleared only once
   * a game exists.
   */
  protected final void resume(boolean keepTime) {
    if (BoxALMidlet.feature28Enabled && BoxALMidlet.instance != null && instance != null) {
      lastShowTime = System.currentTimeMillis();
      Display.getDisplay(BoxALMidlet.instance).setCurrent(instance);
    }
    if (keepTime && lastFrameTime != -9999L) {
      GameBase.lastPauseDuration = (int) (System.currentTimeMillis() - lastFrameTime);
    }
    if (this.isPaused) {
      GameBase.pausedTime += System.currentTimeMillis() - pauseStart;
    } else {
      GameBase.pausedTime += GameBase.lastPauseDuration;
    }
    if (game == null) {
      return;
    }
    this.isPaused = false;
  }

  final void pause() {
    // pauseStart is set even without a game, so a later resume can still measure from it.
    pauseStart = System.currentTimeMillis();
    if (game == null) {
      return;
    }
    game.onPause();
    this.isPaused = true;
  }

  protected final void sizeChanged(int width, int height) {
    if (game == null) {
      return;
    }
  }

  protected final void pointerPressed(int touchX, int touchY) {
    GameBase.touchX = touchX;
    // touchOffset shifts every vertical touch coordinate before the game sees it.
    GameBase.touchY = touchY + GameBase.touchOffset;
    if (game != null) {
      game.onPointerPressed();
    }
    // A positive pressState becomes 2 after each press.
    if (GameBase.pressState > 0) {
      GameBase.pressState = 2;
    }
  }

  protected final void pointerReleased(int touchX, int touchY) {
    GameBase.touchX = touchX;
    GameBase.touchY = touchY + GameBase.touchOffset;
    if (game != null) {
      game.onPointerReleased();
    }
    // Drag offsets reset on every release.
    GameBase.dragX = 0;
    GameBase.dragY = 0;
  }

  protected final void pointerDragged(int touchX, int touchY) {
    GameBase.touchX = touchX;
    GameBase.touchY = touchY + GameBase.touchOffset;
  }

  /**
   * With feature41Enabled, the configured codes replace both keyMap and numberKeyCodes. Otherwise
   * a detected row sets keyMap.
   */
  static void setKeyMaps() {
    if (!BoxALMidlet.feature41Enabled) {
      if (mapIndex != 4567) {
        GameBase.keyMap = keyMappings[mapIndex];
        return;
      }
    } else {
      // Custom codes replace both keyMap and numberKeyCodes; a fixed row only sets keyMap.
      GameBase.keyMap = new short[]{0, (short) BoxALMidlet.feature41Value4, (short) BoxALMidlet.feature41Value6, (short) BoxALMidlet.feature41Value1, (short) BoxALMidlet.feature41Value2, (short) BoxALMidlet.feature41Value7, (short) BoxALMidlet.feature41Value5, 0, (short) BoxALMidlet.feature41Value3};
      GameBase.numberKeyCodes = new short[]{(short) BoxALMidlet.feature41Value8, (short) BoxALMidlet.feature41Value9, (short) BoxALMidlet.feature41Value10, (short) BoxALMidlet.feature41Value11, (short) BoxALMidlet.feature41Value12, (short) BoxALMidlet.feature41Value13, (short) BoxALMidlet.feature41Value14, (short) BoxALMidlet.feature41Value15, (short) BoxALMidlet.feature41Value16, (short) BoxALMidlet.feature41Value17, (short) BoxALMidlet.feature41Value18, (short) BoxALMidlet.feature41Value19};
    }
  }

  /** Picks a key-mapping index from the handset's key codes; 4567 means none matched. */
  final int detectDevice() {
    // The first probe whose code maps to FIRE picks the keyMappings row.
    if (this.gameActionOf(-20) == FIRE) {
      return 0;
    }
    if (this.gameActionOf(20) == FIRE) {
      return 5;
    }
    if (this.gameActionOf(8) == FIRE) {
      return 6;
    }
    if (this.gameActionOf(-8) == FIRE) {
      return 7;
    }
    if (this.gameActionOf(-26) == FIRE) {
      return 4;
    }
    // noSoftKeys stays 1 unless getGameAction throws for -6 or -7. hasMenuKeys is set when it
    // throws for -202 or -203.
    int noSoftKeys = 1;
    if (this.gameActionOf(-6) == -1879048191) {
      noSoftKeys = 0;
    } else if (this.gameActionOf(-7) == -1879048191) {
      noSoftKeys = 0;
    }
    int hasMenuKeys = 0;
    if (this.gameActionOf(-202) == -1879048191) {
      hasMenuKeys = 1;
    } else if (this.gameActionOf(-203) == -1879048191) {
      hasMenuKeys = 1;
    }
    // Without a -202/-203 failure, a "Jbed" platform gets row 3, or row 9 if it also names
    // "FastBCC".
    if (hasMenuKeys == 0 && BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "Jbed")) {
      if (!BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "FastBCC")) {
        return 3;
      }
      return 9;
    }
    if (noSoftKeys != 0) {
      if (BoxALMidlet.containsIgnoreCase(BoxALMidlet.platform, "j2me")) {
        int matchesScreen = 0;
        int width = super.getWidth();
        int height = super.getHeight();
        // A "j2me" platform with a 128x142, 128x144 or 176x195 canvas gets row 2, and every other
        // case in this branch gets row 1.
        if (width == 128 && (height == 142 || height == 144)) {
          matchesScreen = 1;
        }
        if (width == 176 && height == 195) {
          matchesScreen = 1;
        }
        if (matchesScreen != 0) {
          return 2;
        }
      }
      return 1;
    }
    int hasAltKeys = 0;
    if (this.gameActionOf(105) == -1879048191) {
      hasAltKeys = 1;
    } else if (this.gameActionOf(106) == -1879048191) {
      hasAltKeys = 1;
    }
    // A -202/-203 failure alone gives row 8, and a 105/106 failure alone gives row 3. Both or
    // neither gives 4567.
    if (hasMenuKeys != 0 && hasAltKeys == 0) {
      return 8;
    }
    if (hasMenuKeys == 0 && hasAltKeys != 0) {
      return 3;
    }
    return 4567;
  }

  /**
   * Returns -1879048191 instead of throwing when getGameAction rejects the code, so callers can
   * treat that value as "not a valid key".
   */
  private int gameActionOf(int keyCode) {
    int action;
    try {
      action = this.getGameAction(keyCode);
    } catch (Exception ex) {
      action = -1879048191;
    }
    return action;
  }
}
