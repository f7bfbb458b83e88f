import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The host's pauseApp, startApp and destroyApp. */
public class PhoneTest {
    @Test
    public void pauseDuringPlayOpensThePauseMenuAndResumeGoesOn() throws Exception {
        GameCanvas canvas = Emu.toPlay();
        MainPro midlet = Emu.midlet;
        // Paused between two ticks, the game runs none after it.
        Emu.change(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
        assertTrue((Boolean) Emu.get(canvas, "inMenu"));
        int time = Hero.stats[16];
        int x = Hero.posX;
        // Nothing to wait for: a paused game changes nothing, so this only watches for a while.
        Thread.sleep(1500);
        assertEquals(time, Hero.stats[16]);
        assertEquals(x, Hero.posX);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Emu.waitFor(() -> Emu.current() == canvas && !(Boolean) Emu.get(null, "paused"));
        assertTrue((Boolean) Emu.get(canvas, "inMenu"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !(Boolean) Emu.get(canvas, "inMenu"));
        Emu.step(Emu.RIGHT);
        assertEquals(x + 32, Hero.posX);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertTrue((Boolean) Emu.get(null, "quit"));
        Emu.awaitEnd();
        assertEquals(x + 32, Hero.posX);
    }

    @Test
    public void beforeTheGameStartsThePromptStaysUp() throws Exception {
        MainPro midlet = Emu.start();
        Object prompt = Emu.current();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // The display handles setCurrent in turn: once a call queued after it has run, it is done.
        boolean[] handled = {false};
        Display.getDisplay(midlet).callSerially(() -> handled[0] = true);
        Emu.waitFor(() -> handled[0]);
        assertSame(prompt, Emu.current());
        assertFalse(midlet.started);
        assertEquals(1, Emu.state());
    }
}
