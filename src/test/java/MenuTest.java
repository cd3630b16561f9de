/*
 * Drives MenuScreen one key press and one frame at a time to check the sound question, main menu
 * rows, row wrapping, the shop, award pages, long help pages, the about screen, the saved sound
 * setting, the buy and promo links and the in-game pause menu. The tests that reach a menu through
 * mainMenu or runAction do not rely on the screen the last test left. Tests that change statics
 * such as text 92, slot items or flags set them back afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** MenuScreen as the game joins it, driven with the phone's keys: F1 -6, F2 -7, fire -5, up -1, down -2, left -3, right -4. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static MenuScreen menu() {
        return GameCanvas.menu;
    }

    @Test
    public void soundQuestionYesAndNo() {
        // Action 13 asks about sound, with soft keys 8 and 7. F1 answers yes (settings[0] becomes
        // 1) and F2 answers no (0). Either answer goes to mode 0.
        menu().runAction(13);
        assertEquals(8, GameBase.softLeft);
        assertEquals(7, GameBase.softRight);
        Phone.press(-6);
        assertEquals(0, menu().currentMode);
        assertEquals(1, GameCanvas.settings[0]);
        menu().runAction(13);
        Phone.press(-7);
        assertEquals(0, menu().currentMode);
        assertEquals(0, GameCanvas.settings[0]);
    }

    @Test
    public void mainMenuPlayMoreAndExitQuestion() {
        Phone.mainMenu();
        // Fire on the first main menu row opens the shop, mode 18. Down then fire opens mode 2
        // with 5 rows. F2 asks a question in mode 12, and a second F2 goes back to mode 0, still
        // in state 2.
        Phone.press(-5);
        assertEquals(18, menu().currentMode);
        Phone.mainMenu();
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(2, menu().currentMode);
        assertEquals(5, menu().itemCount);
        Phone.mainMenu();
        Phone.press(-7);
        assertEquals(12, menu().currentMode);
        Phone.press(-7);
        assertEquals(0, menu().currentMode);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void mainMenuRowsFollowTheBuild() {
        // With buy and promo off, the main menu has 2 rows. With both on it has 4, and rows 2 and
        // 3 carry actions 16 and 14.
        GameCanvas.buyEnabled = false;
        GameCanvas.promoEnabled = false;
        Phone.mainMenu();
        assertEquals(2, menu().itemCount);
        GameCanvas.buyEnabled = true;
        GameCanvas.promoEnabled = true;
        Phone.mainMenu();
        assertEquals(4, menu().itemCount);
        assertEquals(16, ((Integer) menu().itemValues.elementAt(2)).intValue());
        assertEquals(14, ((Integer) menu().itemValues.elementAt(3)).intValue());
        GameCanvas.promoEnabled = false;
    }

    @Test
    public void rowsWrapAndScreensRememberTheirRow() {
        GameCanvas.buyEnabled = false;
        Phone.mainMenu();
        // Up from row 0 wraps to the last row, row 1 of 2.
        menu().selectedRow = 0;
        Phone.press(-1);
        assertEquals(1, menu().selectedRow);
        // Mode 2 keeps its row. Two downs and fire open mode 4 from row 2, and F2 comes back to
        // mode 2 on row 2.
        menu().runAction(2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(4, menu().currentMode);
        Phone.press(-7);
        assertEquals(2, menu().currentMode);
        assertEquals(2, menu().selectedRow);
    }

    @Test
    public void shopBuysIntoTheFirstFreeSlotAndSellsBack() {
        Phone.mainMenu();
        menu().runAction(18);
        // Item 0 costs 2000 coins: 1999 buys nothing, while 2000 fills the first free slot, slot
        // 0, and leaves 0 coins. With all five slots full, fire buys nothing even with 9000.
        MenuScreen.cursorIndex = 0;
        GameCanvas.coins = 1999;
        Phone.press(-5);
        assertEquals(-1, GameCanvas.slotItems[0]);
        GameCanvas.coins = 2000;
        Phone.press(-5);
        assertEquals(0, GameCanvas.slotItems[0]);
        assertEquals(0, GameCanvas.coins);
        GameCanvas.slotItems = new int[] {0, 1, 2, 3, 4};
        GameCanvas.coins = 9000;
        Phone.press(-5);
        assertEquals(9000, GameCanvas.coins);
        // Right moves focus to the slots (focusMode 1, left soft key 199). Fire sells slot 1 back,
        // taking coins from 9000 to 12000, and the slot cursor steps on to slot 2.
        Phone.press(-4);
        assertEquals(1, MenuScreen.focusMode);
        assertEquals(199, GameBase.softLeft);
        MenuScreen.cursorSlot = 1;
        Phone.press(-5);
        assertEquals(-1, GameCanvas.slotItems[1]);
        assertEquals(12000, GameCanvas.coins);
        assertEquals(2, MenuScreen.cursorSlot);
        // F2 from the shop starts a round, state 5. The slots are emptied again for the tests
        // after.
        Phone.press(-7);
        assertEquals(5, GameCanvas.state);
        GameCanvas.slotItems = new int[] {-1, -1, -1, -1, -1};
    }

    @Test
    public void awardPagesWrapBothWays() {
        Phone.mainMenu();
        menu().runAction(24);
        // The award pages run from 0 to 22: up from 0 wraps to 22, and down from 22 wraps back to
        // 0.
        MenuScreen.selectedPage = 0;
        Phone.press(-1);
        assertEquals(22, MenuScreen.selectedPage);
        Phone.press(-2);
        assertEquals(0, MenuScreen.selectedPage);
        Phone.press(-7);
        assertEquals(2, menu().currentMode);
    }

    @Test
    public void longHelpPagesPageToTheirEndAndRepeatWhileHeld() {
        String page = GameBase.texts[92];
        // Text 92 is replaced with 30 lines split by '|' so the help page needs page arrows. The
        // real text is restored in finally.
        GameBase.texts[92] = "1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24|25|26|27|28|29|30";
        try {
            Phone.mainMenu();
            menu().runAction(9);
            assertTrue(menu().hasPageArrows);
            int last = menu().itemCount - menu().visibleRows;
            Phone.press(-2);
            assertEquals(1, menu().firstVisibleRow);
            // Holding down (0x8) does not move the page for the first 4 frames after the press,
            // then moves it 2 rows in the next 3. After 100 more frames it stops at itemCount
            // minus visibleRows, never past it.
            GameBase.keysHeld = 0x8;
            Phone.frames(4);
            assertEquals(1, menu().firstVisibleRow);
            Phone.frames(3);
            assertEquals(3, menu().firstVisibleRow);
            Phone.frames(100);
            assertEquals(last, menu().firstVisibleRow);
            GameBase.keysHeld = 0;
            // Fire keeps the page in mode 9, and F2 goes back to help, mode 4.
            Phone.press(-5);
            assertEquals(9, menu().currentMode);
            Phone.press(-7);
            assertEquals(4, menu().currentMode);
        } finally {
            GameBase.texts[92] = page;
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        Phone.mainMenu();
        menu().runAction(5);
        Phone.frame();
        // The about screen's item texts are byte arrays. One of them, read as a string, must be
        // "Demo " followed by versionName.
        String expected = "Demo " + GameCanvas.versionName;
        boolean shown = false;
        for (int i = 0; i < menu().itemCount; i++) {
            shown |= new String((byte[]) MenuScreen.itemTexts.elementAt(i)).equals(expected);
        }
        assertTrue(shown);
        assertEquals("1.0.0", GameCanvas.versionName);
    }

    @Test
    public void soundSettingIsSaved() throws Exception {
        GameCanvas.settings[0] = 1;
        Phone.mainMenu();
        // Fire on row 0 of mode 6 turns sound from 1 to 0 and saves it at once: record 1 of store
        // "boxal" starts with the int 0. F1 then leaves to mode 2.
        menu().runAction(6);
        menu().selectedRow = 0;
        Phone.press(-5);
        assertEquals(0, GameCanvas.settings[0]);
        RecordStore store = RecordStore.openRecordStore("boxal", false);
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        Phone.press(-6);
        assertEquals(2, menu().currentMode);
    }

    @Test
    public void buyAndPromoGoThroughTheLinkAndBack() {
        Phone.mainMenu();
        // In actions 14 and 16, F1 goes to the link in state 7. One frame later the game is back
        // in state 2; after action 14 it is at mode 0.
        menu().runAction(14);
        Phone.press(-6);
        assertEquals(7, GameCanvas.state);
        Phone.frame();
        assertEquals(2, GameCanvas.state);
        assertEquals(0, menu().currentMode);
        menu().runAction(16);
        Phone.press(-6);
        assertEquals(7, GameCanvas.state);
        Phone.frame();
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void inGameButtonsOpenThePauseMenuOrHelpAndResumeKeepsTheClock() {
        // In a round, F2, down and left set the pause selection to 5, and fire opens the pause
        // menu, state 6 mode 1. The 20 s spent paused must not come off the clock: after resuming,
        // remainingSeconds is at most 1 lower.
        Phone.startRound();
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-3);
        assertEquals(5, WordSearchGame.menuSelection);
        Phone.press(-5);
        assertEquals(6, GameCanvas.state);
        assertEquals(1, menu().currentMode);
        long left = WordSearchGame.remainingSeconds;
        Phone.advance(20000);
        Phone.frames(3);
        Phone.press(-5);
        assertEquals(5, GameCanvas.state);
        Phone.frame();
        assertTrue(WordSearchGame.remainingSeconds >= left - 1);
        // Selection 4 with right then fire opens help, mode 4, and F2 returns to the round.
        // Selection 5 opens the pause menu again, where up then fire goes to the results, state 8.
        WordSearchGame.menuSelection = 4;
        Phone.press(-4);
        Phone.press(-5);
        assertEquals(4, menu().currentMode);
        Phone.press(-7);
        assertEquals(5, GameCanvas.state);
        WordSearchGame.menuSelection = 5;
        Phone.press(-5);
        assertEquals(1, menu().currentMode);
        Phone.advance(2000);
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(8, GameCanvas.state);
    }
}
