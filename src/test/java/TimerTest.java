import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The time limit stats[16]: it counts down in play, warns at 10 and ends the game at 0. */
public class TimerTest {
    @Test
    public void timerCountsDownWarnsAndRunsOut() throws Exception {
        Emu.toPlay();
        int start = Hero.stats[16];
        Emu.waitFor(() -> Hero.stats[16] == start - 1, 3000);
        Hero.stats[16] = 11;
        Emu.waitFor(() -> Hero.stats[16] == 10, 3000);
        Emu.waitFor(() -> Emu.message() == 36, 500);
        Hero.stats[16] = 1;
        Emu.waitFor(() -> Emu.state() == 7, 5000);
        assertEquals(0, Hero.stats[16]);
        assertEquals(38, Emu.message());
    }

    @Test
    public void timeItemAddsTenUpToTwoHundred() throws Exception {
        Emu.toPlay();
        Emu.downToTheRoom();
        Hero.stats[16] = 195;
        Emu.step(Emu.RIGHT);
        Emu.waitFor(() -> Emu.message() == 14, 2000);
        assertEquals(200, Hero.stats[16]);
    }
}
