import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Level ends: the level-2 boss, the soldier waves of level 3, level 7's last map and level 8. */
public class LevelTest {
    private static int[] boss() {
        return (int[]) Emu.get(Emu.level(), "bossState");
    }

    /** Continues a save standing on map 0 of the level, with the dialog cursor at the given row. */
    private static void continueAt(int level, int dialogRow) throws Exception {
        Emu.start();
        Emu.deleteSave();
        int[] stats = {3, 3, 200, 200, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 200, 200, 100, dialogRow};
        byte[] data = new byte[200];
        data[0] = (byte) level;
        data[3] = 40;
        data[5] = (byte) 160;
        for (int i = 0; i < stats.length; i++) {
            data[9 + 2 * i] = (byte) stats[i];
            data[10 + 2 * i] = (byte) (stats[i] >> 8);
        }
        RecordStore store = RecordStore.openRecordStore("GodPower", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        Emu.press(Emu.LEFT_SOFT);
        Emu.toMenuFromIntro();
        Emu.menuRow(1);
        Emu.waitFor(() -> Emu.state() == 3 && Level.levelNumber == level);
    }

    /** Walks onto the boss map; its dialogs open at the given row and are skipped. */
    private static void toBossMap(int dialogRow) throws Exception {
        GameCanvas canvas = Emu.canvas();
        canvas.keyPressed(Emu.RIGHT);
        try {
            Emu.waitFor(() -> (Short) Emu.get(canvas, "phase") == 6);
        } finally {
            canvas.keyReleased(Emu.RIGHT);
        }
        assertEquals(dialogRow, GameCanvas.dialogRow);
        Emu.skipDialogs();
        Emu.settle();
    }

    /**
     * Leaves the boss one hit point, walks up to it and, facing it, strikes it with melee and
     * lightning in turn.
     */
    private static void beatTheBoss() throws Exception {
        assertEquals(1, Level.bossMode);
        Emu.change(() -> boss()[7] = 1);
        int[] strikes = {0};
        Emu.waitFor(() -> {
            if (Level.bossMode != 1) {
                return true;
            }
            Hero.stats[14] = 200;
            Hero.stats[15] = 200;
            int x = boss()[5];
            int toward = x > Hero.posX ? Emu.RIGHT : Emu.LEFT;
            boolean near = x <= Hero.posX + 20 && x >= Hero.posX - 30;
            boolean faces = Hero.facing == (toward == Emu.RIGHT ? 0 : 2);
            Emu.press(near && faces ? strikes[0]++ % 2 == 0 ? 53 : 48 : toward);
            return false;
        });
    }

    /** Waits for the dialog that ends the fight, checks the row it opens at, and skips it. */
    private static void skipEndDialog(int dialogRow) throws Exception {
        Emu.waitFor(() -> (Short) Emu.get(Emu.canvas(), "phase") == 6);
        assertEquals(dialogRow, GameCanvas.dialogRow);
        Emu.skipDialogs();
    }

    private static void toNextLevel(int level, int dialogRow) throws Exception {
        Emu.waitFor(() -> Emu.state() == 0);
        assertEquals(2, (int) (Integer) Emu.get(Emu.canvas().sound, "currentTrack"));
        Emu.waitFor(() -> Emu.state() == 3 && Level.levelNumber == level);
        assertEquals(100, Hero.stats[16]);
        assertEquals(dialogRow, GameCanvas.dialogRow);
        assertEquals(6, (short) (Short) Emu.get(Emu.canvas(), "phase"));
    }

    @Test
    public void beatingTheBossEndsLevelTwo() throws Exception {
        Emu.toPlay();
        Emu.downToTheRoom();
        toBossMap(3);
        assertEquals(8, GameCanvas.dialogRow);
        beatTheBoss();
        skipEndDialog(8);
        toNextLevel(3, 9);
    }

    @Test
    public void levelThreeEndsWhenTheLastWaveIsBeaten() throws Exception {
        continueAt(3, 10);
        toBossMap(10);
        assertEquals(4, Level.bossMode);
        int[] waves = boss();
        Emu.change(() -> waves[1] = 0);
        int[][] soldiers = (int[][]) Emu.get(Emu.level(), "soldiers");
        Emu.waitFor(() -> Level.bossMode == 5);
        int summoned = 0;
        for (int[] s : soldiers) {
            summoned += s[0] == 1 && s[3] == -1 ? 1 : 0;
        }
        assertEquals(5, summoned);
        // Soldier shots cancel melee hits, so the lightning clears the crowd.
        Emu.waitFor(() -> {
            Hero.stats[14] = 200;
            Hero.stats[15] = 200;
            Emu.press(48);
            return Level.bossMode != 5;
        });
        skipEndDialog(12);
        toNextLevel(4, 13);
    }

    @Test
    public void levelSevenEndsOnReachingItsLastMap() throws Exception {
        continueAt(7, 28);
        toBossMap(28);
        assertEquals(30, GameCanvas.dialogRow);
        toNextLevel(8, 30);
    }

    @Test
    public void levelEightReturnsToTheMainMenu() throws Exception {
        continueAt(8, 31);
        toBossMap(31);
        beatTheBoss();
        skipEndDialog(34);
        assertEquals(-1, GameCanvas.dialogRow);
        Emu.waitFor(() -> Emu.state() == 2);
        assertEquals(1, Level.levelNumber);
    }
}
