/*
 * Enters the shop from the room below and buys items with FIRE. Each purchase is checked by its
 * message and by the changes to the stats, where stats[4] holds the coins.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The shop behind the locked door: prices in star coins, the caps and leaving. */
public class ShopTest {
    /**
     * Waits for counter 0 before FIRE, then for the expected message.
     */
    private static void buy(String message) throws Exception {
        GameCanvas canvas = Emu.canvas();
        Emu.waitFor(() -> (Short) Emu.get(canvas, "counter") == 0);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> message.equals(Emu.get(canvas, "message")));
    }

    @Test
    public void shopSellsAtItsPricesUpToTheCaps() throws Exception {
        GameCanvas canvas = Emu.toPlay();
        Emu.downToTheRoom();
        Emu.step(Emu.LEFT);
        Emu.step(Emu.LEFT);
        Emu.press(50);
        Emu.waitFor(() -> (Short) Emu.get(canvas, "phase") == 5);
        Emu.press(56);
        // With 19 coins the first item is refused. From 100 coins it costs 20 (down to 80), the
        // next item costs 15 (down to 65) and the level step costs 50 (down to 15), which raises
        // stats 2, 14 and 15 to 250.
        Hero.stats[4] = 19;
        buy("星币不足");
        assertEquals(4, Hero.stats[0]);
        Hero.stats[4] = 100;
        buy("回血剂购买成功");
        assertEquals(5, Hero.stats[0]);
        assertEquals(80, Hero.stats[4]);
        Emu.press(56);
        buy("凝神液购买成功");
        assertEquals(4, Hero.stats[1]);
        assertEquals(65, Hero.stats[4]);
        Emu.press(56);
        buy("等级提升");
        assertEquals(15, Hero.stats[4]);
        assertEquals(250, Hero.stats[2]);
        assertEquals(250, Hero.stats[14]);
        assertEquals(250, Hero.stats[15]);
        Hero.stats[4] = 100;
        Hero.stats[1] = 99;
        // 50 goes back one row, to the item that raised stats[1]. At 99 that item is refused, and
        // the 100 coins stay.
        Emu.press(50);
        buy("凝神液已满");
        assertEquals(100, Hero.stats[4]);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> (Short) Emu.get(canvas, "phase") == 0);
    }
}
