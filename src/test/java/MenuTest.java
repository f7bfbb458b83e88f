/*
 * Drives the emulated phone from the intro through every main-menu row except play. Each test
 * reads canvas and static fields through Emu.get and checks the state number, the menu row and the
 * values a row sets. As these tests use them, state 2 is the main menu, 3 is play, 4 is a text
 * page, 6 is the sound prompt and 10 is the exit screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The intro, the main menu and every menu row but the game itself. */
public class MenuTest {
    /**
     * Reads the menu's current row from the static field stage, which the cycling test expects to
     * run from 0 to 6.
     */
    private static short stage() {
        return (Short) Emu.get(null, "stage");
    }

    @Test
    public void introEndsByItselfIntoTheMenuWithTheLightningRain() throws Exception {
        // No key is sent here, so reaching state 2 shows that the intro ends by itself.
        GameCanvas canvas = Emu.toIntro();
        Emu.waitFor(() -> Emu.state() == 2);
        Level level = (Level) Emu.get(canvas, "level");
        // The menu is expected to keep spawning projectiles, and the wait ends once any projectile
        // array starts with 1 and then 4.
        Emu.waitFor(() -> {
            for (int[] shot : (int[][]) Emu.get(level, "projectiles")) {
                if (shot[0] == 1 && shot[1] == 4) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anyKeyEndsTheIntro() throws Exception {
        Emu.toIntro();
        Emu.press(Emu.UP);
        // The tick that takes the key ends the intro, which would otherwise run 138 ticks or more.
        assertEquals(2, Emu.state());
    }

    @Test
    public void menuRowCyclesOverSevenRows() throws Exception {
        Emu.toMenu();
        assertEquals(0, stage());
        // Each press moves one row, with wrapping: UP from row 0 goes to 6, and one press of 56
        // from 6 returns to 0. Then 54 and RIGHT each add one (0 to 2), and 52 and 50 each take
        // one away (2 to 0).
        Emu.press(Emu.UP);
        assertEquals(6, stage());
        Emu.press(56);
        assertEquals(0, stage());
        Emu.press(54);
        Emu.press(Emu.RIGHT);
        assertEquals(2, stage());
        Emu.press(52);
        Emu.press(50);
        assertEquals(0, stage());
    }

    @Test
    public void newGameLoadsLevelTwoWithItsOpeningDialog() throws Exception {
        GameCanvas canvas = Emu.toMenu();
        // Row 0 starts a new game: level 2, phase 6, dialog row 0 and the time limit stats[16]
        // full at 200. Once the dialog has moved to row 1, skipDialogs is expected to leave it at
        // row 3.
        Emu.menuRow(0);
        Emu.waitFor(() -> Emu.state() == 3);
        assertEquals(2, Level.levelNumber);
        assertEquals(6, (short) (Short) Emu.get(canvas, "phase"));
        assertEquals(0, GameCanvas.dialogRow);
        assertEquals(200, Hero.stats[16]);
        Emu.waitFor(() -> GameCanvas.dialogRow == 1);
        Emu.skipDialogs();
        assertEquals(3, GameCanvas.dialogRow);
    }

    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        GameCanvas canvas = Emu.toMenu();
        // Three presses of 56 move the cursor from row 0 to row 3.
        Emu.press(56);
        Emu.press(56);
        Emu.press(56);
        // Opened on the tick where the menu's fire frame counter reaches 3, the page stays open.
        Emu.waitFor(() -> {
            if ((Short) Emu.get(canvas, "counter") != 2) {
                return false;
            }
            // The key is sent from inside the wait, so it lands before the tick that takes counter
            // from 2 to 3. The ten ticks after that show that the page did not close again.
            canvas.keyPressed(53);
            return true;
        });
        Emu.ticks(10);
        assertEquals(4, Emu.state());
        assertEquals("游戏帮助", Emu.get(canvas, "message"));
        Emu.press(56);
        Emu.press(50);
        Emu.press(53);
        Emu.waitFor(() -> Emu.state() == 2);
        // Row 5 opens a second text page with its own message, and the right soft key closes it
        // back to state 2.
        Emu.menuRow(5);
        Emu.waitFor(() -> Emu.state() == 4);
        assertEquals("关于信息", Emu.get(canvas, "message"));
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Emu.state() == 2);
    }

    @Test
    public void soundRowSetsTheMusic() throws Exception {
        Emu.toMenu();
        // Row 4 asks about sound: the right soft key answers with music muted, and 53 turns the
        // music back on and leaves the state at 2.
        Emu.menuRow(4);
        Emu.waitFor(() -> Emu.state() == 6);
        Emu.press(Emu.RIGHT_SOFT);
        assertTrue(MidiPlayer.musicMuted);
        Emu.menuRow(4);
        Emu.waitFor(() -> Emu.state() == 6);
        Emu.press(53);
        assertFalse(MidiPlayer.musicMuted);
        assertEquals(2, Emu.state());
    }

    @Test
    public void exitDialogCancelsOrGoesToTheExitScreen() throws Exception {
        GameCanvas canvas = Emu.toMenu();
        // Rows 2 and 6 both open the exit dialog, and the left soft key cancels it back to the
        // menu.
        Emu.menuRow(2);
        Emu.waitFor(() -> (Boolean) Emu.get(canvas, "exitDialog"));
        Emu.press(Emu.LEFT_SOFT);
        Emu.waitFor(() -> !(Boolean) Emu.get(canvas, "exitDialog"));
        assertEquals(2, Emu.state());
        Emu.menuRow(6);
        Emu.waitFor(() -> (Boolean) Emu.get(canvas, "exitDialog"));
        // After 54, pressing 53 confirms and leads to state 10. There, 53 again sends a platform
        // request and sets the static quit flag.
        Emu.press(54);
        Emu.press(53);
        Emu.waitFor(() -> Emu.state() == 10);
        Emu.press(53);
        Emu.waitFor(() -> Emu.lastPlatformRequest != null);
        assertTrue(Emu.lastPlatformRequest.startsWith("http://portal.example/"));
        assertTrue((Boolean) Emu.get(null, "quit"));
    }
}
