import javax.microedition.lcdui.Graphics;

/**
 * Framework side of the game that BoxALCanvas drives: the clock with paused time taken out, the
 * screen layout, the handset key table, the touch position, the text table and the soft-key
 * labels drawn over every frame.
 */
abstract class GameBase {

    /** Total time spent paused; currentTime() leaves it out. */
    static long pausedTime;
    static int lastPauseDuration;
    /** Clock of the current frame, set by tick(). */
    static long frameTime;
    /** A nonzero value holds update(). */
    static int updateHold;
    static int clipWidth, clipHeight;
    static int width, height, centerX, centerY, textTop;

    /** Handset key table row (slots 1 UP, 2 LEFT, 3 left soft, 4 right soft, 5 RIGHT, 6 DOWN, 8 FIRE). */
    static short[] keyMap;
    /** Custom number key codes from line 41 of /boxal.inf. */
    static short[] numberKeyCodes;
    /** Key bit of each keyMap slot. */
    static final int[] slotBits = {0, 0x4, 0x1, 0x200, 0x400, 0x2, 0x8, 0, 0x10};
    /** Bits of the keys held down. */
    static int keysHeld;

    static int touchX, touchY, touchOffset;
    static int pressState, dragX, dragY;

    static String[] texts;
    /** Text ids of the left and right soft-key labels, -1 for none. */
    static int softLeft = -1, softRight = -1;
    /** Nonzero when the soft-key labels are drawn as buttons for touch. */
    static int touchLayout;

    static int frameDelayMs() {
        return 50;
    }

    static long currentTime() {
        return System.currentTimeMillis() - pausedTime;
    }

    static void tick() {
        frameTime = currentTime();
    }

    static void layoutScreen() {
        width = clipWidth;
        height = clipHeight;
        centerX = width >> 1;
        centerY = height >> 1;
        textTop = height >> 2;
    }

    static void fillRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void clearRegion(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Key bit for a key code: the handset row (row 1 until one is chosen), then '0'..'9' as bits
     * 12..21. Other codes give 0.
     */
    static int mapKey(int keyCode) {
        short[] row = keyMap != null ? keyMap : BoxALCanvas.keyMappings[1];
        for (int slot = 1; slot < row.length; slot++) {
            if (row[slot] == keyCode && slotBits[slot] != 0) {
                return slotBits[slot];
            }
        }
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (12 + keyCode - '0');
        }
        return 0;
    }

    static String getText(int id) {
        return texts[id];
    }

    /** Sets the two soft-key labels (text ids, -1 for none). */
    static void setSoftKeyLabels(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    /** Soft-key bit for a tap on a shown label, 0 elsewhere. */
    static int softKeyAt(int x, int y) {
        if (y < height - GameCanvas.fonts[3].getLineHeight() - 8) {
            return 0;
        }
        if (x < width / 4 && softLeft >= 0) {
            return 0x200;
        }
        if (x > 3 * width / 4 && softRight >= 0) {
            return 0x400;
        }
        return 0;
    }

    /** Overlay after every render: the soft-key labels in the bottom corners. */
    static void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, width, height);
        if (GameCanvas.fonts[3] == null) {
            return;
        }
        int y = height - 4;
        int plateHeight = GameCanvas.sprites[41] == null ? 0 : GameCanvas.sprites[41].getHeight();
        if (touchLayout != 0 && plateHeight > 0) {
            // Touch layout: the labels stand on plates, so they read as buttons.
            if (softLeft >= 0) {
                GameCanvas.drawLabel(g, 0, height - plateHeight, width / 4);
            }
            if (softRight >= 0) {
                GameCanvas.drawLabel(g, width - width / 4, height - plateHeight, width / 4);
            }
        }
        if (softLeft >= 0) {
            GameCanvas.fonts[3].drawString(g, getText(softLeft), 4, y, Graphics.BOTTOM | Graphics.LEFT, false);
        }
        if (softRight >= 0) {
            GameCanvas.fonts[3].drawString(g, getText(softRight), width - 4, y, Graphics.BOTTOM | Graphics.RIGHT, false);
        }
    }

    abstract void update();

    abstract void render(Graphics g);

    abstract void onKey(int action);

    abstract void onPause();

    abstract void onPointerPressed();

    abstract void onPointerReleased();
}
