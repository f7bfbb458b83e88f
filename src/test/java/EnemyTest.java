import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Level 2 enemies and hazards: they move, attack, hurt the hero, die, drop and respawn. */
public class EnemyTest {
    private static int[][] pool(String name) {
        return (int[][]) Emu.get(Emu.level(), name);
    }

    private static boolean shot(int def) {
        for (int[] s : pool("projectiles")) {
            if (s[0] == 1 && s[1] == def) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void soldierShootsTheHeroThenDiesAndRespawns() throws Exception {
        Emu.toPlay();
        int[] soldier = pool("soldiers")[0];
        Emu.waitFor(() -> Hero.stats[14] < 200 && Hero.hurtTimer > 0);
        Emu.waitFor(() -> {
            Emu.settle();
            Emu.press(53);
            return soldier[0] != 1;
        });
        assertEquals(2, soldier[0]);
        Emu.waitFor(() -> soldier[0] == 1);
        assertEquals(200, soldier[4]);
    }

    @Test
    public void defenceLowersTheDamageOfAShot() throws Exception {
        Emu.toPlay();
        int[] hp = new int[1];
        Emu.change(() -> {
            Hero.stats[9] = 3;
            hp[0] = Hero.stats[14];
            Emu.level().spawnProjectile(6, 0, Hero.posX + 10, Hero.posY, 1, 2);
        });
        Emu.waitFor(() -> Hero.stats[14] < hp[0]);
        // Health comes back one point every 46 ticks, maybe while the shot flies.
        assertTrue(Hero.stats[14] >= hp[0] - 13 && Hero.stats[14] <= hp[0] - 12);
        Emu.change(() -> {
            Hero.stats[7] = 400;
            Hero.activeItem = 7;
            hp[0] = Hero.stats[14];
            Emu.level().spawnProjectile(6, 0, Hero.posX + 10, Hero.posY, 1, 2);
        });
        Emu.waitFor(() -> Hero.stats[14] < hp[0]);
        assertTrue(Hero.stats[14] >= hp[0] - 11 && Hero.stats[14] <= hp[0] - 10);
    }

    @Test
    public void smokeVentRisesAndSinks() throws Exception {
        Emu.toPlay();
        int[] smoke = pool("smokes")[0];
        Emu.waitFor(() -> smoke[0] == 1 && smoke[2] == 24);
        Emu.waitFor(() -> smoke[2] == 0 && smoke[1] == 0);
    }

    @Test
    public void flyerMouseAndHookOnTheSecondMap() throws Exception {
        Emu.toPlay();
        Emu.hold(Emu.RIGHT, () -> Emu.map() == 1);
        int[] flyer = pool("flyers")[0];
        int[] hook = pool("hooks")[0];
        int[] mouse = (int[]) Emu.get(Emu.level(), "miceState");
        Emu.waitFor(() -> flyer[0] == 1 && flyer[4] < 200);
        Emu.waitFor(() -> hook[4] == 140);
        Emu.step(Emu.LEFT);
        // One wait from the tick the mouse runs in, left one hit point, with 5 pressed at every
        // tick: the first strike always meets it. most stays -1 until it runs in.
        int[] most = {-1};
        Emu.waitFor(() -> {
            if (most[0] < 0) {
                if (mouse[0] != 1) {
                    return false;
                }
                most[0] = 0;
                mouse[6] = 1;
            }
            Emu.canvas().keyPressed(53);
            int drops = 0;
            for (int[] p : pool("pickups")) {
                drops += p[0] == 2 ? 1 : 0;
            }
            most[0] = Math.max(most[0], drops);
            return mouse[0] == 0 && most[0] > 0;
        });
        // Each hit may drop one more; the death always drops four.
        assertTrue(most[0] >= 4);
    }

    @Test
    public void axeSoldierAndGulperInTheRoom() throws Exception {
        Emu.toPlay();
        Emu.downToTheRoom();
        int[][] gulpers = pool("gulpers");
        int x = gulpers[0][4];
        Emu.waitFor(() -> gulpers[0][4] != x);
        // A gulper that flinches from a hit holds up no other: a second one, watching, acts in
        // that tick.
        int[] ticks = {0};
        Emu.waitFor(() -> {
            if (ticks[0]++ > 0) {
                return true;
            }
            gulpers[1] = gulpers[0].clone();
            gulpers[1][1] = 0;
            gulpers[1][8] = 0;
            gulpers[0][9] = 5;
            return false;
        });
        assertTrue(gulpers[1][1] != 0 || gulpers[1][8] != 0);
        // One step back from the ladder the hero is out of the axe soldier's reach, where a roll
        // that misses rests it 50 ticks in watch.
        Emu.hold(Emu.LEFT, () -> Hero.posX < 120);
        int[] axe = pool("axSoldiers")[0];
        int[] rest = {-1};
        Emu.waitFor(() -> {
            Hero.stats[14] = 200;
            int before = rest[0];
            rest[0] = axe[1] == 0 ? axe[8] : -1;
            return before == 50;
        });
        assertEquals(49, rest[0]);
        Emu.waitFor(() -> {
            Hero.stats[14] = 200;
            return shot(7);
        });
        // A gulper that walks into the pit comes back after 101..200 ticks.
        Emu.waitFor(() -> shot(8) || shot(9));
        Emu.waitFor(() -> Hero.stats[14] < 200);
    }
}
