/*
 * Tracks which sprites are in memory with one set of bits per sprite slot in ImageLoaded, and also
 * draws the loading screen and builds the fonts. markWanted requests slots and clearUnneeded drops
 * requests that lack the 0x4 bit. loadNextSprite loads one requested slot per call while
 * countPending reports how many remain, and releaseUnused frees slots that are neither requested
 * nor 0x4-marked. spriteTable supplies the image id and flags that each slot passes to ImageCache,
 * and the drawing methods use the shared Graphics g, which must be set before they run.
 */
import javax.microedition.lcdui.Graphics;

public final class ResourceLoader implements LookupTables {

    static Graphics g;
    /**
     * Per-slot bits: 0x1 is set after a successful load, 0x2 while the slot is requested, and 0x4
     * keeps the request through clearUnneeded and the slot through releaseUnused.
     */
    static int[] ImageLoaded;
    static String[] SoundData;
    static int[] SpriteData;
    static short[] sineTable;
    /**
     * Three shorts per slot at index 3*i: the image id for ImageCache, a mode for setMode, and
     * load flags.
     */
    static short[] spriteTable;

    ResourceLoader(GameCanvas gc) {}

    static {
        // 46 slots, one for each triple in spriteTable.
        ImageLoaded = new int[46];
        SoundData = new String[] { "mainTheme.mid", "start.wav", "wrong.wav", "explode.wav", "swap.wav", "selecttile.wav", "gridcollapse.wav", "movecursor.wav" };
        SpriteData = new int[] { 48, 4, 4, 4, 4, 4, 4, 4, 4 };
        ResourceLoader.sineTable = new short[] { 0, 6, 12, 19, 25, 31, 37, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 110, 115, 121, 126, 132, 137, 142, 148, 153, 158, 163, 167, 172, 177, 181, 186, 190, 194, 198, 202, 206, 210, 213, 217, 220, 223, 226, 229, 232, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 255, 256 };
        ResourceLoader.spriteTable = new short[] { 0, 1, 0, 4, 1, 0, 12, 1, 0, 5, 1, 0, 7, 1, 0, 8, 1, 0, 9, 1, 0, 6, 1, 0, 10, 1, 0, 11, 1, 0, 13, 1, 0, 14, 1, 0, 15, 1, 0, 16, 1, 0, 17, 1, 0, 18, 1, 0, 19, 1, 0, 20, 1, 0, 21, 1, 0, 22, 1, 0, 23, 1, 0, 24, 1, 0, 25, 1, 0, 26, 1, 0, 27, 1, 0, 28, 1, 0, 29, 1, 0, 30, 1, 0, 31, 1, 0, 32, 1, 0, 33, 1, 0, 34, 1, 0, 35, 1, 0, 36, 1, 0, 37, 1, 0, 38, 1, 0, 39, 1, 0, 40, 1, 0, 41, 1, 0, 42, 1, 0, 43, 1, 0, 44, 1, 0, 45, 1, 0, 46, 1, 0, 47, 1, 0, 48, 1, 0 };
    }

    static void drawHud() {
        // Fills with colour 0, then draws text entry 12 with font 0, centred horizontally from
        // textTop.
        GameCanvas.fillBackground(ResourceLoader.g, 0);
        // Text wraps at 3/4 of the screen, which is 180 px on a 240 px screen.
        GameCanvas.fonts[0].drawWrapped(ResourceLoader.g, GameCanvas.getText(12), GameCanvas.centerX,
                GameCanvas.textTop, GameCanvas.width * 3 / 4, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * array holds slot indices below 46; passing 0x4 in flags keeps the request through
     * clearUnneeded, so flags 4 turns a slot value of 0 into 6.
     */
    static void markWanted(final short[] array, final int flags) {
        for (int i = 0; i < array.length; ++i) {
            ResourceLoader.ImageLoaded[array[i]] |= (0x2 | flags);
        }
    }

    static void clearUnneeded() {
        for (int i = 0; i < ResourceLoader.ImageLoaded.length; ++i) {
            if ((ResourceLoader.ImageLoaded[i] & 0x4) == 0x0) {
                // 0xFFFFFFFD clears only bit 0x2, so loaded sprites stay in memory until
                // releaseUnused.
                ResourceLoader.ImageLoaded[i] &= 0xFFFFFFFD;
            }
        }
    }

    static int countPending() {
        int j = 0;
        for (int i = 0; i < ResourceLoader.ImageLoaded.length; ++i) {
            // Counts slots that are requested but not yet loaded: a value of 6 counts, while 7 and
            // 4 do not.
            if ((ResourceLoader.ImageLoaded[i] & 0x3) == 0x2) {
                ++j;
            }
        }
        return j;
    }

    /**
     * Tries only the lowest pending slot and returns true even when that load fails; a failed slot
     * keeps bit 0x1 clear and is tried again on the next call.
     */
    static boolean loadNextSprite() {
        boolean pending = false;
        for (int firstUnloaded = 0; firstUnloaded < ResourceLoader.ImageLoaded.length; ++firstUnloaded) {
            if ((ResourceLoader.ImageLoaded[firstUnloaded] & 0x3) == 0x2) {
                loadSprite(firstUnloaded);
                pending = true;
                break;
            }
        }
        return pending;
    }

    private static void loadSprite(final int i) {
        boolean loaded = false;
        final int base = 3 * i;
        final short imageId = ResourceLoader.spriteTable[base];
        final int spriteFlags = ResourceLoader.spriteTable[base + 2];
        try {
            GameCanvas.sprites[i] = ImageCache.load(imageId, spriteFlags);
            GameCanvas.sprites[i].prepare();
            loaded = true;
        } catch (Throwable t) {
            GameCanvas.sprites[i] = null;
            System.gc();
        }
        if (loaded) {
            // The loaded bit is set only after prepare succeeds.
            ResourceLoader.ImageLoaded[i] |= 0x1;
        }
    }

    static void releaseUnused() {
        for (int i = 0; i < ResourceLoader.ImageLoaded.length; ++i) {
            // A slot with neither 0x2 nor 0x4 loses its loaded bit and is released, whether or not
            // it was ever loaded.
            if ((ResourceLoader.ImageLoaded[i] & 0x6) == 0x0) {
                ResourceLoader.ImageLoaded[i] &= 0xFFFFFFFE;
                ImageCache.release(i);
                GameCanvas.sprites[i] = null;
            }
        }
    }

    static void updateSprites() {
        for (int i = 0; i < ResourceLoader.ImageLoaded.length; ++i) {
            if ((ResourceLoader.ImageLoaded[i] & 0x1) != 0x0) {
                final int base = 3 * i;
                if ((ResourceLoader.spriteTable[base + 2] & 0x0) != 0x0) {
                    GameCanvas.sprites[i].setMode(ResourceLoader.spriteTable[base + 1]);
                }
            }
        }
    }

    static void drawProgress(final int progress) {

        drawBackground();

        drawProgressBar(ResourceLoader.g, progress);
    }

    // progress is given in 1/256 steps of the bar width
    static void drawProgressBar(final Graphics g, final int progress) {
        // For a 240 by 320 screen: margin is 30, barWidth is 180, progress 128 fills 90 px, and y
        // is 240. The two extra pixels mean that progress 0 still shows a 2 px sliver.
        final int margin = GameCanvas.width >> 3;
        final int barWidth = GameCanvas.width - (margin << 1);
        final int filled = barWidth * progress >> 8;
        final int y = 3 * GameCanvas.height >> 2;
        // A 4 px band is drawn first, then a 2 px band in a second colour directly below it.
        g.setColor(16760832);
        g.fillRect(margin - 1, y, filled + 2, 4);
        g.setColor(12615680);
        g.fillRect(margin - 1, y + 4, filled + 2, 2);
    }

    static void initButtons(final int stage) {
        switch (stage) {
            case 0: {
                // For values 1 and 2 all three slots share one Button, so the spacing calls below
                // set the same object three times.
                if (BoxALMidlet.feature207Value != 2 && BoxALMidlet.feature207Value != 1) {
                    GameCanvas.fonts[0] = new Button(1, 0, 9502719, 0, true);
                    GameCanvas.fonts[1] = new Button(1, 0, 16777215, 0, true);
                    GameCanvas.fonts[2] = new Button(1, 0, 16777088, 0, true);
                }
                else {
                    GameCanvas.fonts[0] = new Button(1, 0, (BoxALMidlet.feature207Value == 2) ? 9502719 : 16777215, 0, true);
                    GameCanvas.fonts[1] = GameCanvas.fonts[0];
                    GameCanvas.fonts[2] = GameCanvas.fonts[0];
                }
                GameCanvas.fonts[0].setLineSpacing(-1);
                GameCanvas.fonts[0].setCharSpacing(-3);
                GameCanvas.fonts[1].setLineSpacing(-1);
                GameCanvas.fonts[1].setCharSpacing(-3);
                GameCanvas.fonts[2].setLineSpacing(-1);
                GameCanvas.fonts[2].setCharSpacing(-3);
                return;
            }
            default: {
                // Aliasing fonts[0] requires stage 0 to have run first.
                if (BoxALMidlet.feature207Value == 1) {
                    GameCanvas.fonts[3] = GameCanvas.fonts[0];
                }
                else {
                    GameCanvas.fonts[3] = new Button(3, 2, 16777215, 0, true);
                    GameCanvas.fonts[3].setLineSpacing(-2);
                    GameCanvas.fonts[3].setCharSpacing(0);
                }
            }
        }
    }

    static void drawBackground() {
        // Sprite 7 must already be loaded. It is drawn only when it covers the whole screen.
        // Otherwise the screen gets a solid fill.
        if (GameCanvas.width <= GameCanvas.sprites[7].getWidth() && GameCanvas.height <= GameCanvas.sprites[7].getHeight()) {
            ImageCache.draw(ResourceLoader.g, GameCanvas.sprites[7], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            ResourceLoader.g.setColor(4533852);
            ResourceLoader.g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        }
    }

}
