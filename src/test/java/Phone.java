import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless phone starts the MIDlet in the tests' own class loader,
 * with the attributes of its manifest, then its loop thread is stopped and the tests drive the
 * game one frame at a time.
 */
final class Phone {

    static GameCanvas game;
    static Graphics g;

    static void start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "480", "320", "--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "BoxALMidlet"});
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.state != 2 || MenuScreen.itemTexts == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the menu did not open");
            }
            Thread.sleep(20);
        }
        BoxALCanvas.running = false;
        while (BoxALCanvas.gameThread != null) {
            Thread.sleep(10);
        }
        game = BoxALMidlet.screen;
        g = Image.createImage(480, 320).getGraphics();
    }

    static void frame() {
        game.update();
        game.render(g);
        GameBase.tick();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void key(int bits) {
        game.onKey(bits);
        frame();
        GameBase.keysHeld = 0;
    }

    /** A key of the phone (key code) pressed and released. */
    static void press(int keyCode) {
        BoxALCanvas.instance.keyPressed(keyCode);
        frame();
        BoxALCanvas.instance.keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        GameBase.touchX = x;
        GameBase.touchY = y;
        game.onPointerPressed();
        frame();
    }

    /** Moves the game clock on. */
    static void advance(long ms) {
        GameBase.pausedTime -= ms;
        GameBase.tick();
    }

    static void mainMenu() {
        GameCanvas.setScreen(2);
        frame();
    }

    /** Starts a round from the shop, past the tutorial offer and the bonus word, board settled. */
    static void startRound() {
        // As after a new start of the MIDlet: its demo clock begins at the next board fill.
        WordSearchGame.timeLimitDeadline = 0L;
        WordSearchGame.firstTime = false;
        mainMenu();
        GameCanvas.menu.runAction(31);
        frame();
        advance(3001);
        for (int i = 0; i < 40 && !WordSearchGame.timerStarted; i++) {
            frame();
        }
    }

    /** Frames until a played word has flown off and the tiles have dropped. */
    static void settle() {
        for (int i = 0; i < 300 && (WordSearchGame.flashTimer > 0 || WordSearchGame.bonusPhase > 0 || WordSearchGame.dropTimer > 0); i++) {
            frame();
        }
    }

    /** Writes letters into row 0 from column 0 and puts the cursor on the first. */
    static void spell(String word) {
        for (int i = 0; i < word.length(); i++) {
            WordSearchGame.grid[i] = word.charAt(i) - 'A';
        }
        WordSearchGame.cursorX = 0;
        WordSearchGame.cursorY = 0;
    }

    /** Picks the tiles of row 0 from the cursor rightwards with the keys, then plays them. */
    static void chain(int length) {
        key(0x10);
        for (int i = 1; i < length; i++) {
            key(0x2);
            key(0x10);
        }
        key(0x10);
    }
}
