/*
 * Each test starts a new game in level 2 play through Emu, presses number keys between ticks, and
 * reads the first soldier, the level's projectiles pool and Hero.stats[15] as mana. The helpers
 * count the shots an attack key spawned, and the asserts compare mana before and after each
 * attack.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Level 2 attacks: melee, bow, dash and lightning, their mana costs and the lack of mana. */
public class AttackTest {
    /**
     * Counts pool entries whose slot 0 is 1 and whose slot 1 equals def.
     */
    private static int shots(int def) {
        int n = 0;
        for (int[] shot : (int[][]) Emu.get(Emu.level(), "projectiles")) {
            if (shot[0] == 1 && shot[1] == def) {
                n++;
            }
        }
        return n;
    }

    /** Presses an attack key and returns the number of shots of the definition it spawned. */
    private static int attack(int key, int def) throws Exception {
        Emu.settle();
        int[] spawned = {0};
        // The check runs after each tick while the key is down, so the key is let go at the first
        // tick in which a shot of def exists; spawned keeps that count for the return.
        Emu.hold(key, () -> (spawned[0] = shots(def)) > 0);
        return spawned[0];
    }

    @Test
    public void meleeKillsTheSoldier() throws Exception {
        Emu.toPlay();
        int[] soldier = ((int[][]) Emu.get(Emu.level(), "soldiers"))[0];
        Emu.waitFor(() -> soldier[4] <= 80);
        // Each round waits for the hero to settle and then presses key 5 (code 53) once. It
        // repeats until the soldier's slot 0 leaves 1, and the assert expects it to end at 2.
        Emu.waitFor(() -> {
            Emu.settle();
            Emu.press(53);
            return soldier[0] != 1;
        });
        assertEquals(2, soldier[0]);
    }

    @Test
    public void bowDashAndLightningSpendTheirMana() throws Exception {
        Emu.toPlay();
        attack(49, 2);
        assertTrue(Hero.stats[15] >= 192 && Hero.stats[15] <= 194);
        int mana = Hero.stats[15];
        int x = Hero.posX;
        attack(51, 5);
        // The dash is measured once the hero is back at y 160; by then he stands 75 px right of
        // where he started.
        Emu.waitFor(() -> Hero.posY == 160);
        assertTrue(Hero.stats[15] >= mana - 50 && Hero.stats[15] <= mana - 48);
        assertEquals(x + 75, Hero.posX);
        mana = Hero.stats[15];
        // Key 0 (code 48) must spawn six shots of definition 4 in one go.
        assertEquals(6, attack(48, 4));
        assertTrue(Hero.stats[15] >= mana - 60 && Hero.stats[15] <= mana - 58);
    }

    @Test
    public void withoutManaTheAttackFails() throws Exception {
        Emu.toPlay();
        // The mana is set between two ticks so no tick overwrites it before key 0 is tried.
        Emu.change(() -> Hero.stats[15] = 40);
        Emu.press(48);
        Emu.waitFor(() -> Emu.message() == 18);
        Emu.settle();
        Emu.press(51);
        Emu.settle();
        assertEquals(0, shots(4) + shots(5));
        assertTrue(Hero.stats[15] >= 40 && Hero.stats[15] <= 42);
        Emu.change(() -> Hero.stats[15] = 7);
        Emu.press(49);
        Emu.settle();
        assertEquals(0, shots(2));
        assertEquals(160, Hero.posY);
    }
}
