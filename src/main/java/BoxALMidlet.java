/*
 * Starts the game: the constructor loads the /boxal.inf resource into a table keyed by each line's
 * leading number, copies chosen entries into static flags and numbers, then enables and shows
 * BoxALCanvas, may create the GameCanvas, and picks key maps from the platform name. Lookups go
 * through getConfigField, which caches the last line fetched, and hasFeature and getFeatureValue
 * read fields through it. The table exists only while readConfigFile runs, so config reads belong
 * in loadFeatures. The lifecycle methods pause and resume BoxALCanvas under those flags, and
 * destroyApp marks the midlet destroyed and may open a configured exit URL.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BoxALMidlet extends MIDlet {

    /**
     * The GameCanvas made by createGameScreen; BoxALCanvas.game refers to the same object.
     */
    static GameCanvas screen;
    /**
     * Used by destroyApp for platformRequest, so it must be set before anything can call
     * destroyApp.
     */
    static BoxALMidlet instance;
    /**
     * Replaced by the microedition.platform property at the end of the constructor; detectPlatform
     * turns a null into the text NULL.
     */
    static String platform = "";
    /**
     * Id of the line held in cachedConfigLine, or -1 when nothing is cached; reset to -1 whenever
     * a lookup misses.
     */
    static int cachedConfigId = -1;
    static String cachedConfigLine;
    /**
     * Maps an Integer id to its full line text; non-null only from parsing until loadFeatures has
     * run, and left holding a partial table if parsing throws.
     */
    static Hashtable configTable;
    static boolean serialCalls;
    static boolean feature2Enabled;
    /**
     * Value fields hold -999 when the table, line or field is missing or the field is empty.
     */
    static int feature2Value;
    static boolean feature3Enabled;
    static boolean feature11Enabled;
    static int feature11Value;
    static boolean vibeEnabled;
    static boolean feature14Enabled;
    static boolean feature21Enabled;
    static int feature21Value1;
    static int feature21Value2;
    static boolean feature23Enabled;
    static int feature23Value;
    static boolean feature25Enabled;
    static boolean feature26Enabled;
    static boolean feature28Enabled;
    static boolean feature41Enabled;
    static int feature41Value1;
    static int feature41Value2;
    static int feature41Value3;
    static int feature41Value4;
    static int feature41Value5;
    static int feature41Value6;
    static int feature41Value7;
    static int feature41Value8;
    static int feature41Value9;
    static int feature41Value10;
    static int feature41Value11;
    static int feature41Value12;
    static int feature41Value13;
    static int feature41Value14;
    static int feature41Value15;
    static int feature41Value16;
    static int feature41Value17;
    static int feature41Value18;
    static int feature41Value19;
    static boolean feature61Enabled;
    static boolean feature63Enabled;
    static int feature63Value;
    static boolean feature65Enabled;
    static int feature65Value1;
    static int feature65Value2;
    static boolean feature68Enabled;
    static int feature68Value1;
    static int feature68Value2;
    static int feature68Value3;
    static int feature68Value4;
    static boolean feature73Enabled;
    static boolean feature74Enabled;
    static int feature74Value;
    static boolean feature77Enabled;
    static boolean feature78Enabled;
    static boolean feature79Enabled;
    static boolean feature80Enabled;
    static boolean feature81Enabled;
    static boolean feature82Enabled;
    static boolean feature83Enabled;
    static boolean feature102Enabled;
    static boolean feature103Enabled;
    static int feature103Value;
    static boolean feature111Enabled;
    static boolean feature112Enabled;
    static boolean feature113Enabled;
    static boolean feature114Enabled;
    static boolean feature115Enabled;

    static boolean rotationEnabled;
    static boolean feature131Is1;
    static boolean feature131Is2;
    static boolean feature131Is3;
    static boolean pauseHookEnabled;
    static int feature207Value = 0;
    static boolean feature208Enabled;
    static boolean feature221Enabled;
    static boolean feature224Enabled;
    static boolean feature225Enabled;
    /**
     * True until the constructor starts; destroyApp sets it again, and startApp and pauseApp check
     * it.
     */
    static boolean destroyed = true;
    static boolean touchScreen;
    static boolean hasSoftKeys;
    static boolean ignoreShowNotify;
    static boolean liteVersion;

    /**
     * Never returns null: a missing property yields the text NULL from followed by the property
     * name, so callers can search it as text without a null check.
     */
    static String getSystemProperty(String propName) {
        String val;
        if ((val = System.getProperty(propName)) == null) {
            val = new StringBuffer().append("NULL from ").append(propName).toString();
        }
        return val;
    }

    /**
     * str must be non-null; both sides are lowercased, so the substring match ignores case.
     */
    static boolean containsIgnoreCase(String str, String needle) {
        if (str.toLowerCase().indexOf(needle.toLowerCase()) >= 0) {
            return true;
        }
        return false;
    }

    static void detectPlatform() {
        if (platform == null) {
            platform = "NULL";
        }
        if (!containsIgnoreCase(platform, "nokia") && !containsIgnoreCase(platform, "samsung")
                && !containsIgnoreCase(platform, "motorola") && !containsIgnoreCase(platform, "sharp")
                && !containsIgnoreCase(platform, "ericsson") && !containsIgnoreCase(platform, "j2me")
                && !containsIgnoreCase(platform, "vs") && !containsIgnoreCase(platform, "benq")) {
            containsIgnoreCase(platform, "sagem");
        }
        // BoxALCanvas.instance must be non-null here, otherwise this throws.
        BoxALCanvas.mapIndex = BoxALCanvas.instance.detectDevice();
        BoxALCanvas.setKeyMaps();
    }

    // A feature is on when its config field is present and non-empty; id 111 defaults to on.
    static boolean hasFeature(int feature, int param) {
        String val;
        boolean defaultVal;
        defaultVal = false;
        if (feature == 111) {
            defaultVal = true;
        }
        // Once readConfigFile has cleared the table, every call returns the default, so id 111
        // reads as on and all others as off.
        if (configTable == null) {
            return defaultVal;
        }
        if ((val = BoxALMidlet.getConfigField(feature, param)) != null) {
            if (!val.equals("")) {
                return true;
            }
            return false;
        }
        return defaultVal;
    }

    /**
     * -999 marks a missing table, line or field, or an empty field, so a real -999 in the file
     * cannot be told apart from a missing value.
     */
    static int getFeatureValue(int feature, int param) {
        String val;
        int defaultVal;
        defaultVal = -999;
        if (configTable == null) {
            return defaultVal;
        }
        if ((val = BoxALMidlet.getConfigField(feature, param)) != null) {
            if (val.equals("")) {
                return -999;
            }
            return Integer.valueOf(val).intValue();
        }
        return -999;
    }

    // Returns the trimmed comma-separated field at paramIndex of the config line for id, or null.
    static String getConfigField(int id, int paramIndex) {
        String result;
        int commaPos, commaCount;
        result = null;
        if (configTable == null) {
            return result;
        }
        // Repeated lookups of one id, as loadFeatures makes, reuse the cached line; a miss clears
        // the cache so the next call looks the id up again.
        if (cachedConfigId != id) {
            cachedConfigLine = (String) configTable.get(new Integer(id));
            if (cachedConfigLine == null) {
                cachedConfigId = -1;
                return result;
            }
            cachedConfigId = id;
        }
        commaCount = 0;
        for (commaPos = -1; commaCount < paramIndex; commaCount++) {
            commaPos = cachedConfigLine.indexOf(',', commaPos + 1);
            if (commaPos == -1) {
                return result;
            }
        }
        int endPos = cachedConfigLine.indexOf(',', commaPos + 1);
        if (endPos == -1) {
            // trim also drops a trailing carriage return left by CRLF line endings.
            return cachedConfigLine.substring(commaPos + 1).trim();
        }
        return cachedConfigLine.substring(commaPos + 1, endPos).trim();
    }

    /**
     * Runs inside readConfigFile while configTable is filled; an absent line leaves its flag false
     * and its values -999.
     */
    static void loadFeatures() {
        serialCalls = false;
        if (hasFeature(1, 0)) {
            serialCalls = true;
        }

        feature2Enabled = hasFeature(2, 0);
        feature2Value = getFeatureValue(2, 1);

        feature3Enabled = hasFeature(3, 0);

        feature11Enabled = hasFeature(11, 0);
        feature11Value = getFeatureValue(11, 1);

        hasFeature(12, 0);

        vibeEnabled = hasFeature(13, 0);
        feature14Enabled = hasFeature(14, 0);

        feature21Enabled = hasFeature(21, 0);
        feature21Value1 = getFeatureValue(21, 1);
        feature21Value2 = getFeatureValue(21, 2);

        hasFeature(22, 0);

        feature23Enabled = hasFeature(23, 0);
        feature23Value = BoxALMidlet.getFeatureValue(23, 1);

        feature25Enabled = hasFeature(25, 0);
        feature26Enabled = hasFeature(26, 0);
        hasFeature(27, 0);
        feature28Enabled = hasFeature(28, 0);

        feature41Enabled = hasFeature(41, 0);
        feature41Value1 = getFeatureValue(41, 1);
        feature41Value2 = getFeatureValue(41, 2);
        feature41Value3 = getFeatureValue(41, 3);
        feature41Value4 = getFeatureValue(41, 4);
        feature41Value5 = getFeatureValue(41, 5);
        feature41Value6 = getFeatureValue(41, 6);
        feature41Value7 = getFeatureValue(41, 7);
        feature41Value8 = getFeatureValue(41, 8);
        feature41Value9 = getFeatureValue(41, 9);
        feature41Value10 = getFeatureValue(41, 10);
        feature41Value11 = getFeatureValue(41, 11);
        feature41Value12 = getFeatureValue(41, 12);
        feature41Value13 = getFeatureValue(41, 13);
        feature41Value14 = getFeatureValue(41, 14);
        feature41Value15 = getFeatureValue(41, 15);
        feature41Value16 = getFeatureValue(41, 16);
        feature41Value17 = getFeatureValue(41, 17);
        feature41Value18 = getFeatureValue(41, 18);
        feature41Value19 = getFeatureValue(41, 19);

        hasFeature(42, 0);
        hasFeature(43, 0);
        hasFeature(60, 0);

        feature61Enabled = hasFeature(61, 0);
        getFeatureValue(61, 1);

        feature63Enabled = hasFeature(63, 0);
        feature63Value = getFeatureValue(63, 1);

        feature65Enabled = hasFeature(65, 0);
        feature65Value1 = getFeatureValue(65, 1);
        feature65Value2 = getFeatureValue(65, 2);

        feature68Enabled = hasFeature(68, 0);
        feature68Value1 = getFeatureValue(68, 1);
        feature68Value2 = getFeatureValue(68, 2);
        feature68Value3 = getFeatureValue(68, 3);
        feature68Value4 = getFeatureValue(68, 4);

        feature73Enabled = hasFeature(73, 0);
        feature74Enabled = hasFeature(74, 0);
        feature74Value = getFeatureValue(74, 1);

        hasFeature(76, 0);

        feature77Enabled = hasFeature(77, 0);
        feature78Enabled = hasFeature(78, 0);
        feature79Enabled = hasFeature(79, 0);
        feature80Enabled = hasFeature(80, 0);
        feature81Enabled = hasFeature(81, 0);
        feature82Enabled = hasFeature(82, 0);
        feature83Enabled = hasFeature(83, 0);

        getFeatureValue(101, 1);

        feature102Enabled = hasFeature(102, 0);

        feature103Enabled = hasFeature(103, 0);
        feature103Value = getFeatureValue(103, 1);

        feature111Enabled = hasFeature(111, 0);
        feature112Enabled = hasFeature(112, 0);
        feature113Enabled = hasFeature(113, 0);
        feature114Enabled = hasFeature(114, 0);
        feature115Enabled = hasFeature(115, 0);

        BoxALCanvas.exitUrl = getConfigField(200, 1);

        rotationEnabled = hasFeature(131, 0);

        // One lookup value sets at most one of the three flags; -999 or any other value leaves all
        // three false.
        feature131Is1 = getFeatureValue(131, 1) == 1;
        feature131Is2 = getFeatureValue(131, 1) == 2;
        feature131Is3 = getFeatureValue(131, 1) == 3;

        if (hasFeature(207, 0)) {
            feature207Value = getFeatureValue(207, 1);
        }

        feature224Enabled = hasFeature(224, 0);
        if (feature224Enabled) {
            feature207Value = 1;
        }

        feature208Enabled = hasFeature(208, 0);

        feature221Enabled = hasFeature(221, 0);

        feature225Enabled = hasFeature(225, 0);

        // startApp and pauseApp read GameCanvas's copy of the feature 13 flag, not this field.
        GameCanvas.vibeEnabled = vibeEnabled;

        feature102Enabled = true;
        if (feature102Enabled) {
            System.out.println("vibe is off");
        }
        else {
            System.out.println("vibe is on");
        }

        if (serialCalls) {
            System.out.println("call serially");
        }

        if (rotationEnabled) {
            System.out.println("rotation enabled");
        }

        // Lets pauseApp call GameCanvas.customPause on every pause.
        pauseHookEnabled = hasFeature(213, 0);

        if (feature65Enabled) {
            // A missing (-999) or negative index, or one at or past the end of themeColours,
            // leaves that colour unchanged.
            if (feature65Value1 >= 0 && feature65Value1 < GameCanvas.themeColours.length) {
                GameCanvas.primaryColour = GameCanvas.themeColours[feature65Value1];
            }
            if (feature65Value2 >= 0 && feature65Value2 < GameCanvas.themeColours.length) {
                GameCanvas.secondaryColour = GameCanvas.themeColours[feature65Value2];
            }
        }

        hasFeature(231, 0);
    }

    // Each line of /boxal.inf is stored under the number before its first comma.
    static boolean readConfigFile() {
        boolean success = false;
        String filename = "/boxal.inf";
        try {
            InputStream is;
            // The path begins with a slash, so it resolves from the root of the application jar.
            // When the resource is missing, two flags are forced and false is returned, which
            // makes the constructor call destroyApp.
            if ((is = filename.getClass().getResourceAsStream(filename)) == null) {
                System.out.println("no stream");
                feature102Enabled = false;

                feature80Enabled = true;
                return false;
            }
            try {
                StringBuffer sb = new StringBuffer();

                configTable = new Hashtable();
                int val;
                // Each byte becomes one char, so only single-byte text reads correctly. A line is
                // stored only when its newline arrives, so text after the last newline is dropped.
                while ((val = is.read()) != -1) {
                    char c = (char) val;
                    if (c == '\n') {
                        int commaPos;
                        String line;
                        if ((commaPos = (line = sb.toString()).indexOf(',')) == -1) {
                            // A line with no comma takes its key from all but its last character:
                            // 42 followed by a carriage return gives 42, but a bare 42 gives 4. An
                            // empty line makes substring throw, which fails the whole load.
                            commaPos = line.length() - 1;
                        }
                        // A repeated id replaces the earlier line; a non-numeric key throws and is
                        // caught below, so loadFeatures is skipped.
                        configTable.put(new Integer(Integer.parseInt(line.substring(0, commaPos))), line);
                        sb.delete(0, sb.length());
                    }
                    else {
                        sb.append(c);
                    }
                }

                loadFeatures();

                // From here on, hasFeature and getFeatureValue return only their defaults.
                configTable = null;
                success = true;
            }
            catch (Exception e) {
                System.out.println(e.toString());
                success = false;
            }
            finally {
                // An exception from close lands in the outer catch and also makes the method
                // report failure.
                is.close();
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
            success = false;
        }

        return success;
    }

    static boolean readConfigData() {
        return readConfigFile();
    }

    public BoxALMidlet()
    {
        // Set before readConfigData because a failed load calls destroyApp, which uses instance.
        instance = this;
        destroyed = false;
        // On failure destroyApp sets destroyed, which stops startApp and pauseApp from resuming or
        // pausing through BoxALCanvas.
        if (!(BoxALMidlet.readConfigData())) {
            System.out.println("Exit after readConfigData()");
            destroyApp(true);
        }
        // Runs whether loading succeeded or not; the flags keep whatever values they had by then.
        BoxALCanvas.enableApp();
        // The game screen is made here only when feature 23 is not set to value 1 and BoxALCanvas
        // reports ready; otherwise this constructor makes none.
        if ((!BoxALMidlet.feature23Enabled || BoxALMidlet.feature23Value != 1)) {
            if (BoxALCanvas.ready) {
                BoxALMidlet.createGameScreen();
            }
        }
        Display.getDisplay(this);
        BoxALCanvas.showCanvas();
        // Platform detection runs last, after showCanvas, because detectPlatform calls into
        // BoxALCanvas.instance.
        BoxALMidlet.platform = BoxALMidlet.getSystemProperty("microedition.platform");
        BoxALMidlet.detectPlatform();
    }

    static void createGameScreen() {
        // Each call makes a new GameCanvas and points both screen and BoxALCanvas.game at it.
        BoxALMidlet.screen = new GameCanvas();
        BoxALCanvas.game = BoxALMidlet.screen;
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // Resumes only when feature 13 is on, the midlet is not destroyed and BoxALCanvas exists.
        // Feature 11 suppresses the resume.
        if ((GameCanvas.vibeEnabled && !BoxALMidlet.destroyed) && BoxALCanvas.instance != null)
        {
            try {
                // Blocks the calling lifecycle thread for half a second; an interrupt just ends
                // the wait early.
                Thread.sleep(500L);
            }
            catch (Exception ignored)
            {
            }
            if (!BoxALMidlet.feature11Enabled)
                BoxALCanvas.instance.resume(true);
        }
    }

    public final void pauseApp() {
        try {
            // The half-second wait happens on every pause, even when no pause follows.
            Thread.sleep(500L);
        }
        catch (Exception ignored)
        {
        }
        // Skips the pause while GameCanvas.suspended is set; as in startApp, feature 11 suppresses
        // it.
        if ((GameCanvas.vibeEnabled && !GameCanvas.suspended) && (!BoxALMidlet.destroyed) && BoxALCanvas.instance != null) {
            if (!BoxALMidlet.feature11Enabled)
                BoxALCanvas.instance.pause();
        }
        // The hook runs regardless of feature 13, suspension or the destroyed flag.
        if (BoxALMidlet.pauseHookEnabled)
            GameCanvas.customPause();
    }

    public final void destroyApp(boolean mandatoryDestroy)
    {
        // Set first, so startApp and pauseApp stop acting even if the URL request below fails.
        BoxALMidlet.destroyed = true;
        if ((BoxALMidlet.feature103Enabled && BoxALMidlet.feature103Value == 2) && BoxALCanvas.exitUrl != null)
        {
            try
            {
                BoxALMidlet.instance.platformRequest(BoxALCanvas.exitUrl);
            } catch (Exception ignored) {}
        }
    }
}
