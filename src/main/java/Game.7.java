import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable {
  private static int cursorCount;
  private static int boardCount;
  private static int flashTimer;
  private static short[] keyCodesE;
  static int screenState;
  private static int menuState;
  private static String[] labels2;
  static Graphics graphics;
  private static Sprite textRenderer;
  private static Sprite background;
  private static volatile boolean running;
  public static int mapRows;
  private static Sprite[] fonts;
  public static int[] colorPalette;
  static int[] cameraPos;
  static int cursorIdx;
  private static Entity[] objects2;
  private static int objectCount;
  private static int levelIndex;
  static int pendingCount;
  private static int fadeStep;
  private static int bonusCounter;
  private static int comboCount;
  static int clipFlags;
  public static int inputPressed;
  static int cursorX;
  static int scrollY2;
  private static byte[] byteBuffer2;
  private static boolean flagG;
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
  private static int counterX;
  static int cameraX2;
  static int anchorX;
  static int anchorY;
  private static int textLimit;
  static int anchorW;
  private static boolean bounceDir;
  private static int[] colorBuffer;
  private static int lastSpriteB;
  private static int lastSpriteC;
  private static String label;
  private static int boardSizeLevel;
  private static int[] intBufferB;
  public static int endFlag;

  // Runs the cutscene script: eases the camera, updates the actors and executes
  // opcodes until a wait instruction or the end of the script is reached.
  private static void updateScript() {
    // The script is over only when the read pointer has reached the end and no wait is pending. A
    // trailing Wait still holds the cutscene open.
    if ((counterP == counterO) && (counterR == 0)) {
      endTask();
      return;
    }
    int i;
    Entity sprite;
    if (cameraSteps > 0) {
      // Eases the camera toward its target over the remaining steps, which gives linear motion:
      // from 0 toward 1000 in 4 steps, aimX goes 250, 500, 750, then exactly 1000 when the divisor
      // reaches 1. callDepth holds the Y target.
      aimX = ((cameraSteps - 1) * aimX + cameraTargetX) / cameraSteps;
      aimY = ((cameraSteps - 1) * aimY + callDepth) / cameraSteps;
      cameraSteps -= 1;
    }
    // Actors live in 40 fixed slots. Flag 0x20000000 freezes an actor. With 0x8000000, a finished
    // animation applies its movement offset and zeroes the velocity.
    for (i = 0; i < 40; i++) {
      sprite = actors[i];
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
    // Opcodes run back to back within one update until a Wait, a blocking WaitEndAnim or the end
    // of the buffer. Camera easing and actor updates above still run every tick during a wait.
    do {
      if (counterR > 0) {
        counterR -= 1;
        return;
      }
      if (counterP >= counterO) {
        return;
      }
      // Remembers where this instruction starts so a blocking opcode can rewind to it.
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
          // Script coordinates are whole pixels, stored here as 8.8 fixed point. A step count of 0
          // snaps the camera at once instead of easing.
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
          // XOR with all ones is a bitwise NOT, so only the bits in remFlags are cleared.
          actors[idx].flags &= (remFlags ^ 0xFFFFFFFF);
          break;
        }
        case 25: {
          int idx = byteBuffer2[(counterP++)] & 0xFF;
          int moduleID = byteBuffer2[(counterP++)] & 0xFF;
          // The byte value 255 encodes -1. When both values are -1, the override is cleared.
          // Otherwise, counter2 = -1 marks the module and frame as set.
          if (moduleID == 255)
            moduleID = -1;
          int instanceIdx = byteBuffer2[(counterP++)] & 0xFF;
          if (instanceIdx == 255)
            instanceIdx = -1;
          new StringBuffer().append("Sprite[").append(idx).append("].SetModule(").append(moduleID).append(", ").append(instanceIdx).append(");").toString();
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
          // The animation id is relative to a base set earlier by opcode 46.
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
          // The attributes array is allocated with two entries only when the actor has none yet.
          if (actors[idx].attributes == null)
            actors[idx].attributes = new int[2];
          actors[idx].attributes[0] = (velX << 8);
          actors[idx].attributes[1] = (velY << 8);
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
          // The pending wait is decremented at the top of the loop, including once in this same
          // call. Wait(3) therefore returns now and on the next two updates, and the script
          // resumes on the third. Wait(0) does not pause.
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
                // Inside the do-while, continue jumps to the loop condition, so these cases behave
                // like break.
                continue;
              case 1:
                GameState.lockMask = 294911;
                continue;
              case 2:
                // -8388609 is the complement of 0x800000, so this clears the bit that case 3 sets.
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
          // Events 21 to 25 open a dialog. The event type doubles as the box layout read by
          // drawDialogFrame, and counterX restarts the fade-in.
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
              Entity.player.attributes[11] = 1;
              break;
            }
            if (evp1 == 1) {
              Entity.player.attributes[11] = 0;
            }
            break;
          }
          if (evType == 30) {
            resetToState(9);
            // Values below 10 are lifted by 10, so boardSizeLevel is at least 10 here.
            if (evp1 < 10)
              evp1 += 10;
            boardSizeLevel = evp1;
            break;
          }
          if (evType == 31) {
            flashTimer = 2;
            cursorCount = evp1;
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
            playTrack(evp1);
            break;
          }
          if (evType == 36) {
            Entity.player.attributes[45] += 1;
            break;
          }
          if (evType == 40) {
            knockbackSprites();
            break;
          }
          if (evType == 41) {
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
        // An unknown opcode consumes only its own byte, so any operands that follow are read as
        // opcodes.
        default: {
          new StringBuffer().append("ERROR !!! (Instr: ").append(counterQ).append(",  OpCodePos: ").append(counterP).append("/").append(counterO).append(")").toString();
          break;
        }
      }
    } while (counterP != counterO);
  }

  static void stopSprite(int n) {
    Entity sprite = findByKey(n);
    if (sprite != null) {
      sprite.activate();
    }
  }

  private static void knockbackSprites() {
    for (int i = 0; i < objectCount; i++) {
      if (objects2[i].kind == 18) {
        objects2[i].attributes[3] = -50;
      }
    }
  }

  private static void drawDialogFrame(int textIndex, int boxType) {
    int anchor = 0;
    int x = 0;
    int y = 0;
    // Anchors are Graphics flags on the 240x320 screen: 17 is HCENTER|TOP, 3 is HCENTER|VCENTER,
    // 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM. Any other type draws at 0,0 with anchor 0.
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
    // Fade-in: counterX 0 to 8 gives palettes 8, 8, 8, 7, 7, 7, 6, 6, 6. From 9 onward, palette 0
    // is used.
    if (flashTimer == 0) {
      if (counterX < 9) {
        textRenderer.setPalette(8 - counterX / 3);
      } else if (counterX >= 9)
        textRenderer.setPalette(0);
    }
    String txt = getText(textIndex);
    textRenderer.drawWrappedString(graphics, txt, x, y, 232, anchor);
  }

  // Reveals the text a word at a time and starts a new page once it overflows the box.
  private static void drawTypewriterText(String msg, int x, int y, int width, int clipWidth, int style) {
    // Word length used when no separator is found. cameraX2 is the start of the current page and
    // anchorX is the end of the revealed text.
    int nextWord = 3;
    int i;
    char c;
    if ((anchorX < msg.length() - 1) && (anchorY < textLimit)) {
      for (i = anchorX + 1; i < msg.length(); i++) {
        c = msg.charAt(i);
        if ((c != ' ') && (c != '/') && (c != '-') && (c != '\n') && (!(i == msg.length() - 1))) continue;
        // Reveals up to the next space, slash, dash or newline. At the last character, that
        // character is included.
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
        // The page is full at more than 44 px of wrapped text. The last word is taken back, and
        // anchorW = 0 holds the page until it is set to 1.
        if (i > 44) {
          anchorW = 0;
          anchorX -= nextWord;
        }
      } else if (anchorW == 1) {
        anchorW = -1;
        // The new page starts one past the current end, skipping the separator, and is clamped
        // inside the message.
        anchorX = (cameraX2 = anchorX + 1);
        if (anchorX >= msg.length())
          anchorX = (cameraX2 = msg.length() - 1);
      }
    } else {
      anchorY = textLimit;
      // flashTimer = -1 signals that the whole message has been shown.
      flashTimer = -1;
      anchorW = -1;
    }

    // Clips to a 50 px band so overflowing lines stay hidden, then restores the full screen clip.
    graphics.setClip(x, y - 4, clipWidth, 50);
    textRenderer.drawWrappedString(graphics, msg.substring(cameraX2, anchorX), x, y, width, 20);
    graphics.setClip(0, 0, 240, 320);
  }

  private static void drawBackground2() {
    background.paintFrame(graphics, 1, 0, 120, 160, 0, 0, 0);
  }

  private static int oscillate(int value, int min, int max) {
    if (bounceDir)
      value += 2;
    else
      value -= 2;

    // Bounces by 2 between 20 and 55. An overshoot is clamped and the direction flips: 54 rising
    // becomes 55, and the next call gives 53.
    if ((value >= 55) || (value <= 20)) {
      value = bounceDir ? 55 : 20;
      bounceDir = !bounceDir;
    }
    return value;
  }

  private static boolean isShaking() {
    return 0 + levelIndex > 0;
  }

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

  private static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int rgb, int alpha1, int alpha2) {
    int rgb2 = rgb & 0xFFFFFF;
    int pos = w * h;
    for (int y2 = h - 1; y2 >= 0; y2--) {
      // Alpha is interpolated per row, and the bottom row gets alpha2. With h = 4, alpha1 = 0 and
      // alpha2 = 200, the rows from the top are 50, 100, 150 and 200.
      int alpha = alpha1 + (alpha2 - alpha1) * (y2 + 1) / h;
      int color = alpha << 24 | rgb2;
      for (int x2 = w - 1; x2 >= 0; x2--) {
        colorBuffer[(pos--)] = color;
      }
    }
    graphics.drawRGB(colorBuffer, 0, w, x, y, w, h, true);
  }

  private static void drawButton(Graphics graphics, int x, int y, int w, int h, boolean pressed) {
    if (!pressed) {
      // The rectangle is widened by h/2 on each side. Each layer is drawn twice, one pixel apart,
      // to give a thicker edge.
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

  private static void drawSoftKeyBar(Graphics graphics, int x, int y, int w, int h, boolean pressed) {
    if (!pressed) {
      graphics.setColor(0);
      // The bar sits at fixed rows at the bottom of the 320 px screen. Pressing swaps the two face
      // colours.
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

  // Draws a label; text too wide for the screen scrolls sideways inside a clip.
  private static void drawScrollingText(Graphics g, String msg, int x, int y, int anchor) {
    // A new label restarts the scroll offset.
    if (!msg.equals(label)) {
      lastSpriteC = 0;
    }
    label = msg;
    textRenderer.measureString(msg);
    lastSpriteB = Sprite.textWidth;

    int drawX = x;
    // Anchor bit 8 is RIGHT and bit 1 is HCENTER. drawX is the left edge used for the fit test.
    if ((anchor & 0x8) != 0)
      drawX -= lastSpriteB;
    else if ((anchor & 0x1) != 0) {
      drawX -= (lastSpriteB >> 1);
    }
    if ((screenState == 6) && (lastSpriteB > 180)) {
      // In state 6, wide text is drawn without scrolling, placed by its width around x = 206.
      drawX = 206 - lastSpriteB / 2;

      textRenderer.drawString(g, msg, drawX, y, anchor);
    } else {
      // Text wider than the span left by symmetric margins scrolls 2 px per call inside the 192 px
      // clip from x = 24.
      if ((screenState != 6) && (lastSpriteB > 240 - (drawX << 1))) {
        graphics.setClip(24, 0, 192, 320);
        textRenderer.drawString(g, msg, x - lastSpriteC, y, anchor);
        lastSpriteC += 2;
        if (-lastSpriteC + lastSpriteB <= 0) {
          // Once fully scrolled out, the offset of -192 makes the text re-enter from the right
          // edge of the clip.
          lastSpriteC = -192;
          return;
        }
      } else {
        textRenderer.drawString(g, msg, x, y, anchor);
      }
    }
  }

  private static void drawScreen() {
    if ((11 == screenState) || (11 == menuState)) {
      drawBackground();
      drawHitBoxes(intBufferB);
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      // State 11 draws black bars over the top and bottom 70 rows. State 18 blanks the whole
      // screen.
      graphics.fillRect(0, 0, 240, 70);
      graphics.fillRect(0, 250, 240, 70);
    } else if ((18 == screenState) || (18 == menuState)) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
    }
    textRenderer.setPalette(0);
    String labelName = getText(1028);
    textRenderer.drawWrappedString(graphics, labelName, 120, 32, 3);
  }
}
