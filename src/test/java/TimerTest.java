/*
 * Shortens the time limit by setting stats[16] between ticks with Emu.change, then waits for the
 * game's response.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The time limit stats[16]: it counts down in play, warns at 10 and ends the game at 0. */
public class TimerTest {
    @Test
    public void timerCountsDownWarnsAndRunsOut() throws Exception {
        Emu.toPlay();
        int start = Hero.stats[16];
        Emu.waitFor(() -> Hero.stats[16] == start - 1);
        // From 11 the next count gives 10 and message 36. From 1 the count reaches 0, which gives
        // state 7 and message 38.
        Emu.change(() -> Hero.stats[16] = 11);
        Emu.waitFor(() -> Hero.stats[16] == 10);
        Emu.waitFor(() -> Emu.message() == 36);
        Emu.change(() -> Hero.stats[16] = 1);
        Emu.waitFor(() -> Emu.state() == 7);
        assertEquals(0, Hero.stats[16]);
        assertEquals(38, Emu.message());
    }

    @Test
    public void timeItemAddsTenUpToTwoHundred() throws Exception {
        Emu.toPlay();
        Emu.downToTheRoom();
        // 195 plus the item's 10 would be 205, so the time is capped at 200.
        Emu.change(() -> Hero.stats[16] = 195);
        Emu.step(Emu.RIGHT);
        Emu.waitFor(() -> Emu.message() == 14);
        assertEquals(200, Hero.stats[16]);
    }
}
