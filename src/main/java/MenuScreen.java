/*
 * Runs the game's menu screens. open picks a start action, loads menu sprites when outside the
 * game, sizes the layout and passes control to runAction. runAction either performs a command (a
 * settings toggle, starting or resuming play, switching the canvas screen) or clears the item
 * lists and builds a screen by interpreting one of the byte scripts in screenScripts, then works
 * out paging and list geometry. Each frame, update turns key bits and touchKeys into navigation or
 * a new runAction call, and paint draws either a custom screen (modes 13, 18, 21, 22, 23, 24) or
 * the generic list or paged text; paint's hit tests write touchKeys, which the next update reads.
 * open must run before runAction, update or paint, because it creates the vectors that reset fills
 * and close drops.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements LookupTables {

    /**
     * Canvas handed to the constructor. Because the field is static, the most recently constructed
     * instance's canvas is the one used for setScreen, setLanguage, setSoftKeyLabels and
     * pressSelect calls.
     */
    static GameCanvas game;
    /**
     * Copied from GameCanvas.width and height by updateLayout. The halves are the centre lines
     * used to place logos, titles and arrows.
     */
    static int screenWidth, screenHeight;
    static int halfWidth, halfHeight;
    /**
     * Wrap width for paged text, seven eighths of the screen. A 240-pixel screen gives 210.
     * addMessage and addLine pass it to wrapText.
     */
    int textWidth;
    
    /**
     * Height of the logo sprite 1. It places the demo text drawn under the logo.
     */
    static int iconHeight;
    /**
     * Half the width of arrow sprite 2. hitTestZone uses it as the horizontal half-extent of an
     * arrow's touch box.
     */
    static int bulletWidth; 
    /**
     * Half the height of arrow sprite 2. It is used as vertical padding around a list with arrows
     * and as the vertical half-extent of an arrow's touch box.
     */
    static int itemPadding;
    /**
     * Line height of fonts[3], used as the step between rows of plain and horizontal lists.
     */
    static int rowHeight; 
    /**
     * Line height of fonts[0], used as the step between rows of paged text.
     */
    static int textLineHeight;
    
    /**
     * Vertical regions filled in by updateLayout. upperY and listAreaHeight serve plain lists,
     * scrollListTop and scrollListHeight serve scrollable menus below the logo, and the tutorial
     * fields serve menus opened during play. runAction picks one pair as the area that rows are
     * centred in.
     */
    static int topY, upperY, bottomY, listAreaHeight, scrollListTop, scrollListHeight, tutorialTop, tutorialBottom, tutorialHeight;
    
    /**
     * Top and bottom of the visible row block. runAction sets them, and paint places the up and
     * down arrows just outside them.
     */
    static int listTop, listBottom;
    
    static int[] selectionFlags = new int[12]; 
	/**
	 * Last selected row for each screen 0 to 7. update writes the slot when a selection fires, and
	 * runAction reads it back when that screen is rebuilt. open in mode 1 seeds slots 6 and 7 from
	 * the sound and vibration settings.
	 */
	int[] savedIndices;
    /**
     * Screen id being shown. runAction assigns it before its switch, so a command that returns
     * early still leaves its own id here; update relies on this to start the game when the id is
     * 31.
     */
    int currentMode;
    /**
     * Encoded row texts, one byte array per row. They come either from addItem (menu entries) or
     * from wrapText (paged lines). This vector is static and is cleared in place by reset.
     */
    static Vector itemTexts;
    /**
     * Integer action ids parallel to itemTexts, added only by addItem. Wrapped text lines get no
     * value, so this vector can be shorter than itemTexts. Code that indexes it checks selectedRow
     * against its size first.
     */
    Vector itemValues;
    int selectedRow;
    /**
     * Set by script opcode 1. A scrollable screen uses the region below the logo and draws the
     * logo above its list.
     */
    boolean isScrollable;
    /**
     * When true, a single row is shown and update reads the left and right masks instead of up and
     * down.
     */
    boolean isHorizontal;
    /**
     * When true, moving past the last row goes to the first and the reverse. reset turns it on for
     * every new screen.
     */
    boolean wrapAround;
    boolean isInGame;
    /**
     * Set by script opcode 4. It narrows the select keys in update to bit 512.
     */
    boolean skipKeys;
    /**
     * Soft key label ids passed to game.setSoftKeyLabels at the end of runAction. -1 is the value
     * reset gives them.
     */
    int leftSoftKey;
    int rightSoftKey;
    /**
     * Action run on select instead of the row's value, or -1 to use the row. See setLeftSoftKey.
     */
    int pendingIndex;
    /**
     * Action run when key bit 0x400 is seen, or -1 for none. See setRightSoftKey.
     */
    int pendingSlot;
    /**
     * Text 14 encoded with fonts[3], set only in demo builds. paint draws it under the logo.
     */
    byte[] pictureData;
    
    /**
     * Pixel width of the selected row's text. update measures it when the selection moves.
     */
    int selectedTextWidth = 0;
    	
    /**
     * Index of the first row drawn. update keeps the selected row inside the window that starts
     * here.
     */
    int firstVisibleRow;
    /**
     * Set by addMessage and addLine. A paged screen scrolls the text a line at a time instead of
     * moving a selection.
     */
    boolean isPaged;
    /**
     * Whether arrows are reserved and drawn. runAction sets it from the row count and the area
     * height.
     */
    boolean hasPageArrows;
    /**
     * How many rows fit in the window, as computed in runAction.
     */
    int visibleRows;
    /**
     * Pixel distance between successive rows in the window.
     */
    int rowStep;
    /**
     * Direction of the last horizontal move, +1 or -1. It lasts while swipeTimer runs, and it
     * suppresses the side arrows in paint.
     */
    int swipeDirection;
    int swipeTimer;
    /**
     * Pixel offsets by animation phase. Phase 0 is at rest, and phases 1 to 5 push an arrow out by
     * 2, 4, 6, 4 and 2 pixels before it settles back.
     */
    static int[] arrowOffsets = {0, 2, 4, 6, 4, 2};
    static int upArrowPhase = 0;
    static int downArrowPhase = 0;
    /**
     * Counts up from 1 to 7 and then drops to 0 in update. While it is non-zero, paint keeps the
     * logo of a previously scrollable screen and hides page arrows.
     */
    int blinkTimer;
    int itemCount;
    /**
     * isScrollable as it was before the latest reset. paint uses it together with blinkTimer.
     */
    boolean wasScrollable;
    /**
     * Frames left before the next auto-repeat step on paged text. Forward and back share it.
     */
    int repeatDelay;

    static {
        // these tables are never read
        int[] pulseSteps = {2, 3, 4, 5, 6, 7, 6, 5, 4, 3};
        int[] bounceSteps = {0, 0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -1, 0, 2, 4, 5, 4, 2, 0, -2, -4, -5, -4, -2};
        new Random();
    }

    /**
     * Stores the canvas and allocates one remembered row for each screen id below 8.
     */
    MenuScreen(GameCanvas canvas) {
        game = canvas;
        savedIndices = new int[8]; 
    }
    /**
     * Resource codes handed to ResourceLoader.markWanted each time a menu opens outside the game.
     */
    static short[] menuCodes = {
        1, 3, 2, 5, 6, 4, 7, 8, 9, 10,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
        31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
        41, 42, 43, 44, 45
    };

    /**
     * Counts down from 23 to 0 and wraps, one step per update. update resets it to 0 when the
     * selection moves.
     */
    static int cursorTimer = 0;
   
    
    /**
     * Recomputes the layout from the display size. The in-game branch reads topY, rowHeight and
     * textLineHeight, which only the out-of-game branch sets, so an earlier out-of-game open must
     * have filled them in.
     */
    private void updateLayout() {
        screenWidth = GameCanvas.width;
        screenHeight = GameCanvas.height;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        textWidth = (screenWidth * 7) / 8;

        if (isInGame) {
            
            tutorialTop = topY + rowHeight;
            tutorialBottom = screenHeight  - textLineHeight;
            tutorialHeight = tutorialBottom - tutorialTop;
        } else {
            // Logo and arrow sprite sizes feed the list paddings and touch boxes, so sprites 1 and
            // 2 must already be loaded; open loads them just before this call.
            iconHeight = GameCanvas.sprites[1].getHeight();
            bulletWidth = GameCanvas.sprites[2].getHalfWidth();
            itemPadding = GameCanvas.sprites[2].getHalfHeight();
            rowHeight = GameCanvas.fonts[3].getLineHeight();
            textLineHeight = GameCanvas.fonts[0].getLineHeight();
            bottomY = screenHeight;
            topY = 0;
            // Scrollable menus begin two thirds of the way down the logo. A 90-pixel logo gives a
            // top of 60.
            scrollListTop = iconHeight * 2 / 3;
            scrollListHeight = bottomY - scrollListTop;
            // On a 320-pixel screen, upperY is 80 and listAreaHeight is 240.
            upperY = screenHeight / 4;
            listAreaHeight = bottomY - upperY;
        }
    }
    
    /**
     * Starts a menu session. Mode 1 applies the chosen language and starts at action 13. Mode 2
     * marks the session as in game and starts at action 4 when gameType is 6, otherwise at action
     * 1. Any other mode clears inProgress, plays sound effect 0 and starts at action 0.
     */
    final void open(int mode) {
        // Fresh vectors that reset, runAction, update and paint all read; close sets them to null
        // again.
        itemTexts = new Vector();
        itemValues = new Vector();
        isInGame = false;
        for (int idx = 0; idx < selectionFlags.length; idx++) {
            selectionFlags[idx] = 1;
        }
        int startIndex;
        if (mode == 1) {
            // Seeds the remembered rows of screens 6 and 7 from settings 0 and 2. Scripts 6 and 7
            // put the off action on row 0 and the on action on row 1, so a stored 1 opens those
            // screens with the on row selected.
            savedIndices[6] = GameCanvas.settings[0];
            savedIndices[7] = GameCanvas.settings[2];
            game.setLanguage(GameCanvas.language);
            startIndex = 13;
            if (GameCanvas.demoVersion) {
                pictureData = GameCanvas.fonts[3].encode(GameCanvas.getText(14));
            }
        } else if (mode == 2) {
            isInGame = true;
            if (GameCanvas.gameType == 6) {
                startIndex = 4;
            } else {
                startIndex = 1;
            }
        } else {
            GameCanvas.inProgress = false;
            startIndex = 0;
            GameCanvas.playSfx(0);
        }
        // Drops any key bits pending at the moment of opening, so they cannot fire a selection on
        // the first screen.
        GameCanvas.keyState = 0;
        
        // Outside the game, all menu resources are loaded in one blocking loop. GameCanvas.loading is
        // true only while the loop runs.
        if (!isInGame) {
            // Releases what menuCodes does not want before counting, so the count covers only the
            // sprites still to load.
            ResourceLoader.clearUnneeded();
            ResourceLoader.markWanted(menuCodes, 0);
            ResourceLoader.releaseUnused();
            // The count is taken once, and loadNextSprite runs exactly that many times. paint goes
            // on calling loadNextSprite every frame.
            int count = ResourceLoader.countPending();
            GameCanvas.loading = true;
		    for (int j=0;j<count;j++) ResourceLoader.loadNextSprite();
		    GameCanvas.loading = false;
		    GameCanvas.finishLoading();
        }
        // Layout has to exist before runAction, which reads listAreaHeight, tutorialHeight and the
        // other regions.
        updateLayout();
        runAction(startIndex);
    }

    /**
     * reset empties the vectors before they are dropped. open has to run again before runAction,
     * update or paint touch the lists.
     */
    final void close() {
        reset();
        itemTexts = null;
        itemValues = null;
    }
    /**
     * Central dispatcher. It saves the outgoing row's value, resets screen state and then treats
     * mode either as a command or as a screen built from screenScripts[mode]. Screen-building
     * cases break out to the shared layout code after the switch. Commands that change the canvas
     * screen or recurse into runAction return early and skip that layout code.
     */
    final void runAction(int mode) {
        // Holds the action value of the row selected on the screen being left. Only case 30 reads
        // it, as the language slot picked on screen 26.
        int savedValue = 0;
        if (selectedRow < itemValues.size()) {
            // A negative row is clamped to 0 before reading. When selectedRow is at or past the
            // end of itemValues, for example on paged text, savedValue stays 0.
            if (selectedRow < 0) {
                selectedRow = 0;
            }
            savedValue = ((Integer)itemValues.elementAt(selectedRow)).intValue();
        }
        // reset must come after the value is read, because it clears itemValues.
        reset();
        currentMode = mode;
        switch (mode) {
            case 0:
                // During play, mode 0 shows script 1 instead and records currentMode 1, so the
                // restored row comes from savedIndices[1].
                if (isInGame) {
                    currentMode = 1; 
                }
                runScript(screenScripts[currentMode]);
                break;
            case 2:
                // During play, action 2 does not show script 2. It resumes play (action 40) when
                // gameType is 6, otherwise it goes to the in-game list (action 1).
                if (isInGame) {
                    if (GameCanvas.gameType == 6) {
                        runAction(40);
                         return; 
                    } else {
                        runAction(1);
                         return; 
                    }
                } else {
                    runScript(screenScripts[currentMode]);
                }
                break;
                
            case 9: 
                 runScript(screenScripts[mode]);
                 break;

            case 10: 
                // Built inline instead of by script: header 87, message 93 wrapped into paged
                // lines, and up to two promo lines. The buy line appears only in demo builds with
                // buyEnabled. The right soft key runs action 4.
                setHeader(87); 
                addMessage(93);
                if (GameCanvas.promoEnabled) {
                     addLine(new StringBuffer().append(GameCanvas.promoText.toUpperCase()).append(GameCanvas.getText(95)).toString());
                }
                 if (GameCanvas.demoVersion) { 
                     if (GameCanvas.buyEnabled) { 
                             addLine(new StringBuffer().append(GameCanvas.promoText.toUpperCase()).append(GameCanvas.getText(96)).toString());
                     }
                 }
                setRightSoftKey(3, 4);
                break;
            case 18: 
                 // The shop opens with focus on the item list rather than the slot column.
                 focusMode = 0; 
                 runScript(screenScripts[mode]);
                 break;

            case 26: 
                // Sets currentLanguage to each available slot before adding the row for text 0, so
                // each row's text is fetched while its own slot is current, and its value is the
                // slot number.
                for (int slot = 0; slot < GameCanvas.availableLanguages.length; slot++) {
                    if (GameCanvas.availableLanguages[slot]) {
                        GameCanvas.currentLanguage = (byte)slot;
                        addTextItem(0, slot);
                    }
                }
                selectedRow = 0;
                // Selects row 0 and makes its slot current. At least one language must be
                // available, or elementAt(0) has nothing to return. The left soft key's
                // pendingIndex 30 applies the choice.
                GameCanvas.currentLanguage = (byte)((Integer)itemValues.elementAt(selectedRow)).intValue();
                setLeftSoftKey(1, 30);
                break;
            case 30: 
                // savedValue is the slot of the row that was selected on screen 26. After applying
                // it, the demo text is re-encoded in the new language and the screen moves to
                // action 13.
                GameCanvas.language = savedValue;
                game.setLanguage(GameCanvas.language);
                if (GameCanvas.demoVersion) {
                    pictureData = GameCanvas.fonts[3].encode(GameCanvas.getText(14));
                }
                runAction(13);
                return; 
                
            case 31: 
            // Both start play. Only 31 calls prepareGame, and 39 also arms the tutorial at step 1
            // with a tutorial timer of 100. currentMode stays 31 or 39 after the early return,
            // which update checks for 31.
            case 39: 
            	if (mode==31) System.out.println("startgame2");
                if (mode==31) GameCanvas.prepareGame();
                GameCanvas.stage = 0;
                if (mode==39) {
                    WordSearchGame.quitPending = true;
                    WordSearchGame.tutorialStep = 1;
                    GameCanvas.tutorialTimer = 100;
                }
                WordSearchGame.resetGame();
                game.setScreen(5);
                GameCanvas.stopMusic();
                return;

            case 32:
                // Each of the toggles 32 to 35 changes and saves its setting only when it differs,
                // then shows a confirmation. showMessage gives that confirmation a left soft key
                // that runs action 2.
                if (GameCanvas.settings[0] == 0) {
                    GameCanvas.settings[0] = 1;
                    GameCanvas.setSoundEnabled(true);
                    GameCanvas.saveSettings();
                    if (!isInGame) {
                        GameCanvas.playSfx(0);
                    }
                }
                showMessage(27, 28);
                break;
            case 33:
                if (GameCanvas.settings[0] == 1) {
                    GameCanvas.settings[0] = 0;
                    GameCanvas.setSoundEnabled(false);
                    GameCanvas.saveSettings();
                }
                showMessage(27, 29);
                break;
            case 34:
                if (GameCanvas.settings[2] == 0) {
                    GameCanvas.settings[2] = 1;
                    GameCanvas.saveSettings();
                    GameCanvas.vibrate(100);
                }
                showMessage(27, 31);
                break;
            case 35:
                if (GameCanvas.settings[2] == 1) {
                    GameCanvas.settings[2] = 0;
                    GameCanvas.saveSettings();
                }
                showMessage(27, 32);
                break;
            case 36:
                // Clears progress, saves, and confirms with header 46 and message 35.
                GameCanvas.resetProgress();
                GameCanvas.saveSettings();
                showMessage(46, 35);
                break;
            case 37: 
                GameCanvas.stopMusic();
                game.setScreen(1);
                return;
                
            case 38: 
                game.setScreen(7);
                GameCanvas.stopMusic();
                return;
                
       
            case 40: 
	            game.setSoftKeyLabels(1, 200); 
	            // Resumes play. Time since sessionStart is added to playTime and idleTime is
	            // cleared before the game screen returns.
	            GameCanvas.playTime += GameCanvas.currentTime() - GameCanvas.sessionStart; 
	            GameCanvas.idleTime = 0; 
	            game.setScreen(5); 
                return;
	                
            case 41: 
                WordSearchGame.resetGame();
                game.setScreen(5);
                return;
            case 43: 
                 game.setScreen(2);
                 return;
            case 44: 
                // Actions 44 and 45 are the two soft key choices of script 13. They set sound on
                // or off, then build script 0. currentMode is forced to 0 afterwards so the main
                // list restores its row from savedIndices[0].
                GameCanvas.settings[0] = 1;
                GameCanvas.setSoundEnabled(true);
                GameCanvas.playSfx(0);
                runScript(screenScripts[0]);
                currentMode = 0;
                break;
            case 45: 
                GameCanvas.settings[0] = 0;
                GameCanvas.setSoundEnabled(false);
                runScript(screenScripts[0]);
                currentMode = 0;
                break;

            case 46: 
                // Actions 46 and 47 only redirect to the main screen.
                runAction(0); 
                return;
            case 47: 
                 runAction(0); 
                 return;
            case 49: 
                game.setSoftKeyLabels(1, 200); 
                // Same time bookkeeping as action 40, then the score is computed before canvas
                // screen 8 is shown.
                GameCanvas.playTime = GameCanvas.playTime + GameCanvas.currentTime() - GameCanvas.sessionStart; 
                GameCanvas.idleTime = 0; 
                WordSearchGame.calculateScore(); 
                game.setScreen(8); 
                return;
            case 50: 
         	game.setScreen(10);
		GameCanvas.celebrationPending = false; return;
                
            case 51:
                GameCanvas.stopMusic();
                game.setScreen(11);
                return;
                
            default:
                runScript(screenScripts[mode]);
                break;
        }
        
        // Shared tail for built screens. It restores the remembered row (screens 0 to 7 from
        // savedIndices, screen 21 from savedRow), picks the area rows are centred in, sizes the
        // visible window and positions it.
        itemCount = itemTexts.size();
        selectedRow = 0;
        if (currentMode < 8) {
            selectedRow = savedIndices[currentMode];
        }
        if (currentMode == 21) {
            selectedRow = savedRow;
        }
        // Default area is the region for plain lists. Menus opened during play use the tutorial
        // region, and scrollable menus use the region below the logo.
        int areaHeight = listAreaHeight;
        int top = upperY;
        
        if (isInGame) {
            areaHeight = tutorialHeight;
            top = tutorialTop;
        } else if (isScrollable) {
            areaHeight = scrollListHeight;
            top = scrollListTop;
        }
        
        // These screens anchor near the top instead. A 320-pixel screen with itemPadding 8 gives
        // 32 - 8 - 4 = 20.
        if (currentMode == 9 || currentMode == 10 || currentMode == 11
            || currentMode == 19 || currentMode == 25
            || currentMode == 5) {
            top = screenHeight / 10 - itemPadding - itemPadding / 2;
        }
        // Paged text rows are textLineHeight high. If everything fits there are no arrows. Otherwise
        // two paddings are reserved for arrows: a region of 200 with 16-pixel rows fits 12 rows,
        // and with 15 items it drops to 184 / 16 = 11.
        if (isPaged) {
            rowStep = textLineHeight;
            if ((visibleRows = areaHeight / rowStep) >= itemCount) {
                visibleRows = itemCount;
                hasPageArrows = false;
            } else {
                hasPageArrows = true;
                areaHeight -= 2 * itemPadding;
                visibleRows = areaHeight / rowStep;
            }
        } else if (isHorizontal) {
            // A horizontal list shows one row at a time and reserves arrows whenever there are at
            // least two rows.
            visibleRows = 1;
            rowStep = rowHeight;
            hasPageArrows = itemCount > 1;
        } else { 
            // Plain lists step rowHeight + 12 per row, show at most 3 rows, and reserve one
            // padding above and one below whenever there are at least two items.
            rowStep = rowHeight + 12;
            hasPageArrows = itemCount > 1;
            areaHeight -= 2 * itemPadding;
            visibleRows = 3;
            if (visibleRows > itemCount) {
                visibleRows = itemCount;
            }
        }
        // The row block is centred in the area and pushed down by one padding when arrows sit
        // above it. With area 240 minus 16, top 80, itemPadding 8 and 3 rows of 28 (84 pixels):
        // listTop = 80 + (224 - 84) / 2 + 8 = 158, and listBottom = 158 + 84 + 8 = 250.
        int blockHeight = visibleRows * rowStep;
        if (hasPageArrows) {
            listTop = top + (areaHeight - blockHeight) / 2 + itemPadding;
        } else {
            listTop = top + (areaHeight - blockHeight) / 2;
        }
        listBottom = listTop + blockHeight + itemPadding;
        firstVisibleRow = 0;
        // Scrolls the window just far enough to show the restored row. Row 4 with 3 visible rows
        // gives firstVisibleRow 2.
        while (selectedRow >= firstVisibleRow + visibleRows) {
            firstVisibleRow++;
        }
        // Clears touch and key bits, so the press that opened this screen is not read again by the
        // next update.
        GameCanvas.touchKeys = 0;
        GameCanvas.keyState = 0;
        game.setSoftKeyLabels(leftSoftKey, rightSoftKey);
        // Switches to touch layout 1 on touch devices or on devices with neither soft keys nor
        // feature 25, except for screens 13 and 0.
        if (((BoxALMidlet.touchScreen || BoxALCanvas.instance.hasPointerEvents()) || (!BoxALMidlet.hasSoftKeys && !BoxALMidlet.feature25Enabled)) && mode != 13 && mode != 0) {
            GameCanvas.setTouchLayout(1);
        }
    }
    
    /**
     * Byte programs for runScript, indexed by mode. Bytes 1 to 6 are bare opcodes, 7 to 10 take
     * one argument, 11 and above take two, and 2 ends a script. Script 18, {1, 11,6,-1, 12,17,31,
     * 2}, makes the screen scrollable, sets left soft key 6 with no pending action, and sets right
     * soft key 17 with action 31.
     */
    static byte[][] screenScripts = {
        {1, 13, 17, 18, 13, 18, 2, 17, 22, 16, 18, 23, 14, 11, 1, -1, 12, 2, 12, 2},
        {7, 9, 13, 30, 40, 13, 124, 24, 13, 117, 21, 13, 26, 6, 13, 20, 49, 11, 1, -1, 12, 30, 40, 2},
        {1, 7, 18, 13, 124, 24, 13, 117, 21, 13, 19, 4, 13, 21, 5, 13, 26, 6, 11, 1, -1, 12, 3, 0, 2},
        {1, 7, 18, 13, 26, 6, 11, 1, -1, 12, 3, 0, 2},
        {1, 7, 19, 13, 86, 9, 13, 87, 10, 13, 90, 19, 13, 91, 25, 13, 89, 39, 11, 1, -1, 12, 3, 2, 2},
        {7, 21, 5, 8, 40, 8, 41, 8, 42, 12, 3, 2, 2},
        
        {1, 7, 27, 13, 7, 33, 13, 8, 32, 11, 1, -1, 12, 3, 2, 2},
        {1, 7, 27, 13, 7, 35, 13, 8, 34, 11, 1, -1, 12, 3, 2, 2},
        {1, 7, 46, 8, 33, 11, 8, 36, 12, 7, 2, 4, 2},
        {7, 86, 8, 92, 12, 3, 4, 2},
        {7, 87, 8, 93, 12, 3, 4, 2},
        {7, 88, 8, 99, 12, 3, 4, 2},
        {1, 7, 24, 8, 34, 11, 8, 37, 12, 7, 0, 4, 2},
        {1, 8, 27, 11, 8, 44, 12, 7, 45, 4, 2},
        {1, 7, 23, 8, 38, 11, 6, 38, 12, 3, 0, 4, 2},
        {1, 7, 23, 8, 38, 11, 6, 38, 12, 2, 51, 4, 2},
        
        {1, 7, 22, 8, 37, 11, 8, 38, 12, 7, 0, 4, 2},
        {1, 7, 20, 8, 36, 11, 8, 43, 12, 7, 0, 4, 2},
        {1, 11, 6, -1, 12, 17, 31, 2},
        {7, 90, 8, 94, 12, 3, 4, 2},
        {1, 7, 23, 8, 39, 12, 2, 51, 4, 2},
        {7, 117, 13, 118, 22, 13, 119, 22, 13, 120, 22, 13, 121, 22, 13, 122, 22, 13, 123, 22, 11, 1, -1, 12, 3, 2, 2},
        {7, 118, 12, 3, 21, 2},
        {12, 3, 22, 2},
        {12, 3, 2, 2},
        {7, 91, 8, 98, 12, 3, 4, 2},
    };
    /**
     * Executes opcodes in order until it reads 2. The opcodes are: 1 scrollable, 3 vertical with
     * wrap, 4 narrow select keys, 5 about text, 7 header, 8 paged message, 11 and 12 soft keys, 13
     * text item, 17 promo item, 18 demo-only item. Opcodes without a case, such as 6, change
     * nothing. Arguments are signed bytes, so a -1 in the table arrives as -1 for no action.
     */
    private void runScript(byte[] script) {
        int pos = 0;
        byte code;
        byte arg1 = 0;
        byte arg2 = 0;
        do {
            // opcodes above 6 carry one argument byte, above 10 a second one
            if ((code = script[pos++]) > 6) {
                arg1 = script[pos++];
            }
            if (code > 10) {
                arg2 = script[pos++];
            }
            switch (code) {
            case 1:
                isScrollable = true;
                 break;
            case 3:
                isHorizontal = false;
                wrapAround = true;
                break;
            case 4:
                skipKeys = true;
                break;
            case 5:
	               // Appends the about text, then a version line prefixed with "Demo " in the demo
	               // build. Both go through addLine, which marks the screen as paged.
	               addLine(GameCanvas.aboutText);
	               if (GameCanvas.demoVersion) {
		              addLine(new StringBuffer().append("Demo ").append(GameCanvas.versionName).append("\n\n").toString());
	               } else {
		              addLine(new StringBuffer().append(GameCanvas.versionName).append("\n\n").toString());
	               }
	               break;
            case 7:
                // Header text id. The script byte is widened to an int for setHeader.
                setHeader(arg1);
                break;

            case 11:
                // arg2 becomes pendingIndex. The value -1 lets the selected row's own value
                // decide.
                setLeftSoftKey(arg1, arg2);
                break;
            case 12:
                setRightSoftKey(arg1, arg2);
                break;
                
            
            case 8:
                addMessage(arg1);
                break;
            case 13:
                // Adds a text item from the id in arg1, with arg2 as its action value. Two ids are
                // excluded: text 89 is not added during play, and text 44 is not added in the lite
                // build.
                if (isInGame && arg1 == 89) {
                    System.out.println("MISS OUT TUTORIAL IN GAME");
                 } else if (!BoxALMidlet.liteVersion||(arg1 != 44)) {
                    addTextItem(arg1, arg2);
                }
                break;
            
            case 17:
                // Adds the promo row only when promoEnabled. Its text is promoText, so arg1 plays
                // no part.
                if (GameCanvas.promoEnabled) {
                    addItem(GameCanvas.promoText, arg2);
                }
                break;

            case 18:
                // Adds a row only in demo builds. arg1 23 marks the buy row, which appears as
                // promoText only when buyEnabled; any other arg1 is added as a normal text item.
                if (GameCanvas.demoVersion) {
                    if (arg1 == 23) {
                        if (GameCanvas.buyEnabled) {
                            addItem(GameCanvas.promoText, arg2);
                        }
                        break;
                    }
                    addTextItem(arg1, arg2);
                }
                break;
            }
        } while (code != 2);
    }
    /**
     * Shared confirmation screen: a header, a wrapped message, and a left soft key whose
     * pendingIndex 2 runs action 2 on select.
     */
    private void showMessage(int titleId, int messageId) {
        setHeader(titleId);
        addMessage(messageId);
        setLeftSoftKey(4, 2);
    }

    /**
     * Returns per-screen state to defaults before a screen is built. wasScrollable keeps the
     * previous isScrollable, so paint can decide about the logo across the switch.
     */
    private void reset() {
        wasScrollable = isScrollable;
        isScrollable = false;
        isPaged = false;
        isHorizontal = false;
        wrapAround = true;
        skipKeys = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        pendingIndex = -1;
        pendingSlot = -1;
        // Empties the vectors in place. The static itemTexts keeps the same Vector object until
        // close.
        itemTexts.removeAllElements();
        itemValues.removeAllElements();
        itemCount = 0;
        selectedRow = 0;
        swipeDirection = 0;
        swipeTimer = 0;
    }

    /**
     * Text ids 22 and 23 stand for promoText, and every other id is looked up with getText. The
     * chosen string is passed to fonts[3].encode.
     */
    private void setHeader(int id) {
        String s;
        if (id == 23 || id == 22) {
            s = GameCanvas.promoText;
        } else {
            s = GameCanvas.getText(id);
        }
        GameCanvas.fonts[3].encode(s);
    }

    /**
     * leftSoftKey is the soft key label. pendingIndex, when not -1, replaces the row value as the
     * select action.
     */
    private void setLeftSoftKey(int id, int index) {
        leftSoftKey = id;
        pendingIndex = index;
    }

    /**
     * rightSoftKey is the other soft key label. pendingSlot is the action run when bit 0x400 is
     * pressed.
     */
    private void setRightSoftKey(int id, int slot) {
        rightSoftKey = id;
        pendingSlot = slot;
    }

    private void addTextItem(int id, int value) {
        // Looks up the localized text for the id, then adds it as a row with its action value.
        addItem(GameCanvas.getText(id), value);
    }

    private void addItem(String s, int value) {
        // Texts and values are appended together, so row i of an addItem screen has its value at
        // index i.
        itemTexts.addElement(GameCanvas.fonts[3].encode(s));
        itemValues.addElement(new Integer(value));
    }

    private void addMessage(int id) {
        // Marks the screen as paged, then appends wrapped lines with no values, so select on them
        // finds no value.
        isPaged = true;
        wrapText(GameCanvas.getText(id), textWidth, itemTexts, 0);
    }

    private void addLine(String s) {
        isPaged = true;
        wrapText(s, textWidth, itemTexts, 0);
    }
            

    /**
     * Per-frame input. It advances the blink and swipe timers, handles the pending start of mode
     * 31, then turns key bits into either an action through runAction or navigation for the
     * current screen. Keys are GameCanvas.keyState plus the touchKeys that paint's hit tests set
     * on the previous frame.
     */
    final void update() {
        int target = -1;
        // blinkTimer runs only after something else makes it non-zero. It then counts up and
        // resets itself on reaching 8.
        if (blinkTimer != 0 && ++blinkTimer == 8) {
            blinkTimer = 0;
        }
        // A swipe started with swipeTimer 1 clears when the timer reaches 8, seven updates later.
        if (swipeDirection != 0 && ++swipeTimer == 8) {
            swipeDirection = 0;
            swipeTimer = 0;
        }
        // runAction(31) leaves currentMode at 31. Once GameCanvas.state differs from 6, play is
        // started from here.
        if (currentMode == 31 && GameCanvas.state != 6) {
            System.out.println("startgame1");
            GameCanvas.stage = 0;
            game.setScreen(5);
            GameCanvas.stopMusic();
            WordSearchGame.resetGame();
            return;
        }
        if ((GameCanvas.keyState & 0x400) != 0) {
            // On the answer screen (23) this bit returns to the phrase list without calling
            // runAction, so currentGroup and the scroll position are kept.
            if (currentMode == 23) {
                currentMode = 22;
                return;
            }
            target = pendingSlot;
        }
        // With skipKeys only bit 512 selects. Otherwise any bit of 131600 selects.
        int keyMask = skipKeys ? 512 : 131600; 
        if ((GameCanvas.keyState & keyMask) != 0) {
            // The shop handles select itself. With list focus it buys the item under cursorIndex;
            // with slot focus it sells the item in cursorSlot. In both cases it returns without
            // calling runAction.
            if (currentMode == 18) {
                if ((GameCanvas.keyState & keyMask) != 0) {
                    if (focusMode == 0) {
                        int emptySlot = -1;
                        // Finds the lowest empty slot, where empty means a value below 0. With no
                        // empty slot, or fewer coins than the price, nothing changes.
                        for (int slotIdx = 0; slotIdx < 5; slotIdx++) {
                            if (GameCanvas.slotItems[slotIdx] < 0 && emptySlot == -1) {
                                emptySlot = slotIdx;
                            }
                        }
                        if (emptySlot >= 0 && GameCanvas.coins >= GameCanvas.itemPrices[cursorIndex]) {
                            GameCanvas.slotItems[emptySlot] = cursorIndex;
                            GameCanvas.coins -= GameCanvas.itemPrices[cursorIndex];
                        }
                        return;
                    } else {
                        // Refunds the full price and empties the slot, then walks forward to the
                        // next filled slot. Ten steps cover the five slots twice, so when every
                        // slot is now empty, focus returns to the item list.
                        GameCanvas.coins += GameCanvas.itemPrices[GameCanvas.slotItems[cursorSlot]];
                        GameCanvas.slotItems[cursorSlot] = -1;
                        int tries = 0;
                        do {
                            cursorSlot++;
                            if (cursorSlot >= 5) {
                                cursorSlot = 0;
                            }
                            if (++tries >= 10) {
                                focusMode = 0;
                                 return;
                            }
                        } while (GameCanvas.slotItems[cursorSlot] < 0);
                    }
                }
                return;
            } else {
                 // A script-set pendingIndex wins over the row's own value. Wrapped text rows
                 // have no value, so select on them does nothing.
                 if ((target = pendingIndex) == -1 && selectedRow < itemValues.size()) {
                     target = ((Integer)itemValues.elementAt(selectedRow)).intValue();
                 }
            }
        }
        // A chosen action saves the current row for screens 0 to 7 and for screen 21, so returning
        // restores it. It clears keyState so the key is not seen again, then runs the action.
        if (target != -1) {
            GameCanvas.keyState = 0;
            if (currentMode < 8) {
                savedIndices[currentMode] = selectedRow;
            }
            if (currentMode == 21) {
                savedRow = selectedRow;
            }
            blinkTimer = 0;
            runAction(target);
            return;
        }
        int rawKeys = GameCanvas.keyState;
        // touchKeys is merged in and consumed once. Zone 4 matches the back mask 0x4004 and zone 8
        // the forward mask 0x100008; zones 1 and 2 match the left and right masks used by
        // horizontal lists and screen 24.
        int pressed = rawKeys | GameCanvas.touchKeys;
        GameCanvas.touchKeys = 0;
        int forward;
        int back;
        int forwardHeld;
        int backHeld;
        if (isHorizontal) {
            forward = ((pressed & 0x40002) != 0) ? 1 : 0;
            back = ((pressed & 0x10001) != 0) ? 1 : 0;
            // Held bits come from keysHeld and drive only the auto-repeat of paged text.
            forwardHeld = (GameCanvas.keysHeld & 0x40002) != 0 ? 1 : 0;
            backHeld = (GameCanvas.keysHeld & 0x10001) != 0 ? 1 : 0;
        } else {
            forward = ((pressed & 0x100008) != 0) ? 1 : 0;
            back = ((pressed & 0x4004) != 0) ? 1 : 0;
            forwardHeld = (GameCanvas.keysHeld & 0x100008) != 0 ? 1 : 0;
            backHeld = (GameCanvas.keysHeld & 0x4004) != 0 ? 1 : 0;
        }
        
        // The phrase list moves by scrollStep, which paint sets from the tick sprite height. paint
        // clamps scrollOffset to the content on the next draw.
        if (currentMode == 22) {
            if (forward != 0) {
                scrollOffset += scrollStep;
            }
            if (back != 0) {
                scrollOffset -= scrollStep;
            }
            return;
        } else if (currentMode == 24) {
            // Left and right cycle the marker slot 0 to 5. Up and down cycle the page 0 to 22 and
            // set needsRedraw, so paint moves the slot to that page's current level.
            if ((pressed & 0x40002) != 0) {
               selectedSlot++;
               if (selectedSlot >= 6) selectedSlot = 0;
            }
            if ((pressed & 0x10001) != 0) {
               selectedSlot--;
               if (selectedSlot < 0) selectedSlot = 5;
            }
            if (forward != 0) {
                selectedPage++;
                if (selectedPage >= 23) selectedPage = 0;
                needsRedraw = true;
            }
            if (back != 0) {
                selectedPage--;
                if (selectedPage < 0) selectedPage = 22;
                needsRedraw = true;
            }
            return;
        } else if (currentMode == 18) {
            // Left or right switches focus. From the slot column it returns to the item list. From
            // the list it moves to the slots only when one is filled, and keeps cursorSlot if it
            // still points at an item.
            if ((pressed & 0x40002) != 0 || (pressed & 0x10001) != 0) {
                if (focusMode == 1) {
                    focusMode = 0;
                    game.setSoftKeyLabels(6, 17);
                } else {
                    int firstFilled = -1;
                    for (int idx = 0; idx < 5; idx++) {
                        if (GameCanvas.slotItems[idx] >= 0) {
                            firstFilled = idx;
                            break;
                        }
                    }
                    if (firstFilled >= 0) { 
                        game.setSoftKeyLabels(199, 17);
                        focusMode = 1;
                        if (GameCanvas.slotItems[cursorSlot] < 0) {
                            cursorSlot = firstFilled;
                        }
                    }
                }
            }
            // With list focus, cursorIndex cycles 0 to 4. With slot focus, the cursor moves to the
            // next filled slot, giving up after 10 steps.
            if (forward != 0) {
                if (focusMode == 0) {
                    cursorIndex++;
                    if (cursorIndex >= 5) {
                        cursorIndex = 0;
                    }
                } else {
                    int steps = 0;
                    do {
                        cursorSlot++;
                        if (cursorSlot >= 5) {
                            cursorSlot = 0;
                        }
                    } while (++steps < 10 && GameCanvas.slotItems[cursorSlot] < 0);
                }
            }
            if (back != 0) {
                if (focusMode == 0) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                         return;
                    }
                } else {
                    int steps = 0;
                    do {
                        cursorSlot--;
                        if (cursorSlot < 0) {
                            cursorSlot = 4;
                        }
                        if (++steps >= 10) {
                             return;
                        }
                    } while (GameCanvas.slotItems[cursorSlot] < 0);
                }
            }
            return;
        } else {
            if (!isPaged) {
                int oldRow = selectedRow;
                if (forward != 0) {
                	downArrowPhase=1;
                    // Moving down from row 2 with 3 visible rows scrolls the window to start at 1.
                    // Pressing down on the last row with wrapAround jumps to row 0 and resets the
                    // window.
                    if (selectedRow < itemCount - 1) {
                        selectedRow++;
                        if (selectedRow > firstVisibleRow + visibleRows - 1) {
                            firstVisibleRow = selectedRow - visibleRows + 1;
                        }
                    } else if (wrapAround) {
                        selectedRow = 0;
                        firstVisibleRow = 0;
                    }
                }
                if (back != 0) {
                	upArrowPhase=1;
                    if (selectedRow > 0) {
                        selectedRow--;
                        if (selectedRow < firstVisibleRow) {
                            firstVisibleRow = selectedRow;
                        }
                    } else if (wrapAround) {
                        // Wrapping up goes to the last row and moves the window so it ends there.
                        // 5 items with 3 visible give firstVisibleRow 2.
                        selectedRow = itemCount - 1;
                        if (firstVisibleRow < itemCount - visibleRows) {
                            firstVisibleRow = itemCount - visibleRows;
                        }
                    }
                }
                // Runs only when the selection actually moved. It restarts cursorTimer, starts a
                // swipe on horizontal lists, and measures the new row's text width.
                if (selectedRow != oldRow) {
                    cursorTimer = 0;
                    if (isHorizontal) {
                        swipeDirection = forward != 0 ? 1 : -1;
                        swipeTimer = 1;
                    }
                    
                    selectedTextWidth = GameCanvas.fonts[3].bytesWidth((byte[])itemTexts.elementAt(selectedRow));
                    if (currentMode == 26) {
                        // On the language screen, moving the cursor makes that row's slot current
                        // right away and clears the right soft key label.
                        GameCanvas.currentLanguage = (byte)((Integer)itemValues.elementAt(selectedRow)).intValue();
                        game.setSoftKeyLabels(leftSoftKey, -1);
                    }
                }
            } else {
                if (forward != 0) {
                    // A new press moves one line and sets a delay of 5. While the key stays held,
                    // the next step fires on the fifth held frame and then on every second frame.
                    // The two directions share repeatDelay.
                    repeatDelay = 5;
                } else if (forwardHeld != 0 && --repeatDelay <= 0) {
                    forward = 1;
                    repeatDelay = 2;
                }
                if (back != 0) {
                    repeatDelay = 5;
                } else if (backHeld != 0 && --repeatDelay <= 0) {
                    back = 1;
                    repeatDelay = 2;
                }
                // Keeps firstVisibleRow within 0 and itemCount - visibleRows.
                if (forward != 0 && firstVisibleRow < itemCount - visibleRows) {
                    firstVisibleRow++;
                }
                if (back != 0 && firstVisibleRow > 0) {
                    firstVisibleRow--;
                }
            }
        }
        if (--cursorTimer < 0) {
            cursorTimer = 23;
        }
    }
    
    /**
     * Draws the current screen. Screens 13, 21, 22, 23, 18 and 24 have their own layouts and
     * return early; the rest use the generic list or paged text. Hit tests here write
     * GameCanvas.touchKeys, call pressSelect, or change selection and mode directly, so paint also
     * acts on touch input.
     */
    final void paint(Graphics graphics) {
        // Calls ResourceLoader.loadNextSprite once per drawn frame, the same call open repeats in
        // its loading loop.
        ResourceLoader.loadNextSprite();
        // Draws the logo at the top with the demo text below it, then text 197 in the space left
        // underneath. Without the logo, that space starts at mid-screen.
        if (currentMode == 13) {
            int logoHeight;
            if (GameCanvas.sprites[1] != null) {
                GameCanvas.sprites[1].drawSprite(graphics, halfWidth, 0, 0, Graphics.TOP | Graphics.HCENTER);
                logoHeight = GameCanvas.sprites[1].getHeight();
                if (GameCanvas.demoVersion && pictureData != null) {
                    GameCanvas.fonts[3].drawBytes(graphics, pictureData, halfWidth, logoHeight, Graphics.VCENTER | Graphics.LEFT, null, 0, 0);
                }
            } else {
                logoHeight = halfHeight;
            }
            int lineHeight = GameCanvas.fonts[3].getLineHeight();
            int blockWidth = GameCanvas.sprites[10].getWidth();
            // Shift binds looser than minus, so the whole spare height is halved. Example: screen
            // 320, logo 100, line 16, block 40 reserve 32 + 40 + 8 = 80, so the top is 100 + 70 = 170
            // and textY = 186.
            int textY = logoHeight + (screenHeight - logoHeight - ((lineHeight << 1) + blockWidth + (lineHeight >> 1)) >> 1) + lineHeight;
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(197), halfWidth, textY, Graphics.HCENTER | Graphics.VCENTER, false);
            return;
            
        } else if (currentMode == 21) {
            // Group list. Six groups, each two text lines tall, are drawn in a clipped, scrolling
            // panel. A group's bar counts its columns whose solved mask has every bit set:
            // wordCounts 3 requires solvedWords equal to (1 << 3) - 1 = 7.
            int lineHeight = GameCanvas.fonts[3].getLineHeight();
            int iconSize = GameCanvas.sprites[2].getHeight();
            int panelWidth = screenWidth - 6;
            // The panel takes the screen minus the two title lines, the two arrow icons and a
            // 6-pixel margin.
            int panelHeight = screenHeight - (lineHeight << 1) - (iconSize << 1) - 6;
            int panelTop = lineHeight + iconSize + 3;
            // Content is six rows of two lines. With lineHeight 16 that is 192 pixels; a 150-pixel
            // view leaves a scrollRange of 42.
            int totalHeight = 6 * (lineHeight << 1);
            int viewHeight = panelHeight - 6;
            int scrollRange = totalHeight - viewHeight;
            GameCanvas.drawPanel(graphics, 3, panelTop, panelWidth, panelHeight);
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(117).toUpperCase(), halfWidth, 0, Graphics.TOP | Graphics.HCENTER, false);
            GameCanvas.sprites[2].drawSprite(graphics, halfWidth, lineHeight, 0, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.sprites[2].drawSprite(graphics, halfWidth, screenHeight - lineHeight, 1, Graphics.BOTTOM | Graphics.HCENTER);
            
            // Tapping the up or down arrow sets touchKeys 4 or 8. update reads these as back or
            // forward and moves selectedRow, and the next paint scrolls to it.
            if (GameCanvas.isPointerIn(halfWidth - (iconSize >> 1), lineHeight, halfWidth + (iconSize >> 1), lineHeight + iconSize)) GameCanvas.touchKeys = 4;
            if (GameCanvas.isPointerIn(halfWidth - (iconSize >> 1), screenHeight - lineHeight - iconSize, halfWidth + (iconSize >> 1), screenHeight - lineHeight)) GameCanvas.touchKeys = 8;
            // Keeps the selected two-line row inside the clipped view by adjusting groupScroll.
            if (selectedRow * (lineHeight << 1) < groupScroll) groupScroll = selectedRow * (lineHeight << 1);
            if ((selectedRow + 1) * (lineHeight << 1) > groupScroll + viewHeight) groupScroll = ((selectedRow + 1) * (lineHeight << 1)) - viewHeight;
            
            int clipTop = panelTop + 3;
            // The clip limits rows to the inside of the panel while rowY starts groupScroll pixels
            // above it.
            graphics.setClip(0, clipTop, screenWidth, viewHeight);
            int rowY = clipTop - groupScroll;
            
            for (byte row = 0; row < 6; row += 1) {
                GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(118 + row), halfWidth, rowY + (lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER, false);
                byte filled = 0;
                for (int col = 0; col < 10; col++) {
                    if ((1 << GameCanvas.wordCounts[row][col]) - 1 == GameCanvas.solvedWords[row][col]) {
                        filled++;
                    }
                }
                // drawClippedBar keeps the panel clip in place. drawProgressBar would reset the
                // clip to the full screen.
                drawClippedBar(graphics, halfWidth, rowY + lineHeight + (lineHeight >> 1), filled, 10, 3);
                int frameWidth = GameCanvas.sprites[36].getWidth() + (GameCanvas.sprites[45].getWidth() << 1) + GameCanvas.sprites[29].getWidth();
                if (filled == 10) {
                    GameCanvas.sprites[29].drawSprite(graphics, halfWidth + (GameCanvas.sprites[36].getWidth() >> 1), rowY + lineHeight + (lineHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The selected row gets a frame and publishes currentGroup and currentCount, which
                // the phrase list and answer screen read.
                if (row == selectedRow) {
                    drawFrame(graphics, halfWidth - (GameCanvas.sprites[36].getWidth() >> 1) - (GameCanvas.sprites[29].getWidth() >> 1) - GameCanvas.sprites[45].getWidth(), rowY, frameWidth, lineHeight << 1);
                    currentGroup = row;
                    currentCount = filled;
                }
                // Taps count only inside the panel. A tap on the selected row calls pressSelect,
                // whose row value 22 opens the phrase list; a tap elsewhere only selects.
                if (GameCanvas.touchY >= panelTop && GameCanvas.touchY <= panelTop + panelHeight && GameCanvas.isPointerIn(halfWidth - (GameCanvas.sprites[36].getWidth() >> 1), rowY, halfWidth + (GameCanvas.sprites[36].getWidth() >> 1), rowY + (lineHeight << 1))) {
                    if (row == selectedRow) {
                        game.pressSelect(false);
                    } else {
                        selectedRow = row;
                        currentGroup = row;
                        currentCount = filled;
                    }
                }
                rowY += lineHeight << 1;
            }
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int percent;
            // A scrollbar appears only when the content is taller than the view. With a 150-pixel
            // view of 192 pixels of content, percent is 78, the thumb is 117 pixels, and it
            // travels the remaining 33 pixels as groupScroll goes from 0 to scrollRange.
            if ((percent = viewHeight * 100 / totalHeight) < 100) {
                int scrollX = screenWidth - 6 - GameCanvas.sprites[38].getWidth();
                int thumbH = viewHeight * percent / 100;
                int thumbY = panelTop + 3 + (viewHeight - thumbH) * groupScroll / scrollRange;
                GameCanvas.sprites[38].drawSprite(graphics, scrollX, thumbY, 0, Graphics.HCENTER);
                GameCanvas.sprites[40].drawSprite(graphics, scrollX, thumbY + thumbH, 0, Graphics.BOTTOM | Graphics.HCENTER);
                // The top and bottom caps are separate sprites. The middle is tiled with sprite 39
                // under a clip, so the last tile cannot run over the bottom cap.
                int stepH = GameCanvas.sprites[39].getHeight();
                int stepY = thumbY + stepH;
                graphics.setClip(0, stepY, screenWidth, thumbH - (stepH << 1));
                while (stepY < thumbY + thumbH - stepH) {
                    GameCanvas.sprites[39].drawSprite(graphics, scrollX, stepY, 0, Graphics.HCENTER);
                    stepY += stepH;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            return;
            
        } else if (currentMode == 22) {
            int lineHeight = GameCanvas.fonts[3].getLineHeight();
            int iconSize = GameCanvas.sprites[2].getHeight();
            int markH;
            // The tick sprite's height sets the row gap (a quarter of it) and the scroll step. A
            // 20-pixel tick gives gap 5 and step 25.
            int gap = (markH = GameCanvas.sprites[29].getHeight()) >> 2;
            scrollStep = markH + gap;
            // Text starts right of the tick column, and its width leaves room for the scrollbar on
            // the right.
            int textX = 6 + GameCanvas.sprites[29].getWidth() + 3;
            int textWidthAvail = screenWidth - textX - 6 - GameCanvas.sprites[38].getWidth();
            
            int[] itemHeights = new int[10];
            String[] lines = new String[10];
            byte[] unsolvedWords = new byte[10];
            
            int totalHeight = 0;
            char prevChar = 0;
            
            // Builds each phrase's display text. Letters of solved words are kept and letters of
            // unsolved words become '_'. The word index is the number of spaces seen so far, so
            // isWordSolved is asked again after each space.
            for (byte row = 0; row < 10; row += 1) {
                lines[row] = "";
                byte spaces = 0;
                boolean wordOk = GameCanvas.isWordSolved(currentGroup, row, 0);
                // unsolvedWords counts the row's unsolved words, so 0 means fully solved and earns the
                // tick.
                unsolvedWords[row] = (byte)(wordOk ? 0 : 1);
                for (int ci = 0; ci < GameCanvas.phrases[currentGroup][row].length(); ci++) {
                    char ch;
                    if ((ch = GameCanvas.phrases[currentGroup][row].charAt(ci)) == ' ') {
                        spaces++;
                        wordOk = GameCanvas.isWordSolved(currentGroup, row, spaces);
                        unsolvedWords[row] += wordOk ? 0 : 1;
                        // Skip adding spaces after apostrophe or hyphen
                        if (prevChar != '\'' && prevChar != '-') {
                            lines[row] = new StringBuffer().append(lines[row]).append(ch).toString();
                        }
                    } else if (wordOk) {
                        lines[row] = new StringBuffer().append(lines[row]).append(ch).toString();
                    } else {
                        lines[row] = new StringBuffer().append(lines[row]).append('_').toString();
                    }
                    prevChar = ch;
                }
                byte[] lineBytes = GameCanvas.fonts[3].encode(lines[row]);
                int rowH;
                // A row is as tall as its wrapped lines, but at least as tall as the tick. Two
                // 16-pixel lines give 32, and one line with a 20-pixel tick gives 20.
                if ((rowH = GameCanvas.fonts[3].countLines(lineBytes, textWidthAvail) * lineHeight) < markH) {
                    rowH = markH;
                }
                itemHeights[row] = rowH;
                totalHeight += rowH + gap;
            }
            
            // The last row has no gap below it, so one gap comes off the total.
            int contentH = totalHeight - gap;
            // The list begins below the two title lines, the arrow icon and 6 pixels, and leaves
            // the same room at the bottom.
            int listTopY = (lineHeight << 1) + iconSize + 6;
            int viewH = screenHeight - listTopY - (lineHeight + iconSize + 6);
            int maxScroll = contentH - viewH;
            
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(117).toUpperCase(), halfWidth, lineHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, false);
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(118 + currentGroup), halfWidth, lineHeight + (lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER, false);
            GameCanvas.drawPanel(graphics, 3, listTopY - 3, screenWidth - 6, viewH + 6);
            
            GameCanvas.sprites[2].drawSprite(graphics, halfWidth, lineHeight << 1, 0, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.sprites[2].drawSprite(graphics, halfWidth, screenHeight - lineHeight, 1, Graphics.BOTTOM | Graphics.HCENTER);
            
            if (GameCanvas.isPointerIn(halfWidth - (iconSize >> 1), lineHeight << 1, halfWidth + (iconSize >> 1), (lineHeight << 1) + iconSize)) GameCanvas.touchKeys = 4;
            if (GameCanvas.isPointerIn(halfWidth - (iconSize >> 1), screenHeight - lineHeight - iconSize, halfWidth + (iconSize >> 1), screenHeight - lineHeight)) GameCanvas.touchKeys = 8;
            
            // Clamping to maxScroll first and to 0 second means content shorter than the view,
            // where maxScroll is negative, ends at offset 0.
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            
            int yPos = listTopY - scrollOffset;
            graphics.setClip(0, listTopY, screenWidth, viewH);
            
            for (byte row = 0; row < 10; row += 1) {
                int rowTop = yPos + (itemHeights[row] >> 1);
                graphics.setClip(0, listTopY, screenWidth, viewH);
                GameCanvas.fonts[3].drawWrapped(graphics, lines[row], textX, rowTop, textWidthAvail, Graphics.VCENTER | Graphics.LEFT);
                
                if (unsolvedWords[row] == 0) {
                    graphics.setClip(0, listTopY, screenWidth, viewH);
                    GameCanvas.sprites[29].drawSprite(graphics, 6, rowTop, 0, Graphics.VCENTER | Graphics.LEFT);
                }
                // A tap on a phrase inside the view opens its answer screen.
                if (GameCanvas.touchY >= listTopY && GameCanvas.touchY < listTopY + viewH && GameCanvas.isPointerIn(0, yPos, screenWidth, yPos + itemHeights[row])) {
                    // Opens the answer screen by setting currentMode directly. runAction is not
                    // called, so the lists and soft key labels stay as they are. inputDone starts
                    // true for a phrase already answered.
                    currentItem = row;
                    typedText = "";
                    inputDone = GameCanvas.phraseAnswered[currentGroup][row];
                    inputBoxWidth = screenWidth / 3;
                    inputBoxHeight = GameCanvas.fonts[3].getLineHeight() + 8;
                    currentMode = 23;
                }
                
                yPos += itemHeights[row] + gap;
                // A separator is drawn halfway into each gap, nine in all between the ten rows.
                if (row < 9) {
                    graphics.setClip(0, listTopY, screenWidth, viewH);
                    graphics.setColor(8947848);
                    graphics.drawLine(6, yPos - (gap >> 1), screenWidth - 6 - 12, yPos - (gap >> 1));
                }
            }
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int pct;
            // Same proportional scrollbar as the group list, driven by scrollOffset and maxScroll.
            if ((pct = viewH * 100 / contentH) < 100) {
                int trackX = screenWidth - 6 - GameCanvas.sprites[38].getWidth();
                int thumbH = viewH * pct / 100;
                int thumbY = listTopY + (viewH - thumbH) * scrollOffset / maxScroll;
                GameCanvas.sprites[38].drawSprite(graphics, trackX, thumbY, 0, 0);
                GameCanvas.sprites[40].drawSprite(graphics, trackX, thumbY + thumbH, 0, Graphics.BOTTOM);
                int stepH = GameCanvas.sprites[39].getHeight();
                int stepY = thumbY + stepH;
                graphics.setClip(0, stepY, screenWidth, thumbH - (stepH << 1));
                while (stepY < thumbY + thumbH - stepH) {
                    GameCanvas.sprites[39].drawSprite(graphics, trackX, stepY, 0, 0);
                    stepY += stepH;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            return;
            
        } else if (currentMode == 23) {
            // Splits the phrase into the solved text before the blank, the letters to guess, and
            // the text after. With word 1 unsolved, "RED APPLE" gives before "RED ", answer
            // "APPLE", blanks 5, blankPos 1 and an empty after.
            String before = "";
            String answer = "";
            String after = "";
            byte blanks = 0;
            int inBlank = 0;
            byte spaceCount = 0;
            byte blankPos = -1;
            boolean wordOk = GameCanvas.isWordSolved(currentGroup, currentItem, 0);
            for (int ci = 0; ci < GameCanvas.phrases[currentGroup][currentItem].length(); ci++) {
                char ch;
                if ((ch = GameCanvas.phrases[currentGroup][currentItem].charAt(ci)) == ' ') {
                    spaceCount++;
                    wordOk = GameCanvas.isWordSolved(currentGroup, currentItem, spaceCount);
                    // After a blank has begun, the following spaces and solved letters go to
                    // after. When several words are unsolved, their letters join into one answer
                    // and blankPos ends at the last of those words.
                    if (inBlank != 0) {
                        after = new StringBuffer().append(after).append(ch).toString();
                    } else {
                        before = new StringBuffer().append(before).append(ch).toString();
                    }
                } else if (wordOk) {
                    if (inBlank != 0) {
                        after = new StringBuffer().append(after).append(ch).toString();
                    } else {
                        before = new StringBuffer().append(before).append(ch).toString();
                    }
                } else {
                    inBlank = 1;
                    blankPos = spaceCount;
                    answer = new StringBuffer().append(answer).append(ch).toString();
                    blanks++;
                }
            }
            
            int boxSize;
            int gap = (boxSize = GameCanvas.fonts[3].getLineHeight()) >> 3;
            int beforeW;
            // Total width of the row. before 40 pixels, five boxes of 16 + 2 minus the final gap
            // (88), and an empty after make 128, so on a 240-pixel screen the row starts at 56.
            int totalW = (beforeW = GameCanvas.fonts[3].stringWidth(before)) + (boxSize + gap) * blanks - gap + GameCanvas.fonts[3].stringWidth(after);
            int baseY = screenHeight >> 2;
            GameCanvas.fonts[3].drawString(graphics, before, (screenWidth - totalW) >> 1, baseY, Graphics.VCENTER | Graphics.LEFT, false);
            int boxX = ((screenWidth - totalW) >> 1) + beforeW;
            int boxY = baseY - (boxSize >> 1);
            
            // Each box is filled black with its typed letter inside. The box at index
            // typedText.length() also gets a white inner square, marking the next one to fill.
            for (int bi = 0; bi < blanks; bi++) {
                graphics.setColor(0, 0, 0);
                graphics.fillRoundRect(boxX, boxY, boxSize, boxSize, boxSize >> 2, boxSize >> 2);
                if (bi < typedText.length()) {
                    GameCanvas.fonts[3].drawString(graphics, new StringBuffer().append(typedText.charAt(bi)).toString(), boxX + (boxSize >> 1), boxY + (boxSize >> 1), Graphics.HCENTER | Graphics.VCENTER, false);
                }
                if (bi == typedText.length()) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRoundRect(boxX + 2, boxY + 2, boxSize - 4, boxSize - 4, boxSize >> 2, boxSize >> 2);
                }
                boxX += boxSize + gap;
            }
            
            GameCanvas.fonts[3].drawString(graphics, after, boxX - gap, baseY, Graphics.VCENTER | Graphics.LEFT, false);
            
            // The keyboard is shown only while boxes remain. A selectedLetter above 0 is appended
            // to typedText.
            if (typedText.length() < blanks) {
                GameCanvas.drawKeyboard(graphics, screenHeight >> 1);
                if (GameCanvas.selectedLetter > 0 && typedText.length() < blanks) {
                    typedText = new StringBuffer().append(typedText).append(GameCanvas.selectedLetter).toString();
                }
            }
            
            int inputX = (screenWidth >> 1) - (inputBoxWidth >> 1);
            // Delete button at three eighths of the height. It is shown while unanswered, and a
            // tap removes the last typed letter.
            if (!inputDone) {
                graphics.setColor(0xFF);
                int inputY = ((screenHeight * 3) >> 3) - (inputBoxHeight >> 1);
                graphics.fillRect(inputX, inputY, inputBoxWidth, inputBoxHeight);
                GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(16), screenWidth >> 1, (screenHeight * 3) >> 3, Graphics.HCENTER | Graphics.VCENTER, false);
                if (GameCanvas.isPointerIn(inputX, inputY, inputX + inputBoxWidth, inputY + inputBoxHeight)) {
                    if (typedText.length() > 0) {
                        typedText = typedText.substring(0, typedText.length() - 1);
                    }
                }
            }
            
            // blankPos stays -1 when the phrase has no unsolved word, and text 82 is shown
            // instead.
            if (blankPos == -1) {
                GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(82), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER, false);
            }
            
            // With every box filled, an answered phrase shows text 127. Otherwise a submit button
            // appears. Submitting marks the phrase answered whether or not it matches, so it can
            // be submitted once. Only an exact match marks word blankPos solved and raises
            // currentCount. saveQuiz then stores the result.
            if (typedText.length() == blanks) {
                if (inputDone) {
                    GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(127), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER, false);
                } else {
                    graphics.setColor(0xFF);
                    int boxTop = halfHeight;
                    graphics.fillRect(inputX, boxTop, inputBoxWidth, inputBoxHeight);
                    GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(125).toUpperCase(), screenWidth >> 1, boxTop + (inputBoxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER, false);
                    if (GameCanvas.isPointerIn(inputX, boxTop, inputX + inputBoxWidth, boxTop + inputBoxHeight)) {
                        inputDone = true;
                        GameCanvas.phraseAnswered[currentGroup][currentItem] = true;
                        if (typedText.equals(answer)) {
                            GameCanvas.markWordSolved(currentGroup, currentItem, blankPos);
                            currentCount++;
                        }
                        GameCanvas.saveQuiz();
                    }
                }
            }
            return;

        } else if (currentMode == 18) {
            // Shop. Five item rows with name and price sit on the left, and a column of five
            // purchase slots sits on the right; focusMode decides which side carries the frame.
            int lineH = GameCanvas.fonts[3].getLineHeight();
            int cellH = GameCanvas.sprites[8].getHeight();
            int barH = GameCanvas.sprites[9].getHeight();
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(198).toUpperCase(), halfWidth, 0, Graphics.TOP | Graphics.HCENTER, false);
            GameCanvas.fonts[3].drawString(graphics, new StringBuffer().append(GameCanvas.coins).toString(), halfWidth, lineH, Graphics.TOP | Graphics.HCENTER, false);
            // The coin icon is right-anchored at the left edge of the centred coin count, so it
            // sits just before the number.
            GameCanvas.sprites[44].drawIcon(graphics, halfWidth - (GameCanvas.fonts[3].stringWidth(new StringBuffer().append(GameCanvas.coins).toString()) >> 1), lineH + (lineH >> 1), Graphics.VCENTER | Graphics.RIGHT);
            int gapH;
            // rest is the height below three lines, and the gap spreads five cells over four
            // spaces. With a 320-pixel screen, 16-pixel lines and 40-pixel cells: rest 272 and
            // gapH 18.
            int rest = screenHeight - lineH * 3;
            gapH = (rest - 5 * cellH) >> 2;
            int rowY = lineH << 1;
            for (int r = 0; r < 5; r++) {
                GameCanvas.sprites[8].drawSprite(graphics, 5, rowY, r, 0);
                GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(129 + r), 10 + cellH + 3, rowY + (cellH >> 2), Graphics.VCENTER | Graphics.LEFT, false);
                GameCanvas.fonts[3].drawString(graphics, new StringBuffer().append(GameCanvas.itemPrices[r]).toString(), 10 + cellH + 3 + GameCanvas.sprites[44].getWidth(), rowY + (cellH * 3 >> 2), Graphics.VCENTER | Graphics.LEFT, false);
                GameCanvas.sprites[44].drawIcon(graphics, 10 + cellH + 3, rowY + (cellH * 3 >> 2), Graphics.VCENTER);
                if (focusMode == 0 && cursorIndex == r) {
                    drawFrame(graphics, 0, rowY - 5, cellH + 10, cellH + 10);
                }
                // Tapping the framed item calls pressSelect, which buys it. Tapping another item
                // moves focus and cursor there.
                if (GameCanvas.isPointerIn(5, rowY, 5 + cellH, rowY + cellH)) {
                    if (r == cursorIndex && focusMode == 0) {
                        game.pressSelect(false);
                    } else {
                        focusMode = 0;
                        cursorIndex = r;
                    }
                }
                rowY += cellH + gapH;
            }
            
            // Each slot cell is barH + 10 pixels high, with 3 pixels of panel border around the
            // column. The column is centred in rest below two lines.
            int panelW = barH + 10 + 6;
            int panelH = (barH + 10) * 5 + 6;
            int panelX = screenWidth - panelW - 3;
            int panelY = (lineH << 1) + ((rest - panelH) >> 1);
            GameCanvas.drawPanel(graphics, panelX, panelY, panelW, panelH);
            int barY = panelY + 3;
            for (int bar = 0; bar < 5; bar++) {
                // Only filled slots are drawn, framed and tappable. Tapping the framed slot sells
                // its item through pressSelect.
                if (GameCanvas.slotItems[bar] >= 0) {
                    GameCanvas.sprites[9].drawSprite(graphics, panelX + 3 + 5, barY + 5, GameCanvas.slotItems[bar], 0);
                    if (focusMode == 1 && cursorSlot == bar) {
                        drawFrame(graphics, panelX + 3, barY, barH + 10, barH + 10);
                    }
                    if (GameCanvas.isPointerIn(panelX + 3, barY, panelX + 3 + 10 + barH, barY + 10 + barH)) {
                        if (bar == cursorSlot && focusMode == 1) {
                            game.pressSelect(false);
                        } else {
                            focusMode = 1;
                            cursorSlot = bar;
                        }
                    }
                }
                barY += barH + 10;
            }
            return;

        } else if (currentMode == 24) {
            // Achievements. One page out of 23 shows its title, a progress bar toward the target
            // of the selected level, five level dots and a sixth wide marker, with totals at the
            // bottom.
            int lineH = GameCanvas.fonts[3].getLineHeight();
            int wideW = GameCanvas.sprites[30].getWidth();
            int wideH = GameCanvas.sprites[30].getHeight();
            int smallW = GameCanvas.sprites[31].getWidth();
            int smallH = GameCanvas.sprites[31].getHeight();
            int arrowSize = GameCanvas.sprites[2].getHeight();
            
            int panelY = lineH;
            int panelH = screenHeight - panelY - (lineH + wideH);
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(124).toUpperCase(), screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER, false);
            
            GameCanvas.drawPanel(graphics, 3, panelY, screenWidth - 6, panelH);
            
            // After a page change, the selected marker jumps to the page's level, capped at 5
            // because level 6 is shown by the wide marker at index 5.
            if (needsRedraw) {
                selectedSlot = GameCanvas.awardLevels[selectedPage];
                if (selectedSlot == 6) {
                    selectedSlot = 5;
                }
                needsRedraw = false;
            }
            
            // Counts pages at level 6 and sums all levels. These feed the two bottom bars, out of
            // 23 and out of 138, which is 23 × 6.
            int totalScore = 0;
            int sixes = 0;
            for (byte idx = 0; idx < 23; idx++) {
                totalScore += GameCanvas.awardLevels[idx];
                if (GameCanvas.awardLevels[idx] == 6) {
                    sixes++;
                }
            }
            drawProgressBar(graphics, screenWidth - (wideW >> 1) - (GameCanvas.sprites[36].getWidth() >> 1) - 3, screenHeight - lineH - (wideH >> 2), sixes, 23, 3);
            GameCanvas.sprites[30].drawSprite(graphics, screenWidth - 3, screenHeight - lineH - (wideH >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
            drawProgressBar(graphics, 3 + (smallW >> 1) + (GameCanvas.sprites[36].getWidth() >> 1), screenHeight - lineH - (wideH >> 2) * 3, totalScore, 138, 3);
            GameCanvas.sprites[31].drawSprite(graphics, 3, screenHeight - lineH - (wideH >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
            
            int topArrowY = panelY + 3;
            GameCanvas.sprites[2].drawSprite(graphics, halfWidth, topArrowY, 0, Graphics.TOP | Graphics.HCENTER);
            if (GameCanvas.isPointerIn(halfWidth - (arrowSize >> 1), topArrowY, halfWidth + (arrowSize >> 1), topArrowY + arrowSize)) GameCanvas.touchKeys = 4;
            int titleY = topArrowY + (arrowSize + lineH);
            GameCanvas.fonts[3].drawWrapped(graphics, GameCanvas.getText(137 + selectedPage).toUpperCase(), halfWidth, titleY, screenWidth - 12, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            
            int bottomArrowY = titleY + lineH;
            GameCanvas.sprites[2].drawSprite(graphics, halfWidth, bottomArrowY, 1, Graphics.TOP | Graphics.HCENTER);
            if (GameCanvas.isPointerIn(halfWidth - (arrowSize >> 1), bottomArrowY, halfWidth + (arrowSize >> 1), bottomArrowY + arrowSize)) GameCanvas.touchKeys = 8;
            int afterArrow = bottomArrowY + arrowSize;
            // As on the splash screen, the shift halves the whole leftover height, so the label is
            // centred in what remains below the arrows.
            int valueY = afterArrow + (panelH - (afterArrow - panelY) - ((lineH << 1) + GameCanvas.sprites[36].getHeight() + 3 + wideH) >> 1) + lineH;
            
            // The text must contain '%'. It is replaced by the target of the selected level, so "X
            // % Y" with target 50 becomes "X 50 Y".
            int indexOf = GameCanvas.getText(160 + selectedPage).indexOf('%');
            String label = new StringBuffer().append(GameCanvas.getText(160 + selectedPage).substring(0, indexOf)).append(LookupTables.awardTargets[selectedPage][selectedSlot]).append(GameCanvas.getText(160 + selectedPage).substring(indexOf + 1)).toString();
            // Tighter spacing applies only to this label. Resetting it to 0 keeps later text
            // normal.
            GameCanvas.fonts[3].setCharSpacing(-9);
            GameCanvas.fonts[3].drawWrapped(graphics, label, halfWidth, valueY, screenWidth - 12, Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.fonts[3].setCharSpacing(0);
            
            
            int barY = valueY + lineH;
            // Progress is capped at the target, so the bar never overfills.
            int shown = GameCanvas.achievementProgress[selectedPage] < LookupTables.awardTargets[selectedPage][selectedSlot] ? GameCanvas.achievementProgress[selectedPage] : LookupTables.awardTargets[selectedPage][selectedSlot];
            drawClippedBar(graphics, halfWidth, barY + (GameCanvas.sprites[36].getHeight() >> 1), shown, LookupTables.awardTargets[selectedPage][selectedSlot], 3);
            int dotsY = barY + (GameCanvas.sprites[36].getHeight() + 3);
            // The shift binds after the subtraction, so the row of five small dots plus the wide
            // marker is centred. A 240-pixel screen with smallW 20 and wideW 30 gives (240 - 145)
            // >> 1 = 47.
            int dotsX = screenWidth - (((smallW + 3) * 5) + wideW) >> 1;
            for (int dot = 0; dot < 5; dot++) {
                // Dots below the page's level use the earned sprite 31 and the rest use sprite 33.
                // The dot at selectedSlot is framed.
                if (dot < GameCanvas.awardLevels[selectedPage]) {
                    GameCanvas.sprites[31].drawSprite(graphics, dotsX + dot * (smallW + 3), dotsY, 0, 0);
                    if (dot == selectedSlot) {
                        drawFrame(graphics, dotsX + dot * (smallW + 3) - 2, dotsY - 2, smallW + 4, smallH + 4);
                    }
                } else {
                    GameCanvas.sprites[33].drawSprite(graphics, dotsX + dot * (smallW + 3), dotsY, 0, 0);
                    if (dot == selectedSlot) {
                        drawFrame(graphics, dotsX + dot * (smallW + 3) - 2, dotsY - 2, smallW + 4, smallH + 4);
                    }
                }
            }
            if (GameCanvas.awardLevels[selectedPage] == 6) {
                GameCanvas.sprites[30].drawSprite(graphics, dotsX + 5 * (smallW + 3), dotsY, 0, 0);
                if (5 == selectedSlot) {
                    drawFrame(graphics, dotsX + 5 * (smallW + 3) - 2, dotsY - 2, wideW + 4, wideH + 4);
                }
            } else {
                GameCanvas.sprites[32].drawSprite(graphics, dotsX + 5 * (smallW + 3), dotsY, 0, 0);
                if (5 == selectedSlot) {
                    drawFrame(graphics, dotsX + 5 * (smallW + 3) - 2, dotsY - 2, wideW + 4, wideH + 4);
                }
            }
            
            // Side arrows use frames 2 and 3. Taps set touchKeys 1 or 2, which update reads to
            // move selectedSlot.
            GameCanvas.sprites[2].drawSprite(graphics, dotsX, dotsY + (wideH >> 1), 2, Graphics.VCENTER | Graphics.RIGHT);
            GameCanvas.sprites[2].drawSprite(graphics, screenWidth - dotsX, dotsY + (wideH >> 1), 3, Graphics.VCENTER | Graphics.LEFT);
            if (GameCanvas.isPointerIn(dotsX - arrowSize, dotsY + (wideH >> 1) - (arrowSize >> 1), dotsX, dotsY + (wideH >> 1) + (arrowSize >> 1))) GameCanvas.touchKeys = 1;
            if (GameCanvas.isPointerIn(screenWidth - dotsX, dotsY + (wideH >> 1) - (arrowSize >> 1), screenWidth - dotsX + arrowSize, dotsY + (wideH >> 1) + (arrowSize >> 1))) GameCanvas.touchKeys = 2;
            return;
        }

        int pad = itemPadding;
        // Menu opened during play, not paged. It shows the title, the current score, and the rows
        // centred vertically with sprite 24 behind the selected one.
        if (isInGame && !isPaged) {
            int rowH;
            int listH = (rowH = GameCanvas.sprites[24].getHeight()) * itemCount;
            int startY = (screenHeight - listH) >> 1;
            GameCanvas.fonts[3].drawString(graphics, GameCanvas.getText(13), halfWidth, 0, Graphics.TOP | Graphics.HCENTER, false);
            GameCanvas.fonts[3].drawString(graphics, new StringBuffer().append("(").append(WordSearchGame.score).append(" ").append(GameCanvas.getText(134)).append(")").toString(), halfWidth, GameCanvas.fonts[3].getLineHeight(), Graphics.TOP | Graphics.HCENTER, false);
            for (int idx = 0; idx < itemCount; idx++) {
                byte[] row = (byte[])itemTexts.elementAt(idx);
                if (idx == selectedRow) {
                    GameCanvas.sprites[24].drawSprite(graphics, halfWidth, startY, 0, Graphics.TOP | Graphics.HCENTER);
                }
                drawText(graphics, 3, row, halfWidth, startY + (rowH >> 1), Graphics.HCENTER | Graphics.VCENTER);
                if (selectedRow >= 0) {
                    int halfCursorW = GameCanvas.sprites[24].getWidth() >> 1;
                    if (GameCanvas.isPointerIn(halfWidth - halfCursorW, startY, halfWidth + halfCursorW, startY + GameCanvas.sprites[24].getHeight())) {
                        // A touch on the selected row while touchDown calls pressSelect. A touch
                        // on any other row only moves the selection.
                        if (idx == selectedRow && GameCanvas.touchDown) {
                            game.pressSelect(false);
                        } else {
                            selectedRow = idx;
                        }
                    }
                }
                startY += rowH;
            }
            return;
        }
        int showIcon;
        // The logo shows on scrollable screens, and also while blinkTimer runs after leaving one.
        // It is never drawn during play.
        if ((showIcon = !isScrollable && (!wasScrollable || blinkTimer <= 0) ? 0 : 1) != 0 && !isInGame) {
            int iconY = topY;
            if (GameCanvas.sprites[1] != null) {
                GameCanvas.sprites[1].drawSprite(graphics, halfWidth, iconY, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (currentMode != 15 && currentMode != 20 && GameCanvas.demoVersion && pictureData != null) {
                GameCanvas.fonts[3].drawBytes(graphics, pictureData, halfWidth, iconY + iconHeight + 1, Graphics.VCENTER | Graphics.LEFT, null, 0, 0);
            }
        }
        int baseY;
        // These screens start their text at a tenth of the height, the same anchor runAction uses
        // for them.
        if (currentMode == 9 || currentMode == 10 || currentMode == 11 || currentMode == 19 || currentMode == 25 || currentMode == 5) {
            baseY = screenHeight / 10;
        } else {
            baseY = listTop + pad;
        }
        int xPos = 50;
        if (currentMode == 4) xPos = 34;
        if (!isPaged) {
            int rowH;
            // Rows are sprite 24 tall and centred in the space below the logo band. When they do
            // not fit, rows shrink: available 200 for 5 rows of 48 (240) gives rows of 40.
            int listH = (rowH = GameCanvas.sprites[24].getHeight()) * itemCount;
            int listBottomY;
            int listTopY;
            if (showIcon != 0) {
                // With the logo shown, the list runs between the logo height and the same height
                // above the bottom.
                listBottomY = screenHeight - GameCanvas.sprites[1].getHeight() - topY;
                listTopY = GameCanvas.sprites[1].getHeight() + topY;
            } else {
                listBottomY = screenHeight;
                listTopY = 0;
            }
            int avail = listBottomY - GameCanvas.fonts[3].getLineHeight();
            if (listH > avail) {
                listH = (rowH = avail / itemCount) * itemCount;
            }
            int rowTopY = listTopY + ((avail - listH) >> 1);
            for (int idx = 0; idx < itemCount; idx++) {
                byte[] row = (byte[])itemTexts.elementAt(idx);
                if (idx == selectedRow) {
                    GameCanvas.sprites[24].drawSprite(graphics, halfWidth, rowTopY, 0, Graphics.TOP | Graphics.HCENTER);
                }
                drawText(graphics, 3, row, halfWidth, rowTopY + (rowH >> 1), Graphics.HCENTER | Graphics.VCENTER);
                if (selectedRow >= 0) {
                    int halfCursorW = GameCanvas.sprites[24].getWidth() >> 1;
                    if (GameCanvas.isPointerIn(halfWidth - halfCursorW, rowTopY, halfWidth + halfCursorW, rowTopY + GameCanvas.sprites[24].getHeight())) {
                        if (idx == selectedRow && GameCanvas.touchDown) {
                            game.pressSelect(false);
                        } else {
                            selectedRow = idx;
                        }
                    }
                }
                rowTopY += rowH;
            }
        } else {
            xPos = halfWidth;
            // Only the window from firstVisibleRow is drawn, centred, moving down by rowStep per
            // line.
            for (int row = firstVisibleRow; row < firstVisibleRow + visibleRows && row < itemCount; row++) {
                byte[] line = (byte[])itemTexts.elementAt(row);
                if (currentMode == 9 && row < 15) {
                    for (int ci = 0; ci < line.length; ci++) {
                        if (line[ci] == 49) { // '1'
                            line[ci] = 56; // '8'
                            line[ci + 1] = 32;
                            break;
                        }
                    }
                }
                drawText(graphics, 0, line, xPos, baseY, Graphics.TOP | Graphics.HCENTER);
                baseY += rowStep;
            }
        }
        // Arrows are drawn for paged screens that reserved them, and are hidden while blinkTimer
        // runs. Inside this block isPaged is true, so the paged branches decide canUp, canDown and
        // arrowX.
        if (hasPageArrows && blinkTimer == 0 && isPaged) {
            int canUp = isPaged ? (firstVisibleRow > 0 ? 1 : 0) : (selectedRow > 0 || wrapAround ? 1 : 0);
            int canDown = isPaged ? (firstVisibleRow + visibleRows < itemCount ? 1 : 0) : (selectedRow < itemCount - 1 || wrapAround ? 1 : 0);
            if (isHorizontal) {
                if (swipeDirection == 0) {
                    int midY = listTop + listBottom >> 1;
                    if (canUp != 0) {
                        GameCanvas.sprites[2].drawSprite(graphics, xPos, midY, 2, Graphics.TOP | Graphics.HCENTER);
                        hitTestZone(xPos, midY, 1);
                    }
                    if (canDown != 0) {
                        GameCanvas.sprites[2].drawSprite(graphics, xPos, midY, 3, Graphics.TOP | Graphics.HCENTER);
                        hitTestZone(xPos, midY, 2);
                    }
                }
                return;
            }
            int arrowX = 50 + (GameCanvas.sprites[3].getWidth() >> 1);
            int arrowDx = -10;
            if (isPaged) {
                arrowX = screenWidth >> 1;
                arrowDx = 0;
            } else if (currentMode == 4) {
                arrowX -= 16;
            }
            // During a bounce, frames 2 and 3 are used; at rest, frames 0 and 1. The offset for
            // the phase moves the arrow away from the text.
            if (canUp != 0) {
                if (upArrowPhase > 0) {
                    GameCanvas.sprites[2].drawSprite(graphics, arrowX + arrowDx, listTop - (itemPadding >> 1) - arrowOffsets[upArrowPhase], 2, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.sprites[2].drawSprite(graphics, arrowX + arrowDx, listTop - (itemPadding >> 1) - arrowOffsets[upArrowPhase], 0, Graphics.TOP | Graphics.HCENTER);
                }
                // The touch box stays at the rest position while the arrow bounces. A tap sets
                // zone 4 or 8, which update reads as back or forward.
                hitTestZone(arrowX, listTop - (itemPadding >> 1), 4);
            }
            if (canDown != 0) {
                if (downArrowPhase > 0) {
                    GameCanvas.sprites[2].drawSprite(graphics, arrowX + arrowDx, listBottom + (itemPadding >> 1) + arrowOffsets[downArrowPhase], 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.sprites[2].drawSprite(graphics, arrowX + arrowDx, listBottom + (itemPadding >> 1) + arrowOffsets[downArrowPhase], 1, Graphics.TOP | Graphics.HCENTER);
                }
                hitTestZone(arrowX, listBottom + (itemPadding >> 1), 8);
            }
            // Each drawn frame advances a bounce by one phase. After phase 5 it returns to 0, so a
            // bounce lasts five frames.
            if (upArrowPhase > 0) {
                upArrowPhase++;
                if (upArrowPhase >= arrowOffsets.length) {
                    upArrowPhase = 0;
                }
            }
            if (downArrowPhase > 0) {
                downArrowPhase++;
                if (downArrowPhase >= arrowOffsets.length) {
                    downArrowPhase = 0;
                }
            }
        }
    }
    
    /**
     * Box of 2 × bulletWidth by 2 × itemPadding around (x, y). A touch inside sets touchKeys to
     * zone for the next update.
     */
    private static void hitTestZone(int x, int y, int zone) {
        if (GameCanvas.isPointerIn(x - bulletWidth, y - itemPadding, x + bulletWidth, y + itemPadding)) {
            GameCanvas.touchKeys = zone;
        }
    }

    /**
     * Draws background sprite 35 centred at (x, y), then fill sprite 36 clipped to a share of its
     * width, then "value / max" on top. A 100-pixel bar with 7 of 23 fills 30 pixels. The clip is
     * reset to the full screen afterwards.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int value, int max, int font) {
        int w = GameCanvas.sprites[35].getWidth();
        int h = GameCanvas.sprites[35].getHeight();
        int x0 = x - (w >> 1);
        int y0 = y - (h >> 1);
        GameCanvas.sprites[35].drawSprite(graphics, x0, y0, 0, Graphics.TOP | Graphics.LEFT);
        if (value > 0) {
            graphics.setClip(x0, 0, (w * value) / max, screenHeight);
            GameCanvas.sprites[36].drawSprite(graphics, x0, y0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        GameCanvas.fonts[font].drawString(graphics, new StringBuffer().append(value).append(" / ").append(max).toString(), x, y, Graphics.HCENTER | Graphics.VCENTER, false);
    }

    /**
     * Same bar with background sprite 37. It saves the current clip and intersects it with
     * clipRect instead of replacing it, then restores the saved clip, so it works inside the
     * scrolled, clipped group list.
     */
    private static void drawClippedBar(Graphics graphics, int x, int y, int value, int max, int font) {
        int w = GameCanvas.sprites[35].getWidth();
        int h = GameCanvas.sprites[35].getHeight();
        int x0 = x - (w >> 1);
        int y0 = y - (h >> 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        GameCanvas.sprites[37].drawSprite(graphics, x0, y0, 0, Graphics.TOP | Graphics.LEFT);
        if (value > 0) {
            graphics.clipRect(x0, 0, (w * value) / max, screenHeight);
            GameCanvas.sprites[36].drawSprite(graphics, x0, y0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        GameCanvas.fonts[font].drawString(graphics, new StringBuffer().append(value).append(" / ").append(max).toString(), x, y, Graphics.HCENTER | Graphics.VCENTER, false);
    }

    /**
     * Draws the four corner frames of sprite 45, each anchored to its corner of the rectangle. The
     * sides between the corners are left undrawn.
     */
    static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        GameCanvas.sprites[45].drawSprite(graphics, x, y, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.sprites[45].drawSprite(graphics, x + w, y, 1, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.sprites[45].drawSprite(graphics, x, y + h, 2, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.sprites[45].drawSprite(graphics, x + w, y + h, 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void drawText(Graphics graphics, int font, byte[] text, int x, int y, int anchor) {
        GameCanvas.fonts[font].drawBytes(graphics, text, x, y, anchor, null, 0, 0);
    }

    /**
     * Wraps text into encoded lines appended to items. Spaces are soft breaks. Control characters
     * and '|' force a break. A word wider than maxWidth is kept whole on its own line. Output goes
     * through the static sharedItems and sharedFont.
     */
    private static void wrapText(String text, int maxWidth, Vector items, int font) {
        // Held in statics because addWrappedLine reads them. Each call overwrites them for any
        // later one.
        sharedItems = items;
        sharedFont = font;
        int start = 0;
        int lineEnd = 0;
        int pos = 0;
        int pendingBreak = 0;
        while (pos < text.length()) {
            char ch;
            // A space at the start of a line only moves start past it, which drops leading spaces.
            // Control characters and '|' set pendingBreak.
            if ((ch = text.charAt(pos)) <= ' ' || ch == '|') {
                if (ch >= ' ' && ch != '|') {
                    if (pos == start) {
                        pos++;
                        lineEnd = pos;
                        start = pos;
                        continue;
                    }
                } else {
                    pendingBreak = 1;
                }
                int breakPos = pos;
                int w = measureWidth(font, text, start, pos);
                // start == lineEnd means no space has been recorded since start. In that case the
                // whole run up to pos is emitted. Otherwise the text up to the last recorded space
                // is emitted, and measuring repeats from there.
                while (w > maxWidth) {
                    if (start == lineEnd) {
                        lineEnd = pos;
                    }
                    addWrappedLine(text, start, lineEnd);
                    start = lineEnd;
                    if (text.charAt(start) == ' ') {
                        start++;
                    }
                    lineEnd = pos;
                    if (pos > start) {
                        w = measureWidth(font, text, start, pos);
                    } else {
                        w = 0;
                    }
                    if (w == 0) {
                        pendingBreak = 0;
                    }
                }
                lineEnd = breakPos;
                // A forced break emits start..pos and resumes after the break character. "A|B"
                // gives "A" and "B".
                if (pendingBreak != 0) {
                    addWrappedLine(text, start, pos);
                    lineEnd = pos + 1;
                    start = pos + 1;
                    pendingBreak = 0;
                }
            }
            pos++;
        }
        // Tail: if the remainder overflows and a space was recorded, the part before it is emitted
        // first. With room for "AB" only, "AB CD" yields "AB" and then "CD".
        if (pos > start) {
            int w;
            if ((w = measureWidth(font, text, start, pos)) > maxWidth && start < lineEnd) {
                addWrappedLine(text, start, lineEnd);
                start = lineEnd + 1;
            }
            if (start < pos) {
                addWrappedLine(text, start, pos);
            }
        }
    }

    private static int measureWidth(int font, String text, int start, int end) {
        return GameCanvas.fonts[font].stringWidth(text.substring(start, end));
    }

    /**
     * Trims the piece, so spaces left at either end disappear, then encodes it with sharedFont
     * into sharedItems.
     */
    private static void addWrappedLine(String text, int start, int end) {
        String piece = text.substring(start, end);
        sharedItems.addElement(GameCanvas.fonts[sharedFont].encode(piece.trim()));
    }
    /**
     * Pixel scroll of the phrase list. update changes it in steps of scrollStep, and paint clamps
     * it to the content.
     */
    static int scrollOffset=0;
    
    /**
     * Group and solved count published by the group list when a row is selected. The phrase list
     * and answer screen read currentGroup, and a correct answer adds 1 to currentCount.
     */
    static byte currentGroup;
    static byte currentCount;
    /**
     * Achievement page shown, 0 to 22.
     */
    static int selectedPage=0;
    /**
     * Selected level marker on the achievement page, 0 to 5.
     */
    static int selectedSlot = 0;
    /**
     * When true, the next achievement paint moves selectedSlot to the page's level and clears the
     * flag.
     */
    static boolean needsRedraw = true;
    /**
     * Shop focus: 0 for the item list, 1 for the purchase slots. cursorIndex and cursorSlot are
     * the two cursors, each from 0 to 4.
     */
    static int focusMode = 0;
    static int cursorIndex = 0;
    static int cursorSlot = 0;
    /**
     * Remembered row of the group list (screen 21), saved on select and restored when the screen
     * is rebuilt.
     */
    static int savedRow = 0;
    /**
     * Size of the delete and submit buttons, set when a phrase is opened: a third of the screen
     * wide and a text line plus 8 high.
     */
    static int inputBoxWidth;
    static int inputBoxHeight;
    /**
     * Phrase row opened on the answer screen.
     */
    static byte currentItem;
    /**
     * Pixel scroll of the group list, kept so the selected row stays in view.
     */
    static int groupScroll;
    /**
     * Scroll step of the phrase list. paint sets it to the tick height plus the gap.
     */
    static int scrollStep = 0;
    /**
     * Letters typed so far on the answer screen, one per box. It is cleared when a phrase is
     * opened.
     */
    static String typedText;
    /**
     * True once the phrase has been answered. It hides the delete and submit buttons.
     */
    static boolean inputDone;
    /**
     * Output vector and font index for the current wrapText call, read by addWrappedLine.
     */
    static Vector sharedItems;
    static int sharedFont;


}
