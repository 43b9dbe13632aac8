import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable {
    private static int cursorStep = 4;
    private static int hintTimer = 35;
    private static int pendingAction = 0;
    private static int lastAction = 0;
    private static int cursorCount;
    private static int boardCount;
    private static int flashTimer;
    private static short[] shortTableA;
    private static short[] keyCodesE;
    private static int pendingState;
    private static int menuState;
    private static int tick;
    static boolean soundToggle;
    private static boolean needsRedraw;
    private static String[] labels;
    static Graphics graphics;
    private static Sprite textRenderer;
    static Entity playerSprite;
    private static Entity background2;
    private static boolean paused2;
    static int frameCounter;
    private static byte[] fileBuffer;
    public static int[] colorPalette;
    public static int[] glyphWidths;
    private static int iconX;
    private static byte[] byteBuffer;
    private static int cameraX;
    private static int cameraY;
    private static int lastDx;
    private static int lastDy;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    public static int coinCount;
    static int[] cameraPos;
    public static Monster[] effects;
    private static int levelIndex;
    static int difficulty;
    private static short[] activeKeyMap;
    private static int cursor;
    private static int menuStep;
    public static long elapsedMillis;
    private static boolean flagC;
    private static Entity activePanel;
    static int cursorX;
    static int scrollY2;
    static int anchorY;
    private static int counterY;
    static int anchorW;
    private static int hudY;
    private static long lastSecondMillis;
    private static int boardStage;
    private static Entity buttonA;
    private static Entity aniObject;
    private static Entity bottomPanel;
    private static int cooldownTimer;
    private static byte[] byteBufferB;
    private static boolean[] cellVisited;
    private static int cursorRow;
    private static int cursorCol2;
    private static int[] intBuffer;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int cursorCol;
    private static int cursorRowSel;
    private static int cellValue;
    private static boolean animating2;
    private static int markerIndex;
    private static boolean finished;
    private static String message;
    private static int bannerStatus;
    private static int messageTimer;
    private static int maxLives;
    private static int scoreScrollY;
    private static int[] highScores;
    private static int lastSlot;
    private static boolean audioToggle;

    private static void drawHint() {
        System.out.println("draw hint stringggggggggggg");
        // A value of -1 turns the hint off. Any other value is used as the string id.
        if (cooldownTimer != -1) {
            // A release on the bottom strip is sent as a fire key press and release.
            if (isReleaseInRect(60, 270, 180, 50)) {
                System.out.println("IT IS OKKKKKKK");
                GloftMUM3.canvas.keyPressed(-5);
                GloftMUM3.canvas.keyReleased(-5);
                needsRedraw = true;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 270, 240, 50);
            background2.animation.drawFrame(graphics, 91, 0, 320, 0);
            background2.animation.drawFrame(graphics, 94, 240, 315, 0);
            String hintStr = getString(cooldownTimer);
            drawTypewriterText(hintStr, 65, 275, 125, 130, 50);
            // The player sprite uses animation 4 while anchorW is nonzero, and 0 otherwise.
            if (anchorY >= counterY || anchorW == 0) {
                int intPlayer = anchorW != 0 ? 4 : 0;
                playerSprite.setAnimId(intPlayer);
                playerSprite.animation.drawAnimation(graphics, playerSprite.x, playerSprite.y, 220, 320, 0, 0, 0);
                playerSprite.updateAnimation();
            }
        }
    }

    private static void drawTimerBar() {
        drawObject(graphics, buttonA, 25, 121, 103);
        if (boardStage != 0) {
            textRenderer.drawString(graphics, getString(2016), 83, 3, 24);
            graphics.setColor(16770048);
            // The 162 by 8 fill behind the 160 by 6 track leaves a 1-pixel frame.
            graphics.fillRect(62, 22, 162, 8);
            graphics.setColor(4399623);
            graphics.fillRect(63, 23, 160, 6);
            // The red fill is 160 * (50000 - lastSecondMillis) / 50000 pixels wide, so 25000 gives
            // 80 of the 160 track pixels. A value above 50000 gives a negative width, and fillRect
            // then draws nothing.
            int elapsed = (int) ((50000L - lastSecondMillis) * 160L / 50000L);
            graphics.setColor(16711680);
            graphics.fillRect(63, 23, elapsed, 6);
        }
    }

    private static void drawCell(int cellRow, int cellCol, boolean visited) {
        byte cellValue = byteBufferB[cellRow * boardWidth + cellCol];
        // A negative offset means no overlay. Any other offset is shifted up by 26 into the
        // visited frames, so offset 0 still draws frame 26.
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
                // The touch rectangle sits 12 pixels below the drawn 26-pixel tile. A release is
                // turned into a fire key press and release, so the tap goes through the normal key
                // handling at the chosen cell.
                if (isReleaseInRect(columnIndex * 26 + boardOffsetX,
                        rowIndex * 26 + boardOffsetY + 12, 26, 26)) {
                    cursorCol2 = columnIndex;
                    cursorRow = rowIndex;

                    GloftMUM3.canvas.keyPressed(-5);
                    GloftMUM3.canvas.keyReleased(-5);

                    needsRedraw = true;
                }
                // cellIdx advances in row-major order, matching row * boardWidth + column.
                drawCellImage(rowIndex, columnIndex, byteBufferB[cellIdx++]);
            }
        }

        drawObject(graphics, aniObject, 50, boardOffsetX + 79, boardOffsetY + 20);
        drawObject(graphics, bottomPanel, 52, boardOffsetX + boardWidth * 26 - 77, boardOffsetY + boardHeight * 26 - 84);
    }

    // Rotates a 4-bit direction mask left by shift % 4 places.
    private static byte rotateNibbles(int nibbles, int shift) {
        shift %= 4;
        int right = nibbles << shift;
        // Bits shifted past bit 3 wrap back to the bottom: 8 rotated by 2 gives 32, which folds to
        // 2.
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

    private static boolean moveCursor() {
        int cellOffset = cursorRowSel * boardWidth + cursorCol;
        if ((byteBufferB[cellOffset] & cellValue) != 0) {
            // The entry side is removed, so a cell with exactly two sides leaves a single exit bit
            // for the switch. Any other mask matches no case, so the cursor stays where it is and
            // the next call ends the trace.
            cellValue = byteBufferB[cellOffset] & (~cellValue);
            // A cell that is already marked stops the trace, so a path that loops ends after one
            // pass instead of running forever.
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
                        // side and the cursor stays on the last cell. isCursorAt compares exactly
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

            // Turns the exit side into the entry side of the neighbouring cell: Down 1 becomes 4
            // and Right 8 becomes 2. The next call tests that bit against the new cell.
            cellValue = rotateNibbles(cellValue, 2);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Follows the path from the start cell, entering through mask. It is true only if the path
     * stops on the finish cell leaving through side. Visited marks are not cleared here, so
     * earlier traces can cut this one short.
     */
    private static boolean isCursorAt(int startColumn, int startRow, int mask, int finishColumn, int finishRow,
                                      int side) {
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
        // The trace starts at the bottom-right cell, entering through side 1.
        setCursor(boardWidth - 1, boardHeight - 1, 1);
        markerIndex = computeTileType(cursorCol, cursorRowSel, cellValue);
        animating2 = false;
        finished = false;
    }

    private static int computeTileType(int tileColumn, int tileRow, int tileMask) {
        int cellOffset = -0;
        byte cell = byteBufferB[cellOffset + tileRow * boardWidth + tileColumn];
        // With mask 1, the result is 2 when the cell has any other side bit and 3 when it has
        // none.
        if (tileMask < (cell & (~tileMask))) {
            return 2;
        }
        return 3;
    }

    private static void spawnParticle() {
        int emptySlot = 0;
        int intMonsters = 0;
        for (int slotIndex = 0; slotIndex < intBuffer.length; slotIndex++) {
            if (intBuffer[emptySlot] == intMonsters) {
                int yOffset = randomRange(0, 11) & 255;
                int xOffset = randomRange(0, 256) & 255;
                int speed = randomRange(0, 5) & 255;

                // Packs y into bits 24-31, x into 16-23, time into 8-15 (0 at spawn) and speed
                // into 0-7. A slot that holds 0 counts as free, so a draw of all zeros leaves the
                // slot free. When every slot is taken, nothing spawns.
                intBuffer[emptySlot] = ((yOffset << 24) | (xOffset << 16) | speed);
                return;
            }

            emptySlot++;
        }
    }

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
                // time is the percentage of the screen height climbed: 50 puts the particle at y
                // 160.
                int drawY = 320 - ((time * 320) / 100);

                // Draw the circle
                drawArcOutline(drawX, drawY, 4 + speed * 2, 4 + speed * 2, 0, 360, 0xffffff);

                // Update the particle
                time += 4 + speed;
                xOffset = (xOffset + 30) % 256;

                // The slot is freed once the particle passes 100 percent, so a stored time never
                // needs more than its 8 bits.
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

    private static void drawHitBoxes(int[] hur) {
        int i = 0;
        if (hur != null) {
            if (isPlayingState()) {
                int l = hur.length - 3;
                graphics.setColor(0xffffff);
                // Each entry is 5 ints: x, y, two unused values, and the side length of the square
                // at offset 4.
                for (; i < l; i += 5) {
                    int x = hur[i];
                    int y = hur[i + 1];
                    // bounds and cameraPos are subtracted and then shifted right by 8 to get
                    // screen pixels, while attributes are added to the shifted edge unscaled. A
                    // square is filled unless the point is inside the current object's box, or it
                    // is filled when the point is inside the target's box.
                    if (Entity.currentObject == null || !Entity.rectsOverlap(cameraPos, Entity.currentObject.bounds)
                            || !Entity.pointInBox(x, y,
                            (Entity.currentObject.bounds[0] - cameraPos[0]) >> 8,
                            ((Entity.currentObject.bounds[0] - cameraPos[0]) >> 8)
                                    + Entity.currentObject.attributes[0],
                            (Entity.currentObject.bounds[1] - cameraPos[1]) >> 8,
                            ((Entity.currentObject.bounds[1] - cameraPos[1]) >> 8)
                                    + Entity.currentObject.attributes[1])
                            || (Entity.currentObject.target != null && Entity.pointInBox(x, y,
                            (Entity.currentObject.target.bounds[0] - cameraPos[0]) >> 8,
                            ((Entity.currentObject.target.bounds[0] - cameraPos[0]) >> 8)
                                    + Entity.currentObject.target.attributes[0],
                            (Entity.currentObject.target.bounds[1] - cameraPos[1]) >> 8,
                            ((Entity.currentObject.target.bounds[1] - cameraPos[1]) >> 8)
                                    + Entity.currentObject.target.attributes[1]))) {

                        graphics.fillRect(x, y, hur[i + 4], hur[i + 4]);
                    }
                }
            }
        }
    }

    private static void setFromEnd(int[] data, int offset, int value) {
        // Offset 0 is the last element.
        data[data.length - 1 - offset] = value;
    }

    private static int getFromEnd(int[] data, int offset) {
        return data[data.length - 1 - offset];
    }

    static boolean isPlayingState() {
        // Only levels 7 and 8 count as play, and hit boxes are drawn only then.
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
        messageTimer += maxLives;
        // The text starts at the bottom and rises maxLives pixels per frame. It restarts when its
        // anchor is bannerStatus pixels above the top, which happens when messageTimer equals 320
        // + bannerStatus.
        if (messageTimer - 320 >= bannerStatus) {
            messageTimer = 0;
        }
    }

    private static void drawSelectableList() {
        hudY = oscillate(hudY, 55, 20);
        // Centres the list on y 160: three entries give top 142. Rows are 21 pixels apart, with
        // hit boxes 18 tall starting 9 above each text row.
        int top = 160 - (activeKeyMap.length - 1) * 18 / 2;
        for (int i = 0; i < activeKeyMap.length; i++) {
            // Hovering only moves the cursor. A release also sends key -6, so touch selection goes
            // through the key path.
            if (isPointerInside(0, top + i * 21 - 9, 240, 18)) {
                cursor = i;
                needsRedraw = true;
            }
            if (isReleaseInRect(0, top + i * 21 - 9, 240, 18)) {
                GloftMUM3.canvas.keyPressed(-6);
                GloftMUM3.canvas.keyReleased(-6);
                cursor = i;
                needsRedraw = true;
            }
        }
        // Menu states 11 and 18 repaint the whole screen every frame. Other states repaint only
        // when needsRedraw is set, and otherwise redraw just the cursor row's text.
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
                // Entries 1055, 1056 and 1065 show their current setting after the label: on or
                // off for the two toggles, and string 1062 + difficulty.
                if (activeKeyMap[i] == 1055) {
                    textRenderer.drawString(graphics, getString(activeKeyMap[i]) + " " + (audioToggle ? getString(1057) : getString(1058)),
                            120, top + 21 * i, 3);
                } else if (activeKeyMap[i] == 1056) {
                    textRenderer.drawString(graphics, getString(activeKeyMap[i]) + " " + (soundToggle ? getString(1057) : getString(1058)),
                            120, top + 21 * i, 3);
                } else if (activeKeyMap[i] == 1065) {
                    textRenderer.drawString(graphics, getString(activeKeyMap[i]) + " " + (getString(1062 + difficulty)),
                            120, top + 21 * i, 3);
                } else {
                    textRenderer.drawString(graphics, getString(activeKeyMap[i]), 120, top + 21 * i, 3);
                }
            }
            needsRedraw = false;
        } else if (activeKeyMap[cursor] == 1055) {
            textRenderer.drawString(graphics, getString(activeKeyMap[cursor]) + " " + (audioToggle ? getString(1057) : getString(1058)),
                    120, top + 21 * cursor, 3);
        } else if (activeKeyMap[cursor] == 1056) {
            textRenderer.drawString(graphics, getString(activeKeyMap[cursor]) + " " + (soundToggle ? getString(1057) : getString(1058)),
                    120, top + 21 * cursor, 3);
        } else if (activeKeyMap[cursor] == 1065) {
            textRenderer.drawString(graphics, getString(activeKeyMap[cursor]) + " " + (getString(1062 + difficulty)),
                    120, top + 21 * cursor, 3);
        } else {
            textRenderer.drawString(graphics, getString(activeKeyMap[cursor]), 120, top + 21 * cursor, 3);
        }
    }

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
                GloftMUM3.canvas.keyPressed(-6);
                GloftMUM3.canvas.keyReleased(-6);
                needsRedraw = true;
            }
        }
        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            drawBackground2();
            textRenderer.drawString(graphics, getString(1066), 120, 40, 3);
            for (int i = 0; i < activeKeyMap.length; i++) {
                textRenderer.setPalette(0);
                if (i == cursor) {
                    drawButton(graphics, 0, top - 1 + i * 21 - 9, 240, 20, true);
                } else {
                    drawButton(graphics, 0, top - 1 + i * 21 - 9, 240, 20, false);
                }
                textRenderer.drawString(graphics, getString(activeKeyMap[i]), 120, top + 21 * i, 3);
            }
            needsRedraw = false;
        } else {
            textRenderer.drawString(graphics, getString(activeKeyMap[cursor]), 120, top + 21 * cursor, 3);
        }
    }

    private static void drawPrompt() {
        // The left and right touch boxes are sent as keys -3 and -4. The page text is repainted
        // only on a redraw request.
        if (isReleaseInRect(70, 278, 20, 20)) {
            GloftMUM3.canvas.keyPressed(-3);
            GloftMUM3.canvas.keyReleased(-3);
            needsRedraw = true;
        }
        if (isReleaseInRect(150, 278, 20, 20)) {
            GloftMUM3.canvas.keyPressed(-4);
            GloftMUM3.canvas.keyReleased(-4);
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
        textRenderer.drawWrapped(graphics, getString(1072 + cursor), 120, 160, 192, 3);
        // Shows the page number as cursor + 1 out of cursorStep pages.
        textRenderer.drawString(graphics, (cursor + 1) + "   " + cursorStep, 120, 288, 3);
        textRenderer.drawGlyph(graphics, 47, 120 - (textRenderer.glyphData[190] & 0xff) / 2, Sprite.glyphY, 0);
        playerSprite.animation.drawAnimation(graphics, 14, (frameCounter / 4) % playerSprite.animation.getFrameCount(14), 120, 288, 0, 0, 0);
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
        // The flag is cleared first so the message is painted only once per request.
        needsRedraw = false;
        graphics.setClip(0, 0, 240, 320);
        fillRect(0xFFFFFF, 0, 0, 240, 320);
        textRenderer.setPalette(5);
        textRenderer.drawWrapped(graphics, getString(1084), 120, 160, 240, 3);
        // Restores the default palette so later text is not drawn in palette 5.
        textRenderer.setPalette(0);
    }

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
                GloftMUM3.canvas.keyPressed(-6);
                GloftMUM3.canvas.keyReleased(-6);
                cursor = i;
                needsRedraw = true;
            }
        }
        for (int i = 0; i < activeKeyMap.length; i++) {
            textRenderer.setPalette(0);
            drawHudBar(graphics, 0, top + i * 21 - 9, 240, 18, 0, 20);
            if (i == cursor) {
                drawHudBar(graphics, 0, top + i * 21 - 9, 240, 18, 0xfa6d2b, hudY);
            }
            textRenderer.drawString(graphics, getString(activeKeyMap[i]), 120, top + 21 * i, 3);
        }
    }

    private static void drawListScreen() {
        // Touch scrolling is ignored while flagC is set. The offset is held between 9 and 60.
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
        textRenderer.drawString(graphics, getString(1038), 120, 20, 3);
        graphics.setClip(0, 58, 240, 208);
        // Nine rows 30 pixels apart, clipped to the band from y 58 to y 266.
        for (int i = 0; i < 9; i++) {
            textRenderer.setPalette(0);
            textRenderer.drawString(graphics, getString(1083) + " " + (i + 1), 25, scoreScrollY + i * 30, 20);
            textRenderer.setPalette(2);
            textRenderer.drawString(graphics, formatThousands(highScores[i]), 215, scoreScrollY + i * 30, 24);
        }
        graphics.setClip(0, 0, 240, 320);
        // Each arrow is hidden at its own scroll limit, and it is frozen on frame 0 while its key
        // is held.
        if (scoreScrollY != 60) {
            int frameIndex = 0;
            if (isKeyHeld(0x404) == false) {
                frameIndex = (frameCounter / 4) % playerSprite.animation.getFrameCount(18);
            }
            playerSprite.animation.drawAnimation(graphics, 18, frameIndex, 120, 50, 0, 0, 0);
        }
        if (scoreScrollY != 9) {
            int frameIndex = 0;
            if (isKeyHeld(0x900) == false) {
                frameIndex = (frameCounter / 4) % playerSprite.animation.getFrameCount(17);
            }
            playerSprite.animation.drawAnimation(graphics, 17, frameIndex, 120, 274, 0, 0, 0);
        }
    }

    private static void drawTwoChoiceMenu() {
        for (int i = 0; i < 2; i++) {
            if (isPointerInside(0, 144 + i * 21 - 9, 240, 18)) {
                menuStep = i;
                needsRedraw = true;
            }
            if (isReleaseInRect(0, 144 + i * 21 - 9, 240, 18)) {
                GloftMUM3.canvas.keyPressed(-6);
                GloftMUM3.canvas.keyReleased(-6);
                menuStep = i;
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
        textRenderer.drawWrapped(graphics, getString(lastSlot), 120, 128, 225, 33);
        hudY = oscillate(hudY, 55, 20);
        for (int i = 0; i < 2; i++) {
            if (i == menuStep) {
                drawButton(graphics, 0, 144 - 2 + i * 21 - 9, 240, 20, true);
            } else {
                drawButton(graphics, 0, 144 - 10 + i * 21, 240, 20, false);
            }
            textRenderer.drawString(graphics, getString(1031 + i), 120, 144 + i * 21, 3);
        }
    }

    private static void selectAndStart() {
        int levelCode = 0;
        // The first held mask in this order wins. With no match, code 0 is passed.
        if (isVirtualKeyHeld(0x0404)) {
            levelCode = 21;
        } else if (isVirtualKeyHeld(0x900)) {
            levelCode = 32;
        } else if (isVirtualKeyHeld(0x1010)) {
            levelCode = 23;
        } else if (isVirtualKeyHeld(0x2040)) {
            levelCode = 24;
        } else if (isVirtualKeyHeld(0x10000)) {
            levelCode = 26;
        } else if (isVirtualKeyHeld(0xc020)) {
            levelCode = 25;
        }
        try {
            // The state changes to 6 only when start returns true. An exception is printed and
            // leaves the state unchanged.
            boolean starting = tutorial.start(levelCode);
            if (starting) {
                changeState(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
