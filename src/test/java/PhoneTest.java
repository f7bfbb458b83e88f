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
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) Emu.get(canvas, "inMenu"));
        int time = Hero.stats[16];
        int x = Hero.posX;
        Thread.sleep(1500);
        assertEquals(time, Hero.stats[16]);
        assertEquals(x, Hero.posX);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Emu.waitFor(() -> Emu.current() == canvas && !(Boolean) Emu.get(null, "paused"), 2000);
        assertTrue((Boolean) Emu.get(canvas, "inMenu"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !(Boolean) Emu.get(canvas, "inMenu"), 2000);
        Emu.step(Emu.RIGHT);
        assertEquals(x + 32, Hero.posX);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertTrue((Boolean) Emu.get(null, "quit"));
        Thread.sleep(300);
        assertEquals(x + 32, Hero.posX);
    }

    @Test
    public void beforeTheGameStartsThePromptStaysUp() throws Exception {
        MainPro midlet = Emu.start();
        Object prompt = Emu.current();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(200);
        assertSame(prompt, Emu.current());
        assertFalse(midlet.started);
        assertEquals(1, Emu.state());
    }
}
