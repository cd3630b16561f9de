/*
 * Plays rounds of WordSearchGame with Phone's key and tap helpers. Covers the bonus word, scoring
 * and tile drops, board fill, undone chains, the joker picker, dictionary forms, time up, the
 * final score, each slot item and the tutorial. Most tests start with startRound, write letters
 * into row 0 with spell, and set targetWord to NONE so no bonus doubles the score. Grid cells hold
 * letters 0 to 25 ('A' is 0), 26 for the joker and -1 for empty, with 0x100 added while a tile is
 * picked. A three-letter word scores 15 and a four-letter word 24.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A round of WordSearchGame as the game runs it, played with the phone's keys and taps. */
public class RoundTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Counts the empty cells, the ones holding -1.
     */
    static int empty() {
        int n = 0;
        for (int i = 0; i < WordSearchGame.grid.length; i++) {
            n += WordSearchGame.grid[i] == -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aRoundShowsTheBonusWordThenScoresAPlayedWord() {
        WordSearchGame.firstTime = false;
        Phone.mainMenu();
        GameCanvas.menu.runAction(31);
        // After 5 frames the round is on (state 5) but the board is not yet filled while the 2 to
        // 4 letter bonus word shows. 3001 ms and 30 frames later, the timer has started.
        Phone.frames(5);
        assertEquals(5, GameCanvas.state);
        assertFalse(WordSearchGame.gridFilled);
        int length = WordSearchGame.targetWord.length();
        assertTrue(length >= 2 && length <= 4);
        Phone.advance(3001);
        Phone.frames(30);
        assertTrue(WordSearchGame.timerStarted);
        WordSearchGame.targetWord = "NONE";
        int coins = GameCanvas.coins;
        Phone.spell("CAT");
        Phone.chain(3);
        // CAT scores 15, counts one word and adds 1000 coins. Once the tiles have settled, cell 0
        // is empty and the board has exactly 3 holes.
        assertEquals(15, WordSearchGame.score);
        assertEquals(1, WordSearchGame.wordsFound);
        assertEquals(coins + 1000, GameCanvas.coins);
        Phone.settle();
        assertEquals(-1, WordSearchGame.grid[0]);
        assertEquals(3, empty());
        Phone.spell("DOG");
        int y = WordSearchGame.boardTop + 12;
        for (int x = 0; x < 4; x++) {
            // Taps go 12 pixels into columns 0, 1, 2 and 2 again. A second tap on the last tile
            // plays the chain, as the final fire does in chain, so DOG scores another 15.
            Phone.tap(WordSearchGame.boardLeft + Math.min(x, 2) * WordSearchGame.cellSize + 12, y);
        }
        assertEquals(15 + 15, WordSearchGame.score);
        Phone.settle();
        int x = WordSearchGame.cursorX;
        // A tap just past the board's right edge and one just below its bottom row leave the
        // cursor where it was.
        Phone.tap(WordSearchGame.boardLeft + WordSearchGame.gridCols * WordSearchGame.cellSize, y);
        Phone.tap(WordSearchGame.boardLeft + 12, WordSearchGame.boardTop + WordSearchGame.gridRows * WordSearchGame.cellSize);
        assertEquals(x, WordSearchGame.cursorX);
    }

    @Test
    public void anEmptiedBoardEndsTheRoundWithItsBonus() {
        Phone.startRound();
        for (int i = 0; i < WordSearchGame.grid.length; i++) {
            WordSearchGame.grid[i] = -1;
        }
        // An empty board with a drop pending sets outOfMoves to 1 on the next frame. 2 s and 99
        // frames later the results show, with the time bonus less 30 percent plus 300. For
        // example, a bonus of 100 gives 100 - 30 + 300 = 370.
        WordSearchGame.dropTimer = 1;
        Phone.frame();
        assertEquals(1, WordSearchGame.outOfMoves);
        Phone.advance(2000);
        Phone.frames(99);
        assertEquals(8, GameCanvas.state);
        int bonus = WordSearchGame.timeBonus;
        assertEquals(bonus - bonus * 30 / 100 + 300, WordSearchGame.finalScore);
    }

    @Test
    public void boardFillPutsEveryTileOnTheBoard() {
        Phone.startRound();
        // All 27 tile values, the 26 letters and the joker, appear after the fill, and jokers
        // number at least letterCounts[26].
        int[] seen = new int[27];
        for (int i = 0; i < WordSearchGame.grid.length; i++) {
            seen[WordSearchGame.grid[i]]++;
        }
        for (int v = 0; v < 27; v++) {
            assertTrue("tile " + v, seen[v] > 0);
        }
        assertTrue(seen[26] >= WordSearchGame.letterCounts[26]);
    }

    @Test
    public void aChainThatIsNoWordIsUndone() {
        Phone.startRound();
        // QZX is no word: a message shows, the score stays 0, the chain is emptied, and Q (16) and
        // Z (25) go back unpicked.
        Phone.spell("QZX");
        Phone.chain(3);
        assertTrue(WordSearchGame.messageTimer > 0);
        assertEquals(0, WordSearchGame.score);
        assertEquals(0, WordSearchGame.selectedLength);
        assertEquals(16, WordSearchGame.grid[0]);
        assertEquals(25, WordSearchGame.grid[1]);
    }

    @Test
    public void chainsTakeOnlyTouchingUnusedTilesAndALoneTileCancels() {
        Phone.startRound();
        Phone.spell("CAT");
        // C at column 0 is picked, then the cursor moves two columns to T, which does not touch C.
        // Picking T drops C and leaves a one-tile chain, and fire on that lone tile again cancels
        // it.
        Phone.key(0x10);
        Phone.key(0x2);
        Phone.key(0x2);
        Phone.key(0x10);
        assertEquals(1, WordSearchGame.selectedLength);
        assertEquals(2, WordSearchGame.grid[0]);
        assertEquals(19 | 0x100, WordSearchGame.grid[2]);
        Phone.key(0x10);
        assertEquals(0, WordSearchGame.selectedLength);
        assertEquals(19, WordSearchGame.grid[2]);
    }

    @Test
    public void theJokerOpensTheLetterPickerForKeysAndTaps() {
        Phone.startRound();
        WordSearchGame.targetWord = "NONE";
        Phone.spell("?AT");
        // Cell 0 is made a joker and listed in specialCells. Fire on it opens the picker at letter
        // 1. Right steps to 2, and two ups go to 1 and then wrap to 26.
        WordSearchGame.grid[0] = 26;
        WordSearchGame.specialCells[WordSearchGame.specialCount++] = 0;
        Phone.key(0x10);
        assertEquals(1, WordSearchGame.pickerLetter);
        Phone.key(0x2);
        assertEquals(2, WordSearchGame.pickerLetter);
        Phone.key(0x1);
        Phone.key(0x1);
        assertEquals(26, WordSearchGame.pickerLetter);
        // The two taps at (170,170) and a frame leave the joker as letter 2, C, already picked.
        // The chain then goes on to A and T with the keys and plays CAT for 15.
        Phone.tap(170, 170);
        Phone.tap(170, 170);
        Phone.frame();
        assertEquals(2 | 0x100, WordSearchGame.grid[0]);
        Phone.key(0x2);
        Phone.key(0x10);
        Phone.key(0x2);
        Phone.key(0x10);
        Phone.key(0x10);
        assertEquals("CAT", WordSearchGame.currentWord);
        assertEquals(15, WordSearchGame.score);
    }

    @Test
    public void theBonusWordDoublesOnce() {
        Phone.startRound();
        // With CAT as the bonus word, the first CAT scores 30, double, and sets off feat 1. A
        // second CAT adds only the usual 15.
        WordSearchGame.targetWord = "CAT";
        Phone.spell("CAT");
        Phone.chain(3);
        assertEquals(30, WordSearchGame.score);
        assertTrue(GameCanvas.achievementPending[1] || GameCanvas.featTimer > 0);
        Phone.settle();
        Phone.spell("CAT");
        Phone.chain(3);
        assertEquals(45, WordSearchGame.score);
    }

    @Test
    public void dictionaryFormsAreStemPlusEachEnding() {
        byte[] words = WordSearchGame.wordList;
        // Each entry ends in NUL, and '(' starts an ending that is added to the stem. CAT((S has
        // an empty ending and S, so it gives CAT and CATS; DOG(S gives only DOGS. DOG and CA
        // therefore score nothing. The real list is restored in finally.
        WordSearchGame.wordList = "CAT((S\0DOG(S\0".getBytes();
        try {
            Phone.startRound();
            WordSearchGame.targetWord = "NONE";
            String[] tried = {"CAT", "CATS", "DOG", "DOGS", "CA"};
            int[] scores = {15, 15 + 24, 15 + 24, 15 + 24 + 24, 15 + 24 + 24};
            for (int i = 0; i < tried.length; i++) {
                Phone.spell(tried[i]);
                Phone.chain(tried[i].length());
                assertEquals(tried[i], scores[i], WordSearchGame.score);
                Phone.settle();
            }
        } finally {
            WordSearchGame.wordList = words;
        }
    }

    @Test
    public void timeUpEndsTheRoundOnItsResults() {
        // At difficulty 4, 31 s after the start and 51 frames on, the round is over and in results
        // (state 8). The final score is the score plus the letters played. Difficulty is set back
        // to 0 in finally.
        WordSearchGame.difficultyIndex = 4;
        try {
            Phone.startRound();
            Phone.advance(31000);
            Phone.frames(51);
            assertEquals(8, GameCanvas.state);
            assertEquals(WordSearchGame.score + WordSearchGame.totalLetters, WordSearchGame.finalScore);
            GameCanvas.celebrationPending = false;
            Phone.key(0x10);
            assertEquals(2, GameCanvas.state);
        } finally {
            WordSearchGame.difficultyIndex = 0;
        }
    }

    @Test
    public void finalScoreAddsLettersTimeAndTheDifficultyBonus() {
        // These worked values are fixed by calculateScore. A score of 150, 30 letters and 120 s
        // left after 60 s give 306 at difficulty 2, and 480 at difficulty 4 with outOfMoves 1.
        WordSearchGame.gameStartTime = GameBase.frameTime - 60000;
        WordSearchGame.score = 150;
        WordSearchGame.totalLetters = 30;
        WordSearchGame.remainingSeconds = 120;
        WordSearchGame.outOfMoves = 0;
        WordSearchGame.difficultyIndex = 2;
        WordSearchGame.calculateScore();
        assertEquals(306, WordSearchGame.finalScore);
        WordSearchGame.difficultyIndex = 4;
        WordSearchGame.outOfMoves = 1;
        WordSearchGame.calculateScore();
        assertEquals(480, WordSearchGame.finalScore);
        WordSearchGame.difficultyIndex = 0;
        WordSearchGame.outOfMoves = 0;
    }

    /** Puts item into slot 0, opens the panel with the right soft key and arms it. */
    static void arm(int item) {
        GameCanvas.slotItems[0] = item;
        // F2 (0x400) is sent only while the panel is not at its open position.
        if (WordSearchGame.panelY != WordSearchGame.panelOpenY) {
            Phone.key(0x400);
        }
        // Row 0 of the panel is slot 0, and fire on it arms the slot's item as pendingAction.
        WordSearchGame.menuSelection = 0;
        Phone.key(0x10);
        assertEquals(item, WordSearchGame.pendingAction);
    }

    @Test
    public void eachItemChangesTheGrid() {
        Phone.startRound();
        int cols = WordSearchGame.gridCols;
        // Played at cell (5,5), item 1 empties 5 cells and spends its slot. Played at column 3,
        // item 2 empties gridRows cells. Played at (2,2), item 4 turns that cell into a joker.
        WordSearchGame.cursorX = 5;
        WordSearchGame.cursorY = 5;
        arm(1);
        Phone.key(0x10);
        Phone.settle();
        assertEquals(5, empty());
        assertEquals(-1, GameCanvas.slotItems[0]);

        Phone.startRound();
        WordSearchGame.cursorX = 3;
        WordSearchGame.cursorY = 0;
        arm(2);
        Phone.key(0x10);
        Phone.settle();
        assertEquals(WordSearchGame.gridRows, empty());

        Phone.startRound();
        WordSearchGame.cursorX = 2;
        WordSearchGame.cursorY = 2;
        arm(4);
        Phone.key(0x10);
        assertEquals(26, WordSearchGame.grid[2 + 2 * cols]);

        Phone.startRound();
        // Item 3 swaps two picked tiles: A and B in cells 0 and 1 trade places within 17 frames.
        Phone.spell("AB");
        arm(3);
        Phone.key(0x10);
        Phone.key(0x2);
        Phone.key(0x10);
        Phone.key(0x10);
        Phone.frames(17);
        assertEquals(1, WordSearchGame.grid[0]);
        assertEquals(0, WordSearchGame.grid[1]);

        // A tile picked twice goes back, and the swap still needs two more picks.
        Phone.startRound();
        // Fire twice on C picks and then drops it. The picks on D and then C still make the swap.
        Phone.spell("CD");
        arm(3);
        Phone.key(0x10);
        Phone.key(0x10);
        Phone.key(0x2);
        Phone.key(0x10);
        Phone.key(0x1);
        Phone.key(0x10);
        Phone.key(0x10);
        Phone.frames(17);
        assertEquals(3, WordSearchGame.grid[0]);
        assertEquals(2, WordSearchGame.grid[1]);

        // A swap cancelled before any pick leaves the board as it is.
        Phone.startRound();
        Phone.spell("AB");
        arm(3);
        Phone.key(0x400);
        assertEquals(1, WordSearchGame.grid[1]);

        // Item 0 clears the board within 45 frames, spends its slot and adds one to stat 18.
        Phone.startRound();
        int rolls = GameCanvas.achievementProgress[18];
        arm(0);
        Phone.key(0x10);
        Phone.frames(45);
        assertFalse(WordSearchGame.clearing);
        assertEquals(-1, GameCanvas.slotItems[0]);
        assertEquals(rolls + 1, GameCanvas.achievementProgress[18]);
    }

    @Test
    public void anEmptySlotArmsNothingAndCancelKeepsTheItem() {
        Phone.startRound();
        // With slot 0 empty, fire arms nothing. An armed item cancelled with F2 stays in its slot
        // and empties no cell.
        GameCanvas.slotItems[0] = -1;
        Phone.key(0x400);
        WordSearchGame.menuSelection = 0;
        Phone.key(0x10);
        assertEquals(-1, WordSearchGame.pendingAction);
        arm(1);
        Phone.key(0x400);
        assertEquals(-1, WordSearchGame.pendingAction);
        assertEquals(1, GameCanvas.slotItems[0]);
        assertEquals(0, empty());
        GameCanvas.slotItems[0] = -1;
    }

    @Test
    public void leavingTheTutorialStopsItsScript() {
        Phone.mainMenu();
        // Action 39 starts a tutorial, and fire moves it to tutorialId 1. F2 leaves to the main
        // menu and sets tutorialId back to 0.
        GameCanvas.menu.runAction(39);
        Phone.frames(5);
        Phone.key(0x10);
        assertEquals(1, WordSearchGame.tutorialId);
        Phone.key(0x400);
        assertEquals(2, GameCanvas.state);
        assertEquals(0, WordSearchGame.tutorialId);
    }

    @Test
    public void theTutorialFromHelpRunsToItsEnd() {
        int sixes = GameCanvas.achievementProgress[4];
        int words = GameCanvas.achievementProgress[16];
        // As a fresh start has it.
        WordSearchGame.remainingSeconds = 0L;
        Phone.mainMenu();
        GameCanvas.menu.runAction(4);
        // Fire on row 4 of help starts the tutorial round at step 1.
        GameCanvas.menu.selectedRow = 4;
        Phone.press(-5);
        assertEquals(5, GameCanvas.state);
        assertEquals(1, WordSearchGame.tutorialStep);
        // Moves the clock 260 ms a step, for at most 2000 steps, until the round leaves state 5.
        // It presses fire whenever the script waits on a filled board. The scripted round finds
        // two words, the longest STRING, yet adds nothing to stats 4 and 16.
        for (int i = 0; i < 2000 && GameCanvas.state == 5; i++) {
            Phone.advance(260);
            if (WordSearchGame.tutorialId == 0 && WordSearchGame.gridFilled && WordSearchGame.tutorialStep > 0) {
                Phone.key(0x10);
            } else {
                Phone.frame();
            }
        }
        assertEquals(2, GameCanvas.state);
        assertEquals(0, GameCanvas.menu.currentMode);
        assertEquals("STRING", WordSearchGame.longestWord);
        assertEquals(2, WordSearchGame.wordsFound);
        assertEquals(sixes, GameCanvas.achievementProgress[4]);
        assertEquals(words, GameCanvas.achievementProgress[16]);
    }
}
