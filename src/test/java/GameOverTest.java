/*
 * Covers two ways of losing in level 2: falling out of the room's map and having no health left.
 * Each must lead through state 7 with sound track 4, then to state 2 with Level.levelNumber back
 * at 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Game over: track 4, the game-over screen, then the main menu on level 1. */
public class GameOverTest {
    private static void gameOverThenMenu() throws Exception {
        Emu.waitFor(() -> Emu.state() == 7);
        assertEquals(4, (int) (Integer) Emu.get(Emu.canvas().sound, "currentTrack"));
        Emu.waitFor(() -> Emu.state() == 2);
        assertEquals(1, Level.levelNumber);
    }

    @Test
    public void fallingOutOfTheMapEndsTheGame() throws Exception {
        Emu.toPlay();
        Emu.downToTheRoom();
        Emu.step(Emu.LEFT);
        // A press with no release keeps left held, so the hero walks on past the room's edge.
        Emu.canvas().keyPressed(Emu.LEFT);
        gameOverThenMenu();
    }

    @Test
    public void noHealthLeftEndsTheGame() throws Exception {
        Emu.toPlay();
        Emu.change(() -> Hero.stats[14] = 1);
        gameOverThenMenu();
        assertEquals(0, Hero.stats[14]);
    }
}
