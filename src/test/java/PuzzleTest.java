/*
 * Checks the pipe puzzle through the game's keys, taps and methods. It covers rounds 10 to 17,
 * each a board of 4-bit pipe cells, played in stages held in boardStage against a puzzleTime clock
 * that counts up toward 50 s. The keyed tests go from the intro (stage 0) through play (stage 1)
 * to the end stages. There a challenge run moves to the next round, retries or quits, and the
 * story run opened from level 2 returns to the level or to the menu. The last two tests call the
 * board builder, rotateNibbles and isConnected directly on a frozen game, checking them against a
 * route walker of their own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pipe-puzzle challenge, and the board rules it rests on. */
public class PuzzleTest extends GameTest {
    /** Round 10 (4x4) solved: in at the bottom of the bottom-right cell, along the bottom row, up the left column. */
    static final byte[] SOLVED = {5, 3, 3, 3, 5, 3, 3, 3, 5, 3, 3, 3, 12, 10, 10, 3};
    /**
     * Every pipe value has exactly two of its four bits set. The values stay in ascending order
     * because binarySearch needs it. In SOLVED, 5 is the straight up the left column, 10 the
     * straight along the bottom row, and 3 and 12 the corners.
     */
    static final int[] PIPES = {3, 5, 6, 9, 10, 12};

    @Test
    public void aSolvedRoundIsWonAndTheNextRoundGetsTimeBack() throws Exception {
        m = Mid.toPuzzle();
        // toPuzzle leaves the game at state 9, round 10, stage 0, showing intro text 2005;
        // startBoard moves it on to stage 1.
        assertEquals(9, m.i("pendingState"));
        assertEquals(10, m.i("bossRound"));
        assertEquals(0, m.i("boardStage"));
        assertEquals("intro text", 2005, m.i("messageId"));
        m.startBoard();
        assertEquals(1019, m.i("highlightCol"));

        // From the top-left cell, LEFT and UP change nothing; four RIGHT and four DOWN stop at 3
        // on the 4x4 board.
        m.press(Mid.LEFT);
        m.press(Mid.UP);
        assertEquals("stops at the left edge", 0, m.i("cursorCol2"));
        assertEquals("stops at the top edge", 0, m.i("cursorRow"));
        m.press(Mid.RIGHT, 4);
        m.press(Mid.DOWN, 4);
        assertEquals("stops at the right edge", 3, m.i("cursorCol2"));
        assertEquals("stops at the bottom edge", 3, m.i("cursorRow"));

        byte[] board = SOLVED.clone();
        // A turn takes 9 to 3, so one FIRE on the cursor's cell 15 completes SOLVED.
        board[15] = 9; // one turn short of 3
        m.set("byteBufferB", board);
        // 20000 on the clock keeps the value above the 15000 taken off later.
        m.setBetweenFrames("puzzleTime", 20000);
        m.press(Mid.FIRE);
        assertEquals("fire turns the cell", 3, board[15]);
        assertTrue(m.z("puzzleSolved"));
        m.waitFor("boardStage", 7); // through the trace animation
        assertEquals(11, m.i("bossRound"));
        assertEquals(1037, m.i("highlightCol"));
        long time = (Long) m.get("puzzleTime");

        m.press(Mid.LSK);
        assertEquals(1, m.i("boardStage"));
        // The refund takes 15000 off the time read before LSK. If 21000 was read, about 6000
        // should remain; a reading of 6500 gives refunded 500, inside the 0 to 1999 allowed for
        // passing frames.
        long refunded = (Long) m.get("puzzleTime") - (time - 15000);
        assertTrue("15 s back, got " + refunded, refunded >= 0 && refunded < 2000);
        assertEquals("round 11 is 5 wide", 5, m.i("boardWidth"));
        assertEquals(4, m.i("boardHeight"));
    }

    /** Level 2's script opens the story puzzle (event 30) once the player walks past its checkpoint. */
    private void toStoryPuzzle() throws Exception {
        m = Mid.toLevel(2);
        // x 275 is past the checkpoint; the player's y is kept, converted to pixels.
        m.teleport(275, Mid.of(m.player(), "posY") >> 8);
        m.waitFor("pendingState", 9);
        m.waitState(9);
        assertFalse(m.z("bossMode"));
        assertEquals(10, m.i("bossRound"));
        m.startBoard();
    }

    @Test
    public void aSolvedStoryPuzzleReturnsToTheLevel() throws Exception {
        toStoryPuzzle();
        byte[] board = SOLVED.clone();
        // A turn takes 10 to 5, so one FIRE on cell 0, where the cursor starts, completes SOLVED.
        board[0] = 10; // one turn short of 5
        m.set("byteBufferB", board);
        m.press(Mid.FIRE);
        assertTrue(m.z("puzzleSolved"));
        m.waitFor("boardStage", 4);
        // Up to 10 FIRE presses while the screen stays at state 9.
        for (int n = 0; n < 10 && m.i("screenState") == 9; n++) {
            m.press(Mid.FIRE);
        }
        m.waitState(5);
        assertEquals(2, m.i("levelIndex"));
        assertEquals(275, Mid.of(m.player(), "posX") >> 8);
        assertNull("puzzle freed", m.get("buttonA"));
    }

    @Test
    public void aFailedStoryPuzzleEndsAtTheMainMenu() throws Exception {
        toStoryPuzzle();
        // 49990 leaves about 10 ms before the 50 s limit.
        m.setBetweenFrames("puzzleTime", 49990);
        m.waitFor("boardStage", 4);
        for (int n = 0; n < 10 && m.i("boardStage") == 4; n++) {
            m.press(Mid.FIRE);
        }
        m.waitState(6);
        assertNull("puzzle freed", m.get("buttonA"));
    }

    @Test
    public void runningOutOfTimeFailsTheRunThenRetryOrMenu() throws Exception {
        m = Mid.toPuzzle();
        m.startBoard();
        // Round 12 at 49000 is still at stage 1 three frames later, with the clock moved on; at
        // 49999, two frames pass the limit.
        m.set("bossRound", 12);
        m.setBetweenFrames("puzzleTime", 49000);
        m.frames(3);
        assertEquals("still in time", 1, m.i("boardStage"));
        assertTrue("the clock runs", (Long) m.get("puzzleTime") > 49000);
        m.setBetweenFrames("puzzleTime", 49999);
        m.frames(2);
        assertTrue("out of time at 50 s", m.i("boardStage") > 1);
        m.waitFor("boardStage", 6); // through the flood animation
        assertFalse(m.z("puzzleSolved"));

        // LSK after the failure retries from round 10 on a 4-wide board with the clock near zero.
        // RSK after a second failure goes to the menu, state 6.
        m.press(Mid.LSK);
        assertEquals("retry", 1, m.i("boardStage"));
        assertEquals("from round 10", 10, m.i("bossRound"));
        assertEquals(4, m.i("boardWidth"));
        assertTrue("with the time at zero", (Long) m.get("puzzleTime") < 2000);

        m.setBetweenFrames("puzzleTime", 49990);
        m.waitFor("boardStage", 6);
        m.press(Mid.RSK);
        m.waitState(6);
        assertFalse(m.z("bossMode"));
        assertNull("puzzle freed", m.get("buttonA"));
    }

    @Test
    public void thePuzzlePausesByKeyOrInterruptionOnlyWhileTheBoardRuns() throws Exception {
        m = Mid.toPuzzle();
        m.press(Mid.LSK);
        // LSK during the intro is ignored; pausing needs stage 1.
        assertEquals("no pause during the intro", 9, m.i("screenState"));
        m.startBoard();
        m.press(Mid.LSK);
        m.waitState(18);
        assertArrayEquals(new short[] {1018, 1023, 1024, 1015, 1026}, (short[]) m.get("pauseMenuItems"));
        m.press(Mid.FIRE); // Resume
        m.waitState(9);
        assertEquals(1019, m.i("highlightCol"));

        // interrupt opens the same pause screen, state 18, as LSK does.
        m.interrupt();
        m.waitState(18);
        m.press(Mid.DOWN);
        m.press(Mid.FIRE); // Options, without difficulty and reset
        m.waitState(16);
        assertArrayEquals(new short[] {1055, 1056}, m.items());
        m.press(Mid.RSK);
        m.waitState(18);
        m.press(Mid.DOWN, 3);
        m.press(Mid.FIRE); // Quit to menu, answered No
        m.waitState(14);
        assertEquals(1068, m.i("confirmTextId"));
        // FIRE on the confirm screen as it opens answers No and returns to 18, whereas PlayTest
        // presses UP first to answer yes.
        m.press(Mid.FIRE);
        m.waitState(18);
        m.press(Mid.RSK);
        m.waitState(9);
        assertEquals(1, m.i("boardStage"));
    }

    @Test
    public void aTapOnACellMovesTheCursorThereAndTurnsIt() throws Exception {
        m = Mid.toPuzzle();
        m.startBoard();
        // Every cell is 5, so the turned cell is the only 10.
        byte[] board = new byte[16];
        java.util.Arrays.fill(board, (byte) 5);
        m.set("byteBufferB", board);
        int left = m.i("boardOffsetX");
        int top = m.i("boardOffsetY");
        // Row 0 as drawn, above its touch rectangle (12 px lower): nothing.
        m.tap(2 * (left + 13), 2 * (top + 5));
        assertEquals(5, board[0]);
        // Row 2, column 3: the touch rectangle's middle, in 480x800 coordinates.
        m.tap(2 * (left + 3 * 26 + 13), 2 * (top + 2 * 26 + 12 + 13));
        assertEquals(2, m.i("cursorRow"));
        assertEquals(3, m.i("cursorCol2"));
        assertEquals("turned", 10, board[2 * 4 + 3]);
        assertEquals("only that cell", 5, board[0]);
    }

    @Test
    public void aSecondVisitStartsAtTheIntroAgain() throws Exception {
        m = Mid.toPuzzle();
        m.startBoard();
        m.setBetweenFrames("puzzleTime", 49990);
        m.waitFor("boardStage", 6);
        m.press(Mid.RSK);
        m.waitState(6);
        // choose(1059) from the menu reopens the puzzle, which starts at stage 0 with its intro
        // text again.
        m.choose(1059);
        m.waitState(9);
        m.frames(3);
        assertEquals(0, m.i("boardStage"));
        assertEquals(2005, m.i("messageId"));
    }

    /** Every round's board: its size from levelSizes, two-sided pipes only, and a path that can be turned into place. */
    @Test
    public void eachRoundBuildsASolvableBoardOfItsSize() throws Exception {
        m = Mid.booted();
        // With the game frozen, the board methods are called directly.
        m.freeze();
        byte[] sizes = (byte[]) m.get("levelSizes");
        for (int round = 10; round <= 17; round++) {
            // Each round is built 20 times, and every build is checked.
            for (int n = 0; n < 20; n++) {
                m.set("bossRound", round);
                // cursorRow is set to 2 first, so the check that the builder puts it back at 0 is
                // not passed by chance.
                m.set("cursorRow", 2);
                m.call("initPuzzleBoard");
                int w = m.i("boardWidth");
                int h = m.i("boardHeight");
                // levelSizes holds the width and then the height of each round: round 10 at
                // indices 0 and 1, round 11 at 2 and 3.
                assertEquals(sizes[(round - 10) * 2], w);
                assertEquals(sizes[(round - 10) * 2 + 1], h);
                byte[] board = (byte[]) m.get("byteBufferB");
                assertEquals(w * h, board.length);
                assertEquals(w * h, ((boolean[]) m.get("cellVisited")).length);
                for (byte cell : board) {
                    assertTrue("cell " + cell, java.util.Arrays.binarySearch(PIPES, cell) >= 0);
                }
                // The path starts at the bottom-right cell, entered from below.
                assertTrue("round " + round + " unsolvable", route(board, w, h - 1, w - 1, true));
                assertEquals("cursor back at the top left", 0, m.i("cursorRow"));
            }
        }
    }

    /**
     * Whether the path can climb from (row, col), entered from below (or else from the right),
     * moving only up or left, to leave the top-left cell upwards: a straight pipe keeps the
     * direction, a corner turns it.
     */
    private static boolean route(byte[] board, int w, int row, int col, boolean fromBelow) {
        // Leaving the board on the left or at the top ends the path unsolved.
        if (row < 0 || col < 0) {
            return false;
        }
        // Only straight versus corner matters, because any corner can be turned into any other. A
        // straight keeps the direction and a corner swaps it, so up holds when both flags agree.
        // On SOLVED: 3 at (3,3) from below goes left, 10 and 10 keep left, 12 at (3,0) turns up,
        // and 5, 5, 5 climb to (0,0) and leave up, giving true.
        boolean straight = board[row * w + col] == 5 || board[row * w + col] == 10;
        boolean up = straight == fromBelow;
        // Reaching the top-left cell counts only if the path leaves it upward.
        if (row == 0 && col == 0 && up) {
            return true;
        }
        return up ? route(board, w, row - 1, col, true) : route(board, w, row, col - 1, false);
    }

    @Test
    public void turningAndTheConnectionCheck() throws Exception {
        m = Mid.booted();
        m.freeze();
        // Corner turns run 3, 6, 12, 9 and back to 3; the two straights swap 5 and 10.
        int[] next = {3, 6, 12, 9, 3};
        for (int i = 0; i < 4; i++) {
            assertEquals("corner " + next[i], next[i + 1], turn(next[i], 1));
        }
        assertEquals(10, turn(5, 1));
        assertEquals(5, turn(10, 1));
        // Four turns bring every pipe back, so five turns equal one.
        for (int p : PIPES) {
            assertEquals("four turns", p, turn(p, 4));
            assertEquals("five turns", turn(p, 1), turn(p, 5));
        }

        // The connection check reads the board size and visited marks from the game, and a booted
        // game has not set them for a 4x4 board.
        m.set("boardWidth", 4);
        m.set("boardHeight", 4);
        m.set("cellVisited", new boolean[16]);
        assertTrue("solved", connected(SOLVED));
        for (int cell = 0; cell < 16; cell++) {
            byte[] board = SOLVED.clone();
            board[cell] = (byte) turn(board[cell], 1);
            // The path runs up the left column and along the bottom row: cells 0, 4, 8 and 12 to
            // 15. Turning any of these seven breaks it; turning any of the other nine leaves it
            // connected.
            boolean onPath = cell % 4 == 0 || cell >= 12;
            assertEquals("cell " + cell + " turned", !onPath, connected(board));
        }
        // All-vertical straights lead up from the bottom-right and leave the top row at column 3,
        // not 0.
        byte[] straightUp = new byte[16];
        java.util.Arrays.fill(straightUp, (byte) 5);
        assertFalse("comes out at the wrong column", connected(straightUp));
    }

    private int turn(int cell, int times) throws Exception {
        // rotateNibbles returns a boxed byte, widened here to int.
        return (Byte) m.call("rotateNibbles", cell, times);
    }

    /** The game's own check, as stage 1 runs it after a turn. */
    private boolean connected(byte[] board) throws Exception {
        // The board goes into the game's own buffer, where isConnected reads it.
        m.set("byteBufferB", board);
        m.call("clearVisited");
        return (Boolean) m.call("isConnected", 3, 3, 1, 0, 0, 4);
    }
}
