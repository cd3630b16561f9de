/*
 * Checks what the headless phone leaves once the MIDlet has started and what its core input, text,
 * theme, timing and sound paths do. The tests share the one phone that the @BeforeClass starts,
 * and drive it by calling game methods and frames directly. Any test that changes a static the
 * others read puts it back in a finally block; the key map, config table and feature flag are
 * examples.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The core: loading, keys, taps, texts, fonts and sound, as the MIDlet starts them. */
public class CoreTest {

    @BeforeClass
    public static void start() throws Exception {
        // Returns only when state 2 is reached with menu texts built, and the loop thread is
        // stopped, so each frame below is one the test runs itself.
        Phone.start();
    }

    @Test
    public void loadingLeavesEverythingLoaded() {
        assertEquals(2, GameCanvas.state);
        // Sprites 1 to 45 must all be loaded; index 0 is not checked.
        for (int i = 1; i < 46; i++) {
            assertNotNull("sprite " + i, GameCanvas.sprites[i]);
        }
        assertEquals(24, GameCanvas.sprites[5].getWidth());
        assertEquals(4, GameCanvas.fonts.length);
        assertNotNull(GameCanvas.fonts[3]);
        assertTrue(WordSearchGame.wordList.length > 10000);
        // The second word of the first phrase is LATE, which checks the phrase table and
        // splitWords together.
        assertEquals("LATE", GameCanvas.splitWords(GameCanvas.phrases[0][0]).elementAt(1));
    }

    @Test
    public void keyMapUsesTheHandsetRowOrRowOneAndDigits() {
        // keyMap is static and other tests read it, so the handset row is saved here and restored
        // in finally.
        short[] chosen = GameBase.keyMap;
        try {
            // With no handset row the default mapping applies: up -1 gives 0x4, fire -5 gives
            // 0x10, soft keys -6 and -7 give 0x200 and 0x400, digit '7' gives bit 19, and an
            // unknown code gives 0.
            GameBase.keyMap = null;
            assertEquals(0x4, GameBase.mapKey(-1));
            assertEquals(0x10, GameBase.mapKey(-5));
            assertEquals(0x200, GameBase.mapKey(-6));
            assertEquals(0x400, GameBase.mapKey(-7));
            assertEquals(1 << 19, GameBase.mapKey('7'));
            assertEquals(0, GameBase.mapKey(99));
            // Row one replaces the default for the codes it names: -20 becomes fire, and -5 now
            // gives 0x2 instead of fire.
            GameBase.keyMap = BoxALCanvas.keyMappings[0];
            assertEquals(0x10, GameBase.mapKey(-20));
            assertEquals(0x2, GameBase.mapKey(-5));
            assertEquals(0x200, GameBase.mapKey(-21));
        } finally {
            GameBase.keyMap = chosen;
        }
    }

    @Test
    public void pressedKeysLastOneUpdateAndReleaseClearsHeld() {
        // Left (-3) sets 0x1 in keysHeld at once. keyState shows it for exactly one update and is
        // 0 on the next, while keysHeld keeps it until the release.
        BoxALCanvas.instance.keyPressed(-3);
        assertEquals(0x1, GameBase.keysHeld);
        Phone.game.update();
        assertEquals(0x1, GameCanvas.keyState);
        Phone.game.update();
        assertEquals(0, GameCanvas.keyState);
        BoxALCanvas.instance.keyReleased(-3);
        assertEquals(0, GameBase.keysHeld);
    }

    @Test
    public void tapsOnSoftKeyLabelsAreSoftKeysOthersAreTaps() {
        // On the 480 by 320 screen, a tap at (10,315) lands on the left label and becomes 0x200,
        // not a tap. With the right label id -1, a tap at x 470 sets tapPending instead.
        GameCanvas.setSoftKeyLabels(1, -1);
        GameBase.touchX = 10;
        GameBase.touchY = 315;
        Phone.game.onPointerPressed();
        assertEquals(0x200, GameCanvas.pendingKeys);
        assertFalse(GameCanvas.tapPending);
        GameBase.touchX = 470;
        Phone.game.onPointerPressed();
        assertTrue(GameCanvas.tapPending);
        GameCanvas.clearInput();
        // isPointerIn holds only while touchDown is set. It tests the last touch point, (470,315),
        // which is inside (400,300)-(479,319).
        GameCanvas.touchDown = true;
        assertTrue(GameCanvas.isPointerIn(400, 300, 479, 319));
        assertFalse(GameCanvas.isPointerIn(0, 0, 100, 100));
        GameCanvas.touchDown = false;
        assertFalse(GameCanvas.isPointerIn(400, 300, 479, 319));
    }

    @Test
    public void textTableHasEveryIdAndAwardTargets() {
        assertEquals(208, GameBase.texts.length);
        assertEquals("Loading...", GameBase.getText(12));
        // Texts 160 to 182 each hold a '%' that stands for an award target.
        for (int id = 160; id <= 182; id++) {
            assertTrue("text " + id, GameBase.getText(id).indexOf('%') >= 0);
        }
    }

    @Test
    public void wrappedTextReturnsItsHeight() {
        Button font = GameCanvas.fonts[3];
        int line = font.getLineHeight();
        // drawWrapped returns the height it drew, and '|' breaks a line, so "ONE|TWO" is two
        // lines. A y of -500 keeps the drawing off the image.
        assertEquals(2 * line, font.drawWrapped(Phone.g, "ONE|TWO", 0, -500, 400, 17));
        String text = GameBase.getText(92);
        int lines = font.countLines(font.encode(text), 200);
        assertTrue(lines > 3);
        // The expected height is masked to 9 bits, since * binds before &. For example 40 lines of
        // 14 pixels gives 560 & 511 = 48.
        assertEquals(lines * line & 0x1ff, font.drawWrapped(Phone.g, text, 0, -500, 200, 17));
    }

    @Test
    public void aThemeLineWithOneColourSetsOnlyThatColour() {
        int secondary = GameCanvas.secondaryColour;
        // The only entry is key 65 with value "65,2", which carries one colour. loadFeatures sets
        // primaryColour to themeColours[2] and leaves secondaryColour as it was. The table is
        // nulled after, so later loads do not see it.
        BoxALMidlet.configTable = new Hashtable();
        BoxALMidlet.configTable.put(new Integer(65), "65,2");
        try {
            BoxALMidlet.loadFeatures();
        } finally {
            BoxALMidlet.configTable = null;
        }
        assertEquals(GameCanvas.themeColours[2], GameCanvas.primaryColour);
        assertEquals(secondary, GameCanvas.secondaryColour);
    }

    @Test
    public void aLongGapBetweenPaintsIsNotGameTime() {
        // With feature 11 on and set to 1000, a paint that comes 5000 ms after the last one must
        // add the whole gap to pausedTime, so the game clock does not count it.
        BoxALMidlet.feature11Enabled = true;
        BoxALMidlet.feature11Value = 1000;
        BoxALCanvas.lastPaintTime = System.currentTimeMillis() - 5000;
        long paused = GameBase.pausedTime;
        try {
            BoxALCanvas.instance.paint(Phone.g);
        } finally {
            BoxALMidlet.feature11Enabled = false;
        }
        assertTrue(GameBase.pausedTime - paused >= 5000);
    }

    @Test
    public void soundOffPlaysNothingAndNoAudioDoesNotStopTheGame() {
        // settings[0] is the sound switch. At 0, playSfx makes no player. At 1, playSfx and
        // stopMusic still return and leave player null on this phone. Sound is set off again at
        // the end for the other tests.
        GameCanvas.settings[0] = 0;
        GameCanvas.playSfx(0);
        assertNull(GameCanvas.player);
        GameCanvas.settings[0] = 1;
        GameCanvas.playSfx(3);
        GameCanvas.stopMusic();
        assertNull(GameCanvas.player);
        GameCanvas.settings[0] = 0;
    }
}
