/*
 * Walks the hero from the start of level 2 and checks its items through Hero.stats, the level's
 * objectDone flags, its pickups, the HUD message index and the sound's current track. Key 5 acts
 * on a chest or a door, the * and # keys use the items counted in stats[0] and stats[1], and key 2
 * goes through an open door.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Level 2 items: pickups with their message and sound, the chest, potions, the key and door. */
public class ItemTest {
    @Test
    public void touchingItemsGivesThemWithTrackOne() throws Exception {
        Emu.toPlay();
        Emu.step(Emu.RIGHT);
        assertEquals(4, Hero.stats[0]);
        Emu.waitFor(() -> (Integer) Emu.get(Emu.canvas().sound, "currentTrack") == 1);
        Emu.step(Emu.RIGHT);
        assertEquals(1, Hero.stats[4]);
        assertEquals(9, Emu.message());
        // objectDone holds 1 for each object already taken; the two items just touched are entries
        // 0 and 1.
        short[] done = (short[]) Emu.get(Emu.level(), "objectDone");
        assertEquals(1, done[0]);
        assertEquals(1, done[1]);
    }

    @Test
    public void chestGivesARewardOnceThenStaysEmpty() throws Exception {
        Emu.toPlay();
        // The hold ends at x 176 or beyond, and the assert requires the hero to stop exactly at
        // the chest's spot.
        Emu.hold(Emu.RIGHT, () -> Hero.posX >= 176);
        assertEquals(176, Hero.posX);
        Emu.press(53);
        Emu.waitFor(() -> ((short[]) Emu.get(Emu.level(), "objectDone"))[2] == 1);
        assertTrue(Emu.message() <= 7);
        boolean empty = false;
        for (int[] p : (int[][]) Emu.get(Emu.level(), "pickups")) {
            // After the chest opens, some pickup must have slot 0 at 1 and slot 5 at 15.
            empty |= p[0] == 1 && p[5] == 15;
        }
        assertTrue(empty);
        Emu.settle();
        // A second press on the emptied chest shows message 15 instead of giving another reward.
        Emu.press(53);
        Emu.waitFor(() -> Emu.message() == 15);
    }

    @Test
    public void potionAndElixirRestoreUpToTheMaximum() throws Exception {
        Emu.toPlay();
        Emu.change(() -> Hero.stats[14] = 50);
        Emu.press(42);
        Emu.waitFor(() -> Hero.stats[0] == 2);
        // Starting from 50 health, the potion must leave it at 150 or 151.
        assertTrue(Hero.stats[14] >= 150 && Hero.stats[14] <= 151);
        Emu.change(() -> Hero.stats[15] = 150);
        Emu.press(35);
        Emu.waitFor(() -> Hero.stats[1] == 2);
        assertEquals(200, Hero.stats[15]);
        Emu.change(() -> {
            Hero.stats[0] = 0;
            Hero.stats[14] = 50;
        });
        // With stats[0] at 0 the * key must not heal, so health stays at 50, or 51 if one point
        // comes back.
        Emu.press(42);
        assertTrue(Hero.stats[14] <= 51);
    }

    @Test
    public void keyOpensTheLockedDoorToTheRoom() throws Exception {
        Emu.toPlay();
        Emu.hold(Emu.RIGHT, () -> Emu.map() == 1);
        Emu.hold(Emu.RIGHT, () -> Hero.posX == 187);
        Emu.press(53);
        // Without a key, the first press at x 187 shows message 17.
        Emu.waitFor(() -> Emu.message() == 17);
        Emu.settle();
        Hero.stats[8] = 1;
        Emu.press(53);
        Emu.waitFor(() -> Hero.stats[8] == 0);
        // The key is used up, and the door entry objects[11] has slot 1 at 10.
        assertEquals(10, ((int[][]) Emu.get(Emu.level(), "objects"))[11][1]);
        Emu.settle();
        // Key 2 (code 50) goes through the opened door into map 2, where the hero arrives at (50,
        // 160).
        Emu.press(50);
        Emu.waitFor(() -> Emu.map() == 2);
        assertEquals(50, Hero.posX);
        assertEquals(160, Hero.posY);
    }
}
