/*
 * Saves at the marker near the start of level 2, reads the record store back to check its bytes,
 * and then loads the save from the main menu's continue row or from the pause menu. The check in
 * record needs exactly one record, so the second save has to overwrite the first.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The save marker writes the "GodPower" record; continue and the pause menu load it back. */
public class SaveTest {
    private static byte[] record() throws Exception {
        // Opening with false does not create the store, and the first id from the enumeration
        // gives the record to read.
        RecordStore store = RecordStore.openRecordStore("GodPower", false);
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        return data;
    }

    /** Saves twice at the marker, so the second save replaces an earlier one. */
    private static void saveAtTheMarker() throws Exception {
        Emu.toPlay();
        Emu.step(Emu.RIGHT);
        for (int i = 0; i < 2; i++) {
            // Each round waits for input to unlock, presses 53, and waits for message 19 and then
            // message 20.
            Emu.waitFor(() -> !(Boolean) Emu.get(Emu.canvas(), "inputLocked"));
            Emu.press(53);
            Emu.waitFor(() -> Emu.message() == 19);
            Emu.waitFor(() -> Emu.message() == 20);
        }
    }

    @Test
    public void saveWritesTheRecordAndContinueRestoresIt() throws Exception {
        saveAtTheMarker();
        byte[] data = record();
        assertEquals(2, data[0]);
        assertEquals(0, data[1]);
        assertEquals(1, data[2]);
        // Two-byte fields are read low byte first: bytes 9 and 10 give 80 + 0 × 256 = 80 for x,
        // and bytes 11 and 12 give 160 for y.
        assertEquals(80, (data[9] & 0xFF) | (data[10] & 0xFF) << 8);
        assertEquals(160, (data[11] & 0xFF) | (data[12] & 0xFF) << 8);
        // Byte 15 holds 4 and byte 49 holds 3, matching stats[0] and dialogRow after continuing.
        assertEquals(4, data[15]);
        assertEquals(3, data[15 + 2 * 17]);
        Emu.toMenu();
        Emu.menuRow(1);
        Emu.waitFor(() -> Emu.state() == 3);
        assertEquals(2, Level.levelNumber);
        assertEquals(80, Hero.posX);
        assertEquals(4, Hero.stats[0]);
        assertEquals(1, ((short[]) Emu.get(Emu.level(), "objectDone"))[0]);
        assertEquals(3, GameCanvas.dialogRow);
        assertEquals(0, (short) (Short) Emu.get(Emu.canvas(), "phase"));
    }

    @Test
    public void pauseMenuLoadsTheSave() throws Exception {
        saveAtTheMarker();
        // After the save, two steps take the hero from 80 to 144, so the load is seen to bring x
        // back to 80.
        Emu.change(() -> Hero.stats[14] = 200);
        Emu.step(Emu.RIGHT);
        Emu.step(Emu.RIGHT);
        assertEquals(144, Hero.posX);
        Emu.press(Emu.RIGHT_SOFT);
        // One DOWN picks the pause menu's second row, which is expected to load the save.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Hero.posX == 80 && Emu.state() == 3 && !(Boolean) Emu.get(Emu.canvas(), "inputLocked"));
        assertEquals(0, Hero.stats[4]);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        Emu.start();
        // With the record deleted, continue falls back to a new game at x 48 with the opening
        // dialog (phase 6, row 0).
        Emu.deleteSave();
        Emu.press(Emu.LEFT_SOFT);
        Emu.toMenuFromIntro();
        Emu.menuRow(1);
        Emu.waitFor(() -> Emu.state() == 3);
        assertEquals(2, Level.levelNumber);
        assertEquals(48, Hero.posX);
        assertEquals(6, (short) (Short) Emu.get(Emu.canvas(), "phase"));
        assertEquals(0, GameCanvas.dialogRow);
    }
}
