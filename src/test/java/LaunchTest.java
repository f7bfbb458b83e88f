/*
 * Starts the game and answers the sound prompt. The left soft key leaves MidiPlayer music unmuted
 * and the right soft key mutes it. In both cases MainPro marks itself started, and the game canvas
 * is shown and leaves state 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest {
    @Test
    public void yesKeepsMusicOnAndStartsTheGame() throws Exception {
        MainPro midlet = Emu.start();
        Emu.press(Emu.LEFT_SOFT);
        assertTrue(midlet.started);
        assertFalse(MidiPlayer.musicMuted);
        Emu.waitFor(() -> Emu.current() == Emu.canvas() && Emu.state() != 1);
    }

    @Test
    public void noMutesMusicAndStartsTheGame() throws Exception {
        MainPro midlet = Emu.start();
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(midlet.started);
        assertTrue(MidiPlayer.musicMuted);
        Emu.waitFor(() -> Emu.current() == Emu.canvas() && Emu.state() != 1);
    }
}
