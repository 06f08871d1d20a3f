/*
 * Saving and resuming are tested through the title menu, the loading screen and the Storage calls,
 * with every test starting from deleted record stores and a freshly started game. The main test
 * plays into level 0, collects the kept gold and changes script state, slot values, demo data, buy
 * flags, coins and keys. It then jumps to level 1, restarts the game with all of those values
 * cleared, and checks that Resume brings every one of them back. Other tests drive the delete
 * prompt's two soft keys, and round-trip Storage.saveGame and loadGame directly, including a
 * record cut one byte short and a slot never written.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Saving and resuming a game, played through GameCanvas and Storage. */
public class SaveTest extends GameTest {
    /**
     * Both store names are deleted before each test and looked up by name in the delete-prompt
     * tests; only TL is read back byte for byte.
     */
    private static final String TL = "CL_GAME_TL", RL = "CL_GAME_RL";

    @Before
    public void cleanStart() throws Exception {
        // Deleting a store that does not exist throws, so the exception is ignored and a test may
        // start with either store absent.
        for (String name : new String[] {TL, RL}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
        startGame();
        GameCanvas.paused = false;
        KeyInput.resetKeys();
        // Static fields outlive a test in the same JVM, so a prompt left open by an earlier test
        // would otherwise still be showing.
        setStatic("showingDeletePrompt", false);
        setStatic("showingNoData", false);
        setStatic("resetPending", false);
    }

    /**
     * getDeclaredField finds private fields of GameCanvas itself only, and the null target works
     * because each field set here is static; a misspelt name throws NoSuchFieldException.
     */
    private static void setStatic(String name, boolean value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    private void title() {
        // Waits up to 100 frames for the title (screen 2), then runs one more frame before
        // checking that it is still there.
        framesUntilScreen(2, 100);
        frame();
        assertEquals(2, GameCanvas.screenId);
    }

    private void untilInLevel() {
        // Screen 3 is the loading screen, so the level screen 4 can take up to 400 frames to
        // appear.
        framesUntilScreen(4, 400);
        assertEquals(4, GameCanvas.screenId);
        frame();
    }

    private void enterLevel0() throws Exception {
        title();
        // loadMode is set before loadLevelAt, so the load that loadLevelAt starts runs in mode 0.
        GameCanvas.loadMode = 0;
        GameCanvas.loadLevelAt(0);
        untilInLevel();
        assertEquals(0, GameCanvas.currentLevel);
    }

    // the gold of level 0 that the save keeps
    private static int keptGold() {
        // The first record in table order whose class (field 0) is 2 and whose flag field (field
        // 2) has bit 0x10 set; the AssertionError fails the test with a message when level 0 has
        // no such gold.
        for (int id = 0; id < ActorTable.actorCount; id++) {
            int at = ActorTable.actorOffsets[id];
            if (ActorTable.actorData[at] == 2 && (ActorTable.actorData[at + 2] & 0x10) != 0) return id;
        }
        throw new AssertionError("no kept gold in level 0");
    }

    private static boolean collected(int id) {
        // Both bits must be set: a flag word of 0x92 counts as collected, while 0x12 or 0x80 does
        // not.
        return (ActorTable.actorData[ActorTable.actorOffsets[id] + 2] & 0x82) == 0x82;
    }

    // collects the gold by flying the hero onto it
    private void collectGold(int gold) {
        // A slot index of 0 or more means the actor is active; the gold must also start
        // uncollected, or the loop below would prove nothing.
        assertTrue("gold is active", GameCanvas.actorSlotOf[gold] >= 0);
        assertFalse(collected(gold));
        for (int i = 0; i < 30 && !collected(gold); i++) {
            // Positions are fixed point with 8 fraction bits, so 200 << 8 is pixel 200; the hero
            // is put back every frame for up to 30 frames, so the frame's own movement cannot
            // carry it away.
            GameCanvas.hero.posX = 200 << 8;
            GameCanvas.hero.posY = 448 << 8;
            frame();
        }
        assertTrue("gold collected", collected(gold));
    }

    private static short[] goldRecord(int gold) {
        // Records are keyed by the decimal string of packSaveKey(0, 0, id); this returns null when
        // no record exists for the gold.
        return (short[]) GameCanvas.savedRecords.get(String.valueOf(GameCanvas.packSaveKey(0, 0, gold)));
    }

    // --- the jobs ---

    @Test
    public void enteringALevelSavesAndResumeLoadsTheSameLevelAndValues() throws Exception {
        enterLevel0();
        int gold = keptGold();
        collectGold(gold);
        short[] state = ScriptState.state;
        // Only the last entry is changed, and only when the state is non-empty; the whole array is
        // compared after the restart anyway.
        if (state.length > 0) state[state.length - 1] = 31;
        SaveSlotTable.slots[0].value = 11;
        SaveSlotTable.slots[1].value = -12;
        GameCanvas.demoData[0][0] = 13;
        GameCanvas.buyFlags = new int[] {1, 0, 3, 4};
        GameCanvas.hero.coins = 21;
        GameCanvas.hero.keys = 22;
        // Jumps to level 1 at the hero's current pixel place; the snapshot of the script state is
        // taken once level 1 is showing.
        GameCanvas.jumpToLevel(1, GameCanvas.hero.posX >> 8, GameCanvas.hero.posY >> 8, 0, false);
        untilInLevel();
        assertEquals(1, GameCanvas.currentLevel);
        short[] savedState = ScriptState.state.clone();

        // the game starts again, its values lost
        startGame();
        // Every value that the save should bring back is cleared here, so after Resume only the
        // record store can have restored it.
        GameCanvas.currentLevel = 0;
        GameCanvas.savedRecords.clear();
        ScriptState.state = new short[0];
        SaveSlotTable.slots[0].value = SaveSlotTable.slots[1].value = 0;
        GameCanvas.demoData[0][0] = 0;
        GameCanvas.buyFlags = new int[4];
        GameCanvas.hero.coins = GameCanvas.hero.keys = 0;
        title();
        // With a save present the menu opens on Resume, and a single FIRE goes straight to the
        // loading screen.
        assertEquals("the menu starts on Resume", "Resume", GameCanvas.menuItems[GameCanvas.menuIndex]);
        press(FIRE);
        assertEquals("through the loading screen", 3, GameCanvas.screenId);
        untilInLevel();
        assertEquals(1, GameCanvas.currentLevel);
        assertArrayEquals(savedState, ScriptState.state);
        assertEquals(11, SaveSlotTable.slots[0].value);
        assertEquals(-12, SaveSlotTable.slots[1].value);
        assertEquals(13, GameCanvas.demoData[0][0]);
        assertArrayEquals(new int[] {1, 0, 3, 4}, GameCanvas.buyFlags);
        short[] record = goldRecord(gold);
        assertNotNull("level 0's kept gold", record);
        // The first short of a saved record is the actor's flag word, so the collected bits are
        // checked there.
        assertEquals("collected", 0x82, record[0] & 0x82);
        assertEquals("coins", 21, GameCanvas.hero.coins);
        assertEquals("keys", 22, GameCanvas.hero.keys);
    }

    @Test
    public void reenteringALevelPutsBackItsKeptActors() throws Exception {
        enterLevel0();
        int gold = keptGold();
        collectGold(gold);
        // records of actors that are not active when the level comes back stop none of the others
        for (int id = 0; id < ActorTable.actorCount; id++) {
            // Every actor that is not active gets a record holding only its flag word, so level 0
            // is re-entered with records for actors that will not be active on arrival.
            if (GameCanvas.actorSlotOf[id] < 0) GameCanvas.putActorSave(0, 0, id, new short[] {ActorTable.actorData[ActorTable.actorOffsets[id] + 2]});
        }
        // Try Again
        GameCanvas.jumpToLevel(0, 100, 400, 0, false);
        untilInLevel();
        assertTrue("table flags put back", collected(gold));
        // An actorSlotOf of -1 means no slot, so the collected gold is not brought back to life.
        assertEquals("collected gold stays gone", -1, GameCanvas.actorSlotOf[gold]);
        assertEquals(0x82, goldRecord(gold)[0] & 0x82);
    }

    @Test
    public void deletePromptOkDeletesTheSaveAndStartsLevel0() throws Exception {
        GameCanvas.currentLevel = 3;
        // The && means RL is saved only if saving TL succeeded, and both must succeed.
        assertTrue(Storage.saveGame(TL, 1) && Storage.saveGame(RL, 1));
        title();
        assertEquals(1, GameCanvas.menuIndex);
        setStatic("showingDeletePrompt", true); // Play with a saved game, behind the emulator check
        // The left soft key confirms the prompt: both stores are already gone before the level
        // loads, and the new game starts on level 0.
        press(SOFT_LEFT);
        assertFalse(Arrays.asList(stores()).contains(TL));
        assertFalse(Arrays.asList(stores()).contains(RL));
        untilInLevel();
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void deletePromptBackKeepsTheSave() throws Exception {
        GameCanvas.currentLevel = 3;
        assertTrue(Storage.saveGame(TL, 1) && Storage.saveGame(RL, 1));
        title();
        setStatic("showingDeletePrompt", true);
        // The right soft key closes the prompt and leaves the title in place; loading the store
        // afterwards proves that the saved level 3 can still be read.
        press(SOFT_RIGHT);
        frames(10);
        assertEquals(2, GameCanvas.screenId);
        assertTrue(Arrays.asList(stores()).containsAll(Arrays.asList(TL, RL)));
        GameCanvas.currentLevel = 0;
        assertTrue(Storage.loadGame(TL, 1));
        assertEquals(3, GameCanvas.currentLevel);
        // After the prompt closes, FIRE on the title acts as Resume again and reaches the loading
        // screen.
        press(FIRE);
        assertEquals("the menu works again: Resume", 3, GameCanvas.screenId);
    }

    private static String[] stores() {
        // listRecordStores returns null rather than an empty array when the application has no
        // stores.
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    // --- the faults they rest on ---

    @Test
    public void recordLayoutReadsBackAsWritten() throws Exception {
        // A key with an empty array and negative values in every field check that lengths and
        // signed values survive the round trip.
        GameCanvas.currentLevel = 7;
        Hashtable records = GameCanvas.savedRecords;
        records.clear();
        records.put("5", new short[] {-1, 2});
        records.put("16777217", new short[0]);
        ScriptState.state = new short[] {3, -4, 5};
        SaveSlotTable.slots[0].value = 6;
        SaveSlotTable.slots[1].value = -7;
        GameCanvas.demoData[0][0] = -8;
        GameCanvas.buyFlags = new int[] {9, 10, 11, 12};
        GameCanvas.hero.coins = 13;
        GameCanvas.hero.keys = -14;
        assertTrue(Storage.saveGame(TL, 1));
        assertTrue(Storage.hasSavedGame());
        RecordStore store = RecordStore.openRecordStore(TL, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // savedSlots[0] keeps the first 16 bytes of slot 1's record, so slot numbers are one
        // higher than their indices.
        assertArrayEquals("first bytes kept in savedSlots", Arrays.copyOf(data, 16), Storage.savedSlots[0]);

        GameCanvas.currentLevel = 0;
        records.clear();
        ScriptState.state = new short[0];
        SaveSlotTable.slots[0].value = SaveSlotTable.slots[1].value = 0;
        GameCanvas.demoData[0][0] = 0;
        GameCanvas.buyFlags = new int[4];
        // Coins and keys are loaded into Storage.savedHero, not GameCanvas.hero, so those are the
        // fields cleared and checked here.
        Storage.savedHero.coins = Storage.savedHero.keys = 0;
        assertTrue(Storage.loadGame(TL, 1));
        assertEquals(7, GameCanvas.currentLevel);
        assertEquals(2, records.size());
        assertArrayEquals(new short[] {-1, 2}, (short[]) records.get("5"));
        assertArrayEquals(new short[0], (short[]) records.get("16777217"));
        assertArrayEquals(new short[] {3, -4, 5}, ScriptState.state);
        assertEquals(6, SaveSlotTable.slots[0].value);
        assertEquals(-7, SaveSlotTable.slots[1].value);
        assertEquals(-8, GameCanvas.demoData[0][0]);
        assertArrayEquals(new int[] {9, 10, 11, 12}, GameCanvas.buyFlags);
        assertEquals(13, Storage.savedHero.coins);
        assertEquals(-14, Storage.savedHero.keys);
    }

    @Test
    public void missingOrShortRecordIsNoSavedGame() throws Exception {
        assertFalse("no store", Storage.loadGame(TL, 1));
        assertFalse("the store the failed load opened has no record", Storage.hasSavedGame());
        GameCanvas.currentLevel = 2;
        assertTrue(Storage.saveGame(TL, 1));
        RecordStore store = RecordStore.openRecordStore(TL, false);
        byte[] data = store.getRecord(1);
        // Rewrites the record one byte shorter than was saved, so loading runs out of data.
        store.setRecord(1, data, 0, data.length - 1);
        store.closeRecordStore();
        assertFalse("short record", Storage.loadGame(TL, 1));
        assertFalse("slot 2 was never written", Storage.loadGame(TL, 2));
        // on the title, Resume of the short record shows "No game data" and starts no level
        title();
        press(FIRE);
        frames(10);
        assertEquals(2, GameCanvas.screenId);
        // The flag is private, so it is read through reflection.
        Field noData = GameCanvas.class.getDeclaredField("showingNoData");
        noData.setAccessible(true);
        assertTrue(noData.getBoolean(null));
    }
}
