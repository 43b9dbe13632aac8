import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable
{
    private static int barHeight = 15;
    private static DataInputStream dataStream;
    private static String[] stringTable;
    private static int flashTimer;
    private static short[] keyCodesE;
    private static short[] idleKeyMap;
    static int screenState;
    private static int pendingState;
    private static int stage;
    private static String[] labels2;
    private static String[] messages;
    static Sprite[] sprites;
    private static Sprite background;
    private static boolean paused;
    private static boolean paused2;
    private static volatile boolean running;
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
    public static int scrollX;
    public static int scrollY;
    private static long loadedMask;
    private static Entity[] objects2;
    private static int objectCount;
    public static Monster[] effects;
    public static int effectCount2;
    private static int levelIndex;
    private static int listLength;
    static int battleRound;
    static int pendingCount;
    static int difficulty;
    static int clipBottom;
    private static int bonusCounter;
    static int scrollOffset;
    static int nextPhase;
    private static long lastTime;
    private static int focusIndex;
    private static Image spriteSheet;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static Image iconImage;
    private static Graphics baseGraphics;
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
    static int anchorX;
    static int anchorY;
    static int anchorW;
    static int anchorH;
    private static long lastSecondMillis;
    private static Entity buttonA;
    private static Entity buttonB;
    private static Entity aniObject;
    private static Entity bottomPanel;
    private static int[][] blendTable;
    private static int[][] matrixB;

    private void updateState()
    {
        switch(pendingState)
        {
        case 5:
            try
            {
                if(stage == 2)
                {
                    // Forces loadMenuSprite to read the background again the next time it runs.
                    background = null;
                    // Clears loadedMask and gives every sprite slot a fresh Sprite before the
                    // level's data is read.
                    resetLevel(true);
                    loadSpriteSheet();
                    if(isFinished())
                        Entity.baseY = 0;
                    else
                            Entity.baseY = 11;
                    // Levels 0 to 3, 4 to 6, and 7 and up each use their own trail color set.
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
                    loadSave(true);
                    writeSave();
                    // Keeps listLength at the highest level index reached so far.
                    if(listLength < levelIndex)
                        listLength = levelIndex;
                    byteTable = new byte[4][];
                    dialogData = new byte[3][];
                    // Level 3, for example, reads "/lv3".
                    openResource(new StringBuffer().append("/lv").append(levelIndex).toString());
                    labels2 = readStringArray(dataStream);
                    iconX = dataStream.readUnsignedByte();
                    DataInputStream datainputstream;
                    // Layout code 99 means this file only names another resource; the real layout
                    // byte is read from that resource.
                    if(iconX == 99)
                    {
                        openResource(dataStream.readUTF());
                        iconX = (datainputstream = dataStream).readUnsignedByte();
                    }
                    // Taken after the possible redirect, so the reads below use the stream that is
                    // now open.
                    datainputstream = dataStream;
                    stringTable = new String[4];
                    // Layout 0 reads layers 0, 2 and 3, layout 1 reads all four, and layout 4
                    // reads 0 and 3. Any other code reads none and leaves these arrays null. Layer
                    // 3 carries no dialog block and no font name, so fonts[3] is never loaded.
                    if(iconX == 0 || iconX == 1 || iconX == 4)
                    {
                        colorPalette = new int[4];
                        glyphWidths = new int[4];
                        tileAreas = new int[4];
                        // Layer 0's size also sets the level size. tileAreas holds width times
                        // height, e.g. 20 by 15 gives 300.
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
                    // parseScript fills loadedMask here, and sprite loading from stage 26 relies
                    // on it, so this step must come first.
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
                    // Only layers whose block named a font get one. The names are dropped once
                    // used.
                    for(int j1 = 0; j1 < stringTable.length; j1++)
                        if(stringTable[j1] != null)
                        {
                            fonts[j1] = new Sprite();
                            fonts[j1].loadFrames(new DataInputStream(openCompressedResource(stringTable[j1])));
                        }

                    stringTable = null;
                } else
                if(stage == 14);
                else
                if(stage == 16)
                {
                    openResource("/phy");
                    int k1 = dataStream.readInt();
                    fileBuffer = readBytes(dataStream, k1);
                } else
                if(stage == 18)
                    remapPalette();
                else
                if(stage == 20)
                {
                    if(isFinished())
                    {
                        // Dropped only after the remap at stage 18 has copied what it needs into
                        // byteBuffer.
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
                        // Adds a fixed set of sprite indices that load for every level, on top of
                        // those the script marked at stage 6.
                        loadedMask |= 0x200014404060L;
                    }
                    if(dataStream != null)
                    {
                        byte spriteIndex;
                        if((spriteIndex = dataStream.readByte()) >= 0)
                        {
                            int k = dataStream.readInt();
                            // A zero length reads and skips nothing.
                            if(k > 0)
                                if((loadedMask & 1L << spriteIndex) != 0L && spriteIndex < sprites.length)
                                {
                                    if(sprites[spriteIndex].users == 0)
                                    {
                                        sprites[spriteIndex].load(dataStream);
                                        sprites[spriteIndex].setMode(3);
                                        // Bits 0, 8 and 9 of this mask pick the sprites that also
                                        // get updateSpriteFrame after loading.
                                        if((0x301L & 1L << spriteIndex) != 0L)
                                            updateSpriteFrame(spriteIndex, sprites[spriteIndex]);
                                    } else
                                    {
                                        dataStream.skipBytes(k);
                                    }
                                } else
                                {
                                    // Unmarked sprites are freed and their slot set to null, so
                                    // code reading sprites must allow null entries after a level
                                    // load.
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
                    // In the sprite range the stage advances by one and breaks out of the switch,
                    // which skips the shared advance by two below. Each call therefore handles one
                    // record, and the 66 steps from 26 to 91 cap how many records a pass can read
                    // before stage 92.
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
                        // Layout 4 draws into its own 264 by 352 image; every other layout uses
                        // the overlay image.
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
            // Every other step of this loader advances by two, so only even stages are visited
            // outside the sprite range. Stage 98 matches no branch and just passes. An exception
            // is printed and loading still moves on.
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
                    // All four entities share one Sprite, so each setMode call here changes the
                    // same object and the last call decides its mode.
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
                    lastSecondMillis = 0L;
                }
                // The stage advances only when the try completes. An exception leaves it
                // unchanged, so the same step runs again on the next call.
                stage++;
            }
            catch(Exception ex) { }
            break;
        }
        // Stage 100 runs the cleanup and then becomes 102, so this fires on the same call as the
        // cleanup.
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
        // Level 9 wraps back to 0, and the loader restarts from state 5.
        levelIndex = ++levelIndex % 10;
        resetToState(5);
    }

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
        // Any running task is ended along with the level data.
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
        // After a reset no slot is null until the sprite loading step frees the unmarked ones.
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

    private static void loadSpriteSheet()
    {
        try
        {
            openResource("/sp");
            // The first length-prefixed block of "/sp" is the menu background read by
            // loadMenuSprite, so it is skipped here.
            int skip = dataStream.readInt();
            dataStream.skipBytes(skip);
            dataStream.readInt();
            animSprite = new Entity();
            ((Entity) animSprite).animation = new Sprite();
            ((Entity) animSprite).animation.load(dataStream);
            // Two frames per level, starting at 1: level 3 gives 7.
            animFrame = (levelIndex << 1) + 1;
            Sprite.attach(((Entity) animSprite).animation);
            closeStream();
        }
        catch(Exception _ex) { }
    }

    private static void loadMenuSprite()
    {
        // Loaded once, and kept until background is set back to null.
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

    /**
     * Builds byteBuffer with the same length as layer 3. Negative entries stay 0, and the others
     * index into fileBuffer, so fileBuffer must be longer than the largest such entry.
     */
    private static void remapPalette()
    {
        byteBuffer = new byte[byteTable[3].length];
        for(int i = 0; i < byteBuffer.length; i++)
            if(byteTable[3][i] >= 0)
                byteBuffer[i] = fileBuffer[byteTable[3][i] & 0xff];

    }

    private static void parseScript(byte[] stream)
    {
        try
        {
            // Each parse starts a fresh table of 600 and restarts the cursor count.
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
                    // The low byte comes first: bytes 0x34 0x12 give 0x1234.
                    args[i] = (short)((stream[pos++] & 0xff) << 8 | stream[lowPos] & 0xff);
                }

                int argIndex = 0;
                // The first five values are type, tag, x, y and layer, and the rest become params.
                // A record with fewer than five values throws, and the catch ends parsing with the
                // entities built so far.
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
                    // This record type needs at least five params.
                    Entity.player.spawn(18954, x, y, params[0] != 0, params[1], params[4]);
                    break;

                case 23:
                case 108:
                case 113:
                case 115:
                case 116:
                    // These types create no entity, take no cursor number and mark no sprite.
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
                        // Monsters of these two types are also appended to effects in creation
                        // order.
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
                    // The constructor gets -1 as its type, but the sprite slot below still follows
                    // the record's type.
                    entity = new Entity(53, -1, x, y, params);
                    break;

                case 35:
                    // Rewritten before construction, so this record uses and marks sprite slot 11.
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
                    // Like type 0, this replaces Entity.player; the last player record in the
                    // script wins.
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
                    // Cursor numbers count the created entities in script order, starting at 0.
                    entity.cursor = focusIndex++;
                    // Types at or beyond the sprite table get no animation here and mark nothing.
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
        // Stops before the last slot, which never holds a font.
        for(int i = 0; i < fonts.length - 1; i++)
            if(fonts[i] != null)
            {
                fonts[i].setBounds(0, 0, -1, -1);
                fonts[i].clear();
            }

    }

    static boolean startTask(int index)
    {
        new StringBuffer().append("StartTask(").append(index).append(")").toString();
        if(!flagF)
            flagF = true;
        // A negative index marks that no task is running and returns false. flagF stays set, so
        // endTask still clears up.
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
        // Tasks start at offset 1 of byteBuffer2, each a two-byte length followed by that many
        // bytes. The loop hops from header to header until it reaches the requested index.
        counterO = readUnsignedShortAt(byteBuffer2, counterN);
        while(counterM < index) 
        {
            counterM++;
            counterN += 2 + counterO;
            counterO = readUnsignedShortAt(byteBuffer2, counterN);
        }
        // A first task of length 10, for example, has its body at offsets 3 to 12; counterN ends
        // at 3 and counterO at 13.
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
        // The scroll position is kept with 8 fractional bits, so 5 becomes 1280.
        aimX = scrollX << 8;
        aimY = scrollY << 8;
        flagG = false;
        return true;
    }

    static void endTask()
    {
        // Does nothing unless a task was started. Otherwise it clears the task state and removes
        // the highlight if flagG was set.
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
}
