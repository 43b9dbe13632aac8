import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class Game extends Canvas implements Runnable {

    /**
     * Sixteen entries, each between 4 and 7; the trailing comma adds no element.
     */
    private static byte[] levelSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6,};

    private static int cursorStep = 4;
    private static int barHeight = 15;

    private static int hintTimer = 35;

    private static int pendingAction = 0;
    private static int lastAction = 0;

    private static DataInputStream dataStream;

    private static String[] stringTable;

    private static int cursorCount;
    private static int boardCount;

    private static int flashTimer = -1;

    private static short[] shortTableA = LookupTables.eventIds;
    private static short[] keyCodesA = {1018, 1014, 1023, 1024, 1015, 1026};
    private static short[] frameData = {1018, 1023, 1024, 1015, 1026};
    private static short[] keyCodesC = {1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
    private static short[] keyCodesD = {1037, 1022, 1059, 1085, 1023, 1024, 1038, 1025, 1026};
    private static short[] keyCodesE = {1037, 1022, 1059, 1086, 1023, 1024, 1038, 1025, 1026};
    private static short[] downKeyMap = {1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
    private static short[] idleKeyMap = {1055, 1056, 1065, 1077};
    private static short[] seqLose = {1060};
    private static short[] bonusIds = {1062, 1063, 1064};

    static int screenState = 0;

    private static int prevMenuState;
    private static int menuState;
    private static int nextMenuState;

    private static boolean stateLoaded;

    static boolean dirty = true;
    private static boolean needsRedraw = true;

    private static String[] labels;
    private static String[] labels2;
    private static String[] messages;

    static Graphics graphics;

    static Sprite[] sprites = new Sprite[64];
    private static Sprite textRenderer;

    static Entity playerSprite;
    private static Entity background2;
    private static Sprite background;

    private static boolean exitRequested;
    private static boolean paused = false;

    private static boolean paused2 = false;
    private static volatile boolean running = false;

    static int frameCounter;

    static int frameStep = 1;

    public static int levelWidth;
    public static int mapRows;

    private static Sprite[] fonts;

    private static byte[][] dialogData;
    private static byte[] fileBuffer;

    private static byte[][] byteTable;

    public static int[] colorPalette;

    public static int[] glyphWidths;

    private static int[] tileAreas;

    private static int iconX;

    private static byte[] byteBuffer;
    private static byte[] buffer;

    public static boolean inputLocked;

    public static int scrollX;
    public static int scrollY;

    private static int cameraX;
    private static int cameraY;

    private static int lastDx;
    private static int lastDy;

    private static int panelX;
    private static int panelY;
    private static int panelWidth;

    private static int phaseCounter2;

    public static int hintsUsed;
    public static int coinCount;

    public static int minCamX;

    public static int levelIndex2;

    static int[] cameraPos = new int[4];

    static int[] laneY = new int[4];

    static Entity board;

    static int cursorIdx;

    private static long loadedMask;

    private static Entity[] objects2;

    private static int objectCount;

    public static Entity[] objects = new Entity[300];

    public static int mapStep;

    private static Entity[] effectList = new Entity[150];

    private static int effectCount;

    public static Monster[] effects = new Monster[50];

    public static int effectCount2;

    private static int levelIndex = -1;

    private static int listLength;

    static int battleRound = 0;

    static int pendingCount;

    static int difficulty = 1;
    private static boolean flagPending;

    private static short[] activeKeyMap;

    private static int cursor;

    private static int lastMenu = -1;

    private static int menuStep = 1;

    private static short[] nextSeq;

    static int clipBottom;

    private static int fadeStep;

    private static int bonusCounter;

    private static int comboCount;

    static int scrollOffset;

    static int nextPhase;

    private static int highlightRow = -1;
    private static int highlightCol = -1;

    private static int stepIndex;

    private static int spawnDelay;

    private static boolean animating;

    private static int bonusTimer;

    private static int delayTimer;

    public static long elapsedMillis;

    private static long lastTime;

    static int clipFlags = 983055;

    private static int chainCount = 0;

    private static int focusIndex;

    private static int[] bitTree;

    private static int[][] gridData;

    private static int gridRow;
    private static int gridCol;

    private static short[] savedIdsA = new short[600];

    private static int prevIndex = -1;
    private static int prevItem;

    private static short[] removedIds = new short[600];

    private static boolean flagA;
    private static boolean flagB;

    private static Image spriteSheet;

    private static Graphics bufferGraphics;
    private static Image bufferImage;

    /**
     * This initializer also assigns bufferImage. It works because bufferImage is declared above
     * with no initializer of its own. If bufferImage is moved below this line with an initializer,
     * that initializer runs later and overwrites the image. The 240x320 size matches the size
     * passed to DisplayHelper.setup.
     */
    private static Graphics backBuffer = (bufferImage = Image.createImage(240, 320)).getGraphics();

    /**
     * One int per screen pixel: 240 * 320 = 76800.
     */
    private static int[] palette = new int[76800];

    /**
     * Four times the screen pixel count: 4 * 76800 = 307200.
     */
    private static int[] pixelBuffer = new int[307200];

    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    private static final java.util.Random random = new java.util.Random(System.currentTimeMillis());

    private static int[] curveTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};

    private static long[] lastPressTime = new long[22];
    private static long[] pressDuration = new long[22];

    private static int counterA;
    private static int counterB;
    private static int counterC = 0;
    private static int counterD = 0;

    public static int inputPressed = 0;

    private static int counterE = 0;
    private static int blockCount;
    private static int blockMask;
    private static int cursorLimit = 16;
    private static int lastCursorA = -1;
    private static int lastCursorB = -1;
    private static int lastCursorC = -1;
    private static int lastCursorD = -1;
    private static int lastCursorE = -1;

    private static boolean flagC = false;

    private static boolean dragging = false;

    private static int[] dragStartX = new int[2];
    private static int[] dragStartY = new int[2];

    private static int[] lastCellX = new int[2];
    private static int[] lastCellY = new int[2];

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static Image iconImage;
    private static Graphics baseGraphics;

    private static boolean dirty2;

    private static Sprite activeSprite;

    private static Entity activePanel;

    static int cursorX;
    static int scrollY2;

    static int cursorY;

    private static int animFrame;

    private static Entity animSprite;

    private static byte[] byteBuffer2;

    private static boolean flagF;

    private static boolean flagG;

    private static int counterM;
    private static int counterN;

    private static int counterO;
    private static int counterP;
    private static int counterQ;
    private static int counterR;
    private static int aimX;
    private static int aimY;

    private static int cameraTargetX;
    private static int callDepth;
    private static int cameraSteps;

    static Entity[] actors;

    private static int[] animBase;

    private static int counterX = 0;

    static int cameraX2;
    static int anchorX;
    static int anchorY;
    static int lastActor = 0;
    private static int anchorW = 50;

    static int counterY = -1;

    /**
     * Static fields initialize in textual order, so this reads hintTimer's initial 35. The result
     * is 320 - 35 * 320 / 320 = 285. Moving this line above hintTimer would read 0 instead and
     * give 320.
     */
    private static int blinkY = 320 - hintTimer * 320 / 320;

    private static int hudY = 20;

    private static boolean flagH;

    private static int[] colorBuffer = new int[84000];

    private static boolean flagI = false;
    private static boolean flagJ = false;
    private static boolean flagK = false;

    private static int lastOptionIndex = -1;
    private static int lastSpriteB;
    private static int lastSpriteC;

    private static String label;

    static int anchorH;
    static Entity headerPanel;
    static Entity[] extraSprites;

    private static int counterAb;

    private static int hideTicks;

    private static int bonusCounter2;

    private static int scoreDelta;

    private static int blinkTimer;

    private static long scoreTimeMillis;

    private static int bannerTimer;

    private static boolean scoreShown;

    private static int bestScoreValue = -1;

    private static String pendingCode = "";

    private static int[] codeDigits = new int[32];

    private static boolean codeDirty = false;

    public static int eventCount;

    private static int codeLength;
    private static String[] codeStrings = {"0", "1", "2", "3", "37", "79", "78", "46", "38",};

    private static int boardSizeLevel;

    private static int elapsedSeconds;

    private static boolean blinkState;

    private static long elapsedTicks;

    private static boolean bossMode;

    private static int boardStage;

    private static int fireTimer;

    private static Entity buttonA;
    private static Entity buttonB;
    private static Entity aniObject;
    private static Entity bottomPanel;

    private static int cooldownTimer;

    private static byte[] byteBufferB;

    private static boolean[] cellVisited;

    private static int cursorRow;
    private static int cursorCol2;

    private static int cursorRowOld;
    private static int cursorColOld;

    private static int[] intBuffer;

    private static int flashTimer2;

    private static byte[] byteBufferC;

    private static int boardWidth = 6;
    private static int boardHeight = 4;
    private static int pathMax = 20;
    private static int boardOffsetX = 41;
    private static int boardOffsetY = 83;

    private static boolean animating2;

    private static int cursorCol;

    private static boolean finished = false;

    private static int cursorRowSel;
    private static int cellValue = 0;
    private static int markerIndex = 0;
    private static int hoverIndex;

    private static boolean flagAlive;

    private static int bannerStatus;
    private static int messageTimer;

    private static int[] intBufferB;

    private static String message;

    private static int pressIndex = 0;
    private static int releaseIndex = 0;
    private static int maxLives = 2;
    private static int maxLevel = 5;

    private static int hintTimer2;

    private static int[] highScores;

    private static int lastSlot = -1;

    private static byte[] byteBufferD = new byte[48];

    private static int[][] blendTable;
    private static int[][] matrixB;

    private static boolean audioToggle;

    private static Player currentBgm;
    private static Player currentSfx;

    private static Player[] playerPool;

    private static boolean flagT;

    private static int bgmIndex = -1;

    private static int activeSlot = -1;

    private static int pendingIndex = -1;

    private static byte[] byteBufferE;

    private static int inputLimit;

    private static long rangeValue;

    private static long pausedMillis;

    private static byte[] byteBufferF;

    private static int inputPos;

    private static short[] probabilities;

    private static int maxItems = 10;

    public static int endFlag;

    /**
     * Runs once per instance, but it fills static state shared by every Game.
     */
    Game() {
        setFullScreenMode(true);
        // The thread starts before DisplayHelper.setup and the image load below. run() can
        // therefore begin while those have not yet finished.
        new Thread(this).start();
        DisplayHelper.setup(GloftMUM3.instance, this, 240, 320);
        try {
            // spriteSheet is static, so the image is loaded only on the first construction. A
            // failed load is swallowed, leaves the field null, and is retried by the next
            // construction.
            if (spriteSheet == null) {
                spriteSheet = Image.createImage("dpad.png");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Called when the canvas leaves the screen. The paused check makes a repeated hide a no-op, so
     * pendingIndex is not overwritten a second time.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        // Key state is cleared on both hide and show, so input from before the interruption does
        // not carry over.
        clearKeys();
        paused = true;
        // The track is remembered only if it was actually playing (Player.STARTED). A stopped or
        // paused track is therefore not restarted on return.
        if (bgmIndex >= 0 && currentBgm != null
                && currentBgm.getState() == Player.STARTED) {
            pendingIndex = bgmIndex;
            stopBgm();
        }
    }

    /**
     * Called when the canvas comes back. It does nothing unless hideNotify set paused first.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        clearKeys();
        needsRedraw = true;
        // Screens 5, 9, 11 and 18 and menus 11 and 18 skip this general resume. For screens 5 and
        // 9, the switch below decides whether music restarts, so a track is never started twice.
        // For the others, music stays off.
        if (menuState != 11 && menuState != 18
                && screenState != 5 && screenState != 9
                && screenState != 11 && screenState != 18) {
            playPendingTrack();
        }
        // Per-screen handling on return from an interruption.
        switch (screenState) {
            case 2:
            case 14: {
                menuStep = 1;
                break;
            }
            case 5: {
                // On 1019, screen 5 moves to state 11 and screen 9 moves to state 18. In that case
                // the pending track is not replayed here.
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
                // A board at stage 3 with boardSizeLevel 10 or more is stepped back to stage 2 and
                // marked not finished on return.
                if (boardStage == 3 && boardSizeLevel >= 10) {
                    finished = false;
                    boardStage = 2;
                }
                break;
            }
        }
        // Cleared last, after all resume work. A later hideNotify is then accepted again.
        paused = false;
    }


}
