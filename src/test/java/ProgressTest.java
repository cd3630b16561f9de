/*
 * Checks how recorded stats become award levels and a celebration shown after the results, and how
 * a feat is shown once. Also checks that coins won from a word buy items that stay in their slots.
 * Played words and the answer keyboard must fill the phrase quiz. saveSettings, saveStats and
 * saveQuiz must keep all of this across loadProgress, while resetProgress clears everything but
 * the settings.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Awards, feats, coins, the phrase quiz and what the record store keeps. */
public class ProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void statsKeepTheirBestValueAndCountTheTargetsReached() {
        // recordStat keeps the best value. A 10 for stat 1 reaches level 2 and queues a
        // celebration of page 1. A later 7 leaves the progress at 10, 24 is still level 2, and 100
        // reaches level 6.
        GameCanvas.recordStat(1, 10);
        assertEquals(2, GameCanvas.awardLevels[1]);
        assertTrue(GameCanvas.celebrationPending);
        assertEquals(1, GameCanvas.celebrationPage);
        GameCanvas.recordStat(1, 7);
        assertEquals(10, GameCanvas.achievementProgress[1]);
        GameCanvas.recordStat(1, 24);
        assertEquals(2, GameCanvas.awardLevels[1]);
        GameCanvas.recordStat(1, 100);
        assertEquals(6, GameCanvas.awardLevels[1]);
    }

    @Test
    public void aNewLevelIsCelebratedAfterTheResults() {
        Phone.mainMenu();
        GameCanvas.celebrationPending = false;
        // From the results (state 8), fire shows the celebration in state 10 and clears the
        // pending flag. Fire again returns to the main menu, state 2.
        GameCanvas.recordStat(2, 5);
        assertTrue(GameCanvas.celebrationPending);
        GameCanvas.setScreen(8);
        Phone.frame();
        Phone.key(0x10);
        assertEquals(10, GameCanvas.state);
        assertFalse(GameCanvas.celebrationPending);
        Phone.key(0x10);
        assertEquals(2, GameCanvas.state);
        // On the award pages, right (0x2) moves to slot 1 and down (0x8) moves to the next page,
        // 2.
        GameCanvas.menu.runAction(24);
        MenuScreen.selectedPage = 1;
        Phone.key(0x2);
        Phone.key(0x8);
        assertEquals(2, MenuScreen.selectedPage);
        assertEquals(1, MenuScreen.selectedSlot);
    }

    @Test
    public void featsAreShownOnce() {
        Phone.startRound();
        // The next frame takes the pending feat. Its flag clears, achievementIndex becomes 2, and
        // featTimer stands at 39 after that frame and reaches 0 within 45 more.
        GameCanvas.achievementText = "STRING";
        GameCanvas.achievementPending[2] = true;
        Phone.frame();
        assertFalse(GameCanvas.achievementPending[2]);
        assertEquals(2, GameCanvas.achievementIndex);
        assertEquals(39, GameCanvas.featTimer);
        Phone.frames(45);
        assertEquals(0, GameCanvas.featTimer);
    }

    @Test
    public void coinsFromWordsBuyItemsThatStayInTheirSlots() {
        // CAT adds 1000 coins, from 1000 to 2000, which is the price of item 0. Buying it then
        // fills slot 0, and a new round keeps it there.
        GameCanvas.slotItems = new int[] {-1, -1, -1, -1, -1};
        GameCanvas.coins = 1000;
        Phone.startRound();
        WordSearchGame.targetWord = "NONE";
        Phone.spell("CAT");
        Phone.chain(3);
        assertEquals(2000, GameCanvas.coins);
        Phone.mainMenu();
        GameCanvas.menu.runAction(18);
        MenuScreen.focusMode = 0;
        MenuScreen.cursorIndex = 0;
        Phone.key(0x10);
        assertEquals(0, GameCanvas.slotItems[0]);
        Phone.startRound();
        assertEquals(0, GameCanvas.slotItems[0]);
        GameCanvas.slotItems[0] = -1;
    }

    @Test
    public void aWordFoundInPlayFillsItsPhrases() {
        Phone.startRound();
        WordSearchGame.targetWord = "NONE";
        Phone.spell("EASY");
        // EASY marks (0,2,0) and (0,2,2) as solved but not (0,2,1), and findWord no longer finds
        // it. A word not in the phrases, ZEBRAS, is not found either.
        Phone.chain(4);
        assertTrue(GameCanvas.isWordSolved(0, 2, 0));
        assertTrue(GameCanvas.isWordSolved(0, 2, 2));
        assertFalse(GameCanvas.isWordSolved(0, 2, 1));
        assertFalse(GameCanvas.findWord("EASY"));
        assertFalse(GameCanvas.findWord("ZEBRAS"));
    }

    @Test
    public void playedWordsAndCompletedQuizGroupsMoveTheirAwards() {
        for (int j = 0; j < 10; j++) {
            // Every phrase of group 0 gets its full mask, (1 << count) - 1, for example 7 for
            // three words. Phrase 2 is then set to 10, binary 1010, so only the bits EASY fills
            // are missing. Playing EASY completes the group, so stat 22 goes from 0 to 1 and stat
            // 16 goes up by one.
            GameCanvas.solvedWords[0][j] = (1 << GameCanvas.wordCounts[0][j]) - 1;
        }
        GameCanvas.solvedWords[0][2] = 10;
        Phone.startRound();
        WordSearchGame.targetWord = "NONE";
        int words = GameCanvas.achievementProgress[16];
        assertEquals(0, GameCanvas.achievementProgress[22]);
        Phone.spell("EASY");
        Phone.chain(4);
        assertEquals(words + 1, GameCanvas.achievementProgress[16]);
        assertEquals(1, GameCanvas.achievementProgress[22]);
    }

    @Test
    public void theAnswerScreenTakesTheMissingWordFromTheKeyboard() {
        // Phrase 0 of group 0 has three words solved (mask 7) and is not yet answered. After fire
        // opens mode 22, the tap two lines plus sprite 2's height plus 8 pixels down opens the
        // keyboard, mode 23.
        GameCanvas.solvedWords[0][0] = 7;
        GameCanvas.phraseAnswered[0][0] = false;
        Phone.mainMenu();
        GameCanvas.menu.runAction(21);
        GameCanvas.menu.selectedRow = 0;
        Phone.frame();
        Phone.key(0x10);
        assertEquals(22, GameCanvas.menu.currentMode);
        Phone.frame();
        int lineHeight = GameCanvas.fonts[3].getLineHeight();
        Phone.tap(240, (lineHeight << 1) + GameCanvas.sprites[2].getHeight() + 8);
        assertEquals(23, GameCanvas.menu.currentMode);
        // These seven taps on the keyboard leave NEVER typed.
        Phone.tap(200, 190);
        Phone.tap(220, 165);
        Phone.tap(150, 212);
        Phone.tap(150, 212);
        Phone.tap(200, 120);
        Phone.tap(220, 165);
        Phone.tap(290, 190);
        assertEquals("NEVER", MenuScreen.typedText);
        // This tap enters the word: the phrase becomes answered, its mask goes from 7 to 15, and
        // F2 returns to mode 22.
        Phone.tap(200, 165);
        assertTrue(GameCanvas.phraseAnswered[0][0]);
        assertEquals(15, GameCanvas.solvedWords[0][0]);
        Phone.key(0x400);
        assertEquals(22, GameCanvas.menu.currentMode);
    }

    @Test
    public void progressSurvivesARestartAndResetClearsIt() {
        // The values are saved, cleared in memory, then loaded back. After resetProgress and
        // another load, everything is cleared except the sound setting, which stays 1.
        GameCanvas.settings[0] = 1;
        GameCanvas.coins = 1234;
        GameCanvas.slotItems[2] = 3;
        GameCanvas.achievementProgress[5] = 7;
        GameCanvas.awardLevels[5] = 2;
        GameCanvas.solvedWords[1][2] = 5;
        GameCanvas.phraseAnswered[1][2] = true;
        GameCanvas.saveSettings();
        GameCanvas.saveStats();
        GameCanvas.saveQuiz();
        GameCanvas.settings[0] = 0;
        GameCanvas.coins = 0;
        GameCanvas.slotItems[2] = -1;
        GameCanvas.achievementProgress[5] = 0;
        GameCanvas.awardLevels[5] = 0;
        GameCanvas.solvedWords[1][2] = 0;
        GameCanvas.phraseAnswered[1][2] = false;
        GameCanvas.loadProgress();
        assertEquals(1, GameCanvas.settings[0]);
        assertEquals(1234, GameCanvas.coins);
        assertEquals(3, GameCanvas.slotItems[2]);
        assertEquals(7, GameCanvas.achievementProgress[5]);
        assertEquals(2, GameCanvas.awardLevels[5]);
        assertEquals(5, GameCanvas.solvedWords[1][2]);
        assertTrue(GameCanvas.phraseAnswered[1][2]);
        GameCanvas.resetProgress();
        GameCanvas.loadProgress();
        assertEquals(0, GameCanvas.coins);
        assertEquals(-1, GameCanvas.slotItems[2]);
        assertEquals(0, GameCanvas.awardLevels[5]);
        assertEquals(0, GameCanvas.solvedWords[1][2]);
        assertFalse(GameCanvas.phraseAnswered[1][2]);
        assertEquals(1, GameCanvas.settings[0]);
    }
}
