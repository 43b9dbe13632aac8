import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Object lists, the entity update loop, camera placement and screen-state switching of the
// game canvas.
final class Game extends Canvas implements Runnable {
    private static int cursorStep = 4;
    private static DataInputStream dataStream;
    private static String[] stringTable;
    private static short[] shortTableA;
    private static short[] keyCodesA;
    private static short[] frameData;
    private static short[] keyCodesC;
    private static short[] keyCodesD;
    private static short[] keyCodesE;
    private static short[] downKeyMap;
    private static short[] idleKeyMap;
    private static short[] seqLose;
    private static short[] bonusIds;
    static int screenState;
    private static int pendingState;
    private static int menuState;
    private static int retryCount;
    private static boolean needsRedraw;
    private static String[] labels;
    private static String[] labels2;
    static Graphics graphics;
    static GameSprite[] sprites;
    private static GameSprite textRenderer;
    private static boolean paused;
    private static boolean paused2;
    private static volatile boolean running;
    static int frameCounter;
    static int frameStep;
    public static int levelWidth;
    public static int mapRows;
    private static byte[][] byteTable;
    public static int[] colorPalette;
    private static int iconX;
    public static boolean inputLocked;
    public static int scrollX;
    public static int scrollY;
    private static int cameraX;
    private static int cameraY;
    public static int hintsUsed;
    public static int coinCount;
    public static int minCamX;
    public static int levelIndex2;
    static int[] cameraPos;
    static Entity board;
    static int cursorIdx;
    private static Entity[] objects2;
    private static int objectCount;
    public static Entity[] objects;
    public static int mapStep;
    private static Entity[] effectList;
    private static int effectCount;
    public static Monster[] effects;
    public static int effectCount2;
    private static int levelIndex;
    static int difficulty;
    private static boolean flagPending;
    private static short[] activeKeyMap;
    private static int cursor;
    private static int lastMenu;
    private static int menuStep;
    private static short[] nextSeq;
    static int clipBottom;
    private static int stepIndex;
    private static int spawnDelay;
    private static boolean animating;
    private static int bonusTimer;
    private static int delayTimer;
    public static long elapsedMillis;
    static int clipFlags;
    private static int prevItem;
    private static short[] removedIds;
    private static Image spriteSheet;
    private static Image overlayImage;
    private static Image iconImage;
    private static boolean dirty2;
    static int cursorX;
    static int scrollY2;
    static int cursorY;
    private static boolean flagF;
    private static boolean flagG;
    private static int counterO;
    private static int counterP;
    private static int counterQ;
    static Entity[] actors;
    static int lastActor;
    private static int bonusCounter2;
    private static int bestScoreValue;
    private static int scoreDelta;
    private static long elapsedTicks;
    private static int blinkTimer;
    private static boolean blinkState;
    private static int[] intBufferB;
    private static String message;
    private static int bannerStatus;
    private static int maxLives;
    private static int hintTimer2;
    private static int[] highScores;
    private static boolean flagT;

    private static void sortByDepth(int tag) {
        // Exchange sort ascending by tag. Run it after adds so findByKey can search.
        for (int i = 0; i < objectCount - 1; i++) {
            for (int j = i; j < objectCount; j++) {
                if (objects2[i].tag > objects2[j].tag) {
                    Entity tmp = objects2[i];
                    objects2[i] = objects2[j];
                    objects2[j] = tmp;
                }
            }
        }
    }

    /**
     * Binary search over objects2, which must be sorted ascending by tag (sortByDepth) after any
     * addObject. Capping hi at key relies on tags being distinct and non-negative, so tag == key
     * can only sit at an index no greater than key.
     */
    public static Entity findByKey(int key) {
        if (key < 0) {
            return null;
        }
        int lo = 0;
        int hi = Math.min(objectCount - 1, key);
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int tag = objects2[mid].tag;
            if (tag > key) {
                hi = mid - 1;
            } else if (tag < key) {
                lo = mid + 1;
            } else {
                return objects2[mid];
            }
        }
        return null;
    }

    private static void insertAt(Entity[] list, Entity value, int index, int count) {
        if (index < 0 || index >= list.length) {
            return;
        }
        // Shifts list[index..count-1] up one slot, so it writes list[count]: count must be below
        // list.length. An out-of-range index is ignored and nothing is inserted.
        for (int i = count; i > index; i--) {
            list[i] = list[i - 1];
        }
        list[index] = value;
    }

    private static void addVisible(Entity entity) {
        // Caps at 300 visible entries; further ones are dropped for this frame.
        if (mapStep >= 300) {
            return;
        }
        objects[mapStep] = entity;
        mapStep++;
    }

    static void addObject(Entity entity) {
        // Caps objects2 at 600; further entities are never added.
        if (objectCount >= 600) {
            return;
        }
        objects2[objectCount] = entity;
        objectCount++;
    }

    static void markRemoved(Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity.cursor != -1 && prevItem < removedIds.length) {
            removedIds[prevItem++] = (short) entity.cursor;
        }
        // Removal is deferred. The 0x40000 flag hides the entity from the draw passes, and the
        // compaction at the end of updateWorld drops it from objects2.
        entity.flags = entity.flags | 0x40000;
        dirty2 = true;
        // Releasing the board also clears board and applies its camera locks, so this runs only
        // for the entity currently held as board.
        if (entity.kind == 35 && entity.state == 1 && board == entity) {
            board.state = 0;
            board = null;
            entity.applyCameraLocks();
        }
    }

    /**
     * Drops every slot equal to effect and closes the gaps, keeping the order of the rest.
     */
    static void removeEffect(Monster effect) {
        int removed = 0;
        for (int i = 0; i < effectCount2; i++) {
            if (effect == effects[i]) {
                effects[i] = null;
            } else {
                if (removed != i) {
                    effects[removed] = effects[i];
                    effects[i] = null;
                }
                removed++;
            }
        }
        effectCount2 = removed;
    }

    private static void addToSorted(Entity entity) {
        for (int i = 0; i < effectCount; i++) {
            Entity current = effectList[i];
            // Orders by timer ascending. On equal timers it orders by posY ascending when
            // isFinished() holds, otherwise by posX descending; a new entity goes before existing
            // equal ones.
            boolean insertBefore = entity.timer == current.timer
                    ? (isFinished() ? entity.posY <= current.posY : entity.posX >= current.posX)
                    : entity.timer < current.timer;
            if (insertBefore) {
                insertAt(effectList, entity, i, effectCount);
                effectCount++;
                // The list keeps at most length - 1 (149) entries. Once full, each further insert
                // pushes the last entry out.
                if (effectCount >= effectList.length) {
                    effectCount = effectList.length - 1;
                }
                return;
            }
        }
        insertAt(effectList, entity, effectCount, effectCount);
        effectCount++;
        if (effectCount >= effectList.length) {
            effectCount = effectList.length - 1;
        }
    }

    public static boolean isVisible(Entity entity) {
        if ((entity.flags & 0x40000000) != 0) {
            return true;
        }
        if ((entity.flags & 0x200000) != 0
                && ((entity.activeFlags & 1) != 0 || (entity.flags & 0x400000) != 0)) {
            return true;
        }
        return false;
    }

    private static boolean needsUpdate(Entity entity) {
        // Same as isVisible, except the 0x80000000 flag also forces an update.
        if ((entity.flags & 0x80000000) != 0
                || (entity.flags & 0x40000000) != 0) {
            return true;
        }
        if ((entity.flags & 0x200000) != 0
                && ((entity.activeFlags & 1) != 0 || (entity.flags & 0x400000) != 0)) {
            return true;
        }
        return false;
    }

    public static void updateWorld() {
        effectList = new Entity[150];
        effectCount = 0;
        cursorX = 0;
        scrollY2 = 0;
        cursorY = 0;
        mapStep = 0;
        // effectList is rebuilt every frame, so the draw order from addToSorted lasts only until
        // the next update.
        if (flagF) {
            // Held key 32768 fast-forwards the script. The do-while runs at least once and repeats
            // while counterP < counterO and counterQ is non-zero.
            if (flagG && isVirtualKeyHeld(32768)) {
                do {
                    runScript();
                    // Walks actors from slot 39 down, so actors needs at least 40 slots.
                    for (int i = 39; i >= 0; i--) {
                        Entity entity;
                        if ((entity = actors[i]) != null) {
                            entity.updateAnimation();
                        }
                    }
                } while (counterP < counterO && counterQ != 0);
                endTask();
                clearKeys();
            } else {
                for (int i = 39; i >= 0; i--) {
                    Entity entity;
                    if ((entity = actors[i]) != null) {
                        entity.updateStatus();
                        if (needsUpdate(entity)) {
                            addToSorted(entity);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < objectCount; i++) {
            Entity entity;
            (entity = objects2[i]).updateStatus();
            if (needsUpdate(entity)) {
                addToSorted(entity);
            }
            // Two passes so kinds 7, 34, 48, 37 and 56 fill the front of objects and get
            // updateBehavior before every other visible kind.
            if ((entity.kind == 7 || entity.kind == 34 || entity.kind == 48
                    || entity.kind == 37 || entity.kind == 56)
                    && (entity.flags & 0x40000) == 0
                    && isVisible(entity)) {
                addVisible(entity);
            }
        }
        for (int i = 0; i < objectCount; i++) {
            Entity entity;
            if ((entity = objects2[i]).kind != 7 && entity.kind != 34 && entity.kind != 48
                    && entity.kind != 37 && entity.kind != 56
                    && (entity.flags & 0x40000) == 0) {
                if (isVisible(entity)) {
                    addVisible(entity);
                } else if (entity.kind == 7) {
                    markRemoved(entity);
                }
            }
        }
        for (int i = 0; i < mapStep; i++) {
            objects[i].updateBehavior();
        }
        // Particles take five ints apiece (x, y, dx, dy and one more value); the last three
        // slots hold the stride and the two wrap bounds.
        if (intBufferB == null && isPlayingState()) {
            int minSpeedX = -2;
            int maxSpeedX = 2;
            int minSpeedY = 3;
            int maxSpeedY = 9;
            int maxX = 240;
            int maxY = 320;
            int count = 100;
            int[] particles = new int[count * 5 + 3];
            for (int i = 0; i < count * 5; i += 5) {
                particles[i] = randomRange(0, maxX);
                particles[i + 1] = randomRange(0, maxY);
                particles[i + 2] = randomRange(minSpeedX, maxSpeedX);
                particles[i + 3] = randomRange(minSpeedY, maxSpeedY);
                particles[i + 4] = randomRange(1, 3);
            }
            setFromEnd(particles, 0, 5);
            setFromEnd(particles, 1, maxX);
            setFromEnd(particles, 2, maxY);
            intBufferB = particles;
        }
        int[] particles;
        if ((particles = intBufferB) != null && isPlayingState()) {
            int count = particles.length - 3;
            int maxX = getFromEnd(particles, 1);
            int maxY = getFromEnd(particles, 2);
            for (int i = 0; i < count; i += 5) {
                if (Entity.currentObject != null
                        && ((Entity) Entity.currentObject).target2 != null
                        && ((Entity) Entity.currentObject).target2.target != null) {
                    int offX = cameraPos[0];
                    // Positions are 8.8 fixed point: subtracting cameraPos and shifting by 8 gives
                    // screen pixels. A particle that enters this box respawns at a random point on
                    // the 240x320 screen.
                    if (Entity.pointInBox(particles[i], particles[i + 1],
                            ((Entity) Entity.currentObject).target2.bounds[0] - offX >> 8,
                            ((Entity) Entity.currentObject).target2.bounds[2] - offX >> 8,
                            ((Entity) Entity.currentObject).target2.bounds[1] - cameraPos[1] >> 8,
                            ((Entity) Entity.currentObject).target2.bounds[3] - cameraPos[1] >> 8)) {
                        particles[i + 1] = randomRange(0, 320);
                        particles[i] = randomRange(0, 240);
                        continue;
                    } else if (Entity.rectsOverlap(Entity.player.bounds,
                            ((Entity) Entity.currentObject).target2.target.bounds)) {
                        if (Entity.currentObject.attributes[2] > 20) {
                            // Midpoint of posX and bounds[2] in screen pixels. The camera is
                            // doubled because it is taken off the sum of two coordinates before
                            // halving.
                            int targetX = ((Entity) Entity.currentObject).target2.target.posX
                                    + ((Entity) Entity.currentObject).target2.target.bounds[2]
                                    - 2 * cameraPos[0] >> 8 >> 1;
                            int targetY = ((Entity) Entity.currentObject).target2.target.posY
                                    + ((Entity) Entity.currentObject).target2.target.bounds[3]
                                    - 2 * cameraPos[1] >> 8 >> 1;
                            int dist = targetX - particles[i];
                            int dy = targetY - particles[i + 1];
                            int len = approxHypot(dist, dy);
                            // Guards the division below. The velocity gets a length of about 10:
                            // dist 30, dy 40 gives len near 50 and a step of (6, 8).
                            if (len <= 0) {
                                len = 1;
                            }
                            particles[i + 2] = dist * 10 / len;
                            particles[i + 3] = dy * 10 / len;
                            // Steered particles skip the jitter, the clamp and the wrap below for
                            // this frame.
                            particles[i] += particles[i + 2];
                            particles[i + 1] += particles[i + 3];
                            continue;
                        }
                    }
                }
                particles[i + 2] += randomRange(-1, 1);
                particles[i + 3] += randomRange(-1, 1);
                // Clamps to the same speed ranges used at spawn: dx in [-2, 2], dy in [3, 9].
                if (particles[i + 2] > 2) {
                    particles[i + 2] = 2;
                } else if (particles[i + 2] < -2) {
                    particles[i + 2] = -2;
                }
                if (particles[i + 3] > 9) {
                    particles[i + 3] = 9;
                } else if (particles[i + 3] < 3) {
                    particles[i + 3] = 3;
                }
                particles[i] += particles[i + 2];
                particles[i + 1] += particles[i + 3];
                if (Entity.currentObject != null
                        && Entity.currentObject.target != null
                        && Entity.pointInBox(particles[i], particles[i + 1],
                                Entity.currentObject.target.bounds[0] - cameraPos[0] >> 8,
                                (Entity.currentObject.target.bounds[0] - cameraPos[0] >> 8)
                                    + Entity.currentObject.target.attributes[0],
                                Entity.currentObject.target.bounds[1] - cameraPos[1] >> 8,
                                (Entity.currentObject.target.bounds[1] - cameraPos[1] >> 8)
                                    + Entity.currentObject.target.attributes[1])) {
                    particles[i] += randomRange(0, 15);
                    particles[i + 1] += randomRange(0, 5);
                } else {
                    particles[i] += randomRange(0, 15);
                }
                // A single add or subtract wraps correctly only while one frame's step stays under
                // the wrap size. The x step is at most 2 + 15.
                if (particles[i] < 0) {
                    particles[i] += maxX;
                } else if (particles[i] >= maxX) {
                    particles[i] -= maxX;
                }
                if (particles[i + 1] < 0) {
                    particles[i + 1] += maxY;
                } else if (particles[i + 1] >= maxY) {
                    particles[i + 1] -= maxY;
                }
            }
        }
        // Order-keeping compaction of everything flagged 0x40000 this frame. objectCount shrinks
        // to the survivors.
        if (dirty2) {
            int removed = 0;
            for (int i = 0; i < objectCount; i++) {
                if ((objects2[i].flags & 0x40000) != 0) {
                    objects2[i] = null;
                } else {
                    if (removed != i) {
                        objects2[removed] = objects2[i];
                        objects2[i] = null;
                    }
                    removed++;
                }
            }
            objectCount = removed;
        }
        dirty2 = false;
        if (isVirtualKeyHeld(32768) && screenState == 5) {
            changeState(11);
        }
    }

    private static void drawObject(Graphics graphics, Entity entity, int actionIndex, int drawX, int drawY) {
        try {
            entity.setAnimId(actionIndex);
            // The shift applies to the whole sum, turning screen position plus scroll into 8.8
            // world coordinates. The entity keeps this position after the draw.
            entity.posX = drawX + scrollX << 8;
            entity.posY = drawY + scrollY << 8;
            entity.render(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawBackground() {
        graphics.setClip(0, 0, 240, 320);
        resetClip();
        if (iconX == 4) {
            drawWrapped(scrollX, scrollY, iconImage);
            try {
                resetClip();
            } catch (Exception e) {
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            drawWrapped(cameraX, cameraY, overlayImage);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            int originX = scrollX;
            int originY = scrollY;
            int screenW = 240;
            int screenH = 320;
            int offsetX = 0;
            int offsetY = 0;
            int camX = originX;
            int camY = originY;
            int tileW = 22;
            int tileH = 22;
            // Visible tile range for 22 px tiles. For scrollX 50: start tile 2, drawn at 44 - 50 =
            // -6, end tile (50 + 240) / 22 = 13.
            int startTileX = (camX + offsetX) / tileW;
            int startTileY = (camY + offsetY) / tileH;
            int endTileX = (camX + screenW + offsetX) / tileW;
            int endTileY = (camY + screenH + offsetY) / tileH;
            int drawX = startTileX * tileW - camX;
            for (int tx = startTileX; tx <= endTileX; tx++) {
                int drawY = startTileY * tileH - camY;
                for (int ty = startTileY; ty <= endTileY; ty++) {
                    // colorPalette[0] and colorPalette[1] serve as the row stride of the two tile
                    // layers drawn at each cell.
                    drawTile(graphics, tx + ty * colorPalette[0], drawX, drawY, 0);
                    drawTile(graphics, tx + ty * colorPalette[1], drawX, drawY, 1);
                    drawY += tileH;
                }
                drawX += tileW;
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        // The max bound is applied last, so it wins when max < min.
        int result = Math.max(value, min);
        result = Math.min(result, max);
        return result;
    }

    public static void centerCamera() {
        // Player position is 8.8 fixed point. This keeps the player 96 px from the left and 213 px
        // from the top before clamping.
        scrollX = (Entity.player.posX >> 8) - 96;
        scrollY = (Entity.player.posY >> 8) - 213;
        // hintsUsed and coinCount hold the largest scroll that keeps the screen inside the map. A
        // map narrower than the screen gives a negative bound, and clamp then returns it:
        // levelWidth 10 gives 220 - 240 = -20.
        hintsUsed = levelWidth * 22 - 240;
        coinCount = mapRows * 22 - 320;
        levelIndex2 = 0;
        minCamX = 0;
        scrollX = clamp(scrollX, minCamX, hintsUsed);
        scrollY = clamp(scrollY, levelIndex2, coinCount);
    }

    public static void startTransition(int type) {
        if (type == -1) {
            stopTransition();
            return;
        }
        animating = true;
        stepIndex = 0;
        spawnDelay = type;
        // The current scroll is kept as the transition's starting point.
        bonusTimer = scrollX;
        delayTimer = scrollY;
    }

    private static void stopTransition() {
        stepIndex = 0;
        spawnDelay = 0;
        animating = false;
    }

    private static int dampen(int value) {
        int sign2;
        if (value > 0) {
            sign2 = 1;
        } else if (value == 0) {
            sign2 = 0;
        } else {
            sign2 = -1;
        }
        int magnitude = value * sign2;
        // Step size with the sign kept. Magnitude 100 gives 22, 44 gives 16, 30 gives 16, 10 gives
        // 10 * 40 / 100 + 1 = 5, 3 gives 1, and 0 or 1 is returned as is.
        int result = magnitude > 44 ? 22
                : magnitude >= 22 ? 16
                : magnitude >= 6 ? magnitude * 40 / 100 + 1
                : magnitude > 1 ? 1
                : magnitude;
        return result * sign2;
    }

    private static void changeState(int state) {
        clearKeys();
        clearRelease();
        // screenState is assigned only after the switch, so within the cases it and menuState both
        // hold the previous screen. Case 16 relies on that.
        menuState = screenState;
        switch (state) {
            case 1:
                flagT = true;
                stopBgm();
                playTrack(2);
                setHighlight(-1, -1);
                break;
            case 2:
                loadSave(false);
                setHighlight(-1, -1);
                break;
            case 3:
                setHighlight(-1, -1);
                break;
            case 5:
                clearKeys();
                stopBgm();
                playPendingTrack();
                setHighlight(1019, -1);
                break;
            case 6:
                cursor = lastMenu;
                elapsedTicks = 0L;
                if (flagT) {
                    playTrack(0);
                    flagT = false;
                }
                resetLevel(true);
                releaseTextBanks();
                loadMenuSprite();
                // Picks the key map by Settings state. Any other value keeps the previous
                // activeKeyMap.
                if (Settings.getState() == 2) {
                    activeKeyMap = keyCodesC;
                } else if (Settings.getState() == 0) {
                    activeKeyMap = keyCodesD;
                } else if (Settings.getState() == 1) {
                    activeKeyMap = keyCodesE;
                } else if (Settings.getState() == -1) {
                    activeKeyMap = downKeyMap;
                }
                if (!isShaking()) {
                    activeKeyMap = removeShort(activeKeyMap, 1037);
                }
                setHighlight(-1, -1);
                break;
            case 7:
            case 8:
                if (state == 8) {
                    playTrack(5);
                    Entity.player.health = 0;
                } else if (state == 7) {
                    playTrack(6);
                }
                setHighlight(-1, -1);
                clipFlags = 0;
                break;
            case 9:
                clearKeys();
                playPendingTrack();
                resetCounters();
                break;
            case 11:
            case 18:
                stopBgm();
                setHighlight(-1, 1013);
                nextSeq = (state == 11) ? keyCodesA : frameData;
                cursor = 0;
                break;
            case 12:
                activeKeyMap = shortTableA;
                cursor = 0;
                setHighlight(-1, 1013);
                break;
            case 13:
                maxLives = 2;
                message = getText(1030);
                int i = 0;
                // Splices the MIDlet-Version property over the five-character placeholder "X.X.X".
                if ((i = message.indexOf("X.X.X")) >= 0) {
                    message = new StringBuffer().append(message.substring(0, i))
                            .append(((MIDlet) GloftMUM3.instance).getAppProperty("MIDlet-Version"))
                            .append(message.substring(i + 5)).toString();
                }
                try {
                    textRenderer.setText(message, 240);
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("ERROR ------|||--> ").append(e).toString());
                }
                bannerStatus = GameSprite.status;
                setHighlight(-1, 1013);
                break;
            case 14:
                setHighlight(-1, 1013);
                menuStep = 1;
                break;
            case 15:
                blinkTimer = 0;
                // The cast binds to elapsedTicks before the division, so the value is truncated to
                // int first.
                bonusCounter2 = (int) elapsedTicks / 1000;
                // Example: attributes 45 = 3 and 44 = 4, bestScoreValue 1 and 90 s give 600 + 400
                // - 500 - 90 = 410. That is clamped at 0, then halved on difficulty 0 or doubled
                // on difficulty 2.
                scoreDelta = Entity.player.attributes[45] * 200
                        + Entity.player.attributes[44] * 100
                        - bestScoreValue * 500
                        - bonusCounter2;
                if (scoreDelta < 0) {
                    scoreDelta = 0;
                }
                if (difficulty == 0) {
                    scoreDelta >>= 1;
                } else if (difficulty == 2) {
                    scoreDelta <<= 1;
                }
                // levelIndex counts from 1 here. The save is written only when the level's best
                // score rises.
                if (highScores[levelIndex - 1] < scoreDelta) {
                    highScores[levelIndex - 1] = scoreDelta;
                    blinkState = true;
                    writeSave();
                } else {
                    blinkState = false;
                }
                setHighlight(-1, -1);
                break;
            case 16:
                activeKeyMap = idleKeyMap;
                if (menuState != 6 && menuState != 19 && menuState != 14) {
                    activeKeyMap = removeShort(activeKeyMap, 1065);
                    activeKeyMap = removeShort(activeKeyMap, 1077);
                }
                cursor = 0;
                setHighlight(-1, 1013);
                break;
            case 17:
                activeKeyMap = seqLose;
                cursor = 0;
                setHighlight(1035, 1013);
                break;
            case 19:
                setHighlight(-1, 1013);
                break;
            case 20:
                setHighlight(-1, 1013);
                hintTimer2 = 60;
                break;
            case 21:
                lastMenu = 0;
                activeKeyMap = bonusIds;
                if (!flagPending) {
                    activeKeyMap = removeShort(activeKeyMap, 1064);
                }
                cursor = difficulty;
                setHighlight(-1, 1013);
                break;
            case 22:
                setHighlight(-1, 1013);
                break;
            case 23:
                setHighlight(1037, -1);
                break;
            case 24:
            case 98:
                flagT = true;
                setHighlight(-1, -1);
                break;
            case 25:
                setHighlight(1037, -1);
                break;
            case 26:
            case 27:
                retryCount = 0;
                break;
        }
        screenState = state;
        needsRedraw = true;
    }

    private static void openResource(String path) throws IOException {
        // Only one data stream stays open. Opening another closes the previous one first.
        closeStream();
        dataStream = new DataInputStream(openCompressedResource(path));
    }

    private static void closeStream() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
    }

    private static void resetToState(int state) {
        // The target state is parked in pendingState while the game passes through state 1.
        // retryCount is reset after changeState, which overrides any value set there.
        pendingState = state;
        changeState(1);
        retryCount = 0;
    }
}
