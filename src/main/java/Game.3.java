import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. All state is static, so every instance shares one screen state, one set of
 * buffers and one input state. Touch input is turned into key events on GloftMUM3.mainScreen
 * instead of being handled directly.
 */
final class Game extends Canvas implements Runnable {

    private static int hintTimer = 35;
    private static int pendingAction = 0;
    private static int lastAction = 0;
    private static DataInputStream dataStream;
    private static String[] stringTable;
    private static int cursorCount;
    private static int boardCount;
    private static int flashTimer;
    private static short[] shortTableA;
    private static short[] keyCodesE;
    private static short[] idleKeyMap;
    private static short[] bonusIds;
    static int screenState;
    private static int pendingState;
    private static int menuState;
    private static int gaugeValue;
    private static boolean needsRedraw;
    static Graphics graphics;
    private static GameSprite textRenderer;
    static Entity playerSprite;
    private static Entity background2;
    private static GameSprite background;
    private static boolean paused2;
    private static volatile boolean running;
    static int frameCounter;
    private static byte[][] byteTable;
    public static int[] colorPalette;
    private static int iconX;
    private static byte[] byteBuffer;
    public static int scrollY;
    private static int cameraX;
    private static int cameraY;
    private static int lastDx;
    private static int lastDy;
    private static int panelX;
    private static int panelY;
    private static int phaseCounter2;
    public static int coinCount;
    static int cursorIdx;
    private static Entity[] effectList;
    private static int effectCount;
    public static int effectCount2;
    private static int levelIndex;
    private static int listLength;
    static int battleRound;
    static int pendingCount;
    private static boolean flagPending;
    private static short[] activeKeyMap;
    private static int cursor;
    private static int menuStep;
    private static short[] nextSeq;
    private static int fadeStep;
    private static int bonusCounter;
    private static int comboCount;
    static int nextPhase;
    private static int highlightCol;
    static int clipFlags;
    private static boolean flagA;
    private static Image spriteSheet;
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;
    private static int[] palette;
    private static int cursorLimit;
    private static int lastCursorA;
    private static int lastCursorB;
    private static boolean flagC;
    private static boolean dragging;
    private static Entity activePanel;
    static int cursorX;
    static int scrollY2;
    static int cursorY;
    private static int animFrame;
    private static Entity animSprite;
    private static boolean flagF;
    private static int counterX;
    static int anchorX;
    static int anchorY;
    static int dialogProgress;
    static int anchorW;
    static int anchorH;
    private static int counterY;
    private static int blinkY;
    private static int hudY;
    private static int lastOptionIndex;
    static Entity headerPanel;
    private static int hideTicks;
    private static int bannerTimer;
    public static int eventCount;
    private static int elapsedSeconds;
    private static boolean bossMode;
    private static boolean flagO;
    private static int boardStage;
    private static Entity buttonA;
    private static Entity buttonB;
    private static Entity aniObject;
    private static Entity bottomPanel;
    private static int cooldownTimer;
    private static byte[] byteBufferB;
    private static int cursorRow;
    private static int cursorCol2;
    private static int cursorRowOld;
    private static int cursorColOld;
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
    private static int hoverIndex;
    private static int pressIndex;
    private static int releaseIndex;
    private static int dragIndex;
    private static boolean flagAlive;
    private static int anchorIndex;
    private static int eventTimeStamp;
    private static int[] intBufferB;

    /**
     * Draws one frame. The scene is built through the static graphics field in a 240x320 frame
     * (backBuffer unless graphics was already set), and only then handed with palette to
     * drawScaled together with the screen Graphics. The landscape notice is the only thing drawn
     * straight to the screen.
     */
    public final void paint(Graphics screen) {
        // Landscape orientation is not supported: show a notice instead of the game
        if (((Displayable) this).getWidth() > ((Displayable) this).getHeight()) {
            // Copies the parameters into locals so the notice code does not touch the static
            // graphics field used by the game frame.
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
                // Anchor 17 is HCENTER|TOP, so each line is centred on the screen width. The three
                // lines sit 20 px apart around the vertical centre.
                graphics.drawString("THIS GAME IS NOT SUPPORTED IN  ", centerX, centerY - 30, 17);
                graphics.drawString("LANDSCAPE MODE. PLEASE SWITCH YOUR", centerX, centerY - 10, 17);
                graphics.drawString("DEVICE BACK TO PORTRAIT MODE.", centerX, centerY + 10, 17);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Keeps the real screen Graphics for the final scaling and image steps. All other drawing
        // goes through the static graphics field.
        bufferGraphics = screen;
        Graphics buffer = backBuffer;
        // A paint that starts while running is true draws nothing. running is set here and cleared
        // only after the whole frame has been drawn into graphics.
        if (running) {
            return;
        }
        running = true;
        if (graphics == null) {
            graphics = buffer;
        }
        // Touch areas are translated into key presses
        if (screenState != 5 && screenState != 9) {
            // The bottom strip y 305–320 holds the soft-key areas: 0–60 on the left, 180–240 on
            // the right. The listed menu states take selection from their own row taps, so the
            // left area does nothing in them.
            if (isReleaseInRect(0, 305, 60, 15)) {
                if (screenState == 16 || screenState == 2 || screenState == 11 || screenState == 18 || screenState == 21 || screenState == 6 || screenState == 14) {
                    System.out.println("this is soft key action NOne here");
                } else {
                    GloftMUM3.mainScreen.keyPressed(-6);
                    GloftMUM3.mainScreen.keyReleased(-6);
                }
            }
        } else {
            // In states 5 and 9 the left area is widened to 70 px, but only while highlightCol is
            // 1037.
            if (highlightCol == 1037 && isReleaseInRect(0, 305, 70, 15)) {
                System.out.println("This is for Continueeeee");
                GloftMUM3.mainScreen.keyPressed(-6);
                GloftMUM3.mainScreen.keyReleased(-6);
            }
            // While flagF is set, the left strip replaces the 34x34 top-left box. Because of the
            // else-if, the box is ignored during that time.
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
        // The right soft-key area is live in every state.
        if (isReleaseInRect(180, 305, 60, 15)) {
            GloftMUM3.mainScreen.keyPressed(-7);
            GloftMUM3.mainScreen.keyReleased(-7);
        }
        // State 5 has a two-row pad at y 320–400, below the 240x320 frame drawn each frame. The
        // else-if chain lets only the first matching cell act per frame. Most cells act while the
        // pointer is held and send the release only once flagC is set. The wide cell at x 139 acts
        // on release instead.
        if (screenState == 5) {
            if (isPointerInside(4, 320, 45, 40)) {
                // 49, 51, 55 and 57 match Canvas.KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9.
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
            // Outside state 5 only some pad cells are active, and they act on release, sending
            // press and release in the same frame.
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
        // All scene coordinates below are in the 240x320 frame.
        graphics.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                if (activePanel != null) {
                    activePanel.draw(graphics);
                    activePanel.updateAnimation();
                    // When the panel animation ends, needsRedraw is dropped and the panel goes
                    // back to animation 0.
                    if (activePanel.isAnimationFinished()) {
                        needsRedraw = false;
                        activePanel.setAnimId(0);
                    }
                }
                break;
            case 1:
                {
                    int fade;
                    // gaugeValue is clamped to 0–100 before use as the transition step.
                    if ((fade = gaugeValue) > 100) {
                        fade = 100;
                    } else if (fade < 0) {
                        fade = 0;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    fillRect(0, 0, 0, 240, 320);
                    if (pendingState == 5 && fade > 2 && fade < 100) {
                        drawObject(graphics, animSprite, animFrame, 120, 112);
                        graphics.setClip(0, 149, 240, 109);
                        int textWidth;
                        // The text scrolls up only when its wrapped height exceeds 103 px, which
                        // almost fills the 109 px clip. The offset ((fade-20)<<1)/2 equals
                        // fade-20, so at fade 50 the text starts at y 123 instead of 153.
                        if ((textWidth = textRenderer.measureWrapped(getText(1045 + levelIndex), 220)) > 103) {
                            textRenderer.drawWrapped(graphics, getText(1045 + levelIndex), 120, 153 - ((fade > 20 ? fade - 20 : 0) << 1) / 2, 220, 17);
                        } else {
                            textRenderer.drawWrapped(graphics, getText(1045 + levelIndex), 120, 153, 220, 17);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        // Only odd animation ids advance animFrame, and only once they have
                        // finished.
                        if (animSprite.animId % 2 == 1 && animSprite.isAnimationFinished()) {
                            animFrame++;
                        }
                        if (fade >= 20 && fade <= 50) {
                            animSprite.updateAnimation();
                        }
                        // Frame fade/3 is drawn only while such a frame exists, so fade 0–99 maps
                        // to frames 0–33.
                        if (fade / 3 <= ((Entity) animSprite).animation.getFrameCount(0) - 1) {
                            ((Entity) animSprite).animation.drawAnimFrame(graphics, 0, fade / 3, 120, 180, 0, 0, 0);
                        }
                        break;
                    }
                    if (pendingState == 9) {
                        graphics.setColor(16777215);
                        // Custom fillRect takes the colour first, then x, y, w, h.
                        fillRect(1613039, 0, 248, 240, 1);
                        fillRect(1613039, 0, 253, 240, 1);
                        // The bar width is fade*80 px. From fade 3 on it is wider than the frame
                        // and is cut by the clip.
                        fillRect(16776960, 0, 250, fade * 240 / 3, 2);
                        textRenderer.drawText(graphics, getText(1029), 120, 238, 3);
                    }
                    break;
                }
            case 2:
                fillRect(16777215, 0, 0, 240, 320);
                textRenderer.setStyle(5);
                textRenderer.drawText(graphics, getText(1033), 120, 128, 33);
                for (int row = 0; row < 2; row++) {
                    // Rows are centred at y 144 and 165. The tap band is 18 px tall from 9 px
                    // above each row centre. Holding a row moves the highlight, and releasing on
                    // it also sends -6.
                    if (isPointerInside(0, 144 + row * 21 - 9, 240, 18)) {
                        menuStep = row;
                        needsRedraw = true;
                    }
                    if (isReleaseInRect(0, 144 + row * 21 - 9, 240, 18)) {
                        GloftMUM3.mainScreen.keyPressed(-6);
                        GloftMUM3.mainScreen.keyReleased(-6);
                        menuStep = row;
                        needsRedraw = true;
                    }
                }
                // hudY is updated every frame here whether or not it is drawn.
                hudY = oscillate(hudY, 55, 20);
                for (int row = 0; row < 2; row++) {
                    if (row == menuStep) {
                        drawButton(graphics, 0, 142 + row * 21 - 9, 240, 20, true);
                    } else {
                        drawButton(graphics, 0, 136 + row * 21, 240, 20, false);
                    }
                    textRenderer.drawText(graphics, getText(row + 1031), 120, 144 + row * 21, 3);
                }
                break;
            case 3:
                // A tap anywhere sends -5 and resets the menu cursor.
                if (isReleaseInRect(0, 0, 240, 320)) {
                    GloftMUM3.mainScreen.keyPressed(-5);
                    GloftMUM3.mainScreen.keyReleased(-5);
                    cursor = 0;
                }
                graphics.setClip(0, 0, 240, 320);
                background.drawAnimFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
                // Blinks the prompt five frames on, five frames off.
                if (frameCounter % 10 < 5) {
                    textRenderer.drawText(graphics, getText(1021), 120, blinkY, 17);
                }
                break;
            case 5:
            case 7:
            case 8:
                // While nextPhase counts down, whole frames are drawn black and the scene is
                // skipped.
                if (nextPhase > 0) {
                    fillRect(0, 0, 0, 240, 320);
                    nextPhase--;
                    break;
                }
                // State 8 together with menuState 9 skips the scene and shows only the closing
                // overlay below.
                if (screenState != 8 || menuState != 9) {
                    drawBackground();
                    graphics.setClip(0, 0, 240, 320);
                    for (int index = 0; index < effectCount; index++) {
                        Entity entity;
                        // Effects whose timer is 60 are not drawn but still animate in the loop
                        // below.
                        if ((entity = effectList[index]).timer != 60) {
                            entity.draw(graphics);
                        }
                    }
                    // isFlagSet(0) freezes every effect animation while drawing goes on.
                    if (!isFlagSet(0)) {
                        for (int index = 0; index < effectCount; index++) {
                            Entity entity;
                            (entity = effectList[index]).updateAnimation();
                        }
                    }
                    drawHitBoxes(intBufferB);
                    if (bannerTimer >= 0) {
                        // The counter rises before the test, so the banner shows on ticks 1–3 and
                        // 8–11. At 16 it is switched off with -1.
                        if (++bannerTimer % 8 < 4) {
                            int savedAlign = textRenderer.getStyle();
                            textRenderer.setStyle(3);
                            // The text style is saved and restored so the banner's style does not
                            // leak into later text.
                            textRenderer.drawWrapped(graphics, getText(1020), 234, 28, 240, 24);
                            textRenderer.setStyle(savedAlign);
                        }
                        if (bannerTimer >= 16) {
                            bannerTimer = -1;
                        }
                    }
                    int savedState = screenState;
                    Entity.player.drawEffects(graphics);
                    if (flagF) {
                        // flashTimer 0 grows counterX with no bound. Value 1 runs it to 11, then
                        // resets it and ends with -1. Value 2 types out the text whose id is
                        // cursorCount.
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
                    // The clipFlags masks are tested independently. 0x80000 lies inside 0xf0000,
                    // so setting it for the score digits also turns this player HUD block on.
                    if ((clipFlags & 0xf0000) != 0) {
                        graphics.setClip(0, 0, 240, 320);
                        if (!isFinished()) {
                            // These two HUD buttons are drawn only while isFinished is false.
                            // Their pressed look follows the pointer over each 20x20 area.
                            if (isPointerInRect(210, 5, 20, 20)) {
                                playerSprite.animId = 26;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 26, 0, 220, 15, 0, 0, 0);
                            } else {
                                playerSprite.animId = 25;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 25, 0, 220, 15, 0, 0, 0);
                            }
                            if (isPointerInRect(180, 5, 20, 20)) {
                                playerSprite.animId = 24;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 24, 0, 185, 22, 0, 0, 0);
                            } else {
                                playerSprite.animId = 23;
                                ((Entity) playerSprite).animation.drawAnimFrame(graphics, 23, 0, 185, 22, 0, 0, 0);
                            }
                        }
                        int hpWidth;
                        // Health of 1 or less draws as empty. The full bar is
                        // IntOffsets.offsets[battleRound] px wide. With health 50, maxHealth 100
                        // and an offset of 120, the bar is 60 px.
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
                        // The rest of the bar, up to its full width, is filled in the empty
                        // colour.
                        graphics.fillRect(hpWidth + 19, 314, IntOffsets.offsets[battleRound] - hpWidth, 8);
                        // anchorH counts down one per frame to 0. -1 is kept apart as the hit
                        // animation.
                        if (anchorH > 0) {
                            anchorH--;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        if (anchorH == -1) {
                            // Player HUD animations come in pairs per round: 5 + 2*battleRound at
                            // rest, one below that while anchorH is -1, and 29 + 2*battleRound
                            // once finished.
                            playerSprite.animId = 5 + (battleRound << 1) - 1;
                            ((Entity) playerSprite).animation.drawAnimFrame(graphics, playerSprite.animId, playerSprite.frameIndex, 40, 320, 0, 0, 0);
                            if (playerSprite.isAnimationFinished()) {
                                anchorH = 0;
                            }
                        } else if (isFinished()) {
                            playerSprite.animId = 29 + (battleRound << 1);
                            ((Entity) playerSprite).animation.drawAnimFrame(graphics, 29 + (battleRound << 1), playerSprite.frameIndex, 40, 320, 0, 0, 0);
                        } else {
                            playerSprite.animId = 5 + (battleRound << 1);
                            ((Entity) playerSprite).animation.drawAnimFrame(graphics, 5 + (battleRound << 1), playerSprite.frameIndex, 40, 320, 0, 0, 0);
                        }
                        playerSprite.updateAnimation();
                    }
                    if ((clipFlags & 0xf000000) != 0) {
                        int healthWidth;
                        // The enemy bar is 90 px wide. At health 30 of attributes[8] = 60 it is 45
                        // px.
                        if ((healthWidth = Entity.sprite.health * 90 / Entity.sprite.attributes[8]) <= 0) {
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
                        // pendingCount is split into three digits, each drawn with glyph frame
                        // digit+3. For 257 that is frames 5, 8 and 10. Each glyph starts where the
                        // previous one's frame width ends.
                        int hundreds = pendingCount / 100;
                        int tens = (pendingCount - hundreds * 100) / 10;
                        int ones = pendingCount % 10;
                        ((Entity) playerSprite).animation.drawFrame(g, hundreds + 3, 72, 297, 0);
                        int hundredsHeight = ((Entity) playerSprite).animation.getFrameWidth(hundreds + 3);
                        ((Entity) playerSprite).animation.drawFrame(g, tens + 3, hundredsHeight + 72, 297, 0);
                        ((Entity) playerSprite).animation.drawFrame(g, ones + 3, hundredsHeight + 72 + ((Entity) playerSprite).animation.getFrameWidth(tens + 3), 297, 0);
                        Graphics timeGraphics = graphics;
                        // attributes[20] is shown as two digits after the icon in animation 13, so
                        // only values 0–99 fit.
                        int tensDigit = Entity.player.attributes[20] / 10;
                        int onesDigit = Entity.player.attributes[20] % 10;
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
                        ((Entity) headerPanel).animation.drawFrame(graphics, headerPanel.animId + 91, 0, 320, 0);
                        ((Entity) headerPanel).animation.drawFrame(graphics, 94, 240, 315, 0);
                        // Dialog text is typed out from the header panel's attributes[6] text id.
                        drawTypewriterText(getText(headerPanel.attributes[6]), 65, 275, 125, 130, 50);
                        // A release anywhere in the bottom dialog strip sends -5 and forces a
                        // redraw.
                        if (isReleaseInRect(60, 270, 180, 50)) {
                            GloftMUM3.mainScreen.keyPressed(-5);
                            GloftMUM3.mainScreen.keyReleased(-5);
                            needsRedraw = true;
                        }
                        // The continue marker shows once the typed text has caught up with
                        // counterY, or at once when anchorW is 0. Each case uses its own
                        // animation.
                        if (dialogProgress >= counterY || anchorW == 0) {
                            if (anchorW == 0) {
                                background2.setAnimId(0);
                            } else {
                                background2.setAnimId(4);
                            }
                            ((Entity) background2).animation.drawAnimFrame(graphics, background2.animId, background2.frameIndex, 225, 320, 0, 0, 0);
                            background2.updateAnimation();
                        }
                    }
                    if ((clipFlags & 0xf00000) != 0) {
                        int barHeight;
                        // attributes[35] maps 0–200 onto a 90 px gauge, with any non-zero value at
                        // least 1 px tall. At 100 the gauge is 45 px, drawn upward from y 144 as a
                        // 43 px rectangle.
                        if ((barHeight = Entity.player.attributes[35] * 90 / 200) == 0 && Entity.player.attributes[35] >= 1) {
                            barHeight = 1;
                        }
                        graphics.setColor(1613039);
                        graphics.fillRect(225, 144 - barHeight + 2, 8, barHeight - 2);
                        ((Entity) playerSprite).animation.drawFrame(graphics, 0, 225, 50, 0);
                        graphics.setClip(0, 0, 240, 320);
                        // Past 200 the gauge flag is cleared, so the gauge stays hidden until
                        // something sets the flag again.
                        if (Entity.player.attributes[35] > 200) {
                            clipFlags &= ~0xf00000;
                        }
                    }
                    // The second marker slides with GameState.timer: y 115 at 100, 190 at 50, 265
                    // at 0.
                    if ((clipFlags & 0xf00) != 0) {
                        ((Entity) playerSprite).animation.drawAnimFrame(graphics, 27, frameCounter % ((Entity) playerSprite).animation.getFrameCount(27), 210, 115, 0, 0, 0);
                        ((Entity) playerSprite).animation.drawAnimFrame(graphics, 28, frameCounter % ((Entity) playerSprite).animation.getFrameCount(28), 210, 115 + 150 * (100 - GameState.timer) / 100, 0, 0, 0);
                    }
                    // Letterbox bars: static, closing or opening
                    switch (bonusCounter) {
                        // bonusCounter 1/4 holds the bars at comboCount px. 2/5 opens them one
                        // pixel per frame and then sets 0. 3/6 closes them to comboCount and then
                        // settles on 1.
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
                    // hideTicks grows by 25 each frame up to 120: 25, 50, 75, 100, then 120 on the
                    // fifth frame, when the text first appears.
                    if ((hideTicks += 25) > 120) {
                        hideTicks = 120;
                    }
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    // The rectangle is scaled by 320/240 so it keeps the frame's aspect ratio. At
                    // 120 it covers the whole 240x320 frame.
                    graphics.fillRect(120 - hideTicks, 160 - hideTicks * 320 / 240, hideTicks << 1, (hideTicks << 1) * 320 / 240);
                    if (hideTicks >= 120) {
                        textRenderer.drawWrapped(graphics, getText(1081), 120, 160, 240, 17);
                    }
                }
                if (screenState == 5) {
                    // 48 and 42 match Canvas.KEY_NUM0 and KEY_STAR. These are the two HUD buttons
                    // drawn at the top right.
                    if (isPointerInside(210, 5, 20, 20)) {
                        GloftMUM3.mainScreen.keyPressed(48);
                        GloftMUM3.mainScreen.keyReleased(48);
                    } else if (isPointerInside(180, 5, 20, 20)) {
                        GloftMUM3.mainScreen.keyPressed(42);
                        GloftMUM3.mainScreen.keyReleased(42);
                    }
                    // Directional touch zones around the player's screen position
                    if (isPointerInside(GameState.screenX - 35, GameState.screenY - 70, 70, 70)) {
                        // The 70x70 box just above the player's point sends -5 as press and
                        // release in one frame.
                        GloftMUM3.mainScreen.keyPressed(-5);
                        GloftMUM3.mainScreen.keyReleased(-5);
                    }
                    // The Corners variant takes two corner points rather than a width and height,
                    // as the right edge of 240 here shows. Each zone presses its key while flagC
                    // is false and releases it once flagC is set.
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
                    if (lastCursorA != -1 && lastCursorB != -1) {
                        // The ring is drawn as four concentric arcs 1 px apart. While held it
                        // grows by 2 per frame while below 21, and the break then leaves the whole
                        // case. After release it shrinks by 2 per frame until it drops below 16.
                        if (dragging && !flagC) {
                            graphics.setColor(5100522);
                            graphics.drawArc(lastCursorA - cursorLimit / 2, lastCursorB - cursorLimit / 2, cursorLimit, cursorLimit, 0, 360);
                            graphics.drawArc(lastCursorA - (cursorLimit - 1) / 2, lastCursorB - (cursorLimit - 1) / 2, cursorLimit - 1, cursorLimit - 1, 0, 360);
                            graphics.drawArc(lastCursorA - (cursorLimit - 2) / 2, lastCursorB - (cursorLimit - 2) / 2, cursorLimit - 2, cursorLimit - 2, 0, 360);
                            graphics.drawArc(lastCursorA - (cursorLimit - 3) / 2, lastCursorB - (cursorLimit - 3) / 2, cursorLimit - 3, cursorLimit - 3, 0, 360);
                            if (cursorLimit < 21) {
                                cursorLimit += 2;
                            }
                            break;
                        }
                        if (cursorLimit >= 16) {
                            graphics.setColor(5100522);
                            graphics.drawArc(lastCursorA - cursorLimit / 2, lastCursorB - cursorLimit / 2, cursorLimit, cursorLimit, 0, 360);
                            graphics.drawArc(lastCursorA - (cursorLimit - 1) / 2, lastCursorB - (cursorLimit - 1) / 2, cursorLimit - 1, cursorLimit - 1, 0, 360);
                            graphics.drawArc(lastCursorA - (cursorLimit - 2) / 2, lastCursorB - (cursorLimit - 2) / 2, cursorLimit - 2, cursorLimit - 2, 0, 360);
                            graphics.drawArc(lastCursorA - (cursorLimit - 3) / 2, lastCursorB - (cursorLimit - 3) / 2, cursorLimit - 3, cursorLimit - 3, 0, 360);
                            cursorLimit -= 2;
                        }
                    }
                }
                break;
            case 6:
                {
                    hudY = oscillate(hudY, 55, 20);
                    // Centres the list vertically. The centring uses 18 px per row, but rows are
                    // laid out 21 px apart. With 4 entries startY is 133 and rows sit at 133, 154,
                    // 175 and 196.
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
                    // The full list is redrawn only when needsRedraw is set. The selected row is
                    // redrawn every frame below under its own clip.
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground2();
                        for (int index = 0; index < activeKeyMap.length; index++) {
                            textRenderer.setStyle(0);
                            // lastOptionIndex ends up at the last entry with id 1027, 1085 or
                            // 1086. It stays unchanged while no redraw happens.
                            if (activeKeyMap[index] == 1027 || activeKeyMap[index] == 1085 || activeKeyMap[index] == 1086) {
                                lastOptionIndex = index;
                            }
                            drawButton(graphics, 0, startY - 12 + index * 21, 240, 20, false);
                            if (index == cursor) {
                                drawButton(graphics, 0, startY - 12 + index * 21, 240, 20, true);
                            } else if (activeKeyMap[index] == 1027 && !flagA) {
                                drawHighlightedText(graphics, getText(activeKeyMap[index]), 120, startY + 21 * index, 3);
                            } else {
                                textRenderer.drawText(graphics, getText(activeKeyMap[index]), 120, startY + 21 * index, 3);
                            }
                        }
                        needsRedraw = false;
                    }
                    graphics.setClip(0, startY + 21 * cursor - 9, 240, 18);
                    fillTranslucentRect(graphics, 0, startY + 21 * cursor - 9, 240, 18, 16411947, hudY);
                    // For ids 1027, 1085 and 1086 the selected row drops the first two characters
                    // of the text, so those strings need at least two characters or substring
                    // throws.
                    if (activeKeyMap[cursor] != 1027 && activeKeyMap[cursor] != 1085 && activeKeyMap[cursor] != 1086 || flagA) {
                        if (activeKeyMap[cursor] != 1027 && activeKeyMap[cursor] != 1085 && activeKeyMap[cursor] != 1086) {
                            textRenderer.drawText(graphics, getText(activeKeyMap[cursor]), 120, startY + 21 * cursor, 3);
                        } else {
                            textRenderer.drawText(graphics, getText(activeKeyMap[cursor]).substring(2), 120, startY + 21 * cursor, 3);
                        }
                    } else {
                        drawHighlightedText(graphics, getText(activeKeyMap[cursor]).substring(2), 120, startY + 21 * cursor, 3);
                    }
                    // Only while flagA is false, the remembered entry gets a 30x19 marker at x 210
                    // and a blinking icon, whether or not it is selected.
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
                            // The cell the cursor left is redrawn before the new one so its cursor
                            // image is removed. Cells are 26 px apart, so row 2, column 3 is drawn
                            // at the board offset plus (78, 52).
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
                            if (flagO) {
                                // The aniObject animation plays once, setting finished. While it
                                // runs, nothing below it in this stage is drawn.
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
                                        // buttonA is replayed on each cell that moveCursor gives.
                                        // When moveCursor returns false, the bottom panel plays
                                        // and then the stage moves to 4.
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
                            // The wave amplitude is cos(releaseIndex)*6 >> 8, so a cos result of
                            // 256 gives 6 px. The water is drawn in 5 px columns. Its top
                            // dragIndex rises 10 px per frame, and once it passes 0 flagAlive is
                            // set and the screen is filled solid.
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
                                        // hoverIndex wraps at 180 and pressIndex wraps at 256.
                                        // Each wrap of hoverIndex also steps releaseIndex and
                                        // recomputes the amplitude.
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
                            // Both times are cut to int, and int subtraction wraps the same way,
                            // so the gap stays correct across a wrap. A new particle spawns every
                            // 1300–2000 ms.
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
                        if (!bossMode) {
                            if (flagO) {
                                cooldownTimer = 2011;
                            } else {
                                cooldownTimer = 2012;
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
                        // Shows elapsed time as mm:ss with zero padding, so 125 seconds reads
                        // 02:05.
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
                    int startY = 160 - (nextSeq.length - 1) * 18 / 2;
                    for (int index = 0; index < nextSeq.length; index++) {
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
                    // clipRect intersects with the full-frame clip set above, so the result is the
                    // same full frame.
                    graphics.clipRect(0, 0, 240, 320);
                    drawScreen();
                    for (int index = 0; index < nextSeq.length; index++) {
                        if (index == cursor) {
                            drawButton(graphics, 0, startY - 2 + index * 21 - 9, 240, 20, true);
                        } else {
                            drawButton(graphics, 0, startY - 10 + index * 21, 240, 20, false);
                        }
                        textRenderer.drawText(graphics, getText(nextSeq[index]), 120, startY + 21 * index, 3);
                    }
                    break;
                }
            case 12:
                // List rows start at y 64 and are 20 px apart. The text is clipped to x 24–216.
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
                        textRenderer.setStyle(0);
                        textRenderer.drawText(graphics, getText(activeKeyMap[index]), 24, 64 + index * 20, 6);
                    }
                    needsRedraw = false;
                }
                // The selected row is redrawn every frame under its own clip, on top of the list
                // that is redrawn only on needsRedraw.
                graphics.setClip(0, 64 + 20 * cursor - 9, 240, 18);
                drawBackground2();
                fillTranslucentRect(graphics, 0, 64 + 20 * cursor - 9, 240, 18, 16411947, hudY);
                drawHighlightedText(graphics, getText(activeKeyMap[cursor]), 24, 64 + 20 * cursor, 6);
                break;
            case 13:
                drawMenuPrompt();
                break;
            case 14:
                drawTwoChoiceMenu();
                break;
            case 15:
                drawTimerPanel();
                break;
            case 16:
                drawRetryMenu();
                break;
            case 17:
                drawMenuWithHighlight();
                break;
            case 19:
                if (needsRedraw) {
                    drawBackground2();
                    textRenderer.setStyle(0);
                    textRenderer.drawText(graphics, getText(1079), 120, 137, 33);
                }
                break;
            case 20:
                drawListScreen();
                break;
            case 21:
                drawOptionsMenu();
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
        // The overlay is left out during state 1.
        if (screenState != 1) {
            drawOverlay();
        }
        handleDebugToggles();
        running = false;
        // Releases are cleared only after every isReleaseInRect test in this call, including those
        // inside the state switch. One release can fire every handler whose area it hits in this
        // frame, and none in the next.
        clearRelease();
        // Cleared so the next paint goes back to backBuffer through the null check above.
        graphics = null;
        drawScaled(palette, bufferGraphics);
        try {
            // spriteSheet is drawn at y 642 with anchor 0, which MIDP reads as TOP|LEFT. A failure
            // here is printed and the frame is left as drawn.
            bufferGraphics.setClip(0, 642, 480, 800);
            bufferGraphics.drawImage(spriteSheet, 0, 642, 0);
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception in paint").append(ex).toString());
            return;
        }
    }

}
