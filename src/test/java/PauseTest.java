/*
 * Opens the pause menu with the right soft key during play and picks rows by moving down from the
 * top. The effect of each row is read from canvas fields, the music flag and the hero.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pause menu during play: continue, status page, sound toggle and back to the main menu. */
public class PauseTest {
    private static boolean inMenu() {
        return (Boolean) Emu.get(Emu.canvas(), "inMenu");
    }

    /**
     * Presses DOWN row times from the first row, so row is a zero-based index.
     */
    private static void choose(int row) throws Exception {
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(inMenu());
        for (int i = 0; i < row; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
    }

    @Test
    public void pauseMenuRows() throws Exception {
        GameCanvas canvas = Emu.toPlay();
        choose(2);
        // Row 2 shows a status page (phase 4) and closes the menu, and the right soft key returns
        // to phase 0.
        Emu.waitFor(() -> (Short) Emu.get(canvas, "phase") == 4);
        assertFalse(inMenu());
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> (Short) Emu.get(canvas, "phase") == 0);
        choose(3);
        Emu.waitFor(() -> MidiPlayer.musicMuted);
        // The second toggle waits for inputLocked to clear. Three UPs then go from row 3 back to
        // row 0, which continues play, as the step to x 80 shows.
        Emu.waitFor(() -> !(Boolean) Emu.get(canvas, "inputLocked"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !MidiPlayer.musicMuted);
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !inMenu());
        Emu.step(Emu.RIGHT);
        assertEquals(80, Hero.posX);
        choose(4);
        Emu.waitFor(() -> Emu.state() == 2);
        assertEquals(1, Level.levelNumber);
    }
}
