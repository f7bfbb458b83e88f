/*
 * Plays the first maps of level 2 key by key and checks the hero's static fields after each move:
 * position, facing, ladder index and current map. Most checks wait on a condition passed to
 * Emu.hold and then compare where the move stopped.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Level 2 moves: walk, turn, walls, jump, ledges, ladders, hiding and map edges. */
public class MoveTest {
    @Test
    public void walkTurnAndTheLeftWall() throws Exception {
        Emu.toPlay();
        Emu.step(Emu.RIGHT);
        // A step right moves 32, so the hero ends at 80.
        assertEquals(80, Hero.posX);
        // Facing right, the first LEFT only turns the hero (facing 2) and leaves x at 80.
        Emu.step(Emu.LEFT);
        assertEquals(2, Hero.facing);
        assertEquals(80, Hero.posX);
        Emu.hold(Emu.LEFT, () -> Hero.posX == 16);
        // At x 16 the left wall stops one more press.
        Emu.press(Emu.LEFT);
        Emu.settle();
        assertEquals(16, Hero.posX);
    }

    @Test
    public void jumpRisesAndLandsAhead() throws Exception {
        Emu.toPlay();
        int[] top = {160};
        // The condition tracks the highest point (lowest y) and ends once the hero is back on the
        // ground at y 160 with state[0] at 0. The apex is 108, 52 above the ground, and the
        // landing is at x 118.
        Emu.hold(50, () -> {
            top[0] = Math.min(top[0], Hero.posY);
            return top[0] < 160 && Hero.posY == 160 && ((int[]) Emu.get(Emu.hero(), "state"))[0] == 0;
        });
        assertEquals(108, top[0]);
        assertEquals(118, Hero.posX);
    }

    @Test
    public void edgesLeadToTheNeighbouringMaps() throws Exception {
        Emu.toPlay();
        // Walking off the right edge loads map 1 with the hero near its left side at the same
        // height.
        Emu.hold(Emu.RIGHT, () -> Emu.map() == 1);
        assertTrue(Hero.posX < 40);
        assertEquals(160, Hero.posY);
        // As in the walk test, this step only turns the hero left before the walk back to map 0.
        Emu.step(Emu.LEFT);
        Emu.hold(Emu.LEFT, () -> Emu.map() == 0);
        assertTrue(Hero.posX > 180);
        assertEquals(160, Hero.posY);
    }

    @Test
    public void ladderLeadsToTheMapBelowAndBack() throws Exception {
        Emu.toPlay();
        Emu.downToTheRoom();
        assertEquals(160, Hero.posY);
        // The climb ends once map 0 is back and the hero is off the ladder (index -1), and the
        // hero then settles at y 160.
        Emu.hold(Emu.UP, () -> Emu.map() == 0 && Hero.ladderIndex == -1);
        Emu.waitFor(() -> Hero.posY == 160);
        assertEquals(0, Emu.map());
    }

    @Test
    public void ladderToThePlatformAndOffItsLedge() throws Exception {
        Emu.toPlay();
        Emu.hold(Emu.RIGHT, () -> Emu.map() == 1);
        // The hero steps right to x 9 or more, where UP is expected to catch the ladder up to the
        // platform at y 100.
        while (Hero.posX < 9) {
            Emu.step(Emu.RIGHT);
        }
        Emu.hold(Emu.UP, () -> Hero.posY < 130);
        Emu.hold(Emu.UP, () -> Hero.ladderIndex == -1);
        Emu.waitFor(() -> Hero.posY == 100);
        // DOWN from the platform puts the hero back on the ladder (index 0 or more). Later,
        // walking right off the ledge falls to y 160 past x 106.
        Emu.hold(Emu.DOWN, () -> Hero.posY > 100);
        assertTrue(Hero.ladderIndex >= 0);
        Emu.hold(Emu.UP, () -> Hero.ladderIndex == -1);
        Emu.waitFor(() -> Hero.posY == 100);
        Emu.hold(Emu.RIGHT, () -> Hero.posY > 100);
        Emu.waitFor(() -> Hero.posY == 160);
        assertTrue(Hero.posX > 106);
    }

    @Test
    public void hidingSpotHangsAndDrops() throws Exception {
        Emu.toPlay();
        Emu.step(Emu.LEFT);
        // After turning and walking to the wall, 50 is expected to hang the hero at (32, 128), and
        // 56 is expected to drop the hero to the floor at x 20.
        Emu.hold(Emu.LEFT, () -> Hero.posX <= 16);
        Emu.press(50);
        Emu.settle();
        assertEquals(32, Hero.posX);
        assertEquals(128, Hero.posY);
        Emu.press(56);
        Emu.waitFor(() -> Hero.posY == 160);
        assertEquals(20, Hero.posX);
    }
}
