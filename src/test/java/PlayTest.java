/*
 * Drives level 0 through the game's own key, tap and frame calls, then checks fields read by name
 * on the game (m) and the player (p). Positions are stored with 8 fraction bits, so px turns them
 * into pixels, and teleport takes pixels on cells 22 px wide. Each test first reaches a known
 * state through play(), a menu choice or Mid.toLevel. Where a test rewrites player fields, it does
 * so between freeze and thaw. Monsters are found by kind in effects, and a null from monster()
 * means that one has left the world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing level 0 (the player, its objects, monsters, boss, camera and cutscene) and pausing it. */
public class PlayTest extends GameTest {
    /**
     * FLOOR is the top of row 13 in pixels, 13 * 22 = 286, the posY that every grounded check
     * expects.
     */
    static final int CELL = 22, FLOOR = 13 * CELL; // level 0: the player stands on row 13

    /**
     * The player object the helpers read; after a restart it must be fetched again because a new
     * one is built.
     */
    private Object p;

    /** Level 0 once its intro has played. */
    private void play() throws Exception {
        // The player is fetched before endOfIntro, so p is the object that then plays.
        m = Mid.toPlay();
        p = m.player();
        m.endOfIntro();
    }

    /**
     * Drops the 8 fraction bits: a stored posY of 73216 gives 73216 >> 8 = 286, the floor.
     */
    private int px(String field) throws Exception {
        return Mid.of(p, field) >> 8;
    }

    /**
     * Key down, the given number of frames, then key up: a held key rather than a single press.
     */
    private void hold(int key, int frames) throws Exception {
        m.down(key);
        m.frames(frames);
        m.up(key);
    }

    /**
     * Scans only the first effectCount2 slots and returns the first entry of that kind, or null;
     * the attack loops stop once this gives null.
     */
    private Object monster(int kind) throws Exception {
        Object[] effects = (Object[]) m.get("effects");
        for (int i = 0; i < m.i("effectCount2"); i++) {
            if (Mid.of(effects[i], "kind") == kind) {
                return effects[i];
            }
        }
        return null;
    }

    @Test
    public void aNewGameOpensOnTheIntroWhichSkipsAndThePlayerWalksAndJumps() throws Exception {
        m = Mid.toMenu();
        m.choose(1022);
        m.waitState(21);
        m.set("frameStep", 1); // the intro at its real pace
        m.press(Mid.FIRE);
        m.waitState(5);
        p = m.player();
        m.frames(3);
        assertEquals(0, m.i("levelIndex"));
        assertEquals("GameState", p.getClass().getName());
        assertTrue("the intro runs", m.z("flagF"));
        // lockMask is nonzero while the intro holds input back.
        assertTrue("keys are locked", m.i("GameState.lockMask") != 0);
        assertEquals("skip offered", 1036, m.i("highlightCol"));
        assertNotNull("the hero walks in", ((Object[]) m.get("actors"))[0]);
        m.frames(25);
        assertEquals("then a hint is shown", 21, m.i("boardCount"));
        m.press(Mid.LSK);
        assertFalse("skipped", m.z("flagF"));
        assertEquals("not paused", 5, m.i("screenState"));
        assertTrue("shown", (Mid.of(p, "flags") & 0x200000) != 0);
        m.set("frameStep", 0);
        m.frames(5);
        assertEquals(FLOOR, px("posY"));

        m.down(Mid.UP);
        int top = FLOOR;
        // Samples posY once a frame for 40 frames while UP is held. Y grows downward, so the
        // smallest value is the top of the jump, and it must be below 286 - 40 = 246.
        for (int n = 0; n < 40; n++, m.frames(1)) {
            top = Math.min(top, px("posY"));
        }
        m.up(Mid.UP);
        assertTrue("jumped, top " + top, top < FLOOR - 40);
        assertEquals("landed", FLOOR, px("posY"));
        assertEquals(0, Mid.of(p, "state"));
        int x = px("posX");
        hold(Mid.RIGHT, 60);
        assertTrue("walked right", px("posX") > x + 150);
        assertTrue("the camera follows", m.i("scrollX") > 100);
        int sx = m.i("GameState.screenX"), sy = m.i("GameState.screenY");
        assertTrue("he stays in view", sx > 20 && sx < 220);
        x = px("posX");
        // tap takes coordinates at twice the game's screen scale, so this lands 70 px right of him
        // and 30 px above his screen position.
        m.tap(2 * (sx + 70), 2 * (sy - 30)); // right of him
        assertTrue("a tap right of him walks him right", px("posX") > x);
        m.set("frameStep", 1); // at the real pace the camera moves him little before the tap lands
        m.tap(2 * m.i("GameState.screenX"), 2 * (m.i("GameState.screenY") - 35)); // just above him
        assertEquals("a tap on him attacks", 0x5c, Mid.of(p, "action"));
    }

    @Test
    public void theMapHoldsThePlayerAgainstWallsAndCatchesHisFall() throws Exception {
        play();
        m.teleport(49 * CELL, FLOOR);
        hold(Mid.RIGHT, 30);
        // The block's left edge is 50 * 22 = 1100, and his posX stops 8 px short of it, at 1092.
        assertEquals("stopped by the block at column 50", 50 * CELL - 8, px("posX"));
        // Dropped from 4 rows up, at 198 px, which is 88 px above the floor.
        m.teleport(40 * CELL, FLOOR - 4 * CELL);
        boolean fell = false;
        // isFalling is OR-ed over all 40 frames because he lands before the loop ends, so one read
        // at the end would be false.
        for (int n = 0; n < 40; n++, m.frames(1)) {
            fell |= (Boolean) m.callOn(p, "isFalling");
        }
        assertTrue(fell);
        assertEquals("landed on the floor", FLOOR, px("posY"));
    }

    @Test
    public void theLadderIsClimbedToThePlatformAndACrateIsCarriedAndThrown() throws Exception {
        play();
        // 10 * 22 + 11 = 231 is the middle of column 10; the climb ends at row 7, 154 px.
        m.teleport(10 * CELL + 11, FLOOR);
        hold(Mid.UP, 60);
        assertEquals("on the ladder's top", 7 * CELL, px("posY"));
        hold(Mid.RIGHT, 40);
        assertEquals("the platform holds him", 7 * CELL, px("posY"));
        assertEquals("coin counted on the HUD", 1, ((int[]) Mid.field(p, "frames").get(p))[20]);

        // 737 px is the middle of column 33; two frames let him settle before DOWN picks the crate
        // up.
        m.teleport(33 * CELL + 11, FLOOR);
        m.frames(2);
        m.press(Mid.DOWN);
        assertTrue((Boolean) m.callOn(p, "isCarrying"));
        // The crate is read from target before the throw, because carrying ends with FIRE.
        Object crate = Mid.field(p, "target").get(p);
        m.press(Mid.FIRE);
        assertFalse((Boolean) m.callOn(p, "isCarrying"));
        assertEquals("thrown", 2, Mid.of(crate, "state"));
    }

    @Test
    public void aGunnerShootsThePlayerAndDiesOfHisBlows() throws Exception {
        play();
        Object gunner = monster(19211);
        // Subtraction binds before the shift, so this is (gunnerX - 120 * 256) >> 8: the gunner's
        // pixel x minus 120.
        m.teleport(Mid.of(gunner, "posX") - (120 << 8) >> 8, FLOOR);
        for (int n = 0; n < 600 && Mid.of(p, "health") == 100; n++) {
            m.frames(1);
        }
        assertTrue("shot", Mid.of(p, "health") < 100);
        // Up to 60 rounds of one FIRE and 10 frames. Before each, he is put 24 px left of the
        // gunner, flags bit 0 is cleared (the boss test sets it when its target is on his left),
        // and health goes back to 100 so the shots cannot end the run.
        for (int n = 0; n < 60 && monster(19211) != null; n++) {
            m.freeze();
            Mid.put(p, "posX", Mid.of(gunner, "posX") - (24 << 8));
            Mid.put(p, "flags", Mid.of(p, "flags") & ~1);
            Mid.put(p, "health", 100);
            m.thaw();
            m.press(Mid.FIRE);
            m.frames(10);
        }
        assertEquals("gone from the world", null, monster(19211));
        // frames[45] is checked as the kill count, as frames[20] is for coins.
        assertEquals("a kill counted", 1, ((int[]) Mid.field(p, "frames").get(p))[45]);
    }

    @Test
    public void aGrabberHoldsThePlayerUntilHisKeysFillTheGauge() throws Exception {
        play();
        Object brute = monster(19212);
        // He starts 60 px left of the brute; the loop waits up to 600 frames for state 2.
        m.teleport((Mid.of(brute, "posX") >> 8) - 60, FLOOR);
        for (int n = 0; n < 600 && Mid.of(p, "state") != 2; n++) {
            m.frames(1);
        }
        assertEquals("grabbed", 2, Mid.of(p, "state"));
        int hp = Mid.of(p, "health");
        m.frames(45);
        assertEquals("still held", 2, Mid.of(p, "state"));
        assertTrue("hurt while held", Mid.of(p, "health") < hp);
        // At most 12 FIRE presses; the loop stops as soon as state leaves 2.
        for (int n = 0; n < 12 && Mid.of(p, "state") == 2; n++) {
            m.press(Mid.FIRE);
        }
        assertNotEquals("his presses free him", 2, Mid.of(p, "state"));
    }

    @Test
    public void spikesHurtAndThrowThePlayerWhoThenBlinksUnharmed() throws Exception {
        play();
        // The middle of column 29, at 649 px. Two frames later one hit has taken health from 100
        // to 90 and set state 3.
        m.teleport(29 * CELL + 11, FLOOR);
        m.frames(2);
        assertEquals(90, Mid.of(p, "health"));
        assertTrue("thrown up", px("posY") < FLOOR);
        assertEquals("hurt", 3, Mid.of(p, "state"));
        m.frames(20);
        assertEquals("blinking spares him", 90, Mid.of(p, "health"));
    }

    @Test
    public void theBossArenaHoldsTheCameraAndTheBossFallsToBlowsWithItsBarShown() throws Exception {
        play();
        // At 1078 px, one row up, minCamX holds at 47 * 22 = 1034; it drops to 0 once he is moved
        // back to 660.
        m.teleport(49 * CELL, FLOOR - CELL);
        m.frames(30);
        assertNotNull("the camera zone holds", m.get("board"));
        assertEquals(47 * CELL, m.i("minCamX"));
        m.teleport(30 * CELL, FLOOR);
        m.frames(3);
        assertEquals("and lets go when he leaves", 0, m.i("minCamX"));
        m.teleport(49 * CELL, FLOOR - CELL);
        m.frames(30);
        assertEquals("and holds again", 47 * CELL, m.i("minCamX"));
        Object boss = m.get("Entity.activeBoss");
        assertNotNull(boss);
        int full = Mid.of(boss, "health");
        // Bits 24 to 27 of clipFlags are nonzero while the boss bar shows, and all of them are
        // clear once it is gone.
        assertTrue("its bar is on the HUD", (m.i("clipFlags") & 0xf000000) != 0);
        // Up to 300 rounds. In each, he is placed 20 px on whichever side of the boss he already
        // stood, at its height, with bit 0 set when the boss is to his left, then FIRE and 6
        // frames.
        for (int n = 0; n < 300 && Mid.of(boss, "health") > 0; n++) {
            m.freeze();
            boolean left = Mid.of(boss, "posX") < Mid.of(p, "posX");
            Mid.put(p, "posX", Mid.of(boss, "posX") + (left ? 20 << 8 : -20 << 8));
            Mid.put(p, "posY", Mid.of(boss, "posY"));
            Mid.put(p, "flags", left ? Mid.of(p, "flags") | 1 : Mid.of(p, "flags") & ~1);
            Mid.put(p, "health", 100);
            m.thaw();
            m.press(Mid.FIRE);
            m.frames(6);
        }
        assertEquals("the boss is down", 0, Mid.of(boss, "health"));
        assertEquals("and its bar gone", 0, m.i("clipFlags") & 0xf000000);
        assertTrue(full > 0);
        m.waitFor("levelIndex", 1); // its end script (event 20) leads on
        m.waitState(5);
    }

    @Test
    public void aBruteWaitingInAnAmbushPoseStartsInAmbushMode() throws Exception {
        m = Mid.toLevel(5);
        Object[] effects = (Object[]) m.get("effects");
        int[] ambusher = null;
        for (int i = 0; i < m.i("effectCount2"); i++) {
            int[] frames = (int[]) Mid.field(effects[i], "frames").get(effects[i]);
            // 26 * 22 + 11 = 583 is the middle of column 26; frames[3] >> 8 is the brute's pixel
            // x.
            if (Mid.of(effects[i], "kind") == 19212 && frames[3] >> 8 == 26 * CELL + 11) {
                ambusher = frames; // level 5's "B": mode 1, pose 43
            }
        }
        // If no brute matched, ambusher stays null and this read throws.
        assertEquals(3, ambusher[9]);
    }

    @Test
    public void onTheTopDownLevelHeWalksAnyWayAndNeverFalls() throws Exception {
        m = Mid.toLevel(6);
        p = m.player();
        assertTrue((Boolean) m.call("isTopDownLevel"));
        int x = px("posX"), y = px("posY");
        // With DOWN held for 10 frames he must move more than 20 px down and keep his x.
        hold(Mid.DOWN, 10);
        assertTrue("down", px("posY") > y + 20);
        assertEquals(x, px("posX"));
        m.frames(10);
        y = px("posY");
        hold(Mid.RIGHT, 10);
        m.frames(10);
        assertEquals("no fall", y, px("posY"));
        assertTrue("right", px("posX") > x + 20);
        assertEquals("heading right", 0, ((int[]) Mid.field(p, "stats").get(p))[8]);
    }

    @Test
    public void pauseResumesRestartsAndQuits() throws Exception {
        play();
        hold(Mid.RIGHT, 10);
        // LSK opens the pause screen, state 11; FIRE on its first item returns to state 5.
        m.press(Mid.LSK);
        m.waitState(11);
        m.press(Mid.FIRE); // Resume
        m.waitState(5);

        m.press(Mid.LSK);
        m.waitState(11);
        // The second item opens the confirm screen, state 14, with text 1080; UP then FIRE answers
        // yes.
        m.press(Mid.DOWN);
        m.press(Mid.FIRE); // Restart
        m.waitState(14);
        assertEquals(1080, m.i("confirmTextId"));
        m.press(Mid.UP);
        m.press(Mid.FIRE);
        m.waitState(5);
        p = m.player(); // built anew
        // 2 * 22 + 11 = 55, the middle of the start column.
        assertEquals("from the start", 2 * CELL + 11, px("posX"));

        m.endOfIntro(); // the intro again
        m.press(Mid.LSK);
        m.waitState(11);
        // Four DOWN presses reach the fifth item; confirming 1068 leads to state 6.
        m.press(Mid.DOWN, 4);
        m.press(Mid.FIRE); // Quit
        m.waitState(14);
        assertEquals(1068, m.i("confirmTextId"));
        m.press(Mid.UP);
        m.press(Mid.FIRE);
        m.waitState(6);
    }
}
