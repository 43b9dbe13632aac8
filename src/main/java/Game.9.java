import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class Game extends Canvas implements Runnable {
    private static short[] keyCodesE;
    private static short[] bonusIds;
    private static boolean audioDisabled;
    static boolean dirty;
    private static boolean needsRedraw;
    private static String[] labels2;
    static Graphics graphics;
    private static Sprite textRenderer;
    public static int levelWidth;
    private static byte[][] byteTable;
    public static int[] colorPalette;
    public static int[] glyphWidths;
    private static int[] tileAreas;
    private static byte[] buffer;
    public static boolean inputLocked;
    public static int scrollX;
    public static int scrollY;
    private static int cameraX;
    private static int phaseCounter2;
    static int[] cameraPos;
    private static int objectCount;
    private static int effectCount;
    private static int levelIndex;
    private static int listLength;
    static int battleRound;
    static int pendingCount;
    static int difficulty;
    private static boolean flagPending;
    private static int cursor;
    private static int lastMenu;
    private static long lastTime;
    private static int[] bitTree;
    private static int[][] gridData;
    private static boolean flagA;
    private static boolean flagB;
    private static Image spriteSheet;
    private static Graphics baseGraphics;
    private static int[] highScores;
    private static byte[] byteBufferD;
    private static boolean audioToggle;
    private static Player currentBgm;
    private static Player currentSfx;
    private static Player[] playerPool;
    private static int bgmIndex;
    private static int activeSlot;
    private static int pendingIndex;
    private static byte[] byteBufferE;
    private static int inputLimit;
    private static long rangeValue;
    private static long pausedMillis;
    private static byte[] byteBufferF;
    private static int inputPos;
    private static short[] probabilities;
    public static int endFlag;

    private static void drawLoadingScreen() {
        if (needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // The text mode is switched only for this call and then restored, so other text
            // drawing is unaffected.
            int savedMode = textRenderer.getMode();
            textRenderer.setMode(3);
            textRenderer.drawText(graphics, getText(1070), 120, 106, 240, 17);
            textRenderer.setMode(savedMode);
        }
    }

    /**
     * Writes the 48-byte record 1: seven single-byte fields, nine little-endian ints, battleRound,
     * then pendingCount at bytes 44 to 47. setRecord needs record 1 to exist already, and loadSave
     * adds it when the store is empty. Errors are ignored.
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
            byteBufferD[idx++] = (byte) (dirty ? 1 : 0);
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
        } catch (Exception ex) {
        }
    }

    private static void loadSave(boolean fromLegacy) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("mum", true)) != null && store.getNumRecords() > 0) {
                store.getRecord(1, byteBufferD, 0);
                int idx = 0;
                if (fromLegacy) {
                    // These offsets must match writeSave: 7 + 9 * 4 = 43 for battleRound, and 44
                    // to 47 for pendingCount.
                    battleRound = byteBufferD[43] & 0xFF;
                    pendingCount = (byteBufferD[44] & 0xFF) + ((byteBufferD[45] & 0xFF) << 8)
                            + ((byteBufferD[46] & 0xFF) << 16) + ((byteBufferD[47] & 0xFF) << 24);
                } else {
                    flagA = (byteBufferD[idx++] & 0xFF) != 0;
                    flagB = (byteBufferD[idx++] & 0xFF) != 0;
                    // levelIndex is read signed, so a saved -1 (0xFF) comes back as -1. The other
                    // fields are read unsigned.
                    levelIndex = byteBufferD[idx++];
                    difficulty = byteBufferD[idx++] & 0xFF;
                    flagPending = (byteBufferD[idx++] & 0xFF) != 0;
                    listLength = byteBufferD[idx++] & 0xFF;
                    dirty = (byteBufferD[idx++] & 0xFF) != 0;
                    for (int i = 0; i < 9; i++) {
                        highScores[i] = (byteBufferD[idx++] & 0xFF) + ((byteBufferD[idx++] & 0xFF) << 8)
                                + ((byteBufferD[idx++] & 0xFF) << 16) + ((byteBufferD[idx++] & 0xFF) << 24);
                    }
                }
            } else {
                // An empty store gets a record from the current buffer contents, so record 1
                // exists for later setRecord calls.
                store.addRecord(byteBufferD, 0, 48);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static void resetGame2() {
        if (isShaking() && lastMenu > 0) {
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
        dirty = true;
    }

    /**
     * Same as resetGame2 except that flagPending keeps its value.
     */
    private static void resetGameKeepMute() {
        if (isShaking() && lastMenu > 0) {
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
        dirty = true;
    }

    public static final boolean isFinished() {
        if (6 == levelIndex) {
            return true;
        }
        return false;
    }

    // Draws a thick line into the wrapping 264x352 back buffer, repeating it across the wrap edges.
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int thickness, int color) {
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
            // Each extra thickness pass shifts x by one pixel and y by half a pixel.
            baseGraphics.drawLine(startX + t, startY + t / 2, endX + t, endY + t / 2);
        }
        // Parts crossing the right or bottom edge are redrawn shifted by one buffer width or
        // height, each clipped to its wrapped quadrant.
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
        // The clip is restored to the whole buffer so later drawing is not limited.
        baseGraphics.setClip(0, 0, 264, 352);
    }

    /**
     * Inserts a comma every three digits, so 1234567 becomes "1,234,567". Zero yields "0".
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
     * The resource holds an unsigned count byte, then for each sound a 4-byte length and its data.
     * Indices below 12 are MIDI and the rest are WAV. On failure, the remaining slots stay null.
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

    public static void playTrack(int trackIndex) {
        if (audioToggle && trackIndex >= 0) {
            try {
                // Indices below 12 use the music player. 400 is Player.STARTED, so a playing track
                // is replaced only by a lower index.
                if (trackIndex < 12) {
                    if (playerPool[trackIndex] != null && (currentBgm == null || currentBgm.getState() != 400
                            || bgmIndex > trackIndex)) {
                        // Replaying the same track restarts it instead of realizing it again.
                        if (bgmIndex != trackIndex) {
                            if (currentBgm != null) {
                                stopBgm();
                            }
                            (currentBgm = playerPool[trackIndex]).realize();
                        } else {
                            currentBgm.stop();
                        }
                        // Tracks 9 and 2 loop forever.
                        if (trackIndex == 9 || trackIndex == 2) {
                            currentBgm.setLoopCount(-1);
                        }
                        currentBgm.start();
                        bgmIndex = trackIndex;
                    }
                } else if (playerPool[trackIndex] != null && (currentSfx == null || currentSfx.getState() != 400
                        || activeSlot >= trackIndex)) {
                    if (activeSlot != trackIndex || currentSfx.getState() != 400) {
                        if (bgmIndex != trackIndex) {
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
     * bgmIndex is cleared even if stop or deallocate throws, so the next playTrack will always
     * realize a player. This always returns -1.
     */
    private static int stopBgm() {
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
     * The fields are cleared only when stop and deallocate succeed. This always returns -1.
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
     * Plays the queued track once, then clears the queue.
     */
    private static void playPendingTrack() {
        if (pendingIndex >= 0) {
            playTrack(pendingIndex);
            pendingIndex = -1;
        }
    }

    private static int nextInputByte() {
        // Past the end of input this returns 0xFF rather than throwing, so the decoder always runs
        // until outLimit bytes are produced.
        if (inputPos == inputLimit) {
            return 255;
        }
        return byteBufferE[inputPos++] & 0xFF;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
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

    private static int decodeBitTree(int base, int bits) {
        int m = 1;
        for (int i = bits; i > 0; i--) {
            m = (m << 1) + decodeBit(base + m);
        }
        // Strips the leading 1 marker bit. For example, bits = 3 yields 0 to 7.
        return m - (1 << bits);
    }

    /**
     * Returns 0 to 7 from the low coder, 8 to 15 from the mid coder, or 16 to 271 from the high
     * coder. The low and mid coders have 8 probabilities per posState.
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
     * Like decodeBitTree, but the first decoded bit is the least significant bit of the result.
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
        for (int k = 0; k < 4; k++) {
            outSize += (header[k + 5] & 0xFF) << (k << 3);
        }
        int lc = 0;
        int lp = 0;
        int pb = 0;
        // props[0] is (pb * 5 + lp) * 9 + lc. For example, 93 splits into pb = 2, lp = 0 and lc =
        // 3.
        int rem = props[0];
        while (rem >= 45) {
            pb++;
            rem -= 45;
        }
        while (rem >= 9) {
            lp++;
            rem -= 9;
        }
        lc = rem;
        // The probability table holds 1846 fixed slots followed by 768 literal slots per literal
        // context. With lc = 3 and lp = 0 that is 1846 + 6144 = 7990 shorts.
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
        for (int n = 0; n < 5; n++) {
            pausedMillis = pausedMillis << 8 | nextInputByte();
        }
        while (outPos < outLimit) {
            int posBits = outPos & pbMask;
            // Offsets follow the LZMA layout. 0 is isMatch indexed by (state << 4) + posState,
            // 192/204/216/228 are the rep choices, 240 is rep0Long, 432 is the position slots, 688
            // is the special-position bits, 802 is the align bits, 818 and 1332 are the match and
            // rep length decoders, and 1846 is the literals.
            if (decodeBit(0 + (state << 4) + posBits) == 0) {
                int litBase = 1846 + 768
                        * (((outPos & lpMask) << lcShift) + ((prevByte & 0xFF) >> 8 - lcShift));
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // After a match, the literal is decoded against the byte at distance rep0 until
                // the first bit that differs. From that bit on, it is decoded as a plain literal.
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
                    // A rep0 match of length one is a single byte copied from distance rep0.
                    if (decodeBit(240 + (state << 4) + posBits) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = byteBufferF[outPos - rep0] & 0xFF;
                        byteBufferF[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int rep;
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
                if ((dist = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    // Position slots 4 and up encode the distance as a 2- or 3-prefixed base plus
                    // extra bits. Slot 6, for example, gives numBits 2 and base 12, covering
                    // distances 12 to 15.
                    int numBits = (dist >> 1) - 1;
                    int base = (2 | dist & 1) << numBits;
                    if (dist < 14) {
                        rep0 = base + decodeReverseBits(base + 688 - dist - 1, numBits);
                    } else {
                        // Large slots take numBits - 4 equiprobable direct bits followed by 4
                        // adaptive align bits.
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
                // Distances are coded minus one, so a decoded 0 means copying the previous byte.
                rep0++;
            }
            // The minimum match length is 2. The copy also stops at outLimit, so a match can never
            // write past the buffer.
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
     * The resource starts with a 4-byte big-endian length of the LZMA data. This returns null on
     * any failure.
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
            // The stream keeps the decoded bytes. Clearing the field leaves the next decode to
            // allocate its own buffer.
            byteBufferF = null;
            return outStream;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void resetStateFlag() {
        endFlag = -2;
    }

    private static void updateSpriteFrame(int action, Sprite sprite) {
        if (!audioDisabled) {
            // Actions 0 and 8 copy columns 3 and 4 into 0 and 1. Action 9 copies column 1 into 0.
            // Nothing changes while audioDisabled is set.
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
