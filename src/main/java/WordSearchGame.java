/*
 * Runs a timed word-building game on a letter grid. paintScreen fills the grid, draws tiles, HUD,
 * power-up panel and tutorial text, and advances the timed animations each frame. updateGame turns
 * key and touch input into cursor moves, letter chains, power-up actions and dictionary checks.
 * All state is static and shared by the two: the constructor must run first to set canvas and
 * screen metrics, and resetGame must run before play because it sizes the grid from sprite and
 * font metrics. A grid cell holds a letter index 0–25, 26 for the wildcard that opens the letter
 * picker, or -1 for empty; 0x100 is added while the cell belongs to the current chain.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class WordSearchGame implements LookupTables{
   static GameCanvas canvas;
      static Graphics     graphics;
      static Random random = new Random();
   /**
    * Filled with 256 random bytes by the constructor.
    */
   static byte[] noiseTable = new byte[256];
   static int screenHeight;
   static int screenWidth;
   static int screenCenterX;
   static int screenCenterY;
   static byte[] wordList;
   /**
    * Index of the tutorial text being shown (text id 99 + step); 0 means no tutorial is running.
    */
   static int tutorialStep = 0;
   /**
    * Script currently played by paintScreen's tutorial switch; 0 means the text box is waiting for
    * the player to confirm.
    */
   static int tutorialId = 0;
   static long tutorialDeadline = 0L;
   static int tutorialPhase = 0;
   /**
    * Key bits a tutorial script injects; updateGame copies them into keyState instead of the real
    * keys and clears them after one frame.
    */
   static int tutorialInput = 0;
   static boolean quitPending = false;
   /**
    * Particle pool: a slot with particleLife 0 is free, and positions are 8-bit fixed point (pixel
    * << 8).
    */
   static int particlePoolSize = 256;
   static int[] particleX = new int[particlePoolSize];
   static int[] particleY = new int[particlePoolSize];
   static int[] particleLife = new int[particlePoolSize];
   static int[] particleAngle = new int[particlePoolSize];
   static int[] particleSpeed = new int[particlePoolSize];
   /**
    * Set once, 120000 ms after the first grid fill; updateGame ends the session after it when
    * canvas.demoVersion is set.
    */
   static long timeLimitDeadline = 0L;
   /**
    * Minutes per difficulty index; resetGame ignores entry 4 and uses a 30-second limit instead.
    */
   static int[] difficultyMinutes =
      {
         30, 20, 15, 10, 30
      };
   static int topOffset = 0;
   static int bottomOffset = 0;
   static boolean compactLayout = false;
   static int margin = 5;
   static int padding = 5;
   static int panelX;
   static int panelY;
   static int panelOpenY;
   static int panelClosedY;
   /**
    * -1 when no power-up is armed, otherwise 0–4: 0 re-rolls one cell, 1 clears a cell and its
    * four neighbours, 2 clears a column, 3 swaps two cells, 4 places a wildcard.
    */
   static int pendingAction = -1;
   static boolean inputBlocked = false;
   static boolean swapping = false;
   /**
    * Number of cells marked for the swap power-up; markCell increments it and animateSwap or
    * cancelSelection resets it.
    */
   static int selectedCount;
   static boolean clearing = false;
   static int aimX;
   static int aimY;
   static int aimFrame;
   static int randomLetter;
   static int bombX;
   static int bombY;
   static int clearX;
   static int clearY;
   static int columnIndex;
   static boolean zoomed = false;
   static int zoomOffsetX = 0;
   static int zoomOffsetY = 0;
   /**
    * Letter tapped once on the on-screen keyboard; a second tap on the same letter confirms it,
    * and -1 means none.
    */
   static int pendingLetter = -1;
   static int menuSelection = 0;
   /**
    * The chain arrays hold up to 20 entries. selectedValues keeps each cell's original value so a
    * broken chain can be put back, and a value of 26 there marks a chain cell that was a wildcard.
    */
   static byte[] selectedLetters = new byte[20];
   static int selectedLength;
   static int[] selectedValues = new int[20];
   static int[] selectedX = new int[20];
   static int[] selectedY = new int[20];
   /**
    * Grid indexes of cells holding 26, rebuilt after every fill, swap, drop and refill;
    * isTileAvailable reads it before restoring a wildcard.
    */
   static int[] specialCells = new int[64];
   static int specialCount = 0;
   static int flashTimer = 0;
   static int messageTimer = 0;
   /**
    * Longest chain accepted; extra cells are ignored once selectedLength reaches it.
    */
   static int maxSelection = 8;
   static int endWaitTimer = 0;
   static int bonusPhase = 0;
   static String currentWord = "";
   static String bestWord = "";
   static String longestWord = "";
   static int timeLimit = 600;
   static int difficultyIndex = 0;
   static String targetWord = "";
   static int wordsLeft = 0;
   /**
    * 0 until the target word is found: resetGame then shows the target word for 3 seconds, and a
    * match doubles wordScore and switches this to 1.
    */
   static byte gameMode = 0;
   static long deadline = 0L;
   static int scoreMultiplier = 1;
   static int cellSize;
   static boolean boardInitialized = false;
   static int visibleCols = 12;
   static int visibleRows = 12;
   static int gridCols = 12;
   static int gridRows = 12;
   static int boardLeft;
   static int[] grid = new int[gridCols * gridRows];
   static int[] gridCounts = new int[gridCols * gridRows];
   static int gridSizeX = gridCols;
   static int gridSizeY = gridRows;
   static int gridSizeMenu = 0;
   static int outOfMoves = 0;
   static int boardTop = 12;
   static int scrollX = 0;
   static int scrollY = 0;
   static int[] tileValues = new int[20];
   static int[] tileX = new int[20];
   static int[] tileY = new int[20];
   static int[] tileSpeedX = new int[20];
   static int[] tileSpeedY = new int[20];
   static int animCount = 0;
   static int[] animTile = new int[20];
   static int[] animX = new int[20];
   static int[] animY = new int[20];
   static int[] animIndex = new int[20];
   static int animMaxY = 0;
   static int dropTimer = 0;
   static int shuffleTimer = 0;
   static int pickerLetter = 0;
   static int cursorX = 0;
   static int cursorY = 0;
   static int prevCursorX = 0;
   static int prevCursorY = 0;
   /**
    * chainLastX holds 30 as the "no chain" value in every reset path.
    */
   static int chainLastX = 0;
   static int chainLastY = 0;
   static boolean gridFilled = false;
   static boolean chainActive = false;
   /**
    * Per-mille-free share in percent of each letter 0–25 and of the wildcard (last entry); the 27
    * entries sum to 100, so paintScreen scales them by the cell count.
    */
   static int[] letterWeights =
      {
         9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2
      };
   /**
    * Working copy of letterWeights, recomputed on every grid fill.
    */
   static int[] letterCounts =
      {
         9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2
      };
   /**
    * 100 letter indexes, each repeated roughly by its weight; the difficulty-4 refill draws
    * uniformly from it, and the two trailing 26 entries make about 2 in 100 refilled cells
    * wildcards.
    */
   static int[] letterPool =
      {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4,
         4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6, 6, 7, 7, 8, 8, 8, 8,
         8, 8, 8, 8, 8, 9, 10, 11, 11, 11, 11, 12, 12, 13, 13, 13,
         13, 13, 13, 14, 14, 14, 14, 14, 14, 14, 14, 15, 15, 16, 17,
         17, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19, 19, 19, 19,
         20, 20, 20, 20, 21, 21, 22, 22, 23, 24, 24, 25, 26, 26
      };
   /**
    * Points per letter, indexed by letter byte minus 'A'.
    */
   static int[] letterScores =
      {
         1, 3, 3, 2, 1, 4, 2, 4, 3, 8, 5, 5, 3,
         2, 1, 3, 10, 1, 1, 1, 2, 4, 4, 8, 4, 10
      };
   static int score = 0;
   static int wordScore = 0;
   static int bestScore = 0;
   static int longestWordScore = 0;
   static int totalLetters = 0;
   static int timeBonus = 0;
   static int timeBonusPercent = 0;
   static int finalScore = 0;
   static int wordsFound = 0;
   static boolean timerStarted = false;
   static long startTime = 0L;
   static long gameStartTime = 0L;
   static long playTime = 0L;
   static long remainingSeconds = 0L;
   static int selectionState = 0;
   /**
    * Swap marks: slot 0 and 1 hold the lifted cell value, its grid index and its pixel position in
    * 8-bit fixed point.
    */
   static int[] selectionValues = new int[2];
   static int[] selectionIndices = new int[2];
   static int[] selectionPixelX = new int[2];
   static int[] selectionPixelY = new int[2];
   static int swapDx = 0;
   static int swapDy = 0;
   static int swapFrame = 0;
   static String timeText;
   /**
    * Percentage added to the final score per difficulty index; index 0 subtracts 30 percent.
    */
   static int[] timeBonusPercents = {-30, 0, 50, 100, 0};
   static int wordsPerMinute;
   /**
    * Tutorial layout: 13 letters written at (bonusX[i], bonusY[i] - rowOffset) after the random
    * fill, which the tutorial scripts then walk to.
    */
   static int[] bonusLetters = {18, 19, 17, 8, 13, 6, 26, 4, 0, 19, 24, 15, 4};
   static int rowOffset = 0;
   static int[] bonusX = {5, 5, 5, 6, 7, 8, 9, 9, 9, 7, 9, 8, 10};
   static int[] bonusY = {5, 6, 7, 7, 7, 7, 7, 6, 5, 8, 8, 8, 8};
   static boolean firstTime = true;
   /**
    * Key bits played by tutorial script 2, starting at index 2; each 131600 equals the 0x20210
    * confirm mask and alternates with a direction bit (8 moves the cursor down a row, 2 right a
    * column).
    */
   static int[] tutorialSteps = {131600, 8, 131600, 8, 131600, 2, 131600, 2, 131600, 2, 131600, 0};
   static boolean showTitle = false;
   static boolean paused = false;
   static int particleCounter = 0;
   static int frameCount = 0;
    
   /**
    * Stores the shared canvas and copies its screen size before anything else touches the static
    * state.
    */
   WordSearchGame(GameCanvas gameCanvas)
   {
   
      canvas = gameCanvas;
      readScreenSize();
      for(int i = 0; i < 256; i++)
         noiseTable[i] = (byte)random.nextInt();
   
   
   }

   private static void readScreenSize()
   {
      screenHeight = canvas.height;
      screenWidth = canvas.width;
      screenCenterX = canvas.centerX;
      screenCenterY = canvas.centerY;
   
   }

   static void stopMusic()
   {
      canvas.stopMusic();
   }

   /**
    * Prepares a new round without reallocating the grid after the first call; clearing gridFilled
    * makes the next paintScreen refill all cells. It resets timers, scores, chain and cursor, and
    * closes the power-up panel.
    */
   static void resetGame()
   {
      // Cell size comes from the tile sprite height, so the grid layout follows the loaded art.
      cellSize = canvas.sprites[5].getHeight();
      prevCursorX = -1;
      canvas.pressCount = 0;
      gridFilled = false;
      outOfMoves = 0;
      selectionState = 0;
      // Example: difficulty 2 gives 15 * 60 = 900 seconds; difficulty 4 always gets 30 seconds,
      // which the refill loop keeps topping up.
      if(difficultyIndex == 4)
         timeLimit = 30;
      else
         timeLimit = difficultyMinutes[difficultyIndex] * 60;
      remainingSeconds = timeLimit;
      // In mode 0 the target word screen stays up until deadline, 3000 ms from now; otherwise
      // deadline is already past and showTitle makes the first game frame play the start sound.
      if(gameMode == 0)
         deadline = canvas.frameTime + 3000L;
      else
      {
         deadline = canvas.frameTime;
         showTitle = true;
      }
      startTime = canvas.frameTime;
      endWaitTimer = 0;
      // The grid is sized from the screen only once. Example: a 480-pixel-wide screen with
      // 40-pixel cells gives (480 - 2) / 40 = 11 columns.
      if(!boardInitialized)
      {
         bottomOffset = canvas.fonts[3].getLineHeight();
         // Portrait screens reserve a font line at the top too, for the compact HUD drawn above
         // the board.
         if(screenWidth < screenHeight)
         {
            compactLayout = true;
            topOffset = bottomOffset;
         } else
         {
            compactLayout = false;
         }
            int cols = (canvas.width - 2) / cellSize;
            int rows = ((canvas.height - topOffset) - bottomOffset) / cellSize;
            visibleCols = cols;
            visibleRows = rows;
            gridCols = cols;
            gridRows = rows;
         grid = new int[gridCols * gridRows];
         gridCounts = new int[gridCols * gridRows];
         boardInitialized = true;
      }
      // Clamp the visible window so it never exceeds the grid.
      if(gridCols < visibleCols)
         visibleCols = gridCols;
      if(gridRows < visibleRows)
         visibleRows = gridRows;
      // Centres the board. Example: 480 wide, 11 columns of 40 gives (480 - 440) >> 1 = 20 pixels
      // from the left.
      boardLeft = (screenWidth - visibleCols * cellSize) >> 1;
      boardTop = (topOffset + (screenHeight - visibleRows * cellSize - topOffset - bottomOffset >> 1));
      scrollX = 0;
      scrollY = 0;
      selectedLength = 0;
      // 30 marks "no chain", so the next confirm starts a new chain rather than submitting one.
      chainLastX = 30;
      chainLastY = 0;
      flashTimer = 0;
      messageTimer = 0;
      wordScore = 0;
      bestScore = 0;
      longestWordScore = 0;
      bonusPhase = 0;
      longestWord = "";
      bestWord = "";
      wordsFound = 0;
      cursorX = 0;
      cursorY = 0;
      dropTimer = 0;
      shuffleTimer = 0;
      pickerLetter = 0;
      score = 0;
      chainActive = false;
      timerStarted = false;
      currentWord = "";
      totalLetters = 0;
      canvas.clearInput();
      canvas.setSoftKeyLabels(-1, -1);
      // The 404 x 288 power-up panel is centred when open and parked at screenHeight (off screen)
      // when closed; updateGame tests panelY against these two values to know whether it is open.
      panelX = (screenWidth - 404) >> 1;
      panelOpenY = (screenHeight - 288) >> 1;
      panelClosedY = screenHeight;
      panelY = panelClosedY;
      zoomed = false;
   }

   /**
    * Per-frame input handler. It stops early while the game is waiting, filling, animating or in a
    * tutorial text box, then handles in order: the re-roll animation, the letter picker, board
    * touches, confirm (power-ups, panel choice, chain building or word submission), panel
    * navigation, cursor movement and the panel toggle key.
    */
   static void updateGame()
   {
      // Once timeLimitDeadline has passed in the demo build, play stops and the menu runs action
      // 15 or 20 depending on canvas.buyEnabled.
      if(canvas.demoVersion && timeLimitDeadline > 0L && canvas.frameTime > timeLimitDeadline)
      {
         canvas.setScreen(2);
         if(canvas.buyEnabled)
            canvas.menu.runAction(15);
         else
            canvas.menu.runAction(20);
         return;
      }
      if(canvas.keyState != 0 || (canvas.touchDown && canvas.touchX > 0))
         messageTimer = 0;
      // During the tutorial the real keys only advance or leave it: a confirm while no script runs
      // starts the next script, and 0x400 leaves the tutorial.
      if(tutorialStep > 0)
      {
         if((canvas.keyState & 0x20210) != 0 && tutorialId == 0)
         {
            tutorialId = tutorialStep;
            tutorialStep++;
            tutorialInput = 0;
            tutorialPhase = 0;
         }
         if((canvas.keyState & 0x400) != 0)
                if(quitPending) {
                   quitPending = false;
                   tutorialStep = 0;
                   tutorialId = 0;
                   paused = false;
                   canvas.setScreen(2);
                   canvas.menu.runAction(0);
                }
                else {
                   canvas.menuOpenTime = GameBase.currentTime();
                   tutorialStep = 0;
                   tutorialId = 0;
                   resetGame();
                }
         // While the tutorial text is showing, the board stays frozen.
         if(tutorialId == 0)
            return;
         // The script's injected bits replace the player's keys for this frame.
         canvas.keyState = tutorialInput;
      }
      // Example: timeLimit 600 and 125000 ms since startTime gives 600 - 125 = 475 seconds left.
      // Before the tiles settle, or in a tutorial, the clock is held at 1800 so it cannot run out.
      if(tutorialStep <= 0 && timerStarted)
      {
         remainingSeconds = canvas.frameTime - startTime;
         remainingSeconds /= 1000L;
         remainingSeconds = timeLimit - remainingSeconds;
      } else
      {
         remainingSeconds = 1800L;
      }
      if(remainingSeconds < 0L)
         remainingSeconds = 0L;
      // After time runs out, paintScreen counts endWaitTimer to the results screen and input is
      // ignored.
      if(endWaitTimer > 0)
         return;
      if(!gridFilled)
         return;
      // No input is taken while a found word flashes or flies off, tiles drop, or a refill falls
      // in.
      if(flashTimer > 0 || bonusPhase > 0 || dropTimer > 0 || shuffleTimer > 0)
         return;
      // Re-roll animation: the aimed cell gets a new random letter every frame for 20 frames, then
      // only on frames 22, 25, 29, 34 and 40 so the changes slow down; after frame 40 the last
      // letter stays and the slot's item is used up.
      if(clearing)
      {
         aimFrame++;
         if(aimFrame <= 20 || aimFrame == 22 || aimFrame == 25 || aimFrame == 29 || 
               aimFrame == 34 || aimFrame == 40)
            randomLetter = Math.abs(random.nextInt() % 26);
         drawTile(aimX, aimY, 5, randomLetter);
         grid[aimX + aimY * gridCols] = randomLetter;
         if(aimFrame > 40)
         {
            spawnParticles(boardLeft + aimX * cellSize, boardTop + aimY * cellSize, cellSize);
            pendingAction = -1;
            canvas.slotItems[menuSelection] = -1;
            panelY = panelClosedY;
            clearing = false;
            inputBlocked = false;
         }
      }
      if(inputBlocked)
         return;
      // Letter picker for a wildcard: pickerLetter holds the chosen letter plus 1, so 0 means
      // closed and 1–26 map to letters 0–25.
      if(pickerLetter > 0)
      {
         int halfHeight = screenHeight >> 1;
         // A touch outside the keyboard box (10 cells wide centred on the screen, 3 cells high
         // from mid-height) closes the picker and puts the cursor back on the last chain cell.
         if(canvas.touchDown && canvas.touchX > 0 && (canvas.touchX < (screenWidth >> 1) - 5 * cellSize || canvas.touchX > (screenWidth >> 1) + 5 * cellSize || canvas.touchY < halfHeight || canvas.touchY > halfHeight + 3 * cellSize))
         {
            pickerLetter = 0;
            if(selectedLength > 0)
            {
               cursorX = selectedX[selectedLength - 1];
               cursorY = selectedY[selectedLength - 1];
            }
            pendingLetter = -1;
            canvas.hoveredLetter = -1;
         }
         if(canvas.selectedLetter > 0)
         {
            // Two taps on the same key confirm: the first only highlights it, the second sets the
            // letter and injects 131600 so the confirm code below writes it this same frame.
            if(pendingLetter != -1 && pendingLetter == canvas.selectedLetter - 'A')
            {
               pickerLetter = pendingLetter + 1;
               canvas.keyState = 131600;
               pendingLetter = -1;
               canvas.hoveredLetter = -1;
            } else
            {
               pendingLetter = canvas.selectedLetter - 'A';
               canvas.hoveredLetter = pendingLetter;
            }
         }
         // Bits 2 and 1 cycle the letter forward and back, wrapping 26 to 1 and 1 to 26.
         if((canvas.keyState & 2) != 0)
         {
            pickerLetter++;
            if(pickerLetter > 26)
               pickerLetter = 1;
         }
         if((canvas.keyState & 1) != 0)
         {
            pickerLetter--;
            if(pickerLetter == 0)
               pickerLetter = 26;
         }
         // Cancelling pops the last chain entry, restores its cell (a wildcard only if it is still
         // listed in specialCells) and ends the chain when it becomes empty.
         if((canvas.keyState & 0x400) != 0)
         {
            pickerLetter = 0;
            if(selectedLength > 0)
            {
               selectedLength--;
               cursorX = selectedX[selectedLength];
               cursorY = selectedY[selectedLength];
               if(selectedLength > 0)
               {
                  chainLastX = selectedX[selectedLength - 1];
                  chainLastY = selectedY[selectedLength - 1];
               }
               if(isTileAvailable(selectedLength))
                  grid[cursorX + cursorY * gridCols] = selectedValues[selectedLength];
               selectedValues[selectedLength] = 0;
               if(selectedLength == 0)
               {
                  chainLastX = 30;
                  chainActive = false;
               }
            }
            canvas.setSoftKeyLabels(1, 200);
         }
         if((canvas.keyState & 0x20210) == 0)
            return;
         // The chosen letter replaces the wildcard in the grid; the confirm bits stay set, so the
         // chain code below appends this cell in the same frame while its selectedValues entry
         // still says 26, letting a later reset put the wildcard back.
         grid[cursorX + cursorY * gridCols] = pickerLetter - 1;
         pickerLetter = 0;
         canvas.setSoftKeyLabels(1, 200);
      }
      // A board touch is ignored while the panel is open with no action armed. Touching a
      // non-empty cell moves the cursor there and, with no power-up armed or a swap with at most
      // one mark, also injects a confirm; other power-ups only aim and need a separate confirm.
      if(canvas.touchDown && (panelY != panelOpenY || pendingAction >= 0) && canvas.touchX >= boardLeft && canvas.touchX < boardLeft + gridCols * cellSize && canvas.touchY >= boardTop && canvas.touchY < boardTop + gridRows * cellSize)
      {
         int col = (canvas.touchX - boardLeft) / cellSize;
         int row = (canvas.touchY - boardTop) / cellSize;
         if(grid[col + row * gridCols] >= 0)
         {
            cursorX = col;
            prevCursorX = col;
            cursorY = row;
            prevCursorY = row;
            if(pendingAction == -1 || pendingAction == 3 && selectedCount <= 1)
               canvas.keyState = 131600;
         }
      }
      // 0x20000 is already part of 0x20210, so the second test adds no further key.
      if((canvas.keyState & 0x20210) != 0 || (canvas.keyState & 0x20000) != 0)
      {
         if(pendingAction >= 0)
         {
            switch(pendingAction)
            {
               default:
                  break;

               // Re-roll: updateGame plays the clearing animation from the next frame and blocks
               // other input until it ends.
               case 0:
                  clearing = true;
                  inputBlocked = true;
                  aimFrame = 0;
                  canvas.recordStat(18, canvas.achievementProgress[18] + 1);
                  break;

               case 3:
                  // With two cells marked, the swap animation starts: the fixed-point gap divided
                  // by 16 is the per-frame step for animateSwap's 16 frames.
                  if(selectedCount > 1)
                  {
                     swapping = true;
                     swapDx = (selectionPixelX[0] - selectionPixelX[1]) >> 4;
                     swapDy = (selectionPixelY[0] - selectionPixelY[1]) >> 4;
                     swapFrame = 0;
                     selectedCount = 0;
                     canvas.playSfx(4);
                     pendingAction = -1;
                     canvas.slotItems[menuSelection] = -1;
                     panelY = panelClosedY;
                     canvas.recordStat(17, canvas.achievementProgress[17] + 1);
                  } else
                  {
                     // Fewer than two marks: this confirm marks the cursor cell and stops
                     // processing for the frame.
                     markCell(cursorX, cursorY);
                     return;
                  }
                  break;

               case 1:
                  // Clears the target and each existing orthogonal neighbour; dropTimer 10 lets
                  // paintScreen pull tiles down by up to 10 rows. In the tutorial the slot item is
                  // not used up.
                  grid[clearX + clearY * gridCols] = -1;
                  spawnParticles(boardLeft + clearX * cellSize, boardTop + clearY * cellSize, cellSize);
                  if(clearX > 0 && grid[(clearX - 1) + clearY * gridCols] > -1)
                  {
                     grid[(clearX - 1) + clearY * gridCols] = -1;
                     spawnParticles(boardLeft + (clearX - 1) * cellSize, boardTop + clearY * cellSize, cellSize);
                  }
                  if(clearX < gridCols - 1 && grid[(clearX + 1) + clearY * gridCols] > -1)
                  {
                     grid[(clearX + 1) + clearY * gridCols] = -1;
                     spawnParticles(boardLeft + (clearX + 1) * cellSize, boardTop + clearY * cellSize, cellSize);
                  }
                  if(clearY > 0 && grid[clearX + (clearY - 1) * gridCols] > -1)
                  {
                     grid[clearX + (clearY - 1) * gridCols] = -1;
                     spawnParticles(boardLeft + clearX * cellSize, boardTop + (clearY - 1) * cellSize, cellSize);
                  }
                  if(clearY < gridRows - 1 && grid[clearX + (clearY + 1) * gridCols] > -1)
                  {
                     grid[clearX + (clearY + 1) * gridCols] = -1;
                     spawnParticles(boardLeft + clearX * cellSize, boardTop + (clearY + 1) * cellSize, cellSize);
                  }
                  dropTimer = 10;
                  pendingAction = -1;
                  if(tutorialStep == 0)
                     canvas.slotItems[menuSelection] = -1;
                  panelY = panelClosedY;
                  if(tutorialStep == 0)
                     canvas.recordStat(20, canvas.achievementProgress[20] + 1);
                  break;

               case 2:
                  // Clears every non-empty cell in the chosen column; one drop pass is enough
                  // because collapseColumns then shifts the columns to its right into the gap.
                  for(int row = 0; row < gridRows; row++)
                     if(grid[columnIndex + row * gridCols] > -1)
                     {
                        grid[columnIndex + row * gridCols] = -1;
                        spawnParticles(boardLeft + columnIndex * cellSize, boardTop + row * cellSize, cellSize);
                     }

                  dropTimer = 1;
                  pendingAction = -1;
                  if(tutorialStep == 0)
                     canvas.slotItems[menuSelection] = -1;
                  panelY = panelClosedY;
                  canvas.recordStat(21, canvas.achievementProgress[21] + 1);
                  break;

               case 4:
                  // Places a wildcard and records its index directly instead of rescanning the
                  // grid.
                  grid[bombX + bombY * gridCols] = 26;
                  spawnParticles(boardLeft + bombX * cellSize, boardTop + bombY * cellSize, cellSize);
                  specialCells[specialCount] = bombX + bombY * gridCols;
                  specialCount++;
                  pendingAction = -1;
                  canvas.slotItems[menuSelection] = -1;
                  panelY = panelClosedY;
                  canvas.recordStat(19, canvas.achievementProgress[19] + 1);
                  break;
            }
            canvas.setSoftKeyLabels(1, 200);
         } else
         if(panelY == panelOpenY && pendingAction < 0)
         {
            // Entries 5 and 6 are the two panel buttons and both open screen 6; entries 0–4 are
            // item slots.
            switch(menuSelection)
            {
               case 6:
                  canvas.menuOpenTime = GameBase.currentTime();
                  canvas.setScreen(6);
                  break;

               case 5:
                  canvas.menuOpenTime = GameBase.currentTime();
                  canvas.setScreen(6);
                  break;

               default:
                  // In the tutorial the slot number itself is the power-up, so every action can be
                  // shown without owned items.
                  pendingAction = tutorialStep > 0 ? menuSelection : canvas.slotItems[menuSelection];
                  // Arming a power-up first puts back any half-built chain so its marked cells do
                  // not stay lifted.
                  if(pendingAction >= 0)
                  {
                     for(int i = 0; i < selectedLength; i++)
                     {
                        if(isTileAvailable(i))
                           grid[selectedX[i] + selectedY[i] * gridCols] = selectedValues[i];
                        selectedValues[i] = 0;
                     }

                     clearChain();
                  }
                  switch(pendingAction)
                  {
                     case 1:
                     case 2:
                        canvas.setSoftKeyLabels(204, 3);
                        break;

                     case 0:
                     case 3:
                     case 4:
                        canvas.setSoftKeyLabels(1, 3);
                        break;
                  }
                  break;
            }
         } else
         if(selectionState == 1)
            markCell(cursorX, cursorY);
         else
         if(selectionState <= 0)
            if(grid[cursorX + cursorY * gridCols] == 26)
            {
               dropStaleSelection();
               pickerLetter = 1;
               pendingLetter = -1;
               selectedX[selectedLength] = cursorX;
               selectedY[selectedLength] = cursorY;
               selectedValues[selectedLength] = 26;
               canvas.setSoftKeyLabels(1, 3);
               canvas.touchY = -1;
            } else
            if(cursorX == chainLastX && cursorY == chainLastY)
            {
               if(selectedLength == 1)
               {
                  for(int i = 0; i < grid.length; i++)
                     if(grid[i] >= 256)
                        grid[i] = grid[i] & 0xff;

                  if(selectedValues[0] == 26)
                  {
                     if(isTileAvailable(0))
                        grid[selectedX[0] + selectedY[0] * gridCols] = 26;
                     selectedValues[0] = 0;
                  }
                  selectedLength = 0;
                  chainActive = false;
                  chainLastX = 30;
               } else
               if(isWordInDictionary(selectedLetters))
               {
                  if(currentWord.compareTo(targetWord) == 0 && gameMode == 0)
                  {
                     canvas.achievementText = currentWord;
                     canvas.achievementPending[1] = true;
                     wordScore = wordScore * 2;
                     gameMode = 1;
                     canvas.saveStats();
                  }
                  // Zeroing selectedValues forgets any wildcards used, so they are not restored
                  // when the cells are emptied.
                  for(int i = 0; i < selectedValues.length; i++)
                     selectedValues[i] = 0;

                  canvas.playSfx(3);
                  canvas.addBonus(1000);
                  // flashTimer 1 lets paintScreen start the fly-off on its next frame; these
                  // scores and counters are what calculateScore and the results use.
                  flashTimer = 1;
                  score = score + wordScore;
                  wordsFound++;
                  totalLetters = totalLetters + currentWord.length();
                  if(currentWord.length() > longestWord.length())
                  {
                     longestWord = currentWord;
                     longestWordScore = wordScore;
                  }
                  if(wordScore > bestScore)
                  {
                     bestScore = wordScore;
                     bestWord = currentWord;
                  }
                  // Achievement statistics count only outside the tutorial: one counter per word
                  // length 2–8, rare letters, a double Z, words without A, E, I, O or U, word
                  // count and best word score.
                  if(tutorialStep == 0)
                  {
                     switch(selectedLength)
                     {
                        case 2:
                           canvas.recordStat(0, canvas.achievementProgress[0] + 1);
                           break;

                        case 3:
                           canvas.recordStat(1, canvas.achievementProgress[1] + 1);
                           break;

                        case 4:
                           canvas.recordStat(2, canvas.achievementProgress[2] + 1);
                           break;

                        case 5:
                           canvas.recordStat(3, canvas.achievementProgress[3] + 1);
                           break;

                        case 6:
                           canvas.achievementText = currentWord;
                           canvas.achievementPending[2] = true;
                           canvas.recordStat(4, canvas.achievementProgress[4] + 1);
                           break;

                        case 7:
                           canvas.achievementText = currentWord;
                           canvas.achievementPending[3] = true;
                           canvas.recordStat(5, canvas.achievementProgress[5] + 1);
                           break;

                        case 8:
                           canvas.achievementText = currentWord;
                           canvas.achievementPending[4] = true;
                           canvas.recordStat(6, canvas.achievementProgress[6] + 1);
                           break;
                     }
                     if(currentWord.indexOf("Z") >= 0)
                        canvas.recordStat(7, canvas.achievementProgress[7] + 1);
                     if(currentWord.indexOf("Q") >= 0)
                        canvas.recordStat(8, canvas.achievementProgress[8] + 1);
                     if(currentWord.indexOf("X") >= 0)
                        canvas.recordStat(9, canvas.achievementProgress[9] + 1);
                     if(currentWord.indexOf("J") >= 0)
                        canvas.recordStat(10, canvas.achievementProgress[10] + 1);
                     if(currentWord.indexOf("ZZ") >= 0)
                        canvas.recordStat(11, canvas.achievementProgress[11] + 1);
                     if(currentWord.indexOf("A") < 0 && currentWord.indexOf("E") < 0 && currentWord.indexOf("I") < 0 && currentWord.indexOf("O") < 0 && currentWord.indexOf("U") < 0)
                        canvas.recordStat(12, canvas.achievementProgress[12] + 1);
                     canvas.recordStat(16, canvas.achievementProgress[16] + 1);
                     canvas.recordStat(15, wordScore);
                     if (canvas.findWord(currentWord)) {
                        System.out.println("Found in colls");
                        canvas.saveQuiz();
                     }
                  }
               } else
               {
                  // Rejected word: shows message 49 for 50 / scoreMultiplier frames, removes the
                  // chain marks and puts back any wildcard still listed.
                  canvas.playSfx(2);
                  messageTimer = 50 / scoreMultiplier;
                  if(score < 0)
                     score = 0;
                  for(int i = 0; i < grid.length; i++)
                     if(grid[i] >= 256)
                        grid[i] = grid[i] & 0xff;

                  for(int i = 0; i < selectedLength; i++)
                     if(selectedValues[i] == 26 && isTileAvailable(i))
                        grid[selectedX[i] + selectedY[i] * gridCols] = 26;

                  selectedLength = 0;
                  for(int i = 0; i < selectedValues.length; i++)
                     selectedValues[i] = 0;

                  chainLastX = 30;
               }
               chainActive = false;
            } else
            {
               // Confirm on any other cell extends the chain, first starting one at the cursor if
               // none is active.
               if(!chainActive)
               {
                  chainActive = true;
                  selectedLength = 0;
                  chainLastX = cursorX;
                  chainLastY = cursorY;
               }
               // The cell must be an orthogonal neighbour of the last chain cell and not already
               // in the chain, otherwise the old chain is restored and this cell starts a new one.
               if(selectedLength > 0)
                  dropStaleSelection();
               if(selectedLength < maxSelection)
               {
                  // Launch data for the fly-off: each tile keeps its pixel position, an upward
                  // speed 6–12 and a sideways speed 2–4.
                  tileValues[selectedLength] = grid[cursorX + cursorY * gridCols];
                  tileX[selectedLength] = boardLeft + cursorX * cellSize;
                  tileY[selectedLength] = boardTop + cursorY * cellSize;
                  tileSpeedX[selectedLength] = Math.abs(random.nextInt() % 7) + 6;
                  tileSpeedY[selectedLength] = Math.abs(random.nextInt() % 3) + 2;
                  selectedX[selectedLength] = cursorX;
                  selectedY[selectedLength] = cursorY;
                  // A 26 left here by the wildcard branch is kept so the original wildcard can be
                  // restored.
                  if(selectedValues[selectedLength] != 26)
                     selectedValues[selectedLength] = grid[cursorX + cursorY * gridCols];
                  if(grid[cursorX + cursorY * gridCols] == 26)
                  {
                     System.out.println("rtab is 26");
                     pickerLetter = 1;
                  }
                  // Letters are stored as bytes from 'A'; OR-ing 0x100 marks the cell as used
                  // while keeping its letter in the low 8 bits.
                  if(grid[cursorX + cursorY * gridCols] != 26)
                  {
                     selectedLetters[selectedLength] = (byte)(grid[cursorX + cursorY * gridCols] + 'A');
                     grid[cursorX + cursorY * gridCols] = grid[cursorX + cursorY * gridCols] | 0x100;
                     chainLastX = cursorX;
                     chainLastY = cursorY;
                     selectedLength++;
                  }
                  canvas.vibrate(5);
                  canvas.playSfx(5);
               }
            }
      }
      // Panel navigation over seven entries: slots 0–2 on one row, slots 3–4 with buttons 5 and 6
      // on the other. Horizontal keys cycle 0, 1, 2 and 3, 4, 6, 5; vertical keys jump between
      // rows. Every branch returns, so the board cursor does not move while the panel is open.
      if(panelY == panelOpenY && pendingAction < 0)
      {
         if((canvas.keyState & 0x40002) != 0)
         {
            switch(menuSelection)
            {
               case 0:
               case 1:
               case 3:
                  menuSelection++;
                  return;

               case 2:
                  menuSelection = 0;
                  return;

               case 4:
                  menuSelection = 6;
                  return;

               case 5:
                  menuSelection = 3;
                  return;

               case 6:
                  menuSelection = 5;
                  return;
            }
            return;
         }
         if((canvas.keyState & 0x10001) != 0)
         {
            switch(menuSelection)
            {
               case 0:
                  menuSelection = 2;
                  return;

               case 3:
                  menuSelection = 5;
                  return;

               case 1:
               case 2:
               case 4:
                  menuSelection--;
                  return;

               case 6:
                  menuSelection = 4;
                  return;

               case 5:
                  menuSelection = 6;
                  return;
            }
            return;
         }
         if((canvas.keyState & 0x4004) != 0)
         {
            switch(menuSelection)
            {
               case 2:
                  menuSelection = 4;
                  return;

               case 6:
                  menuSelection = 2;
                  return;

               case 1:
                  menuSelection = 4;
                  return;

               case 4:
                  menuSelection = 1;
                  return;

               case 0:
                  menuSelection = 3;
                  return;

               case 5:
                  menuSelection = 0;
                  return;

               case 3:
                  menuSelection = 0;
                  return;
            }
            return;
         }
         if((canvas.keyState & 0x100008) != 0)
         {
            switch(menuSelection)
            {
               case 2:
                  menuSelection = 4;
                  return;

               case 6:
                  menuSelection = 2;
                  return;

               case 5:
                  menuSelection = 0;
                  return;

               case 4:
                  menuSelection = 1;
                  return;

               case 1:
                  menuSelection = 4;
                  return;

               case 0:
                  menuSelection = 3;
                  return;

               case 3:
                  menuSelection = 0;
                  return;
            }
            return;
         }
      }
      // Cursor movement wraps around the grid edges and skips empty cells. Example with 11
      // columns: moving right from column 10 lands on 0, and if that cell is -1 it keeps stepping
      // right.
      if(pickerLetter == 0)
      {

         if((canvas.keyState & 0x40002) != 0)
         {
            prevCursorX = cursorX;
            cursorX++;
            if(cursorX >= gridCols)
               cursorX = cursorX - gridCols;
            while(grid[cursorX + cursorY * gridCols] == -1) 
            {
               cursorX++;
               if(cursorX >= gridCols)
                  cursorX = cursorX - gridCols;
            }
            // A wrap to the other side resets the scroll to that edge; the loop then scrolls just
            // enough to keep the cursor near the middle of the visible window without going past
            // the grid.
            if(cursorX < prevCursorX)
               scrollX = 0;
            for(; cursorX - scrollX > (visibleCols >> 1) && scrollX + visibleCols < gridCols; scrollX++);
         }
         if((canvas.keyState & 0x10001) != 0)
         {
            prevCursorX = cursorX;
            cursorX--;
            if(cursorX < 0)
               cursorX = cursorX + gridCols;
            while(grid[cursorX + cursorY * gridCols] == -1) 
            {
               cursorX--;
               if(cursorX < 0)
                  cursorX = cursorX + gridCols;
            }
            if(cursorX > prevCursorX)
               scrollX = gridCols - visibleCols;
            for(; cursorX - scrollX < (visibleCols >> 1) && scrollX > 0; scrollX--);
         }
         if((canvas.keyState & 0x4004) != 0)
         {
            prevCursorY = cursorY;
            cursorY--;
            if(cursorY < 0)
               cursorY = cursorY + gridRows;
            while(grid[cursorX + cursorY * gridCols] == -1) 
            {
               cursorY--;
               if(cursorY < 0)
                  cursorY = cursorY + gridRows;
            }
            if(cursorY > prevCursorY)
               scrollY = gridRows - visibleRows;
            for(; cursorY - scrollY < (visibleRows >> 1) && scrollY > 0; scrollY--);
         }
         if((canvas.keyState & 0x100008) != 0)
         {
            prevCursorY = cursorY;
            cursorY++;
            if(cursorY >= gridRows)
               cursorY = cursorY - gridRows;
            while(grid[cursorX + cursorY * gridCols] == -1) 
            {
               cursorY++;
               if(cursorY >= gridRows)
                  cursorY = cursorY - gridRows;
            }
            if(cursorY < prevCursorY)
               scrollY = 0;
            for(; cursorY - scrollY > (visibleRows >> 1) && scrollY + visibleRows < gridRows; scrollY++);
         }
         // Armed power-ups aim at the cursor cell, so their previews follow it.
         if(pendingAction >= 0)
            switch(pendingAction)
            {
               case 0:
                  aimX = cursorX;
                  aimY = cursorY;
                  break;

               case 4:
                  bombX = cursorX;
                  bombY = cursorY;
                  break;

               case 1:
                  clearX = cursorX;
                  clearY = cursorY;
                  break;

               case 2:
                  columnIndex = cursorX;
                  break;
            }
      }
      // 0x400 disarms a power-up if one is armed, otherwise it opens or closes the panel.
      if((canvas.keyState & 0x400) != 0)
         if(pendingAction >= 0)
            cancelSelection();
         else
         if(panelY == panelClosedY)
            panelY = panelOpenY;
         else
            panelY = panelClosedY;
      // Injected tutorial keys last exactly one frame.
      if(tutorialId > 0)
         tutorialInput = 0;
   }

   /**
    * Resets the chain when the cursor cell cannot extend it: more than one cell away, diagonal, or
    * already marked (value 256 or more). Example: last cell (3,4) allows (4,4) but not (4,5).
    * Cells are restored from selectedValues and every 0x100 mark is cleared.
    */
   private static void dropStaleSelection()
   {
      if(cursorX > chainLastX + 1 || cursorX < chainLastX - 1 || cursorY > chainLastY + 1 || 
            cursorY < chainLastY - 1 || (cursorX == chainLastX + 1 && cursorY == chainLastY + 1) || 
            (cursorX == chainLastX - 1 && cursorY == chainLastY - 1) || (cursorX == chainLastX + 1 && cursorY == chainLastY - 1) || 
            (cursorX == chainLastX - 1 && cursorY == chainLastY + 1) || grid[cursorX + cursorY * gridCols] >= 256)
      {
         for(int i = 0; i < selectedLength; i++)
         {
            if(isTileAvailable(i))
               grid[selectedX[i] + selectedY[i] * gridCols] = selectedValues[i];
            selectedValues[i] = 0;
         }

         selectedLength = 0;
         chainLastX = 30;
         for(int j = 0; j < grid.length; j++)
            if(grid[j] >= 256)
               grid[j] = grid[j] & 0xff;

      }
   }

   /**
    * Clears every chain mark and the chain state without restoring values; callers restore
    * selectedValues themselves first.
    */
   private static void clearChain()
   {
      for(int i = 0; i < grid.length; i++)
         if(grid[i] >= 256)
            grid[i] = grid[i] & 0xff;

      selectedLength = 0;
      pickerLetter = 0;
      chainActive = false;
      chainLastX = 30;
      chainLastY = cursorY;
   }

   /**
    * Final score: score plus letters used plus one point per 5 seconds left, then the difficulty
    * percentage. Example: score 500, 40 letters, 300 seconds left at difficulty 2 gives 500 + 40 +
    * 60 = 600, plus 50 percent = 900. Difficulty 4 gets neither the time bonus nor the percentage,
    * and clearing the whole board adds 300.
    */
   static void calculateScore()
   {
      paused = false;
      timeBonus = (int)(remainingSeconds / 5L);
      timeBonusPercent = timeBonusPercents[difficultyIndex];
      if(difficultyIndex == 4)
         finalScore = score + totalLetters;
      else
      {
         finalScore = score + totalLetters + timeBonus;
         finalScore += (finalScore * timeBonusPercent) / 100;
      }
      if(outOfMoves > 0)
      {
         finalScore += 300;
      }
      playTime = (canvas.frameTime - gameStartTime) / 1000L;
      System.out.println((new StringBuffer()).append("totalplaytime = ").append(playTime).toString());
      // words per minute in tenths; only the fractional digit is kept
      wordsPerMinute = (wordsFound * 600) / (int)playTime;
      // Example: 10 words in 240 seconds gives 6000 / 240 = 25 tenths, 2 whole, so 5 is kept.
      int wholeWords = wordsPerMinute / 10;
      wordsPerMinute = wordsPerMinute - wholeWords * 10;
      canvas.recordStat(14, finalScore);
   }

   /**
    * Marks one cell for the swap power-up by lifting its value out of the grid (cell set to -1)
    * into the slot chosen by selectionState; animateSwap blinks lifted cells. After two marks
    * selectionState is back to 0, so a third mark first restores the slot-0 cell and replaces it.
    */
   private static void markCell(int col, int row)
   {
      if(selectedCount > 1)
         grid[selectionIndices[selectionState]] = selectionValues[selectionState];
      selectionIndices[selectionState] = col + row * gridCols;
      // Marking the same cell twice puts its value back and clears both marks.
      if(selectionState == 1 && selectionIndices[0] == selectionIndices[1])
      {
         grid[col + row * gridCols] = selectionValues[0];
         selectionState = 0;
         selectedCount = 0;
         canvas.setSoftKeyLabels(1, 200);
         return;
      }
      selectionValues[selectionState] = grid[col + row * gridCols];
      // Positions are stored shifted left by 8 so the swap can move them in sub-pixel steps.
      selectionPixelX[selectionState] = boardLeft + col * cellSize << 8;
      selectionPixelY[selectionState] = boardTop + row * cellSize << 8;
      grid[col + row * gridCols] = -1;
      selectedCount++;
      selectionState = selectedCount % 2;
   }

   /**
    * Draws the swap marks each frame. Before the swap starts they blink, visible for the first 256
    * ms of every 512. During the swap both tiles slide towards each other for 16 frames; then the
    * values are written crossed into the grid and specialCells is rebuilt, since a wildcard may
    * have moved.
    */
   private static void animateSwap()
   {
      if(!swapping)
      {
         if(selectedCount > 0 && (canvas.frameTime & 511L) < 256L)
            drawSprite(selectionPixelX[0] >> 8, selectionPixelY[0] >> 8, 5, selectionValues[0]);
         if(selectedCount > 1 && (canvas.frameTime & 511L) < 256L)
            drawSprite(selectionPixelX[1] >> 8, selectionPixelY[1] >> 8, 5, selectionValues[1]);
         return;
      }
      drawSprite(selectionPixelX[0] >> 8, selectionPixelY[0] >> 8, 5, selectionValues[0]);
      drawSprite(selectionPixelX[1] >> 8, selectionPixelY[1] >> 8, 5, selectionValues[1]);
      // Example: cells 40 pixels apart differ by 40 << 8 = 10240; step 10240 >> 4 = 640 per frame
      // covers the gap in 16 frames.
      selectionPixelX[0] -= swapDx;
      selectionPixelY[0] -= swapDy;
      selectionPixelX[1] += swapDx;
      selectionPixelY[1] += swapDy;
      swapFrame++;
      if(swapFrame == 16)
      {
         selectionState = 0;
         canvas.setSoftKeyLabels(1, 200);
         grid[selectionIndices[0]] = selectionValues[1];
         grid[selectionIndices[1]] = selectionValues[0];
         for(int i = 0; i < selectedValues.length; i++)
            selectedValues[i] = 0;

         specialCount = 0;
         for(int j = 0; j < grid.length; j++)
            if(grid[j] == 26)
            {
               specialCells[specialCount] = j;
               specialCount++;
            }

         swapping = false;
      }
   }

   /**
    * Decides whether a chain entry may be written back. A non-wildcard always may; a wildcard
    * (value 26) only if its cell is still listed in specialCells, so one used in a found word is
    * not put back.
    */
   private static boolean isTileAvailable(int selectionIndex)
   {
      int cell = selectedX[selectionIndex] + selectedY[selectionIndex] * gridCols;
      if(selectedValues[selectionIndex] == 26)
      {
         for(int i = 0; i < specialCount; i++)
            if(specialCells[i] == cell)
               return true;

         return false;
      } else
      {
         return true;
      }
   }

   /**
    * Per-frame drawing and timed updates. It shows the first-run tutorial choice or the target
    * word screen, then the board: filling the grid, drawing tiles and previews, particles, drops,
    * refills, swaps and tutorial scripts, followed by the clock, messages, HUD, panel, fly-off,
    * picker and tutorial text.
    */
   static void paintScreen()
   {
      boolean tilesSettled = true;
      graphics.setColor(123, 55, 160);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      paused = true;
      // First-run screen with two buttons. A touch writes 131600 (the 0x20210 bits) for the top
      // button or 1024 (0x400) for the bottom one into keyState, so touch and keys share the two
      // tests below.
      if(firstTime && !quitPending){
         canvas.setSoftKeyLabels(8, 7);
         ResourceLoader.drawBackground();
         int titleHeight;
         if(canvas.sprites[1] != null)
         {
            canvas.sprites[1].drawSprite(graphics, screenCenterX, 0, 0, Graphics.TOP | Graphics.HCENTER);
            titleHeight = canvas.sprites[1].getHeight();
         } else
         {
            titleHeight = screenCenterY;
         }
         int fontHeight = canvas.fonts[3].getLineHeight();
         int textWidth = screenWidth - 10;
         int buttonWidth = canvas.sprites[25].getWidth();
         int buttonHeight = canvas.sprites[25].getHeight();
         // Centres a block made of two text lines, two buttons and an eighth-button gap in the
         // space below the title image.
         int top = titleHeight + (screenHeight - titleHeight - (fontHeight << 1) - (buttonHeight << 1) - (buttonHeight >> 3) >> 1);
         canvas.fonts[3].drawWrapped(graphics, GameBase.getText(116), screenCenterX, top + fontHeight, textWidth, Graphics.HCENTER | Graphics.VCENTER);
         int playY = top + fontHeight + fontHeight;
         canvas.sprites[25].drawSprite(graphics, screenCenterX, playY, 0, Graphics.TOP | Graphics.HCENTER);
         canvas.fonts[3].drawString(graphics, GameBase.getText(8), screenCenterX, playY + (canvas.sprites[25].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER, false);
         if(canvas.isPointerIn(screenCenterX - (buttonWidth >> 1), playY, screenCenterX + (buttonWidth >> 1), playY + buttonHeight))
         {
            canvas.keyState = 131600;
         }
         int skipY = playY + (buttonHeight + (buttonHeight >> 3));
         canvas.sprites[25].drawSprite(graphics, screenCenterX, skipY, 0, Graphics.TOP | Graphics.HCENTER);
         canvas.fonts[3].drawString(graphics, GameBase.getText(7), screenCenterX, skipY + (canvas.sprites[25].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER, false);
         if(canvas.isPointerIn(screenCenterX - (buttonWidth >> 1), skipY, screenCenterX + (buttonWidth >> 1), skipY + buttonHeight))
         {
            canvas.keyState = 1024;
         }
         if((canvas.keyState & 0x20210) != 0)
         {
            tutorialStep = 1;
            firstTime = false;
            showTitle = true;
            resetGame();
         }
         if((canvas.keyState & 0x400) != 0)
         {
            tutorialStep = 0;
            firstTime = false;
            showTitle = true;
            resetGame();
            canvas.setSoftKeyLabels(-1, -1);
         }
         canvas.setSoftKeyLabels(-1, -1);
         return;
      }
      // Target word screen while deadline is in the future: a panel 7 font lines high with heading
      // text 66, the word and text 67. showTitle makes the first board frame play the start sound
      // and set the soft keys once.
      if(deadline > canvas.frameTime && tutorialStep == 0)
      {
         ResourceLoader.drawBackground();
         int fontHeight = canvas.fonts[3].getLineHeight();
         int panelWidth = screenWidth - screenWidth / 20;
         int panelHeight = fontHeight * 7;
         int panelTop = screenHeight - panelHeight >> 1;
         canvas.drawPanel(graphics, screenCenterX - (panelWidth >> 1), panelTop, panelWidth, panelHeight);
         int headingY = panelTop + fontHeight;
         canvas.fonts[3].drawString(graphics, GameBase.getText(66), screenCenterX, headingY, Graphics.HCENTER | Graphics.VCENTER, false);
         int wordY = headingY + (fontHeight << 1);
         canvas.fonts[3].drawString(graphics, targetWord, screenCenterX, wordY, Graphics.HCENTER | Graphics.VCENTER, false);
         canvas.fonts[3].drawWrapped(graphics, GameBase.getText(67), screenCenterX, wordY + (fontHeight * 5 >> 1), panelWidth - 10, Graphics.HCENTER | Graphics.VCENTER);
         canvas.setSoftKeyLabels(-1, -1);
         showTitle = true;
         return;
      }
      if(showTitle)
      {
         canvas.playSfx(1);
         showTitle = false;
         canvas.setSoftKeyLabels(1, 200);
      }
      if(canvas.state != 5)
         return;
      ResourceLoader.drawBackground();
      canvas.drawBoardFrame(graphics, boardLeft - padding, boardTop - padding, visibleCols * cellSize + (padding << 1), visibleRows * cellSize + (padding << 1));
      // Grid size editor: bits 1 and 2 change the highlighted value within 8–20, bits 4 and 8
      // switch between the X and Y rows, and the board is not drawn while it is open.
      if(gridSizeMenu > 0)
      {
         int fontHeight = canvas.fonts[0].getLineHeight();
         graphics.setColor(32768);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(0x800000);
         graphics.fillRect(0, (screenHeight >> 1) - fontHeight + (gridSizeMenu - 1) * (fontHeight * 2) - 1, screenWidth,
               fontHeight);
         canvas.fonts[0].drawString(graphics, (new StringBuffer()).append("X GRID SIZE = ").append(gridSizeX).toString(), screenWidth >> 1, (screenHeight >> 1) - fontHeight, Graphics.TOP | Graphics.HCENTER, false);
         canvas.fonts[0].drawString(graphics, (new StringBuffer()).append("Y GRID SIZE = ").append(gridSizeY).toString(), screenWidth >> 1, (screenHeight >> 1) + fontHeight, Graphics.TOP | Graphics.HCENTER, false);
         if(gridSizeMenu == 1)
         {
            if((canvas.keyState & 1) != 0 && gridSizeX > 8)
               gridSizeX--;
            if((canvas.keyState & 2) != 0 && gridSizeX < 20)
               gridSizeX++;
         } else
         {
            if((canvas.keyState & 1) != 0 && gridSizeY > 8)
               gridSizeY--;
            if((canvas.keyState & 2) != 0 && gridSizeY < 20)
               gridSizeY++;
         }
         if((canvas.keyState & 4) != 0 && gridSizeMenu > 1)
            gridSizeMenu--;
         if((canvas.keyState & 8) != 0 && gridSizeMenu < 2)
            gridSizeMenu++;
         return;
      }
      // First frame of a round: every cell is emptied and given a slide-in delay of 10–25 frames
      // ((random & 15) + 10).
      if(!gridFilled)
      {
         if(timeLimitDeadline == 0L) 
            timeLimitDeadline = canvas.frameTime + 120000L;

         int cellTotal = grid.length;
         for(int i = 0; i < cellTotal; i++)
         {
            grid[i] = -1;
            gridCounts[i] = (Math.abs(random.nextInt() % letterPool.length) & 15) + 10;
         }

         // every letter and the wildcard appear at least once
         for(int letter = 0; letter < 27; letter++)
         {
            int index = Math.abs(random.nextInt() % cellTotal);
            while(grid[index] != -1) 
            {
               index++;
               if(index >= cellTotal)
                  index = 0;
            }
            grid[index] = letter;
         }

         // Example for 110 cells: E's weight 12 gives (12 * 110 + 50) / 100 = 13, minus the copy
         // placed above = 12 more; the wildcard's 2 gives 2 - 1 = 1.
         for(int i = 0; i < letterWeights.length; i++)
         {
            letterCounts[i] = letterWeights[i];
            letterCounts[i] = (letterCounts[i] * cellTotal + 50) / 100;
            letterCounts[i]--;
         }

         for(int i = 0; i < letterCounts[26]; i++)
         {
            int index = Math.abs(random.nextInt() % cellTotal);
            while(grid[index] != -1) 
            {
               index++;
               if(index >= cellTotal)
                  index = 0;
            }
            grid[index] = 26;
         }

         int planned = 0;
         for(int letter = 0; letter < 27; letter++)
            planned += letterCounts[letter] + 1;

         for(; planned < cellTotal; planned += 3)
         {
            letterCounts[4]++;
            letterCounts[0]++;
            letterCounts[8]++;
         }

         for(int letter = 0; letter < 27; letter++)
         {
            int retries = 0;
            for(int n = 0; n < letterCounts[letter]; n++)
            {
               int index = Math.abs(random.nextInt() % cellTotal);
               int probes;
               // Linear probing from a random cell finds the next free one; once cellTotal probes
               // fail the grid is full and the placement is dropped, so a plan larger than the
               // grid leaves no error.
               for(probes = 0; grid[index] != -1 && probes < cellTotal; probes++)
               {
                  index++;
                  if(index >= cellTotal)
                     index = 0;
               }

               if(probes < cellTotal)
               {
                  // avoid placing the same letter next to itself, up to five retries
                  if(n > 0 && index > 0 && index < cellTotal - 1)
                  {
                     // Neighbours are checked by flat index, so the last cell of a row is compared
                     // with the first cell of the next; the first and last cells skip the check.
                     if((grid[index - 1] == letter || grid[index + 1] == letter) && retries < 5)
                     {
                        n--;
                        retries++;
                     } else
                     {
                        grid[index] = letter;
                        retries = 0;
                     }
                  } else
                  {
                     grid[index] = letter;
                     retries = 0;
                  }
               }
            }

         }

            // Tutorial letters overwrite fixed cells after the random fill, before the wildcard
            // list is built.
            if(tutorialStep > 0)
            {
               for(int i = 0; i < bonusLetters.length; i++)
               {
                  grid[bonusX[i] + (bonusY[i] - rowOffset) * gridCols] = bonusLetters[i];
               }

            }
         // The wildcard list is built last, after the tutorial letters overwrite cells.
         specialCount = 0;
         for(int i = 0; i < grid.length; i++)
            if(grid[i] == 26)
            {
               specialCells[specialCount] = i;
               specialCount++;
            }
            
         gridFilled = true;
      }
      if(canvas.state == 5)
      {
         // Only the visible window scrollX..scrollX + visibleCols by scrollY..scrollY +
         // visibleRows is drawn.
         for(int col = scrollX; col < scrollX + visibleCols; col++)
         {
            for(int row = scrollY; row < scrollY + visibleRows; row++)
               if(grid[col + row * gridCols] >= 0 && (grid[col + row * gridCols] & 0xff) <= 26)
                  if(grid[col + row * gridCols] >= 256)
                  {
                     // Chain cells use the highlight sprite; while a found word flashes they
                     // alternate every 4 frames.
                     if(flashTimer > 0)
                     {
                        if((flashTimer & 7) < 4)
                           drawTile(col, row, 6, grid[col + row * gridCols] & 0xff);
                        else
                           drawTile(col, row, 5, grid[col + row * gridCols] & 0xff);
                     } else
                     {
                        drawTile(col, row, 6, grid[col + row * gridCols] & 0xff);
                     }
                  } else
                  if(gridCounts[col + row * gridCols] > 0)
                  {
                     tilesSettled = false;
                     int delay = gridCounts[col + row * gridCols];
                     if(col * cellSize < gridCols * cellSize && row * cellSize < gridRows * cellSize)
                     {
                        if(delay == 1)
                           canvas.sprites[5].drawSprite(graphics, boardLeft + col * cellSize + 1, boardTop + row * cellSize + 1, grid[col + row * gridCols] & 0xff, 0);
                        else
                        if(delay == 2)
                           canvas.sprites[5].drawSprite(graphics, boardLeft + col * cellSize + 2, boardTop + row * cellSize + 2, grid[col + row * gridCols] & 0xff, 0);
                        else
                        if(delay == 3)
                           canvas.sprites[5].drawSprite(graphics, boardLeft + col * cellSize + 3, boardTop + row * cellSize + 3, grid[col + row * gridCols] & 0xff, 0);
                        else
                        if(delay == 4)
                           canvas.sprites[5].drawSprite(graphics, boardLeft + col * cellSize + 4, boardTop + row * cellSize + 4, grid[col + row * gridCols] & 0xff, 0);
                        else
                        if(delay == 5)
                           canvas.sprites[5].drawSprite(graphics, boardLeft + col * cellSize + 6, boardTop + row * cellSize + 6, grid[col + row * gridCols] & 0xff, 0);
                     }
                     gridCounts[col + row * gridCols]--;
                  } else
                  {
                     drawTile(col, row, 5, grid[col + row * gridCols] & 0xff);
                  }
         }

         // The clock starts only once every tile has settled, from this frame's time.
         if(tilesSettled && !timerStarted)
         {
            for(int i = 0; i < gridCounts.length; i++)
               gridCounts[i] = 0;

            timerStarted = true;
            startTime = canvas.frameTime;
            gameStartTime = canvas.frameTime;
            remainingSeconds = timeLimit;
         }
         // When idle, the free orthogonal neighbours of the last chain cell get a hint overlay
         // (highlight frame 26); values of 255 and above are chain cells and -1 is empty, so both
         // are skipped. Tile frame 27 is the cursor.
         if(tilesSettled && flashTimer == 0 && bonusPhase == 0 && dropTimer == 0 && outOfMoves == 0 && pickerLetter <= 0)
         {
            if(chainActive && selectedLength < maxSelection)
            {
               if(chainLastX > 0 && grid[chainLastX - 1 + chainLastY * gridCols] < 255 && grid[(chainLastX - 1) + (chainLastY * gridCols)] != -1)
                  drawTile(chainLastX - 1, chainLastY, 6, 26);
               if(chainLastX < gridCols - 1 && grid[chainLastX + 1 + chainLastY * gridCols] < 255 && grid[(chainLastX + 1) + (chainLastY * gridCols)] != -1)
                  drawTile(chainLastX + 1, chainLastY, 6, 26);
               if(chainLastY > 0 && grid[chainLastX + (chainLastY - 1) * gridCols] < 255 && grid[chainLastX + (chainLastY - 1) * gridCols] != -1)
                  drawTile(chainLastX, chainLastY - 1, 6, 26);
               if(chainLastY < gridRows - 1 && grid[chainLastX + (chainLastY + 1) * gridCols] < 255 && grid[chainLastX + (chainLastY + 1) * gridCols] != -1)
                  drawTile(chainLastX, chainLastY + 1, 6, 26);
            }
            drawTile(cursorX, cursorY, 5, 27);
         }
         // Previews of the armed power-up: the targeted cells are highlighted, and a target of -1
         // (set by cancelSelection) draws nothing.
         switch(pendingAction)
         {
            default:
               break;

            case 4:
               if(bombX >= 0)
                  drawCellTile(bombX, bombY);
               break;

            case 0:
               if(aimX >= 0)
                  drawCellTile(aimX, aimY);
               break;

            case 2:
               if(columnIndex >= 0)
               {
                  for(int row = 0; row < gridRows; row++)
                     if(grid[columnIndex + row * gridCols] > -1)
                        drawCellTile(columnIndex, row);

                  // The column beam uses sprite 23: frame 0 at the top, frame 2 at the bottom, and
                  // frame 1 repeated between them, clipped so the last piece cannot overlap the
                  // bottom cap.
                  int segmentHeight = canvas.sprites[23].getHeight();
                  int columnHeight = gridRows * cellSize + 2;
                  int columnX = boardLeft + columnIndex * cellSize - 1;
                  canvas.sprites[23].drawSprite(graphics, columnX, boardTop - 1, 0, 0);
                  canvas.sprites[23].drawSprite(graphics, columnX, (boardTop - 1) + columnHeight, 2, Graphics.BOTTOM);
                  int segmentY = (boardTop - 1) + segmentHeight;
                  graphics.setClip(0, segmentY, screenWidth, columnHeight - (segmentHeight << 1));
                  for(; segmentY < ((boardTop - 1) + columnHeight) - segmentHeight; segmentY += segmentHeight)
                     canvas.sprites[23].drawSprite(graphics, columnX, segmentY, 1, 0);

                  graphics.setClip(0, 0, screenWidth, screenHeight);
               }
               break;

            case 1:
               if(clearX >= 0)
               {
                  drawCellTile(clearX, clearY);
                  if(clearX > 0 && grid[(clearX - 1) + clearY * gridCols] > -1)
                     drawCellTile(clearX - 1, clearY);
                  if(clearX < gridCols - 1 && grid[(clearX + 1) + clearY * gridCols] > -1)
                     drawCellTile(clearX + 1, clearY);
                  if(clearY > 0 && grid[clearX + (clearY - 1) * gridCols] > -1)
                     drawCellTile(clearX, clearY - 1);
                  if(clearY < gridRows - 1 && grid[clearX + (clearY + 1) * gridCols] > -1)
                     drawCellTile(clearX, clearY + 1);
                  // pick the blast outline that fits the board edges
                  int spriteIndex = 14;
                  // Example: an interior cell gives 14 + 1 + 3 = 18, the top-left corner 14, the
                  // bottom-right corner 14 + 1 + 1 + 3 + 3 = 22; sprites 14 to 22 therefore cover
                  // the nine edge cases.
                  int frameX;
                  if(clearX == 0)
                     frameX = 0;
                  else
                  {
                     frameX = clearX - 1;
                     spriteIndex++;
                  }
                  if(clearX == gridCols - 1)
                     spriteIndex++;
                  int frameY;
                  if(clearY == 0)
                     frameY = 0;
                  else
                  {
                     frameY = clearY - 1;
                     spriteIndex += 3;
                  }
                  if(clearY == gridRows - 1)
                     spriteIndex += 3;
                  canvas.sprites[spriteIndex].drawSprite(graphics, boardLeft + frameX * cellSize - 1, boardTop + frameY * cellSize - 1, 0, 0);
               }
               break;
         }
         updateParticles();
         // After the board is cleared the game waits 100 frames before the results; nothing after
         // this runs meanwhile.
         if(outOfMoves > 0)
         {
            outOfMoves++;
            if(outOfMoves == 100)
            {
               try
               {
                  calculateScore();
                  canvas.setScreen(8);
                  canvas.playSfx(1);
                  return;
               }
               catch(Exception exception)
               {
                  return;
               }
            }
            return;
         }
         // flashTimer is set to 1 on a found word, so the next frame empties the chain cells and
         // starts the fly-off (bonusPhase 1).
         if(flashTimer > 0)
         {
            flashTimer--;
            if(flashTimer == 0)
            {
               bonusPhase = 1;
               particleCounter = 0;
               canvas.playSfx(3);
               for(int i = 0; i < grid.length; i++)
                  if(grid[i] >= 255)
                     grid[i] = -1;

            }
         }
         // Difficulty-4 refill. On its first frame every empty cell (or value above 64) gets a
         // letter from letterPool and its pixel position; animMaxY starts at the lowest such row.
         if(shuffleTimer > 0)
         {
            if(shuffleTimer == 1)
            {
               animCount = 0;
               animMaxY = 0;
               for(int col = 0; col < gridCols; col++)
               {
                  for(int row = 0; row < gridRows; row++)
                     if(grid[col + row * gridCols] == -1 || grid[col + row * gridCols] > 64)
                     {
                        animTile[animCount] = letterPool[Math.abs(random.nextInt() % letterPool.length)];
                        animX[animCount] = boardLeft + col * cellSize;
                        animY[animCount] = boardTop + row * cellSize;
                        animIndex[animCount] = col + row * gridCols;
                        if(animY[animCount] > animMaxY)
                           animMaxY = animY[animCount];
                        animCount++;
                     }

               }

               shuffleTimer++;
            } else
            {
               // All new tiles fall in together, 2 pixels per frame, from animMaxY above their
               // cells; when the offset reaches 0 the letters are written and the wildcard list is
               // rebuilt.
               graphics.setClip(0, boardTop, screenWidth, screenHeight);
               for(int i = 0; i < animCount; i++)
                  canvas.sprites[5].drawSprite(graphics, animX[i] - (scrollX * cellSize), (animY[i] - (scrollY * cellSize)) - animMaxY, animTile[i], 0);

               graphics.setClip(0, 0, screenWidth, screenHeight);
               animMaxY = animMaxY - 2;
               if(animMaxY <= 0)
               {
                  shuffleTimer = 0;
                  for(int i = 0; i < animCount; i++)
                     grid[animIndex[i]] = animTile[i];

                  specialCount = 0;
                  for(int i = 0; i < grid.length; i++)
                     if(grid[i] == 26)
                     {
                        specialCells[specialCount] = i;
                        specialCount++;
                     }

               }
            }
            // Restarting the clock on every refill frame keeps the 30-second countdown full until
            // the new tiles land.
            startTime = canvas.frameTime;
            remainingSeconds = 30L;
         } else
         if(dropTimer > 0)
         {

            // One pass scanning from the bottom moves the whole column above each gap down by one
            // row, because each emptied cell is reached later in the same scan. dropTimer passes
            // close gaps of up to that many rows.
            for(int i = grid.length - 1; i >= 0; i--)
            {
               if(grid[i] == -1)
               {
                  if(i >= gridCols)
                  {
                     int above = i - gridCols;
                     if(above >= 0)
                     {
                        grid[i] = grid[above];
                        grid[above] = -1;
                     }
                  }
               }
            }

            dropTimer--;
            // On the last pass, empty columns are closed up, the cursor is moved onto a tile (or
            // outOfMoves set if none is left), difficulty 4 triggers the refill, and the wildcard
            // list is rebuilt.
            if(dropTimer == 0)
            {
               collapseColumns();
               advanceToFreeCell();
               if(difficultyIndex == 4)
                  shuffleTimer = 1;
               specialCount = 0;
               for(int i = 0; i < grid.length; i++)
                  if(grid[i] == 26)
                  {
                     specialCells[specialCount] = i;
                     specialCount++;
                  }

            }
         }
         animateSwap();
         // Tutorial scripts advance every 250 ms (tutorialDeadline). Each tick sets at most one
         // input, which updateGame uses for one frame. Setting tutorialId to 0 ends the script so
         // the next text appears.
         if(tutorialId > 0)
         {
            tutorialInput = 0;
            if(tutorialDeadline < canvas.frameTime)
            {
               switch(tutorialId)
               {

                  // Script 1 steps the cursor right to bonusX[0], down to its row, confirms, then
                  // steps down once more.
                  case 1:
                     if(tutorialPhase == 0)
                     {
                        if(cursorX < bonusX[0])
                           tutorialInput = 2;
                        else
                           tutorialPhase++;
                     } else
                     if(tutorialPhase == 1)
                     {
                        if(cursorY < bonusY[0] - rowOffset)
                           tutorialInput = 8;
                        else
                           tutorialPhase++;
                     } else
                     if(tutorialPhase == 2)
                     {
                        tutorialInput = 131600;
                        tutorialPhase++;
                     } else
                     if(tutorialPhase == 3)
                     {
                        tutorialInput = 8;
                        tutorialPhase++;
                     } else
                     {
                        tutorialId = 0;
                     }
                     break;

                  case 2:
                     // Script 2 plays tutorialSteps from index 2 to the end, one entry per tick.
                     if(tutorialPhase == 0)
                        tutorialPhase = 2;
                     tutorialInput = tutorialSteps[tutorialPhase];
                     tutorialPhase++;
                     if(tutorialPhase == tutorialSteps.length)
                        tutorialId = 0;
                     break;

                  // Script 3 confirms once, then waits until all animations have finished.
                  case 3:
                     if(tutorialPhase == 0)
                     {
                        tutorialInput = 131600;
                        tutorialPhase++;
                     } else
                     if(tutorialPhase == 1)
                     {
                        if(tilesSettled && flashTimer == 0 && bonusPhase == 0 && dropTimer == 0 && outOfMoves == 0)
                           tutorialId = 0;
                     }
                     break;

                  // Scripts with only phase steps just hold the text box away for a tick or a few
                  // ticks (250 ms each).
                  case 4:
                  case 5:
                     if(tutorialPhase == 0)
                        tutorialPhase++;
                     else
                        tutorialId = 0;
                     break;

                  case 6:
                     if(tutorialPhase == 0)
                     {
                        tutorialInput = 2;
                        tutorialPhase++;
                     } else
                     if(tutorialPhase == 1)
                     {
                        tutorialInput = 131600;
                        tutorialPhase++;
                     } else
                     if(tutorialPhase < 5)
                     {
                        tutorialPhase++;
                     } else
                     {
                        tutorialId = 0;
                     }
                     break;

                  // Script 7 highlights letter 18 on the keyboard at phase 5 as if tapped once;
                  // script 8 then confirms that letter through the picker at its phase 4.
                  case 7:
                     if(tutorialPhase < 10)
                     {
                        tutorialPhase++;
                        if(tutorialPhase == 5)
                        {
                           pendingLetter = 18;
                           canvas.hoveredLetter = pendingLetter;
                        }
                     } else
                     {
                        tutorialId = 0;
                     }
                     break;

                  case 8:
                     if(tutorialPhase == 4)
                     {
                        pickerLetter = pendingLetter + 1;
                        pendingLetter = -1;
                        canvas.hoveredLetter = -1;
                        tutorialInput = 131600;
                        tutorialPhase++;
                     } else
                     if(tutorialPhase < 8)
                        tutorialPhase++;
                     else
                        tutorialId = 0;
                     break;

                  // Scripts 9, 12 and 13 send a fixed key per phase and end after their last
                  // phase, 9 and 13 only once animations have stopped.
                  case 9:
                     if(tutorialPhase == 0)
                        tutorialInput = 4;
                     if(tutorialPhase == 1)
                        tutorialInput = 131600;
                     if(tutorialPhase == 2)
                        tutorialInput = 4;
                     if(tutorialPhase == 3)
                        tutorialInput = 131600;
                     if(tutorialPhase == 4)
                        tutorialInput = 131600;
                     if(tutorialPhase > 4 && tilesSettled && flashTimer == 0 && bonusPhase == 0 && dropTimer == 0 && outOfMoves == 0)
                        tutorialId = 0;
                     tutorialPhase++;
                     break;

                  case 10:
                     if(tutorialPhase == 0)
                     {
                        tutorialPhase++;
                     } else
                     {
                        tutorialId = 0;
                     }
                     break;

                  // Script 11 opens the power-up panel on slot 0.
                  case 11:
                     if(tutorialPhase == 0)
                     {
                        panelY = panelOpenY;
                        menuSelection = 0;
                        tutorialPhase++;
                     } else
                     {
                        tutorialId = 0;
                     }
                     break;

                  case 12:
                     if(tutorialPhase == 0)
                        tutorialInput = 8;
                     if(tutorialPhase == 1)
                        tutorialInput = 2;
                     if(tutorialPhase == 2)
                        tutorialInput = 4;
                     if(tutorialPhase == 3)
                        tutorialInput = 2;
                     if(tutorialPhase == 7)
                        tutorialInput = 131600;
                     if(tutorialPhase == 8)
                        tutorialId = 0;
                     tutorialPhase++;
                     break;

                  case 13:
                     if(tutorialPhase == 0)
                        tutorialInput = 1;
                     if(tutorialPhase == 1)
                        tutorialInput = 1;
                     if(tutorialPhase == 2)
                        tutorialInput = 8;
                     if(tutorialPhase == 5)
                        tutorialInput = 131600;
                     if(tutorialPhase > 5 && tilesSettled && flashTimer == 0 && bonusPhase == 0 && dropTimer == 0 && outOfMoves == 0)
                        tutorialId = 0;
                     tutorialPhase++;
                     break;

                  case 14:
                     if(tutorialPhase == 0)
                        tutorialPhase = 1;
                     else
                        tutorialId = 0;
                     break;

                  case 15:
                     if(tutorialPhase == 0)
                        tutorialPhase = 1;
                     else
                        tutorialId = 0;
                     break;

                  // Script 16 ends the tutorial and either returns to the menu (quitPending) or
                  // starts a normal round.
                  case 16:
                     if(tutorialPhase == 0)
                        tutorialPhase = 1;
                     else
                     {
                        tutorialId = 0;
                        tutorialStep = 0;
                        if(quitPending) {
                           quitPending = false;
                           canvas.setScreen(2);
                           canvas.menu.runAction(0);
                           
                        }
                        else
                        resetGame();
                     }
                     break;
               }
               tutorialDeadline = canvas.frameTime + 250L;
            }
         }
      }
      // Example: 125 seconds gives minutes 2 and seconds 5, shown as "02:05".
      long minutes = remainingSeconds / 60L;
      long seconds;
      String secondsText;
      if((seconds = remainingSeconds % 60L) < 10L)
         secondsText = (new StringBuffer()).append("0").append(seconds).toString();
      else
         secondsText = (new StringBuffer()).append(seconds).toString();
      String minutesText;
      if(minutes < 10L)
         minutesText = (new StringBuffer()).append("0").append(minutes).toString();
      else
         minutesText = (new StringBuffer()).append(minutes).toString();
      // In difficulty 4 the clock is held at 30 while a word flies off, tiles drop or a refill
      // falls, and timeText keeps its last value.
      if(difficultyIndex == 4 && (flashTimer > 0 || bonusPhase > 0 || dropTimer > 0 || shuffleTimer > 0))
         remainingSeconds = 30L;
      else
         timeText = (new StringBuffer()).append(minutesText).append(":").append(secondsText).toString();
      // Rebuilt each frame from the chain, so the HUD always shows the letters currently selected.
      currentWord = new String(selectedLetters, 0, selectedLength);
      // When time is up, message 79 is shown in a box sized to the text plus two spaces each side,
      // and after 50 frames the results screen opens.
      if(remainingSeconds == 0L)
      {
         int fontHeight = canvas.fonts[3].getLineHeight();
         String message = GameBase.getText(79);
         int boxWidth = canvas.fonts[3].stringWidth((new StringBuffer()).append("  ").append(message).append("  ").toString());
         canvas.drawFrame(graphics, screenCenterX - (boxWidth >> 1), screenCenterY - fontHeight, boxWidth, fontHeight << 1);
         canvas.fonts[3].drawString(graphics, GameBase.getText(79), screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, false);
         endWaitTimer++;
         if(endWaitTimer == 50)
         {
            calculateScore();
            canvas.setScreen(8);
            canvas.playSfx(1);
         }
      } else
      if(messageTimer > 0)
      {
         int fontHeight = canvas.fonts[3].getLineHeight();
         String message = GameBase.getText(49);
         int boxWidth = canvas.fonts[3].stringWidth((new StringBuffer()).append("  ").append(message).append("  ").toString());
         canvas.drawFrame(graphics, screenCenterX - (boxWidth >> 1), screenCenterY - fontHeight, boxWidth, fontHeight << 1);
         canvas.fonts[3].drawString(graphics, GameBase.getText(49), screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER, false);
         messageTimer--;
      }
      // Portrait HUD above the board: picker prompt, armed power-up icon and hint (the swap hint
      // depends on how many cells are marked), or otherwise score on the left and time on the
      // right.
      if(compactLayout)
      {
         int hudY = (boardTop - padding) >> 1;
         if(pickerLetter > 0)
         {
            canvas.fonts[3].drawString(graphics, GameBase.getText(201), 0, hudY, Graphics.VCENTER | Graphics.LEFT, false);
         } else
         if(pendingAction >= 0)
         {
            canvas.sprites[9].drawSprite(graphics, 0, 0, pendingAction, 0);
            switch(pendingAction)
            {
               case 0:
               case 4:
                  canvas.fonts[3].drawString(graphics, GameBase.getText(203), canvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
                  break;

               case 1:
               case 2:
                  canvas.fonts[3].drawString(graphics, GameBase.getText(202), canvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
                  break;

               case 3:
                  if(selectedCount == 0)
                     canvas.fonts[3].drawString(graphics, GameBase.getText(203), canvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
                  if(selectedCount == 1)
                     canvas.fonts[3].drawString(graphics, GameBase.getText(206), canvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
                  if(selectedCount > 1)
                     canvas.fonts[3].drawString(graphics, GameBase.getText(207), canvas.sprites[9].getWidth(), hudY, Graphics.VCENTER | Graphics.LEFT, false);
                  break;
            }
         } else
         {
            // The time is right-aligned using the width of a "00:00" sample so the label does not
            // shift as digits change.
            int timeWidth = canvas.fonts[3].stringWidth((new StringBuffer()).append(GameBase.getText(65)).append(" 00:00").toString());
            canvas.fonts[3].drawString(graphics, (new StringBuffer()).append(GameBase.getText(65)).append(" ").append(timeText).toString(), screenWidth - timeWidth, hudY, Graphics.VCENTER | Graphics.LEFT, false);
            canvas.fonts[3].drawString(graphics, (new StringBuffer()).append(GameBase.getText(63)).append(" ").append(score).toString(), 0, hudY, Graphics.VCENTER | Graphics.LEFT, false);
         }
      } else
      {
         // Landscape HUD at fixed pixel rows 294 and 4, with label backgrounds behind the time and
         // the score.
         int fontHeight = canvas.fonts[3].getLineHeight();
         int timeWidth = canvas.fonts[3].stringWidth((new StringBuffer()).append(" ").append(GameBase.getText(65)).append(" 00:00 ").toString());
         int timeX = boardLeft - padding;
         int timeY = 294 - (canvas.sprites[41].getHeight() - fontHeight >> 1);
         canvas.drawLabel(graphics, timeX, timeY, timeWidth);
         canvas.fonts[3].drawString(graphics, (new StringBuffer()).append(GameBase.getText(65)).append(" ").append(timeText).toString(), timeX + 5, 294 + (fontHeight >> 1), Graphics.VCENTER | Graphics.LEFT, false);
         int scoreX = 146 - canvas.fonts[3].stringWidth(" ");
         int scoreWidth = ((screenWidth >> 1) - scoreX) << 1;
         int scoreY = 4 - (canvas.sprites[41].getHeight() - fontHeight >> 1);
         canvas.drawLabel(graphics, scoreX, scoreY, scoreWidth);
         canvas.fonts[3].drawString(graphics, (new StringBuffer()).append(GameBase.getText(63)).append(" ").append(score).toString(), 146, 4, Graphics.TOP | Graphics.LEFT, false);
      }
      // Open panel: five item slots at LookupTables offsets plus two 50-pixel buttons. A touch on
      // the selected entry presses select, and a touch on another entry selects it.
      if(pendingAction < 0 && panelY == panelOpenY)
      {
         canvas.drawFrame(graphics, panelX, panelY, 404, 288);
         int slotSize = canvas.sprites[8].getWidth();
         int labelX = 0;
         int labelY = 0;
         for(int slot = 0; slot < 5; slot++)
         {
            int slotX = panelX + offsetX[slot];
            int slotY = panelY + offsetY[slot];
            canvas.sprites[8].drawSprite(graphics, slotX, slotY, 5, 0);
            if(tutorialStep > 0)
            {
               canvas.sprites[8].drawSprite(graphics, slotX, slotY, slot, 0);
            } else
            if(canvas.slotItems[slot] >= 0)
            {
               canvas.sprites[8].drawSprite(graphics, slotX, slotY, canvas.slotItems[slot], 0);
               if(panelY == panelOpenY && canvas.isPointerIn(slotX, slotY, slotX + slotSize, slotY + slotSize))
                  if(slot == menuSelection)
                     canvas.pressSelect(false);
                  else
                     menuSelection = slot;
            }
            if(slot == menuSelection)
            {
               MenuScreen.drawFrame(graphics, slotX - 3, slotY - 3, slotSize + 6, slotSize + 6);
               labelX = slotX + (canvas.sprites[8].getWidth() >> 1);
               labelY = slotY + canvas.sprites[8].getHeight();
            }
         }

         canvas.sprites[10].drawSprite(graphics, panelX + 334, panelY + 218, 0, 0);
         canvas.sprites[11].drawSprite(graphics, panelX + 18, panelY + 218, 0, 0);
         // Item names are text 129 plus the power-up number.
         if(menuSelection >= 0 && menuSelection <= 4 && (canvas.slotItems[menuSelection] >= 0 || tutorialStep > 0))
         {
            canvas.fonts[3].drawString(graphics, GameBase.getText(129 + (tutorialStep > 0 ? menuSelection : canvas.slotItems[menuSelection])), labelX, labelY, Graphics.TOP | Graphics.HCENTER, false);
         }
         if(menuSelection == 5)
            MenuScreen.drawFrame(graphics, (panelX + 18) - 3, (panelY + 218) - 3, 56, 56);
         if(menuSelection == 6)
            MenuScreen.drawFrame(graphics, (panelX + 334) - 3, (panelY + 218) - 3, 56, 56);
         if(canvas.isPointerIn((panelX + 18) - 3, (panelY + 218) - 3, panelX + 18 + 50 + 3, (panelY + 218) + 50 + 3))
            if(menuSelection == 5)
               canvas.pressSelect(false);
            else
               menuSelection = 5;
         if(canvas.isPointerIn((panelX + 334) - 3, (panelY + 218) - 3, panelX + 334 + 50 + 3, (panelY + 218) + 50 + 3))
            if(menuSelection == 6)
               canvas.pressSelect(false);
            else
               menuSelection = 6;
      }
      // Fly-off: a new tile joins every 4 frames. Each frame a flying tile moves left by its
      // sideways speed and up by its vertical speed, which drops by 2, so it arcs. Example: speed
      // 8 rises 8, 6, 4, 2, 0, then falls faster each frame.
      if(bonusPhase > 0)
      {
         for(int i = 0; i < selectedLength; i++)
            drawSprite(tileX[i], tileY[i], 6, tileValues[i] & 0xff);

         for(int i = 0; i < bonusPhase >> 2; i++)
         {
            tileX[i] -= tileSpeedY[i];
            tileY[i] -= tileSpeedX[i];
            tileSpeedX[i] -= 2;
            // The round ends once the last chain tile falls below the screen; dropTimer 10 then
            // fills the gaps.
            if(tileY[selectedLength - 1] - (scrollY * cellSize) > screenHeight)
            {
               bonusPhase = 0;
               dropTimer = 10;
               selectedLength = 0;
               chainLastX = 30;
               canvas.playSfx(6);
            }
         }

         if(bonusPhase < selectedLength << 2)
         {
            bonusPhase++;
            int tile = bonusPhase >> 2;
            // particleCounter makes each tile burst exactly once, when it starts flying.
            if(tile == particleCounter && tileX[tile] > 0 && tile < selectedLength)
            {
               spawnParticles(tileX[tile], tileY[tile], cellSize);
               particleCounter++;
            }
         }
      }
      // On-screen keyboard box, 10 cells wide and 3 high from mid-screen, matching the touch area
      // updateGame tests.
      if(pickerLetter > 0)
      {
         int keyboardY = screenHeight >> 1;
         canvas.drawBoardFrame(graphics, (screenWidth >> 1) - 5 * cellSize - 5, keyboardY - 5, 10 * cellSize + 10, 3 * cellSize + 10);
         canvas.drawKeyboard(graphics, keyboardY);
      }
      // Tutorial text box between scripts, sized to the wrapped text height returned in the low 9
      // bits plus 8 pixels of padding.
      if(tutorialStep > 0 && tilesSettled && tutorialId == 0)
      {
         canvas.setSoftKeyLabels(4, 2);
         int boxWidth = screenWidth - 32;
         // drawn off-screen first to measure the text height
         int boxHeight = (canvas.fonts[3].drawWrapped(graphics, GameBase.getText(99 + tutorialStep), screenWidth >> 1, -500, boxWidth - 16, Graphics.TOP | Graphics.HCENTER) & 0x1ff) + 8;
         int boxX = screenWidth - boxWidth >> 1;
         int boxY = screenHeight - boxHeight >> 1;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         canvas.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
         canvas.fonts[3].drawWrapped(graphics, GameBase.getText(99 + tutorialStep), screenWidth >> 1, boxY + 4, boxWidth - 16, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Closes up empty columns: an all-empty column takes the contents of the one to its right, and
    * scanning left to right carries the gap to the end within one pass. The 10 passes handle up to
    * 10 empty columns; the last column is never a source.
    */
   private static void collapseColumns()
   {
      for(int pass = 0; pass < 10; pass++)
         for(int col = 0; col < gridCols - 1; col++)
         {
            int emptyCells = 0;
            for(int row = 0; row < gridRows; row++)
               if(grid[col + row * gridCols] < 0)
                  emptyCells++;

            if(emptyCells == gridRows)
               for(int row = 0; row < gridRows; row++)
               {
                  grid[col + row * gridCols] = grid[(col + 1) + row * gridCols];
                  grid[(col + 1) + row * gridCols] = -1;
               }

         }

   }

   /**
    * Moves the cursor onto a tile after a drop by walking down its column with wraparound, moving
    * to the next column after gridRows steps. If all grid.length cells were checked and all are
    * empty, the board is cleared: outOfMoves starts paintScreen's countdown and an achievement is
    * queued.
    */
   private static void advanceToFreeCell()
   {
      int stepsInColumn = 0;
      int steps = 0;
      while(grid[cursorX + cursorY * gridCols] < 0 && steps < grid.length)
      {
         cursorY++;
         if(cursorY >= gridRows)
            cursorY = cursorY - gridRows;
         stepsInColumn++;
         steps++;
         if(stepsInColumn == gridRows)
         {
            stepsInColumn = 0;
            cursorX++;
            if(cursorX >= gridCols)
               cursorX = cursorX - gridCols;
         }
      }
      if(steps == grid.length)
      {
         outOfMoves = 1;
         canvas.recordStat(13, canvas.achievementProgress[13] + 1);
         canvas.achievementIndex = 0;
         canvas.achievementPending[0] = true;
      }
   }

   // Dictionary entries are zero-terminated; '(' separates a stem from its alternative endings.
   private static boolean isWordInDictionary(byte[] letters)
   {
      // Chains are at most 8 letters, so 20 bytes hold any stem plus one ending.
      byte[] candidate = new byte[20];
      int length = selectedLength;
      currentWord = new String(letters, 0, length);
      System.out.println((new StringBuffer()).append("Word to find = ").append(currentWord).toString());
      // Word score is the sum of letter points times the length. Example: C, A, T give 3 + 1 + 1 =
      // 5, times 3 = 15.
      wordScore = 0;
      for(int i = 0; i < length; i++)
         wordScore += letterScores[letters[i] - 'A'];

      wordScore *= length;
      System.out.println((new StringBuffer()).append("wordscore = ").append(wordScore).toString());
      int pos = 0;
      // Entries are scanned in order, up to 14529 or the end of wordList; only entries starting
      // with the same letter are expanded.
      for(int wordIndex = 0; wordIndex < 14529; wordIndex++)
      {
         int candidateLength = 0;
         if(wordList[pos] == letters[0])
         {
            int end;
            for(end = pos; wordList[end] != 0 && wordList[end] != '('; end++)
            {
               candidate[candidateLength] = wordList[end];
               candidateLength++;
            }

            int stemLength = candidateLength;
            int fullLength = candidateLength;
            boolean done = false;
            while(!done)
            {
               // Each candidate is the stem plus one ending. Example: the bytes BAT(S(H give BATS
               // and then BATH; an entry without '(' gives only the stem.
               if(wordList[end] == '(')
               {
                  for(end++; wordList[end] != '(' && wordList[end] != 0; end++)
                  {
                     candidate[candidateLength] = wordList[end];
                     candidateLength++;
                     fullLength++;
                  }

                  candidate[candidateLength] = 0;
               } else
               if(wordList[end] == 0)
                  candidate[candidateLength] = 0;
               int matched;
               for(matched = 0; matched < length && candidate[matched] == letters[matched]; matched++);
               // A match needs the same length as the chain and every letter equal.
               if(matched == length && matched == fullLength)
               {
                  System.out.println((new StringBuffer()).append("same start at word ").append(wordIndex).toString());
                  return true;
               }
               if(wordList[end] == 0)
                  done = true;
               candidateLength = stemLength;
               fullLength = stemLength;
            }

         }
         // Skips past the entry's zero terminator to the next entry.
         for(; wordList[pos] != 0; pos++);
         pos++;
         if(pos >= wordList.length)
            wordIndex = 99999;
      }

      return false;
   }

   /**
    * Skips a random number of entries (1–13999) and returns the first candidate after that with 2
    * to 4 letters, built the same way as in isWordInDictionary; "WORD" is returned if the list
    * ends first.
    */
   static String pickRandomWord()
   {
      int pos = 0;
      Random rng = new Random();
      String s = "WORD";
      int start = Math.abs(rng.nextInt()) % 14000;
      byte[] candidate = new byte[20];
      if(start == 0)
         start = 1;
      for(int wordIndex = 0; wordIndex < 14000; wordIndex++)
      {
         int candidateLength = 0;
         if(wordIndex > start)
         {
            int end;
            for(end = pos; wordList[end] != 0 && wordList[end] != '('; end++)
            {
               candidate[candidateLength] = wordList[end];
               candidateLength++;
            }

            int stemLength = candidateLength;
            boolean done = false;
            while(!done)
            {
               if(wordList[end] == '(')
               {
                  for(end++; wordList[end] != '(' && wordList[end] != 0; end++)
                  {
                     candidate[candidateLength] = wordList[end];
                     candidateLength++;
                  }

                  candidate[candidateLength] = 0;
               } else
               if(wordList[end] == 0)
                  candidate[candidateLength] = 0;
               if(candidateLength >= 2 && candidateLength <= 4)
               {
                  s = new String(candidate, 0, candidateLength);
                  // Setting the index above the loop limit ends the search after this entry is
                  // parsed.
                  wordIndex = 80000;
               }
               if(wordList[end] == 0)
                  done = true;
               candidateLength = stemLength;
            }

         }
         for(; wordList[pos] != 0; pos++);
         pos++;
         if(pos >= wordList.length)
            wordIndex = 80000;
      }

      return s;
   }

   /**
    * Redraws and advances one frame through paintScreen.
    */
   static void refresh()
   {
      paintScreen();
   }

   /**
    * ResourceLoader.sineTable serves as a quarter-wave table of 64 entries, with 256 steps per
    * full turn. Example: angle 100 returns frameOffsets[27], and angle 200 returns
    * -frameOffsets[55].
    */
   private static int sinLookup(int angle)
   {
      if((angle &= 0xff) < 64)
         return ResourceLoader.sineTable[angle];
      if(angle < 128)
         return ResourceLoader.sineTable[127 - angle];
      if(angle < 192)
         return -ResourceLoader.sineTable[angle - 128];
      else
         return -ResourceLoader.sineTable[255 - angle];
   }

   /**
    * Adds 192 steps (three quarters of a turn) and reuses the sine table; sinLookup masks the
    * result back to 0–255.
    */
   private static int cosLookup(int angle)
   {
      return sinLookup((short)(angle + 192));
   }

   /**
    * Activates up to 32 free particles (a pool of 256 divided by 8) at random points within a
    * size-pixel square around the cell centre, each with a random angle 0–255 and speed 2–5. When
    * zoomed, the position and square are scaled by 2 around the board origin. If fewer slots are
    * free, fewer particles start.
    */
   private static void spawnParticles(int x, int y, int size)
   {
      if(zoomed)
      {
         x = ((x - boardLeft) << 1) + boardLeft + zoomOffsetX;
         y = ((y - boardTop) << 1) + boardTop + zoomOffsetY;
         size <<= 1;
      }
      Random rng = new Random();
      int remaining = particlePoolSize / 8;
      for(int i = 0; i < particlePoolSize; i++)
      {
         if(particleLife[i] != 0)
            continue;
         int offsetX = Math.abs(rng.nextInt()) % size;
         int offsetY = Math.abs(rng.nextInt()) % size;
         // The centre adds half the cell size because x and y are the cell's top-left corner.
         particleX[i] = ((x + (size >> 1)) - offsetX + (cellSize >> 1)) << 8;
         particleY[i] = ((y + (size >> 1)) - offsetY + (cellSize >> 1)) << 8;
         particleAngle[i] = Math.abs(rng.nextInt()) % 256;
         particleSpeed[i] = (Math.abs(rng.nextInt()) % 4) + 2;
         particleLife[i] = 1;
         remaining--;
         if(remaining == 0)
            return;
      }

   }

   /**
    * Draws and moves live particles. Life runs from 1 to 30 and the grey darkens by 2 per frame,
    * from 253 down to 195. Odd slots are 1-pixel grey dots and even slots 2-pixel dots with less
    * green.
    */
   private static void updateParticles()
   {
      graphics.setColor(0xf0f0f0);
      for(int i = 0; i < particleX.length; i++)
         if(particleLife[i] > 0)
         {
            int shade = 255 - particleLife[i] * 2;
            if((i & 1) == 1)
            {
               graphics.setColor(shade, shade, shade);
               graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, 1, 1);
            } else
            {
               graphics.setColor(shade, shade - (shade >> 3), shade);
               graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, 2, 2);
            }
            particleLife[i]++;
            // Positions are 8-bit fixed point, so table value times speed moves the particle in
            // 1/256-pixel units.
            particleX[i] += cosLookup(particleAngle[i]) * particleSpeed[i];
            particleY[i] += sinLookup(particleAngle[i]) * particleSpeed[i];
            if(particleLife[i] > 30)
               particleLife[i] = 0;
         }

      frameCount++;
   }

   /**
    * Disarms the pending power-up. Its target is set to -1 so paintScreen draws no preview; the
    * re-roll animation stops, and a swap puts its lifted cells back.
    */
   private static void cancelSelection()
   {
      switch(pendingAction)
      {
         case 0:
            clearing = false;
            aimX = -1;
            aimY = -1;
            aimFrame = -1;
            break;

         case 1:
            clearX = -1;
            clearY = -1;
            break;

         case 2:
            columnIndex = -1;
            break;

         case 4:
            bombX = -1;
            bombY = -1;
            break;

         case 3:
            if(selectedCount > 0)
               grid[selectionIndices[0]] = selectionValues[0];
            if(selectedCount > 1)
               grid[selectionIndices[1]] = selectionValues[1];
            selectionState = 0;
            selectedCount = 0;
            canvas.setSoftKeyLabels(1, 200);
            break;
      }
      pendingAction = -1;
      canvas.setSoftKeyLabels(1, 200);
   }

   /**
    * Draws a cell with the highlight sprite using its current value, for power-up previews.
    */
   private static void drawCellTile(int col, int row)
   {
      drawTile(col, row, 6, grid[col + row * gridCols]);
   }

   /**
    * Converts grid coordinates to pixels from the board origin.
    */
   private static void drawTile(int col, int row, int sprite, int frame)
   {
      canvas.sprites[sprite].drawSprite(graphics, boardLeft + col * cellSize, boardTop + row * cellSize, frame, 0);
   }

   private static void drawSprite(int x, int y, int sprite, int frame)
   {
      canvas.sprites[sprite].drawSprite(graphics, x, y, frame, 0);
   }

}
