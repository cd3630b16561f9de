/*
 * Starts the MIDlet under MicroEmulator's headless launcher, then reads and drives the game by
 * reflection, because its classes are loaded by the emulator's MIDlet class loader rather than the
 * test's. get0 has to run first, since it stores that loader in the static field that get,
 * menuMode and press use. The test polls static fields every 20 ms until each expected menu mode
 * shows up and sends keys to the canvas between the checks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet as a phone starts it: MicroEmulator's own MIDlet class loader serves its classes and
 * /boxal.inf, and its loop thread runs. Its classes are reached by reflection.
 */
public class StartTest {

    /**
     * Null until get0 runs, so any earlier get call fails.
     */
    static ClassLoader loader;

    static Object get(String className, String field) throws Exception {
        // getDeclaredField finds only fields declared on that class, and get(null) works only for
        // static fields.
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object menuMode() throws Exception {
        Object menu = get("GameCanvas", "menu");
        Field f = menu.getClass().getDeclaredField("currentMode");
        f.setAccessible(true);
        return f.get(menu);
    }

    static void press(int keyCode) throws Exception {
        Object canvas = get("BoxALCanvas", "instance");
        // Each press sends a key press and then a release.
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = canvas.getClass().getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        }
    }

    static void waitForMode(int mode) throws Exception {
        // Polls up to 300 times, about 6 seconds in all; on timeout the assertion reports the last
        // mode read.
        for (int i = 0; i < 300 && !Integer.valueOf(mode).equals(menuMode()); i++) {
            Thread.sleep(20);
        }
        assertEquals(mode, menuMode());
    }

    @Test
    public void theMidletStartsOnTheSoundQuestionTakesKeysAndExits() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "480", "320", "--appclasspath", "target/classes", "BoxALMidlet"});
        // The || short-circuits, so get0 runs only once a MIDlet exists and its loader can be
        // read.
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == null || get0("GameCanvas", "menu") == null); i++) {
            Thread.sleep(20);
        }
        assertEquals(Boolean.TRUE, get("BoxALMidlet", "feature103Enabled"));
        waitForMode(13);
        assertEquals(Integer.valueOf(8), get("GameBase", "softLeft"));
        press(-6);
        waitForMode(0);
        press(-7);
        waitForMode(12);
        press(-6);
        // Waits up to about 6 seconds for the loop thread field to become null.
        for (int i = 0; i < 300 && get("BoxALCanvas", "gameThread") != null; i++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.valueOf(1), get("GameCanvas", "state"));
        assertNull(get("BoxALCanvas", "gameThread"));
    }

    static Object get0(String className, String field) throws Exception {
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return get(className, field);
    }
}
