import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable {

    private static DataInputStream dataStream;
    private static String[] stringTable;
    private static short[] fontData;
    private static short[] backgroundData;
    private static short[] overlayData;
    private static short[] wordList;
    static int gameState;
    private static boolean initialized;
    static boolean refreshPending;
    private static boolean animating;
    private static String[] words;
    private static String[] lines;
    static Graphics screenGraphics;
    private static Sprite activeSprite;
    private static boolean loading;
    public static int maxWidth;
    private static Sprite[] layerSprites;
    private static byte[][] flipFlags;
    private static byte[][] tileLayers;
    public static int[] layerWidths;
    public static int[] layerHeights;
    private static int mapMode;
    private static byte[] mapCells;
    public static int cameraX;
    public static int cameraY;
    private static int backgroundX;
    private static int backgroundY;
    public static int frameCount;
    private static int currentScreen;
    private static Image backBuffer;
    private static int[] scaledPixels;
    private static final Random random;
    private static int[] sineTable;
    private static long[] lastKeyPressTime;
    private static long[] keyPressInterval;
    private static int releasedKeys;
    private static int clearedKeys;
    private static int heldKeys;
    private static int handledKeys;
    public static int pressedKeys;
    private static int latchedKeys;
    private static int keyBlockTime;
    private static int keyBlockMask;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int releaseX;
    private static int releaseY;
    private static boolean releasePending;
    private static boolean pointerDown;
    private static int[] lastScrollX;
    private static int[] lastScrollY;
    private static int[] lastCellX;
    private static int[] lastCellY;
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int clipHeight;
    private static Graphics backgroundGraphics;
    private static Graphics mapGraphics;
    private static boolean leftSoftKeyTouched;
    private static boolean rightSoftKeyTouched;
    private static boolean cornerButtonTouched;
    private static int[] keyHistory;
    private static boolean hashKeyReleased;
    private static int keyHistoryIndex;

    // Copies the 240x320 back buffer into a 480x640 pixel array, doubling every pixel.
    private static void drawScaled(int[] pixels, Graphics graphics) {
        backBuffer.getRGB(pixels, 0, 240, 0, 0, 240, 320);

        int srcIndex = 0;
        int dstIndex = 0;
        // Output rows are 480 pixels wide, so outputIndex starts on the second output row. Each
        // source pixel fills a 2x2 block: source (0,0) lands at indices 0, 1, 480 and 481.
        int outputIndex = 480;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                int pixel = pixels[srcIndex++];
                scaledPixels[dstIndex++] = pixel;
                scaledPixels[dstIndex++] = pixel;
                scaledPixels[outputIndex++] = pixel;
                scaledPixels[outputIndex++] = pixel;
            }
            // Skips the odd row that outputIndex has just filled, so the next source row starts at
            // output row 2y+2.
            dstIndex = outputIndex;
            outputIndex += 480;
        }

        graphics.drawRGB(scaledPixels, 0, 480, 0, 0, 480, 640, true);
    }

    /**
     * The x argument has no effect, and fills always start at the left edge.
     */
    private static void fillRect(int color, int ignoredX, int y, int width, int height) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y, width, height);
    }

    public static final int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        // Both bounds are inclusive: randomRange(3, 5) takes value % 3 and gives 3, 4 or 5.
        return min + value % (max - min + 1);
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int sin(int angle) {
        // Java's % keeps the dividend's sign, so -30 becomes 330 and gives -lookupSine(30).
        int index = angle % 360;
        if (index < 0) {
            index += 360;
        }

        // Folds every angle into 0..90 by the symmetries of sine.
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

    public static final int cos256(int angle) {
        // Converts 256 steps per turn to degrees with truncation: 64 gives 90, and 1 gives 1.
        return cos(360 * angle / 256);
    }

    public static final int sin256(int angle) {
        return sin(360 * angle / 256);
    }

    // Linear interpolation in a sine table sampled every 9 degrees.
    private static int lookupSine(int angle) {
        // The angle 90 is handled apart because index 10 has no following entry. The table needs
        // at least 11 entries.
        if (angle == 90) {
            return sineTable[10];
        }

        // The table holds samples every 9 degrees, so index 0..9 is used here with entry index+1.
        // For angle 40: t[4] + 4 * (t[5] - t[4]) / 9.
        int tableIndex = angle / 9;
        int remainder = angle % 9;
        int delta = sineTable[tableIndex + 1] - sineTable[tableIndex];
        return sineTable[tableIndex] + remainder * delta / 9;
    }

    public static int log2(int value) {
        int result;
        int threshold;
        // Binary search for floor(log2(value)), in steps of 16, 8, 4, 2 and 1 bits. For 65536 it
        // returns 16. Zero and negative values return 0.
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

    public static int readUnsignedShort(DataInputStream stream) {
        try {
            // Little-endian, low byte first. At end of stream read() returns -1, which masks to
            // 0xff.
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static short readShort(DataInputStream stream) {
        try {
            // The cast gives the sign: bytes 0xFE, 0xFF give -2.
            return (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public static int readInt2(DataInputStream stream) {
        try {
            // Little-endian. The fourth byte, shifted by 24, sets the sign.
            return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static byte[] readBytes(DataInputStream stream, int count) {
        byte[] data = new byte[count];
        try {
            // A single read() may deliver fewer than count bytes. The rest of the array and any
            // bytes lost to a swallowed exception stay zero.
            stream.read(data);
        } catch (Exception ignored) {
        }
        return data;
    }

    private static int readLeShortAt(byte[] data, int offset) {
        // The high byte is not masked, so the result is signed: bytes 0x00, 0x80 give -32768.
        return (data[offset++] & 0xff) | (data[offset] << 8);
    }

    private static int readUnsignedShortAt(byte[] data, int offset) {
        // Both bytes are masked, giving 0..65535.
        return (data[offset++] & 0xff) | ((data[offset] & 0xff) << 8);
    }

    private static int readIntAt(byte[] data, int offset) {
        return (data[offset++] & 0xff)
                + ((data[offset++] & 0xff) << 8)
                + ((data[offset++] & 0xff) << 16)
                + ((data[offset] & 0xff) << 24);
    }

    protected final void keyPressed(int keyCode) {
        int keyBit = keyToBit(keyCode);
        if (keyBlockTime > 0 && (keyBlockMask & keyBit) != 0) {
            return;
        }
        heldKeys |= keyBit;
        clearedKeys &= ~keyBit;
        // The bit index selects the timing slot; 0x4000 gives 14. A key code with no mapping gives
        // bit 0, which also gives index 0.
        int index = log2(keyBit);
        long now = System.currentTimeMillis();
        // Stores the time between two presses of the same key, which isQuickTap compares with 500
        // ms.
        keyPressInterval[index] = now - lastKeyPressTime[index];
        lastKeyPressTime[index] = now;
    }

    protected final void keyReleased(int keyCode) {
        // Every release is recorded, blocked or not. Digit keys are stored as 0..9 because key
        // code 48 is '0'. The buffer wraps round.
        keyHistory[keyHistoryIndex] = keyCode - 48;
        if (keyCode == 35) {
            hashKeyReleased = true;
        }
        keyHistoryIndex++;
        if (keyHistoryIndex >= keyHistory.length) {
            keyHistoryIndex = 0;
        }

        int keyBit = keyToBit(keyCode);
        if (keyBlockTime > 0 && (keyBlockMask & keyBit) != 0) {
            return;
        }
        // A key not in handledKeys keeps its held bit and is flagged as released. A handled key
        // loses its held bit at once.
        if ((keyBit & handledKeys) == 0) {
            releasedKeys |= keyBit;
        } else {
            heldKeys &= ~keyBit;
        }
    }

    public static void setKeyBlock(int mask, int duration) {
        keyBlockMask = mask;
        keyBlockTime = duration;
        // Clears the blocked keys from every key mask, so a key held when the block starts does
        // not stay active.
        int unblockMask = ~keyBlockMask;
        heldKeys &= unblockMask;
        handledKeys &= unblockMask;
        pressedKeys &= unblockMask;
        latchedKeys &= unblockMask;
        clearedKeys &= unblockMask;
        releasedKeys &= unblockMask;
    }

    public static boolean isKeyHeld(int keyBit) {
        return (heldKeys & keyBit) != 0;
    }

    public static boolean isVirtualKeyHeld(int keyBit) {
        return (pressedKeys & keyBit) != 0;
    }

    public static boolean isKeyActive(int keyBit) {
        return ((heldKeys | pressedKeys) & keyBit) != 0;
    }

    public static boolean isKeyLatched(int keyBit) {
        return (latchedKeys & keyBit) != 0;
    }

    public static boolean isQuickTap(int keyBits) {
        // Only the lowest requested bit that is also in pressedKeys decides the result. Bits 0..21
        // are checked, and keyPressInterval must cover them all.
        for (int bitIndex = 0; bitIndex < 22; bitIndex++) {
            int keyBit = 1 << bitIndex;
            if ((keyBits & keyBit) != 0 && isVirtualKeyHeld(keyBit)) {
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
        clearedKeys = 0;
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
            // Key codes 35 and 42 are '#' and '*'. Codes 48..57 are the digits '0'..'9' on bits
            // 0..9. The highest bit is 19.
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

    private static void clearRelease() {
        if (releasePending) {
            releaseX = -1;
            releaseY = -1;
            pressX = -1;
            releasePending = false;
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Touch coordinates are halved into the 240x320 space that drawScaled doubles.
        x /= 2;
        y /= 2;
        TouchHandler.onPress(x, y);
        pointerX = x;
        pointerY = y;
        // Soft keys sit in the strip where y is between 305 and 320. On screens 1037 and 1014 the
        // left key reaches to x 81 instead of 51.
        if (currentScreen != 1037 && currentScreen != 1014) {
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
        if ((gameState == 5 || gameState == 9) && pointerX > 2 && pointerY > 2 && pointerX < 36 && pointerY < 36) {
            cornerButtonTouched = true;
        }
        pointerDown = true;
        pressX = x;
    }

    protected final void pointerReleased(int x, int y) {
        x /= 2;
        y /= 2;
        TouchHandler.onRelease(x, y);
        rightSoftKeyTouched = false;
        leftSoftKeyTouched = false;
        cornerButtonTouched = false;
        // In gameState 9 the last pointer position is kept after release.
        if (gameState != 9) {
            pointerX = -1;
            pointerY = -1;
        }
        releasePending = true;
        pointerDown = false;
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

    private static boolean isReleaseInRect(int x, int y, int width, int height) {
        boolean inside = false;
        if (releasePending) {
            // Hits count only while a release is pending, and clearRelease consumes it. Edges are
            // excluded, as in the other rect tests.
            inside |= releaseX > x && releaseX < x + width && releaseY > y && releaseY < y + height;
        }
        return inside;
    }

    private static void resetCell(int cell) {
        // The -1 values make drawDirtyCell treat the slot as never drawn.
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
        int maxX = endX;
        int maxY = endY;
        int minX = startX;
        int minY = startY;
        int layerIndex = layer;

        // Only the end is clamped to the layer size. The start is used as given.
        if (maxX > layerWidths[layerIndex]) {
            maxX = layerWidths[layerIndex];
        }
        if (maxY > layerHeights[layerIndex]) {
            maxY = layerHeights[layerIndex];
        }
        if (minX == maxX || minY == maxY) {
            return;
        }

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                int cell = x + y * layerWidths[layerIndex];
                // The layer buffer holds 12x16 tiles of 22 px (264x352) and wraps, so tile column
                // 13 is drawn at 286 % 264 = 22.
                int drawX = x * 22 % 264;
                int drawY = y * 22 % 352;

                // Layer 0 also draws layer 1 into the same buffer unless mapMode is 4.
                if (layerIndex == 0) {
                    drawTile(mapGraphics, cell, drawX, drawY, 0);
                    if (mapMode != 4) {
                        drawTile(mapGraphics, cell, drawX, drawY, 1);
                    }
                } else {
                    drawTile(backgroundGraphics, cell, drawX, drawY, layerIndex);
                }
            }
        }
    }

    // Redraws only the rows and columns of tiles uncovered since the last scroll position,
    // or the whole view when the jump is too large.
    private static void drawDirtyCell(int x, int y, int slot, int layer, int cellW, int cellH, int boxW, int boxH) {
        int cellX = x / 22;
        int cellY = y / 22;
        int oldCellX = lastScrollX[slot] / 22;
        int oldCellY = lastScrollY[slot] / 22;

        // Within the same tile cell, only the pixel position is recorded and nothing is redrawn.
        if (cellX == lastCellX[slot] && cellY == lastCellY[slot]) {
            lastScrollX[slot] = x;
            lastScrollY[slot] = y;
            return;
        }

        // lastCellX and lastCellY of -1 mark a reset slot, which always gets the full 12x16 redraw
        // below. A jump of 12 or more columns, or 16 or more rows, also takes the full redraw.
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

        // Redraws the whole visible 12x16 tile block at its wrapped buffer position.
        drawCellRange(layer, cellX, cellY, cellX + 12, cellY + 16);
        lastCellX[slot] = cellX;
        lastCellY[slot] = cellY;
        lastScrollX[slot] = x;
        lastScrollY[slot] = y;
    }

    /**
     * mapMode 4 scrolls layer 0 through slot 1 at the camera. Other modes scroll layer 2 through
     * slot 0.
     */
    static void drawCursorAt(int x, int y) {
        if (mapMode != 4) {
            drawDirtyCell(x, y, 0, 2, 22, 22, 12, 16);
        }

        if (mapMode == 4) {
            drawDirtyCell(cameraX, cameraY, 1, 0, 22, 22, 12, 16);
        }
    }

    public static void drawMapArea(Graphics graphics, int startX, int startY, int endX, int endY, int unused) {
        int firstCellX = startX / 22;
        int firstCellY = startY / 22;
        int lastCellXIndex = endX / 22;
        int lastCellYIndex = endY / 22;

        if (firstCellX < 0) {
            firstCellX = 0;
        } else if (lastCellXIndex >= layerWidths[3]) {
            lastCellXIndex = layerWidths[3] - 1;
        }

        if (firstCellY < 0) {
            firstCellY = 0;
        } else if (lastCellYIndex >= layerHeights[3]) {
            lastCellYIndex = layerHeights[3] - 1;
        }

        for (int cellX = firstCellX; cellX <= lastCellXIndex; cellX++) {
            for (int cellY = firstCellY; cellY <= lastCellYIndex; cellY++) {
                int cell = cellX + cellY * layerWidths[3];
                int screenX = cellX * 22 - cameraX;
                int screenY = cellY * 22 - cameraY;

                // Only cells whose map tile is a portal are drawn, using layer 1.
                if (tileLayers[3] != null && cell < tileLayers[3].length) {
                    int tile = tileAt(cell % layerWidths[0], cell / layerWidths[0]);
                    if (Entity.isPortal(tile)) {
                        drawTile(graphics, cell, screenX, screenY, 1);
                    }
                }
            }
        }
    }

    // Draws one tile, applying the two flip bits stored per cell.
    private static void drawTile(Graphics graphics, int cell, int x, int y, int layer) {
        if (tileLayers[layer] == null || cell >= tileLayers[layer].length || cell < 0) {
            return;
        }

        // Tile 255 marks an empty cell, which is skipped.
        int tile = tileLayers[layer][cell] & 0xff;
        if (tile == 255) {
            return;
        }

        int spriteIndex = 0;
        int drawX = x;
        int drawY = y;
        int flags = 0;
        if (layer < flipFlags.length && flipFlags[layer] != null) {
            flags = flipFlags[layer][cell >> 2];
        }
        // Flip flags use two bits per cell, four cells per byte, starting at the top bit. For cell
        // 5 this reads byte 1, with the vertical flag at 0x20 and the horizontal flag at 0x10.
        int bit = 1 << (7 - ((cell & 3) << 1));
        // A flip moves the draw position by one tile (22 px) on that axis. Vertical sets sprite
        // frame bit 2 and horizontal sets bit 1.
        if ((flags & bit) != 0) {
            spriteIndex = 2;
            drawY += 22;
        }
        if ((flags & bit >> 1) != 0) {
            spriteIndex |= 1;
            drawX += 22;
        }
        layerSprites[layer].draw(graphics, tile, drawX, drawY, spriteIndex);
    }

    // Draws a wrapping 264x352 buffer as four clipped pieces.
    private static void drawWrapped(int x, int y, Image image) {
        // Splits the wrapped buffer into four pieces. For x = 300, offsetX is 36 and the first
        // piece is 228 px wide, drawn from image x -36.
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
        Graphics g = screenGraphics;
        int clipX = clipLeft;
        int clipY = clipTop;
        int clipW = clipWidth;
        int clipH = clipHeight;
        int drawX = x;
        int drawY = y;
        int drawW = width;
        int drawH = height;

        // Intersects the piece with the current clip rectangle and skips it when nothing is left.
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
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The clip set above stays on screenGraphics
        // afterwards.
        g.drawImage(image, imageX, imageY, 20);
    }

    private static int cellIndex(int z, int x, int y) {
        int layer = 3;
        // Bounds always come from layer 3, whatever z is. Outside the map the result is -1.
        if (x < 0 || x >= layerWidths[layer] || y < 0 || y >= layerHeights[layer]) {
            return -1;
        }
        return x + y * layerWidths[layer];
    }

    static int tileAt(int x, int y) {
        int index = cellIndex(3, x, y);
        if (index < 0) {
            return -1;
        }
        // Returns the signed byte, so a stored 0xFF reads as -1, the same as out of bounds.
        return mapCells[index];
    }

    static boolean setTile(int x, int y, int tile) {
        int index = cellIndex(3, x, y);
        if (index < 0) {
            return false;
        }
        // Only the low 8 bits of tile are stored.
        mapCells[index] = (byte) tile;
        return true;
    }

    // Scrolls the background layer in proportion to the map position.
    static void centerCamera(int worldX, int worldY) {
        if (mapMode != 4) {
            // Maps the view centre (offset 120, 160) across by the ratio of the layer sizes. With
            // widths 100 and 50, worldX 880 gives 1000 * 50 / 100 - 120 = 380.
            int scaledWorldX = (worldX + 120) * layerWidths[2] / layerWidths[0];
            int scaledWorldY = (worldY + 160) * layerHeights[2] / layerHeights[0];
            backgroundX = scaledWorldX - 120;
            backgroundY = scaledWorldY - 160;
            // Keeps the 240x320 view inside the background layer: with width 50 the largest x is
            // 50 * 22 - 240 = 860.
            if (backgroundX > layerWidths[2] * 22 - 240) {
                backgroundX = layerWidths[2] * 22 - 240;
            } else if (backgroundX < 0) {
                backgroundX = 0;
            }

            if (backgroundY > layerHeights[2] * 22 - 320) {
                backgroundY = layerHeights[2] * 22 - 320;
            } else if (backgroundY < 0) {
                backgroundY = 0;
            }

            drawDirtyCell(backgroundX, backgroundY, 0, 2, 22, 22, 12, 16);
        }

        if (mapMode == 4) {
            drawDirtyCell(worldX, worldY, 1, 0, 22, 22, 12, 16);
        }
    }

    private static void updateSprites(int frame) {
        for (int i2 = 0; i2 < layerSprites.length; i2++) {
            if (layerSprites[i2] != null) {
                layerSprites[i2].update(frame);
            }
        }

        // Slot 0 is reset after the sprite update, so the next draw repaints its full view.
        resetCell(0);
        drawCursorAt(0, 0);
    }
}
