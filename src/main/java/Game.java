/*
 * Runs the game on one canvas that has its own thread. run() steps a screen-state machine of boot
 * loaders, menus, play, cutscenes, a pipe-rotation puzzle and results at about 15 frames per
 * second, and paint draws the same state into a 240x320 back buffer that drawScaled doubles onto
 * the real screen. Key events are folded into bit masks that run() turns into per-frame presses.
 * Touches are tested against fixed boxes inside paint. changeState is the single entry point to
 * every state and keeps the previous one in menuState so menus can return to it. Resources are
 * LZMA-packed, decodeLzma unpacks them, and levels are built step by step from tile layers, an
 * object script and a cutscene bank.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs the game loop. Positions use 8 fraction bits, the view is 240 x 320 pixels, and
 * map tiles are 22 pixels.
 *
 * The game canvas. All state is static, so every instance shares one screen state, one set of
 * buffers and one input state. Touch input is turned into key events on GloftMUM3.mainScreen
 * instead of being handled directly.
 *
 * Object lists, the entity update loop, camera placement and screen-state switching of the
 * game canvas.
 */
final class Game extends Canvas implements Runnable {
    /**
     * Eight width and height pairs, one per puzzle round: initPuzzleBoard reads entries (bossRound
     * - 10) * 2 and the one after it, so rounds 10 to 17 get boards from 4x4 up to 6x6.
     */
    private static byte[] levelSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6,};

    /**
     * Number of help pages in state 22. The cursor wraps from 0 to cursorStep - 1, and page text
     * is 1072 + cursor.
     */
    private static int cursorStep = 4;
    private static int barHeight = 15;

    /**
     * Read only by the blinkY initialiser below. Java runs static initialisers in textual order,
     * so it is already 35 when blinkY is computed.
     */
    private static int hintTimer = 35;

    private static int pendingAction = 0;
    private static int lastAction = 0;

    /**
     * The resource currently being read. openResource replaces it and closeStream nulls it. The
     * staged loaders read it across several frames, so it must stay open between their steps.
     */
    private static DataInputStream dataStream;

    /**
     * Sprite resource names for the tile layers, read in loader stage 4, opened in stage 12 and
     * then dropped.
     */
    private static String[] stringTable;

    /**
     * Text id and box type (21 to 25) of the current cutscene caption, set by script events 21 to
     * 25 and read by drawDialogFrame.
     */
    private static int cursorCount;
    private static int boardCount;

    /**
     * Cutscene caption mode. -1 means none, 0 means the box text fades in, 1 means the text stays
     * up for 11 more frames and closes, and 2 means the text is typed out by drawTypewriterText. A
     * confirm press in run() ends mode 2.
     */
    private static int flashTimer = -1;

    /**
     * Text ids of the level list in state 12; the row index plus one becomes levelIndex.
     */
    private static short[] shortTableA = LookupTables.eventIds;
    /**
     * Pause items for play (state 11). frameData below serves the puzzle pause (state 18) and
     * lacks 1014, the restart entry.
     */
    private static short[] keyCodesA = {1018, 1014, 1023, 1024, 1015, 1026};
    private static short[] frameData = {1018, 1023, 1024, 1015, 1026};
    /**
     * Main menu variants. changeState(6) picks one from Settings.getState(). The variants differ
     * only in the fourth entry (1027, 1085, 1086, or none in downKeyMap), and each of those
     * entries opens the link popup.
     */
    private static short[] keyCodesC = {1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
    private static short[] keyCodesD = {1037, 1022, 1059, 1085, 1023, 1024, 1038, 1025, 1026};
    private static short[] keyCodesE = {1037, 1022, 1059, 1086, 1023, 1024, 1038, 1025, 1026};
    private static short[] downKeyMap = {1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
    /**
     * Options items (sound, vibration, difficulty, reset). From a pause menu changeState(16)
     * removes the last two.
     */
    private static short[] idleKeyMap = {1055, 1056, 1065, 1077};
    private static short[] seqLose = {1060};
    /**
     * Difficulty names. Their position equals the difficulty value, and getText(1062 + difficulty)
     * shows the same names elsewhere. The third entry is removed until flagPending is set.
     */
    private static short[] bonusIds = {1062, 1063, 1064};

    /**
     * Current state. run() switches on it for logic and paint switches on it for drawing; only
     * changeState assigns it.
     */
    static int screenState = 0;

    /**
     * State that the loading screen (state 1) is building towards: 5 for a level, 9 for the
     * puzzle.
     */
    private static int pendingState;
    /**
     * State left by the last changeState. Confirmations, options and help use it to know where to
     * go back and what a "yes" means.
     */
    private static int menuState;
    /**
     * Step counter of the boot loaders (states 0, 26, 27) and of updateState. Paint also reads it,
     * clamped to 0–100, as the loading screen's progress.
     */
    private static int stage;

    /**
     * True when the BLOOD application property is "1". While it is false, updateSpriteFrame
     * rewrites the frame data of sprite slots 0, 8 and 9.
     */
    private static boolean bloodEnabled;

    static boolean vibrationEnabled = true;
    /**
     * Set whenever a screen must be fully redrawn. Menu screens draw everything only while it is
     * set and then clear it; otherwise they repaint just the cursor row.
     */
    private static boolean needsRedraw = true;

    /**
     * Text banks. loadedTexts holds ids from 1000 up, labels2 holds a level's ids below 1000, and
     * messages holds the puzzle's ids from 2000 up; see getText.
     */
    private static String[] loadedTexts;
    private static String[] labels2;
    private static String[] messages;

    /**
     * Target of every static draw helper. paint points it at the back buffer and nulls it again at
     * the end, so the helpers work only during paint.
     */
    static Graphics graphics;

    /**
     * Sprite slots indexed by object type. resetLevel refills all 64 with empty Sprites, and
     * loader stages 26 to 91 load those whose bit is set in loadedMask.
     */
    static Sprite[] sprites = new Sprite[64];
    /**
     * Font sprite used for all text.
     */
    private static Sprite textRenderer;

    /**
     * Holder of the HUD sprite, which is not the player (that is Entity.player). Its animation is
     * also shared by background2 and headerPanel.
     */
    static Entity playerSprite;
    private static Entity background2;
    /**
     * Menu background sprite from the first record of "/sp". loadMenuSprite loads it once; it is
     * cleared when a level starts loading.
     */
    private static Sprite background;

    /**
     * Set to leave the run loop, after which the MIDlet destroys itself.
     */
    private static volatile boolean exitRequested;
    /**
     * Set by hideNotify and sizeChanged. While it is true run() skips whole frames.
     */
    private static volatile boolean paused = false;

    private static boolean paused2 = false;
    /**
     * Set for the duration of paint; a paint that starts while it is set returns at once.
     */
    private static volatile boolean running = false;

    /**
     * Counts unpaused frames. Blinks use frameCounter % 10 < 5, and every 40th frame forces a
     * redraw.
     */
    static int frameCounter;

    /**
     * Frame length multiplier: a frame lasts frameStep * 1000 / 15 ms, which is 66 ms at 1.
     */
    static int frameStep = 1;

    /**
     * Map size in 22-pixel tiles, read from the level resource. The camera clamps to levelWidth *
     * 22 - 240 and mapRows * 22 - 320.
     */
    public static int levelWidth;
    public static int mapRows;

    /**
     * Per-layer tile sprites, four slots, loaded in loader stage 12 from stringTable.
     */
    private static Sprite[] fonts;

    /**
     * Per-layer transform bits, two bits per cell and four cells per byte; drawTile decodes them.
     */
    private static byte[][] dialogData;
    /**
     * Table from "/phy". remapPalette looks up each layer-3 tile id in it to build byteBuffer.
     */
    private static byte[] fileBuffer;

    /**
     * Per-layer tile id arrays, four layers. A byte of 255 is an empty cell.
     */
    private static byte[][] byteTable;

    /**
     * Width in tiles of each layer; glyphWidths below holds the heights. Layers 0 and 1 are the
     * play-field layers, layer 2 the scrolling background and layer 3 the value map.
     */
    public static int[] colorPalette;

    public static int[] glyphWidths;

    private static int[] tileAreas;

    /**
     * Layout mode byte of the level. 4 draws layers 0 and 1 into one wrapping buffer that follows
     * the camera; other modes keep layer 2 in a parallax buffer and draw layers 0 and 1 tile by
     * tile. Mode 99 makes the loader open another resource and read the mode again.
     */
    private static int iconX;

    /**
     * Layer-3 values after remapPalette, one signed byte per cell, read and written by tileAt and
     * setTile.
     */
    private static byte[] byteBuffer;
    /**
     * The level's object script, kept so loadLevel can rebuild the level without reloading files.
     */
    private static byte[] buffer;

    /**
     * While true the camera block in state 5 is skipped and scrollX and scrollY stay where they
     * are.
     */
    public static boolean cameraLocked;

    /**
     * Camera position in whole pixels. cameraPos and updateArea are rebuilt from it every play
     * frame.
     */
    public static int scrollX;
    public static int scrollY;

    /**
     * Scroll of the background layer, scaled from the camera by centerCamera(int, int).
     */
    private static int cameraX;
    private static int cameraY;

    private static int lastDx;
    private static int lastDy;

    private static int panelX;
    private static int panelY;
    private static int panelWidth;

    private static int phaseCounter2;

    /**
     * Camera bounds set by centerCamera(). Run clamps the follow target to them before clamping
     * again to the map.
     */
    public static int maxCamX;
    public static int maxCamY;

    public static int minCamX;

    public static int minCamY;

    /**
     * View rectangle in 8.8 units: left, top, right, bottom. Particle code subtracts it from
     * entity bounds to get screen pixels.
     */
    static int[] cameraPos = new int[4];

    /**
     * The view grown by 168 px on every side, in 8.8 units.
     */
    static int[] updateArea = new int[4];

    /**
     * The kind-35 entity whose camera locks are in force. It is released when the player leaves
     * its box or when it is removed.
     */
    static Entity board;

    /**
     * Camera mode. 0 follows the player, 1 follows the script's aimX and aimY, and any other value
     * leaves the camera in place. Script event 2 sets it.
     */
    static int cursorIdx;

    /**
     * One bit per sprite slot that the level needs. parseScript sets the bits for object types,
     * and the sprite loader frees every slot whose bit is clear.
     */
    private static long loadedMask;

    /**
     * All level entities, capacity 600, sorted by tag after parsing so findByKey can binary-search
     * them.
     */
    private static Entity[] objects2;

    private static int objectCount;

    /**
     * Entities chosen by updateWorld this frame for updateBehavior. mapStep counts them, and
     * addVisible stops at 300.
     */
    public static Entity[] objects = new Entity[300];

    public static int mapStep;

    /**
     * Draw list rebuilt every frame by updateWorld and kept in order by addToSorted. The limit is
     * 150 slots, of which at most 149 are counted.
     */
    private static Entity[] effectList = new Entity[150];

    private static int effectCount;

    /**
     * Monsters created by the script for types 8 and 31, counted by effectCount2. removeEffect
     * compacts the array.
     */
    public static Monster[] effects = new Monster[50];

    public static int effectCount2;

    /**
     * Current level. It is 1-based when picked from the level list and 0 for a new game, and -1
     * means no progress. hasSavedGame tests it and writeSave stores it.
     */
    private static int levelIndex = -1;

    /**
     * Number of levels unlocked. The loader raises it to levelIndex and the level list shows that
     * many rows.
     */
    private static int listLength;

    /**
     * Saved value. It indexes IntOffsets.offsets for the width of the health bar and selects the
     * HUD's portrait animations.
     */
    static int battleRound = 0;

    /**
     * Saved counter shown in the HUD as three digits.
     */
    static int pendingCount;

    /**
     * 0, 1 or 2. It halves or doubles the level score and is saved with progress.
     */
    static int difficulty = 1;
    /**
     * Set when level 9 is first cleared. It unlocks difficulty 2 and sends later clears of level 9
     * to state 25.
     */
    private static boolean flagPending;

    /**
     * Text ids of the list on screen. Several states share it, and run() matches actions on the id
     * under cursor, not on the row number.
     */
    private static short[] activeKeyMap;

    /**
     * Selected row of the current list. It is deliberately left unchanged when state 14 is opened,
     * so the confirmation can read which item led there.
     */
    private static int cursor;

    /**
     * Row the main menu opens on. It is saved when an item is chosen and restored by
     * changeState(6).
     */
    private static int lastMenu = -1;

    /**
     * Choice in two-row questions: 0 is the first row and 1 the second ("no" in state 14). Each
     * question opens on 1.
     */
    private static int confirmChoice = 1;

    private static short[] pauseMenuItems;

    /**
     * Pause-menu item list (keyCodesA or frameData) chosen when state 11 or 18 is entered.
     */
    static int clipBottom;

    /**
     * Height in pixels of the letterbox bars as they open and close. comboCount is the full height
     * and bonusCounter the mode; see the letterbox switch in paint.
     */
    private static int fadeStep;

    private static int bonusCounter;

    private static int comboCount;

    /**
     * Frames of black drawn in play after a level has loaded; the loader sets 2.
     */
    static int scrollOffset;

    static int nextPhase;

    /**
     * Soft-key labels as text ids, -1 for none. highlightCol is the left key and highlightRow the
     * right key; see setHighlight.
     */
    private static int highlightRow = -1;
    private static int highlightCol = -1;

    /**
     * Screen shake: frame index, length in frames, and whether a shake is running. startShake
     * starts it and the state-5 camera code plays it.
     */
    private static int stepIndex;

    private static int spawnDelay;

    private static boolean animating;

    /**
     * Camera position saved when a shake starts.
     */
    private static int bonusTimer;

    private static int delayTimer;

    /**
     * Time in ms spent on the last frame's logic and paint, before the sleep.
     */
    public static long elapsedMillis;

    /**
     * Full length in ms of the last frame, sleep included. It is added to elapsedTicks and to
     * puzzleTime.
     */
    private static long lastFrameTime;

    /**
     * Bit mask of HUD parts that paint draws: 0xf0000 player health, 0x80000 counters, 0xf000000
     * boss bar, 0xf0 dialog header, 0xf00000 gauge, 0xf00 timer. 983055 is 0xF000F, so health and
     * counters start shown and the other parts hidden.
     */
    static int clipFlags = 983055;

    private static int chainCount = 0;

    /**
     * Next object id. parseScript hands one to each entity as entity.cursor, and checkpoints
     * record removed objects by this id.
     */
    private static int focusIndex;

    private static int[] bitTree;

    /**
     * Checkpoint, or null: {posX, posY, health} of the player and a copy of his frames array.
     */
    private static int[][] checkpointData;

    private static int gridRow;
    private static int gridCol;

    /**
     * Ids of objects removed before the last checkpoint; prevIndex counts them.
     */
    private static short[] savedIdsA = new short[600];

    private static int prevIndex = -1;
    private static int prevItem;

    /**
     * Ids of objects removed so far in this attempt; prevItem counts them. markRemoved appends to
     * it.
     */
    private static short[] removedIds = new short[600];

    /**
     * Saved flags. flagA is set before the external link is opened, and while it is false the link
     * item in the main menu is drawn highlighted with a blinking marker. flagB is only stored and
     * loaded.
     */
    private static boolean flagA;
    private static boolean flagB;

    /**
     * Image "dpad.png", drawn on the real screen below the doubled game image.
     */
    private static Image spriteSheet;

    /**
     * The real screen Graphics passed to the current paint.
     */
    private static Graphics bufferGraphics;
    private static Image bufferImage;

    /**
     * The 240x320 back buffer. Creating it here also assigns bufferImage, which drawScaled reads
     * pixels from.
     */
    private static Graphics backBuffer = (bufferImage = Image.createImage(240, 320)).getGraphics();

    /**
     * 240 * 320 = 76800 ints: one back-buffer frame read by getRGB.
     */
    private static int[] palette = new int[76800];

    /**
     * 480 * 640 = 307200 ints: the doubled frame.
     */
    private static int[] scaledPixels = new int[307200];

    private static final java.util.Random random = new java.util.Random(System.currentTimeMillis());

    /**
     * Sine at 0, 9, 18 … 90 degrees, scaled so that 1.0 is 256; lookupSine interpolates between
     * entries.
     */
    private static int[] sineTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};

    /**
     * Per key bit, the time of the last press and the gap before it, for isQuickTap.
     */
    private static long[] lastKeyPressTime = new long[22];
    private static long[] keyPressInterval = new long[22];

    /**
     * Key state as bit masks, with bits from keyToBit. heldKeys holds keys down now and
     * handledKeys the keys seen down at the last frame. releasedKeys and delayedReleasedKeys hold
     * releases to apply one and two frames later.
     */
    private static int releasedKeys;
    private static int delayedReleasedKeys;
    private static int heldKeys = 0;
    private static int handledKeys = 0;

    /**
     * Keys that went down since the previous frame. isKeyPressed tests it, and run() recomputes it
     * at the start of every frame.
     */
    public static int pressedKeys = 0;

    /**
     * Keys that went up since the previous frame.
     */
    private static int latchedKeys = 0;
    /**
     * Frames left during which the keys in keyBlockMask are ignored; see setKeyBlock.
     */
    private static int keyBlockTime;
    private static int keyBlockMask;
    /**
     * Diameter of the touch ring drawn in play. It grows by 2 while the pointer is dragged and
     * shrinks by 2 after release.
     */
    private static int cursorLimit = 16;
    /**
     * Pointer position in game pixels (screen pixels halved), -1 when there is none.
     */
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static int pressX = -1;
    /**
     * Where the last release happened, valid while flagC is set.
     */
    private static int releaseX = -1;
    private static int releaseY = -1;

    /**
     * Set by pointerReleased and cleared at the end of the next paint, so each release is seen by
     * exactly one paint.
     */
    private static boolean flagC = false;

    private static boolean dragging = false;

    /**
     * Per redraw slot (0 for the background layer, 1 for the mode-4 play-field layer), the last
     * pixel scroll and the tile it fell in; see drawDirtyCell.
     */
    private static int[] lastScrollX = new int[2];
    private static int[] lastScrollY = new int[2];

    private static int[] lastCellX = new int[2];
    private static int[] lastCellY = new int[2];

    /**
     * Rectangle that drawClippedImage intersects its pieces with. resetClip sets it to the whole
     * 240x320 screen.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * 264x352 wrapping buffers holding 12x16 tiles, one tile more than the screen in each
     * direction. overlayImage is for layer 2 outside mode 4 and iconImage is for layers 0 and 1 in
     * mode 4.
     */
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static Image iconImage;
    private static Graphics baseGraphics;

    /**
     * Set when any object was marked removed this frame. updateWorld then compacts objects2.
     */
    private static boolean dirty2;

    /**
     * Boot logo sprite and the entity drawing it, used by states 0 and 26 and dropped after state
     * 27.
     */
    private static Sprite activeSprite;

    private static Entity activePanel;

    /**
     * Sums, averaged in the camera code, of the points that pull the side-view camera. focusCount
     * is their number and updateWorld zeroes all three every frame.
     */
    static int focusSumX;
    static int scrollY2;

    static int focusCount;

    /**
     * Intro sprite of the level being loaded and the action it plays on the loading screen.
     */
    private static int animFrame;

    private static Entity animSprite;

    /**
     * The level's cutscene bank: a skipped first byte, then tasks that each start with a
     * little-endian length.
     */
    private static byte[] byteBuffer2;

    /**
     * flagF is set while a cutscene task runs and flagG while that task may be skipped with the
     * left soft key.
     */
    private static boolean flagF;

    private static boolean flagG;

    /**
     * Cutscene interpreter state. counterN locates the task, counterO is its end offset, counterP
     * the program counter, counterQ the number of instructions run and counterR the frames left to
     * wait.
     */
    private static int counterM;
    private static int counterN;

    private static int counterO;
    private static int counterP;
    private static int counterQ;
    private static int counterR;
    /**
     * Scripted camera position in 8.8 units, eased toward cameraTargetX and callDepth over
     * cameraSteps frames.
     */
    private static int aimX;
    private static int aimY;

    private static int cameraTargetX;
    private static int callDepth;
    private static int cameraSteps;

    /**
     * The 40 actor slots of the running cutscene.
     */
    static Entity[] actors;

    /**
     * 32 animation bases set by opcode 46 and added by opcode 27.
     */
    private static int[] animBase;

    /**
     * Frames since a cutscene caption appeared; it drives the fade of drawDialogFrame.
     */
    private static int counterX = 0;

    /**
     * Typewriter state. cameraX2 is where the current page starts in the string and anchorX how
     * far it is revealed. anchorY reaches counterY (50) when the whole text is out. anchorW is -1
     * while typing, 0 when the page is full and waiting for confirm, and 1 once confirmed.
     */
    static int cameraX2;
    static int anchorX;
    static int anchorY;
    static int lastActor = 0;
    private static int counterY = 50;

    static int anchorW = -1;

    /**
     * With hintTimer 35 this is 285, the height of the blinking title prompt.
     */
    private static int blinkY = 320 - hintTimer * 320 / 320;

    /**
     * Alpha of the pulsing highlight, moved between 20 and 55 by oscillate.
     */
    private static int hudY = 20;

    private static boolean bounceDir;

    /**
     * Scratch pixels for fillGradientRect, so any rectangle it fills must have w * h of at most
     * 84000.
     */
    private static int[] colorBuffer = new int[84000];

    /**
     * Pressed look of the soft keys and of the top-left pause box, set by pointerPressed and
     * cleared by pointerReleased.
     */
    private static boolean leftSoftKeyTouched;
    private static boolean rightSoftKeyTouched;
    private static boolean cornerButtonTouched;

    /**
     * Main-menu row of the link item, found while drawing, where the marker blinks until flagA is
     * set.
     */
    private static int lastOptionIndex = -1;
    /**
     * Width of the label last measured by drawHighlightedText and that label's horizontal scroll
     * offset.
     */
    private static int lastSpriteB;
    private static int lastSpriteC;

    private static String label;

    /**
     * HUD health-bar blink counter. Odd values draw the bar white, -1 plays the portrait's hit
     * animation once, and paint counts positive values down.
     */
    static int anchorH;
    static Entity headerPanel;
    static Entity[] extraSprites;

    private static int counterAb;

    /**
     * Half-size of the box that grows on the game-over screen, capped at 120.
     */
    private static int hideTicks;

    /**
     * Seconds spent in the finished level, for the results screen.
     */
    private static int bonusCounter2;

    /**
     * Score of the finished level; changeState(15) computes it.
     */
    private static int scoreDelta;

    /**
     * Frames on the results screen. The numbers count up over the first 20.
     */
    private static int resultTimer;

    /**
     * Milliseconds on the puzzle clock. Stage 1 ends at 50000, and in the challenge it carries
     * from round to round.
     */
    private static long puzzleTime;

    /**
     * Frames the checkpoint banner has shown, -1 when it is off.
     */
    private static int bannerTimer;

    private static boolean scoreShown;

    /**
     * Retries in the current level. Each costs 500 points.
     */
    private static int attemptCount = -1;

    /**
     * Cheat-code input: digits released before '#' are collected from keyHistory, a 32-entry ring
     * of keyCode - 48 values.
     */
    private static String pendingCode = "";

    private static int[] keyHistory = new int[32];

    private static boolean codeDirty = false;

    public static int eventCount;

    private static int keyHistoryIndex;
    private static String[] codeStrings = {"0", "1", "2", "3", "37", "79", "78", "46", "38",};

    /**
     * Puzzle round, at least 10 once a puzzle is set up. Rounds 10 to 17 make the challenge and
     * index levelSizes.
     */
    private static int bossRound;

    private static int elapsedSeconds;

    /**
     * Set on the results screen when the score beat the saved best.
     */
    private static boolean blinkState;

    /**
     * Milliseconds spent in the current level, turned into seconds for the score.
     */
    private static long elapsedTicks;

    /**
     * True in the challenge started from the main menu, false for a puzzle started by a cutscene
     * inside a level.
     */
    private static boolean bossMode;

    /**
     * Puzzle phase: 0 intro text, 1 playing, 2 and 3 result animation, 4 result text, 5 leave, 6
     * failed, 7 round won, 8 challenge done.
     */
    private static int boardStage;

    private static int fireTimer;

    /**
     * Entities sharing the puzzle sprite: buttonA draws cells, buttonB the selector, aniObject the
     * start marker and bottomPanel the end marker.
     */
    private static Entity buttonA;
    private static Entity buttonB;
    private static Entity aniObject;
    private static Entity bottomPanel;

    /**
     * Text id of the puzzle's hint box, -1 for none.
     */
    private static int messageId;

    /**
     * Puzzle cells, row by row. Each cell holds a 4-bit mask of the sides its pipe opens to: 1
     * down, 2 left, 4 up, 8 right.
     */
    private static byte[] byteBufferB;

    /**
     * Cells reached by the last trace; drawCells shows them in their lit form.
     */
    private static boolean[] cellVisited;

    /**
     * Puzzle selector position; the Old fields hold the cell drawn last so it can be repainted
     * when the selector moves.
     */
    private static int cursorRow;
    private static int cursorCol2;

    private static int cursorRowOld;
    private static int cursorColOld;

    /**
     * Five bubble particles packed into one int each, 0 meaning a free slot.
     */
    private static int[] intBuffer;

    private static int flashTimer2;

    private static byte[] byteBufferC;

    /**
     * Puzzle size and where the board's top-left cell is drawn. Cells are 26 px, and boardOffsetX
     * is recomputed so the board is centred.
     */
    private static int boardWidth = 6;
    private static int boardHeight = 4;
    private static int pathMax = 20;
    private static int boardOffsetX = 41;
    private static int boardOffsetY = 83;

    /**
     * Replay state of the solution animation in board stage 3, with the trace cursor in cursorCol,
     * cursorRowSel and cellValue.
     */
    private static boolean animating2;

    private static int cursorCol;

    /**
     * Set once the start-marker animation of a solved board has finished.
     */
    private static boolean finished = false;

    private static int cursorRowSel;
    private static int cellValue = 0;
    /**
     * Frame offset (2 or 3) of the animated cell in the replay, from computeTileType.
     */
    private static int markerIndex = 0;
    private static int hoverIndex;

    /**
     * Set when the rising water has filled the screen after a lost puzzle.
     */
    private static boolean flagAlive;

    /**
     * Height that the credits text measured, which sets where the ticker restarts.
     */
    private static int bannerStatus;
    private static int messageTimer;

    private static int[] intBufferB;

    private static String message;

    /**
     * Phases of the water surface wave.
     */
    private static int pressIndex = 0;
    private static int releaseIndex = 0;
    /**
     * Credits scroll speed in pixels per frame.
     */
    private static int tickerSpeed = 2;
    private static int maxTickerSpeed = 5;

    /**
     * Top of the high-score list, kept between 9 and 60.
     */
    private static int scoreScrollY;

    /**
     * Best score per level, nine entries, saved little-endian in the record.
     */
    private static int[] highScores;

    /**
     * Question text id for state 14.
     */
    private static int confirmTextId = -1;

    /**
     * The 48-byte save record, shared by writeSave and loadSave.
     */
    private static byte[] byteBufferD = new byte[48];

    /**
     * Cleared by resetLevel.
     */
    private static int[][] blendTable;
    private static int[][] matrixB;

    /**
     * Chosen on the sound question; playSound does nothing while it is false.
     */
    private static boolean soundEnabled;

    /**
     * Music and effect players now in use. They come from playerPool, which holds one player per
     * sound: 12 music tracks, then effects.
     */
    private static Player currentBgm;
    private static Player currentSfx;

    private static Player[] playerPool;

    /**
     * Makes the menu music play once the menu is next entered.
     */
    private static boolean flagT;

    /**
     * Track of currentBgm and slot of currentSfx, -1 for none. pendingIndex is the music to resume
     * after the canvas comes back.
     */
    private static int bgmIndex = -1;

    private static int activeSlot = -1;

    private static int pendingIndex = -1;

    /**
     * LZMA input bytes with their read position and end.
     */
    private static byte[] byteBufferE;

    private static int inputLimit;

    /**
     * Range coder state: rangeValue is the range and pausedMillis the code value.
     */
    private static long rangeValue;

    private static long pausedMillis;

    private static byte[] byteBufferF;

    private static int inputPos;

    /**
     * Adaptive bit probabilities of the LZMA decoder in 11 bits, where 2048 means certain.
     */
    private static short[] probabilities;

    private static int maxItems = 10;

    /**
     * 1 when the level is finished; resetStateFlag sets -2.
     */
    public static int endFlag;
    private static int frameRate = 15;
    private static int textCount;
    private static int textOffset;
    private static short[] tileData;
    private static short[] tileFlags;
    private static short[] tileAnimations;
    private static short[] objectData;
    private static short[] objectParams;
    private static short[] triggerData;
    private static short[] pathData;
    private static String[] menuTexts;
    static Graphics currentGraphics;
    private static boolean initialized;
    private static volatile boolean painting;
    private static byte[] collisionMap;
    private static byte[][] objectLayers;
    public static int[] colorTable;
    private static int lastStepX;
    private static int lastStepY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int savedLevel;
    public static int levelProgress;
    private static int bestScore;
    static int bonusCount;
    static int fadeLevel;
    static int textScroll;
    static int scriptLine;
    private static int bonusScore;
    private static boolean puzzleSolved;
    private static int eventTimer;
    private static int previousRow;
    private static int previousCol;
    private static int dragIndex;
    private static int anchorIndex;
    private static int eventTimeStamp;
    public static int gameFlags;
    private static short[] fontData;
    private static short[] backgroundData;
    private static short[] overlayData;
    private static short[] wordList;
    static boolean refreshPending;
    private static String[] words;
    private static String[] lines;
    private static boolean loading;
    public static int maxWidth;
    public static int frameCount;

    /**
     * Enters full-screen mode, starts the game thread on run(), registers the canvas with
     * DisplayHelper at 240x320 and loads the touch pad image once.
     */
    Game() {
        setFullScreenMode(true);
        new Thread(this).start();
        DisplayHelper.setup(GloftMUM3.instance, this, 240, 320);
        try {
            if (spriteSheet == null) {
                spriteSheet = Image.createImage("dpad.png");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * On hide, drops all key state and pauses the loop. If music is playing, its track is kept in
     * pendingIndex and stopped, so it can be resumed later. Repeated calls return at once.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        clearKeys();
        paused = true;
        if (bgmIndex >= 0 && currentBgm != null
                && currentBgm.getState() == Player.STARTED) {
            pendingIndex = bgmIndex;
            stopSound();
        }
    }

    /**
     * On show, unpauses and forces a redraw. Music comes back at once unless play, the puzzle or a
     * pause menu is on screen or was just left. Play and the puzzle open their pause menu instead
     * when the left key is the pause key (label 1019), so the player returns paused.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        clearKeys();
        needsRedraw = true;
        if (menuState != 11 && menuState != 18
                && screenState != 5 && screenState != 9
                && screenState != 11 && screenState != 18) {
            playPendingTrack();
        }
        switch (screenState) {
            case 2:
            case 14: {
                // Both yes/no questions reopen on "no".
                confirmChoice = 1;
                break;
            }
            case 5: {
                if (highlightCol == 1019) {
                    changeState(11);
                } else {
                    playPendingTrack();
                }
                break;
            }
            case 9: {
                if (highlightCol == 1019) {
                    changeState(18);
                } else {
                    playPendingTrack();
                }
                // A board at stage 3 with bossRound 10 or more is stepped back to stage 2 and
                // marked not finished on return.
                if (boardStage == 3 && bossRound >= 10) {
                    finished = false;
                    boardStage = 2;
                }
                break;
            }
        }
        paused = false;
    }

    /**
     * The game thread. It reads the BLOOD property once and then loops until exitRequested. Each
     * unpaused frame works out key edges, runs the logic for screenState, forces a synchronous
     * paint with repaint and serviceRepaints, and sleeps out the rest of a frameStep * 1000 / 15
     * ms slot. An exception in one frame's logic is swallowed, so the next frame still runs.
     */
    public final void run() {
        exitRequested = false;
        bloodEnabled = "1".equals(((MIDlet) GloftMUM3.instance).getAppProperty("BLOOD"));
        System.out.println(new StringBuffer().append("s_Blood = ").append(bloodEnabled).toString());
        while (!exitRequested) {
            if (!paused) {
                // Every 40th frame, about 2.7 s, screens that redraw only on demand are refreshed.
                // Puzzle stage 3 is left out because a redraw there repaints the board over the
                // animation.
                if (++frameCounter % 40 == 0 && boardStage != 3) {
                    needsRedraw = true;
                }
                long frameStart = System.currentTimeMillis();
                try {
                    // key edge detection; releases take effect one frame late
                    heldKeys &= ~delayedReleasedKeys;
                    // Example of a tap shorter than a frame: keyPressed sets the held bit, and
                    // keyReleased sees the bit missing from handledKeys and parks it in
                    // releasedKeys. The next frame still reports the press, and the frame after
                    // clears the bit.
                    delayedReleasedKeys = releasedKeys;
                    releasedKeys = 0;
                    // pressedKeys keeps only bits that went from up to down since the previous
                    // frame; latchedKeys keeps the opposite change.
                    pressedKeys = ~handledKeys & heldKeys;
                    latchedKeys = handledKeys & ~heldKeys;
                    handledKeys = heldKeys;
                    // Counts down the block set by setKeyBlock. keyPressed and keyReleased ignore
                    // blocked keys while it is positive.
                    keyBlockTime--;
                    switch (screenState) {
                        case 0:
                            // resources are loaded one step per frame
                            switch (stage) {
                                case 0:
                                    {
                                        // "/cm" holds, in order, the logo sprite, the font sprite,
                                        // the HUD sprite and the main text bank. The stream stays
                                        // open between frames, and each stage reads the next
                                        // record, so these stages must run in this order.
                                        openResource("/cm");
                                        activeSprite = new Sprite();
                                        // Each sprite record is preceded by an int that is
                                        // skipped.
                                        dataStream.readInt();
                                        activeSprite.load(dataStream);
                                        activeSprite.setBounds(0, 0, -1, -1);
                                        activeSprite.clear();
                                        (activePanel = new Entity()).animation = activeSprite;
                                        // 30720 is 120 << 8, the horizontal centre in 8.8 units.
                                        activePanel.posX = 30720;
                                        activePanel.posY = 160 - Entity.baseY << 8;
                                        activePanel.setAnimId(1);
                                        activePanel.timer = 60;
                                        // The first main menu opens on row 0.
                                        lastMenu = 0;
                                        break;
                                    }
                                case 1:
                                    {
                                        dataStream.readInt();
                                        (textRenderer = new Sprite()).load(dataStream);
                                        textRenderer.setMode(2);
                                        break;
                                    }
                                case 3:
                                    {
                                        dataStream.readInt();
                                        playerSprite = new Entity();
                                        background2 = new Entity();
                                        headerPanel = new Entity();
                                        playerSprite.animation = new Sprite();
                                        playerSprite.animation.load(dataStream);
                                        // playerSprite only carries the HUD sprite; the player is
                                        // Entity.player. background2 and headerPanel reuse the
                                        // same animation data.
                                        Sprite.attach(playerSprite.animation);
                                        playerSprite.animation.setMode(2);
                                        background2.animation = playerSprite.animation;
                                        headerPanel.animation = playerSprite.animation;
                                        headerPanel.frames = null;
                                        break;
                                    }
                                case 4:
                                    // After this, ids from 1000 up resolve through getText.
                                    loadedTexts = readStringArray(dataStream);
                                    initTexts();
                                    break;
                                case 6:
                                    Sprite.playSound(2, 80);
                                    break;
                                case 7:
                                    // The array must exist before changeState(2) calls loadSave,
                                    // which fills it, and before any writeSave.
                                    highScores = new int[9];
                                    break;
                                default:
                                    break;
                            }
                            // Because of the post-increment, the loader leaves only once stage
                            // was already above 30, which is at least 32 frames. It also waits
                            // while a redraw is pending.
                            if (stage++ > 30 && !needsRedraw) {
                                // The sounds are unpacked once, before the logo screens 26 and 27
                                // start.
                                loadSounds();
                                changeState(26);
                            }
                            break;
                        case 1:
                            updateState();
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
                                // Row 1 (text 1032) turns sound off and row 0 (text 1031) turns it
                                // on.
                                if (confirmChoice == 1) {
                                    soundEnabled = false;
                                } else {
                                    soundEnabled = true;
                                }
                                // playSound checks soundEnabled, so these sounds play only when
                                // sound was just switched on.
                                playSound(19);
                                changeState(3);
                                playSound(0);
                            }
                            break;
                        case 3:
                            // -1 has every bit set, so any key leaves the title screen.
                            if (isKeyPressed(-1)) {
                                cursor = 0;
                                changeState(6);
                            }
                            break;
                        case 4:
                            changeState(6);
                            break;
                        case 5:
                            if (flagF) {
                                runScript();
                            }
                            if (!cameraLocked) {
                                if (animating) {
                                    int wave = sin(90 * stepIndex);
                                    // The shake amplitude falls linearly from 7 * wave >> 8 at
                                    // step 0 to zero at step spawnDelay. spawnDelay must be
                                    // non-zero for the division.
                                    int offset = (7 * (spawnDelay - stepIndex) * wave >> 8) / spawnDelay;
                                    // sin(90 * stepIndex) gives 0, 256, 0, -256, so the view jerks
                                    // up and down on alternate frames. With spawnDelay 4, step 1
                                    // moves it by (7 * 3 * 256 >> 8) / 4 = 5 px.
                                    scrollY = offset + scrollY + randomRange(0, 0);
                                    if (++stepIndex > spawnDelay) {
                                        stopShake();
                                    }
                                }
                                // The lock entity lets the camera go once the player leaves its
                                // box. Its locks are applied, it is set back to state 0 and the
                                // reference is dropped, as markRemoved does.
                                if (board != null && !board.playerInBox()) {
                                    board.applyCameraLocks();
                                    board.state = 0;
                                    board = null;
                                }
                                switch (cursorIdx) {
                                    case 0:
                                        {
                                            // Top-down level: stats[8] decides where across the
                                            // screen the player is kept. 0, 1 and 15 keep him 60
                                            // px from the left edge, 7 to 9 keep him 184 px in,
                                            // and any other value keeps him 120 px in.
                                            if (isTopDownLevel()) {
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
                                                // Side view: without focus points focusSumX equals
                                                // the player's centre, so the blend reduces to the
                                                // centre minus 93 or 146 depending on the facing
                                                // bit. With focus points, 35% of their average is
                                                // mixed in. Example: centre 1000 px, average 1200
                                                // px, facing bit clear gives 650 + 420 - 93 = 977.
                                                if (focusCount == 0) {
                                                    focusSumX = (Entity.player.posX + Entity.player.bounds[2]) / 2;
                                                    scrollY2 = Entity.player.bounds[3];
                                                    if ((Entity.player.flags & 1) == 0) {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 93;
                                                    } else {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 146;
                                                    }
                                                } else {
                                                    focusSumX /= focusCount;
                                                    scrollY2 /= focusCount;
                                                    if ((Entity.player.flags & 1) == 0) {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 93;
                                                    } else {
                                                        targetX = ((Entity.player.posX + Entity.player.bounds[2]) / 2 * 65 / 100
                                                                + focusSumX * 35 / 100 >> 8) - 146;
                                                    }
                                                }
                                                // While carrying, the target's facing picks a fixed
                                                // offset instead, 48 or 192 px from the left.
                                                if (Entity.player.isCarrying()) {
                                                    if ((Entity.player.target.flags & 1) == 0) {
                                                        targetX = (Entity.player.posX >> 8) - 48;
                                                    } else {
                                                        targetX = (Entity.player.posX >> 8) - 192;
                                                    }
                                                }
                                            }
                                            // Top-down: stats[8] of 3 to 5 keeps the player 246 px
                                            // down, 11 to 13 keeps him 80 px down, and anything
                                            // else centres him. Side view: while falling he is
                                            // centred vertically, and otherwise his feet blend
                                            // 65/35 with the focus average and sit 192 px down.
                                            if (isTopDownLevel()) {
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
                                                targetY = (Entity.player.bounds[3] * 65 / 100 + scrollY2 * 35 / 100 >> 8) - 192;
                                            }
                                            targetX = clamp(targetX, minCamX, maxCamX);
                                            targetY = clamp(targetY, minCamY, maxCamY);
                                            int dx = targetX - scrollX;
                                            int dy = targetY - scrollY;
                                            // dampen turns each distance into a speed of at most
                                            // 22 px per frame.
                                            int spdx = dampen(dx);
                                            int spdy = dampen(dy);
                                            if (isTopDownLevel()) {
                                                // follow the player's speed, plus a small margin
                                                stepX = Entity.player.stats[14] * 100 >> 8 >> 8;
                                                stepY = Entity.player.stats[15] * 100 >> 8 >> 8;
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
                                                break;
                                            }
                                            // The step grows by 3 per frame toward the dampened
                                            // speed, so a still camera starting on a gap of 30
                                            // (speed 16) moves 3, 6, 9, 12, 15 and then 16. Player
                                            // states 19 and 4 take the speed at once.
                                            if (Entity.player.state != 19 && Entity.player.state != 4) {
                                                stepX += spdx > 0 ? 3 : -3;
                                                stepX = clamp(stepX, -(spdx > 0 ? spdx : -spdx), spdx > 0 ? spdx : -spdx);
                                                stepY += spdy > 0 ? 3 : -3;
                                                stepY = clamp(stepY, -(spdy > 0 ? spdy : -spdy), spdy > 0 ? spdy : -spdy);
                                            } else {
                                                stepX = spdx;
                                                stepY = spdy;
                                            }
                                            // The shorter axis is scaled so the move follows the
                                            // direction of the gap: dx 40 and dy 10 turn a step of
                                            // 16 into 4 vertically.
                                            if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy)) {
                                                stepY = stepY * (dy > 0 ? dy : -dy) / (dx > 0 ? dx : -dx);
                                            } else if (dy != 0) {
                                                stepX = stepX * (dx > 0 ? dx : -dx) / (dy > 0 ? dy : -dy);
                                            }
                                            // In the air with no focus points the horizontal step
                                            // decays to three quarters per frame, for example 16,
                                            // 12, 9, 6. The vertical step decays the same way
                                            // whenever Entity.player.stun() returns false.
                                            if (!Entity.player.isOnSolid() && focusCount == 0) {
                                                stepX = lastStepX = lastStepX * 3 / 4;
                                            } else {
                                                lastStepX = stepX;
                                            }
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
                                        scrollX = aimX >> 8;
                                        scrollY = aimY >> 8;
                                        break;
                                    default:
                                        break;
                                }
                                // Final clamp to the map in pixels; a map of 100 columns allows
                                // scrollX up to 2200 - 240 = 1960.
                                scrollX = clamp(scrollX, 0, levelWidth * 22 - 240);
                                scrollY = clamp(scrollY, 0, mapRows * 22 - 320);
                                cameraPos[0] = scrollX << 8;
                                cameraPos[1] = scrollY << 8;
                                cameraPos[2] = scrollX + 240 << 8;
                                cameraPos[3] = scrollY + 320 << 8;
                                updateArea[0] = scrollX - 168 << 8;
                                updateArea[1] = scrollY - 168 << 8;
                                updateArea[2] = scrollX + 240 + 168 << 8;
                                updateArea[3] = scrollY + 320 + 168 << 8;
                            }
                            // Moves the parallax layer and redraws the tiles it uncovers, even
                            // while the camera is locked.
                            centerCamera(scrollX, scrollY);
                            updateWorld();
                            // Play time for the score, which includes the sleep of each frame.
                            elapsedTicks += lastFrameTime;
                            // The level is done once its script (event 41) or its exit sets
                            // endFlag, and play is over once the player's death has played out.
                            if (endFlag == 1) {
                                changeState(7);
                            } else if (Entity.player.isDead()) {
                                changeState(8);
                            }
                            break;
                        case 6:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                lastMenu = cursor;
                                // activeKeyMap holds text ids, and each action is keyed on the id,
                                // not on the position.
                                if (activeKeyMap[cursor] == 1022) {
                                    if (!hasSavedGame()) {
                                        changeState(21);
                                        break;
                                    }
                                    changeState(14);
                                    confirmTextId = 1071;
                                    // This break leaves the switch before cursor is reset
                                    // below, so state 14 can still read, through
                                    // activeKeyMap[cursor], the item that led to it.
                                    break;
                                }
                                // 1025 opens the scrolling credits.
                                if (activeKeyMap[cursor] == 1025) {
                                    changeState(13);
                                } else {
                                    if (activeKeyMap[cursor] == 1026) {
                                        changeState(14);
                                        confirmTextId = 1067;
                                        // Same as above: skipping the reset keeps the chosen item
                                        // under cursor for state 14.
                                        break;
                                    }
                                    // 1037 opens the level list; the item is present only with a
                                    // saved game.
                                    if (activeKeyMap[cursor] == 1037) {
                                        changeState(12);
                                    } else if (activeKeyMap[cursor] == 1023) {
                                        changeState(16);
                                    } else if (activeKeyMap[cursor] == 1024) {
                                        changeState(22);
                                    } else if (activeKeyMap[cursor] == 1059) {
                                        // 1059 starts the puzzle challenge. bossRound can be set
                                        // after startState because the board is built on a later
                                        // loader frame.
                                        bossMode = true;
                                        startState(9);
                                        bossRound = 10;
                                    } else if (activeKeyMap[cursor] != 1027 && activeKeyMap[cursor] != 1085
                                            && activeKeyMap[cursor] != 1086) {
                                        if (activeKeyMap[cursor] == 1038) {
                                            changeState(20);
                                        }
                                    } else {
                                        changeState(24);
                                        stopSound();
                                        // flagA is set and the save is written before the
                                        // link is opened.
                                        flagA = true;
                                        writeSave();
                                        LinkLauncher.open(getText(1029), 0);
                                    }
                                }
                                cursor = 0;
                            } else {
                                // Up and down wrap around the list.
                                if (isKeyPressed(1028)) {
                                    playSound(12);
                                    if (--cursor < 0) {
                                        cursor = activeKeyMap.length - 1;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if (!isKeyPressed(2304)) {
                                    break;
                                }
                                playSound(12);
                                if (++cursor > activeKeyMap.length - 1) {
                                    cursor = 0;
                                }
                            }
                            needsRedraw = true;
                            break;
                        case 7:
                            // One last entity pass, then the level's data goes and the results
                            // screen opens. changeState(15) still reads Entity.player, which
                            // resetLevel leaves alone.
                            updateWorld();
                            resetLevel(false);
                            releaseResources();
                            changeState(15);
                            break;
                        case 8:
                            // Game over shows 1014 and 1015 on the soft keys.
                            setHighlight(1014, 1015);
                            if (isKeyPressed(49184)) {
                                attemptCount++;
                                // A retry rebuilds the level from memory and its checkpoint and
                                // counts against the score.
                                loadLevel();
                                changeState(5);
                                // A top-down level resumed from a checkpoint restarts track 9
                                // instead of the confirm sound.
                                if (checkpointData != null && isTopDownLevel()) {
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
                            // 32768 is the left soft key (-6) alone; with the pause label up it
                            // opens the puzzle pause menu.
                            if (highlightCol == 1019 && isKeyPressed(32768)) {
                                changeState(18);
                                break;
                            }
                            // Puzzle logic runs only once a round of 10 or more has been set.
                            if (bossRound >= 10) {
                                switch (boardStage) {
                                    case 0:
                                        if (isKeyPressed(16416)) {
                                            // The first confirm on a dialog only sets anchorW
                                            // to 1; the next one moves on.
                                            if (anchorW == 0) {
                                                anchorW = 1;
                                                break;
                                            }
                                            // Any message other than the intro 2005 is first
                                            // replaced by it; confirming 2005 starts play with the
                                            // clock at zero.
                                            if (messageId == 2005) {
                                                setBoardStage(1);
                                                setHighlight(1019, -1);
                                                puzzleTime = 0L;
                                                messageId = -1;
                                            } else {
                                                messageId = 2005;
                                            }
                                            advanceDialog();
                                        }
                                        break;
                                    case 1:
                                        eventTimer++;
                                        // the puzzle runs out after 50 seconds
                                        if ((puzzleTime += lastFrameTime) >= 50000L) {
                                            setBoardStage(2);
                                            setHighlight(-1, -1);
                                            puzzleSolved = false;
                                            // Losing sets up the water: a random wave phase, the
                                            // surface at the bottom of the screen (y 320) and five
                                            // empty bubble slots.
                                            releaseIndex = randomRange(0, 180);
                                            dragIndex = 320;
                                            flagAlive = false;
                                            anchorIndex = 0;
                                            eventTimeStamp = 0;
                                            intBuffer = new int[5];
                                            stopSound();
                                            playSound(3);
                                            break;
                                        }
                                        // 8256 is 0x2040, the bits of -4 and '6', and moves right;
                                        // 4112 is 0x1010, -3 and '4', and moves left. Moves stop
                                        // at the board edges.
                                        if (isKeyPressed(8256)) {
                                            if (cursorCol2 < boardWidth - 1) {
                                                previousCol = cursorCol2;
                                                cursorCol2++;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(4112)) {
                                            if (cursorCol2 > 0) {
                                                previousCol = cursorCol2;
                                                cursorCol2--;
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
                                            if (cursorRow < boardHeight - 1) {
                                                previousRow = cursorRow;
                                                cursorRow++;
                                            }
                                            break;
                                        }
                                        if (isKeyPressed(16416)) {
                                            // Confirm rotates the selected pipe a quarter turn: 3
                                            // (down, left) becomes 6 (left, up), and 12 (up,
                                            // right) becomes 9 (right, down).
                                            playSound(12);
                                            // Cells are stored row by row, boardWidth per row.
                                            byteBufferB[cursorRow * boardWidth + cursorCol2] = rotateNibbles(byteBufferB[cursorRow * boardWidth + cursorCol2], 1);
                                            // Marks are cleared before each check so the traces
                                            // below mark only what is connected now.
                                            clearVisited();
                                            // After more than 15 frames since the last remark,
                                            // each rotation has an even chance of a random remark
                                            // from 2006 up, typed out in mode 2.
                                            if (randomRange(0, 100) < 50 && eventTimer > 15) {
                                                eventTimer = 0;
                                                flashTimer = 2;
                                                messageId = 2006 + randomRange(0, 4);
                                                anchorY = 0;
                                                anchorW = -1;
                                            }
                                            // Solved when a trace entering the bottom-right cell
                                            // from below leaves the top-left cell through its top.
                                            if (isConnected(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4)) {
                                                puzzleSolved = true;
                                                stopSound();
                                                playSound(4);
                                                setBoardStage(2);
                                                setHighlight(-1, -1);
                                            }
                                            // The result is ignored. This trace from the top-left
                                            // end only adds its reachable cells to cellVisited, so
                                            // both partial paths light up.
                                            isConnected(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
                                        }
                                        break;
                                    case 2:
                                        {
                                            // Runs once: clears the marks and places the trace
                                            // cursor for the replay that stage 3 steps through
                                            // cell by cell.
                                            setBoardStage(3);
                                            resetBoard();
                                            isConnected(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
                                            clearVisited();
                                            setHighlight(-1, -1);
                                            break;
                                        }
                                    case 4:
                                        if (bossMode) {
                                            if (puzzleSolved) {
                                                // The challenge ends after round 17. puzzleTime
                                                // carried over between rounds with 15 s taken off at
                                                // each continue, and the total adds those back.
                                                // Example: 20000 ms at the end gives (20000 + 15000
                                                // * 7) / 1000 = 125 s, shown as 02:05.
                                                if (++bossRound > 17) {
                                                    elapsedSeconds = (int) ((puzzleTime + 15000 * (bossRound - 11)) / 1000L);
                                                    setBoardStage(8);
                                                    setHighlight(1037, -1);
                                                    break;
                                                }
                                                setBoardStage(7);
                                            } else {
                                                setBoardStage(6);
                                            }
                                            setHighlight(1037, 1013);
                                            break;
                                        }
                                        if (isKeyPressed(16416)) {
                                            if (anchorW == 0) {
                                                anchorW = 1;
                                                break;
                                            }
                                            setBoardStage(5);
                                            setHighlight(-1, -1);
                                            advanceDialog();
                                        }
                                        break;
                                    case 5:
                                        {
                                            // A story puzzle returns to the level still loaded
                                            // when solved, or to the menu when lost; either way
                                            // its board and sprite are freed.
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
                                        // After a loss, the left key restarts the challenge from
                                        // round 10 with a fresh clock, and the right key quits.
                                        if (isKeyPressed(32768)) {
                                            stopSound();
                                            bossRound = 10;
                                            clearLevelBuffers();
                                            setHighlight(-1, -1);
                                            initPuzzleBoard();
                                            setBoardStage(1);
                                            setHighlight(1019, -1);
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
                                            // Continuing gives back 15 s of the carried clock,
                                            // never below zero.
                                            if ((puzzleTime -= 15000L) < 0L) {
                                                puzzleTime = 0L;
                                            }
                                            clearLevelBuffers();
                                            setHighlight(-1, -1);
                                            initPuzzleBoard();
                                            setBoardStage(1);
                                            setHighlight(1019, -1);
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
                                // 1018 resumes whichever screen the pause menu came from.
                                if (pauseMenuItems[cursor] == 1018) {
                                    if (screenState == 11) {
                                        changeState(5);
                                    } else {
                                        changeState(9);
                                        // Resuming the puzzle restores 1019, the value state 9
                                        // compares against highlightCol before it opens this menu
                                        // again.
                                        setHighlight(1019, -1);
                                    }
                                } else {
                                    if (pauseMenuItems[cursor] == 1014) {
                                        changeState(14);
                                        confirmTextId = 1080;
                                        // As in the main menu, these breaks skip cursor = 0 so
                                        // that state 14 sees which pause item was picked.
                                        break;
                                    }
                                    if (pauseMenuItems[cursor] == 1015) {
                                        changeState(14);
                                        confirmTextId = 1068;
                                        break;
                                    }
                                    if (pauseMenuItems[cursor] == 1026) {
                                        changeState(14);
                                        confirmTextId = 1067;
                                        break;
                                    }
                                    if (pauseMenuItems[cursor] == 1023) {
                                        changeState(16);
                                        break;
                                    }
                                    if (pauseMenuItems[cursor] == 1024) {
                                        changeState(22);
                                    }
                                }
                                cursor = 0;
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--cursor < 0) {
                                    cursor = pauseMenuItems.length - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++cursor > pauseMenuItems.length - 1) {
                                    cursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                cursor = 0;
                                if (screenState == 11) {
                                    changeState(5);
                                    break;
                                }
                                changeState(9);
                                setHighlight(1019, -1);
                            }
                            break;
                        case 12:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                // levelIndex is 1-based.
                                levelIndex = cursor + 1;
                                // startState(5) loads the chosen level; the list index is
                                // zero-based.
                                startState(5);
                                cursor = 0;
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--cursor < 0) {
                                    cursor = listLength - 1;
                                }
                                // Keeps cursor at 0 when the list is empty.
                                if (cursor < 0) {
                                    cursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++cursor > listLength - 1) {
                                    cursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                cursor = 0;
                                changeState(6);
                                needsRedraw = true;
                            }
                            break;
                        case 13:
                            if (isKeyPressed(65536)) {
                                changeState(6);
                                message = null;
                                messageTimer = 0;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                // Speeds run from 1 to maxTickerSpeed and do not wrap.
                                if (tickerSpeed < maxTickerSpeed) {
                                    tickerSpeed++;
                                }
                                break;
                            }
                            if (isKeyPressed(1028) && tickerSpeed > 1) {
                                tickerSpeed--;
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
                                    changeState(menuState);
                                    break;
                                }
                                // What "yes" does depends on where the question came from and on
                                // the item still under cursor. The sources are the main menu
                                // (6), the options screen (16) and either pause menu (11, 18).
                                if (menuState == 6) {
                                    if (activeKeyMap[cursor] == 1026) {
                                        exitRequested = true;
                                        break;
                                    }
                                    if (activeKeyMap[cursor] == 1022) {
                                        changeState(21);
                                        // A new game over an existing save wipes progress and
                                        // scores, keeping flagPending, then asks for a difficulty.
                                        clearProgress();
                                        writeSave();
                                    }
                                    break;
                                }
                                if (menuState != 11 && menuState != 18) {
                                    if (menuState == 16) {
                                        changeState(19);
                                        // A reset from options wipes everything, flagPending
                                        // included, and shows a notice.
                                        resetAllData();
                                        writeSave();
                                    }
                                    break;
                                }
                                if (pauseMenuItems[cursor] == 1026) {
                                    exitRequested = true;
                                    break;
                                }
                                if (pauseMenuItems[cursor] == 1015) {
                                    if (menuState == 18) {
                                        bossMode = false;
                                    }
                                    changeState(6);
                                    break;
                                }
                                if (pauseMenuItems[cursor] == 1014) {
                                    // A restart from pause drops the checkpoint, counts a retry
                                    // and zeroes the level clock.
                                    clearSavedGame();
                                    attemptCount++;
                                    elapsedTicks = 0L;
                                    loadLevel();
                                    changeState(5);
                                }
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                changeState(menuState);
                            }
                            break;
                        case 15:
                            // During the first 20 frames a confirm only skips the count-up to its
                            // end.
                            if (++resultTimer < 20) {
                                if (isKeyPressed(49184)) {
                                    playSound(19);
                                    resultTimer = 20;
                                    break;
                                }
                            } else {
                                if (isKeyPressed(49184)) {
                                    playSound(19);
                                    // Clearing level 9 the first time unlocks difficulty 2 and
                                    // shows state 23; later clears go to state 25.
                                    if (levelIndex == 9) {
                                        if (!flagPending) {
                                            changeState(23);
                                            flagPending = true;
                                            difficulty = 2;
                                            writeSave();
                                        } else {
                                            changeState(25);
                                        }
                                    } else {
                                        // Any other level moves on to the next one.
                                        cycleLevel();
                                    }
                                    attemptCount = 0;
                                    bonusScore = 0;
                                    elapsedTicks = 0L;
                                    break;
                                }
                                if (isKeyPressed(65536) && levelIndex != 9) {
                                    changeState(6);
                                    attemptCount = 0;
                                    break;
                                }
                            }
                            // drawTimerPanel draws only when asked, so the count-up is refreshed
                            // every fifth frame.
                            if (resultTimer % 5 == 0 && resultTimer <= 20) {
                                needsRedraw = true;
                            }
                            if (resultTimer >= 20) {
                                if (levelIndex == 9) {
                                    setHighlight(1037, -1);
                                    break;
                                }
                                setHighlight(1037, 1013);
                            }
                            break;
                        case 16:
                            if (isKeyPressed(65536)) {
                                if (menuState == 11) {
                                    changeState(11);
                                } else if (menuState == 18) {
                                    changeState(18);
                                } else {
                                    changeState(6);
                                }
                                writeSave();
                                break;
                            }
                            if (isKeyPressed(49184)) {
                                if (activeKeyMap[cursor] == 1055) {
                                    // The toggle happens inside the condition; switching sound on
                                    // plays a click, switching it off stops the music.
                                    if (soundEnabled = !soundEnabled) {
                                        playSound(12);
                                    } else {
                                        stopSound();
                                    }
                                } else if (activeKeyMap[cursor] == 1056) {
                                    vibrationEnabled = !vibrationEnabled;
                                } else if (activeKeyMap[cursor] == 1065) {
                                    // Difficulty cycles through 0 and 1, or through 0 to 2 once
                                    // flagPending is set.
                                    if (++difficulty > (flagPending ? 2 : 1)) {
                                        difficulty = 0;
                                    }
                                } else if (activeKeyMap[cursor] == 1077) {
                                    changeState(14);
                                    confirmTextId = 1078;
                                }
                                needsRedraw = true;
                                // The sound item made its own click above; the others use the
                                // confirm sound.
                                if (activeKeyMap[cursor] != 1055) {
                                    playSound(19);
                                }
                                break;
                            }
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--cursor < 0) {
                                    cursor = activeKeyMap.length - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++cursor > activeKeyMap.length - 1) {
                                    cursor = 0;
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
                                // The single item of this list starts the puzzle challenge at
                                // round 10.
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
                            if (isKeyHeld(1028)) {
                                needsRedraw = true;
                                // Held keys scroll the score list 4 px per frame between 9 and 60.
                                if ((scoreScrollY += 4) > 60) {
                                    scoreScrollY = 60;
                                }
                                break;
                            }
                            if (isKeyHeld(2304)) {
                                needsRedraw = true;
                                if ((scoreScrollY -= 4) < 9) {
                                    scoreScrollY = 9;
                                }
                            }
                            break;
                        case 21:
                            if (isKeyPressed(1028)) {
                                playSound(12);
                                if (--cursor < 0) {
                                    cursor = activeKeyMap.length - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(2304)) {
                                playSound(12);
                                if (++cursor > activeKeyMap.length - 1) {
                                    cursor = 0;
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
                                // A new game starts at levelIndex 0 with the chosen row as
                                // difficulty. The rows follow bonusIds, whose third entry exists
                                // only with flagPending.
                                levelIndex = 0;
                                difficulty = cursor;
                                startState(5);
                                cursor = 0;
                                needsRedraw = true;
                            }
                            break;
                        case 22:
                            // Left and right turn the help pages and wrap around.
                            if (isKeyPressed(4112)) {
                                if (--cursor < 0) {
                                    cursor = cursorStep - 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(8256)) {
                                if (++cursor > cursorStep - 1) {
                                    cursor = 0;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (isKeyPressed(65536)) {
                                changeState(menuState);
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
                            selectAndStart();
                            break;
                        case 25:
                            if (isKeyPressed(49184)) {
                                playSound(19);
                                // The link is opened only where LinkLauncher supports it;
                                // otherwise the screen returns to the menu.
                                if (LinkLauncher.isSupported()) {
                                    changeState(24);
                                    flagA = true;
                                    writeSave();
                                    LinkLauncher.open(getText(1029), 0);
                                    break;
                                }
                                changeState(6);
                            }
                            break;
                        case 26:
                            // Each of these two screens waits until stage passes 30. It then
                            // frees the loader's sprite and panel and resets stage for the next
                            // screen.
                            if (stage++ > 30) {
                                releaseResources();
                                changeState(27);
                                activeSprite = null;
                                activePanel = null;
                                stage = 0;
                            }
                            break;
                        case 27:
                            if (stage++ > 30) {
                                releaseResources();
                                changeState(2);
                                activeSprite = null;
                                activePanel = null;
                                stage = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (flashTimer == 2 && isKeyPressed(49184)) {
                        flashTimer = -1;
                    }
                } catch (Exception e) {}
                repaint();
                serviceRepaints();
                elapsedMillis = System.currentTimeMillis() - frameStart;
                long l2 = System.currentTimeMillis() - frameStart;
                try {
                    // Example: a frame with 20 ms of logic and drawing sleeps 66 - 20 = 46 ms at
                    // frameStep 1; a slow frame still sleeps 1 ms.
                    Thread.sleep(Math.max(1L, frameStep * 1000 / 15 - l2));
                } catch (Exception e) {}
                // lastFrameTime includes the sleep and feeds elapsedTicks and puzzleTime.
                lastFrameTime = System.currentTimeMillis() - frameStart;
            }
        }
        GloftMUM3.instance.destroyApp(false);
    }

    /**
     * Landscape pauses the game and portrait resumes it. paused is forced after each call because
     * both notifications return early when the flag already matches.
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

    /**
     * Draws a frame. In landscape only a notice is drawn. Otherwise touches are turned into key
     * events, the state is drawn into the back buffer followed by the soft keys, the cheat code is
     * checked, and the doubled frame and pad image go to the screen. run() calls serviceRepaints,
     * so the forwarded events reach the key masks before the next frame works out its edges.
     */
    public final void paint(Graphics screen) {
        // Landscape orientation is not supported: show a notice instead of the game
        if (((Displayable) this).getWidth() > ((Displayable) this).getHeight()) {
            Graphics graphics = screen;
            Displayable displayable = this;
            try {
                int width = displayable.getWidth();
                int height = displayable.getHeight();
                graphics.setColor(0);
                graphics.setClip(0, 0, width, height);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(16777215);
                int centerX = width >> 1;
                int centerY = height >> 1;
                graphics.drawString("THIS GAME IS NOT SUPPORTED IN  ", centerX, centerY - 30, 17);
                graphics.drawString("LANDSCAPE MODE. PLEASE SWITCH YOUR", centerX, centerY - 10, 17);
                graphics.drawString("DEVICE BACK TO PORTRAIT MODE.", centerX, centerY + 10, 17);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        bufferGraphics = screen;
        Graphics buffer = backBuffer;
        // Guards against a paint starting while another is still drawing.
        if (running) {
            return;
        }
        running = true;
        if (graphics == null) {
            graphics = buffer;
        }
        // Touch areas are translated into key presses
        if (screenState != 5 && screenState != 9) {
            // The bottom-left 60x15 box is the left soft key, but the listed menu states do not
            // forward it here.
            if (isReleaseInRect(0, 305, 60, 15)) {
                if (screenState == 16 || screenState == 2 || screenState == 11 || screenState == 18 || screenState == 21 || screenState == 6 || screenState == 14) {
                    System.out.println("this is soft key action NOne here");
                } else {
                    GloftMUM3.mainScreen.keyPressed(-6);
                    GloftMUM3.mainScreen.keyReleased(-6);
                }
            }
        } else {
            // When the left label is 1037 its key is 70 px wide, matching the wider bar
            // drawOverlay draws.
            if (highlightCol == 1037 && isReleaseInRect(0, 305, 70, 15)) {
                System.out.println("This is for Continueeeee");
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
            }
            // During a cutscene the bottom-left box sends the key; otherwise the 34x34 pause box
            // at the top left does.
            if (flagF) {
                if (isReleaseInRect(0, 305, 60, 15)) {
                    System.out.println("This is spl for Skip text");
                    GloftMUM3.mainScreen.keyPressed(-6);
                    GloftMUM3.mainScreen.keyReleased(-6);
                }
            } else if (isReleaseInRect(2, 2, 34, 34)) {
                System.out.println("this is soft key action 1111112");
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
            }
        }
        // The right soft key box works in every state.
        if (isReleaseInRect(180, 305, 60, 15)) {
            GloftMUM3.mainScreen.keyPressed(-7);
            GloftMUM3.mainScreen.keyReleased(-7);
        }
        // Below the game area (y 320 and lower) lies the touch pad: two rows of 40-pixel buttons.
        // In play, these keys stay down while the pointer is on them and are released only once
        // the touch ends, except the -5 area, which fires on release.
        if (screenState == 5) {
            if (isPointerInside(4, 320, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(49);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(49);
                }
            } else if (isPointerInside(49, 320, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(-1);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(-1);
                }
            } else if (isPointerInside(94, 320, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(51);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(51);
                }
            } else if (isReleaseInRect(139, 320, 97, 40)) {
                GloftMUM3.mainScreen.keyPressed(-5);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(-5);
                }
            } else if (isPointerInside(4, 360, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(-3);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(-3);
                }
            } else if (isPointerInside(49, 360, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(-2);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(-2);
                }
            } else if (isPointerInside(94, 360, 46, 40)) {
                GloftMUM3.mainScreen.keyPressed(-4);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(-4);
                }
            } else if (isPointerInside(142, 360, 47, 40)) {
                GloftMUM3.mainScreen.keyPressed(55);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(55);
                }
            } else if (isPointerInside(189, 360, 47, 40)) {
                GloftMUM3.mainScreen.keyPressed(57);
                if (flagC) {
                    GloftMUM3.mainScreen.keyReleased(57);
                }
            }
        } else {
            // Outside play the pad sends whole taps on release only.
            if (isReleaseInRect(49, 320, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(-1);
                GloftMUM3.mainScreen.keyReleased(-1);
            }
            if (isReleaseInRect(4, 360, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(-3);
                GloftMUM3.mainScreen.keyReleased(-3);
            }
            if (isReleaseInRect(49, 360, 45, 40)) {
                GloftMUM3.mainScreen.keyPressed(-2);
                GloftMUM3.mainScreen.keyReleased(-2);
            }
            if (isReleaseInRect(94, 360, 46, 40)) {
                GloftMUM3.mainScreen.keyPressed(-4);
                GloftMUM3.mainScreen.keyReleased(-4);
            }
            if (isReleaseInRect(139, 320, 97, 40)) {
                GloftMUM3.mainScreen.keyPressed(-5);
                GloftMUM3.mainScreen.keyReleased(-5);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                // When the logo animation ends needsRedraw is cleared, which lets loader state 0
                // move on.
                if (activePanel != null) {
                    activePanel.draw(graphics);
                    activePanel.updateAnimation();
                    if (activePanel.isAnimationFinished()) {
                        needsRedraw = false;
                        activePanel.setAnimId(0);
                    }
                }
                break;
            case 1:
                {
                    int fade;
                    // stage is clamped to 0–100 before use as the transition step.
                    if ((fade = stage) > 100) {
                        fade = 100;
                    } else if (fade < 0) {
                        fade = 0;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    fillRect(0, 0, 0, 240, 320);
                    // Loading a level shows its intro sprite, text 1045 + levelIndex in a 109 px
                    // window, and loading-bar animation 0 advanced one frame per three steps.
                    if (pendingState == 5 && fade > 2 && fade < 100) {
                        drawObject(graphics, animSprite, animFrame, 120, 112);
                        graphics.setClip(0, 149, 240, 109);
                        int textWidth;
                        // A description taller than its window rises one pixel per step once fade
                        // passes 20; at fade 50 its top is at 123 instead of 153.
                        if ((textWidth = textRenderer.getWrappedHeight(getText(1045 + levelIndex), 220)) > 103) {
                            textRenderer.drawWrapped(graphics, getText(1045 + levelIndex), 120, 153 - ((fade > 20 ? fade - 20 : 0) << 1) / 2, 220, 17);
                        } else {
                            textRenderer.drawWrapped(graphics, getText(1045 + levelIndex), 120, 153, 220, 17);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        // The intro sprite moves to its next action when an odd action has
                        // finished, and it animates only while fade is between 20 and 50.
                        if (animSprite.action % 2 == 1 && animSprite.isAnimationFinished()) {
                            animFrame++;
                        }
                        if (fade >= 20 && fade <= 50) {
                            animSprite.updateAnimation();
                        }
                        if (fade / 3 <= ((Entity) animSprite).animation.getFrameCount(0) - 1) {
                            ((Entity) animSprite).animation.drawAnimFrame(graphics, 0, fade / 3, 120, 180, 0, 0, 0);
                        }
                        break;
                    }
                    if (pendingState == 9) {
                        graphics.setColor(16777215);
                        fillRect(1613039, 0, 248, 240, 1);
                        fillRect(1613039, 0, 253, 240, 1);
                        // The puzzle loader reaches stage 4 at most, so the bar grows 80 px per
                        // step: 0, 80, 160, 240.
                        fillRect(16776960, 0, 250, fade * 240 / 3, 2);
                        textRenderer.drawString(graphics, getText(1029), 120, 238, 3);
                    }
                    break;
                }
            case 2:
                fillRect(16777215, 0, 0, 240, 320);
                textRenderer.setPalette(5);
                textRenderer.drawString(graphics, getText(1033), 120, 128, 33);
                for (int row = 0; row < 2; row++) {
                    // A row takes the highlight while the pointer is over it, and lifting the
                    // finger there confirms it through -6.
                    if (isPointerInside(0, 144 + row * 21 - 9, 240, 18)) {
                        confirmChoice = row;
                        needsRedraw = true;
                    }
                    if (isReleaseInRect(0, 144 + row * 21 - 9, 240, 18)) {
                        GloftMUM3.mainScreen.keyPressed(-6);
                        GloftMUM3.mainScreen.keyReleased(-6);
                        confirmChoice = row;
                        needsRedraw = true;
                    }
                }
                hudY = oscillate(hudY, 55, 20);
                for (int row = 0; row < 2; row++) {
                    if (row == confirmChoice) {
                        drawButton(graphics, 0, 142 + row * 21 - 9, 240, 20, true);
                    } else {
                        drawButton(graphics, 0, 136 + row * 21, 240, 20, false);
                    }
                    textRenderer.drawString(graphics, getText(row + 1031), 120, 144 + row * 21, 3);
                }
                break;
            case 3:
                // A tap anywhere acts as -5.
                if (isReleaseInRect(0, 0, 240, 320)) {
                    GloftMUM3.mainScreen.keyPressed(-5);
                    GloftMUM3.mainScreen.keyReleased(-5);
                    cursor = 0;
                }
                graphics.setClip(0, 0, 240, 320);
                background.drawAnimFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
                // The prompt shows on five frames out of ten.
                if (frameCounter % 10 < 5) {
                    textRenderer.drawString(graphics, getText(1021), 120, blinkY, 17);
                }
                break;
            case 5:
            case 7:
            case 8:
                // Black frames right after loading, counted down here.
                if (nextPhase > 0) {
                    fillRect(0, 0, 0, 240, 320);
                    nextPhase--;
                    break;
                }
                // The world is drawn except on a game-over screen reached straight from the
                // puzzle.
                if (screenState != 8 || menuState != 9) {
                    drawBackground();
                    graphics.setClip(0, 0, 240, 320);
                    for (int index = 0; index < effectCount; index++) {
                        Entity entity;
                        // Entities whose timer is 60 are kept in the list but not drawn.
                        if ((entity = effectList[index]).timer != 60) {
                            entity.draw(graphics);
                        }
                    }
                    // Level flag 0 freezes every animation in the draw list.
                    if (!isFlagSet(0)) {
                        for (int index = 0; index < effectCount; index++) {
                            Entity entity;
                            (entity = effectList[index]).updateAnimation();
                        }
                    }
                    drawHitBoxes(intBufferB);
                    if (bannerTimer >= 0) {
                        // The checkpoint banner blinks four frames on, four off, for 16 frames.
                        if (++bannerTimer % 8 < 4) {
                            int savedAlign = textRenderer.getStyle();
                            textRenderer.setPalette(3);
                            textRenderer.drawWrapped(graphics, getText(1020), 234, 28, 240, 24);
                            textRenderer.setPalette(savedAlign);
                        }
                        if (bannerTimer >= 16) {
                            bannerTimer = -1;
                        }
                    }
                    int savedState = screenState;
                    Entity.player.drawEffects(graphics);
                    if (flagF) {
                        if (flashTimer == 0) {
                            counterX++;
                            drawDialogFrame(cursorCount, boardCount);
                        } else if (flashTimer == 1) {
                            if (counterX < 11) {
                                counterX++;
                                drawDialogFrame(cursorCount, boardCount);
                            } else {
                                counterX = 0;
                                flashTimer = -1;
                            }
                        } else if (flashTimer == 2) {
                            int textIndex;
                            String text = getText(textIndex = cursorCount);
                            String textCopy = text;
                            String textCopy2 = text;
                            drawTypewriterText(text, 5, 5, 180, 240, 50);
                        }
                    }
                    if ((clipFlags & 0xf0000) != 0) {
                        graphics.setClip(0, 0, 240, 320);
                        if (!isTopDownLevel()) {
                            // These two HUD buttons are drawn only while isTopDownLevel is false.
                            // Their pressed look follows the pointer over each 20x20 area.
                            if (isPointerInRect(210, 5, 20, 20)) {
                                playerSprite.action = 26;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 26, 0, 220, 15, 0, 0, 0);
                            } else {
                                playerSprite.action = 25;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 25, 0, 220, 15, 0, 0, 0);
                            }
                            if (isPointerInRect(180, 5, 20, 20)) {
                                playerSprite.action = 24;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 24, 0, 185, 22, 0, 0, 0);
                            } else {
                                playerSprite.action = 23;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 23, 0, 185, 22, 0, 0, 0);
                            }
                        }
                        int hpWidth;
                        // Health of 1 or less shows an empty bar. Example: health 50 of maxHealth
                        // 100 with offsets[battleRound] 80 fills 40 px, and the remaining 40 px
                        // are drawn in the dark colour.
                        if ((hpWidth = (Entity.player.health <= 1 ? 0 : Entity.player.health) * IntOffsets.offsets[battleRound] / GameState.maxHealth) <= 0) {
                            hpWidth = 0;
                        }
                        // Health bar blinks white while the hit counter is odd
                        if (anchorH > 0 && (anchorH & 1) != 0 && hpWidth > 0) {
                            fillTranslucentRect(graphics, 19, 314, hpWidth, 8, 16777215, 70);
                        } else {
                            graphics.setColor(15745862);
                            graphics.fillRect(19, 314, hpWidth, 8);
                        }
                        graphics.setColor(5777201);
                        graphics.fillRect(hpWidth + 19, 314, IntOffsets.offsets[battleRound] - hpWidth, 8);
                        if (anchorH > 0) {
                            anchorH--;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        // At -1 the portrait plays its hit animation, one below the normal one,
                        // once; the top-down level has its own portrait actions from 29.
                        if (anchorH == -1) {
                            playerSprite.action = 5 + (battleRound << 1) - 1;
                            playerSprite.animation.drawAnimFrame(graphics, playerSprite.action, playerSprite.frameIndex, 40, 320, 0, 0, 0);
                            if (playerSprite.isAnimationFinished()) {
                                anchorH = 0;
                            }
                        } else if (isTopDownLevel()) {
                            playerSprite.action = 29 + (battleRound << 1);
                            ((Entity) playerSprite).animation.drawAnimFrame(graphics, 29 + (battleRound << 1), playerSprite.frameIndex, 40, 320, 0, 0, 0);
                        } else {
                            playerSprite.action = 5 + (battleRound << 1);
                            ((Entity) playerSprite).animation.drawAnimFrame(graphics, 5 + (battleRound << 1), playerSprite.frameIndex, 40, 320, 0, 0, 0);
                        }
                        playerSprite.updateAnimation();
                    }
                    if ((clipFlags & 0xf000000) != 0) {
                        int healthWidth;
                        // The enemy bar is 90 px wide. At health 30 of frames[8] = 60 it is 45
                        // px.
                        if ((healthWidth = Entity.activeBoss.health * 90 / Entity.activeBoss.frames[8]) <= 0) {
                            healthWidth = 0;
                        }
                        graphics.setColor(1613039);
                        graphics.fillRect(75, 12, healthWidth, 11);
                        graphics.setColor(5777201);
                        graphics.fillRect(healthWidth + 75, 12, 90 - healthWidth, 11);
                        playerSprite.setAnimId(12);
                        ((Entity) playerSprite).animation.drawAnimFrame(graphics, 12, playerSprite.frameIndex, 120, 23, 0, 0, 0);
                        playerSprite.updateAnimation();
                    }
                    if ((clipFlags & 0x80000) != 0) {
                        Graphics scoreGraphics = graphics;
                        int scoreX = 297;
                        int scoreY = 72;
                        Graphics g = scoreGraphics;
                        // Digits use sprite frames 3 to 12, so only 0 to 999 fit; 1234 would ask
                        // for frame 15 as its hundreds.
                        int hundreds = pendingCount / 100;
                        int tens = (pendingCount - hundreds * 100) / 10;
                        int ones = pendingCount % 10;
                        ((Entity) playerSprite).animation.drawFrame(g, hundreds + 3, 72, 297, 0);
                        int hundredsHeight = ((Entity) playerSprite).animation.getFrameWidth(hundreds + 3);
                        ((Entity) playerSprite).animation.drawFrame(g, tens + 3, hundredsHeight + 72, 297, 0);
                        ((Entity) playerSprite).animation.drawFrame(g, ones + 3, hundredsHeight + 72 + ((Entity) playerSprite).animation.getFrameWidth(tens + 3), 297, 0);
                        Graphics timeGraphics = graphics;
                        // frames[20] is shown as two digits after the icon in animation 13, so
                        // only values 0–99 fit.
                        int tensDigit = Entity.player.frames[20] / 10;
                        int onesDigit = Entity.player.frames[20] % 10;
                        ((Entity) playerSprite).animation.drawAnimFrame(timeGraphics, 13, 0, 190, 315, 0, 0, 0);
                        ((Entity) playerSprite).animation.drawFrame(timeGraphics, tensDigit + 3, 216, 315, 0);
                        int onesHeight = ((Entity) playerSprite).animation.getFrameWidth(tensDigit + 3);
                        ((Entity) playerSprite).animation.drawFrame(timeGraphics, onesDigit + 3, onesHeight + 216, 315, 0);
                    }
                    if ((clipFlags & 0xf0) != 0) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 50);
                        graphics.fillRect(0, 270, 240, 50);
                        // The speaker's portrait is frame 91 plus headerPanel.action.
                        headerPanel.animation.drawFrame(graphics, headerPanel.action + 91, 0, 320, 0);
                        ((Entity) headerPanel).animation.drawFrame(graphics, 94, 240, 315, 0);
                        // Dialog text is typed out from the header panel's frames[6] text id.
                        drawTypewriterText(getText(headerPanel.frames[6]), 65, 275, 125, 130, 50);
                        // A tap on the text box acts as -5 to advance the text.
                        if (isReleaseInRect(60, 270, 180, 50)) {
                            GloftMUM3.mainScreen.keyPressed(-5);
                            GloftMUM3.mainScreen.keyReleased(-5);
                            needsRedraw = true;
                        }
                        // Once the page is full (anchorW 0) or the text is done, an arrow animates
                        // at the corner: action 0 means more to read and 4 means done.
                        if (anchorY >= counterY || anchorW == 0) {
                            if (anchorW == 0) {
                                background2.setAnimId(0);
                            } else {
                                background2.setAnimId(4);
                            }
                            background2.animation.drawAnimFrame(graphics, background2.action, background2.frameIndex, 225, 320, 0, 0, 0);
                            background2.updateAnimation();
                        }
                    }
                    if ((clipFlags & 0xf00000) != 0) {
                        int barHeight;
                        // frames[35] maps 0–200 onto a 90 px gauge, with any non-zero value at
                        // least 1 px tall. At 100 the gauge is 45 px, drawn upward from y 144 as a
                        // 43 px rectangle.
                        if ((barHeight = Entity.player.frames[35] * 90 / 200) == 0 && Entity.player.frames[35] >= 1) {
                            barHeight = 1;
                        }
                        graphics.setColor(1613039);
                        graphics.fillRect(225, 144 - barHeight + 2, 8, barHeight - 2);
                        ((Entity) playerSprite).animation.drawFrame(graphics, 0, 225, 50, 0);
                        graphics.setClip(0, 0, 240, 320);
                        if (Entity.player.frames[35] > 200) {
                            clipFlags &= ~0xf00000;
                        }
                    }
                    if ((clipFlags & 0xf00) != 0) {
                        ((Entity) playerSprite).animation.drawAnimFrame(graphics, 27, frameCounter % ((Entity) playerSprite).animation.getFrameCount(27), 210, 115, 0, 0, 0);
                        ((Entity) playerSprite).animation.drawAnimFrame(graphics, 28, frameCounter % ((Entity) playerSprite).animation.getFrameCount(28), 210, 115 + 150 * (100 - GameState.timer) / 100, 0, 0, 0);
                    }
                    // Letterbox bars: static, closing or opening
                    switch (bonusCounter) {
                        // Modes 1 and 4 hold the bars at comboCount. Modes 2 and 5 open them one
                        // pixel per frame and then switch off, and modes 3 and 6 close them up to
                        // comboCount and then hold as mode 1. Script event 4 picks the mode.
                        case 1:
                        case 4:
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.fillRect(0, 0, 240, comboCount);
                            graphics.fillRect(0, 320 - comboCount, 240, comboCount);
                            break;
                        case 2:
                        case 5:
                            if (fadeStep > 0) {
                                fadeStep--;
                            } else {
                                bonusCounter = 0;
                            }
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.fillRect(0, 0, 240, fadeStep);
                            graphics.fillRect(0, 320 - fadeStep, 240, fadeStep);
                            break;
                        case 3:
                        case 6:
                            if (fadeStep < comboCount) {
                                fadeStep++;
                            } else {
                                bonusCounter = 1;
                            }
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.fillRect(0, 0, 240, fadeStep);
                            graphics.fillRect(0, 320 - fadeStep, 240, fadeStep);
                            break;
                        default:
                            break;
                    }
                }
                if (screenState == 8) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // The box grows 25 per frame, reaching 120 on the fifth, and then text 1081
                    // appears.
                    if ((hideTicks += 25) > 120) {
                        hideTicks = 120;
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(120 - hideTicks, 160 - hideTicks * 320 / 240, hideTicks << 1, (hideTicks << 1) * 320 / 240);
                    if (hideTicks >= 120) {
                        textRenderer.drawWrapped(graphics, getText(1081), 120, 160, 240, 17);
                    }
                }
                if (screenState == 5) {
                    // The two HUD buttons at the top right send '0' and '*'.
                    if (isPointerInside(210, 5, 20, 20)) {
                        GloftMUM3.mainScreen.keyPressed(48);
                        GloftMUM3.mainScreen.keyReleased(48);
                    } else if (isPointerInside(180, 5, 20, 20)) {
                        GloftMUM3.mainScreen.keyPressed(42);
                        GloftMUM3.mainScreen.keyReleased(42);
                    }
                    // Directional touch zones around the player's screen position
                    if (isPointerInside(GameState.screenX - 35, GameState.screenY - 70, 70, 70)) {
                        GloftMUM3.mainScreen.keyPressed(-5);
                        GloftMUM3.mainScreen.keyReleased(-5);
                    }
                    if (isPointerInRectCorners(GameState.screenX - 35, 26, GameState.screenX + 35, GameState.screenY - 70) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(-1);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(-1);
                    }
                    if (isPointerInRect(GameState.screenX - 35, GameState.screenY, 70, 80) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(-2);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(-2);
                    }
                    if (isPointerInRectCorners(0, GameState.screenY - 70, GameState.screenX - 35, GameState.screenY) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(-3);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(-3);
                    }
                    if (isPointerInRectCorners(GameState.screenX + 35, GameState.screenY - 70, 240, GameState.screenY) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(-4);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(-4);
                    }
                    if (isPointerInRectCorners(0, GameState.screenY - 155, GameState.screenX - 35, GameState.screenY - 70) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(49);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(49);
                    }
                    if (isPointerInRectCorners(GameState.screenX + 35, 30, 240, GameState.screenY - 70) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(51);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(51);
                    }
                    if (isPointerInRectCorners(0, GameState.screenY, GameState.screenX - 35, GameState.screenY + 80) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(55);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(55);
                    }
                    if (isPointerInRectCorners(GameState.screenX + 35, GameState.screenY, 240, GameState.screenY + 80) && !flagC) {
                        GloftMUM3.mainScreen.keyPressed(57);
                    } else if (flagC) {
                        GloftMUM3.mainScreen.keyReleased(57);
                    }
                    // Touch ring: grows while pressed, shrinks after release
                    if (pointerX != -1 && pointerY != -1) {
                        // The ring grows by 2 per frame up to 21 while dragging, then shrinks by 2
                        // per frame after release until it drops below 16.
                        if (dragging && !flagC) {
                            graphics.setColor(5100522);
                            graphics.drawArc(pointerX - cursorLimit / 2, pointerY - cursorLimit / 2, cursorLimit, cursorLimit, 0, 360);
                            graphics.drawArc(pointerX - (cursorLimit - 1) / 2, pointerY - (cursorLimit - 1) / 2, cursorLimit - 1, cursorLimit - 1, 0, 360);
                            graphics.drawArc(pointerX - (cursorLimit - 2) / 2, pointerY - (cursorLimit - 2) / 2, cursorLimit - 2, cursorLimit - 2, 0, 360);
                            graphics.drawArc(pointerX - (cursorLimit - 3) / 2, pointerY - (cursorLimit - 3) / 2, cursorLimit - 3, cursorLimit - 3, 0, 360);
                            if (cursorLimit < 21) {
                                cursorLimit += 2;
                            }
                            break;
                        }
                        if (cursorLimit >= 16) {
                            graphics.setColor(5100522);
                            graphics.drawArc(pointerX - cursorLimit / 2, pointerY - cursorLimit / 2, cursorLimit, cursorLimit, 0, 360);
                            graphics.drawArc(pointerX - (cursorLimit - 1) / 2, pointerY - (cursorLimit - 1) / 2, cursorLimit - 1, cursorLimit - 1, 0, 360);
                            graphics.drawArc(pointerX - (cursorLimit - 2) / 2, pointerY - (cursorLimit - 2) / 2, cursorLimit - 2, cursorLimit - 2, 0, 360);
                            graphics.drawArc(pointerX - (cursorLimit - 3) / 2, pointerY - (cursorLimit - 3) / 2, cursorLimit - 3, cursorLimit - 3, 0, 360);
                            cursorLimit -= 2;
                        }
                    }
                }
                break;
            case 6:
                {
                    hudY = oscillate(hudY, 55, 20);
                    // The list is centred on y 160, with rows 21 px apart: 8 items start at 160 -
                    // 7 * 18 / 2 = 97.
                    int startY = 160 - (activeKeyMap.length - 1) * 18 / 2;
                    for (int index = 0; index < activeKeyMap.length; index++) {
                        if (isPointerInside(0, startY + index * 21 - 9, 240, 18)) {
                            cursor = index;
                            needsRedraw = true;
                        }
                        if (isReleaseInRect(0, startY + index * 21 - 9, 240, 18)) {
                            GloftMUM3.mainScreen.keyPressed(-6);
                            GloftMUM3.mainScreen.keyReleased(-6);
                            cursor = index;
                            needsRedraw = true;
                        }
                    }
                    // Everything is redrawn only on request; otherwise only the cursor row is
                    // repainted with the pulsing alpha in hudY.
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground2();
                        for (int index = 0; index < activeKeyMap.length; index++) {
                            textRenderer.setPalette(0);
                            if (activeKeyMap[index] == 1027 || activeKeyMap[index] == 1085 || activeKeyMap[index] == 1086) {
                                lastOptionIndex = index;
                            }
                            drawButton(graphics, 0, startY - 12 + index * 21, 240, 20, false);
                            if (index == cursor) {
                                drawButton(graphics, 0, startY - 12 + index * 21, 240, 20, true);
                            } else if (activeKeyMap[index] == 1027 && !flagA) {
                                drawHighlightedText(graphics, getText(activeKeyMap[index]), 120, startY + 21 * index, 3);
                            } else {
                                textRenderer.drawString(graphics, getText(activeKeyMap[index]), 120, startY + 21 * index, 3);
                            }
                        }
                        needsRedraw = false;
                    }
                    graphics.setClip(0, startY + 21 * cursor - 9, 240, 18);
                    fillTranslucentRect(graphics, 0, startY + 21 * cursor - 9, 240, 18, 16411947, hudY);
                    // On the cursor row the link items are drawn without their first two
                    // characters; until flagA is set they use the scrolling highlight style.
                    if (activeKeyMap[cursor] != 1027 && activeKeyMap[cursor] != 1085 && activeKeyMap[cursor] != 1086 || flagA) {
                        if (activeKeyMap[cursor] != 1027 && activeKeyMap[cursor] != 1085 && activeKeyMap[cursor] != 1086) {
                            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]), 120, startY + 21 * cursor, 3);
                        } else {
                            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]).substring(2), 120, startY + 21 * cursor, 3);
                        }
                    } else {
                        drawHighlightedText(graphics, getText(activeKeyMap[cursor]).substring(2), 120, startY + 21 * cursor, 3);
                    }
                    // Until flagA is set, a blinking marker (animation 16) sits at the right end
                    // of the link item's row.
                    if (!flagA && lastOptionIndex > 0) {
                        if (cursor != lastOptionIndex) {
                            graphics.setClip(210, startY + 21 * lastOptionIndex - 9, 30, 19);
                            drawBackground2();
                            drawButton(graphics, 210, startY - 2 + 21 * lastOptionIndex - 9, 30, 19, false);
                            fillTranslucentRect(graphics, 0, startY + 21 * lastOptionIndex - 9, 240, 18, 0, 20);
                        } else {
                            graphics.setClip(210, startY + 21 * lastOptionIndex - 9, 30, 19);
                            drawBackground2();
                            drawButton(graphics, 210, startY - 2 + 21 * lastOptionIndex - 9, 30, 19, true);
                            fillTranslucentRect(graphics, 0, startY + 21 * lastOptionIndex - 9, 240, 18, 0, 20);
                        }
                        if (frameCounter % 10 < 5) {
                            ((Entity) playerSprite).animation.drawAnimFrame(graphics, 16, 0, 238, startY + 21 * lastOptionIndex + 5, 0, 0, 0);
                        }
                    }
                    break;
                }
            case 9:
                switch (boardStage) {
                    case 0:
                        drawTimerBar();
                        drawBoard();
                        drawCells(false);
                        drawHint();
                        break;
                    case 1:
                        {
                            drawTimerBar();
                            drawBoard();
                            drawCells(false);
                            // When the selector moves, the cell it left is redrawn without it.
                            if (cursorColOld != cursorCol2 || cursorRowOld != cursorRow) {
                                redrawCell(cursorRowOld, cursorColOld);
                                cursorColOld = cursorCol2;
                                cursorRowOld = cursorRow;
                            }
                            redrawCell(cursorRow, cursorCol2);
                            int curRow = cursorRow;
                            int curCol = cursorCol2;
                            drawObject(graphics, buttonB, 24, boardOffsetX + curCol * 26, boardOffsetY + curRow * 26);
                            buttonB.updateAnimation();
                            break;
                        }
                    case 2:
                        drawTimerBar();
                        drawBoard();
                        drawCells(false);
                        needsRedraw = false;
                        break;
                    case 3:
                        {
                            if (needsRedraw) {
                                drawTimerBar();
                                drawBoard();
                                needsRedraw = false;
                            }
                            if (puzzleSolved) {
                                // A solved board first plays the start marker's animation 51 once.
                                if (!finished) {
                                    drawObject(graphics, aniObject, 51, boardOffsetX + 79, boardOffsetY + 20);
                                    aniObject.updateAnimation();
                                    int doneFlag;
                                    if (aniObject.isAnimationFinished()) {
                                        finished = true;
                                        doneFlag = 1;
                                    } else {
                                        doneFlag = 0;
                                    }
                                    if (doneFlag == 0) {
                                        break;
                                    }
                                }
                                int doneFlag;
                                spriteLoop: {
                                    if (animating2) {
                                        // Each time the animated cell finishes, moveCursor steps
                                        // the trace one cell. When it cannot, the end marker plays
                                        // animation 53 and the board moves on to stage 4.
                                        if (!moveCursor()) {
                                            doneFlag = 1;
                                            break spriteLoop;
                                        }
                                        markerIndex = computeTileType(cursorCol, cursorRowSel, cellValue);
                                        animating2 = false;
                                    }
                                    drawObject(graphics, buttonA, keyToBitOffset(byteBufferB[cursorRowSel * boardWidth + cursorCol]) + markerIndex, boardOffsetX + cursorCol * 26, boardOffsetY + cursorRowSel * 26);
                                    buttonA.updateAnimation();
                                    if (buttonA.isAnimationFinished()) {
                                        animating2 = true;
                                        buttonA.setAnimId(0);
                                    }
                                    doneFlag = 0;
                                }
                                if (doneFlag != 0) {
                                    drawObject(graphics, bottomPanel, 53, boardOffsetX + boardWidth * 26 - 77, boardOffsetY + boardHeight * 26 - 84);
                                    bottomPanel.updateAnimation();
                                    if (bottomPanel.isAnimationFinished()) {
                                        setBoardStage(4);
                                        finished = false;
                                    }
                                }
                                break;
                            }
                            // Rising water wave with foam bubbles
                            int wave = cos(releaseIndex) * 6 >> 8;
                            graphics.setClip(0, 0, 240, 320);
                            if (!flagAlive) {
                                releaseIndex += 5;
                                hoverIndex = pressIndex;
                                for (int col = 0; col < 240; col++) {
                                    if (col % 5 == 0) {
                                        int offsetY = sin(hoverIndex) * wave >> 8;
                                        fillRectColor(col, dragIndex + offsetY, 5, 320 - (dragIndex + offsetY), 4554741);
                                        int topY = dragIndex + offsetY;
                                        int topY2 = dragIndex + offsetY;
                                        int white = 16777215;
                                        int lineY2 = topY2;
                                        int lineX2 = col + 5;
                                        int lineY1 = topY;
                                        int lineX1 = col;
                                        graphics.setColor(white);
                                        graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                                        if ((hoverIndex += 2) > 180) {
                                            wave = cos(++releaseIndex) * 5 + 1 >> 8;
                                            hoverIndex %= 180;
                                        }
                                        int bolts = randomRange(1, 5);
                                        for (int bolt = 0; bolt < bolts; bolt++) {
                                            int boltSize = randomRange(4, 8);
                                            drawArcOutline(randomRange(col - boltSize, col + 5 - boltSize), dragIndex + offsetY + bolt * 3, boltSize, boltSize, 0, 360, 16777215);
                                        }
                                    }
                                }
                                pressIndex = (pressIndex += 10) % 256;
                                if ((dragIndex -= 10) < 0) {
                                    flagAlive = true;
                                }
                            } else {
                                fillRectColor(0, 0, 240, 320, 4554741);
                            }
                            // A new bubble every 1.3 to 2 s.
                            if ((int) System.currentTimeMillis() - eventTimeStamp > anchorIndex) {
                                anchorIndex = randomRange(13, 20) * 100;
                                eventTimeStamp = (int) System.currentTimeMillis();
                                spawnParticle();
                            }
                            updateParticles();
                            if (flagAlive) {
                                setBoardStage(4);
                            }
                            break;
                        }
                    case 4:
                        drawTimerBar();
                        drawBoard();
                        // A story puzzle shows 2011 for a win or 2012 for a loss; the challenge
                        // moves on by itself.
                        if (!bossMode) {
                            if (puzzleSolved) {
                                messageId = 2011;
                            } else {
                                messageId = 2012;
                            }
                            drawHint();
                        }
                        break;
                    case 6:
                        drawTimerBar();
                        drawBoard();
                        drawMessageBox(getText(2014));
                        break;
                    case 7:
                        drawTimerBar();
                        drawBoard();
                        drawMessageBox(getText(2013));
                        break;
                    case 8:
                        drawTimerBar();
                        drawBoard();
                        // Seconds are shown as mm:ss, so 125 becomes 02:05.
                        drawMessageBox(new StringBuffer().append(getText(2015)).append("\n").append(elapsedSeconds / 60 < 10 ? "0" : "")
                                .append(elapsedSeconds / 60).append(":").append(elapsedSeconds % 60 < 10 ? "0" : "").append(elapsedSeconds % 60).toString());
                        break;
                    default:
                        break;
                }
                break;
            case 11:
            case 18:
                {
                    hudY = oscillate(hudY, 55, 20);
                    int startY = 160 - (pauseMenuItems.length - 1) * 18 / 2;
                    for (int index = 0; index < pauseMenuItems.length; index++) {
                        if (isPointerInside(0, startY + index * 21 - 9, 240, 18)) {
                            cursor = index;
                            needsRedraw = true;
                        }
                        if (isReleaseInRect(0, startY + index * 21 - 9, 240, 18)) {
                            GloftMUM3.mainScreen.keyPressed(-6);
                            GloftMUM3.mainScreen.keyReleased(-6);
                            cursor = index;
                            needsRedraw = true;
                        }
                    }
                    // Unlike the other screens this one redraws fully every frame, over
                    // drawScreen's backdrop.
                    graphics.clipRect(0, 0, 240, 320);
                    drawScreen();
                    for (int index = 0; index < pauseMenuItems.length; index++) {
                        if (index == cursor) {
                            drawButton(graphics, 0, startY - 2 + index * 21 - 9, 240, 20, true);
                        } else {
                            drawButton(graphics, 0, startY - 10 + index * 21, 240, 20, false);
                        }
                        textRenderer.drawString(graphics, getText(pauseMenuItems[index]), 120, startY + 21 * index, 3);
                    }
                    break;
                }
            case 12:
                // Level rows sit 20 px apart from y 64; the selected label scrolls when it is too
                // wide.
                for (int index = 0; index < listLength; index++) {
                    if (isPointerInside(0, 64 + index * 20 - 9, 240, 18)) {
                        cursor = index;
                        needsRedraw = true;
                    }
                    if (isReleaseInRect(0, 64 + index * 20 - 9, 240, 18)) {
                        GloftMUM3.mainScreen.keyPressed(-6);
                        GloftMUM3.mainScreen.keyReleased(-6);
                        cursor = index;
                        needsRedraw = true;
                    }
                }
                hudY = oscillate(hudY, 55, 20);
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground2();
                    for (int index = 0; index < listLength; index++) {
                        graphics.setClip(0, 0, 240, 320);
                        if (index == cursor) {
                            fillTranslucentRect(graphics, 0, 64 + index * 20 - 9, 240, 18, 16411947, hudY);
                        } else {
                            fillTranslucentRect(graphics, 0, 64 + index * 20 - 9, 240, 18, 0, 20);
                        }
                        graphics.setClip(24, 0, 192, 320);
                        textRenderer.setPalette(0);
                        textRenderer.drawString(graphics, getText(activeKeyMap[index]), 24, 64 + index * 20, 6);
                    }
                    needsRedraw = false;
                }
                graphics.setClip(0, 64 + 20 * cursor - 9, 240, 18);
                drawBackground2();
                fillTranslucentRect(graphics, 0, 64 + 20 * cursor - 9, 240, 18, 16411947, hudY);
                drawHighlightedText(graphics, getText(activeKeyMap[cursor]), 24, 64 + 20 * cursor, 6);
                break;
            case 13:
                drawTicker();
                break;
            case 14:
                drawTwoChoiceMenu();
                break;
            case 15:
                drawTimerPanel();
                break;
            case 16:
                drawSelectableList();
                break;
            case 17:
                drawMenuWithHighlight();
                break;
            case 19:
                if (needsRedraw) {
                    drawBackground2();
                    textRenderer.setPalette(0);
                    textRenderer.drawString(graphics, getText(1079), 120, 137, 33);
                }
                break;
            case 20:
                drawListScreen();
                break;
            case 21:
                drawMenuPrompt();
                break;
            case 22:
                drawPrompt();
                break;
            case 23:
                drawClearScreen();
                break;
            case 24:
            case 98:
                try {
                    PopupScreen.draw(graphics);
                    break;
                } catch (Exception ex) {
                    Exception copy = ex;
                    ex.printStackTrace();
                    break;
                }
            case 25:
                drawLoadingScreen();
                break;
            case 26:
                drawDialog();
                break;
            case 27:
                drawPendingMessage();
                break;
            default:
                break;
        }
        // The loading screen has no soft keys.
        if (screenState != 1) {
            drawOverlay();
        }
        // The cheat check runs once per paint, after any '#' release.
        handleDebugToggles();
        running = false;
        // The touch release has now been seen by this paint and is dropped.
        clearRelease();
        graphics = null;
        // The doubled frame fills 480x640 and the pad image goes right below it at y 642, which
        // halves to the pad rows tested above at y 320 and lower.
        drawScaled(palette, bufferGraphics);
        try {
            bufferGraphics.setClip(0, 642, 480, 800);
            bufferGraphics.drawImage(spriteSheet, 0, 642, 0);
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception in paint").append(ex).toString());
            return;
        }
    }

    // Copies the 240x320 back buffer into a 480x640 pixel array, doubling every pixel.
    private static void drawScaled(int[] pixels, Graphics graphics) {
        bufferImage.getRGB(pixels, 0, 240, 0, 0, 240, 320);

        // outputIndex starts one output row (480) ahead, so each source pixel lands at y * 960 +
        // 2x and its three neighbours. After each row dstIndex skips past the duplicate row.
        int srcIndex = 0;
        int dstIndex = 0;
        int outputIndex = 480;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                int pixel = pixels[srcIndex++];
                scaledPixels[dstIndex++] = pixel;
                scaledPixels[dstIndex++] = pixel;
                scaledPixels[outputIndex++] = pixel;
                scaledPixels[outputIndex++] = pixel;
            }
            dstIndex = outputIndex;
            outputIndex += 480;
        }

        graphics.drawRGB(scaledPixels, 0, 480, 0, 0, 480, 640, true);
    }

    /**
     * The x argument is not used; every fill starts at column 0.
     */
    private static void fillRect(int color, int ignoredX, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(0, y, width, height);
    }

    /**
     * Returns a value from min to max inclusive; randomRange(13, 20) gives 13 to 20, and equal
     * bounds return that value.
     */
    public static final int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        return min + value % (max - min + 1);
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Sine of an angle in degrees, scaled so that 1.0 is 256. sin(30) gives 116 + 3 * 34 / 9 =
     * 127, and sin(200) gives -87.
     */
    public static final int sin(int angle) {
        int index = angle % 360;
        if (index < 0) {
            index += 360;
        }

        if (index <= 90) {
            return lookupSine(index);
        }
        if (index <= 180) {
            return lookupSine(180 - index);
        }
        if (index <= 270) {
            return -lookupSine(index - 180);
        }
        return -lookupSine(360 - index);
    }

    public static final int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Takes angles in 256 steps per turn: 64 is 90 degrees.
     */
    public static final int cos256(int angle) {
        return cos(360 * angle / 256);
    }

    public static final int sin256(int angle) {
        return sin(360 * angle / 256);
    }

    // Linear interpolation in a sine table sampled every 9 degrees.
    private static int lookupSine(int angle) {
        if (angle == 90) {
            return sineTable[10];
        }

        int tableIndex = angle / 9;
        int remainder = angle % 9;
        int delta = sineTable[tableIndex + 1] - sineTable[tableIndex];
        return sineTable[tableIndex] + remainder * delta / 9;
    }

    /**
     * Floor of log2 by halving the search range. 0x4000 goes 256 → 8, 4096 → 12, 16384 → 14 and
     * stays 14; 0 gives 0. It turns a single key bit into an index from 0 to 21.
     */
    public static int log2(int value) {
        int result;
        int threshold;
        if (value < 65536) {
            result = 0;
            threshold = 256;
        } else {
            result = 16;
            threshold = 16777216;
        }

        if (value >= threshold) {
            result += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }

        if (value >= threshold) {
            result += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }

        if (value >= threshold) {
            result += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }

        if (value >= threshold) {
            result++;
        }

        return result;
    }

    /**
     * Little-endian, unlike DataInputStream's own readShort and readInt.
     */
    public static int readUnsignedShort(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static short readShort(DataInputStream stream) {
        try {
            return (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static int readInt2(DataInputStream stream) {
        try {
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static byte[] readBytes(DataInputStream stream, int count) {
        byte[] data = new byte[count];
        try {
            stream.read(data);
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * A string bank is a little-endian count followed by that many readUTF strings, so the stream
     * goes on right after the last one.
     */
    private static String[] readStringArray(DataInputStream stream) throws java.io.IOException {
        // The count is a little-endian unsigned short.
        String[] texts = new String[readUnsignedShort(stream)];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = stream.readUTF();
        }
        return texts;
    }

    /**
     * The main bank from "/cm" holds the ids from 1000 on, one entry per id.
     */
    private static void initTexts() {
        textOffset = 1000;
        textCount = loadedTexts.length;
    }

    /**
     * Ids below 1000 come from the level's bank, 1000 and up from the main bank and 2000 and up
     * from the puzzle's bank. An id that no loaded bank holds gives an empty string.
     */
    private static String getText(int id) {
        String[] bank = labels2;
        int count = bank == null ? 0 : bank.length;
        if (id >= 2000) {
            bank = messages;
            count = bank == null ? 0 : bank.length;
            id -= 2000;
        } else if (id >= textOffset) {
            bank = loadedTexts;
            count = textCount;
            id -= textOffset;
        }
        return id >= 0 && id < count ? bank[id] : "";
    }

    /**
     * The level and puzzle banks go when the menu comes back; the main bank stays.
     */
    private static void releaseTextBanks() {
        labels2 = null;
        messages = null;
    }

    /**
     * Checked exceptions are wrapped with only their text, so the original stack trace is lost.
     */
    private static RuntimeException rethrowUnchecked(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        return new RuntimeException(throwable.toString());
    }

    /**
     * Distance without a square root: the longer side plus 3/8 of the shorter, within about 7%.
     * (30, 40) gives 51. No product is formed, so 8.8 coordinates do not overflow.
     */
    static int approxHypot(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + dy * 3 / 8 : dy + dx * 3 / 8;
    }

    /**
     * The high byte is not masked, so the result is signed: bytes 0xFE 0xFF give -2. Script
     * velocities use it.
     */
    private static int readLeShortAt(byte[] data, int offset) {
        return (data[offset++] & 0xff) | (data[offset] << 8);
    }

    private static int readUnsignedShortAt(byte[] data, int offset) {
        return (data[offset++] & 0xff) | ((data[offset] & 0xff) << 8);
    }

    private static int readIntAt(byte[] data, int offset) {
        return (data[offset++] & 0xff)
                + ((data[offset++] & 0xff) << 8)
                + ((data[offset++] & 0xff) << 16)
                + ((data[offset] & 0xff) << 24);
    }

    /**
     * Blocked keys are ignored. Otherwise the bit goes into heldKeys, and any pending release of
     * the same key is cancelled so a quick re-press is not lost. The gap since the previous press
     * of that bit is stored for isQuickTap.
     */
    protected final void keyPressed(int keyCode) {
        int keyBit = keyToBit(keyCode);
        if (keyBlockTime > 0 && (keyBlockMask & keyBit) != 0) {
            return;
        }
        heldKeys |= keyBit;
        delayedReleasedKeys &= ~keyBit;
        // A release of this key earlier in the same frame no longer stands either.
        releasedKeys &= ~keyBit;
        int index = log2(keyBit);
        long now = System.currentTimeMillis();
        keyPressInterval[index] = now - lastKeyPressTime[index];
        lastKeyPressTime[index] = now;
    }

    /**
     * Every release, blocked or not, is logged for the cheat code, and '#' marks the code as
     * ready. A key not yet seen by a frame has its release deferred through releasedKeys, so the
     * press still counts once.
     */
    protected final void keyReleased(int keyCode) {
        keyHistory[keyHistoryIndex] = keyCode - 48;
        if (keyCode == 35) {
            codeDirty = true;
        }
        keyHistoryIndex++;
        if (keyHistoryIndex >= keyHistory.length) {
            keyHistoryIndex = 0;
        }

        int keyBit = keyToBit(keyCode);
        if (keyBlockTime > 0 && (keyBlockMask & keyBit) != 0) {
            return;
        }
        if ((keyBit & handledKeys) == 0) {
            releasedKeys |= keyBit;
        } else {
            heldKeys &= ~keyBit;
        }
    }

    /**
     * Blocked keys vanish from every mask at once and are ignored for duration frames.
     */
    public static void setKeyBlock(int mask, int duration) {
        keyBlockMask = mask;
        keyBlockTime = duration;
        int unblockMask = ~keyBlockMask;
        heldKeys &= unblockMask;
        handledKeys &= unblockMask;
        pressedKeys &= unblockMask;
        latchedKeys &= unblockMask;
        delayedReleasedKeys &= unblockMask;
        releasedKeys &= unblockMask;
    }

    public static boolean isKeyHeld(int keyBit) {
        return (heldKeys & keyBit) != 0;
    }

    public static boolean isKeyPressed(int keyBit) {
        return (pressedKeys & keyBit) != 0;
    }

    /**
     * True while held or on the frame it went down.
     */
    public static boolean isKeyActive(int keyBit) {
        return ((heldKeys | pressedKeys) & keyBit) != 0;
    }

    public static boolean isKeyLatched(int keyBit) {
        return (latchedKeys & keyBit) != 0;
    }

    /**
     * Looks at the lowest bit of keyBits that was pressed this frame. The tap counts as quick when
     * it came within 500 ms of the previous press of that key.
     */
    public static boolean isQuickTap(int keyBits) {
        for (int bitIndex = 0; bitIndex < 22; bitIndex++) {
            int keyBit = 1 << bitIndex;
            if ((keyBits & keyBit) != 0 && isKeyPressed(keyBit)) {
                return keyPressInterval[bitIndex] < 500L;
            }
        }
        return false;
    }

    public static void clearKeys() {
        heldKeys = 0;
        handledKeys = 0;
        pressedKeys = 0;
        latchedKeys = 0;
        delayedReleasedKeys = 0;
        releasedKeys = 0;
    }

    // Maps a device key code to its bit in the key masks.
    private static int keyToBit(int keyCode) {
        switch (keyCode) {
            case -7: return 0x10000;
            case -6: return 0x08000;
            case -5: return 0x04000;
            case -4: return 0x02000;
            case -3: return 0x01000;
            case -2: return 0x00800;
            case -1: return 0x00400;
            case 35: return 0x80000;
            case 42: return 0x40000;
            case 48: return 0x00001;
            case 49: return 0x00002;
            case 50: return 0x00004;
            case 51: return 0x00008;
            case 52: return 0x00010;
            case 53: return 0x00020;
            case 54: return 0x00040;
            case 55: return 0x00080;
            case 56: return 0x00100;
            case 57: return 0x00200;
            default: return 0;
        }
    }

    /**
     * The digits released before a '#' form a code, and one of codeStrings flips
     * GameFlags.debugMode. The typed code is used up either way.
     */
    private static void handleDebugToggles() {
        if (!codeDirty) {
            return;
        }
        codeDirty = false;
        pendingCode = "";
        // keyHistory keeps every release as keyCode - 48, so digits are 0..9, and the '#' is the
        // newest entry.
        for (int n = 2; n <= keyHistory.length; n++) {
            // The newest entry is the '#' itself, so the scan starts one earlier and walks back
            // while entries are digits. Releasing 1, 2 and # builds "12".
            int digit = keyHistory[(keyHistoryIndex - n + keyHistory.length) % keyHistory.length];
            if (digit < 0 || digit > 9) {
                break;
            }
            pendingCode = digit + pendingCode;
        }
        for (int i = 0; i < codeStrings.length; i++) {
            if (codeStrings[i].equals(pendingCode)) {
                GameFlags.debugMode = !GameFlags.debugMode;
            }
        }
    }

    private static void clearRelease() {
        if (flagC) {
            releaseX = -1;
            releaseY = -1;
            pressX = -1;
            flagC = false;
        }
    }

    /**
     * Touch coordinates are halved because the game image is shown at double size. A finger in the
     * bottom-left or bottom-right strip lights that soft key. The left key is 80 px wide when
     * labelled 1037 or 1014.
     */
    protected final void pointerPressed(int x, int y) {
        x /= 2;
        y /= 2;
        TouchHandler.onPress(x, y);
        pointerX = x;
        pointerY = y;
        if (highlightCol != 1037 && highlightCol != 1014) {
            if (pointerX > 2 && pointerY > 304 && pointerX < 52 && pointerY < 321) {
                leftSoftKeyTouched = true;
            } else if (pointerX > 183 && pointerY > 304 && pointerX < 233 && pointerY < 321) {
                rightSoftKeyTouched = true;
            }
        } else if (pointerX > 2 && pointerY > 304 && pointerX < 82 && pointerY < 321) {
            leftSoftKeyTouched = true;
        } else if (pointerX > 183 && pointerY > 304 && pointerX < 233 && pointerY < 321) {
            rightSoftKeyTouched = true;
        }
        if ((screenState == 5 || screenState == 9) && pointerX > 2 && pointerY > 2 && pointerX < 36 && pointerY < 36) {
            cornerButtonTouched = true;
        }
        dragging = true;
        pressX = x;
    }

    /**
     * Coordinates are halved as in pointerPressed. The release is kept for the next paint through
     * flagC, releaseX and releaseY.
     */
    protected final void pointerReleased(int x, int y) {
        x /= 2;
        y /= 2;
        TouchHandler.onRelease(x, y);
        rightSoftKeyTouched = false;
        leftSoftKeyTouched = false;
        cornerButtonTouched = false;
        // In screenState 9 the last pointer position is kept after release.
        if (screenState != 9) {
            pointerX = -1;
            pointerY = -1;
        }
        flagC = true;
        dragging = false;
        releaseX = x;
        releaseY = y;
    }

    protected final void pointerDragged(int x, int y) {
        x /= 2;
        y /= 2;
        TouchHandler.onDrag(x, y);
        pointerX = x;
        pointerY = y;
    }

    /**
     * Edges are exclusive: a pointer exactly on x or x + width is outside.
     */
    private static boolean isPointerInRect(int x, int y, int width, int height) {
        return pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height;
    }

    private static boolean isPointerInRectCorners(int x1, int y1, int x2, int y2) {
        return pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2;
    }

    private static boolean isPointerInside(int x, int y, int width, int height) {
        boolean inside = false;
        return inside | (pointerX > x && pointerX < x + width && pointerY > y && pointerY < y + height);
    }

    /**
     * Only counts during the paint that follows a release.
     */
    private static boolean isReleaseInRect(int x, int y, int width, int height) {
        boolean inside = false;
        if (flagC) {
            inside |= releaseX > x && releaseX < x + width && releaseY > y && releaseY < y + height;
        }
        return inside;
    }

    /**
     * -1 marks make the next drawDirtyCell for this slot redraw the whole 12x16 block.
     */
    private static void resetCell(int cell) {
        lastCellX[cell] = -1;
        lastCellY[cell] = -1;
        lastScrollX[cell] = -1;
        lastScrollY[cell] = -1;
        resetClip();
    }

    private static void resetClip() {
        clipLeft = 0;
        clipTop = 0;
        clipWidth = 240;
        clipHeight = 320;
    }

    // Draws a block of tiles into the wrapping 264x352 layer buffer.
    private static void drawCellRange(int layer, int startX, int startY, int endX, int endY) {
        // Layer 3 has no sprite; layers 0 to 2 are drawn, clipped to the layer's size.
        int maxX = endX;
        int maxY = endY;
        int minX = startX;
        int minY = startY;
        int layerIndex = layer;

        if (maxX > colorPalette[layerIndex]) {
            maxX = colorPalette[layerIndex];
        }
        if (maxY > glyphWidths[layerIndex]) {
            maxY = glyphWidths[layerIndex];
        }
        if (minX == maxX || minY == maxY) {
            return;
        }

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                int cell = x + y * colorPalette[layerIndex];
                // Tile (x, y) goes to (x * 22 % 264, y * 22 % 352), so tile 12 shares column 0
                // with tile 0. Each new tile overwrites the one that scrolled away.
                int drawX = x * 22 % 264;
                int drawY = y * 22 % 352;

                // Layer 0 also draws layer 1 into the same buffer unless iconX is 4.
                if (layerIndex == 0) {
                    drawTile(baseGraphics, cell, drawX, drawY, 0);
                    if (iconX != 4) {
                        drawTile(baseGraphics, cell, drawX, drawY, 1);
                    }
                } else {
                    drawTile(overlayGraphics, cell, drawX, drawY, layerIndex);
                }
            }
        }
    }

    // Redraws only the rows and columns of tiles uncovered since the last scroll position,
    // or the whole view when the jump is too large.
    private static void drawDirtyCell(int x, int y, int slot, int layer, int cellW, int cellH, int boxW, int boxH) {
        // Scroll positions arrive in pixels and are compared as tile indices.
        int cellX = x / 22;
        int cellY = y / 22;
        int oldCellX = lastScrollX[slot] / 22;
        int oldCellY = lastScrollY[slot] / 22;

        // Inside the same tile nothing new shows; only the pixel position is recorded.
        if (cellX == lastCellX[slot] && cellY == lastCellY[slot]) {
            lastScrollX[slot] = x;
            lastScrollY[slot] = y;
            return;
        }

        // The first call after resetCell skips the strips and redraws the whole block.
        if (lastCellX[slot] != -1 || lastCellY[slot] != -1) {
            int deltaX = cellX - oldCellX;
            int deltaY = cellY - oldCellY;
            if (deltaX > 0) {
                deltaX = cellX - oldCellX;
            } else {
                deltaX = -(cellX - oldCellX);
            }
            if (deltaX < 12) {
                if (deltaY > 0) {
                    deltaY = cellY - oldCellY;
                } else {
                    deltaY = -(cellY - oldCellY);
                }
                if (deltaY < 16) {
                    int rangeStartX = x >= lastScrollX[slot] ? oldCellX : cellX;
                    int rangeStartY = y >= lastScrollY[slot] ? oldCellY : cellY;
                    int rangeWidth = cellX + oldCellX - rangeStartX;
                    int rangeHeight = cellY + oldCellY - rangeStartY;
                    int topLeftX = lastScrollX[slot] < x ? rangeStartX + 12 : rangeStartX;
                    int bottomRightX = topLeftX - rangeStartX + rangeWidth;
                    if (topLeftX == bottomRightX) {
                        if (x > lastScrollX[slot]) {
                            topLeftX--;
                        } else if (x < lastScrollX[slot]) {
                            bottomRightX++;
                        }
                    }

                    int topY = lastScrollY[slot] <= y ? rangeHeight : rangeStartY;
                    drawCellRange(layer, topLeftX, topY, bottomRightX, topY + 16);

                    topLeftX = rangeWidth;
                    bottomRightX = rangeStartX + 12;
                    int leftY = lastScrollY[slot] < y ? rangeStartY + 16 : rangeStartY;
                    int rightY = lastScrollY[slot] < y ? rangeHeight + 16 : rangeHeight;
                    if (leftY == rightY) {
                        if (y > lastScrollY[slot]) {
                            leftY--;
                        } else if (y < lastScrollY[slot]) {
                            rightY++;
                        }
                    }
                    drawCellRange(layer, topLeftX, leftY, bottomRightX, rightY);
                    lastCellX[slot] = cellX;
                    lastCellY[slot] = cellY;
                    lastScrollX[slot] = x;
                    lastScrollY[slot] = y;
                    return;
                }
            }
        }

        // Example: a scroll of 500 px starts at tile 22 and redraws tiles 22 to 33 across and 16
        // rows down.
        drawCellRange(layer, cellX, cellY, cellX + 12, cellY + 16);
        lastCellX[slot] = cellX;
        lastCellY[slot] = cellY;
        lastScrollX[slot] = x;
        lastScrollY[slot] = y;
    }

    /**
     * iconX 4 scrolls layer 0 through slot 1 at the camera. Other modes scroll layer 2 through
     * slot 0.
     */
    static void drawCursorAt(int x, int y) {
        if (iconX != 4) {
            drawDirtyCell(x, y, 0, 2, 22, 22, 12, 16);
        }

        if (iconX == 4) {
            drawDirtyCell(scrollX, scrollY, 1, 0, 22, 22, 12, 16);
        }
    }

    /**
     * Draws layer-1 tiles again, on top, over the cells of the given pixel area whose layer-3
     * value Entity.isPortal accepts. The area is clamped to the map.
     */
    public static void drawMapArea(Graphics graphics, int startX, int startY, int endX, int endY, int unused) {
        int firstCellX = startX / 22;
        int firstCellY = startY / 22;
        int lastCellXIndex = endX / 22;
        int lastCellYIndex = endY / 22;

        if (firstCellX < 0) {
            firstCellX = 0;
        }
        if (lastCellXIndex >= colorPalette[3]) {
            lastCellXIndex = colorPalette[3] - 1;
        }

        if (firstCellY < 0) {
            firstCellY = 0;
        }
        if (lastCellYIndex >= glyphWidths[3]) {
            lastCellYIndex = glyphWidths[3] - 1;
        }

        for (int cellX = firstCellX; cellX <= lastCellXIndex; cellX++) {
            for (int cellY = firstCellY; cellY <= lastCellYIndex; cellY++) {
                int cell = cellX + cellY * colorPalette[3];
                int screenX = cellX * 22 - scrollX;
                int screenY = cellY * 22 - scrollY;

                if (byteTable[3] != null && cell < byteTable[3].length) {
                    int tile = tileAt(cell % colorPalette[0], cell / colorPalette[0]);
                    if (Entity.isPortal(tile)) {
                        drawTile(graphics, cell, screenX, screenY, 1);
                    }
                }
            }
        }
    }

    // Draws one tile, applying the two flip bits stored per cell.
    private static void drawTile(Graphics graphics, int cell, int x, int y, int layer) {
        if (byteTable[layer] == null || cell >= byteTable[layer].length || cell < 0) {
            return;
        }

        // Byte 255 marks an empty cell.
        int tile = byteTable[layer][cell] & 0xff;
        if (tile == 255) {
            return;
        }

        int spriteIndex = 0;
        int drawX = x;
        int drawY = y;
        int flags = 0;
        if (layer < dialogData.length && dialogData[layer] != null) {
            flags = dialogData[layer][cell >> 2];
        }
        // Four cells share a byte, the first cell in the top two bits. Cell 5 reads bits 5 and 4
        // of byte 1.
        int bit = 1 << (7 - ((cell & 3) << 1));
        if ((flags & bit) != 0) {
            // The high bit gives transform 2 and moves the frame one tile down; the low bit adds
            // transform 1 and moves it one tile right.
            spriteIndex = 2;
            drawY += 22;
        }
        if ((flags & bit >> 1) != 0) {
            spriteIndex |= 1;
            drawX += 22;
        }
        fonts[layer].drawFrame(graphics, tile, drawX, drawY, spriteIndex);
    }

    // Draws a wrapping 264x352 buffer as four clipped pieces.
    private static void drawWrapped(int x, int y, Image image) {
        // The buffer is cut at the wrap point into four pieces. Example: x 300 gives offset 36, so
        // a 228 px piece from buffer x 36 goes on the left and the first 36 px of the buffer go on
        // the right.
        int offsetX = x % 264;
        int offsetY = y % 352;
        int firstWidth = 264 - offsetX;
        int secondWidth = offsetX;
        int firstHeight = 352 - offsetY;
        int secondHeight = offsetY;

        drawClippedImage(0, 0, firstWidth, firstHeight, 0 - offsetX, 0 - offsetY, image);
        drawClippedImage(firstWidth + 0, 0, secondWidth, firstHeight, firstWidth + 0, 0 - offsetY, image);
        drawClippedImage(0, firstHeight + 0, firstWidth, secondHeight, 0 - offsetX, firstHeight + 0, image);
        drawClippedImage(firstWidth + 0, firstHeight + 0, secondWidth, secondHeight, firstWidth + 0, firstHeight + 0, image);
    }

    private static void drawClippedImage(int x, int y, int width, int height, int imageX, int imageY, Image image) {
        Graphics g = graphics;
        int clipX = clipLeft;
        int clipY = clipTop;
        int clipW = clipWidth;
        int clipH = clipHeight;
        int drawX = x;
        int drawY = y;
        int drawW = width;
        int drawH = height;

        // The piece is cut to clipLeft, clipTop, clipWidth and clipHeight; an empty result draws
        // nothing.
        if (drawX < clipX) {
            drawW -= clipX - drawX;
            drawX = clipX;
        }
        if (drawY < clipY) {
            drawH -= clipY - drawY;
            drawY = clipY;
        }
        if (drawX + drawW > clipX + clipW) {
            drawW = clipX + clipW - drawX;
        }
        if (drawY + drawH > clipY + clipH) {
            drawH = clipY + clipH - drawY;
        }
        if (drawW <= 0 || drawH <= 0) {
            return;
        }

        g.setClip(drawX, drawY, drawW, drawH);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The clip set above stays on graphics
        // afterwards.
        g.drawImage(image, imageX, imageY, 20);
    }

    /**
     * Always uses layer 3 whatever z says, and returns -1 outside the map.
     */
    private static int cellIndex(int z, int x, int y) {
        int layer = 3;
        if (x < 0 || x >= colorPalette[layer] || y < 0 || y >= glyphWidths[layer]) {
            return -1;
        }
        return x + y * colorPalette[layer];
    }

    static int tileAt(int x, int y) {
        int index = cellIndex(3, x, y);
        if (index < 0) {
            return -1;
        }
        // Returns the remapped value as a signed byte.
        return byteBuffer[index];
    }

    static boolean setTile(int x, int y, int tile) {
        int index = cellIndex(3, x, y);
        if (index < 0) {
            return false;
        }
        byteBuffer[index] = (byte) tile;
        return true;
    }

    // Scrolls the background layer in proportion to the map position.
    static void centerCamera(int worldX, int worldY) {
        if (iconX != 4) {
            // The camera centre is scaled by the ratio of the layer sizes. A 100-column map over a
            // 50-column background at worldX 1000 gives (1120 * 50 / 100) - 120 = 440.
            int scaledWorldX = (worldX + 120) * colorPalette[2] / colorPalette[0];
            int scaledWorldY = (worldY + 160) * glyphWidths[2] / glyphWidths[0];
            cameraX = scaledWorldX - 120;
            cameraY = scaledWorldY - 160;
            if (cameraX > colorPalette[2] * 22 - 240) {
                cameraX = colorPalette[2] * 22 - 240;
            } else if (cameraX < 0) {
                cameraX = 0;
            }

            if (cameraY > glyphWidths[2] * 22 - 320) {
                cameraY = glyphWidths[2] * 22 - 320;
            } else if (cameraY < 0) {
                cameraY = 0;
            }

            drawDirtyCell(cameraX, cameraY, 0, 2, 22, 22, 12, 16);
        }

        if (iconX == 4) {
            drawDirtyCell(worldX, worldY, 1, 0, 22, 22, 12, 16);
        }
    }

    /**
     * Script event 11 switches the palette of every layer sprite, then forces a full redraw of
     * slot 0 so the buffer picks up the new colours.
     */
    private static void updateSprites(int frame) {
        for (int i2 = 0; i2 < fonts.length; i2++) {
            if (fonts[i2] != null) {
                fonts[i2].setPalette(frame);
            }
        }

        resetCell(0);
        drawCursorAt(0, 0);
    }

    /**
     * Sorts objects2 by ascending tag by swapping every out-of-order pair. findByKey needs this
     * order. The argument is not used.
     */
    private static void sortByDepth(int tag) {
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
     * Binary search by tag. Capping hi at key relies on tags being distinct and non-negative,
     * since the entry with tag key can then sit no later than index key.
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

    /**
     * Shifts entries from index up to count - 1 one place right and puts value at index. count
     * must be less than list.length.
     */
    private static void insertAt(Entity[] list, Entity value, int index, int count) {
        if (index < 0 || index >= list.length) {
            return;
        }
        for (int i = count; i > index; i--) {
            list[i] = list[i - 1];
        }
        list[index] = value;
    }

    private static void addVisible(Entity entity) {
        if (mapStep >= 300) {
            return;
        }
        objects[mapStep] = entity;
        mapStep++;
    }

    static void addObject(Entity entity) {
        if (objectCount >= 600) {
            return;
        }
        objects2[objectCount] = entity;
        objectCount++;
    }

    /**
     * Keeps the object's id for the checkpoint, flags it as removed with 0x40000 and leaves the
     * compaction to the end of updateWorld. The active lock entity also releases the camera.
     */
    static void markRemoved(Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity.cursor != -1 && prevItem < removedIds.length) {
            removedIds[prevItem++] = (short) entity.cursor;
        }
        entity.flags = entity.flags | 0x40000;
        dirty2 = true;
        if (entity.kind == 35 && entity.state == 1 && board == entity) {
            board.state = 0;
            board = null;
            entity.applyCameraLocks();
        }
    }

    /**
     * Drops the given monster and closes the gap, keeping the order of the rest.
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
            // isTopDownLevel() holds, otherwise by posX descending; a new entity goes before existing
            // equal ones.
            boolean insertBefore = entity.timer == current.timer
                    ? (isTopDownLevel() ? entity.posY <= current.posY : entity.posX >= current.posX)
                    : entity.timer < current.timer;
            if (insertBefore) {
                insertAt(effectList, entity, i, effectCount);
                effectCount++;
                // At 150 entries the count stops at 149, so the next insert overwrites the last
                // slot instead of writing past the array.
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

    /**
     * Bit 30 always counts as visible. Bit 21 counts when activeFlags bit 0 or flags bit 22 is
     * also set.
     */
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

    /**
     * Level flags are the bits that Entity.setLevelFlag sets in gameFlags.
     */
    private static boolean isFlagSet(int flag) {
        return (gameFlags & 1 << flag) != 0;
    }

    /**
     * Same as isVisible, with flags bit 31 also qualifying.
     */
    private static boolean needsUpdate(Entity entity) {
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

    /**
     * The per-frame entity pass. It resets the focus sums, runs or skips the cutscene, fills the
     * draw list and the update list, runs every updateBehavior, moves the particles, compacts
     * removed objects and lets -6 pause the game.
     */
    public static void updateWorld() {
        effectList = new Entity[150];
        effectCount = 0;
        focusSumX = 0;
        scrollY2 = 0;
        focusCount = 0;
        mapStep = 0;
        if (flagF) {
            // A skippable cutscene is fast-forwarded in one frame while any instruction ran and
            // the end is not reached; waits are used up one per pass.
            if (flagG && isKeyPressed(32768)) {
                do {
                    runScript();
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
            // Kinds 7, 34, 48, 37 and 56 are queued first, so their updateBehavior runs before
            // that of other kinds.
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
        // Particles run only in levels 7 and 8.
        if ((particles = intBufferB) != null && isPlayingState()) {
            int count = particles.length - 3;
            int maxX = getFromEnd(particles, 1);
            int maxY = getFromEnd(particles, 2);
            for (int i = 0; i < count; i += 5) {
                if (Entity.currentObject != null
                        && ((Entity) Entity.currentObject).target2 != null
                        && ((Entity) Entity.currentObject).target2.target != null) {
                    int offX = cameraPos[0];
                    // A particle inside target2's box is scattered to a random spot.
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
                        // While the player overlaps the target's box and frames[2] is over 20,
                        // particles stream at about 10 px per frame to the target's centre. From
                        // (100, 100) to (130, 140) the length is 40 + 30 * 3 / 8 = 51, giving
                        // steps 5 and 7.
                        if (Entity.currentObject.frames[2] > 20) {
                            int targetX = ((Entity) Entity.currentObject).target2.target.posX
                                    + ((Entity) Entity.currentObject).target2.target.bounds[2]
                                    - 2 * cameraPos[0] >> 8 >> 1;
                            int targetY = ((Entity) Entity.currentObject).target2.target.posY
                                    + ((Entity) Entity.currentObject).target2.target.bounds[3]
                                    - 2 * cameraPos[1] >> 8 >> 1;
                            int dist = targetX - particles[i];
                            int dy = targetY - particles[i + 1];
                            int len = approxHypot(dist, dy);
                            if (len <= 0) {
                                len = 1;
                            }
                            particles[i + 2] = dist * 10 / len;
                            particles[i + 3] = dy * 10 / len;
                            particles[i] += particles[i + 2];
                            particles[i + 1] += particles[i + 3];
                            continue;
                        }
                    }
                }
                // Otherwise speeds wander by -1 to 1, within -2 to 2 across and 3 to 9 down.
                particles[i + 2] += randomRange(-1, 1);
                particles[i + 3] += randomRange(-1, 1);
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
                                    + Entity.currentObject.target.frames[0],
                                Entity.currentObject.target.bounds[1] - cameraPos[1] >> 8,
                                (Entity.currentObject.target.bounds[1] - cameraPos[1] >> 8)
                                    + Entity.currentObject.target.frames[1])) {
                    particles[i] += randomRange(0, 15);
                    particles[i + 1] += randomRange(0, 5);
                } else {
                    particles[i] += randomRange(0, 15);
                }
                // Particles wrap at the screen edges.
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
        // Removed objects are dropped and the rest closed up in order; compacting only here keeps
        // indices stable during the pass.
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
        if (isKeyPressed(32768) && screenState == 5) {
            changeState(11);
        }
    }

    /**
     * Adds the camera scroll so render, which works in world coordinates, puts the entity at this
     * screen point.
     */
    private static void drawObject(Graphics graphics, Entity entity, int actionIndex, int drawX, int drawY) {
        try {
            entity.setAnimId(actionIndex);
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
        // Mode 4 has everything in one wrapping buffer that follows the camera.
        if (iconX == 4) {
            drawWrapped(scrollX, scrollY, iconImage);
            try {
                resetClip();
            } catch (Exception e) {
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            // Otherwise the parallax buffer goes behind layers 0 and 1, which are drawn tile by
            // tile each frame. scrollX 30 covers tiles 1 to 12, the first drawn at x -8.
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
            int startTileX = (camX + offsetX) / tileW;
            int startTileY = (camY + offsetY) / tileH;
            int endTileX = (camX + screenW + offsetX) / tileW;
            int endTileY = (camY + screenH + offsetY) / tileH;
            int drawX = startTileX * tileW - camX;
            for (int tx = startTileX; tx <= endTileX; tx++) {
                int drawY = startTileY * tileH - camY;
                for (int ty = startTileY; ty <= endTileY; ty++) {
                    drawTile(graphics, tx + ty * colorPalette[0], drawX, drawY, 0);
                    drawTile(graphics, tx + ty * colorPalette[1], drawX, drawY, 1);
                    drawY += tileH;
                }
                drawX += tileW;
            }
        }
    }

    /**
     * When min is above max the result is max.
     */
    private static int clamp(int value, int min, int max) {
        int result = Math.max(value, min);
        result = Math.min(result, max);
        return result;
    }

    public static void centerCamera() {
        // Puts the player 96 px from the left and 213 px from the top, then clamps.
        scrollX = (Entity.player.posX >> 8) - 96;
        scrollY = (Entity.player.posY >> 8) - 213;
        // maxCamX and maxCamY hold the largest scroll that keeps the screen inside the map. A
        // map narrower than the screen gives a negative bound, and clamp then returns it:
        // levelWidth 10 gives 220 - 240 = -20.
        maxCamX = levelWidth * 22 - 240;
        maxCamY = mapRows * 22 - 320;
        minCamY = 0;
        minCamX = 0;
        scrollX = clamp(scrollX, minCamX, maxCamX);
        scrollY = clamp(scrollY, minCamY, maxCamY);
    }

    /**
     * -1 stops a shake; any other value starts one that lasts that many frames.
     */
    public static void startShake(int type) {
        if (type == -1) {
            stopShake();
            return;
        }
        animating = true;
        stepIndex = 0;
        spawnDelay = type;
        // The current scroll is kept as the shake's starting point.
        bonusTimer = scrollX;
        delayTimer = scrollY;
    }

    private static void stopShake() {
        stepIndex = 0;
        spawnDelay = 0;
        animating = false;
    }

    /**
     * Script event 15 shakes the view for that many frames and, with vibration on, vibrates the
     * phone as long.
     */
    private static void applyEvent(int frames) {
        startShake(frames);
        if (vibrationEnabled) {
            // Vibrates frames * 1000 / 15 ms, so 15 frames give one second.
            javax.microedition.lcdui.Display.getDisplay(GloftMUM3.instance).vibrate(frames * 1000 / 15);
        }
    }

    /**
     * Distance to speed: over 44 px gives 22, 22 to 44 gives 16, 6 to 21 gives 40% plus 1 (10
     * gives 5), 2 to 5 gives 1, and 0 or 1 stays as it is. The sign is kept, so -30 gives -16.
     */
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
        int result = magnitude > 44 ? 22
                : magnitude >= 22 ? 16
                : magnitude >= 6 ? magnitude * 40 / 100 + 1
                : magnitude > 1 ? 1
                : magnitude;
        return result * sign2;
    }

    /**
     * Entering a state clears input and any pending touch release, remembers the old state in
     * menuState, does the entry work of the new state and then sets screenState and asks for a
     * redraw. Every state change goes through here.
     */
    private static void changeState(int state) {
        clearKeys();
        clearRelease();
        menuState = screenState;
        switch (state) {
            case 1:
                flagT = true;
                stopSound();
                playSound(2);
                setHighlight(-1, -1);
                break;
            case 2:
                // Loads the saved settings and progress, or writes a fresh record on first run.
                loadSave(false);
                setHighlight(-1, -1);
                break;
            case 3:
                // The title is drawn from the menu's background sprite.
                loadMenuSprite();
                setHighlight(-1, -1);
                break;
            case 5:
                clearKeys();
                stopSound();
                playPendingTrack();
                setHighlight(1019, -1);
                break;
            case 6:
                // The menu reopens on the last chosen row. The level is dropped, except the main
                // text bank.
                cursor = lastMenu;
                elapsedTicks = 0L;
                if (flagT) {
                    playSound(0);
                    flagT = false;
                }
                resetLevel(true);
                releaseTextBanks();
                loadMenuSprite();
                if (Settings.getState() == 2) {
                    activeKeyMap = keyCodesC;
                } else if (Settings.getState() == 0) {
                    activeKeyMap = keyCodesD;
                } else if (Settings.getState() == 1) {
                    activeKeyMap = keyCodesE;
                } else if (Settings.getState() == -1) {
                    activeKeyMap = downKeyMap;
                }
                // Without a saved game the level-list item is removed.
                if (!hasSavedGame()) {
                    activeKeyMap = removeShort(activeKeyMap, 1037);
                }
                setHighlight(-1, -1);
                break;
            case 7:
            case 8:
                // Game over sets health to 0. Both results hide the whole HUD.
                if (state == 8) {
                    playSound(5);
                    Entity.player.health = 0;
                } else if (state == 7) {
                    playSound(6);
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
                stopSound();
                setHighlight(-1, 1013);
                // Play pauses into keyCodesA and the puzzle into frameData.
                pauseMenuItems = (state == 11) ? keyCodesA : frameData;
                cursor = 0;
                break;
            case 12:
                activeKeyMap = shortTableA;
                cursor = 0;
                setHighlight(-1, 1013);
                break;
            case 13:
                tickerSpeed = 2;
                message = getText(1030);
                int i = 0;
                // "X.X.X" in the credits is replaced with the MIDlet-Version property.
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
                // setText measures the wrapped credits; the height it leaves in Sprite.status
                // tells drawTicker when to restart.
                bannerStatus = Sprite.status;
                setHighlight(-1, 1013);
                break;
            case 14:
                setHighlight(-1, 1013);
                confirmChoice = 1;
                break;
            case 15:
                resultTimer = 0;
                bonusCounter2 = (int) elapsedTicks / 1000;
                // Example: frames 45 = 3 and 44 = 4, attemptCount 1 and 90 s give 600 + 400
                // - 500 - 90 = 410. That is clamped at 0, then halved on difficulty 0 or doubled
                // on difficulty 2.
                scoreDelta = Entity.player.frames[45] * 200
                        + Entity.player.frames[44] * 100
                        - attemptCount * 500
                        - bonusCounter2;
                if (scoreDelta < 0) {
                    scoreDelta = 0;
                }
                if (difficulty == 0) {
                    scoreDelta >>= 1;
                } else if (difficulty == 2) {
                    scoreDelta <<= 1;
                }
                // Scores are kept per level at levelIndex - 1; a new best blinks and is saved at
                // once.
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
                // Difficulty and reset are offered only from the main menu or after its questions;
                // from a pause menu they are removed.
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
                scoreScrollY = 60;
                break;
            case 21:
                lastMenu = 0;
                activeKeyMap = bonusIds;
                // Without flagPending the hardest difficulty is hidden. The cursor starts on the
                // current difficulty.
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
                stage = 0;
                break;
        }
        screenState = state;
        needsRedraw = true;
    }

    /**
     * Closes any open resource first, so only one is open at a time.
     */
    private static void openResource(String path) throws IOException {
        closeStream();
        dataStream = new DataInputStream(openCompressedResource(path));
    }

    private static void closeStream() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
    }

    private static void startState(int state) {
        // The target state is parked in pendingState while the game passes through state 1.
        // stage is reset after changeState, which overrides any value set there.
        pendingState = state;
        changeState(1);
        stage = 0;
    }

    /**
     * Loader behind state 1, one step per frame. A level runs on even stages from 2 to 100, except
     * stages 26 to 91, which load one sprite record per frame. The puzzle takes stages 0 to 3.
     * When a loader passes its last stage, the target state is entered.
     */
    private void updateState()
    {
        switch(pendingState)
        {
        case 5:
            try
            {
                if(stage == 2)
                {
                    background = null;
                    resetLevel(true);
                    loadSpriteSheet();
                    if(isTopDownLevel())
                        Entity.baseY = 0;
                    else
                            Entity.baseY = 11;
                    // Trail colours depend on the level: 1 to 3, 4 to 6, and 7 and up.
                    if(levelIndex <= 3)
                        GameState.trailColors = GameState.flashColors;
                    else
                        if(levelIndex <= 6)
                            GameState.trailColors = GameState.healthColors;
                        else
                            GameState.trailColors = GameState.gaugeColors;
                } else
                if(stage == 4)
                {
                    // Refreshes battleRound and pendingCount from the save, then saves the rest.
                    loadSave(true);
                    writeSave();
                    if(listLength < levelIndex)
                        listLength = levelIndex;
                    byteTable = new byte[4][];
                    dialogData = new byte[3][];
                    // A level file holds its text bank, a mode byte, then per layer: little-endian
                    // width and height, an int length with the tiles, an int length with the
                    // transform bits, and a sprite name. Layer 1 exists only in mode 1 and layer 2
                    // outside mode 4. Layer 3 has tiles only.
                    openResource(new StringBuffer().append("/lv").append(levelIndex).toString());
                    labels2 = readStringArray(dataStream);
                    iconX = dataStream.readUnsignedByte();
                    DataInputStream datainputstream;
                    if(iconX == 99)
                    {
                        openResource(dataStream.readUTF());
                        iconX = (datainputstream = dataStream).readUnsignedByte();
                    }
                    datainputstream = dataStream;
                    stringTable = new String[4];
                    if(iconX == 0 || iconX == 1 || iconX == 4)
                    {
                        colorPalette = new int[4];
                        glyphWidths = new int[4];
                        tileAreas = new int[4];
                        int i = colorPalette[0] = levelWidth = readShort(datainputstream);
                        int j = glyphWidths[0] = mapRows = readShort(datainputstream);
                        tileAreas[0] = i * j;
                        int k = datainputstream.readInt();
                        byteTable[0] = readBytes(datainputstream, k);
                        int l = datainputstream.readInt();
                        dialogData[0] = readBytes(datainputstream, l);
                        stringTable[0] = datainputstream.readUTF();
                        if(iconX == 1)
                        {
                            i = colorPalette[1] = readShort(datainputstream);
                            j = glyphWidths[1] = readShort(datainputstream);
                            tileAreas[1] = i * j;
                            k = datainputstream.readInt();
                            byteTable[1] = readBytes(datainputstream, k);
                            l = datainputstream.readInt();
                            dialogData[1] = readBytes(datainputstream, l);
                            stringTable[1] = datainputstream.readUTF();
                        }
                        if(iconX != 4)
                        {
                            i = colorPalette[2] = readShort(datainputstream);
                            j = glyphWidths[2] = readShort(datainputstream);
                            tileAreas[2] = i * j;
                            k = datainputstream.readInt();
                            byteTable[2] = readBytes(datainputstream, k);
                            l = datainputstream.readInt();
                            dialogData[2] = readBytes(datainputstream, l);
                            stringTable[2] = datainputstream.readUTF();
                        }
                        i = colorPalette[3] = readShort(datainputstream);
                        j = glyphWidths[3] = readShort(datainputstream);
                        tileAreas[3] = i * j;
                        k = datainputstream.readInt();
                        byteTable[3] = readBytes(datainputstream, k);
                    }
                } else
                if(stage == 6)
                {
                    // The object script is read whole and kept in buffer for loadLevel.
                    buffer = new byte[dataStream.readInt()];
                    dataStream.read(buffer);
                    parseScript(buffer);
                    sortByDepth(0);
                } else
                if(stage == 8)
                {
                    int i1 = dataStream.readInt();
                    byteBuffer2 = readBytes(dataStream, i1);
                } else
                if(stage == 10)
                    closeStream();
                else
                if(stage == 12)
                {
                    fonts = new Sprite[4];
                    for(int j1 = 0; j1 < stringTable.length; j1++)
                        if(stringTable[j1] != null)
                        {
                            fonts[j1] = new Sprite();
                            fonts[j1].load(new DataInputStream(openCompressedResource(stringTable[j1])));
                        }

                    stringTable = null;
                } else
                if(stage == 14);
                else
                if(stage == 16)
                {
                    openResource("/phy");
                    int k1 = dataStream.readInt();
                    // "/phy" holds the table that remapPalette maps layer-3 tiles through.
                    fileBuffer = readBytes(dataStream, k1);
                } else
                if(stage == 18)
                    remapPalette();
                else
                if(stage == 20)
                {
                    // The top-down level keeps only the remapped values.
                    if(isTopDownLevel())
                    {
                        fileBuffer = null;
                        byteTable[3] = null;
                    }
                } else
                if(stage == 22)
                    closeStream();
                else
                if(stage == 24);
                else
                if(stage >= 26 && stage < 92)
                {
                    // One sprite record per step
                    if(dataStream == null && stage == 26)
                    {
                        openResource("/spr");
                        loadedMask |= 0x200014404060L;
                    }
                    if(dataStream != null)
                    {
                        byte spriteIndex;
                        // Each record is a slot byte, an int size and the sprite. A needed slot
                        // that is free is loaded, others are skipped, and slots the level does not
                        // need are freed. A byte of -2 or less switches to file "/spr" with that
                        // number, and -1 ends the list.
                        if((spriteIndex = dataStream.readByte()) >= 0)
                        {
                            int k = dataStream.readInt();
                            if(k > 0)
                                if((loadedMask & 1L << spriteIndex) != 0L && spriteIndex < sprites.length)
                                {
                                    if(sprites[spriteIndex].users == 0)
                                    {
                                        sprites[spriteIndex].load(dataStream);
                                        sprites[spriteIndex].setMode(3);
                                        // 0x301 is slots 0, 8 and 9, whose frames
                                        // updateSpriteFrame may rewrite.
                                        if((0x301L & 1L << spriteIndex) != 0L)
                                            updateSpriteFrame(spriteIndex, sprites[spriteIndex]);
                                    } else
                                    {
                                        dataStream.skipBytes(k);
                                    }
                                } else
                                {
                                    if(spriteIndex < sprites.length)
                                    {
                                        if(sprites[spriteIndex] != null)
                                        {
                                            sprites[spriteIndex].free();
                                            sprites[spriteIndex].release();
                                        }
                                        sprites[spriteIndex] = null;
                                    }
                                    dataStream.skipBytes(k);
                                }
                        } else
                        if(spriteIndex <= -2)
                        {
                            openResource(new StringBuffer().append("/spr").append(-spriteIndex).toString());
                            System.gc();
                        } else
                        if(spriteIndex == -1)
                            closeStream();
                    }
                    // This path skips the += 2 below, so the sprite stages advance one at a time.
                    stage++;
                    break;
                } else
                if(stage == 92)
                {
                    Sprite.playSound(3, 150);
                } else
                if(stage == 94)
                {
                    if(iconX != 4)
                    {
                        // The wrapping buffer for this mode is created and drawn in full once.
                        overlayGraphics = (overlayImage = Image.createImage(264, 352)).getGraphics();
                        resetCell(0);
                    }
                    if(iconX == 4)
                    {
                        baseGraphics = (iconImage = Image.createImage(264, 352)).getGraphics();
                        resetCell(1);
                    }
                    drawCursorAt(0, 0);
                } else
                if(stage == 96)
                {
                    // A level loaded from the menu starts without a checkpoint; loadSavedGame
                    // still places the camera.
                    clearSavedGame();
                    updateLayers();
                    loadSavedGame();
                } else
                if(stage >= 100)
                {
                    animSprite = null;
                    closeStream();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            stage += 2;
            break;

        case 9:
            try
            {
                if(stage == 0)
                {
                    openResource("/minigame");
                    dataStream.readInt();
                    buttonA = new Entity();
                    buttonB = new Entity();
                    aniObject = new Entity();
                    bottomPanel = new Entity();
                    ((Entity) buttonA).animation = new Sprite();
                    ((Entity) buttonA).animation.load(dataStream);
                    ((Entity) buttonA).animation.setMode(4);
                    ((Entity) buttonB).animation = ((Entity) buttonA).animation;
                    ((Entity) aniObject).animation = ((Entity) buttonB).animation;
                    ((Entity) bottomPanel).animation = ((Entity) buttonB).animation;
                    Sprite.playSound(3, 150);
                    ((Entity) buttonB).animation.setMode(3);
                    Sprite.playSound(3, 150);
                    ((Entity) aniObject).animation.setMode(3);
                    Sprite.playSound(3, 150);
                    ((Entity) bottomPanel).animation.setMode(3);
                    Sprite.playSound(3, 150);
                    messages = readStringArray(dataStream);
                    closeStream();
                } else
                if(stage == 1);
                else
                if(stage == 2)
                {
                    initPuzzleBoard();
                    puzzleTime = 0L;
                }
                stage++;
            }
            catch(Exception ex) { }
            break;
        }
        // After stage 100 the level starts, with two black frames.
        if(stage > 100 && pendingState == 5)
        {
            changeState(pendingState);
            nextPhase = 2;
        } else
        if(pendingState == 9 && stage > 3)
        {
            changeState(pendingState);
            Sprite.playSound(4, 150);
        }
    }

    private static void cycleLevel()
    {
        // Example: 3 becomes 4, and 9 wraps to 0.
        levelIndex = ++levelIndex % 10;
        startState(5);
    }

    /**
     * Drops every piece of level data, stops two sprite sounds and gives each sprite slot a new
     * empty Sprite. With resetAll it also clears the run state through resetGame. The checkpoint
     * always goes.
     */
    private static void resetLevel(boolean resetAll)
    {
        colorPalette = null;
        glyphWidths = null;
        tileAreas = null;
        fonts = null;
        byteTable = null;
        dialogData = null;
        byteBuffer = null;
        fileBuffer = null;
        buffer = null;
        endTask();
        blendTable = null;
        matrixB = null;
        Sprite.stopSound(3);
        Sprite.stopSound(1);
        overlayImage = null;
        overlayGraphics = null;
        iconImage = null;
        baseGraphics = null;
        labels2 = null;
        for(int i = 0; i < sprites.length; i++)
        {
            sprites[i] = null;
            sprites[i] = new Sprite();
        }

        if(resetAll)
            resetGame();
        byteBuffer2 = null;
        loadedMask = 0L;
        clearSavedGame();
        System.gc();
    }

    /**
     * Clears what one run of a level leaves behind, but none of the saved progress: it runs on
     * every return to the menu and before every level is built.
     */
    private static void resetGame() {
        effectCount2 = 0;
        prevItem = 0;
        clipFlags = 983055;
        hideTicks = 0;
        intBufferB = null;
        anchorH = 0;
        bannerTimer = -1;
        board = null;
        gameFlags = 0;
        resetStateFlag();
        Entity.activeBoss = null;
        Entity.board = null;
        Entity.hudImages = null;
        Entity.currentObject = null;
    }

    /**
     * Forgets the checkpoint, so the level starts from its beginning.
     */
    private static void clearSavedGame() {
        checkpointData = null;
        prevIndex = -1;
    }

    /**
     * A checkpoint keeps the objects removed so far and the player's place, health and values, and
     * shows banner 1020.
     */
    static void saveCheckpoint() {
        // prevIndex is set to the number of ids removed so far before the copy.
        System.arraycopy(removedIds, 0, savedIdsA, 0, prevIndex = prevItem);
        int[] values = new int[Entity.player.frames.length];
        System.arraycopy(Entity.player.frames, 0, values, 0, values.length);
        checkpointData = new int[][] {{Entity.player.posX, Entity.player.posY, Entity.player.health}, values};
        bannerTimer = 0;
    }

    /**
     * Puts a freshly built level back to its checkpoint, if one was taken: the objects removed
     * before it go again and the player returns with his values. The camera then starts on him.
     */
    private static void loadSavedGame() {
        if (checkpointData != null) {
            for (int i = 0; i < objectCount; i++) {
                for (int j = 0; j < prevIndex; j++) {
                    // Objects are matched by the id parseScript gave them, which stays the same on
                    // every rebuild of the level.
                    if (objects2[i].cursor == savedIdsA[j]) {
                        markRemoved(objects2[i]);
                    }
                }
            }
            Entity.player.posX = checkpointData[0][0];
            Entity.player.posY = checkpointData[0][1];
            Entity.player.health = checkpointData[0][2];
            System.arraycopy(checkpointData[1], 0, Entity.player.frames, 0, checkpointData[1].length);
        }
        centerCamera();
    }

    /**
     * Rebuilds the current level from its script, still in memory, and puts back the checkpoint:
     * the retry after game over and the restart from pause use it instead of the staged loader.
     */
    private static void loadLevel() {
        endTask();
        resetGame();
        if (byteTable[3] != null) {
            remapPalette();
        }
        parseScript(buffer);
        sortByDepth(0);
        loadSavedGame();
    }

    /**
     * Frees the boot screens' logo (the level's sprites go with resetLevel) and collects.
     */
    private static void releaseResources() {
        if (activeSprite != null) {
            activeSprite.release();
        }
        System.gc();
    }

    private static void loadSpriteSheet()
    {
        try
        {
            // "/sp" holds the menu background first; it is skipped here so the level's intro
            // sprite can be read.
            openResource("/sp");
            int skip = dataStream.readInt();
            dataStream.skipBytes(skip);
            dataStream.readInt();
            animSprite = new Entity();
            ((Entity) animSprite).animation = new Sprite();
            ((Entity) animSprite).animation.load(dataStream);
            // The intro plays action 2 * levelIndex + 1 first.
            animFrame = (levelIndex << 1) + 1;
            Sprite.attach(((Entity) animSprite).animation);
            closeStream();
        }
        catch(Exception _ex) { }
    }

    private static void loadMenuSprite()
    {
        if(background == null)
            try
            {
                openResource("/sp");
                dataStream.readInt();
                (background = new Sprite()).load(dataStream);
                background.setMode(2);
                Sprite.playSound(2, 80);
                closeStream();
            }
            catch(Exception _ex) { }
    }

    private static void remapPalette()
    {
        // Each non-negative tile id is looked up in the "/phy" table; ids from 128 up read as
        // negative bytes and leave 0.
        byteBuffer = new byte[byteTable[3].length];
        for(int i = 0; i < byteBuffer.length; i++)
            if(byteTable[3][i] >= 0)
                byteBuffer[i] = fileBuffer[byteTable[3][i] & 0xff];

    }

    /**
     * Builds the level from its object script. Each record is a count byte and that many
     * little-endian shorts: type, tag, x, y, layer, then parameters. Every entity gets the next id
     * in cursor and, when its type is below 64, the sprite in that slot. A malformed record ends
     * parsing quietly.
     */
    private static void parseScript(byte[] stream)
    {
        try
        {
            objects2 = new Entity[600];
            focusIndex = 0;
            objectCount = 0;
            // Each record is a count byte followed by that many little-endian shorts
            for(short pos = 0; pos < stream.length;)
            {
                short countPos = pos++;
                short[] args = new short[stream[countPos] & 0xff];
                for(int i = 0; i < args.length; i++)
                {
                    short lowPos = pos++;
                    // The low byte comes first in the file.
                    args[i] = (short)((stream[pos++] & 0xff) << 8 | stream[lowPos] & 0xff);
                }

                int argIndex = 0;
                short type = args[argIndex++];
                short tag = args[argIndex++];
                short x = args[argIndex++];
                short y = args[argIndex++];
                short layer = args[argIndex++];
                short[] params = new short[args.length - argIndex];
                for(int i = 0; i < params.length; i++)
                    params[i] = args[argIndex++];

                Entity entity = null;
                switch(type)
                {
                case 0:
                    entity = Entity.player = new GameState();
                    Entity.player.spawn(18954, x, y, params[0] != 0, params[1], params[4]);
                    break;

                // These types create no entity.
                case 23:
                case 108:
                case 113:
                case 115:
                case 116:
                    break;

                case 12:
                    if(params[0] == 25 || params[0] == 36 || params[0] == 41)
                        entity = new Entity(45, type, x, y, params);
                    else
                    if(params[0] == 10 || params[0] == 11)
                        entity = new Entity(62, type, x, y, params);
                    else
                        entity = new Entity(9, type, x, y, params);
                    break;

                case 47:
                    if(params[0] >= 6)
                        entity = new Entity(136, type, x, y, params);
                    else
                        entity = new Entity(111, type, x, y, params);
                    break;

                case 8:
                case 31:
                    {
                        int monsterType = 19211;
                        if(type == 31)
                            monsterType = 19212;
                        Monster monster;
                        entity = monster = new Monster();
                        monster.configureByType(monsterType, x, y, tag, params);
                        // Monsters of types 8 and 31 are also appended to effects.
                        insertAt(effects, monster, effectCount2, effectCount2);
                        effectCount2++;
                        break;
                    }

                case 55:
                    {
                        Monster monster;
                        entity = monster = new Monster();
                        monster.loadShortParams(2112, x, y, tag, params);
                        break;
                    }

                case 27:
                    if(params[0] == 0)
                    {
                        entity = new Entity(42, type, x, y, params);
                        break;
                    }
                    if(params[0] == 25 || params[0] == 38 || params[0] == 39)
                        entity = new Entity(56, type, x, y, params);
                    else
                        entity = new Entity(9, type, x, y, params);
                    break;

                case 9:
                    entity = new Entity(17168, type, x, y, params);
                    break;

                case 10:
                    entity = new Entity(17169, type, x, y, params);
                    break;

                case 38:
                    entity = new Entity(50, type, x, y, params);
                    break;

                case 26:
                    entity = new Entity(36, type, x, y, params);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 15:
                case 16:
                case 17:
                case 18:
                case 21:
                case 46:
                case 57:
                case 58:
                    entity = new Entity(9, type, x, y, params);
                    break;

                case 39:
                    entity = new Entity(53, -1, x, y, params);
                    break;

                case 35:
                    // Type 35 becomes 11 before use, so it also takes sprite slot 11.
                    type = 11;
                    entity = new Entity(44, type, x, y, params);
                    break;

                case 42:
                    entity = new Entity(54, type, x, y, params);
                    break;

                case 28:
                    entity = new Entity(29, type, x, y, params);
                    break;

                case 45:
                    entity = new Entity(55, type, x, y, params);
                    break;

                case 33:
                    entity = new Entity(40, type, x, y, params);
                    break;

                case 40:
                    entity = new Entity(39, type, x, y, params);
                    break;

                case 50:
                    entity = new Entity(60, type, x, y, params);
                    break;

                case 102:
                    entity = new Entity(20, -1, x, y, params);
                    break;

                case 110:
                    entity = new Entity(37, type, x, y, params);
                    break;

                case 112:
                    entity = new Entity(41, type, x, y, params);
                    break;

                case 59:
                    entity = new Entity(17219, type, x, y, params);
                    break;

                case 36:
                    entity = new Entity(48, type, x, y, params);
                    break;

                case 24:
                    entity = new Entity(33, type, x, y, params);
                    break;

                case 48:
                    entity = new Entity(101, type, x, y, params);
                    break;

                case 105:
                    entity = new Entity(25, type, x, y, params);
                    break;

                case 101:
                    entity = new Entity(19, -1, x, y, params);
                    break;

                case 41:
                    entity = Entity.player = new GameState();
                    Entity.player.spawn(100, x, y, false, params[0], params[1]);
                    break;

                case 109:
                    entity = new Entity(35, type, x, y, params);
                    break;

                case 114:
                    entity = new Entity(103, type, x, y, params);
                    break;

                case 34:
                    entity = new Entity(43, type, x, y, params);
                    break;

                case 121:
                    entity = new Entity(58, type, x, y, params);
                    break;

                case 43:
                    entity = new Entity(102, type, x, y, params);
                    break;

                case 122:
                    entity = new Entity(59, type, x, y, params);
                    break;

                case 54:
                    entity = new Entity(133, type, x, y, params);
                    break;

                case 49:
                    entity = new Entity(57, type, x, y, params);
                    break;

                case 104:
                    entity = new Entity(24, type, x, y, params);
                    break;

                case 107:
                    entity = new Entity(28, type, x, y, params);
                    break;

                case 118:
                    entity = new Entity(113, type, x, y, params);
                    break;

                case 117:
                    entity = new Entity(119, type, x, y, params);
                    break;

                case 123:
                    entity = new Entity(137, type, x, y, params);
                    break;

                case 119:
                    entity = new Entity(118, type, x, y, params);
                    break;

                case 106:
                    entity = new Entity(27, type, x, y, params);
                    break;

                case 11:
                    entity = new Entity(22, type, x, y, params);
                    break;

                case 56:
                    entity = new Entity(65, type, x, y, params);
                    break;

                default:
                    entity = new Entity(9, type, x, y, params);
                    break;
                }
                if(entity != null)
                {
                    entity.setLayer(layer);
                    entity.tag = tag;
                    entity.cursor = focusIndex++;
                    if(type < sprites.length)
                    {
                        entity.animation = sprites[type];
                        loadedMask |= 1L << type;
                    }
                }
            }

        }
        catch(Exception ex) { }
    }

    private static void updateLayers()
    {
        // Clears every layer sprite but the last one.
        for(int i = 0; i < fonts.length - 1; i++)
            if(fonts[i] != null)
            {
                fonts[i].setBounds(0, 0, -1, -1);
                fonts[i].clear();
            }

    }

    /**
     * Starts cutscene task index. The tasks follow a first byte that is skipped, each as a
     * little-endian length and its body; for index 2 the lengths of tasks 0 and 1 are skipped. The
     * camera aim starts at the current scroll, and a task is not skippable until event 19.
     */
    static boolean startTask(int index)
    {
        new StringBuffer().append("StartTask(").append(index).append(")").toString();
        if(!flagF)
            flagF = true;
        if(index < 0)
        {
            counterM = -1;
            cameraTargetX = 0;
            callDepth = 0;
            cameraSteps = 0;
            return false;
        }
        counterM = 0;
        counterN = 1;
        counterO = readUnsignedShortAt(byteBuffer2, counterN);
        while(counterM < index) 
        {
            counterM++;
            counterN += 2 + counterO;
            counterO = readUnsignedShortAt(byteBuffer2, counterN);
        }
        counterN += 2;
        new StringBuffer().append("TaskLength: ").append(counterO).append(" bytes").toString();
        counterO += counterN;
        counterP = counterN;
        counterQ = 0;
        counterR = 0;
        cameraTargetX = 0;
        callDepth = 0;
        cameraSteps = 0;
        actors = new Entity[40];
        animBase = new int[32];
        aimX = scrollX << 8;
        aimY = scrollY << 8;
        flagG = false;
        return true;
    }

    /**
     * Ends the cutscene and drops its actors. A skippable one gives the pause label back to the
     * left key, and letterbox bars switch off.
     */
    static void endTask()
    {
        if(!flagF)
        {
            return;
        } else
        {
            flagF = false;
            flashTimer = -1;
            actors = null;
            animBase = null;
            if(flagG)
                setHighlight(1019, -1);
            flagG = false;
            bonusCounter = 0;
            return;
        }
    }

  // Runs the cutscene script: eases the camera, updates the actors and executes
  // opcodes until a wait instruction or the end of the script is reached.
  private static void runScript() {
    // The task ends when the program counter reaches the end with no wait left.
    if ((counterP == counterO) && (counterR == 0)) {
      endTask();
      return;
    }
    int i;
    Entity sprite;
    if (cameraSteps > 0) {
      // Easing divides the rest of the way by the steps left, so the move is linear: from 0 to
      // 1000 in 4 steps gives 250, 500, 750, 1000.
      aimX = ((cameraSteps - 1) * aimX + cameraTargetX) / cameraSteps;
      aimY = ((cameraSteps - 1) * aimY + callDepth) / cameraSteps;
      cameraSteps -= 1;
    }
    for (i = 0; i < 40; i++) {
      sprite = actors[i];
      // Actors with flag 0x20000000 are frozen. Those with 0x8000000 stop and apply their offset
      // once their animation ends.
      if ((sprite != null) && ((sprite.flags & 0x20000000) == 0)) {
        sprite.move();
        if ((sprite.flags & 0x8000000) != 0)
          if (sprite.isAnimationFinished()) {
            sprite.updateMovement2();
            sprite.velX = 0;
            sprite.velY = 0;
          }
      }
    }
    do {
      // A wait uses up one frame per call.
      if (counterR > 0) {
        counterR -= 1;
        return;
      }
      if (counterP >= counterO) {
        return;
      }
      i = counterP;
      byte opcode = byteBuffer2[(counterP++)];
      counterQ += 1;
      switch (opcode) {
        case 11: {
          int destX = readUnsignedShortAt(byteBuffer2, counterP);
          counterP += 2;
          int destY = readUnsignedShortAt(byteBuffer2, counterP);
          counterP += 2;
          int accTicks = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Camera.MoveTo(").append(destX).append(", ").append(destY).append(", ").append(accTicks).append(");").toString();
          // Script positions are pixels and are kept in 8.8.
          cameraTargetX = (destX << 8);
          callDepth = (destY << 8);
          if (accTicks == 0) {
            aimX = cameraTargetX;
            aimY = callDepth;
          }
          cameraSteps = accTicks;
          break;
        }
        case 21: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int typeIdx = byteBuffer2[(counterP++)] & 0xFF;
          int animID = byteBuffer2[(counterP++)] & 0xFF;
          int spriteX = readUnsignedShortAt(byteBuffer2, counterP);
          counterP += 2;
          int spriteY = readUnsignedShortAt(byteBuffer2, counterP);
          counterP += 2;
          int avatarID = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Sprite[").append(idx).append("].New(").append(typeIdx).append(", ").append(animID).append(", ").append(spriteX).append(", ").append(spriteY).append(", ").append(avatarID).append(");").toString();
          actors[idx] = new Entity(animID, spriteX, spriteY, avatarID);
          // Actors created with animation 0 get flag 0x4000000.
          if (animID == 0)
            actors[idx].flags |= 67108864;
          break;
        }
        case 22: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Sprite[").append(idx).append("].Delete();").toString();
          actors[idx] = null;
          break;
        }
        case 23: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int addFlags = readIntAt(byteBuffer2, counterP);
          counterP += 4;
          new StringBuffer().append("Sprite[").append(idx).append("].AddFlags(0x").append(Integer.toHexString(addFlags)).append(");").toString();
          actors[idx].flags |= addFlags;
          break;
        }
        case 24: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int remFlags = readIntAt(byteBuffer2, counterP);
          counterP += 4;
          new StringBuffer().append("Sprite[").append(idx).append("].RemoveFlags(0x").append(Integer.toHexString(remFlags)).append(");").toString();
          actors[idx].flags &= (remFlags ^ 0xFFFFFFFF);
          break;
        }
        case 25: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int moduleID = byteBuffer2[(counterP++)] & 0xFF;
          if (moduleID == 255)
            moduleID = -1;
          int instanceIdx = byteBuffer2[(counterP++)] & 0xFF;
          if (instanceIdx == 255)
            instanceIdx = -1;
          new StringBuffer().append("Sprite[").append(idx).append("].SetModule(").append(moduleID).append(", ").append(instanceIdx).append(");").toString();
          // 255, 255 gives back the animated module; other values fix one frame.
          if ((moduleID < 0) && (instanceIdx < 0)) {
            actors[idx].counter2 = 0;
            break;
          }
          actors[idx].action = moduleID;
          actors[idx].frameIndex = instanceIdx;
          actors[idx].counter2 = -1;
          break;
        }
        case 26: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int flag26 = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Sprite[").append(idx).append("].SetAnim(").append(flag26).append(");").toString();
          actors[idx].setAnimId(flag26);
          break;
        }
        case 27: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int animOfsB = byteBuffer2[(counterP++)] & 0xFF;
          int baseIdx = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Sprite[").append(idx).append("].SetAnimEx(").append(animOfsB).append(", ").append(baseIdx).append(");").toString();
          actors[idx].setAnimId(animOfsB + animBase[baseIdx]);
          break;
        }
        case 29: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Sprite[").append(idx).append("].ApplyAnimOff();").toString();
          actors[idx].updateMovement2();
          break;
        }
        case 30: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int newX = readUnsignedShortAt(byteBuffer2, counterP);
          counterP += 2;
          int newY = readUnsignedShortAt(byteBuffer2, counterP);
          counterP += 2;
          new StringBuffer().append("Sprite[").append(idx).append("].SetPos(").append(newX).append(", ").append(newY).append(");").toString();
          actors[idx].posX = (newX << 8);
          actors[idx].posY = (newY << 8);
          break;
        }
        case 31: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int velX = readLeShortAt(byteBuffer2, counterP);
          counterP += 2;
          int velY = readLeShortAt(byteBuffer2, counterP);
          counterP += 2;
          // The frames array is allocated with two entries only when the actor has none yet.
          if (actors[idx].frames == null)
            actors[idx].frames = new int[2];
          // Velocities are signed and stored in 8.8.
          actors[idx].frames[0] = (velX << 8);
          actors[idx].frames[1] = (velY << 8);
          break;
        }
        case 33: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int palIndex6 = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Sprite[").append(idx).append("].SetPalette(").append(palIndex6).append(");").toString();
          actors[idx].direction = palIndex6;
          break;
        }
        case 41: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("WaitEndAnim(").append(idx).append(");").toString();
          if (!actors[idx].isAnimationFinished()) {
            // retry this instruction on the next update
            counterP = i;
            counterQ -= 1;
            return;
          }
          break;
        }
        case 42: {
          int duration = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Wait(").append(duration).append(");").toString();
          counterR = duration;
          break;
        }
        case 43: {
          int evType = byteBuffer2[(counterP++)] & 0xFF;
          int evp1 = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("Event(").append(evType).append(", ").append(evp1).append(");").toString();
          new StringBuffer().append("TriggerEvent(").append(evType).append(", ").append(evp1).append(")...").toString();
          if (evType == 20) {
            cycleLevel();
            break;
          }
          if (evType == 0) {
            switch (evp1) {
              case 0:
                GameState.lockMask = 0;
                // In this do-while a continue jumps to the loop test, just as break does.
                continue;
              case 1:
                GameState.lockMask = 294911;
                continue;
              case 2:
                // -8388609 is ~0x800000: that player flag is cleared here and set by case 3.
                Entity.player.flags &= -8388609;
                continue;
              case 3:
                Entity.player.flags |= 8388608;
                continue;
              case 4:
                GameState.lockMask = 0;
                Entity.player.flags &= -8388609;
                continue;
              case 5:
                Entity.player.setHidden();
                continue;
              case 6:
                Entity.player.clearHidden();
                continue;
              default:
                continue;
            }
          }
          if (evType == 4) {
            switch (evp1) {
              case 0:
                bonusCounter = 0;
                comboCount = 0;
                fadeStep = 0;
                continue;
              case 1:
                // Bars of 70 or 50 px: 1 and 4 show them at once, 2 and 5 open them, 3 and 6 close
                // them.
                comboCount = 70;
                bonusCounter = 1;
                fadeStep = 70;
                continue;
              case 2:
                comboCount = 70;
                bonusCounter = 2;
                continue;
              case 3:
                comboCount = 70;
                bonusCounter = 3;
                continue;
              case 4:
                comboCount = 50;
                bonusCounter = 4;
                fadeStep = 50;
                continue;
              case 5:
                comboCount = 50;
                bonusCounter = 5;
                continue;
              case 6:
                comboCount = 50;
                bonusCounter = 3;
                continue;
              default:
                continue;
            }
          }
          if (evType == 3) {
            stopSprite(evp1);
            break;
          }
          if (evType == 6) {
            sprite = findByKey(evp1);
            if (sprite != null) {
              sprite.deactivate();
            }
            break;
          }
          if (evType == 11) {
            updateSprites(evp1);
            break;
          }
          if (evType == 2) {
            cursorIdx = evp1;
            break;
          }
          if ((evType == 21) || (evType == 22) || (evType == 23) || (evType == 24) || (evType == 25)) {
            flashTimer = 0;
            cursorCount = evp1;
            boardCount = evType;
            counterX = 0;
            break;
          }
          if (evType == 26) {
            flashTimer = 1;
            break;
          }
          if (evType == 15) {
            applyEvent(evp1);
            break;
          }
          if (evType == 16) {
            clipFlags = 0;
            break;
          }
          if (evType == 17) {
            clipFlags = 983055;
            break;
          }
          if (evType == 18) {
            if (evp1 == 0) {
              Entity.player.frames[11] = 1;
              break;
            }
            if (evp1 == 1) {
              Entity.player.frames[11] = 0;
            }
            break;
          }
          if (evType == 30) {
            startState(9);
            // Values below 10 are lifted by 10, so bossRound is at least 10 here.
            if (evp1 < 10)
              evp1 += 10;
            bossRound = evp1;
            break;
          }
          if (evType == 31) {
            flashTimer = 2;
            cursorCount = evp1;
            // 16416 is 0x4020, the bits of -5 and '5', the keys that advance the text.
            GameState.lockMask = 16416;
            anchorY = 0;
            anchorW = -1;
            break;
          }
          if (evType == 32) {
            Entity.setLevelFlag(evp1);
            break;
          }
          if (evType == 19) {
            flagG = true;
            System.out.println("setting sKip to the soft key action");
            setHighlight(1036, -1);
            break;
          }
          if (evType == 35) {
            playSound(evp1);
            break;
          }
          if (evType == 36) {
            // frames[45] is counted at 200 points each in the level score.
            Entity.player.frames[45] += 1;
            break;
          }
          if (evType == 40) {
            knockbackSprites();
            break;
          }
          if (evType == 41) {
            // Ends the level on the next check in run().
            endFlag = 1;
          }
          break;
        }
        case 46: {
          int animIdx48 = byteBuffer2[(counterP++)] & 0xFF;
          int animT48 = byteBuffer2[(counterP++)] & 0xFF;
          new StringBuffer().append("SetAnimBase(").append(animIdx48).append(", ").append(animT48).append(");").toString();
          animBase[animIdx48] = animT48;
          break;
        }
        // An unknown opcode is skipped as one byte.
        default: {
          new StringBuffer().append("ERROR !!! (Instr: ").append(counterQ).append(",  OpCodePos: ").append(counterP).append("/").append(counterO).append(")").toString();
          break;
        }
      }
    } while (counterP != counterO);
  }

  /**
   * Looks up the object with tag n and calls activate on it; script event 3 uses it.
   */
  static void stopSprite(int n) {
    Entity sprite = findByKey(n);
    if (sprite != null) {
      sprite.activate();
    }
  }

  /**
   * Sets frames[3] to -50 on every object of kind 18; script event 40.
   */
  private static void knockbackSprites() {
    for (int i = 0; i < objectCount; i++) {
      if (objects2[i].kind == 18) {
        objects2[i].frames[3] = -50;
      }
    }
  }

  private static void drawDialogFrame(int textIndex, int boxType) {
    int anchor = 0;
    int x = 0;
    int y = 0;
    // Box types 21 to 25 are fixed placements: two near the top, one centred, and two bottom
    // corners.
    if (boxType == 21) {
      anchor = 17;
      x = 120;
      y = 45;
    } else if (boxType == 22) {
      anchor = 17;
      x = 120;
      y = 65;
    } else if (boxType == 23) {
      anchor = 3;
      x = 120;
      y = 160;
    } else if (boxType == 24) {
      anchor = 36;
      x = 8;
      y = 250;
    } else if (boxType == 25) {
      anchor = 40;
      x = 232;
      y = 250;
    }
    if (flashTimer == 0) {
      // During the fade counterX starts at 1, so palettes 8, 7 and 6 each last three frames before
      // palette 0.
      if (counterX < 9) {
        textRenderer.setPalette(8 - counterX / 3);
      } else if (counterX >= 9)
        textRenderer.setPalette(0);
    }
    String txt = getText(textIndex);
    textRenderer.drawWrapped(graphics, txt, x, y, 232, anchor);
  }

  // Reveals the text a word at a time and starts a new page once it overflows the box.
  private static void drawTypewriterText(String msg, int x, int y, int width, int clipWidth, int style) {
    int nextWord = 3;
    int i;
    char c;
    if ((anchorX < msg.length() - 1) && (anchorY < counterY)) {
      for (i = anchorX + 1; i < msg.length(); i++) {
        c = msg.charAt(i);
        if ((c != ' ') && (c != '/') && (c != '-') && (c != '\n') && (!(i == msg.length() - 1))) continue;
        nextWord = i - anchorX;
        if (!(i == msg.length() - 1)) break;
        nextWord = i - anchorX + 1;

        break;
      }
      if (anchorW < 0) {
        anchorX += nextWord;
        if (anchorX > msg.length() - 1)
          anchorX = msg.length();
        i = textRenderer.getWrappedHeight(msg.substring(cameraX2, anchorX), width);
        if (i > 44) {
          anchorW = 0;
          anchorX -= nextWord;
        }
      } else if (anchorW == 1) {
        anchorW = -1;
        anchorX = (cameraX2 = anchorX + 1);
        if (anchorX >= msg.length())
          anchorX = (cameraX2 = msg.length() - 1);
      }
    } else {
      anchorY = counterY;
      flashTimer = -1;
      anchorW = -1;
    }

    graphics.setClip(x, y - 4, clipWidth, 50);
    textRenderer.drawWrapped(graphics, msg.substring(cameraX2, anchorX), x, y, width, 20);
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Menu background, frame 1 of animation 1.
   */
  private static void drawBackground2() {
    background.drawAnimFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
  }

  /**
   * The min and max arguments are not used: the value moves 2 per call between 20 and 55. The
   * direction lives in the shared bounceDir field.
   */
  private static int oscillate(int value, int min, int max) {
    if (bounceDir)
      value += 2;
    else
      value -= 2;

    if ((value >= 55) || (value <= 20)) {
      value = bounceDir ? 55 : 20;
      bounceDir = !bounceDir;
    }
    return value;
  }

  private static boolean hasSavedGame() {
    return 0 + levelIndex > 0;
  }

  /**
   * Returns a copy one entry shorter, skipping the first entry equal to key; callers pass an id
   * that is in the list.
   */
  private static short[] removeShort(short[] arr, int key) {
    short[] newArr = new short[arr.length - 1];
    int destIndex = 0;
    for (int i = 0; i < arr.length; i++) {
      if (arr[i] == key)
        i++;

      if (i < arr.length) {
        newArr[destIndex] = arr[i];
      }

      destIndex++;
    }
    return newArr;
  }

  /**
   * Alpha runs from alpha1 near the top to alpha2 on the bottom row. The pixels are filled from
   * the end of colorBuffer backwards, and w * h must fit its 84000 entries; a 240x18 row uses
   * 4320.
   */
  private static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int rgb, int alpha1, int alpha2) {
    int rgb2 = rgb & 0xFFFFFF;
    int pos = w * h;
    for (int y2 = h - 1; y2 >= 0; y2--) {
      int alpha = alpha1 + (alpha2 - alpha1) * (y2 + 1) / h;
      int color = alpha << 24 | rgb2;
      for (int x2 = w - 1; x2 >= 0; x2--) {
        colorBuffer[(--pos)] = color;
      }
    }
    // An image of the pixels is drawn rather than drawRGB, which the MicroEmulator host writes
    // straight into the frame, neither clipped nor blended.
    graphics.drawImage(Image.createRGBImage(colorBuffer, w, h, true), x, y, 20);
  }

    private static void fillTranslucentRect(Graphics graphics, int x, int y, int w, int h, int rgb, int alpha) {
        fillGradientRect(graphics, x, y, w, h, rgb, alpha, alpha);
    }

  /**
   * The button reaches h / 2 past each side. It is a dark shadow drawn twice one pixel apart, then
   * a body in two shades; the pressed look uses brighter colours.
   */
  private static void drawButton(Graphics graphics, int x, int y, int w, int h, boolean pressed) {
    if (!pressed) {
      fillGradientRect(graphics, x - (h >> 1), y, w + h, h, 0, 180, 180);
      fillGradientRect(graphics, x - (h >> 1), y + 1, w + h, h, 0, 180, 180);
      fillGradientRect(graphics, x - (h >> 1) + 1, y + 1, w + h - 2, h - 2, 7661369, 100, 100);
      fillGradientRect(graphics, x - (h >> 1) + 1, y + 2, w + h - 2, h - 2, 7661369, 100, 100);
    } else {
      fillGradientRect(graphics, x - (h >> 1), y, w + h, h, 0, 180, 180);
      fillGradientRect(graphics, x - (h >> 1), y + 1, w + h, h, 0, 180, 180);
      fillGradientRect(graphics, x - (h >> 1) + 1, y + 1, w + h - 2, h - 2, 6686218, 150, 150);
      fillGradientRect(graphics, x - (h >> 1) + 1, y + 2, w + h - 2, h - 2, 15148821, 150, 150);
    }
  }

  /**
   * y and h are not used; the bar is always drawn at y 304.
   */
  private static void drawSoftKeyBar(Graphics graphics, int x, int y, int w, int h, boolean pressed) {
    if (!pressed) {
      graphics.setColor(0);
      graphics.fillRoundRect(x - 8, 304, w + 17, 17, 17, 17);
      graphics.fillRoundRect(x - 8, 305, w + 17, 17, 17, 17);
      graphics.setColor(15148821);

      graphics.fillRoundRect(x - 8 + 1, 305, w + 17 - 2, 15, 15, 15);

      graphics.setColor(6686218);
      graphics.fillRoundRect(x - 8 + 1, 306, w + 17 - 2, 15, 15, 15);
    } else {
      graphics.setColor(0);
      graphics.fillRoundRect(x - 8, 304, w + 17, 17, 17, 17);
      graphics.fillRoundRect(x - 8, 305, w + 17, 17, 17, 17);
      graphics.setColor(6686218);

      graphics.fillRoundRect(x - 8 + 1, 305, w + 17 - 2, 15, 15, 15);

      graphics.setColor(15148821);
      graphics.fillRoundRect(x - 8 + 1, 306, w + 17 - 2, 15, 15, 15);
    }
  }

    /**
     * The soft-key labels: -1 hides a key. The left one is highlightCol, the right one highlightRow.
     */
    private static void setHighlight(int left, int right) {
        highlightCol = left;
        highlightRow = right;
    }

    /**
     * Draws the soft keys over the touch areas that pointerPressed tests. In play and in the
     * puzzle the pause key is the 34x34 box at the top left.
     */
    private static void drawOverlay() {
        graphics.setClip(0, 0, 240, 320);
        if (highlightCol == 1019 && (screenState == 5 || screenState == 9)) {
            fillTranslucentRect(graphics, 2, 2, 34, 34, cornerButtonTouched ? 15148821 : 0, 150);
            textRenderer.drawString(graphics, getText(1019), 19, 19, 3);
        } else if (highlightCol != -1) {
            int width = highlightCol == 1037 || highlightCol == 1014 ? 80 : 50;
            drawSoftKeyBar(graphics, 10, 304, width - 17, 17, leftSoftKeyTouched);
            textRenderer.drawString(graphics, getText(highlightCol), 2 + width / 2, 313, 3);
        }
        if (highlightRow != -1) {
            drawSoftKeyBar(graphics, 191, 304, 33, 17, rightSoftKeyTouched);
            textRenderer.drawString(graphics, getText(highlightRow), 208, 313, 3);
        }
    }

  // Draws a label; text too wide for the screen scrolls sideways inside a clip.
  private static void drawHighlightedText(Graphics g, String msg, int x, int y, int anchor) {
    // The scroll restarts whenever a different label arrives.
    if (!msg.equals(label)) {
      lastSpriteC = 0;
    }
    label = msg;
    textRenderer.measureString(msg);
    lastSpriteB = Sprite.textWidth;

    int drawX = x;
    if ((anchor & 0x8) != 0)
      drawX -= lastSpriteB;
    else if ((anchor & 0x1) != 0) {
      drawX -= (lastSpriteB >> 1);
    }
    // Wide main-menu labels are shifted so they end near the right edge instead of scrolling.
    if ((screenState == 6) && (lastSpriteB > 180)) {
      drawX = 206 - lastSpriteB / 2;

      textRenderer.drawString(g, msg, drawX, y, anchor);
    } else {
      if ((screenState != 6) && (lastSpriteB > 240 - (drawX << 1))) {
        graphics.setClip(24, 0, 192, 320);
        textRenderer.drawString(g, msg, x - lastSpriteC, y, anchor);
        // Scrolls 2 px per frame. When the text has fully passed, the offset becomes -192 so it
        // enters again from the right of the 192 px window.
        lastSpriteC += 2;
        if (-lastSpriteC + lastSpriteB <= 0) {
          lastSpriteC = -192;
          return;
        }
      } else {
        textRenderer.drawString(g, msg, x, y, anchor);
      }
    }
  }

  /**
   * Backdrop of the pause menus: the frozen world with black bands for play, plain black for the
   * puzzle, and title 1028.
   */
  private static void drawScreen() {
    if ((11 == screenState) || (11 == menuState)) {
      drawBackground();
      drawHitBoxes(intBufferB);
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 70);
      graphics.fillRect(0, 250, 240, 70);
    } else if ((18 == screenState) || (18 == menuState)) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
    }
    textRenderer.setPalette(0);
    String labelName = getText(1028);
    textRenderer.drawString(graphics, labelName, 120, 32, 3);
  }

    private static void drawHint() {
        System.out.println("draw hint stringggggggggggg");
        if (messageId != -1) {
            // A tap on the hint box acts as -5.
            if (isReleaseInRect(60, 270, 180, 50)) {
                System.out.println("IT IS OKKKKKKK");
                GloftMUM3.mainScreen.keyPressed(-5);
                GloftMUM3.mainScreen.keyReleased(-5);
                needsRedraw = true;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 270, 240, 50);
            background2.animation.drawFrame(graphics, 91, 0, 320, 0);
            background2.animation.drawFrame(graphics, 94, 240, 315, 0);
            String hintStr = getText(messageId);
            drawTypewriterText(hintStr, 65, 275, 125, 130, 50);
            // The arrow shows once the page is full (action 0) or the text is done (action 4).
            if (anchorY >= counterY || anchorW == 0) {
                int intPlayer = anchorW != 0 ? 4 : 0;
                playerSprite.setAnimId(intPlayer);
                playerSprite.animation.drawAnimFrame(graphics, playerSprite.action, playerSprite.frameIndex, 220, 320, 0, 0, 0);
                playerSprite.updateAnimation();
            }
        }
    }

    private static void drawTimerBar() {
        drawObject(graphics, buttonA, 25, 121, 103);
        if (boardStage != 0) {
            textRenderer.drawString(graphics, getText(2016), 83, 3, 24);
            graphics.setColor(16770048);
            graphics.fillRect(62, 22, 162, 8);
            graphics.setColor(4399623);
            graphics.fillRect(63, 23, 160, 6);
            // The red fill is 160 * (50000 - puzzleTime) / 50000 pixels wide, so 25000 gives
            // 80 of the 160 track pixels. A value above 50000 gives a negative width, and fillRect
            // then draws nothing.
            int elapsed = (int) ((50000L - puzzleTime) * 160L / 50000L);
            graphics.setColor(16711680);
            graphics.fillRect(63, 23, elapsed, 6);
        }
    }

    /**
     * Lit cells use the frame 26 after their normal one, and non-pipe cells are skipped.
     */
    private static void drawCell(int cellRow, int cellCol, boolean visited) {
        byte cellValue = byteBufferB[cellRow * boardWidth + cellCol];
        int tileIndex = keyToBitOffset(cellValue) < 0 ? 0 : keyToBitOffset(cellValue) + 26;
        if (visited && tileIndex != 0) {
            drawObject(graphics, buttonA, tileIndex, boardOffsetX + cellCol * 26, boardOffsetY + cellRow * 26);
        }
    }

    private static void drawCells(boolean visible) {
        for (int rowIndex = 0; rowIndex < boardHeight; rowIndex++) {
            for (int columnIndex = 0; columnIndex < boardWidth; columnIndex++) {
                if (cellVisited[rowIndex * boardWidth + columnIndex]) {
                    drawCell(rowIndex, columnIndex, true);
                }
            }
        }
    }

    private static void redrawCell(int rowIndex, int columnIndex) {
        drawCellImage(rowIndex, columnIndex, byteBufferB[rowIndex * boardWidth + columnIndex]);
        drawCell(rowIndex, columnIndex, cellVisited[rowIndex * boardWidth + columnIndex]);
    }

    private static void drawCellImage(int rowIndex, int columnIndex, int cellValue) {
        int tileFrame;
        if ((tileFrame = keyToBitOffset(cellValue)) >= 0) {
            drawObject(graphics, buttonA, tileFrame, boardOffsetX + columnIndex * 26, boardOffsetY + rowIndex * 26);
        }
    }

    private static void drawBoard() {
        int cellIdx = 0;
        for (int rowIndex = 0; rowIndex < boardHeight; rowIndex++) {
            for (int columnIndex = 0; columnIndex < boardWidth; columnIndex++) {
                // A tap on a cell moves the selector there and sends -5, which rotates it in stage
                // 1.
                if (isReleaseInRect(columnIndex * 26 + boardOffsetX,
                        rowIndex * 26 + boardOffsetY + 12, 26, 26)) {
                    cursorCol2 = columnIndex;
                    cursorRow = rowIndex;

                    GloftMUM3.mainScreen.keyPressed(-5);
                    GloftMUM3.mainScreen.keyReleased(-5);

                    needsRedraw = true;
                }
                drawCellImage(rowIndex, columnIndex, byteBufferB[cellIdx++]);
            }
        }

        // Start marker at the top-left and end marker at the bottom-right, in their idle
        // animations 50 and 52.
        drawObject(graphics, aniObject, 50, boardOffsetX + 79, boardOffsetY + 20);
        drawObject(graphics, bottomPanel, 52, boardOffsetX + boardWidth * 26 - 77, boardOffsetY + boardHeight * 26 - 84);
    }

    // Rotates a 4-bit direction mask left by shift % 4 places.
    private static byte rotateNibbles(int nibbles, int shift) {
        shift %= 4;
        int right = nibbles << shift;
        return (byte) ((right & 0xF) | ((right >> 4) & 0xF));
    }

    private static void clearVisited() {
        for (int rowIndex = 0; rowIndex < boardHeight; rowIndex++) {
            for (int columnIndex = 0; columnIndex < boardWidth; columnIndex++) {
                cellVisited[rowIndex * boardWidth + columnIndex] = false;
            }
        }
    }

    private static void setCursor(int startColumn, int startRow, int side) {
        cursorCol = startColumn;
        cursorRowSel = startRow;
        cellValue = side;
    }

    /**
     * One trace step. cellValue holds the side the trace entered by; if the pipe opens there, the
     * other open side is the exit. The cursor moves through the exit, and rotating the exit by two
     * sides gives the side entered in the next cell: 1 becomes 4 and 2 becomes 8. A visited cell
     * stops the trace.
     */
    private static boolean moveCursor() {
        int cellOffset = cursorRowSel * boardWidth + cursorCol;
        if ((byteBufferB[cellOffset] & cellValue) != 0) {
            cellValue = byteBufferB[cellOffset] & (~cellValue);
            if (cellVisited[cellOffset]) {
                return false;
            }
            cellVisited[cellOffset] = true;
            switch (cellValue) {
                case 1: // Down
                    if (cursorRowSel < boardHeight - 1) {
                        cursorRowSel += 1;
                        break;
                    } else {
                        // When a trace stops at the board edge, cellValue keeps the unrotated exit
                        // side and the cursor stays on the last cell. isConnected compares exactly
                        // these values.
                        return false;
                    }
                case 2: // Left
                    if (cursorCol > 0) {
                        cursorCol -= 1;
                        break;
                    } else {
                        return false;
                    }
                case 4: // Up
                    if (cursorRowSel > 0) {
                        cursorRowSel -= 1;
                        break;
                    } else {
                        return false;
                    }
                case 8: // Right
                    if (cursorCol < boardWidth - 1) {
                        cursorCol += 1;
                        break;
                    } else {
                        return false;
                    }
            }

            cellValue = rotateNibbles(cellValue, 2);
        } else {
            return false;
        }
        return true;
    }

    private static boolean isConnected(int startColumn, int startRow, int mask, int finishColumn, int finishRow,
                                      int side) {
        // Steps the trace until it stops, then checks where and how it stopped.
        setCursor(startColumn, startRow, mask);

        while (moveCursor()) {
            ;
        }

        if (cursorCol == finishColumn && cursorRowSel == finishRow && cellValue == side) {
            return true;
        }

        return false;
    }

    private static void resetBoard() {
        for (int rowIndex = 0; rowIndex < boardHeight; rowIndex++) {
            for (int columnIndex = 0; columnIndex < boardWidth; columnIndex++) {
                cellVisited[rowIndex * boardWidth + columnIndex] = false;
            }
        }
        clearVisited();
        // The replay starts at the bottom-right cell entering from below.
        setCursor(boardWidth - 1, boardHeight - 1, 1);
        markerIndex = computeTileType(cursorCol, cursorRowSel, cellValue);
        animating2 = false;
        finished = false;
    }

    /**
     * Lays out the board of round bossRound. Its size comes from levelSizes. A path of two-sided
     * pipes climbs from the bottom edge under the bottom-right cell to the top edge over the
     * top-left cell, the other cells get random pipes, and then every cell is turned at random.
     */
    private static void initPuzzleBoard() {
        byte[] pipes = {3, 5, 6, 9, 10, 12};
        boardWidth = levelSizes[(bossRound - 10) * 2];
        boardHeight = levelSizes[(bossRound - 10) * 2 + 1];
        boardOffsetX = 119 - boardWidth * 13;
        byteBufferB = new byte[boardWidth * boardHeight];
        cellVisited = new boolean[byteBufferB.length];
        for (int i = 0; i < byteBufferB.length; i++) {
            byteBufferB[i] = pipes[randomRange(0, pipes.length - 1)];
        }
        // Each path cell joins the side it is entered by and the side it is left by: up (4) or
        // left (2) at random while both stay on the board.
        int col = boardWidth - 1;
        int row = boardHeight - 1;
        int entry = 1;
        while (true) {
            // The path must climb in the first column and must go left in the top row.
            int exit = col == 0 || row > 0 && randomRange(0, 1) == 0 ? 4 : 2;
            byteBufferB[row * boardWidth + col] = (byte) (entry | exit);
            if (exit == 2) {
                col--;
                entry = 8;
            } else if (row-- > 0) {
                entry = 1;
            } else {
                break;
            }
        }
        for (int i = 0; i < byteBufferB.length; i++) {
            // Turning every cell at random hides the path; each pipe keeps its two sides.
            byteBufferB[i] = rotateNibbles(byteBufferB[i], randomRange(0, 3));
        }
        cursorRow = cursorCol2 = cursorRowOld = cursorColOld = 0;
        // A puzzle opens on its intro text; a new round of the challenge goes on to stage 1.
        setBoardStage(0);
        messageId = 2005;
        puzzleSolved = false;
        finished = false;
        animating2 = false;
        needsRedraw = true;
    }

    /**
     * Each stage starts its hint text from the beginning.
     */
    private static void setBoardStage(int stage) {
        boardStage = stage;
        needsRedraw = true;
        advanceDialog();
    }

    /**
     * Restarts the typewriter for the next message: nothing revealed, first page.
     */
    private static void advanceDialog() {
        anchorX = 0;
        cameraX2 = 0;
        anchorY = 0;
        anchorW = -1;
    }

    /**
     * Entering or resuming the puzzle restarts the pacing of its random remarks.
     */
    private static void resetCounters() {
        eventTimer = 0;
    }

    /**
     * A failed story puzzle leaves for the main menu.
     */
    private static void returnToMenu() {
        changeState(6);
    }

    /**
     * Frees the puzzle's sprite and texts.
     */
    private static void releasePuzzle() {
        if (buttonA != null) {
            buttonA.animation.release();
        }
        buttonA = buttonB = aniObject = bottomPanel = null;
        messages = null;
    }

    /**
     * Drops one round's board; the level underneath is untouched.
     */
    private static void clearLevelBuffers() {
        byteBufferB = null;
        cellVisited = null;
        intBuffer = null;
    }

    /**
     * The animation of a cell's pipe: four per two-sided pipe (1 down, 2 left, 4 up, 8 right), or -1
     * for a cell that is no such pipe.
     */
    private static int keyToBitOffset(int sides) {
        switch (sides) {
            case 5: return 0;
            case 10: return 4;
            case 3: return 8;
            case 9: return 12;
            case 6: return 16;
            case 12: return 20;
            default: return -1;
        }
    }

    private static void drawMessageBox(String text) {
        fillTranslucentRect(graphics, 10, 110, 220, 100, 0, 200);
        textRenderer.setPalette(0);
        textRenderer.drawWrapped(graphics, text, 120, 160, 200, 3);
    }

    private static void fillRectColor(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void drawArcOutline(int x, int y, int w, int h, int startAngle, int arcAngle, int color) {
        graphics.setColor(color);
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    /**
     * Picks frame offset 2 when the entry side is a lower bit than the other open side, or 3
     * otherwise; a cell of 6 entered by 2 gives 2.
     */
    private static int computeTileType(int tileColumn, int tileRow, int tileMask) {
        int cellOffset = -0;
        byte cell = byteBufferB[cellOffset + tileRow * boardWidth + tileColumn];
        if (tileMask < (cell & (~tileMask))) {
            return 2;
        }
        return 3;
    }

    /**
     * Fills the first empty slot. The top byte is a column from 0 to 11, the second byte a sway
     * phase, and the low byte a speed from 0 to 5; the time byte starts at 0.
     */
    private static void spawnParticle() {
        int emptySlot = 0;
        int intMonsters = 0;
        for (int slotIndex = 0; slotIndex < intBuffer.length; slotIndex++) {
            if (intBuffer[emptySlot] == intMonsters) {
                int yOffset = randomRange(0, 11) & 255;
                int xOffset = randomRange(0, 256) & 255;
                int speed = randomRange(0, 5) & 255;

                intBuffer[emptySlot] = ((yOffset << 24) | (xOffset << 16) | speed);
                return;
            }

            emptySlot++;
        }
    }

    /**
     * Bubbles rise from the bottom, swaying sideways, by (4 + speed)% of the height per frame, and
     * are freed past 100%. Speed 0 takes 26 frames and speed 5 takes 12.
     */
    private static void updateParticles() {
        int emptySlot = 0;
        int intMonsters = 0;
        graphics.setClip(0, 0, 240, 320);
        for (int slotIndex = 0; slotIndex < intBuffer.length; slotIndex++) {
            if (intBuffer[emptySlot] != intMonsters) {
                // Extract information
                int yOffset = intBuffer[emptySlot] >>> 24;
                int xOffset = (intBuffer[emptySlot] >> 16) & 255;
                int time = (intBuffer[emptySlot] >> 8) & 255;
                int speed = intBuffer[emptySlot] & 255;
                int angle = 90 - xOffset;

                // Calculate position
                int drawX = (yOffset * 240) / 10 + ((sin(angle) * (5 + speed)) >> 8);
                int drawY = 320 - ((time * 320) / 100);

                // Draw the circle
                drawArcOutline(drawX, drawY, 4 + speed * 2, 4 + speed * 2, 0, 360, 0xffffff);

                // Update the particle
                time += 4 + speed;
                xOffset = (xOffset + 30) % 256;

                if (time > 100) {
                    intBuffer[emptySlot] = 0;
                } else {
                    intBuffer[emptySlot] = (yOffset & 255) << 24 | (xOffset & 255) << 16 | (time & 255) << 8 |
                            (speed & 255);
                }
            }
            emptySlot++;
        }
    }

    /**
     * Draws each particle as a white square 1 to 3 px wide. The array holds five ints per particle
     * and three trailing ints for the stride and the bounds.
     */
    private static void drawHitBoxes(int[] hur) {
        int i = 0;
        if (hur != null) {
            if (isPlayingState()) {
                int l = hur.length - 3;
                graphics.setColor(0xffffff);
                for (; i < l; i += 5) {
                    int x = hur[i];
                    int y = hur[i + 1];
                    // bounds and cameraPos are subtracted and then shifted right by 8 to get
                    // screen pixels, while frames are added to the shifted edge unscaled. A
                    // square is filled unless the point is inside the current object's box, or it
                    // is filled when the point is inside the target's box.
                    if (Entity.currentObject == null || !Entity.rectsOverlap(cameraPos, Entity.currentObject.bounds)
                            || !Entity.pointInBox(x, y,
                            (Entity.currentObject.bounds[0] - cameraPos[0]) >> 8,
                            ((Entity.currentObject.bounds[0] - cameraPos[0]) >> 8)
                                    + Entity.currentObject.frames[0],
                            (Entity.currentObject.bounds[1] - cameraPos[1]) >> 8,
                            ((Entity.currentObject.bounds[1] - cameraPos[1]) >> 8)
                                    + Entity.currentObject.frames[1])
                            || (Entity.currentObject.target != null && Entity.pointInBox(x, y,
                            (Entity.currentObject.target.bounds[0] - cameraPos[0]) >> 8,
                            ((Entity.currentObject.target.bounds[0] - cameraPos[0]) >> 8)
                                    + Entity.currentObject.target.frames[0],
                            (Entity.currentObject.target.bounds[1] - cameraPos[1]) >> 8,
                            ((Entity.currentObject.target.bounds[1] - cameraPos[1]) >> 8)
                                    + Entity.currentObject.target.frames[1]))) {

                        graphics.fillRect(x, y, hur[i + 4], hur[i + 4]);
                    }
                }
            }
        }
    }

    /**
     * Reads and writes counting from the end of the array: offset 0 is the last entry.
     */
    private static void setFromEnd(int[] data, int offset, int value) {
        data[data.length - 1 - offset] = value;
    }

    private static int getFromEnd(int[] data, int offset) {
        return data[data.length - 1 - offset];
    }

    /**
     * Levels 7 and 8 have particles.
     */
    static boolean isPlayingState() {
        if (7 == levelIndex || 8 == levelIndex) {
            return true;
        }
        return false;
    }

    private static void drawTicker() {
        drawBackground2();
        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, 240, 320);
        textRenderer.setPalette(0);
        textRenderer.drawWrapped(graphics, message, 120, 320 - messageTimer, 240, 17);
        messageTimer += tickerSpeed;
        // The text starts at the bottom and rises tickerSpeed pixels per frame. It restarts when its
        // anchor is bannerStatus pixels above the top, which happens when messageTimer equals 320
        // + bannerStatus.
        if (messageTimer - 320 >= bannerStatus) {
            messageTimer = 0;
        }
    }

    /**
     * Options screen. Over a pause menu it redraws in full every frame; otherwise only the cursor
     * row is repainted. The sound, vibration and difficulty rows show their current value.
     */
    private static void drawSelectableList() {
        hudY = oscillate(hudY, 55, 20);
        int top = 160 - (activeKeyMap.length - 1) * 18 / 2;
        for (int i = 0; i < activeKeyMap.length; i++) {
            if (isPointerInside(0, top + i * 21 - 9, 240, 18)) {
                cursor = i;
                needsRedraw = true;
            }
            if (isReleaseInRect(0, top + i * 21 - 9, 240, 18)) {
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
                cursor = i;
                needsRedraw = true;
            }
        }
        if (needsRedraw || menuState == 11 || menuState == 18) {
            graphics.setClip(0, 0, 240, 320);
            if (menuState == 11 || menuState == 18) {
                drawScreen();
            } else {
                drawBackground2();
            }
            for (int i = 0; i < activeKeyMap.length; i++) {
                textRenderer.setPalette(0);
                if (i == cursor) {
                    drawButton(graphics, 0, top - 2 + i * 21 - 9, 240, 20, true);
                } else {
                    drawButton(graphics, 0, top - 10 + i * 21, 240, 20, false);
                }
                if (activeKeyMap[i] == 1055) {
                    textRenderer.drawString(graphics, getText(activeKeyMap[i]) + " " + (soundEnabled ? getText(1057) : getText(1058)),
                            120, top + 21 * i, 3);
                } else if (activeKeyMap[i] == 1056) {
                    textRenderer.drawString(graphics, getText(activeKeyMap[i]) + " " + (vibrationEnabled ? getText(1057) : getText(1058)),
                            120, top + 21 * i, 3);
                } else if (activeKeyMap[i] == 1065) {
                    textRenderer.drawString(graphics, getText(activeKeyMap[i]) + " " + (getText(1062 + difficulty)),
                            120, top + 21 * i, 3);
                } else {
                    textRenderer.drawString(graphics, getText(activeKeyMap[i]), 120, top + 21 * i, 3);
                }
            }
            needsRedraw = false;
        } else if (activeKeyMap[cursor] == 1055) {
            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]) + " " + (soundEnabled ? getText(1057) : getText(1058)),
                    120, top + 21 * cursor, 3);
        } else if (activeKeyMap[cursor] == 1056) {
            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]) + " " + (vibrationEnabled ? getText(1057) : getText(1058)),
                    120, top + 21 * cursor, 3);
        } else if (activeKeyMap[cursor] == 1065) {
            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]) + " " + (getText(1062 + difficulty)),
                    120, top + 21 * cursor, 3);
        } else {
            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]), 120, top + 21 * cursor, 3);
        }
    }

    /**
     * Difficulty menu of a new game, titled 1066.
     */
    private static void drawMenuPrompt() {
        hudY = oscillate(hudY, 55, 20);
        int top = 160 - (activeKeyMap.length - 1) * 18 / 2;
        for (int i = 0; i < activeKeyMap.length; i++) {
            if (isPointerInside(0, top + i * 21 - 9, 240, 18)) {
                cursor = i;
                needsRedraw = true;
            }
            if (isReleaseInRect(0, top + i * 21 - 9, 240, 18)) {
                cursor = i;
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
                needsRedraw = true;
            }
        }
        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            drawBackground2();
            textRenderer.drawString(graphics, getText(1066), 120, 40, 3);
            for (int i = 0; i < activeKeyMap.length; i++) {
                textRenderer.setPalette(0);
                if (i == cursor) {
                    drawButton(graphics, 0, top - 1 + i * 21 - 9, 240, 20, true);
                } else {
                    drawButton(graphics, 0, top - 1 + i * 21 - 9, 240, 20, false);
                }
                textRenderer.drawString(graphics, getText(activeKeyMap[i]), 120, top + 21 * i, 3);
            }
            needsRedraw = false;
        } else {
            textRenderer.drawString(graphics, getText(activeKeyMap[cursor]), 120, top + 21 * cursor, 3);
        }
    }

    /**
     * Help pages: taps on the two arrows beside the page counter send -3 and -4. Page text is 1072
     * + cursor, and the counter reads page and total with a separator glyph between.
     */
    private static void drawPrompt() {
        if (isReleaseInRect(70, 278, 20, 20)) {
            GloftMUM3.mainScreen.keyPressed(-3);
            GloftMUM3.mainScreen.keyReleased(-3);
            needsRedraw = true;
        }
        if (isReleaseInRect(150, 278, 20, 20)) {
            GloftMUM3.mainScreen.keyPressed(-4);
            GloftMUM3.mainScreen.keyReleased(-4);
            needsRedraw = true;
        }
        if (needsRedraw == false) {
            return;
        }
        if (menuState == 6) {
            drawBackground2();
        } else {
            graphics.setClip(0, 0, 240, 320);
            fillRect(0, 0, 0, 240, 320);
        }
        textRenderer.drawWrapped(graphics, getText(1072 + cursor), 120, 160, 192, 3);
        textRenderer.drawString(graphics, (cursor + 1) + "   " + cursorStep, 120, 288, 3);
        textRenderer.drawGlyph(graphics, 47, 120 - (textRenderer.glyphData[190] & 0xff) / 2, Sprite.glyphY, 0);
        playerSprite.animation.drawAnimFrame(graphics, 14, (frameCounter / 4) % playerSprite.animation.getFrameCount(14), 120, 288, 0, 0, 0);
    }

    private static void drawDialog() {
        graphics.setClip(0, 0, 240, 320);
        fillRect(0xffffff, 0, 0, 240, 320);
        if (activePanel != null) {
            activePanel.setAnimId(2);
            activePanel.draw(graphics);
            activePanel.updateAnimation();
        }
    }

    private static void drawPendingMessage() {
        if (needsRedraw == false) {
            return;
        }
        needsRedraw = false;
        graphics.setClip(0, 0, 240, 320);
        fillRect(0xFFFFFF, 0, 0, 240, 320);
        textRenderer.setPalette(5);
        textRenderer.drawWrapped(graphics, getText(1084), 120, 160, 240, 3);
        textRenderer.setPalette(0);
    }

    /**
     * Single-item list of state 17, redrawn every frame.
     */
    private static void drawMenuWithHighlight() {
        drawBackground2();
        hudY = oscillate(hudY, 55, 20);
        int top = 160 - (activeKeyMap.length - 1) * 18 / 2;
        for (int i = 0; i < activeKeyMap.length; i++) {
            if (isPointerInside(0, top + i * 21 - 9, 240, 18)) {
                cursor = i;
                needsRedraw = true;
            }
            if (isReleaseInRect(0, top + i * 21 - 9, 240, 18)) {
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
                cursor = i;
                needsRedraw = true;
            }
        }
        for (int i = 0; i < activeKeyMap.length; i++) {
            textRenderer.setPalette(0);
            fillTranslucentRect(graphics, 0, top + i * 21 - 9, 240, 18, 0, 20);
            if (i == cursor) {
                fillTranslucentRect(graphics, 0, top + i * 21 - 9, 240, 18, 0xfa6d2b, hudY);
            }
            textRenderer.drawString(graphics, getText(activeKeyMap[i]), 120, top + 21 * i, 3);
        }
    }

    /**
     * High scores of nine levels, 30 px apart. Holding the top or bottom arrow scrolls 4 px per
     * frame between 9 and 60. Each arrow is hidden at its end, and it animates unless its key is
     * held.
     */
    private static void drawListScreen() {
        if (isPointerInRect(110, 40, 20, 20) && !flagC) {
            needsRedraw = true;
            scoreScrollY += 4;
            if (scoreScrollY > 60) {
                scoreScrollY = 60;
            }
        }
        if (isPointerInRect(110, 264, 20, 20) && !flagC) {
            needsRedraw = true;
            scoreScrollY -= 4;
            if (scoreScrollY < 9) {
                scoreScrollY = 9;
            }
        }
        drawBackground2();
        fillRect(0, 0, 10, 240, 20);
        textRenderer.setPalette(2);
        textRenderer.drawString(graphics, getText(1038), 120, 20, 3);
        graphics.setClip(0, 58, 240, 208);
        for (int i = 0; i < 9; i++) {
            textRenderer.setPalette(0);
            textRenderer.drawString(graphics, getText(1083) + " " + (i + 1), 25, scoreScrollY + i * 30, 20);
            textRenderer.setPalette(2);
            textRenderer.drawString(graphics, formatThousands(highScores[i]), 215, scoreScrollY + i * 30, 24);
        }
        graphics.setClip(0, 0, 240, 320);
        if (scoreScrollY != 60) {
            int frameIndex = 0;
            if (isKeyHeld(0x404) == false) {
                frameIndex = (frameCounter / 4) % playerSprite.animation.getFrameCount(18);
            }
            playerSprite.animation.drawAnimFrame(graphics, 18, frameIndex, 120, 50, 0, 0, 0);
        }
        if (scoreScrollY != 9) {
            int frameIndex = 0;
            if (isKeyHeld(0x900) == false) {
                frameIndex = (frameCounter / 4) % playerSprite.animation.getFrameCount(17);
            }
            playerSprite.animation.drawAnimFrame(graphics, 17, frameIndex, 120, 274, 0, 0, 0);
        }
    }

    /**
     * Question text confirmTextId above the two rows 1031 and 1032. The backdrop follows the state
     * that asked.
     */
    private static void drawTwoChoiceMenu() {
        for (int i = 0; i < 2; i++) {
            if (isPointerInside(0, 144 + i * 21 - 9, 240, 18)) {
                confirmChoice = i;
                needsRedraw = true;
            }
            if (isReleaseInRect(0, 144 + i * 21 - 9, 240, 18)) {
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
                confirmChoice = i;
                needsRedraw = true;
            }
        }
        if (needsRedraw) {
            if (menuState == 6) {
                drawBackground2();
            } else if (menuState == 11 || menuState == 18) {
                drawScreen();
            } else if (menuState == 16) {
                drawBackground2();
            }
        }
        textRenderer.setPalette(0);
        textRenderer.drawWrapped(graphics, getText(confirmTextId), 120, 128, 225, 33);
        hudY = oscillate(hudY, 55, 20);
        for (int i = 0; i < 2; i++) {
            if (i == confirmChoice) {
                drawButton(graphics, 0, 144 - 2 + i * 21 - 9, 240, 20, true);
            } else {
                drawButton(graphics, 0, 144 - 10 + i * 21, 240, 20, false);
            }
            textRenderer.drawString(graphics, getText(1031 + i), 120, 144 + i * 21, 3);
        }
    }

    /**
     * Turns the pressed key into a code for tutorial.start and goes back to the menu when that
     * returns true.
     */
    private static void selectAndStart() {
        int levelCode = 0;
        if (isKeyPressed(0x0404)) {
            levelCode = 21;
        } else if (isKeyPressed(0x900)) {
            levelCode = 32;
        } else if (isKeyPressed(0x1010)) {
            levelCode = 23;
        } else if (isKeyPressed(0x2040)) {
            levelCode = 24;
        } else if (isKeyPressed(0x10000)) {
            levelCode = 26;
        } else if (isKeyPressed(0xc020)) {
            levelCode = 25;
        }
        try {
            boolean starting = tutorial.start(levelCode);
            if (starting) {
                changeState(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawLoadingScreen() {
        if (needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int savedMode = textRenderer.getMode();
            textRenderer.setMode(3);
            textRenderer.drawWrapped(graphics, getText(1070), 120, 106, 240, 17);
            textRenderer.setMode(savedMode);
        }
    }

    /**
     * The results of a level, counted up over the first 20 frames: time, enemies, bonus, retries
     * and score, the difficulty, and a new best.
     */
    private static void drawTimerPanel() {
        // The panel is drawn once per request; run() asks every fifth frame while counting.
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        // The menu background was dropped with the level's data, so the panel is drawn on black.
        fillRect(0, 0, 0, 240, 320);
        textRenderer.setPalette(2);
        textRenderer.drawString(graphics, getText(1039), 120, 40, 3);
        int shown = resultTimer < 20 ? resultTimer : 20;
        int[] values = {bonusCounter2, Entity.player.frames[45], Entity.player.frames[44], attemptCount, scoreDelta};
        for (int i = 0; i < values.length; i++) {
            textRenderer.setPalette(0);
            textRenderer.drawString(graphics, getText(1040 + i), 30, 90 + i * 24, 6);
            textRenderer.setPalette(2);
            // Each value counts up as shown / 20: a score of 410 reads 205 on frame 10.
            textRenderer.drawString(graphics, formatThousands(values[i] * shown / 20), 210, 90 + i * 24, 10);
        }
        textRenderer.drawString(graphics, getText(1062 + difficulty), 120, 220, 3);
        if (blinkState && shown == 20) {
            textRenderer.drawString(graphics, getText(1061), 120, 244, 3);
        }
        textRenderer.setPalette(0);
    }

    /**
     * The first clear of the last level.
     */
    private static void drawClearScreen() {
        if (needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            textRenderer.setPalette(0);
            textRenderer.drawWrapped(graphics, getText(1069), 120, 160, 220, 3);
        }
    }

    /**
     * Record 1 holds 48 bytes: flagA, flagB, levelIndex, difficulty, flagPending, listLength and
     * vibration, then nine little-endian scores, battleRound at byte 43 and pendingCount at bytes
     * 44 to 47. loadSave creates the record on first run.
     */
    private static void writeSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("mum", true);
            int idx = 0;
            byteBufferD[idx++] = (byte) (flagA ? 1 : 0);
            byteBufferD[idx++] = (byte) (flagB ? 1 : 0);
            byteBufferD[idx++] = (byte) levelIndex;
            byteBufferD[idx++] = (byte) difficulty;
            byteBufferD[idx++] = (byte) (flagPending ? 1 : 0);
            byteBufferD[idx++] = (byte) listLength;
            byteBufferD[idx++] = (byte) (vibrationEnabled ? 1 : 0);
            for (int i = 0; i < 9; i++) {
                byteBufferD[idx++] = (byte) highScores[i];
                byteBufferD[idx++] = (byte) (highScores[i] >> 8 & 0xFF);
                byteBufferD[idx++] = (byte) (highScores[i] >> 16 & 0xFF);
                byteBufferD[idx++] = (byte) (highScores[i] >> 24);
            }
            byteBufferD[idx++] = (byte) battleRound;
            byteBufferD[idx++] = (byte) pendingCount;
            byteBufferD[idx++] = (byte) (pendingCount >> 8 & 0xFF);
            byteBufferD[idx++] = (byte) (pendingCount >> 16 & 0xFF);
            byteBufferD[idx] = (byte) (pendingCount >> 24);
            store.setRecord(1, byteBufferD, 0, 48);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * With fromLegacy only battleRound and pendingCount are read, so loading a level leaves the
     * settings alone. An empty store gets the current buffer as its first record.
     */
    private static void loadSave(boolean fromLegacy) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("mum", true)) != null && store.getNumRecords() > 0) {
                store.getRecord(1, byteBufferD, 0);
                int idx = 0;
                if (fromLegacy) {
                    battleRound = byteBufferD[43] & 0xFF;
                    pendingCount = (byteBufferD[44] & 0xFF) + ((byteBufferD[45] & 0xFF) << 8)
                            + ((byteBufferD[46] & 0xFF) << 16) + ((byteBufferD[47] & 0xFF) << 24);
                } else {
                    flagA = (byteBufferD[idx++] & 0xFF) != 0;
                    flagB = (byteBufferD[idx++] & 0xFF) != 0;
                    // levelIndex is read signed, so a saved -1 comes back as -1.
                    levelIndex = byteBufferD[idx++];
                    difficulty = byteBufferD[idx++] & 0xFF;
                    flagPending = (byteBufferD[idx++] & 0xFF) != 0;
                    listLength = byteBufferD[idx++] & 0xFF;
                    vibrationEnabled = (byteBufferD[idx++] & 0xFF) != 0;
                    for (int i = 0; i < 9; i++) {
                        highScores[i] = (byteBufferD[idx++] & 0xFF) + ((byteBufferD[idx++] & 0xFF) << 8)
                                + ((byteBufferD[idx++] & 0xFF) << 16) + ((byteBufferD[idx++] & 0xFF) << 24);
                    }
                }
            } else {
                store.addRecord(byteBufferD, 0, 48);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Full reset of progress and settings, flagPending included. The main menu's remembered row
     * moves up one while a saved game exists, because the level-list entry disappears with it.
     */
    private static void resetAllData() {
        if (hasSavedGame() && lastMenu > 0) {
            lastMenu--;
        }
        levelIndex = -1;
        battleRound = 0;
        pendingCount = 0;
        listLength = 0;
        difficulty = 1;
        flagPending = false;
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }
        vibrationEnabled = true;
    }

    /**
     * Same as resetAllData except that flagPending keeps its value.
     */
    private static void clearProgress() {
        if (hasSavedGame() && lastMenu > 0) {
            lastMenu--;
        }
        levelIndex = -1;
        battleRound = 0;
        pendingCount = 0;
        listLength = 0;
        difficulty = 1;
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }
        vibrationEnabled = true;
    }

    /**
     * Level 6 is the top-down level.
     */
    public static final boolean isTopDownLevel() {
        if (6 == levelIndex) {
            return true;
        }
        return false;
    }

    // Draws a thick line into the wrapping 264x352 back buffer, repeating it across the wrap edges.
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int thickness, int color) {
        // The line is drawn into the mode-4 buffer relative to the camera's tile, then repeated
        // across the wrap edges. Each extra pass of thickness is shifted 1 px right and half a
        // pixel down.
        int baseX = scrollX / 22 * 22;
        int baseY = scrollY / 22 * 22;
        int relX1 = (x1 >> 8) - baseX;
        int relY1 = (y1 >> 8) - baseY;
        int clipX = baseX % 264;
        int clipY = baseY % 352;
        int startX = relX1 + clipX;
        int startY = relY1 + clipY;
        int endX = startX + (x2 - x1 >> 8);
        int endY = startY + (y2 - y1 >> 8);
        baseGraphics.setColor(color);
        baseGraphics.setClip(clipX, clipY, 264 - clipX, 352 - clipY);
        for (int t = 0; t < thickness; t++) {
            baseGraphics.drawLine(startX + t, startY + t / 2, endX + t, endY + t / 2);
        }
        if (startX > 264 - clipX || endX > 264 - clipX) {
            baseGraphics.setClip(0, clipY, clipX, 352 - clipY);
            for (int t = 0; t < thickness; t++) {
                baseGraphics.drawLine(startX + t - 264, startY + t / 2, endX + t - 264, endY + t / 2);
            }
            if (startY > 352 - clipY || endY > 352 - clipY) {
                baseGraphics.setClip(0, 0, clipX, clipY);
                for (int t = 0; t < thickness; t++) {
                    baseGraphics.drawLine(startX + t - 264, startY + t / 2 - 352, endX + t - 264, endY + t / 2 - 352);
                }
            }
        }
        if (startY > 352 - clipY || endY > 352 - clipY) {
            baseGraphics.setClip(clipX, 0, 264 - clipX, clipY);
            for (int t = 0; t < thickness; t++) {
                baseGraphics.drawLine(startX + t, startY + t / 2 - 352, endX + t, endY + t / 2 - 352);
            }
        }
        baseGraphics.setClip(0, 0, 264, 352);
    }

    /**
     * Groups digits in threes: 1234567 gives "1,234,567", 0 gives "0" and -1500 gives "-1,500".
     */
    private static String formatThousands(int value) {
        String str = ",";
        String result = "";
        int val = value;
        if (value <= 0) {
            val = -val;
        }
        int group = 0;
        do {
            if (group == 3) {
                result = str + result;
                group = 0;
            }
            result = "" + val % 10 + result;
            group++;
        } while ((val /= 10) > 0);
        if (value < 0) {
            result = "-" + result;
        }
        return result;
    }

    /**
     * "/sound" holds a count byte and then each sound as an int size and its data. The first 12
     * are MIDI music and the rest are WAV effects.
     */
    private static void loadSounds() {
        try {
            DataInputStream stream;
            int count;
            playerPool = new Player[count = (stream = new DataInputStream(openCompressedResource("/sound")))
                    .readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                int size;
                byte[] data = new byte[size = stream.readInt()];
                stream.read(data, 0, size);
                ByteArrayInputStream soundStream = new ByteArrayInputStream(data);
                if (i >= 12) {
                    playerPool[i] = Manager.createPlayer(soundStream, "audio/x-wav");
                } else {
                    playerPool[i] = Manager.createPlayer(soundStream, "audio/midi");
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Music (below 12) replaces the current track unless a track with a lower number is playing.
     * The same track restarts, and tracks 9 and 2 loop forever. An effect interrupts another only
     * if that one's slot is not lower, and a playing effect is not restarted. 400 is
     * Player.STARTED.
     */
    public static void playSound(int trackIndex) {
        if (soundEnabled && trackIndex >= 0) {
            try {
                if (trackIndex < 12) {
                    if (playerPool[trackIndex] != null && (currentBgm == null || currentBgm.getState() != 400
                            || bgmIndex > trackIndex)) {
                        if (bgmIndex != trackIndex) {
                            if (currentBgm != null) {
                                stopSound();
                            }
                            (currentBgm = playerPool[trackIndex]).realize();
                        } else {
                            currentBgm.stop();
                        }
                        if (trackIndex == 9 || trackIndex == 2) {
                            currentBgm.setLoopCount(-1);
                        }
                        currentBgm.start();
                        bgmIndex = trackIndex;
                    }
                } else if (playerPool[trackIndex] != null && (currentSfx == null || currentSfx.getState() != 400
                        || activeSlot >= trackIndex)) {
                    if (activeSlot != trackIndex || currentSfx.getState() != 400) {
                        if (activeSlot != trackIndex) {
                            if (currentSfx != null) {
                                stopSfx();
                            }
                            (currentSfx = playerPool[trackIndex]).realize();
                        } else {
                            currentSfx.stop();
                        }
                        currentSfx.start();
                        activeSlot = trackIndex;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * bgmIndex is cleared even if stop or deallocate throws, so the next playSound will always
     * realize a player. This always returns -1.
     */
    private static int stopSound() {
        try {
            if (currentBgm == null) {
                return -1;
            }
            currentBgm.stop();
            try {
                currentBgm.deallocate();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        currentBgm = null;
        bgmIndex = -1;
        return -1;
    }

    /**
     * Stops and frees the current effect; on an exception the fields stay set.
     */
    private static int stopSfx() {
        try {
            if (currentSfx == null) {
                return -1;
            }
            currentSfx.stop();
            currentSfx.deallocate();
            currentSfx = null;
            activeSlot = -1;
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Resumes music that hideNotify stopped, once.
     */
    private static void playPendingTrack() {
        if (pendingIndex >= 0) {
            playSound(pendingIndex);
            pendingIndex = -1;
        }
    }

    /**
     * Past the end of the input it feeds 255.
     */
    private static int nextInputByte() {
        if (inputPos == inputLimit) {
            return 255;
        }
        return byteBufferE[inputPos++] & 0xFF;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // The 11-bit probability splits the range. A 0 moves the probability 1/32 of the way
        // toward 2048, a 1 moves it 1/32 toward 0, and the range is refilled a byte at a time once
        // it drops below 2^24.
        long bound = (rangeValue >> 11) * probabilities[index];
        if (pausedMillis < bound) {
            rangeValue = bound;
            int delta = 2048 - probabilities[index];
            probabilities[index] += delta >> 5;
            if (rangeValue < 16777216L) {
                pausedMillis = pausedMillis << 8 | nextInputByte();
                rangeValue <<= 8;
            }
            return 0;
        } else {
            rangeValue -= bound;
            pausedMillis -= bound;
            probabilities[index] -= probabilities[index] >> 5;
            if (rangeValue < 16777216L) {
                pausedMillis = pausedMillis << 8 | nextInputByte();
                rangeValue <<= 8;
            }
            return 1;
        }
    }

    /**
     * Decodes bits most significant first through a binary tree of probabilities; 3 bits give 0 to
     * 7.
     */
    private static int decodeBitTree(int base, int bits) {
        int m = 1;
        for (int i = bits; i > 0; i--) {
            m = (m << 1) + decodeBit(base + m);
        }
        return m - (1 << bits);
    }

    /**
     * Lengths come in three tiers: 0 to 7 and 8 to 15 per position state, or 16 to 271 shared.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    /**
     * Same as decodeBitTree, but the bits come least significant first.
     */
    private static int decodeReverseBits(int base, int bits) {
        int m = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + m);
            m = (m << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    // Decompresses an LZMA stream (13-byte header followed by data) into byteBufferF.
    private static void decodeLzma(byte[] input) {
        byte[] header = new byte[13];
        byte[] data = new byte[input.length - 13];
        System.arraycopy(input, 0, header, 0, 13);
        System.arraycopy(input, 13, data, 0, data.length);
        int[] props = new int[5];
        for (int p = 0; p < 5; p++) {
            props[p] = header[p] & 0xFF;
        }
        int outSize = 0;
        // Output size is the low four bytes of the eight-byte size field.
        for (int k = 0; k < 4; k++) {
            outSize += (header[k + 5] & 0xFF) << (k << 3);
        }
        int lc = 0;
        int lp = 0;
        int pb = 0;
        int rem = props[0];
        // The properties byte is (pb * 5 + lp) * 9 + lc; 93 gives pb 2, lp 0 and lc 3.
        while (rem >= 45) {
            pb++;
            rem -= 45;
        }
        while (rem >= 9) {
            lp++;
            rem -= 9;
        }
        lc = rem;
        // 1846 shared probabilities plus 768 per literal context: lc 3 and lp 0 give 1846 + 768 *
        // 8 = 7990.
        int probCount = 1846 + (768 << lc + lp);
        byteBufferF = new byte[outSize];
        probabilities = new short[probCount];
        int outLimit = outSize;
        byte[] src = data;
        int pbShift = pb;
        int lpShift = lp;
        int lcShift = lc;
        int srcLength = src.length;
        int probTotal = 1846 + (768 << lcShift + lpShift);
        short[] probs = probabilities;
        int state = 0;
        int prevMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int pbMask = (1 << pbShift) - 1;
        int lpMask = (1 << lpShift) - 1;
        int unused = 0;
        if (probCount << 1 < probTotal << 1) {
            probabilities = null;
            byteBufferE = null;
            System.gc();
            return;
        }
        for (int j = 0; j < probTotal; j++) {
            probs[j] = 1024;
        }
        int inputEnd = srcLength;
        byteBufferE = src;
        inputLimit = inputEnd;
        inputPos = 0;
        pausedMillis = 0L;
        rangeValue = 4294967295L;
        // The first five input bytes prime the code value.
        for (int n = 0; n < 5; n++) {
            pausedMillis = pausedMillis << 8 | nextInputByte();
        }
        while (outPos < outLimit) {
            int posBits = outPos & pbMask;
            // Probability layout: match flags from 0, rep flags at 192, 204, 216, 228 and 240,
            // distance slots at 432, distance bits at 688, alignment at 802, lengths at 818 and
            // 1332, literals at 1846.
            if (decodeBit(0 + (state << 4) + posBits) == 0) {
                int litBase = 1846 + 768
                        * (((outPos & lpMask) << lcShift) + ((prevByte & 0xFF) >> 8 - lcShift));
                // After a literal, states 0 to 3 return to 0, 4 to 9 drop by 3 and 10 to 11 drop
                // by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match, literal bits are predicted with the byte at distance rep0
                // until the first bit that differs.
                if (prevMatch != 0) {
                    byte matchByte = byteBufferF[outPos - rep0];
                    int m = litBase;
                    int symbol = 1;
                    do {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(m + (matchBit + 1 << 8) + symbol);
                        symbol = symbol << 1 | bit;
                        if (matchBit != bit) {
                            for (; symbol < 256; symbol = symbol << 1 | decodeBit(m + symbol)) {
                            }
                            break;
                        }
                    } while (symbol < 256);
                    prevByte = symbol & 0xFF;
                    prevMatch = 0;
                } else {
                    int m = litBase;
                    int symbol = 1;
                    while ((symbol = symbol << 1 | decodeBit(m + symbol)) < 256) {
                    }
                    prevByte = symbol & 0xFF;
                }
                byteBufferF[outPos++] = (byte) prevByte;
                continue;
            }
            prevMatch = 1;
            int len;
            if (decodeBit(state + 192) == 1) {
                if (decodeBit(state + 204) == 0) {
                    // A short rep repeats just the one byte at distance rep0.
                    if (decodeBit(240 + (state << 4) + posBits) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = byteBufferF[outPos - rep0] & 0xFF;
                        byteBufferF[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int rep;
                    // Choosing rep1, rep2 or rep3 moves it to the front of the four recent
                    // distances.
                    if (decodeBit(state + 216) == 0) {
                        rep = rep1;
                    } else {
                        if (decodeBit(state + 228) == 0) {
                            rep = rep2;
                        } else {
                            rep = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = rep;
                }
                len = decodeLength(1332, posBits);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posBits);
                int dist;
                // The distance slot comes from the tree for min(len, 3). Slot 9 has 3 extra bits
                // on base 24, so it covers 24 to 31.
                if ((dist = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    int numBits = (dist >> 1) - 1;
                    int base = (2 | dist & 1) << numBits;
                    if (dist < 14) {
                        rep0 = base + decodeReverseBits(base + 688 - dist - 1, numBits);
                    } else {
                        // Large distances read their middle bits straight from the range coder and
                        // the last four through the alignment tree.
                        int direct = numBits - 4;
                        long rangeTmp = rangeValue;
                        long codeTmp = pausedMillis;
                        int directBits = 0;
                        for (int d = direct; d > 0; d--) {
                            rangeTmp >>= 1;
                            directBits <<= 1;
                            if (codeTmp >= rangeTmp) {
                                codeTmp -= rangeTmp;
                                directBits |= 1;
                            }
                            if (rangeTmp < 16777216L) {
                                rangeTmp <<= 8;
                                codeTmp = codeTmp << 8 | nextInputByte();
                            }
                        }
                        rangeValue = rangeTmp;
                        pausedMillis = codeTmp;
                        int alignBase;
                        rep0 = (alignBase = base + (directBits << 4)) + decodeReverseBits(802, 4);
                    }
                } else {
                    rep0 = dist;
                }
                // The coded distance is one less than the real one.
                rep0++;
            }
            // Matches are at least two bytes long.
            len += 2;
            do {
                prevByte = byteBufferF[outPos - rep0] & 0xFF;
                byteBufferF[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outLimit);
        }
        probabilities = null;
        byteBufferE = null;
        System.gc();
    }

    /**
     * Each packed resource is a big-endian int size and an LZMA stream; the result reads the
     * decoded bytes. The names start with '/', so the class used for the lookup does not matter.
     * Any failure returns null.
     */
    private static InputStream openCompressedResource(String name) {
        try {
            DataInputStream stream;
            int size;
            byte[] input = new byte[size = (stream = new DataInputStream(name.getClass().getResourceAsStream(name)))
                    .readInt()];
            stream.readFully(input);
            stream.close();
            decodeLzma(input);
            ByteArrayInputStream outStream = new ByteArrayInputStream(byteBufferF);
            byteBufferF = null;
            return outStream;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Any value but 1 means the level is not finished.
     */
    public static void resetStateFlag() {
        endFlag = -2;
    }

    private static void updateSpriteFrame(int action, Sprite sprite) {
        if (!bloodEnabled) {
            // Actions 0 and 8 copy columns 3 and 4 into 0 and 1. Action 9 copies column 1 into 0.
            // Nothing changes while bloodEnabled is set.
            if (action == 0) {
                for (int i = 0; i < sprite.frameData.length; i++) {
                    sprite.frameData[i][0] = sprite.frameData[i][3];
                    sprite.frameData[i][1] = sprite.frameData[i][4];
                }
            } else if (action == 8) {
                for (int i = 0; i < sprite.frameData.length; i++) {
                    sprite.frameData[i][0] = sprite.frameData[i][3];
                    sprite.frameData[i][1] = sprite.frameData[i][4];
                }
            } else if (action == 9) {
                for (int i = 0; i < sprite.frameData.length; i++) {
                    sprite.frameData[i][0] = sprite.frameData[i][1];
                }
            }
        }
    }
}
