import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: MicroEmulator in-process and headless, set up as org.microemu.app.Headless does it,
 * on the large device with memory record stores. Each start() ends the previous MIDlet and starts
 * a new MainPro, so the record store outlives it as it would on a phone.
 *
 * Every game loop ends each tick by waiting until its frame is drawn, so the display here can hold
 * the game between two ticks: while a loop runs, waits check the game there, tick by tick, and
 * keys go down and up there, so a busy machine makes a run slower but never changes it.
 */
final class Emu {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** Only a guard against a hung game: no wait on a working game comes near it. */
    private static final long GUARD = 120000;
    static String lastPlatformRequest;
    private static Common emulator;
    static MainPro midlet;
    /** While held, each frame waits for one of the frames granted; waiting: one is waiting. */
    private static final Object gate = new Object();
    private static boolean held, waiting;
    private static int frames;

    private Emu() {
    }

    /** Starts MainPro and returns once MenuCanvas shows its prompt. */
    static synchronized MainPro start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (emulator == null) {
            emulator = new Common(new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
                    public void repaintRequest(int x, int y, int width, int height) {
                        synchronized (gate) {
                            while (held && frames == 0) {
                                waiting = true;
                                gate.notifyAll();
                                try {
                                    gate.wait();
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            waiting = false;
                            if (held) {
                                frames--;
                            }
                        }
                        super.repaintRequest(x, y, width, height);
                    }
                };
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    lastPlatformRequest = url;
                    return false;
                }
            });
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
                    "org/microemu/device/large/device.xml", "--appclassloader", "system", "MainPro"));
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else if (midlet != null) {
            // The host ends the old MIDlet unless it already ended itself.
            if (MIDletBridge.getMIDletContext(midlet) != null) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
            // The new game clears quit, so the old game's threads must have ended by then.
            awaitEnd();
            // A phone starts each MIDlet with fresh statics; hiding the old canvas left paused set.
            Field paused = GameCanvas.class.getDeclaredField("paused");
            paused.setAccessible(true);
            paused.set(null, false);
        }
        lastPlatformRequest = null;
        emulator.initMIDlet(true);
        midlet = (MainPro) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() instanceof MenuCanvas);
        return midlet;
    }

    /** Starts, answers the sound prompt with the left soft key and waits for the intro. */
    static GameCanvas toIntro() throws Exception {
        start();
        press(LEFT_SOFT);
        return waitForIntro();
    }

    private static GameCanvas waitForIntro() throws Exception {
        GameCanvas canvas = canvas();
        // The intro loop clears transitionReady as it starts, so keys count once its text is set.
        waitFor(() -> state() == 5 && "按任意键开始".equals(get(canvas, "message")));
        return canvas;
    }

    /** Starts and skips the intro with a key; returns once the main menu takes keys. */
    static GameCanvas toMenu() throws Exception {
        start();
        press(LEFT_SOFT);
        return toMenuFromIntro();
    }

    /** After the sound prompt: skips the intro and waits for the main menu. */
    static GameCanvas toMenuFromIntro() throws Exception {
        GameCanvas canvas = waitForIntro();
        press(FIRE);
        waitFor(() -> state() == 2 && !(Boolean) get(canvas, "inputLocked"));
        return canvas;
    }

    /** From the main menu, picks a row and waits for play on its level to take keys. */
    static GameCanvas menuRow(int row) throws Exception {
        GameCanvas canvas = canvas();
        while ((Short) get(null, "stage") != row) {
            press(DOWN);
        }
        press(FIRE);
        return canvas;
    }

    /** New game from a fresh start: returns in level 2 play with the opening dialog skipped. */
    static GameCanvas toPlay() throws Exception {
        GameCanvas canvas = toMenu();
        menuRow(0);
        waitFor(() -> state() == 3 && Level.levelNumber == 2);
        skipDialogs();
        return canvas;
    }

    /** From the start of level 2, climbs down the ladder on map 0 into the room below (map 2). */
    static void downToTheRoom() throws Exception {
        step(RIGHT);
        step(RIGHT);
        hold(DOWN, () -> map() == 2 && Hero.ladderIndex == -1);
    }

    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("GodPower");
        } catch (Exception e) {
            // there was no save yet
        }
    }

    /** Presses select until no dialog is open. */
    static void skipDialogs() throws Exception {
        GameCanvas canvas = canvas();
        waitFor(() -> {
            short phase = (Short) get(canvas, "phase");
            if (phase == 6) {
                press(FIRE);
            }
            return phase == 0;
        });
    }

    /**
     * Waits until no thread runs the game's code. The emulator draws no frame for a MIDlet that
     * has ended, so the loops are told that theirs is drawn, and go on to see quit and return.
     */
    static void awaitEnd() throws Exception {
        Field drawn = GameCanvas.class.getDeclaredField("repaintDone");
        drawn.setAccessible(true);
        GameCanvas canvas = canvas();
        waitFor(() -> {
            drawn.set(canvas, true);
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement call : stack) {
                    if (call.getClassName().equals("GameCanvas")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static GameCanvas canvas() {
        return (GameCanvas) get(midlet, "gameCanvas");
    }

    static short state() {
        return (Short) get(null, "state");
    }

    /**
     * Sends a key press and release to the current canvas, as the emulator does. On the game
     * canvas the key is down for one tick: the next tick takes it, as it takes a short tap.
     */
    static void press(int key) throws Exception {
        Canvas c = (Canvas) current();
        if (c instanceof GameCanvas) {
            int[] calls = {0};
            waitFor(() -> {
                if (calls[0]++ == 0) {
                    ((GameCanvas) c).keyPressed(key);
                    return false;
                }
                ((GameCanvas) c).keyReleased(key);
                return true;
            });
        } else {
            ((MenuCanvas) c).keyPressed(key);
        }
    }

    /**
     * Holds a key until the check holds after a tick, lets it go before the next tick, then lets
     * the hero finish the move under way.
     */
    static void hold(int key, Check until) throws Exception {
        GameCanvas c = canvas();
        boolean[] down = {false};
        waitFor(() -> {
            if (!down[0]) {
                c.keyPressed(key);
                down[0] = true;
                return false;
            }
            if (!until.ok()) {
                return false;
            }
            c.keyReleased(key);
            return true;
        });
        settle();
    }

    /** One tap of a direction: a turn, or one walk step of 32 px. */
    static void step(int key) throws Exception {
        int x = Hero.posX, facing = Hero.facing;
        hold(key, () -> Hero.posX != x || Hero.facing != facing);
    }

    /**
     * Waits until the hero takes keys again: standing after a move, or holding on, and no reset
     * of the keys is still due (a door or hiding spot asks the next tick for one).
     */
    static void settle() throws Exception {
        waitFor(() -> {
            int s = ((int[]) get(hero(), "state"))[0];
            return (s == -1 || s == 0 && (Integer) get(hero(), "lastState") == 0) && GameCanvas.resetRequest == 0;
        });
    }

    static Level level() {
        return (Level) get(canvas(), "level");
    }

    static Hero hero() {
        return (Hero) get(canvas(), "hero");
    }

    /** The message the HUD shows last (Level.messageIndex). */
    static int message() {
        return (Integer) get(level(), "messageIndex");
    }

    static int map() {
        return (Short) get(level(), "currentMap");
    }

    /** Lets the game run the given number of ticks. */
    static void ticks(int n) throws Exception {
        int[] left = {n};
        waitFor(() -> left[0]-- == 0);
    }

    /** Changes the game between two ticks, so that no tick writes over the change. */
    static void change(Action action) throws Exception {
        waitFor(() -> {
            action.run();
            return true;
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    /** True while a game loop runs on the shown canvas, drawing one frame a tick. */
    private static boolean ticking() {
        return MIDletBridge.getMIDletContext(midlet) != null && !(Boolean) get(null, "quit")
                && !(Boolean) get(null, "paused") && state() != 6 && current() == canvas();
    }

    /**
     * Waits until the check holds. While the game ticks, the check runs between two ticks, once
     * after each tick, and the game goes on only when it returns.
     */
    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + GUARD;
        try {
            if (ticking()) {
                frame(end, 0);
            }
            while (!check.ok()) {
                assertTrue("timed out waiting: hero at " + Hero.posX + "," + Hero.posY + " state " + state() + " stage " + get(null, "stage") + " key " + get(canvas(), "pendingKey") + " locked " + get(canvas(), "inputLocked"),
                        System.currentTimeMillis() < end);
                if (ticking()) {
                    frame(end, 1);
                } else {
                    release();
                    Thread.sleep(10);
                }
            }
        } finally {
            release();
        }
    }

    /** Lets the game draw n frames, then holds it once it waits to draw the next one. */
    private static void frame(long end, int n) throws Exception {
        synchronized (gate) {
            held = true;
            frames += n;
            gate.notifyAll();
        }
        while (ticking()) {
            synchronized (gate) {
                if (waiting && frames == 0) {
                    return;
                }
                gate.wait(10);
            }
            assertTrue("timed out waiting for a frame", System.currentTimeMillis() < end);
        }
    }

    private static void release() {
        synchronized (gate) {
            held = false;
            frames = 0;
            gate.notifyAll();
        }
    }

    /** Reads a private field; a null target reads a static field of GameCanvas. */
    static Object get(Object target, String name) {
        try {
            Field f = (target == null ? GameCanvas.class : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
