/*
 * Runs one round of a letter-grid word game on a Java ME canvas. drawFrame, called through paint,
 * builds the grid, draws it and steps every timed effect and the tutorial script. updateGame turns
 * the key and touch state from GameCanvas into cursor moves, letter chains and power actions. Both
 * share static state, above all cells, a row-major grid of letter indices 0..25, 26 for a joker,
 * -1 for empty, plus 256 while a tile is in the current chain. startRound must run before a
 * round's first frame, since it sets cellSize, grid size and origin; accepted chains are checked
 * by isWordInDictionary and totalled by calculateScore.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All state and methods are static, so the one instance made by the constructor mainly stores the
 * canvas and copies its screen metrics. LookupTables supplies the button offsets used when drawing
 * the power menu.
 */
public final class WordSearch
  implements LookupTables
{
  static GameCanvas game;
  static Graphics graphics;
  static Random random = new Random();
  static byte[] randomBytes = new byte[256];
  static int screenHeight;
  static int screenWidth;
  static int centerX;
  static int centerY;
  static byte[] wordData;
  /**
   * 0 during a normal round. Above 0 the tutorial is running, and mode picks its page of text
   * (GameBase text 99 + mode); it rises by one each time the player confirms to start the next
   * scripted step.
   */
  static int mode = 0;
  /**
   * tutorialStep is the scripted step being played, 0 while waiting for the player;
   * tutorialSubstep is the position inside that step; tutorialKey is the fake key state updateGame
   * copies into GameCanvas.keyState; tutorialDeadline paces the script.
   */
  static int tutorialStep = 0;
  static long tutorialDeadline = 0L;
  static int tutorialSubstep = 0;
  static int tutorialKey = 0;
  /**
   * When set, backing out of the tutorial or finishing its last step returns to the main menu
   * instead of starting a normal round.
   */
  static boolean quitPending = false;
  /**
   * Particle pool held as parallel arrays of particleCount slots. Positions are 8-bit fixed point
   * (pixel << 8), and a life of 0 marks a free slot that spawnParticles may claim.
   */
  static int particleCount = 256;
  static int[] particleX = new int[particleCount];
  static int[] particleY = new int[particleCount];
  static int[] particleLife = new int[particleCount];
  static int[] particleAngle = new int[particleCount];
  static int[] particleSpeed = new int[particleCount];
  static long endTime = 0L;
  /**
   * Round length in minutes for difficulties 0..4. startRound ignores the entry for difficulty 4
   * and gives it 30 seconds instead.
   */
  static int[] difficultyMinutes = { 30, 20, 15, 10, 30 };
  /**
   * panelHeight is one line of font 3 reserved in the height budget. panelWidth gets the same
   * height only in portrait (compactLayout), reserving a HUD strip above the grid; in landscape it
   * stays 0.
   */
  static int panelWidth = 0;
  static int panelHeight = 0;
  static boolean compactLayout = false;
  static int margin = 5;
  /**
   * The power menu sits either at shownY (0) or at hiddenY (screenHeight, off the bottom). Code
   * tests menuY against both to know whether the menu is open.
   */
  static int menuX;
  static int menuY;
  static int shownY;
  static int hiddenY;
  /**
   * -1 when no power is armed. Otherwise it is 0 to re-roll a tile's letter, 1 to blast a cross of
   * tiles, 2 to clear a column, 3 to swap two tiles, or 4 to turn a tile into a joker. While
   * armed, confirm applies it at the cursor and the 0x400 key cancels it.
   */
  static int action = -1;
  /**
   * busy blocks all other input while the re-roll animation runs; revealing marks that the
   * animation is in progress.
   */
  static boolean busy = false;
  static boolean swapping = false;
  static int swapCount;
  static boolean revealing = false;
  static int revealX;
  static int revealY;
  static int revealStep;
  static int revealLetter;
  static int bombX;
  static int bombY;
  static int blastX;
  static int blastY;
  static int columnX;
  static boolean zoomed = false;
  static int zoomOffsetX = 0;
  static int zoomOffsetY = 0;
  /**
   * Letter index of the last tap in the letter picker; a second tap on the same letter confirms
   * it.
   */
  static int lastLetter = -1;
  /**
   * 0..4 are the power slots. 5 and 6 are the two extra buttons on the menu's right side, and both
   * open screen 6.
   */
  static int selectedButton = 0;
  /**
   * Per-slot data for the chain being built. selectedLetters holds ASCII bytes for the dictionary
   * check, savedCell the cell value before selection, and selectedCellX/Y the grid position. The
   * arrays hold 20, but maxSelection caps chains at 8.
   */
  static byte[] selectedLetters = new byte[20];
  static int selectedCount;
  static int[] savedCell = new int[20];
  static int[] selectedCellX = new int[20];
  static int[] selectedCellY = new int[20];
  static int[] bombCells = new int[64];
  static int bombCount = 0;
  /**
   * Counters for the post-word sequence: foundFlash runs first, then fallPhase while letters fly
   * off, then collapseTimer drops tiles. updateGame ignores input while any of these, or
   * rainPhase, is nonzero.
   */
  static int foundFlash = 0;
  static int messageTimer = 0;
  static int maxSelection = 8;
  static int endCounter = 0;
  static int fallPhase = 0;
  static String currentWord = "";
  static String bestScoreWord = "";
  static String longestWord = "";
  static int timeLimitSeconds = 600;
  /**
   * Finding targetWord doubles that word's score once. solvedFlag then records it, and startRound
   * skips the target-word card from that point on.
   */
  static int difficulty = 0;
  static String targetWord = "";
  static int bonusCounter = 0;
  static byte solvedFlag = 0;
  static long roundEndTime = 0L;
  static int multiplier;
  static int cellSize;
  static boolean sized;
  static int visibleCols;
  static int visibleRows;
  static int gridCols;
  static int gridRows;
  static int gridOriginX;
  /**
   * cells is indexed x + y * gridCols. cellHits holds each tile's drop-in countdown, set when the
   * grid is built.
   */
  static int[] cells;
  static int[] cellHits;
  static int gridSizeX;
  static int gridSizeY;
  static int settingsPage;
  static int completionTimer;
  static int gridOriginY;
  static int scrollX;
  static int scrollY;
  static int[] fxLetter;
  static int[] fxX;
  static int[] fxY;
  static int[] fxVX;
  static int[] fxVY;
  static int rainCount;
  static int[] rainGlyph;
  static int[] rainX;
  static int[] rainY;
  static int[] rainIndex;
  static int rainMaxY;
  static int collapseTimer;
  static int rainPhase;
  /**
   * 0 when the letter picker is closed. Values 1..26 are the letter offered for a joker, one above
   * its letter index.
   */
  static int selectingLetter;
  static int cursorX;
  static int cursorY;
  static int previousCursorX;
  static int previousCursorY;
  /**
   * anchorX/anchorY is the chain's last cell. After a chain is dropped anchorX is set to 30, so
   * the cursor cannot equal it in a grid of 30 or fewer columns.
   */
  static int anchorX;
  static int anchorY;
  static boolean gridBuilt;
  static boolean chainActive;
  static int[] letterCounts;
  static int[] letterQuotas;
  static int[] rainFrames;
  static int[] letterScores;
  static int totalScore;
  static int wordScore;
  static int bestScore;
  static int longestWordScore;
  static int totalLetters;
  static int timeBonus;
  static int bonusPercent;
  static int finalScore;
  static int wordsFound;
  static boolean timerRunning;
  static long startTime;
  static long gameStartTime;
  static long totalPlayTime;
  static long remainingSeconds;
  static int selectionIndex;
  static int[] swapValues;
  static int[] swapCells;
  static int[] swapX;
  static int[] swapY;
  static int swapDeltaX;
  static int swapDeltaY;
  static int swapFrame;
  static String timeText;
  static int[] difficultyBonus;
  static int wordRate;
  static int[] hintCells;
  static int hintMax;
  static int hintRow;
  static int[] hintX;
  static int[] hintY;
  static boolean showIntro;
  static int[] tutorialKeySequence;
  static boolean needsRedraw;
  static boolean bannerDrawn;
  static int sweepIndex;
  static int frameCount;

  /**
   * Starting values before the first startRound. The 12 by 12 arrays here are replaced by
   * screen-sized ones on that call.
   */
  static
  {
    multiplier = 1;
    sized = false;
    visibleCols = 12;
    visibleRows = 12;
    gridCols = 12;
    gridRows = 12;
    // screenWidth and cellSize are still 0 at class initialisation, so this gives 0; startRound
    // recomputes the origin.
    gridOriginX = (screenWidth - visibleCols * cellSize >> 1);
    cells = new int[gridCols * gridRows];
    cellHits = new int[gridCols * gridRows];
    gridSizeX = gridCols;
    gridSizeY = gridRows;
    settingsPage = 0;
    completionTimer = 0;
    gridOriginY = 12;
    scrollX = 0;
    scrollY = 0;
    fxLetter = new int[20];
    fxX = new int[20];
    fxY = new int[20];
    fxVX = new int[20];
    fxVY = new int[20];
    rainCount = 0;
    rainGlyph = new int[20];
    rainX = new int[20];
    rainY = new int[20];
    rainIndex = new int[20];
    rainMaxY = 0;
    collapseTimer = 0;
    rainPhase = 0;
    selectingLetter = 0;
    cursorX = 0;
    cursorY = 0;
    previousCursorX = 0;
    previousCursorY = 0;
    anchorX = 0;
    anchorY = 0;
    gridBuilt = false;
    chainActive = false;
    // letter frequencies in percent of the grid, A..Z plus the joker tile
    letterCounts = new int[] { 9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2 };
    // Overwritten at every grid build with the tile count for each kind derived from letterCounts;
    // this initial copy only provides the storage.
    letterQuotas = new int[] { 9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2 };
    // Pool of tile values for difficulty 4 refills. A random entry is drawn, so values listed more
    // often come up more often. Its length also sets the range of the random cellHits seed.
    rainFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6,
        6, 6, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 10, 11, 11, 11, 11, 12, 12, 13, 13, 13, 13, 13, 13, 14, 14,
        14, 14, 14, 14, 14, 14, 15, 15, 16, 17, 17, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19, 19, 19, 19, 20,
        20, 20, 20, 21, 21, 22, 22, 23, 24, 24, 25, 26, 26 };
    // Points per letter A..Z. isWordInDictionary sums them and multiplies by the word length: C,
    // A, T give 3 + 1 + 1 = 5, times 3 letters = 15.
    letterScores = new int[] { 1, 3, 3, 2, 1, 4, 2, 4, 3, 8, 5, 5, 3, 2, 1, 3, 10, 1, 1, 1, 2, 4, 4, 8, 4, 10 };
    totalScore = 0;
    wordScore = 0;
    bestScore = 0;
    longestWordScore = 0;
    totalLetters = 0;
    timeBonus = 0;
    bonusPercent = 0;
    finalScore = 0;
    wordsFound = 0;
    timerRunning = false;
    startTime = 0L;
    gameStartTime = 0L;
    totalPlayTime = 0L;
    remainingSeconds = 0L;
    selectionIndex = 0;
    swapValues = new int[2];
    swapCells = new int[2];
    swapX = new int[2];
    swapY = new int[2];
    swapDeltaX = 0;
    swapDeltaY = 0;
    swapFrame = 0;
    // Percent applied to the final score per difficulty in calculateScore; -30 takes points away.
    // Difficulty 4 skips the adjustment.
    difficultyBonus = new int[] { -30, 0, 50, 100, 0 };
    // Tutorial tiles. hintCells[h] is written at column hintX[h], row hintY[h] - hintRow, so with
    // hintRow 4 the first goes to (5, 1). hintMax is the number of left presses tutorial step 7
    // makes.
    hintCells = new int[] { 18, 19, 17, 8, 13, 6, 26, 4, 0, 19, 24, 15, 4 };
    hintMax = 8;
    hintRow = 0;
    hintX = new int[] {5, 5, 5, 6, 7, 8, 9, 9, 9, 7, 9, 8, 10};
    hintY = new int[] { 5, 6, 7, 7, 7, 7, 7, 6, 5, 8, 8, 8, 8 };
    showIntro = true;
    // Keys played by tutorial step 2, which starts at index 2. Confirms alternate with moves down
    // (8) and right (2), and the closing 0 ends the step.
    tutorialKeySequence = new int[] { 131600, 8, 131600, 8, 131600, 2, 131600, 2, 131600, 2, 131600, 0 };
    needsRedraw = false;
    bannerDrawn = false;
    sweepIndex = 0;
    frameCount = 0;
  }

  /**
   * Stores the canvas in the static game field and copies its screen metrics, so GameCanvas.width
   * and height must be set before this runs. Also fills randomBytes with 256 random values.
   */
  WordSearch(GameCanvas game)
  {
    this.game = game;
    loadScreenSize();
    for (int i = 0; i < 256; i++)
      randomBytes[i] = (byte)random.nextInt();
  }

  private static void loadScreenSize()
  {
    screenHeight = GameCanvas.height;
    screenWidth = GameCanvas.width;
    centerX = GameCanvas.centerX;
    centerY = GameCanvas.centerY;
  }

  static void stopMusic()
  {
    GameCanvas.stopMusic();
  }

  /**
   * Resets per-round state, and on the first call only, sizes the grid to the screen. Later rounds
   * keep those dimensions because sized stays true. cellSize is taken from sprite 5's height here,
   * so this must precede drawFrame's grid build.
   */
  static void startRound()
  {
    cellSize = GameCanvas.sprites[5].getHeight();
    previousCursorX = -1;
    GameCanvas.pressCount = 0;
    gridBuilt = false;
    completionTimer = 0;
    selectionIndex = 0;
    if (difficulty == 4)
      timeLimitSeconds = 30;
    else
      timeLimitSeconds = (difficultyMinutes[difficulty] * 60);
    // With solvedFlag clear, drawFrame shows the target-word card until roundEndTime, 3 s from
    // now. Once solved, the card is skipped, and needsRedraw makes drawFrame play its start sound
    // and set the soft keys instead.
    if (solvedFlag == 0)
      roundEndTime = (GameCanvas.frameTime + 3000L);
    else {
      roundEndTime = GameCanvas.frameTime;
      needsRedraw = true;
    }
    startTime = GameCanvas.frameTime;
    endCounter = 0;
    if (!sized)
    {
      panelHeight = GameCanvas.fonts[3].getLineHeight();
      if (screenWidth < screenHeight)
      {
        compactLayout = true;
        panelWidth = panelHeight;
      }
      else
      {
        compactLayout = false;
      }
      // Example in portrait with width 240, height 320, cellSize 20 and line height 16: cols = 238
      // / 20 = 11, rows = (320 - 16 - 16) / 20 = 14, then minus one gives 13.
      int cols = (GameCanvas.width - 2) / cellSize;
      int rows = (GameCanvas.height - panelWidth - panelHeight) / cellSize;
      rows--;
      visibleCols = cols;
      visibleRows = rows;
      gridCols = cols;
      gridRows = rows;
      cells = new int[gridCols * gridRows];
      cellHits = new int[gridCols * gridRows];
      sized = true;
    }
    // The visible window never exceeds the grid, so later drawing loops stay inside cells.
    if (gridCols < visibleCols)
      visibleCols = gridCols;
    if (gridRows < visibleRows)
      visibleRows = gridRows;
    // Centres the grid horizontally: 11 visible columns of 20 px on a 240 px screen give (240 -
    // 220) / 2 = 10.
    gridOriginX = (screenWidth - visibleCols * cellSize >> 1);
    // Centres the grid vertically in the height left after both HUD strips, then pushes it below
    // the top strip (panelWidth) and a further 13 px.
    gridOriginY = (screenHeight - visibleRows * cellSize - panelWidth - panelHeight >> 1);
    gridOriginY += panelWidth;
    gridOriginY += 13;
    scrollX = 0;
    scrollY = 0;
    selectedCount = 0;
    anchorX = 30;
    anchorY = 0;
    foundFlash = 0;
    messageTimer = 0;
    wordScore = 0;
    bestScore = 0;
    longestWordScore = 0;
    fallPhase = 0;
    longestWord = "";
    bestScoreWord = "";
    wordsFound = 0;
    cursorX = 0;
    cursorY = 0;
    collapseTimer = 0;
    rainPhase = 0;
    selectingLetter = 0;
    totalScore = 0;
    chainActive = false;
    timerRunning = false;
    currentWord = "";
    totalLetters = 0;
    game.clearInput();
    game.setSoftKeyLabels(-1, -1);
    // Centres the menu sprite horizontally. The menu starts hidden below the screen.
    menuX = centerX - (GameCanvas.sprites[4].getWidth() >> 1);
    shownY = 0;
    hiddenY = screenHeight;
    menuY = hiddenY;
    zoomed = false;
  }

  /**
   * Per-frame input step. It reads GameCanvas.keyState and touch state, and in the tutorial it
   * replaces the key state with scripted keys chosen in drawFrame. Nothing is handled during the
   * time-up banner, before drawFrame has built the grid, or while a word's flash, fly-off,
   * collapse or refill plays.
   */
  static void updateGame()
  {
    // Demo builds leave the round once the two-minute endTime passes. buyEnabled chooses which
    // menu action follows.
    if ((GameCanvas.demoVersion) && (endTime > 0L) && (GameCanvas.frameTime > endTime))
    {
      game.setScreen(2);
      if (GameCanvas.buyEnabled)
        GameCanvas.menu.runAction(15);
      else
        GameCanvas.menu.runAction(20);
      return;
    }
    if (mode > 0)
    {
      // In the tutorial, a confirm while the script is idle starts the step matching the current
      // page and advances mode to the next page.
      if (((GameCanvas.keyState & 0x20210) != 0) && (tutorialStep == 0))
      {
        tutorialStep = mode;
        tutorialSubstep = 0;
        tutorialKey = 0;
        mode += 1;
      }
      // Back in the tutorial returns to the menu if a quit is pending; otherwise it leaves the
      // tutorial and starts a normal round.
      if ((GameCanvas.keyState & 0x400) != 0)
      {
        if (quitPending)
        {
          quitPending = false;
          mode = 0;
          tutorialStep = 0;
          bannerDrawn = false;
          game.setScreen(2);
          GameCanvas.menu.runAction(0);
        }
        else
        {
          GameCanvas.menuOpenTime = GameBase.currentTime();
          mode = 0;
          tutorialStep = 0;
          startRound();
        }
      }
      if (tutorialStep == 0)
        return;
      // While a scripted step runs, the player's own keys are replaced, so all handling below sees
      // only the script's key.
      GameCanvas.keyState = tutorialKey;
    }
    // During play the countdown is the limit minus whole seconds since startTime. Example: a limit
    // of 600 with 125 s elapsed leaves 475. Outside play it shows a fixed 1800.
    if ((mode <= 0) && (timerRunning))
    {
      remainingSeconds = (GameCanvas.frameTime - startTime);
      remainingSeconds /= 1000L;
      remainingSeconds = (timeLimitSeconds - remainingSeconds);
    }
    else
    {
      remainingSeconds = 1800L;
    }
    if (remainingSeconds < 0L)
      remainingSeconds = 0L;
    if (endCounter > 0)
      return;
    if (!gridBuilt)
      return;
    if ((foundFlash <= 0) && (fallPhase <= 0) && (collapseTimer <= 0) && (rainPhase <= 0))
    {
      // Re-roll animation: each frame redraws the target tile and writes the current letter into
      // it.
      if (revealing)
      {
        revealStep += 1;
        // The letter changes every frame up to step 20, then only at steps 22, 25, 29, 34 and 40.
        // The gaps widen (2, 3, 4, 5, 6 frames), so the roll slows before it stops.
        if ((revealStep <= 20) || (revealStep == 22) || (revealStep == 25) || (revealStep == 29) || (revealStep == 34) || (revealStep == 40))
        {
          revealLetter = Math.abs(random.nextInt() % 26);
        }
        drawTile(revealX, revealY, 5, revealLetter);
        cells[(revealX + revealY * gridCols)] = revealLetter;
        // After step 40 the last rolled letter stays. Sparks are spawned, the used power slot is
        // emptied, the menu hides and input is released.
        if (revealStep > 40)
        {
          spawnParticles(gridOriginX + revealX * cellSize, gridOriginY + revealY * cellSize, cellSize);
          action = -1;
          GameCanvas.slotItems[selectedButton] = -1;
          menuY = hiddenY;
          revealing = false;
          busy = false;
        }
      }
      if (busy)
        return;
      // Letter picker for a joker. The frame ends here unless the letter is confirmed.
      if (selectingLetter > 0)
      {
        int midY = screenHeight >> 1;
        // A touch outside the picker closes it and returns the cursor to the chain's last cell.
        // The picker spans five cells either side of screen centre and three cells down from
        // mid-height.
        if ((GameCanvas.touchDown) && (GameCanvas.touchX > 0) && ((GameCanvas.touchX < (screenWidth >> 1) - 5 * cellSize) || (GameCanvas.touchX > (screenWidth >> 1) + 5 * cellSize) || (GameCanvas.touchY < midY) || (GameCanvas.touchY > midY + 3 * cellSize)))
        {
          selectingLetter = 0;
          if (selectedCount > 0)
          {
            cursorX = selectedCellX[(selectedCount - 1)];
            cursorY = selectedCellY[(selectedCount - 1)];
          }
          lastLetter = -1;
          GameCanvas.hoveredLetter = -1;
        }
        // GameCanvas.selectedLetter is the tapped letter character. The first tap highlights it. A
        // second tap on the same letter selects it and fakes the confirm key, so the write below
        // runs in this same frame.
        if (GameCanvas.selectedLetter > 0)
        {
          if ((lastLetter != -1) && (lastLetter == GameCanvas.selectedLetter - 'A'))
          {
            selectingLetter = (lastLetter + 1);
            GameCanvas.keyState = 131600;
            lastLetter = -1;
            GameCanvas.hoveredLetter = -1;
          }
          else
          {
            lastLetter = (GameCanvas.selectedLetter - 'A');
            GameCanvas.hoveredLetter = lastLetter;
          }
        }
        // Keys 2 and 1 step forward and back through the 26 letters, wrapping from 26 to 1 and
        // from 1 to 26.
        if ((GameCanvas.keyState & 0x2) != 0)
        {
          selectingLetter += 1;
          if (selectingLetter > 26)
            selectingLetter = 1;
        }
        if ((GameCanvas.keyState & 0x1) != 0)
        {
          selectingLetter -= 1;
          if (selectingLetter == 0)
            selectingLetter = 26;
        }
        // Back removes the last chain slot. The cursor returns to that cell, the anchor moves to
        // the slot before, and the old value is put back if canRestoreCell allows. Emptying the
        // chain drops it.
        if ((GameCanvas.keyState & 0x400) != 0)
        {
          selectingLetter = 0;
          if (selectedCount > 0)
          {
            selectedCount -= 1;
            cursorX = selectedCellX[selectedCount];
            cursorY = selectedCellY[selectedCount];
            if (selectedCount > 0)
            {
              anchorX = selectedCellX[(selectedCount - 1)];
              anchorY = selectedCellY[(selectedCount - 1)];
            }
            if (canRestoreCell(selectedCount))
              cells[(cursorX + cursorY * gridCols)] = savedCell[selectedCount];
            savedCell[selectedCount] = 0;
            if (selectedCount == 0)
            {
              anchorX = 30;
              chainActive = false;
            }
          }
          game.setSoftKeyLabels(1, 200);
        }
        if ((GameCanvas.keyState & 0x20210) == 0)
          return;
        // Confirm writes the chosen letter over the joker. No return follows, so the same confirm
        // reaches the chain code below and normally adds this cell to the chain. Its savedCell
        // entry stays 26, so undoing it brings the joker back.
        cells[(cursorX + cursorY * gridCols)] = (selectingLetter - 1);
        selectingLetter = 0;
        game.setSoftKeyLabels(1, 200);
      }
      // A touch on the grid moves the cursor there, but only while the menu is hidden or a power
      // is armed. On a non-empty cell it also fakes confirm when no power is armed, or while swap
      // tiles are still being picked, so a tap acts as move plus select.
      if ((GameCanvas.touchDown) && ((menuY != shownY) || (action >= 0)) && (GameCanvas.touchX >= gridOriginX) && (GameCanvas.touchX < gridOriginX + gridCols * cellSize) && (GameCanvas.touchY >= gridOriginY) && (GameCanvas.touchY < gridOriginY + gridRows * cellSize))
      {
        int col = (GameCanvas.touchX - gridOriginX) / cellSize;
        int row = (GameCanvas.touchY - gridOriginY) / cellSize;
        if (cells[(col + row * gridCols)] >= 0)
        {
          cursorX = col;
          previousCursorX = col;
          cursorY = row;
          previousCursorY = row;
          if ((action == -1) || ((action == 3) && (swapCount <= 1)))
            GameCanvas.keyState = 131600;
        }
      }
      // Confirm applies an armed power. Otherwise it acts on the open menu, or else extends,
      // submits or resets the letter chain.
      if (((GameCanvas.keyState & 0x20210) != 0) || ((GameCanvas.keyState & 0x20000) != 0))
      {
        if (action >= 0)
        {
          switch (action)
          {
          // Starts the re-roll at revealX/revealY. The animation itself runs in the busy block
          // above on the following frames.
          case 0:
            revealing = true;
            busy = true;
            revealStep = 0;
            GameCanvas.recordStat(18, GameCanvas.achievementProgress[18] + 1);
            break;
          // Clears the target and each of its four orthogonal neighbours that holds a tile.
          // collapseTimer 10 then lets drawFrame drop the stacks one row per frame for ten frames.
          // In the tutorial (mode > 0) the slot is not used up and no stat is recorded.
          case 1:
            cells[(blastX + blastY * gridCols)] = -1;
            spawnParticles(gridOriginX + blastX * cellSize, gridOriginY + blastY * cellSize, cellSize);
            if ((blastX > 0) && (cells[(blastX - 1 + blastY * gridCols)] > -1))
            {
              cells[(blastX - 1 + blastY * gridCols)] = -1;
              spawnParticles(gridOriginX + (blastX - 1) * cellSize, gridOriginY + blastY * cellSize, cellSize);
            }
            if ((blastX < gridCols - 1) && (cells[(blastX + 1 + blastY * gridCols)] > -1))
            {
              cells[(blastX + 1 + blastY * gridCols)] = -1;
              spawnParticles(gridOriginX + (blastX + 1) * cellSize, gridOriginY + blastY * cellSize, cellSize);
            }
            if ((blastY > 0) && (cells[(blastX + (blastY - 1) * gridCols)] > -1))
            {
              cells[(blastX + (blastY - 1) * gridCols)] = -1;
              spawnParticles(gridOriginX + blastX * cellSize, gridOriginY + (blastY - 1) * cellSize, cellSize);
            }
            if ((blastY < gridRows - 1) && (cells[(blastX + (blastY + 1) * gridCols)] > -1))
            {
              cells[(blastX + (blastY + 1) * gridCols)] = -1;
              spawnParticles(gridOriginX + blastX * cellSize, gridOriginY + (blastY + 1) * cellSize, cellSize);
            }
            collapseTimer = 10;
            action = -1;
            if (mode == 0)
              GameCanvas.slotItems[selectedButton] = -1;
            menuY = hiddenY;
            if (mode == 0)
              GameCanvas.recordStat(20, GameCanvas.achievementProgress[20] + 1);
            break;
          // Empties every tile in columnX. collapseTimer 1 runs a single drop pass, then the
          // end-of-collapse work (collapseEmptyColumns, skipEmptyCells).
          case 2:
            for (int row = 0; row < gridRows; row++)
            {
              if (cells[(columnX + row * gridCols)] <= -1)
                continue;
              cells[(columnX + row * gridCols)] = -1;
              spawnParticles(gridOriginX + columnX * cellSize, gridOriginY + row * cellSize, cellSize);
            }
            collapseTimer = 1;
            action = -1;
            if (mode == 0)
              GameCanvas.slotItems[selectedButton] = -1;
            menuY = hiddenY;
            GameCanvas.recordStat(21, GameCanvas.achievementProgress[21] + 1);
            break;
          // With two tiles lifted, confirm starts the slide. The fixed-point gap is split into 16
          // steps, matching the 16 frames updateSwap animates. Otherwise the cursor cell is lifted
          // as the next pick, and the frame ends.
          case 3:
            if (swapCount > 1)
            {
              swapping = true;
              swapDeltaX = (swapX[0] - swapX[1] >> 4);
              swapDeltaY = (swapY[0] - swapY[1] >> 4);
              swapFrame = 0;
              swapCount = 0;
              GameCanvas.playSfx(4);
              action = -1;
              GameCanvas.slotItems[selectedButton] = -1;
              menuY = hiddenY;
              GameCanvas.recordStat(17, GameCanvas.achievementProgress[17] + 1);
            }
            else
            {
              selectCell(cursorX, cursorY);
              return;
            }
            break;
          // Turns the target into a joker (26) and appends its index to bombCells, so
          // canRestoreCell treats the new joker as present.
          case 4:
            cells[(bombX + bombY * gridCols)] = 26;
            spawnParticles(gridOriginX + bombX * cellSize, gridOriginY + bombY * cellSize, cellSize);
            bombCells[bombCount] = (bombX + bombY * gridCols);
            bombCount += 1;
            action = -1;
            GameCanvas.slotItems[selectedButton] = -1;
            menuY = hiddenY;
            GameCanvas.recordStat(19, GameCanvas.achievementProgress[19] + 1);
          }
          game.setSoftKeyLabels(1, 200);
        }
        else if ((menuY == shownY) && (action < 0))
        {
          switch (selectedButton)
          {
          case 5:
            GameCanvas.menuOpenTime = GameBase.currentTime();
            game.setScreen(6);
            break;
          case 6:
            GameCanvas.menuOpenTime = GameBase.currentTime();
            game.setScreen(6);
            break;
          default:
            action = (mode > 0 ? selectedButton : GameCanvas.slotItems[selectedButton]);
            if (action >= 0)
            {
              for (int i = 0; i < selectedCount; i++)
              {
                if (canRestoreCell(i))
                  cells[(selectedCellX[i] + selectedCellY[i] * gridCols)] = savedCell[i];
                savedCell[i] = 0;
              }
              resetSelection();
            }
            switch (action)
            {
            case 0:
            case 3:
            case 4:
              game.setSoftKeyLabels(1, 3);
              break;
            case 1:
            case 2:
              game.setSoftKeyLabels(204, 3);
            }
          }
        }
        else if (selectionIndex == 1)
        {
          selectCell(cursorX, cursorY);
        }
        else if (selectionIndex <= 0)
        {
          // Confirm on a joker opens the letter picker instead of adding the tile directly.
          // clearSelection keeps the chain only if the joker is next to the anchor. The slot is
          // pre-recorded with savedCell 26, so the letter chosen later can be undone back to a
          // joker.
          if (cells[(cursorX + cursorY * gridCols)] == 26)
          {
            clearSelection();
            selectingLetter = 1;
            lastLetter = -1;
            selectedCellX[selectedCount] = cursorX;
            selectedCellY[selectedCount] = cursorY;
            savedCell[selectedCount] = 26;
            game.setSoftKeyLabels(1, 3);
            GameCanvas.touchY = -1;
          }
          else if ((cursorX == anchorX) && (cursorY == anchorY))
          {
            if (selectedCount == 1)
            {
              for (int i = 0; i < cells.length; i++)
              {
                if (cells[i] >= 256)
                  cells[i] = (cells[i] & 0xFF);
              }
              if (savedCell[0] == 26)
              {
                if (canRestoreCell(0))
                  cells[(selectedCellX[0] + selectedCellY[0] * gridCols)] = 26;
                savedCell[0] = 0;
              }
              selectedCount = 0;
              chainActive = false;
              anchorX = 30;
            }
            else if (isWordInDictionary(selectedLetters))
            {
              // The round's target word doubles its score. solvedFlag makes this happen once, and
              // the stats are saved straight away.
              if ((currentWord.compareTo(targetWord) == 0) && (solvedFlag == 0))
              {
                GameCanvas.achievementText = currentWord;
                GameCanvas.achievementPending[1] = true;
                wordScore *= 2;
                solvedFlag = 1;
                GameCanvas.saveStats();
              }
              // An accepted word's cells stay marked (>= 256). drawFrame flashes them through
              // foundFlash and then clears every marked cell, so savedCell is wiped and nothing is
              // restored.
              for (int i = 0; i < savedCell.length; i++)
                savedCell[i] = 0;
              GameCanvas.playSfx(3);
              GameCanvas.addBonus(1000);
              foundFlash = 1;
              totalScore += wordScore;
              wordsFound += 1;
              totalLetters += currentWord.length();
              if (currentWord.length() > longestWord.length())
              {
                longestWord = currentWord;
                longestWordScore = wordScore;
              }
              if (wordScore > bestScore)
              {
                bestScore = wordScore;
                bestScoreWord = currentWord;
              }
              // Achievement counters, in normal play only. Word lengths 2..8 map to stats 0..6,
              // and 6, 7 and 8 letters also queue popups 2..4. Stats 7..11 count words with Z, Q,
              // X, J and ZZ; stat 12 counts words with none of A, E, I, O, U; stat 15 receives the
              // word's score.
              if (mode == 0)
              {
                switch (selectedCount)
                {
                case 2:
                  GameCanvas.recordStat(0, GameCanvas.achievementProgress[0] + 1);
                  break;
                case 3:
                  GameCanvas.recordStat(1, GameCanvas.achievementProgress[1] + 1);
                  break;
                case 4:
                  GameCanvas.recordStat(2, GameCanvas.achievementProgress[2] + 1);
                  break;
                case 5:
                  GameCanvas.recordStat(3, GameCanvas.achievementProgress[3] + 1);
                  break;
                case 6:
                  GameCanvas.achievementText = currentWord;
                  GameCanvas.achievementPending[2] = true;
                  GameCanvas.recordStat(4, GameCanvas.achievementProgress[4] + 1);
                  break;
                case 7:
                  GameCanvas.achievementText = currentWord;
                  GameCanvas.achievementPending[3] = true;
                  GameCanvas.recordStat(5, GameCanvas.achievementProgress[5] + 1);
                  break;
                case 8:
                  GameCanvas.achievementText = currentWord;
                  GameCanvas.achievementPending[4] = true;
                  GameCanvas.recordStat(6, GameCanvas.achievementProgress[6] + 1);
                }
                if (currentWord.indexOf("Z") >= 0)
                  GameCanvas.recordStat(7, GameCanvas.achievementProgress[7] + 1);
                if (currentWord.indexOf("Q") >= 0)
                  GameCanvas.recordStat(8, GameCanvas.achievementProgress[8] + 1);
                if (currentWord.indexOf("X") >= 0)
                  GameCanvas.recordStat(9, GameCanvas.achievementProgress[9] + 1);
                if (currentWord.indexOf("J") >= 0)
                  GameCanvas.recordStat(10, GameCanvas.achievementProgress[10] + 1);
                if (currentWord.indexOf("ZZ") >= 0)
                  GameCanvas.recordStat(11, GameCanvas.achievementProgress[11] + 1);
                if ((currentWord.indexOf("A") < 0) && (currentWord.indexOf("E") < 0) && (currentWord.indexOf("I") < 0) && (currentWord.indexOf("O") < 0) && (currentWord.indexOf("U") < 0))
                {
                  GameCanvas.recordStat(12, GameCanvas.achievementProgress[12] + 1);
                }
                GameCanvas.recordStat(15, wordScore);
                if (GameCanvas.findWord(currentWord))
                {
                  System.out.println("Found in colls");
                  GameCanvas.saveQuiz();
                }
              }
            }
            else
            {
              // A rejected word plays the fail sound and shows message 49 for 50 / multiplier
              // frames. Every cell is unmarked, which leaves its letter in the low byte. Only used
              // jokers need writing back, and only those whose cells are still in bombCells.
              GameCanvas.playSfx(2);
              messageTimer = (50 / multiplier);
              if (totalScore < 0)
                totalScore = 0;
              for (int i = 0; i < cells.length; i++)
              {
                if (cells[i] >= 256)
                  cells[i] = (cells[i] & 0xFF);
              }
              for (int i = 0; i < selectedCount; i++)
              {
                if (savedCell[i] != 26)
                  continue;
                if (!canRestoreCell(i))
                  continue;
                cells[(selectedCellX[i] + selectedCellY[i] * gridCols)] = 26;
              }

              selectedCount = 0;
              for (int i = 0; i < savedCell.length; i++)
                savedCell[i] = 0;
              anchorX = 30;
            }
            chainActive = false;
          }
          else
          {
            // Any other confirm adds the cursor cell to the chain. If no chain is active, a new
            // one starts anchored here.
            if (!chainActive)
            {
              chainActive = true;
              selectedCount = 0;
              anchorX = cursorX;
              anchorY = cursorY;
            }
            if (selectedCount > 0)
            {
              clearSelection();
            }
            // Chains stop growing at maxSelection (8) letters. A further confirm can still reset a
            // non-adjacent chain above, but adds nothing.
            if (selectedCount < maxSelection)
            {
              // Preloads this letter's fly-off: start pixel at the tile, an upward speed of 6..12
              // and a leftward drift of 2..4. drawFrame uses these once the word is accepted.
              fxLetter[selectedCount] = cells[(cursorX + cursorY * gridCols)];
              fxX[selectedCount] = (gridOriginX + cursorX * cellSize);
              fxY[selectedCount] = (gridOriginY + cursorY * cellSize);
              fxVX[selectedCount] = (Math.abs(random.nextInt() % 7) + 6);
              fxVY[selectedCount] = (Math.abs(random.nextInt() % 3) + 2);
              selectedCellX[selectedCount] = cursorX;
              selectedCellY[selectedCount] = cursorY;
              // A slot pre-recorded as a joker keeps 26, so the cell's new letter is not stored as
              // its original value.
              if (savedCell[selectedCount] != 26)
                savedCell[selectedCount] = cells[(cursorX + cursorY * gridCols)];
              if (cells[(cursorX + cursorY * gridCols)] == 26)
              {
                System.out.println("rtab is 26");
                selectingLetter = 1;
              }
              // Marking adds 256, so the letter survives in the low byte and drawing can tell
              // chain cells apart. A joker is not counted here until the picker assigns its
              // letter.
              if (cells[(cursorX + cursorY * gridCols)] != 26)
              {
                selectedLetters[selectedCount] = (byte)(cells[(cursorX + cursorY * gridCols)] + 'A');
                cells[(cursorX + cursorY * gridCols)] |= 256;
                anchorX = cursorX;
                anchorY = cursorY;
                selectedCount += 1;
              }
              GameCanvas.vibrate(5);
              GameCanvas.playSfx(5);
            }
          }
        }
      }
      // While the menu is open, direction keys move between buttons and end the frame, so the grid
      // cursor stays put. Up and down swap between 5 and 6. Left steps back, wrapping from 0 to 5.
      // Right steps forward and jumps from 5 or 6 to 0.
      if ((menuY == shownY) && (action < 0))
      {
        if ((GameCanvas.keyState & 0x4004) != 0)
        {
          if (selectedButton == 5)
            selectedButton = 6;
          else if (selectedButton == 6)
            selectedButton = 5;
          return;
        }
        if ((GameCanvas.keyState & 0x100008) != 0)
        {
          if (selectedButton == 5)
            selectedButton = 6;
          else if (selectedButton == 6)
            selectedButton = 5;
          return;
        }
        if ((GameCanvas.keyState & 0x10001) != 0)
        {
          selectedButton -= 1;
          if (selectedButton < 0)
            selectedButton = 5;
          return;
        }
        if ((GameCanvas.keyState & 0x40002) != 0)
        {
          if ((selectedButton == 5) || (selectedButton == 6))
          {
            selectedButton = 0;
          }
          else {
            selectedButton += 1;
          }
          return;
        }
      }
      // Cursor movement wraps at the grid edges and skips empty (-1) cells; marked chain cells can
      // still be visited. Scrolling keeps the cursor near the middle of the visible window.
      if (selectingLetter == 0)
      {
        if ((GameCanvas.keyState & 0x40002) != 0)
        {
          previousCursorX = cursorX;
          cursorX += 1;
          if (cursorX >= gridCols)
            cursorX -= gridCols;
          while (cells[(cursorX + cursorY * gridCols)] == -1)
          {
            cursorX += 1;
            if (cursorX >= gridCols)
              cursorX -= gridCols;
          }
          // Wrapping past the right edge resets the scroll. Example with 12 columns, 10 visible
          // and the cursor moving to 6: 6 - 0 > 5, so scrollX becomes 1, and 6 - 1 = 5 stops it.
          // The second test keeps scrollX at or below gridCols - visibleCols.
          if (cursorX < previousCursorX)
            scrollX = 0;
          while ((cursorX - scrollX > visibleCols >> 1) && (scrollX + visibleCols < gridCols))
            scrollX += 1;
        }
        if ((GameCanvas.keyState & 0x10001) != 0)
        {
          previousCursorX = cursorX;
          cursorX -= 1;
          if (cursorX < 0)
            cursorX += gridCols;
          while (cells[(cursorX + cursorY * gridCols)] == -1)
          {
            cursorX -= 1;
            if (cursorX < 0)
              cursorX += gridCols;
          }
          // Wrapping past the left edge scrolls to the far end, and the loop then scrolls back
          // until the cursor is centred or scrollX reaches 0.
          if (cursorX > previousCursorX)
            scrollX = gridCols - visibleCols;
          while ((cursorX - scrollX < visibleCols >> 1) && (scrollX > 0))
            scrollX -= 1;
        }
        if ((GameCanvas.keyState & 0x4004) != 0)
        {
          previousCursorY = cursorY;
          cursorY -= 1;
          if (cursorY < 0)
            cursorY += gridRows;
          while (cells[(cursorX + cursorY * gridCols)] == -1)
          {
            cursorY -= 1;
            if (cursorY < 0)
              cursorY += gridRows;
          }
          // The vertical moves mirror the horizontal ones: wrapping up jumps the scroll to the
          // bottom, wrapping down resets it to 0.
          if (cursorY > previousCursorY)
            scrollY = gridRows - visibleRows;
          while ((cursorY - scrollY < visibleRows >> 1) && (scrollY > 0))
            scrollY -= 1;
        }
        if ((GameCanvas.keyState & 0x100008) != 0)
        {
          previousCursorY = cursorY;
          cursorY += 1;
          if (cursorY >= gridRows)
            cursorY -= gridRows;
          while (cells[(cursorX + cursorY * gridCols)] == -1)
          {
            cursorY += 1;
            if (cursorY >= gridRows)
              cursorY -= gridRows;
          }
          if (cursorY < previousCursorY)
            scrollY = 0;
          while ((cursorY - scrollY > visibleRows >> 1) && (scrollY + visibleRows < gridRows))
            scrollY += 1;
        }
        // An armed power's target follows the cursor every frame. Swap (3) picks its tiles through
        // selectCell instead.
        if (action >= 0)
        {
          switch (action)
          {
          case 0:
            revealX = cursorX;
            revealY = cursorY;
            break;
          case 1:
            blastX = cursorX;
            blastY = cursorY;
            break;
          case 2:
            columnX = cursorX;
            break;
          case 3:
            break;
          case 4:
            bombX = cursorX;
            bombY = cursorY;
          }
        }
      }
      // Back cancels an armed power; with no power armed it opens or closes the menu.
      if ((GameCanvas.keyState & 0x400) != 0)
      {
        if (action >= 0)
          cancelAction();
        else if (menuY == hiddenY)
          menuY = shownY;
        else {
          menuY = hiddenY;
        }
      }
      // Clears the scripted key, so each key the tutorial injects acts for one update.
      if (tutorialStep > 0)
        tutorialKey = 0;
      return;
    }
  }

  /**
   * Drops the whole chain when the cursor is not one of the anchor's four orthogonal neighbours,
   * or lands on an already marked cell. Each slot's saved value is restored, jokers only if still
   * listed, and all marks are cleared. Example: with the anchor at (3,3), a cursor at (4,4) is
   * diagonal and resets the chain, while (4,3) keeps it.
   */
  private static void clearSelection()
  {
    if ((cursorX > anchorX + 1) || (cursorX < anchorX - 1) || (cursorY > anchorY + 1) || (cursorY < anchorY - 1) || ((cursorX == anchorX + 1) && (cursorY == anchorY + 1)) || ((cursorX == anchorX - 1) && (cursorY == anchorY - 1)) || ((cursorX == anchorX + 1) && (cursorY == anchorY - 1)) || ((cursorX == anchorX - 1) && (cursorY == anchorY + 1)) || (cells[(cursorX + cursorY * gridCols)] >= 256))
    {
      for (int i = 0; i < selectedCount; i++)
      {
        if (canRestoreCell(i))
          cells[(selectedCellX[i] + selectedCellY[i] * gridCols)] = savedCell[i];
        savedCell[i] = 0;
      }
      selectedCount = 0;
      anchorX = 30;
      for (int i = 0; i < cells.length; i++)
      {
        if (cells[i] >= 256)
          cells[i] = (cells[i] & 0xFF);
      }
    }
  }

  /**
   * Unmarks every cell and forgets the chain without restoring savedCell. Callers that need the
   * old values put them back first, as the menu confirm does.
   */
  private static void resetSelection()
  {
    for (int i = 0; i < cells.length; i++)
    {
      if (cells[i] >= 256)
        cells[i] = (cells[i] & 0xFF);
    }
    selectedCount = 0;
    selectingLetter = 0;
    chainActive = false;
    anchorX = 30;
    anchorY = cursorY;
  }

  /**
   * Combines the round totals. Example: totalScore 200, 30 letters and 100 s left give a time
   * bonus of 20, so 250. Difficulty 2 adds 50 % for 375, and a cleared grid adds 300 for 675.
   * Difficulty 4 uses only score plus letters.
   */
  static void calculateScore()
  {
    bannerDrawn = false;
    timeBonus = (int)(remainingSeconds / 5L);
    bonusPercent = difficultyBonus[difficulty];
    if (difficulty == 4)
    {
      finalScore = totalScore + totalLetters;
    }
    else
    {
      finalScore = totalScore + totalLetters + timeBonus;
      finalScore += finalScore * bonusPercent / 100;
    }
    if (completionTimer > 0)
      finalScore += 300;
    totalPlayTime = (GameCanvas.frameTime - gameStartTime) / 1000L;
    System.out.println("totalplaytime = " + totalPlayTime);
    // words per minute, in tenths
    wordRate = wordsFound * 600 / (int)totalPlayTime;
    // Example: 12 words over 240 s give 12 * 600 / 240 = 30, so wholeRate is 3 and wordRate keeps
    // only the tenths digit, 0.
    int wholeRate = wordRate / 10;
    wordRate -= wholeRate * 10;
    GameCanvas.recordStat(14, finalScore);
  }

  /**
   * Renders one frame and also drives most timed game logic. It builds the grid, runs the drop-in,
   * flash, fly-off, collapse, refill and swap animations, plays the tutorial script and detects
   * time-up. The intro choice, target card and settings page each return early. idle stays 1 only
   * if no tile is still dropping in, and it gates the clock start, the cursor and the tutorial's
   * waits.
   */
  static void drawFrame()
  {
    int idle = 1;
    graphics.setColor(123, 55, 160);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    bannerDrawn = true;
    // Intro screen, shown until the player chooses. A pending quit suppresses it.
    if ((showIntro) && (!quitPending))
    {
      game.setSoftKeyLabels(8, 7);
      GameCanvas.sprites[7].drawSprite(graphics, 0, 0, 0, 0);
      int titleH;
      if (GameCanvas.sprites[1] != null)
      {
        GameCanvas.sprites[1].drawSprite(graphics, centerX, 0, 0, Graphics.TOP | Graphics.HCENTER);
        titleH = GameCanvas.sprites[1].getHeight();
      }
      else
      {
        titleH = centerY;
      }
      int textW = screenWidth - 10;
      int textY = titleH + (screenHeight - titleH >> 1);
      GameCanvas.fonts[3].drawWrapped(graphics, GameBase.getText(116), centerX, textY, textW, Graphics.HCENTER | Graphics.VCENTER);
      // Confirm, or the pointer box left of centre, starts the tutorial (mode 1). Back, or the box
      // right of centre, starts a normal round.
      if ((GameCanvas.isPointerIn(centerX - 10 - 5, textY, centerX - 10 + 5, textY + 10)) || ((GameCanvas.keyState & 0x20210) != 0))
      {
        mode = 1;
        showIntro = false;
        needsRedraw = true;
        startRound();
      }
      if ((GameCanvas.isPointerIn(centerX + 10 - 5, textY, centerX + 10 + 5, textY + 10)) || ((GameCanvas.keyState & 0x400) != 0))
      {
        mode = 0;
        showIntro = false;
        needsRedraw = true;
        startRound();
        game.setSoftKeyLabels(-1, -1);
      }
      game.setSoftKeyLabels(8, 7);
      return;
    }
    // Target-word card, shown in normal play until roundEndTime. needsRedraw is set so the first
    // real frame afterwards plays the start sound.
    if ((roundEndTime > GameCanvas.frameTime) && (mode == 0))
    {
      GameCanvas.sprites[7].drawSprite(graphics, 0, 0, 0, 0);
      int fontH = GameCanvas.fonts[3].getLineHeight();
      int boxW = screenWidth - screenWidth / 20;
      int boxH = fontH * 7;
      int boxY = screenHeight - boxH >> 1;
      GameCanvas.drawPanel(graphics, centerX - (boxW >> 1), boxY, boxW, boxH);
      int lineY = boxY + fontH;
      GameCanvas.fonts[3].drawString(graphics, GameBase.getText(66), centerX, lineY, Graphics.HCENTER | Graphics.VCENTER, false);
      int line2Y = lineY + (fontH << 1);
      GameCanvas.fonts[3].drawString(graphics, targetWord, centerX, line2Y, Graphics.HCENTER | Graphics.VCENTER, false);
      GameCanvas.fonts[3].drawWrapped(graphics, GameBase.getText(67), centerX, line2Y + (fontH * 5 >> 1), boxW - 10, Graphics.HCENTER | Graphics.VCENTER);
      game.setSoftKeyLabels(-1, -1);
      needsRedraw = true;
      return;
    }
    if (needsRedraw)
    {
      GameCanvas.playSfx(1);
      needsRedraw = false;
      game.setSoftKeyLabels(1, 200);
    }
    // The grid is drawn only in canvas state 5.
    if (GameCanvas.state != 5)
      return;
    GameCanvas.sprites[7].drawSprite(graphics, 0, 0, 0, 0);
    GameCanvas.drawBoardFrame(graphics, gridOriginX - margin, gridOriginY - margin, visibleCols * cellSize + (margin << 1), visibleRows * cellSize + (margin << 1));
    // Settings page: page 1 edits gridSizeX and page 2 gridSizeY, each kept within 8..20. Keys 4
    // and 8 switch pages. The grid itself is not rebuilt here.
    if (settingsPage > 0)
    {
      int fontH = GameCanvas.fonts[0].getLineHeight();
      graphics.setColor(32768);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(8388608);
      graphics.fillRect(0, (screenHeight >> 1) - fontH + (settingsPage - 1) * (fontH * 2) - 1, screenWidth, fontH);
      GameCanvas.fonts[0].drawString(graphics, "X GRID SIZE = " + gridSizeX, screenWidth >> 1, (screenHeight >> 1) - fontH, Graphics.TOP | Graphics.HCENTER, false);
      GameCanvas.fonts[0].drawString(graphics, "Y GRID SIZE = " + gridSizeY, screenWidth >> 1, (screenHeight >> 1) + fontH, Graphics.TOP | Graphics.HCENTER, false);
      if (settingsPage == 1)
      {
        if ((GameCanvas.keyState & 0x1) != 0)
          if (gridSizeX > 8)
            gridSizeX -= 1;
        if ((GameCanvas.keyState & 0x2) != 0)
          if (gridSizeX < 20)
            gridSizeX += 1;
      }
      else {
        if ((GameCanvas.keyState & 0x1) != 0)
          if (gridSizeY > 8)
            gridSizeY -= 1;
        if ((GameCanvas.keyState & 0x2) != 0)
          if (gridSizeY < 20)
            gridSizeY += 1;
      }
      if ((GameCanvas.keyState & 0x4) != 0)
        if (settingsPage > 1)
          settingsPage -= 1;
      if ((GameCanvas.keyState & 0x8) != 0)
        if (settingsPage < 2)
          settingsPage += 1;
      return;
    }
    // Builds a fresh grid once per round. The first build also arms endTime two minutes ahead, for
    // the demoVersion exit in updateGame.
    if (!gridBuilt)
    {
      if (endTime == 0L)
      {
        endTime = (GameCanvas.frameTime + 120000L);
      }
      // Every cell starts empty with a drop-in countdown of 10..25 frames, because the random
      // value is masked to 0..15 before adding 10.
      int total = cells.length;
      for (int i = 0; i < total; i++)
      {
        cells[i] = -1;
        cellHits[i] = ((Math.abs(random.nextInt() % rainFrames.length) & 0xF) + 10);
      }

      // one of every letter and one joker first
      for (int i = 0; i < 27; i++)
      {
        int newP = Math.abs(random.nextInt() % total);
        while (cells[newP] != -1)
        {
          newP++;
          if (newP >= total)
            newP = 0;
        }
        cells[newP] = i;
      }
      // Each kind's share of the cells, rounded to nearest, minus the copy already seeded.
      // Example: 120 cells and E at 12 % give (1440 + 50) / 100 = 14, so 13 more.
      for (int i = 0; i < letterCounts.length; i++)
      {
        letterQuotas[i] = letterCounts[i];
        letterQuotas[i] = (letterQuotas[i] * total + 50) / 100;
        letterQuotas[i] -= 1;
      }

      // Jokers go down first, by linear probing from a random cell.
      for (int i = 0; i < letterQuotas[26]; i++)
      {
        int newP = Math.abs(random.nextInt() % total);
        while (cells[newP] != -1)
        {
          newP++;
          if (newP >= total)
            newP = 0;
        }
        cells[newP] = 26;
      }
      // placed counts the seeded copy plus each of the 27 quotas. letterCounts sums to 100, so
      // rounding can leave the total short. E, A and I (indices 4, 0, 8) take the shortfall three
      // tiles at a time, which can overshoot by up to two.
      int placed = 0;
      for (int k = 0; k < 27; k++)
        placed += letterQuotas[k] + 1;
      while (placed < total)
      {
        letterQuotas[4] += 1;
        letterQuotas[0] += 1;
        letterQuotas[8] += 1;
        placed += 3;
      }
      // Places each kind's quota by linear probing from a random cell; the loop covers all 27
      // kinds, jokers included. When the probe finds no free cell within total tries, the tile is
      // dropped, so a full grid is never overwritten.
      for (int letter = 0; letter < 27; letter++)
      {
        int retries = 0;
        for (int n = 0; n < letterQuotas[letter]; n++)
        {
          int pos = Math.abs(random.nextInt() % total);
          int tries = 0;
          while ((cells[pos] != -1) && (tries < total))
          {
            pos++;
            if (pos >= total)
              pos = 0;
            tries++;
          }
          if (tries < total)
          {
            // avoid placing the same letter next to itself, up to five retries
            if ((n > 0) && (pos > 0) && (pos < total - 1))
            {
              if (((cells[(pos - 1)] == letter) || (cells[(pos + 1)] == letter)) && (retries < 5))
              {
                n--;
                retries++;
              }
              else {
                cells[pos] = letter;
                retries = 0;
              }
            }
            else
            {
              cells[pos] = letter;
              retries = 0;
            }
          }
        }
      }
      // The tutorial writes its fixed tiles over the random grid, four rows higher than hintY
      // lists.
      if (mode > 0)
      {
        hintRow = 4;
        for (int h = 0; h < hintCells.length; h++)
          cells[(hintX[h] + (hintY[h] - hintRow) * gridCols)] = hintCells[h];
      }
      bombCount = 0;
      // bombCells lists the position of every joker (26), the tutorial's included. canRestoreCell
      // consults it, so it is rebuilt after anything that can move or create jokers. It holds at
      // most 64.
      for (int k = 0; k < cells.length; k++)
      {
        if (cells[k] != 26)
          continue;
        bombCells[bombCount] = k;
        bombCount += 1;
      }

      gridBuilt = true;
    }
    // Draws the visible window. Marked cells use sprite 6, alternating with sprite 5 while
    // foundFlash counts; tiles still dropping in slide into place; all others use sprite 5.
    if (GameCanvas.state == 5)
    {
      for (int col = scrollX; col < scrollX + visibleCols; col++)
        for (int row = scrollY; row < scrollY + visibleRows; row++)
        {
          if (cells[(col + row * gridCols)] < 0)
            continue;
          // Values whose low byte is above 26 are not drawn.
          if ((cells[(col + row * gridCols)] & 0xFF) > 26)
            continue;
          if (cells[(col + row * gridCols)] >= 256)
          {
            if (foundFlash > 0)
            {
              if ((foundFlash & 0x7) < 4)
                drawTile(col, row, 6, cells[(col + row * gridCols)] & 0xFF);
              else
                drawTile(col, row, 5, cells[(col + row * gridCols)] & 0xFF);
            }
            else {
              drawTile(col, row, 6, cells[(col + row * gridCols)] & 0xFF);
            }
          }
          else if (cellHits[(col + row * gridCols)] > 0)
          {
            int hits = cellHits[(col + row * gridCols)];
            if ((col * cellSize < gridCols * cellSize) && (row * cellSize < gridRows * cellSize))
            {
              if (hits == 1) {
                GameCanvas.sprites[5].drawSprite(graphics, gridOriginX + col * cellSize + 1, gridOriginY + row * cellSize + 1, cells[(col + row * gridCols)] & 0xFF, 0);
              }
              else if (hits == 2) {
                GameCanvas.sprites[5].drawSprite(graphics, gridOriginX + col * cellSize + 2, gridOriginY + row * cellSize + 2, cells[(col + row * gridCols)] & 0xFF, 0);
              }
              else if (hits == 3) {
                GameCanvas.sprites[5].drawSprite(graphics, gridOriginX + col * cellSize + 3, gridOriginY + row * cellSize + 3, cells[(col + row * gridCols)] & 0xFF, 0);
              }
              else if (hits == 4) {
                GameCanvas.sprites[5].drawSprite(graphics, gridOriginX + col * cellSize + 4, gridOriginY + row * cellSize + 4, cells[(col + row * gridCols)] & 0xFF, 0);
              }
              else if (hits == 5)
                GameCanvas.sprites[5].drawSprite(graphics, gridOriginX + col * cellSize + 6, gridOriginY + row * cellSize + 6, cells[(col + row * gridCols)] & 0xFF, 0);
            }
            cellHits[(col + row * gridCols)] -= 1;
            idle = 0;
          }
          else {
            drawTile(col, row, 5, cells[(col + row * gridCols)] & 0xFF);
          }

        }

      // The clock starts only after the last tile has landed, so the drop-in does not use up play
      // time.
      if ((idle == 1) && (!timerRunning))
      {
        for (int i = 0; i < cellHits.length; i++)
          cellHits[i] = 0;
        timerRunning = true;
        startTime = GameCanvas.frameTime;
        gameStartTime = GameCanvas.frameTime;
        remainingSeconds = timeLimitSeconds;
      }

      // With nothing animating, the anchor's neighbours that are neither marked (< 255) nor empty
      // get the frame 26 hint on sprite 6. The cursor, frame 27, is drawn over its cell.
      if ((idle != 0) && (foundFlash == 0) && (fallPhase == 0) && (collapseTimer == 0) && (completionTimer == 0) && (selectingLetter <= 0))
      {
        if ((chainActive) && (selectedCount < maxSelection))
        {
          if ((anchorX > 0) && (cells[(anchorX - 1 + anchorY * gridCols)] < 255) && (cells[(anchorX - 1 + anchorY * gridCols)] != -1))
            drawTile(anchorX - 1, anchorY, 6, 26);
          if ((anchorX < gridCols - 1) && (cells[(anchorX + 1 + anchorY * gridCols)] < 255) && (cells[(anchorX + 1 + anchorY * gridCols)] != -1))
            drawTile(anchorX + 1, anchorY, 6, 26);
          if ((anchorY > 0) && (cells[(anchorX + (anchorY - 1) * gridCols)] < 255) && (cells[(anchorX + (anchorY - 1) * gridCols)] != -1))
            drawTile(anchorX, anchorY - 1, 6, 26);
          if ((anchorY < gridRows - 1) && (cells[(anchorX + (anchorY + 1) * gridCols)] < 255) && (cells[(anchorX + (anchorY + 1) * gridCols)] != -1))
            drawTile(anchorX, anchorY + 1, 6, 26);
        }
        drawTile(cursorX, cursorY, 5, 27);
      }
      // Previews the armed power's target with sprite 6. Targets at -1 (set by cancelAction) draw
      // nothing.
      switch (action)
      {
      case 0:
        if (revealX >= 0)
          drawCell(revealX, revealY);
        break;
      case 1:
        if (blastX >= 0)
        {
          drawCell(blastX, blastY);
          if ((blastX > 0) && (cells[(blastX - 1 + blastY * gridCols)] > -1))
            drawCell(blastX - 1, blastY);
          if ((blastX < gridCols - 1) && (cells[(blastX + 1 + blastY * gridCols)] > -1))
            drawCell(blastX + 1, blastY);
          if ((blastY > 0) && (cells[(blastX + (blastY - 1) * gridCols)] > -1))
            drawCell(blastX, blastY - 1);
          if ((blastY < gridRows - 1) && (cells[(blastX + (blastY + 1) * gridCols)] > -1))
            drawCell(blastX, blastY + 1);

          // pick the blast overlay that fits the grid edges
          int spriteIndex = 15;
          // Example: an interior target gives 15 + 1 + 3 = 19, the top-left corner keeps 15, and
          // the bottom-right corner reaches 15 + 1 + 1 + 3 + 3 = 23. px/py is the overlay's
          // top-left cell, one up and one left unless at an edge.
          int px;
          if (blastX == 0)
            px = 0;
          else {
            px = blastX - 1;
            spriteIndex++;
          }

          if (blastX == gridCols - 1)
            spriteIndex++;
          int py;
          if (blastY == 0)
            py = 0;
          else {
            py = blastY - 1;
            spriteIndex += 3;
          }

          if (blastY == gridRows - 1)
            spriteIndex += 3;
          GameCanvas.sprites[spriteIndex].drawSprite(graphics, gridOriginX + px * cellSize - 1, gridOriginY + py * cellSize - 1, 0, 0);
        }
        break;
      case 2:
        if (columnX >= 0)
        {
          for (int row = 0; row < gridRows; row++)
          {
            if (cells[(columnX + row * gridCols)] <= -1)
              continue;
            drawCell(columnX, row);
          }

          // Sprite 24 frames 0 and 2 cap the top and bottom of the column strip. Frame 1 is tiled
          // between them, clipped so the last tile cannot run over the bottom cap.
          int arrowH = GameCanvas.sprites[24].getHeight();
          int strip = gridRows * cellSize + 2;
          int stripX = gridOriginX + columnX * cellSize - 1;
          GameCanvas.sprites[24].drawSprite(graphics, stripX, gridOriginY - 1, 0, 0);
          GameCanvas.sprites[24].drawSprite(graphics, stripX, gridOriginY - 1 + strip, 2, Graphics.BOTTOM);
          int stepY = gridOriginY - 1 + arrowH;
          graphics.setClip(0, stepY, screenWidth, strip - (arrowH << 1));
          for (; stepY < gridOriginY - 1 + strip - arrowH; stepY += arrowH)
            GameCanvas.sprites[24].drawSprite(graphics, stripX, stepY, 1, 0);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        break;
      case 3:
        break;
      case 4:
        if (bombX >= 0)
          drawCell(bombX, bombY);
      }
      updateParticles();

      // completion / round-end handling
      if (completionTimer > 0)
      {
        // skipEmptyCells sets completionTimer to 1 when the grid is empty. After 99 more frames
        // the score is computed and screen 8 opens; the rest of the frame is skipped meanwhile.
        completionTimer += 1;
        if (completionTimer == 100)
        {
          try {
            calculateScore();
            game.setScreen(8);
            GameCanvas.playSfx(1);
            return;
          } catch (Exception ex) {
            return;
          }
        }
        return;
      }
      // foundFlash is set to 1 when a word is accepted, so the flash lasts one frame before the
      // fly-off starts. Clearing every cell at 255 or above removes the word's tiles, while
      // fxLetter keeps their letters for the animation.
      if (foundFlash > 0)
      {
        foundFlash -= 1;
        if (foundFlash == 0)
        {
          fallPhase = 1;
          sweepIndex = 0;
          GameCanvas.playSfx(3);
          for (int i = 0; i < cells.length; i++)
          {
            if (cells[i] < 255)
              continue;
            cells[i] = -1;
          }
        }
      }
      // Refill, started only for difficulty 4. Phase 1 collects targets, and phase 2 drops new
      // tiles into them.
      if (rainPhase > 0)
      {
        if (rainPhase == 1)
        {
          rainCount = 0;
          rainMaxY = 0;
          for (int col = 0; col < gridCols; col++)
          {
            for (int row = 0; row < gridRows; row++)
            {
              // Every empty cell (or value above 64) becomes a drop target with a random value
              // from rainFrames. rainMaxY ends as the lowest target's pixel y.
              if ((cells[(col + row * gridCols)] != -1) && (cells[(col + row * gridCols)] <= 64))
                continue;
              rainGlyph[rainCount] = rainFrames[Math.abs(random.nextInt() % rainFrames.length)];
              rainX[rainCount] = (gridOriginX + col * cellSize);
              rainY[rainCount] = (gridOriginY + row * cellSize);
              rainIndex[rainCount] = (col + row * gridCols);
              if (rainY[rainCount] > rainMaxY)
                rainMaxY = rainY[rainCount];
              rainCount += 1;
            }

          }

          rainPhase += 1;
        }
        else
        {
          // New tiles are drawn rainMaxY px above their cells and fall 2 px per frame; the clip
          // hides them above the grid top. On landing they are written into cells and the joker
          // list is rebuilt.
          graphics.setClip(0, gridOriginY, screenWidth, screenHeight);
          for (int i = 0; i < rainCount; i++)
            GameCanvas.sprites[5].drawSprite(graphics, rainX[i] - scrollX * cellSize, rainY[i] - scrollY * cellSize - rainMaxY, rainGlyph[i], 0);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          rainMaxY -= 2;
          if (rainMaxY <= 0)
          {
            rainPhase = 0;
            for (int i = 0; i < rainCount; i++)
            {
              cells[rainIndex[i]] = rainGlyph[i];
            }
            bombCount = 0;
            for (int i = 0; i < cells.length; i++)
            {
              if (cells[i] != 26)
                continue;
              bombCells[bombCount] = i;
              bombCount += 1;
            }
          }
        }
        // While refilling, the 30-second clock is held at full, so in difficulty 4 the countdown
        // runs only between refills.
        startTime = GameCanvas.frameTime;
        remainingSeconds = 30L;
      }
      else if (collapseTimer > 0)
      {
        // let tiles fall down one row into empty cells
        for (int i = cells.length - 1; i >= 0; i--)
        {
          // Scanning from the last cell upward moves each whole stack above a gap down one row per
          // frame, because each vacated cell is filled in turn as the scan reaches it.
          int above;
          if ((cells[i] != -1) || (i < gridCols) || ((above = i - gridCols) < 0))
            continue;
          cells[i] = cells[above];
          cells[above] = -1;
        }

        collapseTimer -= 1;
        // When the drop ends: empty columns close up, the cursor leaves empty cells (which can end
        // the round), difficulty 4 starts a refill, and the joker list is rebuilt.
        if (collapseTimer == 0)
        {
          collapseEmptyColumns();
          skipEmptyCells();
          if (difficulty == 4)
            rainPhase = 1;
          bombCount = 0;
          for (int i = 0; i < cells.length; i++)
          {
            if (cells[i] != 26)
              continue;
            bombCells[bombCount] = i;
            bombCount += 1;
          }
        }

      }

      updateSwap();
      if (tutorialStep > 0)
      {
        tutorialKey = 0;
        // One scripted step every 250 ms. tutorialKey is fed into GameCanvas.keyState by updateGame.
        // Key bits match the cursor code: 1 left, 2 right, 4 up, 8 down. 131600 equals the confirm
        // mask 0x20210.
        if (tutorialDeadline < GameCanvas.frameTime)
        {
          switch (tutorialStep)
          {
          case 1:
            // Step 1 walks the cursor right to the first hint's column and down to its row,
            // confirms, then presses down once.
            if (tutorialSubstep == 0)
            {
              if (cursorX < hintX[0])
                tutorialKey = 2;
              else {
                tutorialSubstep += 1;
              }
            }
            else if (tutorialSubstep == 1)
            {
              if (cursorY < hintY[0] - hintRow)
                tutorialKey = 8;
              else {
                tutorialSubstep += 1;
              }
            }
            else if (tutorialSubstep == 2)
            {
              tutorialKey = 131600;
              tutorialSubstep += 1;
            }
            else if (tutorialSubstep == 3)
            {
              tutorialKey = 8;
              tutorialSubstep += 1;
            } else {
              tutorialStep = 0;
            } break;
          case 2:
            if (tutorialSubstep == 0) {
              tutorialSubstep = 2;
            }
            tutorialKey = tutorialKeySequence[tutorialSubstep];
            tutorialSubstep += 1;
            if (tutorialSubstep == tutorialKeySequence.length) {
              tutorialStep = 0;
            }
            break;
          case 3:
            // Step 3 confirms once, then waits until every animation has finished.
            if (tutorialSubstep == 0)
            {
              tutorialKey = 131600;
              tutorialSubstep += 1;
            }
            else if ((tutorialSubstep == 1) && (idle != 0) && (foundFlash == 0) && (fallPhase == 0) && (collapseTimer == 0) && (completionTimer == 0))
            {
              tutorialStep = 0;
            }

            break;
          case 4:
          case 5:
            if (tutorialSubstep == 0)
              tutorialSubstep += 1;
            else {
              tutorialStep = 0;
            } break;
          case 6:
            // Step 6 presses right and confirm, then waits three more steps. Step 7 presses left
            // hintMax times.
            if (tutorialSubstep == 0)
            {
              tutorialKey = 2;
              tutorialSubstep += 1;
            }
            else if (tutorialSubstep == 1)
            {
              tutorialKey = 131600;
              tutorialSubstep += 1;
            }
            else if (tutorialSubstep < 5) {
              tutorialSubstep += 1;
            } else {
              tutorialStep = 0;
            } break;
          case 7:
            if (tutorialSubstep < hintMax)
            {
              tutorialKey = 1;
              tutorialSubstep += 1;
            }
            else {
              tutorialStep = 0;
            } break;
          case 8:
            if (tutorialSubstep == 0)
            {
              tutorialKey = 131600;
              tutorialSubstep += 1;
            }
            else if (tutorialSubstep < 4) {
              tutorialSubstep += 1;
            } else {
              tutorialStep = 0;
            } break;
          case 9:
            // Step 9 presses up, confirm, up, confirm, confirm, then waits for animations to end.
            if (tutorialSubstep == 0)
              tutorialKey = 4;
            if (tutorialSubstep == 1)
              tutorialKey = 131600;
            if (tutorialSubstep == 2)
              tutorialKey = 4;
            if (tutorialSubstep == 3)
              tutorialKey = 131600;
            if (tutorialSubstep == 4)
              tutorialKey = 131600;
            if ((tutorialSubstep > 4) && (idle != 0) && (foundFlash == 0) && (fallPhase == 0) && (collapseTimer == 0) && (completionTimer == 0))
            {
              tutorialStep = 0;
            }
            tutorialSubstep += 1;

            break;
          case 10:
            if (tutorialSubstep == 0)
              tutorialSubstep += 1;
            else {
              tutorialStep = 0;
            } break;
          case 11:
            // Step 11 opens the power menu on button 0. Step 12 then presses right three times and
            // left once, and confirms at substep 7.
            if (tutorialSubstep == 0)
            {
              menuY = shownY;
              selectedButton = 0;
              tutorialSubstep += 1;
            }
            else {
              tutorialStep = 0;
            } break;
          case 12:
            if (tutorialSubstep == 0)
              tutorialKey = 2;
            if (tutorialSubstep == 1)
              tutorialKey = 2;
            if (tutorialSubstep == 2)
              tutorialKey = 2;
            if (tutorialSubstep == 3)
              tutorialKey = 1;
            if (tutorialSubstep == 7)
              tutorialKey = 131600;
            if (tutorialSubstep == 8)
              tutorialStep = 0;
            tutorialSubstep += 1;

            break;
          case 13:
            // Step 13 presses left twice and down once, confirms at substep 5, then waits for
            // animations to end.
            if (tutorialSubstep == 0)
              tutorialKey = 1;
            if (tutorialSubstep == 1)
              tutorialKey = 1;
            if (tutorialSubstep == 2)
              tutorialKey = 8;
            if (tutorialSubstep == 5)
              tutorialKey = 131600;
            if ((tutorialSubstep > 5) && (idle != 0) && (foundFlash == 0) && (fallPhase == 0) && (collapseTimer == 0) && (completionTimer == 0))
            {
              tutorialStep = 0;
            }
            tutorialSubstep += 1;

            break;
          case 14:
            if (tutorialSubstep == 0)
            {
              tutorialSubstep = 1;
            }
            else {
              tutorialStep = 0;
            } break;
          case 15:
            if (tutorialSubstep == 0)
            {
              tutorialSubstep = 1;
            }
            else {
              tutorialStep = 0;
            } break;
          case 16:
            if (tutorialSubstep == 0)
            {
              tutorialSubstep = 1;
            }
            else {
              // The last step leaves the tutorial, for the menu if a quit is pending, otherwise
              // for a normal round.
              tutorialStep = 0;
              mode = 0;
              if (quitPending)
              {
                quitPending = false;
                game.setScreen(2);
                GameCanvas.menu.runAction(0);
              }
              else {
                startRound();
              }
            } break;
          }
          // The next script substep is due 250 ms from now.
          tutorialDeadline = (GameCanvas.frameTime + 250L);
        }
      }
    }

    // Formats the clock as mm:ss. Example: 125 s gives 2 and 5, shown as 02:05.
    long minutesLeft = remainingSeconds / 60L;

    long secondsLeft = remainingSeconds % 60L;

    String secondsText;

    if (secondsLeft < 10L)
      secondsText = "0" + secondsLeft;
    else {
      secondsText = "" + secondsLeft;
    }
    String minutesText;
    if (minutesLeft < 10L)
      minutesText = "0" + minutesLeft;
    else {
      minutesText = "" + minutesLeft;
    }
    // In difficulty 4 the clock holds 30 s, and timeText keeps its last value, while a word's
    // animations or the refill run.
    if ((difficulty == 4) && ((foundFlash > 0) || (fallPhase > 0) || (collapseTimer > 0) || (rainPhase > 0)))
    {
      remainingSeconds = 30L;
    }
    else
    {
      timeText = (minutesText + ":" + secondsText);
    }
    // Rebuilt every frame from the chain, so the HUD and the checks in updateGame see the current
    // letters.
    currentWord = new String(selectedLetters, 0, selectedCount);
    // At zero, endCounter blocks updateGame and times the banner. Fifty frames later the score is
    // computed and screen 8 opens.
    if (remainingSeconds == 0L)
    {
      int fontH = GameCanvas.fonts[3].getLineHeight();
      String label = GameBase.getText(79);
      int labelW = GameCanvas.fonts[3].stringWidth("  " + label + "  ");
      GameCanvas.drawFrame(graphics, centerX - (labelW >> 1), centerY - fontH, labelW, fontH << 1);
      GameCanvas.fonts[3].drawString(graphics, GameBase.getText(79), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER, false);
      endCounter += 1;
      if (endCounter == 50)
      {
        calculateScore();
        game.setScreen(8);
        GameCanvas.playSfx(1);
      }
    }
    else if (messageTimer > 0)
    {
      int fontH = GameCanvas.fonts[3].getLineHeight();
      String label = GameBase.getText(49);
      int labelW = GameCanvas.fonts[3].stringWidth("  " + label + "  ");
      GameCanvas.drawFrame(graphics, centerX - (labelW >> 1), centerY - fontH, labelW, fontH << 1);
      GameCanvas.fonts[3].drawString(graphics, GameBase.getText(49), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER, false);
      messageTimer -= 1;
    }
    if (compactLayout)
    {
      // Portrait HUD, centred in the strip above the grid. It shows the picker prompt, the armed
      // power's prompt, or the score and time.
      int hudY = gridOriginY - margin >> 1;
      if (selectingLetter > 0)
      {
        GameCanvas.fonts[3].drawString(graphics, GameBase.getText(201), 0, hudY, Graphics.VCENTER | Graphics.LEFT, false);
      }
      else if (action >= 0)
      {
        // The armed power's icon (sprite 9, frame = action) leads the strip, followed by a prompt.
        // For swap, the prompt changes with how many tiles are picked.
        GameCanvas.sprites[9].drawSprite(graphics, 0, 0, action, 0);
        switch (action)
        {
        case 0:
        case 4:
          GameCanvas.fonts[3].drawString(graphics, GameBase.getText(203), GameCanvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
          break;
        case 1:
        case 2:
          GameCanvas.fonts[3].drawString(graphics, GameBase.getText(202), GameCanvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
          break;
        case 3:
          if (swapCount == 0)
            GameCanvas.fonts[3].drawString(graphics, GameBase.getText(203), GameCanvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
          if (swapCount == 1)
            GameCanvas.fonts[3].drawString(graphics, GameBase.getText(206), GameCanvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
          if (swapCount > 1)
            GameCanvas.fonts[3].drawString(graphics, GameBase.getText(207), GameCanvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
        }
      }
      else
      {
        // The time is right-aligned using the width of a "00:00" sample, so the text does not
        // shift as the digits change.
        int timeW = GameCanvas.fonts[3].stringWidth(GameBase.getText(65) + " 00:00");
        GameCanvas.fonts[3].drawString(graphics, GameBase.getText(65) + " " + timeText, screenWidth - timeW, hudY, Graphics.VCENTER | Graphics.LEFT, false);
        GameCanvas.fonts[3].drawString(graphics, GameBase.getText(63) + " " + totalScore, 0, hudY, Graphics.VCENTER | Graphics.LEFT, false);
      }
    }
    else
    {
      GameCanvas.fonts[3].drawString(graphics, GameBase.getText(65) + " " + timeText, 226, 13, Graphics.VCENTER | Graphics.LEFT, false);
      GameCanvas.fonts[3].drawString(graphics, GameBase.getText(63) + " " + totalScore, 3, 0, Graphics.TOP | Graphics.LEFT, false);
    }
    // The menu sprite and its buttons are drawn only while no power is armed. Whether it is on
    // screen depends on menuY.
    if (action < 0)
    {
      GameCanvas.sprites[4].drawSprite(graphics, menuX, menuY, 0, 0);
      int buttonSize = GameCanvas.sprites[8].getWidth();
      int labelX = 0;
      int labelY = 0;
      // Five power buttons sit at the LookupTables positions. Frame 5 is the blank background, and
      // the power icon is drawn over it. Tapping the selected button confirms it, any other tap
      // selects.
      for (int b = 0; b < 5; b++)
      {
        int bx = menuX + LookupTables.offsetX[b]; int by = menuY + LookupTables.offsetY[b];
        GameCanvas.sprites[8].drawSprite(graphics, bx, by, 5, 0);
        // In the tutorial each slot shows power b itself. In play a slot shows its stored power
        // and accepts taps only while it holds one (slotItems >= 0).
        if (mode > 0)
        {
          GameCanvas.sprites[8].drawSprite(graphics, bx, by, b, 0);
        }
        else if (GameCanvas.slotItems[b] >= 0)
        {
          GameCanvas.sprites[8].drawSprite(graphics, bx, by, GameCanvas.slotItems[b], 0);
          if ((menuY == shownY) && (GameCanvas.isPointerIn(bx, by, bx + buttonSize, by + buttonSize)))
          {
            if (b == selectedButton)
              game.pressSelect(false);
            else
              selectedButton = b;
          }
        }
        if (b == selectedButton)
        {
          MenuScreen.drawFrame(graphics, bx - 3, by - 3, buttonSize + 6, buttonSize + 6);
          // The label starts 30 px left of the selected button's centre, just below it.
          labelX = bx + (GameCanvas.sprites[8].getWidth() >> 1) - 30;
          labelY = by + GameCanvas.sprites[8].getHeight();
        }
      }

      if ((selectedButton >= 0) && (selectedButton <= 4) && ((GameCanvas.slotItems[selectedButton] >= 0) || (mode > 0)))
      {
        GameCanvas.fonts[3].drawString(graphics, GameBase.getText(129 + (mode > 0 ? selectedButton : GameCanvas.slotItems[selectedButton])).toUpperCase(), labelX, labelY, Graphics.TOP | Graphics.LEFT, false);
      }
      // Buttons 5 and 6 sit at fixed offsets 292 px right of menuX. A tap on the selected one
      // presses select; a tap on the other selects it.
      if (selectedButton == 5)
        MenuScreen.drawFrame(graphics, menuX + 292 - 3, menuY + 18 - 3, 31, 31);
      if (selectedButton == 6)
        MenuScreen.drawFrame(graphics, menuX + 292 - 3, menuY + 47 - 3, 31, 31);
      if (GameCanvas.isPointerIn(menuX + 292 - 3, menuY + 18 - 3, menuX + 292 + 25 + 3, menuY + 18 + 25 + 3))
      {
        if (selectedButton == 5)
          game.pressSelect(false);
        else
          selectedButton = 5;
      }
      if (GameCanvas.isPointerIn(menuX + 292 - 3, menuY + 47 - 3, menuX + 292 + 25 + 3, menuY + 47 + 25 + 3))
      {
        if (selectedButton == 6)
          game.pressSelect(false);
        else {
          selectedButton = 6;
        }
      }
    }
    // Fly-off: each chain letter is drawn at its fx position, but only the first fallPhase / 4
    // move, so a new letter launches every 4 frames. A moving letter drifts left by fxVY and rises
    // by fxVX, which drops by 2 per frame, giving an arc. Once the last letter passes the screen
    // bottom, the chain is cleared and collapse runs for 10 frames.
    if (fallPhase > 0)
    {
      for (int i = 0; i < selectedCount; i++)
      {
        drawSprite(fxX[i], fxY[i], 6, fxLetter[i] & 0xFF);
      }
      for (int i = 0; i < fallPhase >> 2; i++)
      {
        fxX[i] -= fxVY[i];
        fxY[i] -= fxVX[i];
        fxVX[i] -= 2;
        if (fxY[(selectedCount - 1)] - scrollY * cellSize > screenHeight)
        {
          fallPhase = 0;
          collapseTimer = 10;
          selectedCount = 0;
          anchorX = 30;
          GameCanvas.playSfx(6);
        }
      }
      // When a new letter launches (fallPhase / 4 reaching sweepIndex), sparks are spawned at its
      // start.
      if (fallPhase < selectedCount << 2)
      {
        fallPhase += 1;
        int slot;
        if ((slot = fallPhase >> 2) == sweepIndex)
        {
          if (fxX[slot] > 0)
          {
            spawnParticles(fxX[slot], fxY[slot], cellSize);
            sweepIndex += 1;
          }
        }
      }
    }

    // The picker arrows show for 700 ms of each second. The candidate letter is drawn in the
    // cursor cell with sprite 6.
    if (selectingLetter > 0)
    {
      if (GameBase.currentTime() % 1000L > 300L)
      {
        int px = gridOriginX + cursorX * cellSize + (cellSize >> 1);
        int py = gridOriginY + cursorY * cellSize + cellSize - 4;
        GameCanvas.sprites[2].drawSprite(graphics, px, py, 2, Graphics.RIGHT);
        GameCanvas.sprites[2].drawSprite(graphics, px, py, 3, 0);
      }
      drawTile(cursorX, cursorY, 6, selectingLetter - 1);
    }
    // With the tutorial waiting for the player, page 99 + mode is drawn in a framed box. The first
    // drawWrapped at y -500 only measures: the low 9 bits of its result are taken as the text
    // height, plus 8 px padding.
    if ((mode > 0) && (idle == 1) && (tutorialStep == 0))
    {
      game.setSoftKeyLabels(4, 2);
      int boxW = screenWidth - 32;
      int boxH = (GameCanvas.fonts[3].drawWrapped(graphics, GameBase.getText(99 + mode), screenWidth >> 1, -500, boxW - 16, Graphics.TOP | Graphics.HCENTER) & 0x1FF) + 8;
      int boxX = screenWidth - boxW >> 1;
      int boxY = screenHeight - boxH >> 1;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      GameCanvas.drawFrame(graphics, boxX, boxY, boxW, boxH);
      GameCanvas.fonts[3].drawWrapped(graphics, GameBase.getText(99 + mode), screenWidth >> 1, boxY + 4, boxW - 16, Graphics.TOP | Graphics.HCENTER);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Slides empty columns toward the right edge. Each pass copies the right neighbour of every
   * fully empty column into it, so a gap moves one column per pass. Example: columns A, empty, B
   * become A, B, empty in one pass. Ten passes bound the travel, and the last column is never
   * tested itself.
   */
  private static void collapseEmptyColumns()
  {
    for (int pass = 0; pass < 10; pass++)
    {
      for (int col = 0; col < gridCols - 1; col++)
      {
        int empty = 0;
        for (int row = 0; row < gridRows; row++)
        {
          if (cells[(col + row * gridCols)] >= 0)
            continue;
          empty += 1;
        }
        if (empty != gridRows)
          continue;
        for (int row = 0; row < gridRows; row++)
        {
          cells[(col + row * gridCols)] = cells[(col + 1 + row * gridCols)];
          cells[(col + 1 + row * gridCols)] = -1;
        }

      }

    }
  }

  /**
   * Moves the cursor off an empty cell by walking down its column, wrapping, then on to the next
   * column after gridRows steps. If cells.length steps find nothing, the grid is cleared:
   * completionTimer starts the end sequence, stat 13 is counted and achievement 0 is queued.
   */
  private static void skipEmptyCells()
  {
    int rows = 0; int guard = 0;
    while ((cells[(cursorX + cursorY * gridCols)] < 0) && (guard < cells.length))
    {
      cursorY += 1;
      if (cursorY >= gridRows)
        cursorY -= gridRows;
      rows += 1;
      guard += 1;
      if (rows == gridRows)
      {
        rows = 0;
        cursorX += 1;
        if (cursorX >= gridCols)
          cursorX -= gridCols;
      }
    }
    if (guard == cells.length)
    {
      completionTimer = 1;
      GameCanvas.recordStat(13, GameCanvas.achievementProgress[13] + 1);
      GameCanvas.achievementIndex = 0;
      GameCanvas.achievementPending[0] = true;
    }
  }

  /**
   * Looks up the first selectedCount bytes of letters in wordData, a list of 0-terminated entries.
   * Sets currentWord and wordScore on the way, whatever the answer.
   */
  private static boolean isWordInDictionary(byte[] letters)
  {
    byte[] word = new byte[20];
    int candidateLength = 0;
    int keyLength = selectedCount;
    currentWord = new String(letters, 0, keyLength);
    System.out.println("Word to find = " + currentWord);
    int p = 0;
    wordScore = 0;
    for (int i = 0; i < keyLength; i++)
    {
      wordScore += letterScores[(letters[i] - 'A')];
    }
    wordScore *= keyLength;
    System.out.println("wordscore = " + wordScore);
    for (int entry = 0; entry < 14529; entry++)
    {
      candidateLength = 0;
      // Only entries starting with the key's first letter are expanded. Every entry is then
      // skipped up to its terminating 0, and the scan stops at the end of the data.
      if (wordData[p] == letters[0])
      {
        int end = p;
        while ((wordData[end] != 0) && (wordData[end] != '('))
        {
          word[candidateLength] = wordData[end];
          candidateLength++;
          end++;
        }
        int stemLength = candidateLength;
        int fullLength = stemLength;
        int done = 0;
        // an entry is a stem followed by '('-separated endings
        while (done == 0)
        {
          // Each '(' appends the following ending to the stem, and the result is tested. The bare
          // stem is tested only through an empty ending (two '(' in a row) or an entry with no
          // '('. Example: W A L K ( ( S ( E D 0 tests WALK, WALKS and WALKED.
          if (wordData[end] == '(')
          {
            end++;
            while ((wordData[end] != '(') && (wordData[end] != 0))
            {
              word[candidateLength] = wordData[end];
              candidateLength++;
              end++;
              fullLength++;
            }
            word[candidateLength] = 0;
          }
          else if (wordData[end] == 0)
          {
            word[candidateLength] = 0;
          }
          int i;
          for (i = 0; i < keyLength; i++)
          {
            if (word[i] != letters[i])
              break;
          }
          // A match needs every key letter equal and the candidate exactly as long as the key, so
          // prefixes of longer words are rejected.
          if ((i == keyLength) && (i == fullLength))
          {
            System.out.println("same start at word " + entry);
            return true;
          }
          if (wordData[end] == 0)
          {
            done = 1;
          }
          candidateLength = stemLength;
          fullLength = stemLength;
        }
      }
      for (; wordData[p] != 0; p++);
      p++;
      if (p >= wordData.length)
        entry = 99999;
    }
    return false;
  }

  /**
   * Picks a random starting entry between 1 and 13999 and scans on from there. It returns the last
   * candidate of 2 to 4 letters, built as in isWordInDictionary, from the first later entry that
   * has one. "WORD" is returned if none turns up before entry 14000 or the data ends; setting
   * entry to 80000 ends the loop.
   */
  static String pickRandomWord()
  {
    int start = 0; int p = 0; int candidateLength = 0;
    Random r = new Random();
    String s = "WORD";
    start = Math.abs(r.nextInt()) % 14000;
    byte[] word = new byte[20];
    if (start == 0) start = 1;
    for (int entry = 0; entry < 14000; entry++)
    {
      candidateLength = 0;
      if (entry > start)
      {
        int end = p;
        while ((wordData[end] != 0) && (wordData[end] != '('))
        {
          word[candidateLength] = wordData[end];
          candidateLength++;
          end++;
        }
        int stemLength = candidateLength;
        int done = 0;
        while (done == 0)
        {
          if (wordData[end] == '(')
          {
            end++;
            while ((wordData[end] != '(') && (wordData[end] != 0))
            {
              word[candidateLength] = wordData[end];
              candidateLength++;
              end++;
            }
            word[candidateLength] = 0;
          }
          else if (wordData[end] == 0)
          {
            word[candidateLength] = 0;
          }
          if ((candidateLength >= 2) && (candidateLength <= 4))
          {
            s = new String(word, 0, candidateLength);
            entry = 80000;
          }
          if (wordData[end] == 0)
          {
            done = 1;
          }
          candidateLength = stemLength;
        }
      }
      for (; wordData[p] != 0; p++);
      p++;
      if (p >= wordData.length)
        entry = 80000;
    }
    return s;
  }

  static void paint()
  {
    drawFrame();
  }

  /**
   * Quarter-wave lookup over a 256-step turn, indexed by the low 8 bits. ResourceLoader.sineTable
   * holds the first 64 steps; steps 64..127 read it backwards, and 128..255 repeat the first half
   * negated. Example: index 100 reads entry 27, and index 200 reads entry 55 negated.
   */
  private static int sine(int index)
  {
    int t;
    if ((t = index & 0xFF) < 64)
      return ResourceLoader.sineTable[t];
    if (t < 128)
      return ResourceLoader.sineTable[(127 - t)];
    if (t < 192)
      return -ResourceLoader.sineTable[(t - 128)];
    return -ResourceLoader.sineTable[(255 - t)];
  }

  private static int cosine(int index)
  {
    // Reads sine 192 steps, three quarters of a turn, further on; sine masks the sum back to
    // 0..255.
    return sine((short)(index + 192));
  }

  /**
   * Claims up to particleCount / 8 = 32 free pool slots for one burst. Each starts at a random
   * point in a size-wide square centred half a cell right of and below (x, y), which with size =
   * cellSize is the tile itself. Each gets a random direction 0..255 and speed 2..5. When zoomed,
   * the point and size are mapped into the doubled view first.
   */
  private static void spawnParticles(int x, int y, int size)
  {
    if (zoomed)
    {
      x = (x - gridOriginX << 1) + gridOriginX + zoomOffsetX;
      y = (y - gridOriginY << 1) + gridOriginY + zoomOffsetY;
      size <<= 1;
    }
    Random r = new Random();
    int spawnCount = particleCount / 8;
    for (int i = 0; i < particleCount; i++)
    {
      if (particleLife[i] != 0)
        continue;
      int spawnX = (Math.abs(r.nextInt()) % size);
      int spawnY = (Math.abs(r.nextInt()) % size);
      particleX[i] = (x + (size >> 1) - spawnX + (cellSize >> 1) << 8);
      particleY[i] = (y + (size >> 1) - spawnY + (cellSize >> 1) << 8);
      particleAngle[i] = (Math.abs(r.nextInt()) % 256);
      particleSpeed[i] = (Math.abs(r.nextInt()) % 4 + 2);
      particleLife[i] = 1;
      if (--spawnCount == 0)
        return;
    }
  }

  /**
   * Draws and advances every live particle. Brightness fades from 253 by 2 per frame of life; odd
   * slots are 1 px grey dots, even slots 2 px dots with less green. Positions move by the
   * direction's cosine and sine times speed in 8-bit fixed point, and after 30 frames the slot is
   * freed.
   */
  private static void updateParticles()
  {
    graphics.setColor(15790320);
    for (int i = 0; i < particleX.length; i++)
    {
      if (particleLife[i] <= 0)
        continue;
      int particleBrightness = 255 - particleLife[i] * 2;
      if ((i & 1) == 1)
      {
        graphics.setColor(particleBrightness, particleBrightness, particleBrightness);
        graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, 1, 1);
      }
      else
      {
        graphics.setColor(particleBrightness, particleBrightness - (particleBrightness >> 3), particleBrightness);
        graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, 2, 2);
      }
      particleLife[i] += 1;
      particleX[i] += cosine(particleAngle[i]) * particleSpeed[i];
      particleY[i] += sine(particleAngle[i]) * particleSpeed[i];
      if (particleLife[i] > 30)
        particleLife[i] = 0;
    }
    frameCount += 1;
  }

  /**
   * Disarms the power. Targets go to -1, so drawFrame's previews draw nothing; a swap also puts
   * back any lifted tiles and resets its pick state.
   */
  private static void cancelAction()
  {
    switch (action)
    {
    case 0:
      revealing = false;
      revealX = -1;
      revealY = -1;
      revealStep = -1;
      break;
    case 3:
      if (swapCount > 0)
        cells[swapCells[0]] = swapValues[0];
      if (swapCount > 1)
        cells[swapCells[1]] = swapValues[1];
      selectionIndex = 0;
      swapCount = 0;
      game.setSoftKeyLabels(1, 200);
      break;
    case 1:
      blastX = -1;
      blastY = -1;
      break;
    case 2:
      columnX = -1;
      break;
    case 4:
      bombX = -1;
      bombY = -1;
    }
    action = -1;
    game.setSoftKeyLabels(1, 200);
  }

  /**
   * Draws the cell's current value with highlight sprite 6, used to preview power targets.
   */
  private static void drawCell(int x, int y)
  {
    drawTile(x, y, 6, cells[(x + y * gridCols)]);
  }

  /**
   * Lifts the tile at (x, y) as the next swap pick. Its value and pixel position (8-bit fixed
   * point) go into slot selectionIndex, and the cell is emptied so updateSwap can draw the tile
   * blinking. Past two picks, the tile already in the slot is restored before it is replaced.
   */
  private static void selectCell(int x, int y)
  {
    if (swapCount > 1)
      cells[swapCells[selectionIndex]] = swapValues[selectionIndex];

    swapCells[selectionIndex] = (x + y * gridCols);
    // Picking the first tile again puts its value back and restarts the swap from no picks.
    if ((selectionIndex == 1) && (swapCells[0] == swapCells[1]))
    {
      cells[(x + y * gridCols)] = swapValues[0];
      selectionIndex = 0;
      swapCount = 0;
      game.setSoftKeyLabels(1, 200);
      return;
    }
    swapValues[selectionIndex] = cells[(x + y * gridCols)];
    swapX[selectionIndex] = (gridOriginX + x * cellSize << 8);
    swapY[selectionIndex] = (gridOriginY + y * cellSize << 8);
    cells[(x + y * gridCols)] = -1;
    swapCount += 1;
    selectionIndex = (swapCount % 2);
  }

  /**
   * Before the slide, picked tiles blink at their lifted spots, visible 256 ms of every 512.
   * During the slide, each tile moves toward the other's start by swapDelta per frame. Example:
   * from 100 px and 140 px, delta = (25600 - 35840) >> 4 = -640, so after 16 frames tile 0 is at
   * 35840, which is 140 px.
   */
  private static void updateSwap()
  {
    if (!swapping)
    {
      if ((swapCount > 0) && ((GameCanvas.frameTime & 0x1FFL) < 256L))
        drawSprite(swapX[0] >> 8, swapY[0] >> 8, 5, swapValues[0]);
      if ((swapCount > 1) && ((GameCanvas.frameTime & 0x1FFL) < 256L))
      {
        drawSprite(swapX[1] >> 8, swapY[1] >> 8, 5, swapValues[1]);
      }
      return;
    }
    drawSprite(swapX[0] >> 8, swapY[0] >> 8, 5, swapValues[0]);
    drawSprite(swapX[1] >> 8, swapY[1] >> 8, 5, swapValues[1]);
    swapX[0] -= swapDeltaX;
    swapY[0] -= swapDeltaY;
    swapX[1] += swapDeltaX;
    swapY[1] += swapDeltaY;
    swapFrame += 1;
    // After 16 frames the values are written crosswise. Pending chain restores are cancelled, and
    // bombCells is rebuilt because a joker may have moved.
    if (swapFrame == 16)
    {
      selectionIndex = 0;
      game.setSoftKeyLabels(1, 200);
      cells[swapCells[0]] = swapValues[1];
      cells[swapCells[1]] = swapValues[0];
      for (int i = 0; i < savedCell.length; i++)
        savedCell[i] = 0;
      bombCount = 0;
      for (int i = 0; i < cells.length; i++)
      {
        if (cells[i] != 26)
          continue;
        bombCells[bombCount] = i;
        bombCount += 1;
      }

      swapping = false;
    }
  }

  /**
   * Tells whether slot i's saved value may be written back. A letter always may; a saved joker may
   * only if its cell is still in bombCells, so a joker that has since been moved or removed is not
   * recreated.
   */
  private static boolean canRestoreCell(int i)
  {
    int cell = selectedCellX[i] + selectedCellY[i] * gridCols;

    if (savedCell[i] == 26)
    {
      for (int k = 0; k < bombCount; k++)
        if (bombCells[k] == cell)
          return true;
      return false;
    }
    return true;
  }

  /**
   * Draws a sprite frame at grid cell (x, y), converting cells to pixels from the grid origin.
   */
  private static void drawTile(int x, int y, int sprite, int frame)
  {
    GameCanvas.sprites[sprite].drawSprite(graphics, gridOriginX + x * cellSize, gridOriginY + y * cellSize, frame, 0);
  }

  private static void drawSprite(int x, int y, int sprite, int frame)
  {
    GameCanvas.sprites[sprite].drawSprite(graphics, x, y, frame, 0);
  }
}
