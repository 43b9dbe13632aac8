/*
 * Drives levels to their end through the Mid harness and checks what comes after: the results and
 * their score, the next level, game over with retry or quit, the last level's hard-mode unlock,
 * and the Continue list. Each test starts a MIDlet in m and moves the player with teleport or with
 * fields set while the loop is frozen. It then waits for screenState to reach the screen it
 * expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level's end, results and the next level; game over and retry; the game's end; Continue. */
public class FlowTest extends GameTest {
    /**
     * Pixels per map cell, so a place is given as cells times CELL plus an offset; for example 29
     * * 22 = 638 px.
     */
    static final int CELL = 22;

    /** Level 0 once its intro has played. */
    private void toPlay() throws Exception {
        m = Mid.toPlay();
        m.endOfIntro();
    }

    /** The level's end signal (what its exit zone or script sets), then results, confirmed past their count-up. */
    private void clearLevel() throws Exception {
        // The flag is set between frames so the loop cannot overwrite it. Of the two FIRE presses,
        // the first skips the count-up and the second confirms.
        m.setBetweenFrames("endFlag", 1);
        m.waitState(15);
        m.press(Mid.FIRE);
        m.press(Mid.FIRE);
    }

    @Test
    public void aLevelsExitShowsItsResultsAndConfirmLoadsTheNextLevel() throws Exception {
        m = Mid.toLevel(1);
        // In level 1, cell (29, 13) ends the level, which leads through menuState 7 to the results
        // (state 15).
        m.teleport(29 * CELL, 13 * CELL);
        m.waitFor("menuState", 7);
        m.waitState(15);
        assertTrue("a new best", m.z("blinkState"));
        assertEquals(m.i("scoreDelta"), m.scores()[0]);
        m.press(Mid.FIRE);
        assertTrue("the count-up is skipped", m.i("resultTimer") >= 20);
        m.press(Mid.FIRE);
        // Confirming loads level index 2 and adds it to the Continue list, with attemptCount back
        // at 0.
        m.waitFor("levelIndex", 2);
        m.waitState(5);
        assertEquals("the list grows", 2, m.i("listLength"));
        assertEquals(0, m.i("attemptCount"));
    }

    @Test
    public void theScoreCountsKillsAndBonusesLessAttemptsAndSecondsScaledByDifficultyWithTheBestKept() throws Exception {
        m = Mid.toLevel(1);
        m.freeze();
        // Sets two counters in the player's frames array that the score reads, while the loop is
        // frozen. Each case then sets difficulty, attempts and time, and re-enters the results
        // state.
        int[] values = (int[]) Mid.field(m.player(), "frames").get(m.player());
        values[45] = 3;
        values[44] = 4;
        // Each case is difficulty, attempts, expected score. Under the same counts, difficulty 0,
        // 1 and 2 give 205, 410 and 820, and five attempts at difficulty 1 bring the score to 0.
        int[][] cases = {{1, 1, 410}, {0, 1, 205}, {2, 1, 820}, {1, 5, 0}};
        for (int[] c : cases) {
            m.set("difficulty", c[0]);
            m.set("attemptCount", c[1]);
            m.set("elapsedTicks", 90000);
            m.call("changeState", 15);
            assertEquals(c[2], m.i("scoreDelta"));
        }
        // The cases run in order, so 820 stays the best. The last case scores 0, which is no new
        // best, so blinkState is off.
        assertEquals("the best is kept", 820, m.scores()[0]);
        assertFalse(m.z("blinkState"));
        m.thaw();
    }

    @Test
    public void deathLeadsToGameOverWhereConfirmRetriesFromTheCheckpointAndBackQuits() throws Exception {
        toPlay();
        // The checkpoint is 11 px into cell 26, and three frames let it be taken.
        m.teleport(26 * CELL + 11, 13 * CELL);
        m.frames(3);
        assertNotNull("checkpoint taken", m.get("checkpointData"));
        m.freeze();
        // Health is set to 5 so the spikes at cell 29 end the run in game over (state 8).
        Mid.put(m.player(), "health", 5);
        m.thaw();
        m.teleport(29 * CELL + 11, 13 * CELL); // spikes
        m.waitState(8);
        int attempts = m.i("attemptCount");
        m.press(Mid.FIRE);
        m.waitState(5);
        // Positions are kept in 1/256 px (teleport shifts by 8), so >> 8 gives 26 * 22 + 11 = 583
        // px.
        assertEquals("from the checkpoint", 26 * CELL + 11, Mid.of(m.player(), "posX") >> 8);
        assertEquals(100, Mid.of(m.player(), "health"));
        assertEquals(attempts + 1, m.i("attemptCount"));

        m.frames(3);
        m.freeze();
        Mid.put(m.player(), "health", 5);
        m.thaw();
        m.teleport(29 * CELL + 11, 13 * CELL);
        m.waitState(8);
        // On the second game over, the right soft key quits to the main menu (state 6).
        m.press(Mid.RSK);
        m.waitState(6);
    }

    @Test
    public void theLastLevelsFirstClearUnlocksHardModeThenLaterClearsGoStraightToMoreGames() throws Exception {
        m = Mid.toLevel(9);
        clearLevel();
        // The first clear of level 9 shows state 23, sets flagPending and moves difficulty to 2.
        // The FIRE presses then lead through states 25 and 24 back to the menu.
        m.waitState(23);
        assertTrue("hard mode", m.z("flagPending"));
        assertEquals(2, m.i("difficulty"));
        m.press(Mid.FIRE);
        m.waitState(25);
        m.press(Mid.FIRE);
        m.waitState(24); // the promotion stand-in's page
        m.press(Mid.RSK);
        m.waitState(6);

        m.choose(1037); // Continue
        m.waitState(12);
        assertEquals("levels 1-9 reached", 9, m.i("listLength"));
        // The list starts on level 1, so UP wraps to its last entry.
        m.press(Mid.UP); // wraps to level 9
        m.press(Mid.FIRE);
        m.waitState(5);
        assertEquals(9, m.i("levelIndex"));
        clearLevel();
        // With hard mode already unlocked, this clear skips state 23 and goes to 25.
        m.waitState(25);
    }

    @Test
    public void continueListsTheReachedLevelsAndLoadsTheChosenOne() throws Exception {
        m = Mid.toLevel(3);
        // The left soft key opens the pause menu (state 11). Its fifth entry is Quit, and UP then
        // FIRE answer its question Yes.
        m.press(Mid.LSK);
        m.waitState(11);
        m.press(Mid.DOWN, 4);
        m.press(Mid.FIRE); // Quit
        m.press(Mid.UP);
        m.press(Mid.FIRE);
        m.waitState(6);
        m.choose(1037);
        m.waitState(12);
        assertEquals(3, m.i("listLength"));
        // Entries run from level 1 upward, so one DOWN picks level index 2.
        m.press(Mid.DOWN);
        m.press(Mid.FIRE);
        m.waitState(5);
        assertEquals(2, m.i("levelIndex"));
        assertEquals("GameState", m.player().getClass().getName());
    }
}
