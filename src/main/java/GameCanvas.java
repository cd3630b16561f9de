/*
 * Runs the whole game as one static state machine. Each update first moves the input gathered
 * since the last one into keyState and touchDown, then acts on state: loading, menus, the round, a
 * link, or the results and award screens. render switches on the same state. Loading is spread
 * over frames: texts, saved progress, fonts and phrase tables on the first pass, then one sprite
 * per call until none is pending, which builds the menu and the game and opens the main menu.
 * setScreen carries the side effects of each state change, and progress is kept in three records
 * written and read back as fixed sequences.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game: input latched once per update, the state machine (loading, menus, the round,
 * results, awards, links and exit), drawing helpers, texts, sound and the progress kept in the
 * record store. Everything is static; the one instance is what BoxALCanvas drives.
 */
final class GameCanvas extends GameBase {

    /**
     * Sprite slots; a null slot is not loaded yet, which render and drawSoftKeys check before
     * drawing from it.
     */
    static ImageCache[] sprites = new ImageCache[46];
    /**
     * fonts[3] is the text font used for labels, results and feats; while it is null, loading has
     * not reached the fonts.
     */
    static Button[] fonts = new Button[4];
    static MenuScreen menu;

    // Input. keyState holds the key bits of this update; pendingKeys gathers them in between.
    static int keyState;
    /**
     * onKey and soft-key taps OR bits in here between updates; update copies it to keyState and
     * clears it, so each press is seen by one update.
     */
    static int pendingKeys;
    static int touchKeys;
    static boolean touchDown;
    /**
     * Set by a press that misses the soft-key labels; update turns it into touchDown for that
     * update and the render after it.
     */
    static boolean tapPending;
    /**
     * Set during render by drawKeyboard when a tile is tapped, read by the round in the next
     * update, then reset to 0 at the end of that update.
     */
    static char selectedLetter;
    static int hoveredLetter = -1;
    static int pressCount;

    // States: 0 loading, 1 exit, 2 menu, 5 game, 6 in-game menu, 7 link, 8 results,
    // 10 award reached, 11 leave the demo.
    static int state;
    /**
     * Clock when the in-game menu opened; returning to state 5 adds the time since then to
     * pausedTime.
     */
    static long menuOpenTime;
    static int stage;
    static int gameType;
    static boolean inProgress;
    static int tutorialTimer;
    static boolean loading;

    // Texts and languages.
    static boolean[] availableLanguages = {true};
    static byte currentLanguage;
    /**
     * The language index kept in record 1.
     */
    static int language;
    static String aboutText = "";
    static String versionName = "";

    // Sound: settings[0] sound, settings[2] vibration.
    static int[] settings = new int[3];
    static Player player;

    // Progress.
    static int coins;
    static int[] itemPrices = {2000, 3000, 3000, 4000, 5000};
    /**
     * Item in each of the five slots, -1 for an empty slot.
     */
    static int[] slotItems = {-1, -1, -1, -1, -1};
    /**
     * Best value recorded for each of the 23 stats; awardLevels holds how many of the six targets
     * each has reached, 0 to 6.
     */
    static int[] achievementProgress = new int[23];
    static int[] awardLevels = new int[23];
    /**
     * Set by recordStat when a level rises; celebrationPage is the stat that rose last, and the
     * results screen then runs menu action 50 on OK.
     */
    static boolean celebrationPending;
    static int celebrationPage;
    static boolean[] achievementPending = new boolean[5];
    static String achievementText = "";
    static int achievementIndex;
    static int featTimer;
    /**
     * The 60 lines of /phrases.txt as 6 groups of 10; wordCounts holds each phrase's word count
     * and solvedWords a bit per found word, bit w for word w.
     */
    static String[][] phrases = new String[6][10];
    static int[][] wordCounts = new int[6][10];
    static int[][] solvedWords = new int[6][10];
    static boolean[][] phraseAnswered = new boolean[6][10];
    static long playTime, sessionStart, idleTime;

    // Build: this is the demo; buying and the promo link come from /boxal.inf (lines 103, 200).
    static boolean demoVersion = true;
    static boolean buyEnabled;
    static boolean promoEnabled;
    static String promoText = "";

    // Pause hook and theme of /boxal.inf.
    static boolean vibeEnabled;
    static boolean suspended;
    static int[] themeColours = {0x2a1045, 0xffd24a, 0x1d4f91, 0xffffff};
    /**
     * primaryColour fills panels and secondaryColour outlines them and the board frame.
     */
    static int primaryColour = themeColours[0];
    static int secondaryColour = themeColours[1];

    final void update() {
        // Copy then clear, so a key that arrives after this point waits for the next update
        // instead of being seen twice.
        keyState = pendingKeys;
        pendingKeys = 0;
        touchDown = tapPending;
        tapPending = false;
        switch (state) {
            case 0:
                loadStep();
                break;
            case 2:
            case 6:
                menu.update();
                break;
            case 5:
                WordSearchGame.updateGame();
                break;
            case 7:
                try {
                    // The link is requested once and the state returns to the menu whether or not
                    // the request succeeded.
                    if (BoxALCanvas.exitUrl != null) {
                        BoxALMidlet.instance.platformRequest(BoxALCanvas.exitUrl);
                    }
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                setScreen(2);
                break;
            case 8:
            case 10:
                // 0x20610 is FIRE (0x10), left soft (0x200), right soft (0x400) and the '5' key,
                // which mapKey gives bit 12 + 5, that is 0x20000.
                if ((keyState & 0x20610) != 0 || touchDown) {
                    if (state == 8 && celebrationPending) {
                        menu.runAction(50);
                    } else {
                        setScreen(2);
                    }
                }
                break;
        }
        // A tapped letter is good for this one update only.
        selectedLetter = 0;
    }

    /** One loading step a frame, once the first paint has given the screen size. */
    private void loadStep() {
        // width stays 0 until the first paint lays out the screen, so nothing loads before the
        // size is known.
        if (width == 0) {
            return;
        }
        // This pass runs until fonts[3] exists; its return leaves sprite loading to later frames.
        if (fonts[3] == null) {
            loadProgress();
            setLanguage(language);
            ResourceLoader.initButtons(0);
            ResourceLoader.initButtons(1);
            WordSearchGame.wordList = readResource("/words.bin");
            String[] lines = splitLines(readResource("/phrases.txt"));
            for (int i = 0; i < 60; i++) {
                phrases[i / 10][i % 10] = lines[i];
                wordCounts[i / 10][i % 10] = splitWords(lines[i]).size();
            }
            aboutText = BoxALMidlet.instance.getAppProperty("MIDlet-Name");
            versionName = BoxALMidlet.instance.getAppProperty("MIDlet-Version");
            buyEnabled = BoxALMidlet.feature103Enabled;
            promoEnabled = BoxALCanvas.exitUrl != null;
            promoText = getText(23);
            // Marks the menu's sprites, which loadNextSprite then loads one per call.
            ResourceLoader.markWanted(MenuScreen.menuCodes, 0);
            return;
        }
        // false means no sprite is pending, so the menu and the game can be built and the main
        // menu page 1 opened.
        if (!ResourceLoader.loadNextSprite()) {
            menu = new MenuScreen(this);
            new WordSearchGame(this);
            state = 2;
            menu.open(1);
        }
    }

    final void render(Graphics g) {
        ResourceLoader.g = g;
        WordSearchGame.graphics = g;
        switch (state) {
            case 0:
                if (sprites[7] != null) {
                    // The share of menu sprites loaded, scaled to 0..256: with 10 codes and 4
                    // pending it passes 6 * 256 / 10 = 153.
                    ResourceLoader.drawProgress((MenuScreen.menuCodes.length - ResourceLoader.countPending()) * 256 / MenuScreen.menuCodes.length);
                } else if (fonts[0] != null) {
                    ResourceLoader.drawHud();
                }
                break;
            case 2:
            case 6:
                ResourceLoader.drawBackground();
                menu.paint(g);
                break;
            case 5:
                WordSearchGame.paintScreen();
                drawFeat(g);
                break;
            case 8:
                drawResults(g);
                break;
            case 10:
                drawAward(g);
                break;
        }
        // Clearing after the render limits a tap to one update and render pair.
        touchDown = false;
    }

    /** Shows each feat the round raised once, for 40 frames. */
    private static void drawFeat(Graphics g) {
        // A new feat is taken only when none is showing; setting featTimer ends the loop, so the
        // lowest pending feat goes first.
        for (int i = 0; i < 5 && featTimer == 0; i++) {
            if (achievementPending[i]) {
                achievementPending[i] = false;
                achievementIndex = i;
                featTimer = 40;
            }
        }
        if (featTimer > 0 && state == 5) {
            featTimer--;
            String text = getText(74 + achievementIndex);
            // Feat 0 shows its text alone; the others add achievementText after a space.
            if (achievementIndex > 0) {
                text = new StringBuffer().append(text).append(' ').append(achievementText).toString();
            }
            int lineHeight = fonts[3].getLineHeight();
            int boxWidth = fonts[3].stringWidth(text) + 20;
            // The box sits one line below the top, centred, 20 pixels wider than the text.
            drawFrame(g, centerX - (boxWidth >> 1), lineHeight + 8, boxWidth, lineHeight + 8);
            fonts[3].drawString(g, text, centerX, lineHeight + 12, Graphics.TOP | Graphics.HCENTER, false);
        }
    }

    private static void drawResults(Graphics g) {
        ResourceLoader.drawBackground();
        // The six values pair with texts 68 to 73 in the same order.
        String[] values = {String.valueOf(WordSearchGame.finalScore), String.valueOf(WordSearchGame.wordsFound), WordSearchGame.longestWord,
                new StringBuffer().append(WordSearchGame.bestWord).append(' ').append(WordSearchGame.bestScore).toString(),
                String.valueOf(WordSearchGame.timeBonus), String.valueOf(WordSearchGame.wordsPerMinute)};
        int lineHeight = fonts[3].getLineHeight() + 4;
        // Starting three rows above centerY centres the six rows on the screen.
        int top = centerY - lineHeight * 3;
        drawPanel(g, width / 8, top - 8, width * 3 / 4, lineHeight * 6 + 16);
        for (int i = 0; i < 6; i++) {
            fonts[3].drawString(g, getText(68 + i), width / 8 + 10, top + i * lineHeight, Graphics.TOP | Graphics.LEFT, false);
            fonts[3].drawString(g, values[i], width * 7 / 8 - 10, top + i * lineHeight, Graphics.TOP | Graphics.RIGHT, false);
        }
    }

    private static void drawAward(Graphics g) {
        ResourceLoader.drawBackground();
        int lineHeight = fonts[3].getLineHeight();
        fonts[3].drawString(g, getText(124).toUpperCase(), centerX, centerY - 3 * lineHeight, Graphics.TOP | Graphics.HCENTER, false);
        fonts[3].drawWrapped(g, getText(137 + celebrationPage), centerX, centerY - lineHeight, width - 20, Graphics.TOP | Graphics.HCENTER);
        // Six marks, centred three to each side: sprite 31 for reached levels, 33 for the rest, so
        // awardLevels of 2 draws two of 31 and four of 33.
        int markWidth = sprites[31].getWidth() + 3;
        for (int i = 0; i < 6; i++) {
            sprites[i < awardLevels[celebrationPage] ? 31 : 33].drawSprite(g, centerX - 3 * markWidth + i * markWidth, centerY + lineHeight, 0, 0);
        }
    }

    static void setScreen(int screen) {
        int previous = state;
        state = screen;
        switch (screen) {
            case 1:
            case 11:
                // States 1 and 11 stop the canvas loop and end the midlet.
                BoxALCanvas.running = false;
                BoxALMidlet.instance.notifyDestroyed();
                break;
            case 2:
                // A round left for the menu without its results (demo limit, tutorial exit) keeps what it won.
                if (previous == 5) {
                    saveStats();
                }
                menu.open(0);
                break;
            case 5:
                // The time spent in the in-game menu is taken out of the game clock.
                if (previous == 6) {
                    // Menu opened at 10000 and closed at 13000 adds 3000 to pausedTime, so the
                    // round clock resumes where it stopped; tick refreshes frameTime to match.
                    pausedTime += currentTime() - menuOpenTime;
                    tick();
                }
                sessionStart = currentTime();
                break;
            case 6:
                // The menu selection is kept in gameType before menu page 2 opens.
                gameType = WordSearchGame.menuSelection;
                menu.open(2);
                break;
            case 8:
                saveStats();
                // The results and the award screen continue with OK.
            case 10:
                setSoftKeyLabels(4, -1);
                break;
        }
    }

    /** Line 213 pause hook, also run when the canvas is paused: a running round goes to its menu. */
    static void customPause() {
        // Only a running round reacts: it records the menu opening time, selects item 5 and opens
        // the in-game menu.
        if (state == 5) {
            menuOpenTime = currentTime();
            WordSearchGame.menuSelection = 5;
            setScreen(6);
        }
    }

    final void onPause() {
        customPause();
    }

    final void onKey(int action) {
        // action is a key bit from mapKey; it goes both to the next update and to the held bits.
        pendingKeys |= action;
        keysHeld |= action;
        pressCount++;
    }

    final void onPointerPressed() {
        // Before fonts[3] exists no labels are drawn, so every press counts as a tap.
        int softKey = fonts[3] == null ? 0 : softKeyAt(touchX, touchY);
        if (softKey != 0) {
            pendingKeys |= softKey;
        } else {
            tapPending = true;
        }
    }

    final void onPointerReleased() {
    }

    /** Queues a select for the next update, as a tap on the already selected item does. */
    static void pressSelect(boolean held) {
        // 0x10 is the FIRE bit of slotBits.
        pendingKeys |= 0x10;
    }

    static void clearInput() {
        keyState = 0;
        pendingKeys = 0;
        keysHeld = 0;
        touchKeys = 0;
        touchDown = false;
        tapPending = false;
        selectedLetter = 0;
        hoveredLetter = -1;
    }

    /** True when this frame's tap lies inside the rectangle x1,y1 - x2,y2. */
    static boolean isPointerIn(int x1, int y1, int x2, int y2) {
        // Bounds are inclusive; touchDown is true only in the update and render after a tap.
        return touchDown && touchX >= x1 && touchX <= x2 && touchY >= y1 && touchY <= y2;
    }

    static void setTouchLayout(int layout) {
        touchLayout = layout;
    }

    static void finishLoading() {
        ResourceLoader.updateSprites();
    }

    // Drawing helpers.

    static void fillBackground(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(primaryColour);
        g.fillRoundRect(x, y, w, h, 12, 12);
        // The outline is drawn one pixel smaller so it stays inside the filled shape.
        g.setColor(secondaryColour);
        g.drawRoundRect(x, y, w - 1, h - 1, 12, 12);
    }

    /** A framed box: message boxes, the tutorial text and the item panel. */
    static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x1d1030);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawBoardFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3c1a5e);
        g.fillRect(x, y, w, h);
        g.setColor(secondaryColour);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A HUD plate of sprite 41, tiled across w. */
    static void drawLabel(Graphics g, int x, int y, int w) {
        int plateWidth = sprites[41].getWidth();
        // The clip cuts the last plate at x + w; it is reset to the full screen afterwards so
        // later drawing is not limited.
        g.setClip(x, y, w, sprites[41].getHeight());
        for (int px = x; px < x + w; px += plateWidth) {
            sprites[41].drawSprite(g, px, y, 0, 0);
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * The A..Z picker: 10 by 3 tiles centred from y. A tap sets selectedLetter; hoveredLetter and
     * the letter picked with keys in a round are highlighted.
     */
    static void drawKeyboard(Graphics g, int y) {
        int cell = sprites[5].getHeight();
        // Ten columns of cell pixels centred on centerX; letter i sits at column i % 10, row i /
        // 10, so 'M' (i = 12) is column 2, row 1.
        int left = centerX - 5 * cell;
        selectedLetter = 0;
        for (int i = 0; i < 26; i++) {
            int x = left + (i % 10) * cell;
            int top = y + (i / 10) * cell;
            sprites[i == hoveredLetter ? 6 : 5].drawSprite(g, x, top, i, 0);
            // pickerLetter counts from 1, so 0 marks no tile; frame 27 of sprite 5 is drawn over
            // the picked tile.
            if (i == WordSearchGame.pickerLetter - 1) {
                sprites[5].drawSprite(g, x, top, 27, 0);
            }
            // selectedLetter was cleared above, so it keeps the tapped letter only when this
            // frame's tap hits a tile.
            if (isPointerIn(x, top, x + cell - 1, top + cell - 1)) {
                selectedLetter = (char) ('A' + i);
            }
        }
    }

    // Texts.

    static void setLanguage(int index) {
        currentLanguage = (byte) index;
        // Every index reads the same /texts.txt.
        texts = splitLines(readResource("/texts.txt"));
    }

    static byte[] readResource(String name) {
        try {
            // Any failure, including a resource that is not there, becomes a RuntimeException
            // carrying the resource name.
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
    }

    static String[] splitLines(byte[] data) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            // Splits on '\n' only, so a '\r' stays in the line and bytes after the last newline
            // are dropped.
            if (data[i] == '\n') {
                lines.addElement(new String(data, start, i - start));
                start = i + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static Vector splitWords(String phrase) {
        Vector words = new Vector();
        int start = 0;
        // Running to length itself emits the last word; two spaces in a row give an empty word,
        // and an empty phrase gives one empty word.
        for (int i = 0; i <= phrase.length(); i++) {
            if (i == phrase.length() || phrase.charAt(i) == ' ') {
                words.addElement(phrase.substring(start, i));
                start = i + 1;
            }
        }
        return words;
    }

    // Sound.

    /** Plays sound n of ResourceLoader.SoundData; the theme (0) loops. A phone without audio stays silent. */
    static void playSfx(int n) {
        // settings[0] at 0 means sound off, and then no sound starts.
        if (settings[0] == 0) {
            return;
        }
        // Only one player exists at a time: the previous one is closed before a new one starts.
        stopMusic();
        try {
            String name = ResourceLoader.SoundData[n];
            // The MIME type comes from the name: .mid files play as MIDI, all others as WAV.
            player = Manager.createPlayer(GameCanvas.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString()), name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            if (n == 0) {
                // A loop count of -1 repeats the theme until it is stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable t) {
            // On any failure player is left null, so stopMusic has nothing to close.
            player = null;
        }
    }

    static void stopMusic() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable t) {
        }
        player = null;
    }

    static void setSoundEnabled(boolean on) {
        if (!on) {
            stopMusic();
        }
    }

    static void vibrate(int ms) {
        // settings[2] holds the vibration switch.
        if (settings[2] != 0) {
            BoxALCanvas.getDisplay().vibrate(ms);
        }
    }

    // Progress.

    static void prepareGame() {
        WordSearchGame.gameMode = 0;
        WordSearchGame.targetWord = WordSearchGame.pickRandomWord();
        saveStats();
    }

    static void addBonus(int n) {
        coins += n;
    }

    /** Keeps the best value of stat i; a newly reached target raises the award celebration. */
    static void recordStat(int i, int value) {
        // Only a new best counts; level is the number of targets the value meets, so with targets
        // 10, 20, 50 a value of 25 gives level 2.
        if (value <= achievementProgress[i]) {
            return;
        }
        achievementProgress[i] = value;
        int level = 0;
        while (level < 6 && value >= LookupTables.awardTargets[i][level]) {
            level++;
        }
        // The celebration is raised only when the level grows, and it shows the stat raised last.
        if (level > awardLevels[i]) {
            awardLevels[i] = level;
            celebrationPending = true;
            celebrationPage = i;
        }
    }

    static boolean isWordSolved(int group, int item, int word) {
        return (solvedWords[group][item] >> word & 1) != 0;
    }

    static void markWordSolved(int group, int item, int word) {
        solvedWords[group][item] |= 1 << word;
    }

    /** Marks word as found in every phrase that misses it; true when one did. */
    static boolean findWord(String word) {
        // Checks all 60 phrases; each unsolved occurrence is marked, including repeats within one
        // phrase.
        boolean found = false;
        for (int i = 0; i < 60; i++) {
            Vector words = splitWords(phrases[i / 10][i % 10]);
            for (int w = 0; w < words.size(); w++) {
                if (word.equals(words.elementAt(w)) && !isWordSolved(i / 10, i % 10, w)) {
                    markWordSolved(i / 10, i % 10, w);
                    found = true;
                }
            }
        }
        return found;
    }

    static void resetProgress() {
        coins = 0;
        for (int i = 0; i < 23; i++) {
            achievementProgress[i] = 0;
            awardLevels[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            slotItems[i] = -1;
        }
        for (int i = 0; i < 60; i++) {
            solvedWords[i / 10][i % 10] = 0;
            phraseAnswered[i / 10][i % 10] = false;
        }
        // saveQuiz also calls saveStats, so records 2 and 3 are written; the settings record is
        // left as it is.
        saveQuiz();
    }

    // Record store: record 1 settings, 2 awards, coins and slots, 3 the quiz.

    static void saveSettings() {
        // Record 1 is the three settings then the language, 16 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 3; i++) {
                out.writeInt(settings[i]);
            }
            out.writeInt(language);
        } catch (Exception e) {
        }
        writeRecord(1, bytes.toByteArray());
    }

    static void saveStats() {
        // Record 2 is 23 progress and level pairs, the coins and the five slots: 52 ints, 208
        // bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 23; i++) {
                out.writeInt(achievementProgress[i]);
                out.writeInt(awardLevels[i]);
            }
            out.writeInt(coins);
            for (int i = 0; i < 5; i++) {
                out.writeInt(slotItems[i]);
            }
        } catch (Exception e) {
        }
        writeRecord(2, bytes.toByteArray());
    }

    static void saveQuiz() {
        // Record 3 is an int and a boolean for each of the 60 phrases, 300 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 60; i++) {
                out.writeInt(solvedWords[i / 10][i % 10]);
                out.writeBoolean(phraseAnswered[i / 10][i % 10]);
            }
        } catch (Exception e) {
        }
        writeRecord(3, bytes.toByteArray());
        // Quiz Master counts the groups whose ten phrases are all complete.
        int groups = 0;
        for (int i = 0; i < 6; i++) {
            int complete = 0;
            for (int j = 0; j < 10; j++) {
                // A phrase is complete when every word bit is set: four words need solvedWords
                // equal to 15.
                if ((1 << wordCounts[i][j]) - 1 == solvedWords[i][j]) {
                    complete++;
                }
            }
            // complete / 10 is 1 only when all ten phrases of the group are complete.
            groups += complete / 10;
        }
        recordStat(22, groups);
        // Writes record 2 again so the stat raised just above is stored.
        saveStats();
    }

    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("boxal", true);
            // setRecord needs the id to exist, so empty records are added first; on a new store
            // writing record 3 creates ids 1, 2 and 3.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /** Reads what the save methods wrote; a new phone has nothing yet. */
    static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("boxal", true);
            // Each record is read back in the exact order its save method wrote it; an id not yet
            // in the store is skipped.
            for (int id = 1; id < store.getNextRecordID() && id <= 3; id++) {
                byte[] data = store.getRecord(id);
                if (data == null) {
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                if (id == 1) {
                    for (int i = 0; i < 3; i++) {
                        settings[i] = in.readInt();
                    }
                    language = in.readInt();
                } else if (id == 2) {
                    for (int i = 0; i < 23; i++) {
                        achievementProgress[i] = in.readInt();
                        awardLevels[i] = in.readInt();
                    }
                    coins = in.readInt();
                    for (int i = 0; i < 5; i++) {
                        slotItems[i] = in.readInt();
                    }
                } else {
                    for (int i = 0; i < 60; i++) {
                        solvedWords[i / 10][i % 10] = in.readInt();
                        phraseAnswered[i / 10][i % 10] = in.readBoolean();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
