import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the game loop. Positions use 8 fraction bits, the view is 240 x 320 pixels, and
 * map tiles are 22 pixels.
 */
final class Game extends Canvas implements Runnable
{
    private static int helpPageCount = 4;
    private static int frameRate = 15;
    private static DataInputStream dataStream;
    private static String[] stringTable;
    private static int textCount;
    private static int textOffset;
    private static int flashTimer;
    private static short[] tileData;
    private static short[] tileFlags;
    private static short[] tileAnimations;
    private static short[] objectData;
    private static short[] objectParams;
    private static short[] triggerData;
    private static short[] pathData;
    /**
     * screenState picks the branch of run() each frame. previousState is where the confirmation
     * and help screens return.
     */
    static int screenState;
    private static int previousState;
    private static int loadStep;
    private static boolean bloodEnabled;
    static boolean vibrationEnabled;
    private static boolean needsRedraw;
    private static String[] loadedTexts;
    private static String[] menuTexts;
    static Graphics currentGraphics;
    private static Sprite menuSprite;
    static Entity iconEntity;
    private static Entity iconShadow;
    private static boolean exitRequested;
    private static boolean paused;
    private static boolean initialized;
    private static volatile boolean painting;
    static int frameCounter;
    static int frameStep;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] tileLayers;
    private static byte[] collisionMap;
    private static byte[][] objectLayers;
    public static int[] colorTable;
    public static boolean cameraLocked;
    /**
     * scrollX and scrollY are the view's top-left corner in whole pixels.
     */
    public static int scrollX;
    public static int scrollY;
    private static int lastStepX;
    private static int lastStepY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    public static int maxCamX;
    public static int maxCamY;
    public static int minCamX;
    public static int minCamY;
    static int[] cameraPos;
    static int[] updateArea;
    static Entity cameraZone;
    static int cameraMode;
    private static int savedLevel;
    public static int levelProgress;
    private static int bestScore;
    public static LevelObject[] levelObjects;
    public static int levelObjectCount;
    private static int selectedLevel;
    private static int unlockedLevels;
    static int bonusCount;
    static int comboCount;
    static int difficulty;
    private static boolean hardModeUnlocked;
    private static short[] menuItems;
    private static int menuCursor;
    private static int lastMenuCursor;
    private static int confirmChoice;
    private static short[] pauseMenuItems;
    static int fadeLevel;
    static int textScroll;
    private static int leftSoftKey;
    private static int shakeStep;
    private static int shakeDuration;
    private static boolean shaking;
    public static long elapsedMillis;
    private static long lastFrameTime;
    static int scriptLine;
    private static int[][] checkpointData;
    private static boolean leavingGame;
    private static int releasedKeys;
    private static int delayedReleasedKeys;
    private static int heldKeys;
    private static int previousKeys;
    public static int pressedKeys;
    private static int justReleasedKeys;
    private static int keyRepeatTimer;
    private static Sprite activeSprite;
    private static Entity activePanel;
    static int focusSumX;
    static int focusSumY;
    static int focusCount;
    private static boolean scriptRunning;
    private static int pathCamX;
    private static int pathCamY;
    static int hintIndex;
    static int dialogPage;
    static int dialogState;
    static int hintTimer;
    static Entity iconOverlay;
    private static int bonusScore;
    private static int attemptCount;
    private static long playTime;
    private static int resultTimer;
    private static int bossRound;
    private static int bossTimeSeconds;
    private static boolean bossMode;
    private static long puzzleTime;
    private static boolean puzzleSolved;
    private static int boardStage;
    private static int eventTimer;
    private static int messageId;
    private static byte[] boardCells;
    private static int cursorRow;
    private static int cursorCol;
    private static int previousRow;
    private static int previousCol;
    private static int[] boardStats;
    private static int boardColumns;
    private static int boardRows;
    private static int introOffset;
    private static int introY;
    private static boolean introDone;
    private static int introFrame;
    private static int introPhase;
    private static String messageText;
    private static int messageScroll;
    private static int currentPage;
    private static int pageCount;
    private static int sliderValue;
    private static int[] levelStars;
    private static int confirmTextId;
    private static boolean soundEnabled;
    public static int gameFlags;

    /**
     * Each unpaused frame derives key edges, runs the branch for screenState, paints, then sleeps
     * out the frame budget.
     */
    public final void run() {
        exitRequested = false;
        // getAppProperty gives null when BLOOD is absent, and "1".equals(null) is false. Blood
        // therefore stays off unless the property is exactly "1".
        bloodEnabled = "1".equals(((MIDlet) GloftMUM3.instance).getAppProperty("BLOOD"));
        System.out.println(new StringBuffer().append("s_Blood = ").append(bloodEnabled).toString());
        while (!exitRequested) {
            if (!paused) {
                // Every 40th unpaused frame forces a redraw, except while boardStage is 3.
                if (++frameCounter % 40 == 0 && boardStage != 3) {
                    needsRedraw = true;
                }
                long frameStart = System.currentTimeMillis();
                try {
                    // key edge detection; releases take effect one frame late
                    heldKeys &= ~delayedReleasedKeys;
                    // Releases reported since the last frame are held back one frame in
                    // delayedReleasedKeys. If a key's press and release both land between two
                    // frames, it still shows in heldKeys for one frame and yields a pressed edge.
                    delayedReleasedKeys = releasedKeys;
                    releasedKeys = 0;
                    // pressedKeys keeps only bits that went from up to down since the previous
                    // frame; justReleasedKeys keeps the opposite change.
                    pressedKeys = ~previousKeys & heldKeys;
                    justReleasedKeys = previousKeys & ~heldKeys;
                    previousKeys = heldKeys;
                    keyRepeatTimer--;
                    switch (screenState) {
                        case 0:
                            // resources are loaded one step per frame
                            switch (loadStep) {
                                case 0:
                                    {
                                        openResource("/cm");
                                        activeSprite = new Sprite();
                                        // The int in front of each block is read and discarded
                                        // before the block is loaded. Steps 2 and 5 read nothing,
                                        // so the blocks must lie in the stream in the order of
                                        // steps 0, 1, 3 and 4.
                                        dataStream.readInt();
                                        activeSprite.load(dataStream);
                                        activeSprite.setBounds(0, 0, -1, -1);
                                        activeSprite.reset();
                                        (activePanel = new Entity()).animation = activeSprite;
                                        // Positions are fixed point with 8 fraction bits: 30720 is
                                        // 120 << 8, the middle of the 240-pixel-wide view. In the
                                        // next line the subtraction binds before the shift, giving
                                        // (160 - baseY) << 8.
                                        activePanel.posX = 30720;
                                        activePanel.posY = 160 - Entity.baseY << 8;
                                        activePanel.setAnimId(1);
                                        activePanel.timer = 60;
                                        lastMenuCursor = 0;
                                        break;
                                    }
                                case 1:
                                    {
                                        dataStream.readInt();
                                        (menuSprite = new Sprite()).load(dataStream);
                                        menuSprite.setAnimation(2);
                                        break;
                                    }
                                case 3:
                                    {
                                        dataStream.readInt();
                                        iconEntity = new Entity();
                                        iconShadow = new Entity();
                                        iconOverlay = new Entity();
                                        iconEntity.animation = new Sprite();
                                        iconEntity.animation.load(dataStream);
                                        Sprite.prepare(iconEntity.animation);
                                        iconEntity.animation.setAnimation(2);
                                        iconShadow.animation = iconEntity.animation;
                                        iconOverlay.animation = iconEntity.animation;
                                        iconOverlay.attributes = null;
                                        break;
                                    }
                                case 4:
                                    loadedTexts = readStringArray(dataStream);
                                    initTexts();
                                    break;
                                case 6:
                                    Sprite.configure(2, 80);
                                    break;
                                case 7:
                                    levelStars = new int[9];
                                    break;
                                default:
                                    break;
                            }
                            // Because of the post-increment, the loader leaves only once loadStep
                            // was already above 30, which is at least 32 frames. It also waits
                            // while a redraw is pending.
                            if (loadStep++ > 30 && !needsRedraw) {
                                loadSounds();
                                changeState(26);
                            }
                            break;
                        case 1:
                            updateSplash();
                            break;
                        case 2:
                            // sound on / off question
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--confirmChoice < 0) {
                                    confirmChoice = 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++confirmChoice > 1) {
                                    confirmChoice = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(49184)) {
                                if (confirmChoice == 1) {
                                    soundEnabled = false;
                                } else {
                                    soundEnabled = true;
                                }
                                playSound(19);
                                changeState(3);
                                playSound(0);
                            }
                            break;
                        case 3:
                            // -1 has every bit set, so any key continues.
                            if (isKeyPressed(-1)) {
                                menuCursor = 0;
                                changeState(6);
                            }
                            break;
                        case 4:
                            changeState(6);
                            break;
                        case 5:
                            if (scriptRunning) {
                                runScript();
                            }
                            if (!cameraLocked) {
                                if (shaking) {
                                    int wave = sin(90 * shakeStep);
                                    // The shake amplitude falls linearly from 7 * wave >> 8 at
                                    // step 0 to zero at step shakeDuration. shakeDuration must be
                                    // non-zero for the division.
                                    int offset = (7 * (shakeDuration - shakeStep) * wave >> 8) / shakeDuration;
                                    scrollY = offset + scrollY + randomRange(0, 0);
                                    if (++shakeStep > shakeDuration) {
                                        stopShake();
                                    }
                                }
                                // Once the player has left the zone's box, the zone's locks are
                                // applied and the zone is dropped, so this runs once per exit.
                                if (cameraZone != null && !cameraZone.playerInBox()) {
                                    cameraZone.applyCameraLocks();
                                    cameraZone.state = 0;
                                    cameraZone = null;
                                }
                                switch (cameraMode) {
                                    case 0:
                                        {
                                            // In free-camera mode, stats[8] picks where the player
                                            // sits across the 240-pixel view. Values 15, 1 and 0
                                            // put him 60 pixels in, 7 to 9 put him 184 in, and
                                            // anything else centers him at 120.
                                            if (isFreeCamera()) {
                                                if (Entity.player.stats[8] != 15 && Entity.player.stats[8] != 1
                                                        && Entity.player.stats[8] != 0) {
                                                    if (Entity.player.stats[8] >= 7 && Entity.player.stats[8] <= 9) {
                                                        targetX = (Entity.player.posX >> 8) - 184;
                                                    } else {
                                                        targetX = (Entity.player.posX >> 8) - 120;
                                                    }
                                                } else {
                                                    targetX = (Entity.player.posX >> 8) - 60;
                                                }
                                            } else {
                                                // Without focus points the focus is the player's own
                                                // midpoint, so the 65/35 blend below collapses to
                                                // that point. For example, a midpoint of 25600 (100
                                                // px) gives 16640 + 8960 = 25600, which is 100 after
                                                // >> 8; minus 93 that is 7.
                                                if (focusCount == 0) {
                                                    focusSumX = (Entity.player.posX + Entity.player.bounds[2]) / 2;
                                                    focusSumY = Entity.player.bounds[3];
                                                    // Bit 0 of flags mirrors the framing: 93 and 146
                                                    // place the player at roughly mirrored spots in the
                                                    // 240-pixel width.
                                                    if ((Entity.player.flags & 1) == 0) {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 93;
                                                    } else {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 146;
                                                    }
                                                } else {
                                                    // The accumulated sums are replaced here by their
                                                    // averages. The player then weighs 65% and the focus
                                                    // average 35%.
                                                    focusSumX /= focusCount;
                                                    focusSumY /= focusCount;
                                                    if ((Entity.player.flags & 1) == 0) {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 93;
                                                    } else {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 146;
                                                    }
                                                }
                                                // While the player is carrying, the framing follows
                                                // the carried target's facing: 48 or 192 pixels from
                                                // the left, mirrored in the 240 width.
                                                if (Entity.player.isCarrying()) {
                                                    if ((Entity.player.target.flags & 1) == 0) {
                                                        targetX = (Entity.player.posX >> 8) - 48;
                                                    } else {
                                                        targetX = (Entity.player.posX >> 8) - 192;
                                                    }
                                                }
                                            }
                                            if (isFreeCamera()) {
                                                // Vertically, stats[8] of 3 to 5 puts the player 246
                                                // pixels down the 320-pixel view, and 11 to 13 puts
                                                // him 80 down. Anything else centers him at 160.
                                                if (Entity.player.stats[8] >= 3 && Entity.player.stats[8] <= 5) {
                                                    targetY = (Entity.player.posY >> 8) - 246;
                                                } else if (Entity.player.stats[8] >= 11 && Entity.player.stats[8] <= 13) {
                                                    targetY = (Entity.player.posY >> 8) - 80;
                                                } else {
                                                    targetY = (Entity.player.posY >> 8) - 160;
                                                }
                                            } else if (Entity.player.isFalling()) {
                                                targetY = (Entity.player.posY >> 8) - 160;
                                            } else {
                                                // Otherwise the vertical target blends the bottom of
                                                // the player's bounds (65%) with the focus average
                                                // (35%) and places it 192 pixels down.
                                                targetY = (Entity.player.bounds[3] * 65 / 100 + focusSumY * 35 / 100 >> 8) - 192;
                                            }
                                            targetX = clamp(targetX, minCamX, maxCamX);
                                            targetY = clamp(targetY, minCamY, maxCamY);
                                            int dx = targetX - scrollX;
                                            int dy = targetY - scrollY;
                                            int spdx = dampen(dx);
                                            int spdy = dampen(dy);
                                            if (isFreeCamera()) {
                                                // follow the player's speed, plus a small margin
                                                stepX = Entity.player.stats[14] * 100 >> 8 >> 8;
                                                stepY = Entity.player.stats[15] * 100 >> 8 >> 8;
                                                // The camera moves |step| + 4 pixels toward the
                                                // target and snaps onto it once closer than that, so
                                                // it never overshoots. For example, stats[14] of
                                                // 2560 gives 256000 >> 16 = 3, so at most 7 pixels
                                                // per frame.
                                                if ((scrollX - targetX > 0 ? scrollX - targetX : -(scrollX - targetX))
                                                        > (stepX > 0 ? stepX : -stepX) + 4) {
                                                    if (scrollX < targetX) {
                                                        scrollX += (stepX > 0 ? stepX : -stepX) + 4;
                                                    } else {
                                                        scrollX -= (stepX > 0 ? stepX : -stepX) + 4;
                                                    }
                                                } else {
                                                    scrollX = targetX;
                                                }
                                                if ((scrollY - targetY > 0 ? scrollY - targetY : -(scrollY - targetY))
                                                        > (stepY > 0 ? stepY : -stepY) + 4) {
                                                    if (scrollY < targetY) {
                                                        scrollY += (stepY > 0 ? stepY : -stepY) + 4;
                                                    } else {
                                                        scrollY -= (stepY > 0 ? stepY : -stepY) + 4;
                                                    }
                                                } else {
                                                    scrollY = targetY;
                                                }
                                                // This break skips the smoothing below but still
                                                // reaches the map clamp after the switch.
                                                break;
                                            }
                                            // Outside player states 19 and 4, the step accelerates
                                            // by 3 per frame toward the dampened speed and is
                                            // capped at its magnitude. In those two states it
                                            // jumps straight to the dampened speed. A zero speed
                                            // clamps the step to zero.
                                            if (Entity.player.state != 19 && Entity.player.state != 4) {
                                                stepX += spdx > 0 ? 3 : -3;
                                                stepX = clamp(stepX, -(spdx > 0 ? spdx : -spdx), spdx > 0 ? spdx : -spdx);
                                                stepY += spdy > 0 ? 3 : -3;
                                                stepY = clamp(stepY, -(spdy > 0 ? spdy : -spdy), spdy > 0 ? spdy : -spdy);
                                            } else {
                                                stepX = spdx;
                                                stepY = spdy;
                                            }
                                            // The shorter axis is scaled by the ratio of the
                                            // distances so both axes arrive together along a
                                            // straight line; dx 100 and dy 20 cut stepY to a
                                            // fifth. The divisor is never zero: the first branch
                                            // needs |dx| > |dy| >= 0, and the second checks dy.
                                            if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy)) {
                                                stepY = stepY * (dy > 0 ? dy : -dy) / (dx > 0 ? dx : -dx);
                                            } else if (dy != 0) {
                                                stepX = stepX * (dx > 0 ? dx : -dx) / (dy > 0 ? dy : -dy);
                                            }
                                            // In the air with no focus points, the horizontal step
                                            // loses a quarter each frame with integer truncation:
                                            // 8, 6, 4, 3, 2, 1, 0.
                                            if (!Entity.player.isOnSolid() && focusCount == 0) {
                                                stepX = lastStepX = lastStepX * 3 / 4;
                                            } else {
                                                lastStepX = stepX;
                                            }
                                            // When stun() returns false, the vertical step decays
                                            // the same way instead of following the target.
                                            if (!Entity.player.stun()) {
                                                stepY = lastStepY = lastStepY * 3 / 4;
                                            } else {
                                                lastStepY = stepY;
                                            }
                                            scrollX += stepX;
                                            scrollY += stepY;
                                            break;
                                        }
                                    case 1:
                                        // The path camera position is kept in 1/256 pixels.
                                        scrollX = pathCamX >> 8;
                                        scrollY = pathCamY >> 8;
                                        break;
                                    default:
                                        break;
                                }
                                // Tiles are 22 pixels and the view is 240 x 320. The map must
                                // therefore be at least 11 tiles wide and 15 tall for each upper
                                // bound to be non-negative.
                                scrollX = clamp(scrollX, 0, mapWidth * 22 - 240);
                                scrollY = clamp(scrollY, 0, mapHeight * 22 - 320);
                                // cameraPos is the visible rectangle (left, top, right, bottom) in
                                // 1/256 pixels. The addition binds before the shift.
                                cameraPos[0] = scrollX << 8;
                                cameraPos[1] = scrollY << 8;
                                cameraPos[2] = scrollX + 240 << 8;
                                cameraPos[3] = scrollY + 320 << 8;
                                // updateArea is the same rectangle widened by 168 pixels on every
                                // side.
                                updateArea[0] = scrollX - 168 << 8;
                                updateArea[1] = scrollY - 168 << 8;
                                updateArea[2] = scrollX + 240 + 168 << 8;
                                updateArea[3] = scrollY + 320 + 168 << 8;
                            }
                            // This runs even while cameraLocked, so a locked camera still applies
                            // the current scroll.
                            centerCamera(scrollX, scrollY);
                            updateWorld();
                            // lastFrameTime is the previous frame's full duration, sleep included.
                            playTime += lastFrameTime;
                            break;
                        case 6:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                lastMenuCursor = menuCursor;
                                // menuItems holds text ids, and each action is keyed on the id,
                                // not on the position.
                                if (menuItems[menuCursor] == 1022) {
                                    // With no save, this item goes straight to state 21, where the
                                    // cursor picks the difficulty. With a save, a confirmation
                                    // with text 1071 comes first.
                                    if (!hasSavedGame()) {
                                        changeState(21);
                                        break;
                                    }
                                    changeState(14);
                                    confirmTextId = 1071;
                                    // This break leaves the switch before menuCursor is reset
                                    // below, so state 14 can still read, through
                                    // menuItems[menuCursor], the item that led to it.
                                    break;
                                }
                                if (menuItems[menuCursor] == 1025) {
                                    changeState(13);
                                } else {
                                    if (menuItems[menuCursor] == 1026) {
                                        changeState(14);
                                        confirmTextId = 1067;
                                        // Same as above: skipping the reset keeps the chosen item
                                        // under menuCursor for state 14.
                                        break;
                                    }
                                    if (menuItems[menuCursor] == 1037) {
                                        changeState(12);
                                    } else if (menuItems[menuCursor] == 1023) {
                                        changeState(16);
                                    } else if (menuItems[menuCursor] == 1024) {
                                        changeState(22);
                                    } else if (menuItems[menuCursor] == 1059) {
                                        bossMode = true;
                                        startState(9);
                                        bossRound = 10;
                                    } else if (menuItems[menuCursor] != 1027 && menuItems[menuCursor] != 1085
                                            && menuItems[menuCursor] != 1086) {
                                        if (menuItems[menuCursor] == 1038) {
                                            changeState(20);
                                        }
                                    } else {
                                        changeState(24);
                                        stopSound();
                                        // leavingGame is set and the save is written before the
                                        // link is opened.
                                        leavingGame = true;
                                        writeSave();
                                        LinkLauncher.open(getText(1029), 0);
                                    }
                                }
                                menuCursor = 0;
                            } else {
                                if (isKeyPressed(1028)) {
                                    playSound(12);
                                    if (--menuCursor < 0) {
                                        menuCursor = menuItems.length - 1;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if (!isKeyPressed(2304)) {
                                    break;
                                }
                                playSound(12);
                                if (++menuCursor > menuItems.length - 1) {
                                    menuCursor = 0;
                                }
                            }
                            // Reached after a confirm or a forward move, and both need a redraw.
                            needsRedraw = true;
                            break;
                        case 7:
                            updateWorld();
                            resetLevel(false);
                            releaseResources();
                            changeState(15);
                            break;
                        case 8:
                            setSoftKeys(1014, 1015);
                            if (isKeyPressed(49184)) {
                                // Each start from this screen counts as another attempt.
                                attemptCount++;
                                loadLevel();
                                changeState(5);
                                if (checkpointData != null && isFreeCamera()) {
                                    stopSound();
                                    playSound(9);
                                } else {
                                    playSound(19);
                                }
                                clearKeys();
                            } else if (isKeyPressed(65536)) {
                                changeState(6);
                            }
                            if (screenState != 8) {}
                            break;
                        case 9:
                            // The puzzle can be paused only while the left soft key is 1019.
                            if (leftSoftKey == 1019 && isKeyPressed(32768)) {
                                changeState(18);
                                break;
                            }
                            // Both entries shown set bossRound to 10; below that, no board logic
                            // runs.
                            if (bossRound >= 10) {
                                switch (boardStage) {
                                    case 0:
                                        if (isKeyPressed(16416)) {
                                            // The first confirm on a dialog only sets dialogState
                                            // to 1; the next one moves on.
                                            if (dialogState == 0) {
                                                dialogState = 1;
                                                break;
                                            }
                                            // Message 2005 is shown once before play, and the
                                            // confirm after it starts the timed board.
                                            if (messageId == 2005) {
                                                setBoardStage(1);
                                                setSoftKeys(1019, -1);
                                                puzzleTime = 0L;
                                                messageId = -1;
                                            } else {
                                                messageId = 2005;
                                            }
                                            advanceDialog();
                                        }
                                        break;
                                    case 1:
                                        // eventTimer counts frames since the last random message.
                                        eventTimer++;
                                        // the puzzle runs out after 50 seconds
                                        if ((puzzleTime += lastFrameTime) >= 50000L) {
                                            // A timeout leaves puzzleSolved false and randomizes
                                            // the intro values used in the stages that follow.
                                            setBoardStage(2);
                                            setSoftKeys(-1, -1);
                                            puzzleSolved = false;
                                            introOffset = randomRange(0, 180);
                                            introY = 320;
                                            introDone = false;
                                            introFrame = 0;
                                            introPhase = 0;
                                            boardStats = new int[5];
                                            stopSound();
                                            playSound(3);
                                            break;
                                        }
                                        // Cursor moves stop at the edges instead of wrapping.
                                        // previousRow and previousCol keep the last position.
                                        if (isKeyPressed(8256)) {
                                            if (cursorCol < boardColumns - 1) {
                                                previousCol = cursorCol;
                                                cursorCol++;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(4112)) {
                                            if (cursorCol > 0) {
                                                previousCol = cursorCol;
                                                cursorCol--;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(1028)) {
                                            if (cursorRow > 0) {
                                                previousRow = cursorRow;
                                                cursorRow--;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(2304)) {
                                            if (cursorRow < boardRows - 1) {
                                                previousRow = cursorRow;
                                                cursorRow++;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(16416)) {
                                            playSound(12);
                                            // Cells are stored row by row, boardColumns per row.
                                            boardCells[cursorRow * boardColumns + cursorCol] = rotateNibbles(boardCells[cursorRow * boardColumns + cursorCol], 1);
                                            // Visited marks are cleared before the search so it
                                            // starts from a fresh board.
                                            clearVisited();
                                            // A random message needs more than 15 frames since the
                                            // last one, and then appears on about half of the
                                            // presses.
                                            if (randomRange(0, 100) < 50 && eventTimer > 15) {
                                                eventTimer = 0;
                                                flashTimer = 2;
                                                messageId = 2006 + randomRange(0, 4);
                                                dialogPage = 0;
                                                dialogState = -1;
                                            }
                                            // The board counts as solved when the search from the
                                            // last cell reaches the first.
                                            if (isConnected(boardColumns - 1, boardRows - 1, 1, 0, 0, 4)) {
                                                puzzleSolved = true;
                                                stopSound();
                                                playSound(4);
                                                setBoardStage(2);
                                                setSoftKeys(-1, -1);
                                            }
                                            isConnected(0, 0, 4, boardColumns - 1, boardRows - 1, 1);
                                        }
                                        break;
                                    case 2:
                                        {
                                            // Stage 2 lasts one frame: it resets the board, reruns
                                            // the search and clears the marks before stage 3.
                                            setBoardStage(3);
                                            resetBoard();
                                            isConnected(boardColumns - 1, boardRows - 1, 1, 0, 0, 4);
                                            clearVisited();
                                            setSoftKeys(-1, -1);
                                            break;
                                        }
                                    case 4:
                                        // In boss mode the result stage is chosen at once, with no
                                        // dialog.
                                        if (bossMode) {
                                            if (puzzleSolved) {
                                                if (++bossRound > 17) {
                                                    // Rounds count from 10 and each solve adds one, so
                                                    // the run ends on the eighth solve with bossRound at
                                                    // 18. Each continue in stage 7 took 15 s off
                                                    // puzzleTime, and the 15000 * (bossRound - 11) term
                                                    // adds those 7 refunds back. For example, puzzleTime
                                                    // 42000 ms gives (42000 + 105000) / 1000 = 147 s.
                                                    // The sum falls short whenever the clamp at zero cut
                                                    // a refund.
                                                    bossTimeSeconds = (int) ((puzzleTime + 15000 * (bossRound - 11)) / 1000L);
                                                    setBoardStage(8);
                                                    setSoftKeys(1037, -1);
                                                    break;
                                                }
                                                setBoardStage(7);
                                            } else {
                                                setBoardStage(6);
                                            }
                                            setSoftKeys(1037, 1013);
                                            break;
                                        }
                                        if (isKeyPressed(16416)) {
                                            if (dialogState == 0) {
                                                dialogState = 1;
                                                break;
                                            }
                                            setBoardStage(5);
                                            setSoftKeys(-1, -1);
                                            advanceDialog();
                                        }
                                        break;
                                    case 5:
                                        {
                                            // Only a solved puzzle returns to play; a failure ends
                                            // at the menu. Both paths free the puzzle and clear
                                            // bossMode.
                                            if (puzzleSolved) {
                                                changeState(5);
                                            } else {
                                                returnToMenu();
                                            }
                                            stopSound();
                                            clearLevelBuffers();
                                            releasePuzzle();
                                            bossMode = false;
                                            break;
                                        }
                                    case 6:
                                        // A retry after a failure restarts the run from round 10
                                        // with the time at zero.
                                        if (isKeyPressed(32768)) {
                                            stopSound();
                                            bossRound = 10;
                                            clearLevelBuffers();
                                            setSoftKeys(-1, -1);
                                            initPuzzleBoard();
                                            setBoardStage(1);
                                            setSoftKeys(1019, -1);
                                            messageId = -1;
                                            puzzleTime = 0L;
                                            break;
                                        }
                                        if (isKeyPressed(65536)) {
                                            stopSound();
                                            releasePuzzle();
                                            changeState(6);
                                            bossMode = false;
                                        }
                                        break;
                                    case 7:
                                        if (isKeyPressed(32768)) {
                                            stopSound();
                                            // puzzleTime is not reset between rounds, so the 50 s
                                            // limit in stage 1 is shared by the whole run. Each
                                            // solved round buys back 15 s, never going below zero.
                                            if ((puzzleTime -= 15000L) < 0L) {
                                                puzzleTime = 0L;
                                            }
                                            clearLevelBuffers();
                                            setSoftKeys(-1, -1);
                                            initPuzzleBoard();
                                            setBoardStage(1);
                                            setSoftKeys(1019, -1);
                                            messageId = -1;
                                            break;
                                        }
                                        if (isKeyPressed(65536)) {
                                            stopSound();
                                            releasePuzzle();
                                            changeState(6);
                                            bossMode = false;
                                        }
                                        break;
                                    case 8:
                                        if (isKeyPressed(32768)) {
                                            stopSound();
                                            releasePuzzle();
                                            changeState(6);
                                            bossMode = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 11:
                        case 18:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                if (pauseMenuItems[menuCursor] == 1018) {
                                    // One pause menu serves play (11) and the puzzle (18). Resume
                                    // and back both return to the state it came from.
                                    if (screenState == 11) {
                                        changeState(5);
                                    } else {
                                        changeState(9);
                                        // Resuming the puzzle restores 1019, the value state 9
                                        // compares against leftSoftKey before it opens this menu
                                        // again.
                                        setSoftKeys(1019, -1);
                                    }
                                } else {
                                    if (pauseMenuItems[menuCursor] == 1014) {
                                        changeState(14);
                                        confirmTextId = 1080;
                                        // As in the main menu, these breaks skip menuCursor = 0 so
                                        // that state 14 sees which pause item was picked.
                                        break;
                                    }
                                    if (pauseMenuItems[menuCursor] == 1015) {
                                        changeState(14);
                                        confirmTextId = 1068;
                                        break;
                                    }
                                    if (pauseMenuItems[menuCursor] == 1026) {
                                        changeState(14);
                                        confirmTextId = 1067;
                                        break;
                                    }
                                    if (pauseMenuItems[menuCursor] == 1023) {
                                        changeState(16);
                                        break;
                                    }
                                    if (pauseMenuItems[menuCursor] == 1024) {
                                        changeState(22);
                                    }
                                }
                                menuCursor = 0;
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--menuCursor < 0) {
                                    menuCursor = pauseMenuItems.length - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++menuCursor > pauseMenuItems.length - 1) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                menuCursor = 0;
                                if (screenState == 11) {
                                    changeState(5);
                                    break;
                                }
                                changeState(9);
                                setSoftKeys(1019, -1);
                            }
                            break;
                        case 12:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                // selectedLevel is 1-based.
                                selectedLevel = menuCursor + 1;
                                startState(5);
                                menuCursor = 0;
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--menuCursor < 0) {
                                    menuCursor = unlockedLevels - 1;
                                }
                                // With no unlocked levels the wrap gives -1, and this keeps the
                                // cursor at 0.
                                if (menuCursor < 0) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++menuCursor > unlockedLevels - 1) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                menuCursor = 0;
                                changeState(6);
                                needsRedraw = true;
                            }
                            break;
                        case 13:
                            if (isKeyPressed(65536)) {
                                changeState(6);
                                messageText = null;
                                messageScroll = 0;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                // Pages run from 1 to pageCount and do not wrap.
                                if (currentPage < pageCount) {
                                    currentPage++;
                                }
                                break;
                            }
                            if (isKeyPressed(1028) && currentPage > 1) {
                                currentPage--;
                            }
                            break;
                        case 14:
                            // yes / no confirmation; confirmChoice 1 means "no"
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--confirmChoice < 0) {
                                    confirmChoice = 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++confirmChoice > 1) {
                                    confirmChoice = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(49184)) {
                                clearKeys();
                                playSound(19);
                                if (confirmChoice == 1) {
                                    changeState(previousState);
                                    break;
                                }
                                // What "yes" does depends on where the question came from and on
                                // the item still under menuCursor. The sources are the main menu
                                // (6), the options screen (16) and either pause menu (11, 18).
                                if (previousState == 6) {
                                    if (menuItems[menuCursor] == 1026) {
                                        exitRequested = true;
                                        break;
                                    }
                                    if (menuItems[menuCursor] == 1022) {
                                        changeState(21);
                                        // A new game from the main menu wipes progress and saves
                                        // the wiped state.
                                        clearProgress();
                                        writeSave();
                                    }
                                    break;
                                }
                                if (previousState != 11 && previousState != 18) {
                                    if (previousState == 16) {
                                        changeState(19);
                                        resetAllData();
                                        writeSave();
                                    }
                                    break;
                                }
                                if (pauseMenuItems[menuCursor] == 1026) {
                                    exitRequested = true;
                                    break;
                                }
                                if (pauseMenuItems[menuCursor] == 1015) {
                                    // Quitting from the puzzle pause also clears bossMode.
                                    if (previousState == 18) {
                                        bossMode = false;
                                    }
                                    changeState(6);
                                    break;
                                }
                                // A restart counts as a new attempt and resets play time.
                                if (pauseMenuItems[menuCursor] == 1014) {
                                    resetLevelState();
                                    attemptCount++;
                                    playTime = 0L;
                                    loadLevel();
                                    changeState(5);
                                }
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                changeState(previousState);
                            }
                            break;
                        case 15:
                            // During the first 20 frames a confirm only skips to frame 20; the
                            // real choices open from then on.
                            if (++resultTimer < 20) {
                                if (isKeyPressed(49184)) {
                                    playSound(19);
                                    resultTimer = 20;
                                    break;
                                }
                            } else {
                                if (isKeyPressed(49184)) {
                                    playSound(19);
                                    // Level 9 is the last. Its first clear unlocks hard mode, sets
                                    // difficulty 2 and saves; later clears go to state 25.
                                    if (selectedLevel == 9) {
                                        if (!hardModeUnlocked) {
                                            changeState(23);
                                            hardModeUnlocked = true;
                                            difficulty = 2;
                                            writeSave();
                                        } else {
                                            changeState(25);
                                        }
                                    } else {
                                        startNextLevel();
                                    }
                                    attemptCount = 0;
                                    bonusScore = 0;
                                    playTime = 0L;
                                    break;
                                }
                                // Back is refused after level 9, which matches the empty right
                                // soft key set below.
                                if (isKeyPressed(65536) && selectedLevel != 9) {
                                    changeState(6);
                                    attemptCount = 0;
                                    break;
                                }
                            }
                            // A redraw is forced every fifth frame while the timer is at most 20.
                            if (resultTimer % 5 == 0 && resultTimer <= 20) {
                                needsRedraw = true;
                            }
                            if (resultTimer >= 20) {
                                if (selectedLevel == 9) {
                                    setSoftKeys(1037, -1);
                                    break;
                                }
                                setSoftKeys(1037, 1013);
                            }
                            break;
                        case 16:
                            if (isKeyPressed(65536)) {
                                if (previousState == 11) {
                                    changeState(11);
                                } else if (previousState == 18) {
                                    changeState(18);
                                } else {
                                    changeState(6);
                                }
                                // Leaving options always saves.
                                writeSave();
                                break;
                            }
                            if (isKeyPressed(49184)) {
                                if (menuItems[menuCursor] == 1055) {
                                    // The condition both flips soundEnabled and tests the new
                                    // value. Switching sound on plays sound 12, and switching it
                                    // off stops sound. 1055 is also excluded from the confirm
                                    // sound below.
                                    if (soundEnabled = !soundEnabled) {
                                        playSound(12);
                                    } else {
                                        stopSound();
                                    }
                                } else if (menuItems[menuCursor] == 1056) {
                                    vibrationEnabled = !vibrationEnabled;
                                } else if (menuItems[menuCursor] == 1065) {
                                    // Difficulty cycles through 0..1, or through 0..2 once hard
                                    // mode is unlocked.
                                    if (++difficulty > (hardModeUnlocked ? 2 : 1)) {
                                        difficulty = 0;
                                    }
                                } else if (menuItems[menuCursor] == 1077) {
                                    changeState(14);
                                    confirmTextId = 1078;
                                }
                                needsRedraw = true;
                                if (menuItems[menuCursor] != 1055) {
                                    playSound(19);
                                }
                                break;
                            }
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--menuCursor < 0) {
                                    menuCursor = menuItems.length - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++menuCursor > menuItems.length - 1) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                            }
                            break;
                        case 17:
                            if (isKeyPressed(65536)) {
                                changeState(6);
                                break;
                            }
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                bossMode = true;
                                startState(9);
                                bossRound = 10;
                            }
                            break;
                        case 19:
                            if (isKeyPressed(65536)) {
                                changeState(16);
                            }
                            break;
                        case 20:
                            if (isKeyPressed(65536)) {
                                changeState(6);
                                break;
                            }
                            // This reads held keys, not edges, so the value moves 4 per frame
                            // while a key is down, clamped to 9..60. 1028 raises it.
                            if (isKeyHeld(1028)) {
                                needsRedraw = true;
                                if ((sliderValue += 4) > 60) {
                                    sliderValue = 60;
                                }
                                break;
                            }
                            if (isKeyHeld(2304)) {
                                needsRedraw = true;
                                if ((sliderValue -= 4) < 9) {
                                    sliderValue = 9;
                                }
                            }
                            break;
                        case 21:
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--menuCursor < 0) {
                                    menuCursor = menuItems.length - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++menuCursor > menuItems.length - 1) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                changeState(6);
                                break;
                            }
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                selectedLevel = 0;
                                // The cursor position is the difficulty: item 0 gives 0, item 1
                                // gives 1.
                                difficulty = menuCursor;
                                startState(5);
                                menuCursor = 0;
                                needsRedraw = true;
                            }
                            break;
                        case 22:
                            // Help pages wrap across 0..helpPageCount - 1.
                            if (isKeyPressed(4112)) {
                                if (--menuCursor < 0) {
                                    menuCursor = helpPageCount - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(8256)) {
                                if (++menuCursor > helpPageCount - 1) {
                                    menuCursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                changeState(previousState);
                            }
                            break;
                        case 23:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                changeState(25);
                            }
                            break;
                        case 24:
                        case 98:
                            handleExitLink();
                            break;
                        case 25:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                // Without link support the player returns to the menu.
                                if (LinkLauncher.isSupported()) {
                                    changeState(24);
                                    leavingGame = true;
                                    writeSave();
                                    LinkLauncher.open(getText(1029), 0);
                                    break;
                                }
                                changeState(6);
                            }
                            break;
                        case 26:
                            // Each of these two screens waits until loadStep passes 30. It then
                            // frees the loader's sprite and panel and resets loadStep for the next
                            // screen.
                            if (loadStep++ > 30) {
                                releaseResources();
                                changeState(27);
                                activeSprite = null;
                                activePanel = null;
                                loadStep = 0;
                            }
                            break;
                        case 27:
                            if (loadStep++ > 30) {
                                releaseResources();
                                changeState(2);
                                activeSprite = null;
                                activePanel = null;
                                loadStep = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // A confirm turns a pending flash (2) into -1.
                    if (flashTimer == 2 && isKeyPressed(49184)) {
                        flashTimer = -1;
                    }
                } catch (Exception e) {}
                repaint();
                // serviceRepaints waits for the paint to finish, so the measured time includes
                // drawing.
                serviceRepaints();
                elapsedMillis = System.currentTimeMillis() - frameStart;
                long l2 = System.currentTimeMillis() - frameStart;
                try {
                    // The frame budget is frameStep fifteenths of a second. frameStep 1 gives 66
                    // ms, so a 40 ms frame sleeps 26 ms. At least 1 ms is slept even when over
                    // budget.
                    Thread.sleep(Math.max(1L, frameStep * 1000 / 15 - l2));
                } catch (Exception e) {}
                // lastFrameTime includes the sleep and feeds playTime and puzzleTime.
                lastFrameTime = System.currentTimeMillis() - frameStart;
            }
        }
        // Reached only after exitRequested ends the loop.
        GloftMUM3.instance.destroyApp(false);
    }

    /**
     * Equal sides count as portrait. Any exception is dropped, leaving paused as it was if the
     * notify call throws.
     */
    public final void sizeChanged(int width, int height)
    {
        try
        {
            // landscape pauses the game
            if(width > height)
            {
                hideNotify();
                paused = true;
                return;
            }
            showNotify();
            paused = false;
            return;
        } catch(Exception exception)
        {
            return;
        }
    }
}
