/*
 * Walks the main menu and the screens it leads to through the Mid harness: options, lists that
 * depend on saved progress and hard mode, the new game and reset questions, help, about, high
 * scores, the service page, exit, interruptions and taps. Saving is checked by changing a field
 * afterwards and calling loadSave(false), which restores what the game last stored. Screens are
 * told apart by screenState, and questions by confirmTextId and confirmChoice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** Menus, settings and saved progress. */
public class MenuTest extends GameTest {

    @Test
    public void optionsToggleSoundVibrationAndDifficultyAndLeavingSaves() throws Exception {
        m = Mid.toMenu();
        m.choose(1023);
        m.waitState(16);
        // The options rows are sound, vibration, difficulty and reset progress, in that order, and
        // DOWN steps from one row to the next.
        assertArrayEquals(new short[] {1055, 1056, 1065, 1077}, m.items());
        m.press(Mid.FIRE);
        assertTrue("sound on", m.z("soundEnabled"));
        m.press(Mid.FIRE);
        assertFalse("sound off", m.z("soundEnabled"));
        m.press(Mid.DOWN);
        boolean vibration = m.z("vibrationEnabled");
        m.press(Mid.FIRE);
        assertEquals(!vibration, m.z("vibrationEnabled"));
        m.press(Mid.DOWN);
        // Each FIRE on the difficulty row steps the value and wraps. Starting from 1, three
        // presses give 0, 1, 0 while only two levels exist. With flagPending set, level 2 joins
        // the cycle.
        assertEquals("0..1 without hard mode", "1 0 1 0", difficulties(3));
        m.set("flagPending", true);
        assertEquals("0..2 with hard mode", "0 1 2 0 1 2", difficulties(5));

        // Leaving options with the right soft key writes the save. The fields are then changed and
        // reloaded, so only stored values come back, such as difficulty 2 from the last press.
        m.press(Mid.RSK);
        m.waitState(6);
        m.set("difficulty", 1);
        m.set("vibrationEnabled", vibration);
        m.set("flagPending", false);
        m.call("loadSave", false);
        assertEquals("saved on leaving", 2, m.i("difficulty"));
        assertEquals(!vibration, m.z("vibrationEnabled"));
        assertTrue(m.z("flagPending"));
    }

    /**
     * Records difficulty before each FIRE press and after the last one, separated by spaces, so 3
     * presses give four values.
     */
    private String difficulties(int presses) throws Exception {
        String seen = "" + m.i("difficulty");
        for (int n = 0; n < presses; n++) {
            m.press(Mid.FIRE);
            seen += " " + m.i("difficulty");
        }
        return seen;
    }

    @Test
    public void menuListsFollowProgressAndHardMode() throws Exception {
        m = Mid.toMenu();
        assertArrayEquals("no Continue before a level is reached",
                new short[] {1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026}, m.items());
        // The difficulty choice (state 21) offers two entries until hard mode is unlocked, then
        // three; the second pass runs with flagPending set. The cursor starts on the current
        // difficulty, 1.
        for (short[] difficulties : new short[][] {{1062, 1063}, {1062, 1063, 1064}}) {
            m.choose(1022);
            m.waitState(21);
            assertArrayEquals(difficulties, m.items());
            assertEquals("on the current difficulty", 1, m.i("cursor"));
            m.press(Mid.RSK);
            m.waitState(6);
            m.set("flagPending", true);
        }
        // Once the menu is rebuilt, a reached level puts Continue (1037) at the top, making nine
        // entries.
        m.set("levelIndex", 2);
        reenterMenu();
        assertEquals(1037, m.items()[0]);
        assertEquals(9, m.items().length);
    }

    /** The main menu is built on entry: through Options and back. */
    private void reenterMenu() throws Exception {
        m.choose(1023);
        m.waitState(16);
        m.press(Mid.RSK);
        m.waitState(6);
    }

    @Test
    public void aNewGameOverSavedProgressAsksFirstAndKeepsHardMode() throws Exception {
        m = Mid.toMenu();
        m.set("levelIndex", 3);
        m.set("listLength", 3);
        m.set("flagPending", true);
        m.scores()[0] = 500;
        reenterMenu();
        // Pass 0 keeps the default No, and pass 1 moves UP to Yes. No returns to the menu with
        // levelIndex still 3. Yes goes to the difficulty choice with levelIndex -1.
        for (int yes = 0; yes < 2; yes++) {
            m.choose(1022);
            m.waitState(14);
            assertEquals(1071, m.i("confirmTextId"));
            assertEquals("No first", 1, m.i("confirmChoice"));
            m.press(Mid.UP, yes);
            m.press(Mid.FIRE);
            m.waitState(yes == 0 ? 6 : 21);
            assertEquals(yes == 0 ? 3 : -1, m.i("levelIndex"));
        }
        // Yes cleared the list and the scores but kept flagPending. Writing levelIndex 3
        // afterwards shows the save holds -1, since loadSave restores it.
        assertEquals(0, m.i("listLength"));
        assertEquals(0, m.scores()[0]);
        assertTrue("hard mode kept", m.z("flagPending"));
        m.set("levelIndex", 3);
        m.call("loadSave", false);
        assertEquals("saved", -1, m.i("levelIndex"));
    }

    @Test
    public void resetProgressAsksThenClearsEverythingIncludingHardMode() throws Exception {
        m = Mid.toMenu();
        m.set("levelIndex", 4);
        m.set("listLength", 4);
        m.set("flagPending", true);
        m.set("difficulty", 2);
        m.scores()[8] = 77;
        m.choose(1023);
        m.waitState(16);
        // Reset progress is the fourth options row. No returns to options (state 16) and keeps
        // everything. Yes goes to state 19 and clears hard mode too, with difficulty back to 1.
        for (int yes = 0; yes < 2; yes++) {
            m.press(Mid.DOWN, 3);
            m.press(Mid.FIRE);
            m.waitState(14);
            assertEquals(1078, m.i("confirmTextId"));
            m.press(Mid.UP, yes);
            m.press(Mid.FIRE);
            m.waitState(yes == 0 ? 16 : 19);
            assertEquals(yes == 0, m.z("flagPending"));
        }
        assertEquals(-1, m.i("levelIndex"));
        assertEquals(0, m.i("listLength"));
        assertEquals(1, m.i("difficulty"));
        assertEquals(0, m.scores()[8]);
        m.set("flagPending", true);
        m.call("loadSave", false);
        assertFalse("saved", m.z("flagPending"));
        m.press(Mid.RSK);
        // The right soft key goes from state 19 back to options.
        m.waitState(16);
    }

    /** MicroEmulator's memory store starts empty on every launch: a file store of its own here. */
    @Test
    public void progressSurvivesARestart() throws Exception {
        // A fresh directory for each run means the file store starts empty. The default home is
        // restored only after the second launch is up, so that launch reads the same store and
        // later tests use the default.
        Mid.home(new File("target/rms-" + System.nanoTime()));
        m = Mid.toMenu("--rms", "file");
        m.set("levelIndex", 5);
        m.set("listLength", 5);
        m.set("flagPending", true);
        m.scores()[4] = 1234;
        m.choose(1023);
        m.waitState(16);
        m.press(Mid.DOWN, 2);
        m.press(Mid.FIRE); // difficulty 1 -> 2
        m.press(Mid.RSK); // leaving saves
        m.waitState(6);
        // Closing ends this MIDlet; the next launch must read the saved values back from the file
        // store.
        m.close();
        m = Mid.toMenu("--rms", "file");
        Mid.home(new File("target/microemu-home"));
        assertEquals(5, m.i("levelIndex"));
        assertEquals(5, m.i("listLength"));
        assertTrue(m.z("flagPending"));
        assertEquals(2, m.i("difficulty"));
        assertEquals(1234, m.scores()[4]);
        assertEquals("Continue offered", 1037, m.items()[0]);
    }

    /** The 48-byte record that writeSave writes and loadSave reads, written and read back. */
    @Test
    public void theSaveRecordKeepsEveryFieldInItsPlace() throws Exception {
        m = Mid.booted();
        m.freeze();
        String[] names = {"flagA", "flagB", "levelIndex", "difficulty", "flagPending", "listLength", "vibrationEnabled"};
        Object[] saved = {true, false, -1, 2, true, 9, false};
        Object[] other = {false, true, 7, 0, false, 1, true};
        // 0x01020304 and 65536 have different bytes, so the record checked below shows each int
        // stored low byte first.
        int[] scores = {0x01020304, 300, 0, 0, 0, 0, 0, 0, 65536};
        for (int i = 0; i < names.length; i++) {
            m.set(names[i], saved[i]);
        }
        m.set("highScores", scores.clone());
        m.set("battleRound", 3);
        m.set("pendingCount", 123456);
        m.call("writeSave");
        for (int i = 0; i < names.length; i++) {
            m.set(names[i], other[i]);
        }
        m.set("highScores", new int[9]);
        m.set("battleRound", 0);
        m.set("pendingCount", 0);
        // Filling the buffer makes the checks below show what loadSave read into it, not leftovers
        // from writeSave.
        Arrays.fill((byte[]) m.get("byteBufferD"), (byte) 0x55);

        m.call("loadSave", false);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], saved[i], m.get(names[i]));
        }
        assertArrayEquals(scores, m.scores());
        assertEquals("not read by loadSave(false)", 0, m.i("battleRound"));
        byte[] record = (byte[]) m.get("byteBufferD");
        // Bytes 0 to 6 hold the seven fields in the order of names: booleans as 0 or 1, and -1 as
        // 0xFF. Bytes 7 to 42 hold the nine scores, low byte first; for example 300 = 0x012C gives
        // 44, 1, 0, 0.
        assertArrayEquals(new byte[] {1, 0, -1, 2, 1, 9, 0, 4, 3, 2, 1, 44, 1, 0, 0}, Arrays.copyOf(record, 15));
        // Bytes 39 to 42 are the last score, 65536 (0, 0, 1, 0). Byte 43 is battleRound 3. Bytes
        // 44 to 47 are pendingCount 123456 = 0x0001E240, low byte first.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 3, 0x40, (byte) 0xE2, 1, 0}, Arrays.copyOfRange(record, 39, 48));
        m.set("difficulty", 0);
        // loadSave(true) restores battleRound and pendingCount, and the difficulty set to 0 stays
        // unchanged.
        m.call("loadSave", true);
        assertEquals(3, m.i("battleRound"));
        assertEquals(123456, m.i("pendingCount"));
        assertEquals("loadSave(true) reads nothing else", 0, m.i("difficulty"));
    }

    @Test
    public void helpHasFourPagesThatWrap() throws Exception {
        m = Mid.toMenu();
        m.choose(1024);
        m.waitState(22);
        assertEquals(0, m.i("cursor"));
        // Page changes wrap: LEFT from page 0 goes to page 3, and RIGHT from page 3 goes back to
        // 0.
        m.press(Mid.LEFT);
        assertEquals(3, m.i("cursor"));
        m.press(Mid.RIGHT);
        assertEquals(0, m.i("cursor"));
        m.press(Mid.RIGHT);
        assertEquals(1, m.i("cursor"));
        // Taps are in 480x800 screen pixels, twice the game's coordinates, so the arrow at (80,
        // 288) is tapped at (160, 576).
        m.tap(2 * 80, 2 * 288); // the left arrow
        assertEquals(0, m.i("cursor"));
        m.press(Mid.RSK);
        m.waitState(6);
    }

    @Test
    public void aboutShowsTheVersionAndScrolls() throws Exception {
        m = Mid.toMenu();
        m.choose(1025);
        m.waitState(13);
        String text = (String) m.get("message");
        assertTrue(text, text.startsWith("Version 1.0.0. A platform"));
        int height = m.i("bannerStatus");
        m.freeze();
        // bannerStatus equals the text's wrapped height at a width of 240, as the renderer
        // measures it. The call runs while the loop is frozen.
        assertEquals(height, m.callOn(m.get("textRenderer"), "getWrappedHeight", text, 240));
        m.thaw();
        assertTrue(height > 11);
        int y = m.i("messageTimer");
        m.frames(5);
        assertTrue("scrolls", m.i("messageTimer") > y);
        m.press(Mid.DOWN);
        // The first DOWN takes tickerSpeed to 3. Further presses stop at 5, and five UP presses
        // bring it down to 1.
        assertEquals("faster", 3, m.i("tickerSpeed"));
        m.press(Mid.DOWN, 3);
        assertEquals(5, m.i("tickerSpeed"));
        m.press(Mid.UP, 5);
        assertEquals(1, m.i("tickerSpeed"));
        // messageTimer is the scroll position. Setting it to 319 + height makes it pass 320 +
        // height within three frames, and it then restarts below 5.
        m.setBetweenFrames("messageTimer", 320 + height - 1);
        m.frames(3);
        assertTrue("starts again from the bottom", m.i("messageTimer") < 5);
        m.press(Mid.RSK);
        m.waitState(6);
        // Leaving the about screen clears message.
        assertNull(m.get("message"));
    }

    @Test
    public void highScoresScrollWhileAKeyIsHeld() throws Exception {
        m = Mid.toMenu();
        m.choose(1038);
        m.waitState(20);
        // The list starts at y 60. Holding DOWN moves it 4 px a frame (60, 56, ... 12) until it
        // stops at 9, about 13 frames later. Holding UP brings it back to 60.
        assertEquals(60, m.i("scoreScrollY"));
        m.down(Mid.DOWN);
        m.frames(3);
        int y = m.i("scoreScrollY");
        assertTrue("4 a frame while held: " + y, y <= 52 && y > 9 && y % 4 == 0);
        m.frames(15);
        assertEquals(9, m.i("scoreScrollY"));
        m.up(Mid.DOWN);
        m.down(Mid.UP);
        m.frames(16);
        assertEquals(60, m.i("scoreScrollY"));
        m.up(Mid.UP);
        m.press(Mid.RSK);
        m.waitState(6);
    }

    @Test
    public void moreGamesOpensTheServicePageAndBackOrATapLeavesIt() throws Exception {
        m = Mid.toMenu();
        m.choose(1027);
        m.waitState(24);
        // Opening the page passes text 1029 to LinkLauncher.openLink and records the visit in
        // flagA, which the save keeps.
        assertEquals(m.text(1029), m.get("LinkLauncher.openLink"));
        m.set("flagA", false);
        m.call("loadSave", false);
        assertTrue("visit saved", m.z("flagA"));
        m.press(Mid.RSK);
        m.waitState(6);
        // Back clears the link. On the second visit, a tap at the screen's centre also returns to
        // the menu.
        assertNull(m.get("LinkLauncher.openLink"));
        m.choose(1027);
        m.waitState(24);
        m.tap(240, 400);
        m.waitState(6);
    }

    @Test
    public void exitAsksAndThenEndsTheMidlet() throws Exception {
        m = Mid.toMenu();
        m.choose(1026);
        m.waitState(14);
        // FIRE on the default answer, No, returns to the menu with the cursor still on Exit (row
        // 7). The second time, UP picks Yes.
        assertEquals(1067, m.i("confirmTextId"));
        m.press(Mid.FIRE);
        m.waitState(6);
        assertEquals("back on Exit", 7, m.i("cursor"));
        m.press(Mid.FIRE);
        m.waitState(14);
        m.press(Mid.UP);
        m.down(Mid.FIRE);
        m.up(Mid.FIRE);
        // After Yes, GloftMUM3.instance is polled every 10 ms, up to 500 times, until destroyApp
        // has cleared it.
        for (int n = 0; n < 500 && !m.ended(); n++) {
            Thread.sleep(10);
        }
        assertTrue("destroyApp ran", m.ended());
    }

    @Test
    public void anInterruptionPausesPlayAndResetsAnOpenQuestionToNo() throws Exception {
        m = Mid.toPlay();
        // A hideNotify and showNotify pair during play opens the pause menu (state 11).
        m.interrupt();
        m.waitState(11);
        assertArrayEquals(new short[] {1018, 1014, 1023, 1024, 1015, 1026}, (short[]) m.get("pauseMenuItems"));
        // The fifth pause entry, 1015, asks question 1068. UP moves to Yes, the second
        // interruption puts the answer back to No, and FIRE returns to the pause menu.
        m.press(Mid.DOWN, 4);
        m.press(Mid.FIRE);
        m.waitState(14);
        assertEquals(1068, m.i("confirmTextId"));
        m.press(Mid.UP);
        m.interrupt();
        assertEquals(1, m.i("confirmChoice"));
        m.press(Mid.FIRE);
        m.waitState(11);
        m.press(Mid.RSK);
        m.waitState(5);
    }

    @Test
    public void theGameGoesOnAfterALongInterruption() throws Exception {
        m = Mid.toMenu();
        // After 100 ms for the loop to settle, frameCounter must not move for 500 ms while the
        // game is hidden.
        m.onEventThread("hideNotify");
        Thread.sleep(100);
        int frame = m.i("frameCounter");
        Thread.sleep(500);
        assertEquals("no frames while hidden", frame, m.i("frameCounter"));
        m.onEventThread("showNotify");
        m.press(Mid.DOWN);
        assertEquals("the menu answers keys again", 1, m.i("cursor"));
    }

    @Test
    public void aTapOnAMenuRowChoosesItAndTheSoftKeyStripsAct() throws Exception {
        m = Mid.toMenu();
        // With 8 entries, row 0 is at 160 - 7 * 18 / 2 = 97. Tap coordinates are doubled, so y 214
        // falls between rows 0 and 1 and chooses nothing.
        int first = 160 - (m.items().length - 1) * 18 / 2; // y of row 0; rows 21 apart, bands 18 high
        m.tap(240, 2 * (first + 10)); // between rows 0 and 1
        assertEquals(6, m.i("screenState"));
        assertEquals(0, m.i("cursor"));
        // (60, 624) lies in the left soft-key strip and (420, 624) in the right one. Only the
        // right strip acts, leaving high scores as the right soft key does.
        m.tap(2 * 30, 2 * 312); // the left strip does nothing in the menu
        assertEquals(6, m.i("screenState"));
        // Row 5 is at 97 + 5 * 21 = 202, so it is tapped at y 404.
        m.tap(240, 2 * (first + 5 * 21)); // row 5: High scores
        m.waitState(20);
        m.tap(2 * 210, 2 * 312); // the right strip is the right soft key
        m.waitState(6);
    }
}
