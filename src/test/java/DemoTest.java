/*
 * Plays one word with buying off, then moves the clock 117 s and 3.5 s past the first board fill:
 * the round in state 5 gives way to menu mode 20, with the coins already saved. With buying on,
 * action 31 then opens mode 15, where F2 ends the MIDlet in state 11.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The demo limit: two minutes of play after the first board fill, then the demo-over screens. */
public class DemoTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theDemoEndsTwoMinutesAfterTheFirstBoardFillAndExitEndsTheMidlet() {
        GameCanvas.buyEnabled = false;
        Phone.startRound();
        WordSearchGame.targetWord = "NONE";
        Phone.spell("CAT");
        Phone.chain(3);
        int coins = GameCanvas.coins;
        // 117 s is still under the two-minute limit; the next 3.5 s passes it.
        Phone.advance(117000);
        Phone.frame();
        assertEquals(5, GameCanvas.state);
        Phone.advance(3500);
        Phone.frame();
        assertEquals(2, GameCanvas.state);
        assertEquals(20, GameCanvas.menu.currentMode);
        GameCanvas.coins = 0;
        GameCanvas.loadProgress();
        assertEquals(coins, GameCanvas.coins);

        GameCanvas.buyEnabled = true;
        GameCanvas.menu.runAction(31);
        Phone.frame();
        assertEquals(2, GameCanvas.state);
        assertEquals(15, GameCanvas.menu.currentMode);
        Phone.press(-7);
        assertEquals(11, GameCanvas.state);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != BoxALMidlet.instance);
    }
}
