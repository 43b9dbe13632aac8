/*
 * Runs enemy behaviour for two setups: a boss-style monster configured by loadShortParams (kind
 * forced to 0x840) and regular enemies of kinds 19211 and 19212 configured by configureByType.
 * Each tick, updateBehavior saves the previous position, updates the shared Entity.board and
 * Entity.hudImages slots that hold the nearest on-screen enemy on each side of the player, and
 * then runs one of two state machines. In those machines `state` picks the behaviour and
 * `direction` acts as a sub-step. The per-instance `frames` array holds countdowns, patrol limits,
 * script positions and shot counts that these steps share. Positions are fixed-point with 8
 * fractional bits, so pixel values are shifted left by 8.
 */
import javax.microedition.lcdui.Graphics;

// Monster.java: enemy AI, selected by kind tag
final class Monster extends Entity {

  /**
   * Shared scratch array that the boss branch passes to animation.update; being static, every
   * instance writes into the same four slots.
   */
  static int[] tmpBuffer = new int[4];
  /**
   * Ascending bounds compared against slope(), which returns |dy|*256/|dx|; the first bound above
   * the slope picks the aim step for kind 19211 with frames[9] == 5.
   */
  private static int[] distanceThresholds = new int[] {
    0, 0x24, 0x6a, 0xab, 0x100,
    0x17f, 0x26a, 0x507
   };
  /**
   * Indexed by frames[16]; a kind 19212 monster starts its attack once the horizontal fixed-point
   * distance to the player is below this entry.
   */
  private static int[] attackRanges = LookupTables.attackRanges;
  /**
   * Attack scripts for kind 19211. The row is frames[7] and the column is frames[8]. Code 0 waits
   * with flag 0x20000 cleared, 2 waits with it set, and 1 switches to firing. Rows hold 5, 6 or 9
   * entries and the step wraps modulo the row length.
   */
  private static int[][] moveScript = new int[][] {
    new int[] {
      0, 1, 0, 2, 0, 0
    },
    new int[] {
      1, 0, 1, 0, 1, 0
    },
    new int[] {
      0, 1, 0, 0, 0, 2,
      1, 0, 0
    },
    new int[] {
      2, 1, 2, 2, 2, 2,
      1, 2, 2
    },
    new int[] {
      1, 0, 0, 0, 0, 0
    },
    new int[] {
      0, 1, 0, 0, 0
    },
    new int[] {
      0, 0, 0, 1, 0
    }
  };

  /**
   * Four-entry rectangle filled by getBounds and tested with rectsOverlap against the player and
   * camera.
   */
  Monster() {
    bounds = new int[4];
  }

  /**
   * Boss setup: x and y are pixels turned into fixed point (x = 100 gives posX = 25600). frames[8]
   * keeps the 300 maximum health for the one-third check in updateBehavior. params[1..2] become
   * the home point used by state 3, and params[3] is the Y used by state 16. params[4] == 1 sets
   * facing bit 0.
   */
  final void loadShortParams(int kind, int x, int y, int tag, short[] params) {
    frames = new int[11];
    this.kind = 0x840;
    this.tag = tag;
    posX = x << 8;
    posY = y << 8;
    frames[8] = health = 300;
    action = params[0];
    frames[3] = params[1];
    frames[4] = params[2];
    frames[9] = params[3];
    if (params[4] == 1) {
      flags |= 1;
    }
    else {
      flags &= ~1;
    }
    // Starts in state 1 with a 10-tick countdown in frames[5] before the first chase decision.
    state = 1;
    frames[5] = 10;
    timer = 30;
    if (!Game.isPlayingState())
      Game.clipFlags |= 0xf000000;
    // Registration comes last, so the object is fully set up before it is added; Entity.activeBoss
    // is then overwritten, so only the latest boss is referenced there.
    Game.addObject(this);
    Entity.activeBoss = this;
  }

  /**
   * Regular enemy setup. params[1] is the health and frames[11] is the damage later passed to
   * player.handleEvent. frames[8] starts the moveScript step at 0.
   */
  final void configureByType(int typeId, int x, int y, int tag, short[] params) {
    frames = new int[23];
    kind = typeId;
    this.tag = tag;
    posX = x << 8;
    posY = y << 8;
    health = params[1];
    frames[11] = params[2];
    frames[8] = 0;
    if (params[0] == 1) {
      flags |= 1;
    }
    else {
      flags &= ~1;
    }
    // Case 19211 has no break, so kind 19211 also runs the 19212 block and shares the patrol
    // limits, timer and the params[7] state choice; the kind == 19212 tests keep the rest to
    // 19212. For example, params[7] == 0 ends in state 2 for either kind, while params[7] == 1
    // ends in state 8.
    switch (kind) {
    case 19211:
      // frames[7] selects the moveScript row; a zero parameter means a random row.
      if (params[6] == 0) {
        frames[7] = Game.randomRange(0, 3);
      }
      else {
        frames[7] = params[6];
      }
      frames[13] = params[3];
      if (params[7] == 2)
        state = 11;
      else if (params[7] == 4 || params[7] == 3)
        state = 8;
      else if (params[7] == 5) {
        state = 14;
        frames[7] = Game.randomRange(4, 6);
      }
      frames[9] = params[7];
      action = params[10];
      // Action 34 marks a drop-in enemy; state 8 waits for this action's animation and then
      // switches kind 19211 to falling.
      if (action == 34)
        frames[9] = 3;

    case 19212:
      // Patrol limits in fixed point: frames[3] is the left end and frames[4] the right end. When
      // they are equal, state 2 only plays the idle animation.
      frames[3] = params[4] << 8;
      frames[4] = params[5] << 8;
      // frames[15] is the item dropped on death unless it is -1.
      frames[14] = params[8];
      frames[15] = params[9];
      flags |= 0x2000000;
      timer = 20;
      if (params[7] == 0) {
        state = 2;
      }
      else if (params[7] == 1) {
        state = 8;
        if (kind == 19212)
          action = params[3];
        // A kind 19212 monster with zero health that starts in state 8 gets a shorter timer of 10.
        if (health == 0 && kind == 19212)
          timer = 10;
      }
      if (kind == 19212) {
        frames[9] = params[7];
        // frames[16] offsets every kind 19212 animation ID and indexes attackRanges; frames[21]
        // keeps the starting health.
        frames[16] = params[6];
        frames[21] = health;
        // Actions 43 and above are the drop-in chain that state 8 handles for kind 19212.
        if (action >= 0x2b)
          frames[9] = 3;
      }
      break;
    }
    Game.addObject(this);
  }

  /**
   * Negative health hides the monster entirely. For kind 19211, frames[22] counts down each tick,
   * and palette 1 shows whenever frames[22] % 4 >= 2 while the monster is alive. For example, 7
   * and 6 flash, then 5 and 4 are normal.
   */
  public final void draw(Graphics g) {
    if (health >= 0) {
      if (kind == 19211) {
        if (frames[22] % 4 >= 2 && health > 0) {
          animation.setPalette(1);
          animation.attrs &= ~0x4000; 
        } else {
          animation.setPalette(0);
          animation.attrs |= 0x4000; 
        }
      }
      // frames[9] == 4 draws without a shadow.
      if (frames[9] != 4)
        renderShadow(g);
      super.draw(g);
    }
  }

  final void updateBehavior() {
    // The position from before this tick's movement is kept in frames[0] and frames[1]; the
    // footstep spawn at the end uses it.
    frames[0] = posX;
    frames[1] = posY;
    flags |= 0x2018000;
    // While the player is in action 0xd4, no monster logic runs at all, including scrolling.
    if (Entity.player.action == 0xd4)
      return;
    if (kind == 19211) {
      if (frames[22] > 0) {
        frames[22]--;
      }
    }
    // On-screen monsters compete for two shared slots: Entity.board holds the closest one left of
    // the player and Entity.hudImages the closest one on the right. A monster in state 6 or with
    // zero health gives up its slot.
    Monster self = this;
    if (self.posX >= Game.cameraPos[0] && self.posX <= Game.cameraPos[2]
        && self.posY >= Game.cameraPos[1] && self.posY <= Game.cameraPos[3]) {
      if (self.state == 6 || self.health == 0) {
        if (Entity.hudImages == self)
          Entity.hudImages = null;
        else if (self == Entity.board)
          Entity.board = null;
      }
      else if (self.kind == 19212 && self.state == 8) {
      }
      else {
        Entity nearLeft = null;
        // This monster only challenges the slot on its own side, and claims it when the slot is
        // empty or it is nearer by approxHypot.
        if (self.posX < Entity.player.posX)
          nearLeft = Entity.board;
        else
          nearLeft = Entity.hudImages;
        if (nearLeft == null || Game.approxHypot(
            Entity.player.posX - nearLeft.posX,
            Entity.player.posY - nearLeft.posY) > Game
            .approxHypot(Entity.player.posX - self.posX,
                Entity.player.posY - self.posY)) {
          if (self.posX < Entity.player.posX)
            Entity.board = self;
          else
            Entity.hudImages = self;
          // After a claim, either slot is emptied if its holder is on the wrong side, at least
          // 0x2c00 (44 px) away vertically, or more than 0xf000 (240 px) away horizontally.
          if (Entity.hudImages != null
              && (Entity.hudImages.posX < Entity.player.posX
                  || Math
                      .abs(Entity.hudImages.posY - Entity.player.posY) >= 0x2c00 || Math
                  .abs(Entity.hudImages.posX - Entity.player.posX) > 0xf000))
            Entity.hudImages = null;
          if (Entity.board != null
              && (Entity.board.posX > Entity.player.posX
                  || Math
                      .abs(Entity.board.posY - Entity.player.posY) >= 0x2c00 || Math
                  .abs(Entity.player.posX - Entity.board.posX) > 0xf000))
            Entity.board = null;
        }
      }
    }
    // Boss branch: it runs its own state machine and returns, so none of the regular code below
    // applies to kind 0x840.
    if (0x840 == kind) {
      Monster mon = this;
      mon.animation.update(tmpBuffer, 0, mon.posX, mon.posY,
          mon.flags, 0, 0);
      mon.getBounds();
      // frames[5] is a tick countdown; several boss states wait until it drops below zero.
      mon.frames[5]--;
      // frames[10] is cleared while health is above a third of the maximum (above 100 of 300) or
      // exactly 10; state 17 sets it to 1.
      if (mon.health > mon.frames[8] / 3 || mon.health == 10)
        mon.frames[10] = 0;
      // While action 0xf plays, the boss state machine is frozen until that animation finishes.
      if (mon.action != 0xf || mon.isAnimationFinished()) {
        switch (mon.state) {
        case 0:
          mon.resumeState();
          break;
        case 1:
          mon.setAnimId(3);
          // A boss outside the camera rectangle turns toward the player and snaps to the right
          // camera edge if it is past it, otherwise to the left edge.
          if (!rectsOverlap(mon.bounds, Game.cameraPos)) {
            mon.faceTowards(Entity.player);
            if (mon.posX > Game.cameraPos[2])
              mon.posX = Game.cameraPos[2];
            else
              mon.posX = Game.cameraPos[0];
          }
          // When the countdown expires, the boss goes to state 0 with direction 5 if it is within
          // 0x3200 (50 px), and chases otherwise. frames[7] counts these decisions, and on the
          // seventh (old value 6) it overrides the choice with a 72-tick wait in direction 3.
          if (mon.frames[5] < 0) {
            if (Game.approxHypot(Entity.player.posX - mon.posX,
                Entity.player.posY - mon.posY) <= 0x3200) {
              mon.state = 0;
              mon.direction = 5;
              mon.setAnimId(11);
            }
            else {
              mon.state = 2;
              mon.setAnimId(3);
            }
            if (mon.frames[7]++ > 5) {
              mon.frames[7] = 0;
              mon.state = 0;
              mon.direction = 3;
              mon.setAnimId(0x10);
              mon.frames[5] = 72;
            }
          }
          break;
        case 2:
          mon.faceTowards(Entity.player);
          if (Game.approxHypot(Entity.player.posX - mon.posX,
              Entity.player.posY - mon.posY) <= 0x3200) {
            mon.state = 0;
            mon.direction = 5;
            mon.setAnimId(11);
          }
          else {
            // Chase step toward the player at speed 1536. Inside a 120 by 22 px box, a roll from
            // 50 to 140 above the pixel distance triggers an attack: dice below 30 picks one
            // attack, 30 to 59 the other, and the rest keep chasing. Outside the box there is a 5
            // percent chance of direction 7.
            mon.moveScaled(Entity.player.posX - mon.posX,
                Entity.player.posY - mon.posY, 1536);
            if (Math.abs(Entity.player.posX - mon.posX) < 30720
                && Math.abs(Entity.player.posY - mon.posY) < 5632) {
              if (Game.randomRange(50, 140) > Game
                  .approxHypot(Entity.player.posX - mon.posX,
                      Entity.player.posY - mon.posY) >> 8) {
                int dice;
                if ((dice = Game.randomRange(0, 100)) < 30) {
                  mon.state = 0;
                  mon.direction = 0xA;
                  mon.setAnimId(0xa);
                }
                else if (dice < 60) {
                  mon.state = 0;
                  mon.direction = 0xe;
                  mon.setAnimId(20);
                }
              }
            }
            else if (Game.randomRange(0, 100) < 5) {
              mon.state = 0;
              mon.direction = 7;
              mon.setAnimId(0x10);
            }
          }
          break;
        case 3:
          // Moves the boss to its home point and spawns two linked helpers 55 px to each side.
          // Each helper's target is the boss and each helper's target2 is the other helper, while
          // the boss refers to them through target and target2.
          mon.setPosition(mon.frames[3] << 8, mon.frames[4] << 8);
          mon.setAnimId(13);
          Entity first = new Entity(65, 56, (mon.posX >> 8) - 55,
              (mon.posY >> 8) - 55, null);
          Entity second = new Entity(65, 56, (mon.posX >> 8) + 55,
              (mon.posY >> 8) - 57, null);
          second.action = first.action = 0;
          first.target = second.target = mon;
          first.target2 = second;
          mon.target = first;
          second.target2 = first;
          mon.target2 = second;
          // The compound assignment ORs the facing bit into second's flags, and first then takes
          // second's whole flags value.
          first.flags = second.flags |= mon.posX < Entity.player.posX
              ? 0
              : 1;
          mon.state = 4;
          break;
        case 4:
          if (mon.frames[5] < 0) {
            mon.state = 0;
            mon.direction = 1;
            mon.frames[5] = 12;
            mon.setAnimId(14);
          }
          break;
        case 5:
          mon.setAnimId(12);
          mon.state = 6;
          break;
        // States 6, 9 and 11 are attack animations. Until the animation ends, overlap with the
        // player deals frames[6] damage (5 in state 6, 15 otherwise); the boss then returns to
        // state 1 with a 12-tick countdown.
        case 6:
        case 9:
        case 11:
          if (mon.isAnimationFinished()) {
            mon.state = 1;
            mon.frames[5] = 12;
          }
          else if (rectsOverlap(Entity.player.bounds, mon.bounds)) {
            if (mon.state == 6)
              mon.frames[6] = 5;
            else
              mon.frames[6] = 15;
            Entity.player.handleEvent(mon.frames[6], mon.flags & 1,
                19);
          }
          break;
        case 7:
          // The boss reappears 0x3200 (50 px) left of the player if that spot is passable, else
          // the same distance right, else above the player.
          if (isPassable(Entity.player.posX - 0x3200,
              Entity.player.posY))
            mon.setPosition(Entity.player.posX - 0x3200, Entity.player.posY);
          else if (isPassable(Entity.player.posX + 0x3200,
              Entity.player.posY))
            mon.setPosition(Entity.player.posX + 0x3200, Entity.player.posY);
          else
            mon.setPosition(Entity.player.posX, Entity.player.posY - 0x3200);
          mon.setAnimId(0x18);
          mon.state = 0;
          mon.direction = 8;
          mon.faceTowards(Entity.player);
          break;
        case 8:
          if (Game.randomRange(0, 100) < 50)
            mon.setAnimId(17);
          else
            mon.setAnimId(18);
          mon.state = 9;
          break;
        case 10:
          mon.setAnimId(7);
          mon.state = 11;
          break;
        case 12:
          // Defeat: zero health, clears Game.endFlag, marks the boss removed and adds one to the
          // player's frames[45] counter.
          mon.health = 0;
          Game.endFlag = 0;
          Game.markRemoved(mon);
          Entity.player.frames[45]++;
          break;
        case 13:
          mon.setAnimId(2);
          mon.frames[5] = 12;
          mon.state = 0;
          mon.direction = 1;
          break;
        case 14:
          mon.spawnShot();
          mon.state = 15;
          break;
        case 15:
          mon.setAnimId(20);
          break;
        case 16:
          // Here frames[9] holds a Y coordinate (params[3]), not a variant as in the regular
          // kinds.
          mon.setPosition(mon.frames[3] << 8, mon.frames[9] << 8);
          mon.setAnimId(0x18);
          mon.state = 0;
          mon.direction = 0x11;
          mon.frames[5] = 60;
          break;
        case 17:
          mon.setAnimId(22);
          mon.frames[10] = 1;
          // Holds animation 22 until the countdown ends, then grants the bonus and resumes state
          // 1.
          if (mon.frames[5] < 0) {
            mon.state = 1;
            mon.frames[5] = 12;
            Entity.addBonus(mon);
          }
          break;
        }
      }
      // The boss also scrolls toward the focus before leaving.
      scrollTowardFocus();
      return;
    }
    Entity cur = this;
    // Tile cell from the fixed-point position: columns are 22 px wide after an 11 px (0xb00)
    // offset, and rows are 5632 (22 px) tall after a one-pixel lift. A trigger tile in this cell
    // or the one to its left forces the death state 6.
    int cellX = (cur.posX + 0xb00 >> 8) / 22;
    int cellY = (cur.posY - 256) / 5632;
    if (isTrigger(tileAt(cellX, cellY))
        || isTrigger(tileAt(cellX - 1, cellY))) {
      state = 6;
    }
    // Listed actions keep the monster snapped to the floor; for kind 19212 this only happens once
    // the animation has finished and frames[9] is below 4.
    if (kind == 19211
        && (action == 18 || action == 14 || action == 17 || action == 15
            || action == 16 || action == 35)
        || kind == 19212 && (action < 43 || action == 44 || action == 46
            || action == 48) && isAnimationFinished() && frames[9] < 4) {
      alignToFloor();
    }
    // These actions cannot be interrupted: the whole rest of the tick, including scrolling and
    // footsteps, is skipped until the animation ends.
    if (kind == 19211
        && (action == 9 || action == 10 || action == 66)
        || kind == 19212
        && (action == 24 || action == 25 || action == 21 || action == 22)) {
      if (!isAnimationFinished())
        return;
    }
    int threat;
    // Separates monster and player when evaluateThreat is nonzero and they are within 40 px
    // vertically and 44 px horizontally. Threat 1 asks the player to move 44 px past the monster
    // on the player's side; other values pass 0. If tryMoveTo fails, the monster jumps instead.
    // Example: monster 25600 and player 28000 give target 36864.
    if ((threat = evaluateThreat()) != 0) {
      boolean inRange;
      if ((inRange = Math.abs(Entity.player.posY
          - posY) < 10240
          && Math.abs(Entity.player.posX - posX) < 11264)) {
        int ox = 0;
        if (threat == 1) {
          int offset = 11264;
          if (Entity.player.posX < posX)
            offset = -11264;
          else if (Entity.player.posX == posX
              && (flags & 1) != 0)
            offset = -11264;
          ox = posX + offset;
        }
        if (!Entity.player.tryMoveTo(ox)) {
          int offset = 11264;
          if (Entity.player.posX > posX)
            offset = -11264;
          else if (Entity.player.posX == posX
              && (flags & 1) == 0)
            offset = -11264;
          posX = Entity.player.posX + offset;
        }
      }
    }
    // Regular state machine; direction serves as the sub-step inside states 2 and 4.
    switch (state) {
    case 0:
      resumeState();
      // A kind 19212 monster that resumeState leaves in state 12 breaks apart and is removed with
      // the player's count updated.
      if (state == 12 && kind == 19212) {
        spawnDebris();
        removeFromWorld(true);
      }
      break;
    case 2: {
      Monster mon = this;
      // Clears the two top flag bits that state 4 sets when it gives up an attack.
      mon.flags &= 0x3fffffff;
      mon.frames[5] = 22528;
      // Patrol only runs while the player is out of range.
      if (!mon.isInRange()) {
          if (mon.frames[4] == mon.frames[3]) {
            if (mon.isAnimationFinished()) {
              if (mon.kind == 19211)
                mon.setAnimId(1);
              else if (mon.kind == 19212)
                mon.setAnimId(6 + mon.frames[16]);
            }
            break;
          }
          // Directions 0 and 1 idle at the right and left limits, counting frames[6] down; a
          // negative frames[6] waits indefinitely. At zero they turn and start direction 3 (walk
          // to frames[3]) or 2 (walk to frames[4]). Facing bit 0 set means heading left.
          switch (mon.direction) {
            case 0:
              if (mon.kind == 19211)
                mon.setAnimId(0);
              else if (mon.kind == 19212)
                mon.setAnimId(3 + mon.frames[16]);
              mon.flags &= ~1;
              if (mon.frames[6] >= 0) {
                mon.frames[6]--;
                if (mon.frames[6] <= 0) {
                  mon.flags |= 1;
                  mon.direction = 3;
                  if (mon.kind == 19211)
                    mon.setAnimId(7);
                  else if (mon.kind == 19212)
                    mon.setAnimId(12 + mon.frames[16]);
                }
              }
              break;
            case 1:
              if (mon.kind == 19211)
                mon.setAnimId(0);
              else if (mon.kind == 19212)
                mon.setAnimId(3 + mon.frames[16]);
              mon.flags |= 1;
              if (mon.frames[6] >= 0) {
                mon.frames[6]--;
                if (mon.frames[6] <= 0) {
                  mon.flags &= ~1;
                  mon.direction = 2;
                  if (mon.kind == 19211)
                    mon.setAnimId(7);
                  else if (mon.kind == 19212)
                    mon.setAnimId(12 + mon.frames[16]);
                }
              }
              break;
            case 2:
              // Walking waits for the turn animation to finish, then plays the walk animation
              // until the limit is reached, followed by a 10-tick idle.
              if (mon.kind == 19211 && mon.action == 7 && !mon.isAnimationFinished()
                  || mon.kind == 19212
                      && mon.action == 12 + mon.frames[16] && !mon.isAnimationFinished())
                break;
              if (mon.posX >= mon.frames[4]) {
                mon.direction = 0;
                mon.frames[6] = 10;
              }
              else {
                mon.flags &= ~1;
                if (mon.kind == 19211)
                  mon.setAnimId(8);
                else if (mon.kind == 19212)
                  mon.setAnimId(9 + mon.frames[16]);
              }
              break;
            case 3:
              if (mon.kind == 19211 && mon.action == 7 && !mon.isAnimationFinished()
                  || mon.kind == 19212
                      && mon.action == 12 + mon.frames[16] && !mon.isAnimationFinished())
                break;
              if (mon.posX <= mon.frames[3]) {
                mon.direction = 1;
                mon.frames[6] = 10;
              }
              else {
                mon.flags |= 1;
                if (mon.kind == 19211)
                  mon.setAnimId(8);
                else if (mon.kind == 19212)
                  mon.setAnimId(9 + mon.frames[16]);
              }
              break;
            case 4:
              // Direction 4 picks the next patrol leg from the facing bit and the current
              // position, for example resuming direction 3 when facing left and still right of
              // frames[3].
              if (mon.kind == 19211)
                mon.setAnimId(0);
              else if (mon.kind == 19212)
                mon.setAnimId(3 + mon.frames[16]);
              if ((mon.flags & 1) == 0) {
                if (mon.posX < mon.frames[4])
                  mon.direction = 2;
                else {
                  mon.direction = 0;
                  mon.frames[6] = 10;
                }
              }
              else if (mon.posX > mon.frames[3])
                mon.direction = 3;
              else {
                mon.direction = 1;
                mon.frames[6] = 10;
              }
              break;
            }
        }
        break;
      }
    case 3: {
        Monster mon = this;
        // Alert animation depends on the frames[9] variant.
        if (kind == 19211) {
          if (mon.frames[9] == 0)
            mon.setAnimId(30);
          else if (mon.frames[9] == 5)
            mon.setAnimId(67);
          else
            mon.setAnimId(0);
        }
        else if (mon.kind == 19212)
          mon.setAnimId(6 + mon.frames[16]);
        mon.faceTowards(Entity.player);
        mon.frames[6]--;
        // After frames[6] runs out and the animation ends, the monster returns to patrol when the
        // player has left range, otherwise it attacks in state 4 with direction 0.
        if (mon.frames[6] <= 0 && mon.isAnimationFinished()) {
          if (!mon.isInRange()) {
            mon.state = 2;
            mon.direction = 4;
          }
          else {
            mon.state = 4;
            if (kind == 19211) {
              mon.direction = 0;
              mon.frames[6] = 1;
            }
            else if (kind == 19212) {
              mon.direction = 0;
            }
          }
        }
        break;
      }
    case 4:
      if (kind == 19211) {
        Monster mon = this;
        // For kind 19211, direction 0 waits between script steps, direction 2 fires, and direction
        // 4 strikes in melee.
        if (direction == 0) {
          mon.frames[6]--;
          // The aiming variant measures the slope from 16 px above itself to 30 px above the
          // player. frames[20] becomes best/2, or 4 when best is the last index. Example: slope 80
          // is first below 0x6a, at index 2, so frames[20] = 1 and animation 48 is used.
          if (mon.frames[9] == 5) {
            mon.faceTowards(Entity.player);
            int[] frames = mon.frames;
            int ox = mon.posX;
            int oy = mon.posY - 0x1000;
            int dx = Entity.player.posX;
            int dy = Entity.player.posY - 0x1e00;
            int sx = dx;
            int sy = oy;
            int sxo = ox;
            Monster casted = (Monster) mon;
            // pick an aim step from the slope towards the player
            int best = 0;
            for (int idx = 0; idx < distanceThresholds.length; idx++) {
              if (slope(sxo, sy, sx, dy) < distanceThresholds[idx]) {
                best = idx;
                break;
              }
              if (slope(sxo, sy, sx, dy) > distanceThresholds[distanceThresholds.length - 1])
                best = distanceThresholds.length - 1;
            }
            frames[20] = best == distanceThresholds.length - 1
                ? 4
                : best / 2;
            mon.setAnimId(47 + mon.frames[20]);
          }
          else
            mon.setAnimId(0);
          // Once the player leaves range and the wait is over, the aiming variant switches to
          // state 14, and the others go to alert state 3 with 24 ticks and the top flag bits set.
          if (!mon.isInRange() && mon.frames[6] < 0) {
            if (mon.frames[9] == 5) {
              mon.state = 14;
              break;
            }
            else {
              mon.state = 3;
              mon.frames[6] = 24;
              mon.flags |= 0xc0000000;
              mon.flags |= mon.flags & 0x20000;
            }
          }
          // When the wait expires, the next script code runs and the step advances. Example with
          // row 0 {0,1,0,2,0,0}: code 0 waits 5 ticks, code 1 starts firing frames[13] shots, and
          // the sixth step wraps to 0.
          if (mon.frames[6] < 0) {
            int step = mon.frames[8];
            int code;
            if ((code = moveScript[mon.frames[7]][step]) == 2) {
              mon.frames[6] = 5;
              mon.flags |= 0x20000;
              step++;
              step %= moveScript[mon.frames[7]].length;
            } else if (code == 0) {
              mon.frames[6] = 5;
              mon.flags &= ~0x20000;
              step++;
              step %= moveScript[mon.frames[7]].length;
              // A wait step becomes a melee strike (code 3) when the player is within 70 px
              // horizontally and 10 px vertically and isBehind holds, for variants 0, 1, 3 and 4.
              if ((mon.frames[9] == 0 || mon.frames[9] == 1
                  || mon.frames[9] == 3 || mon.frames[9] == 4)
                  && Math.abs(mon.posX - Entity.player.posX) <= 17920
                  && Math.abs(mon.posY - Entity.player.posY) <= 2560
                  && mon.isBehind(Entity.player)) {
                code = 3;
              }
            } else if (code == 1) {
              mon.frames[6] = 5;
              int unusedSlot = 2;
              Entity other = mon;
              // Facing bit 0 is toggled unless isBehind(player) holds, before firing begins.
              if (!mon.isBehind(Entity.player))
                other.flags ^= 1;
              other.direction = 2;
              mon.frames[12] = mon.frames[13];
              step++;
              step %= moveScript[mon.frames[7]].length;
            }
            if (code == 3) {
              mon.frames[6] = 5;
              mon.direction = 4;
            }
            mon.frames[8] = step;
          }
        }
        else if (mon.direction == 2) {
          if ((mon.flags & 0x20000) != 0)
            mon.setAnimId(19);
          else if (mon.frames[9] == 5)
            mon.setAnimId(52 + mon.frames[20]);
          else
            mon.setAnimId(13);
          // Shots are only fired while the player is not in state 2 or actions 0x41 to 0x45, and
          // at most once per pass, on frameIndex 1 with counter2 at 0.
          if (Entity.player.state != 2 && Entity.player.action != 0x41
              && Entity.player.action != 0x42
              && Entity.player.action != 0x43
              && Entity.player.action != 0x44
              && Entity.player.action != 0x45) {
              if (mon.frameIndex == 1 && mon.counter2 == 0) {
                Game.playSound(0x12);
                int spawnY = (mon.posY >> 8) + 7;
                int spawnX;
                // Aimed shots start on a 34 px radius around a point 16 px above the monster. The
                // angle is frames[20]*90/4, which gives 0, 22, 45, 67 or 90, mirrored when facing
                // left.
                if (mon.frames[9] == 5) {
                  spawnY -= 23;
                  spawnY += 34 * Game.sin(mon.frames[20] * 90 / 4) >> 8;
                  spawnX = (mon.posX >> 8) + (((mon.flags & 1) != 0
                      ? -34 * Game.cos(mon.frames[20] * 90 / 4)
                      : 34 * Game.cos(mon.frames[20] * 90 / 4)) >> 8);
                  if (mon.frames[20] == 4)
                    spawnX += (mon.flags & 1) != 0 ? -4 : 4;
                } else {
                  // Straight shots leave 34 px ahead, 35 px up with flag 0x20000 set and 51 px up
                  // without it. A type-18 entity carrying posY is spawned there, and cellDistance
                  // supplies the shot's X.
                  if ((mon.flags & 0x20000) != 0)
                    spawnY -= 35;
                  else
                    spawnY -= 51;
                  int px = (mon.posX >> 8) + ((mon.flags & 1) != 0 ? -34
                      : 34);
                  int[] bounds = new int[] {
                    mon.posY
                   };
                  Entity spawned = new Entity(18, -1, px, spawnY, bounds);
                  Entity spawnedRef = spawned;
                  spawned.flags |= mon.flags & 1;
                  spawnX = mon.cellDistance(px, spawnY);
                }
                int magnitude;
                int vy;
                int angle;
                // Aimed shots use vx = ±2816 >> 8 = ±11, scaled by sin and cos of the angle;
                // straight shots pass ±2816 as the first parameter with no second component.
                if (mon.frames[9] == 5) {
                  int vx;
                  magnitude = Math.abs(
                      (vx = ((mon.flags & 1) != 0 ? -2816 : 2816) >> 8)
                          * Game.sin(mon.frames[20] * 90 / 4));
                  vy = vx
                      * Game.cos(mon.frames[20] * 90 / 4);
                  angle = mon.frames[20] * 90 / 4;
                } else {
                  vy = (mon.flags & 1) != 0 ? -2816 : 2816;
                  magnitude = 0;
                  angle = 0;
                }
                int[] shotParams = new int[] {
                    vy, magnitude, 0, 0, 0, 0, 0, angle
                };
                shotParams[4] = 4;
                shotParams[7] = mon.frames[20];
                Entity shot = new Entity(7, 6, spawnX, spawnY,
                    shotParams);
                Entity shotRef = shot;
                shot.flags |= mon.flags & 1;
                shotRef.target = mon;
                // The new shot runs one update immediately. frames[12] counts the shots left, and
                // at zero the monster returns to waiting.
                shotRef.updateBehavior();
                mon.frames[12]--;
              }
            }
          else if (mon.frames[9] != 5)
            mon.setAnimId(11);
          if (mon.frames[12] == 0) {
            mon.direction = 0;
            mon.frames[6] = 0;
          }
        }
        else if (mon.direction == 4) {
          // Melee hits the player with frames[11] on every tick it stays within 80 px, then waits
          // 5 ticks.
          mon.setAnimId(32);
          if (Math.abs(mon.posX - Entity.player.posX) < 20480)
            Entity.player.handleEvent(mon.frames[11], mon.flags & 1, 14);
          if (mon.isAnimationFinished()) {
            mon.direction = 0;
            mon.frames[6] = 5;
          }
        }
      }
      else if (kind == 19212) {
        Monster mon = this;
        // For kind 19212 it faces the player except during actions 0x23 and above or while
        // grabbing (direction 5).
        mon.flags &= 0x3fffffff;
        if (mon.action < 0x23 && mon.direction != 5)
          mon.faceTowards(Entity.player);
        switch (mon.direction) {
        case 0:
          // Approach: when an animation finishes it plays the variant-9 animation, or animation 30
          // when the roll from 0 to 5 gives 1. Inside the attackRanges entry it winds up
          // (direction 3) and then strikes (direction 4).
          if (mon.isAnimationFinished()) {
            int roll;
            if ((roll = Game.randomRange(0, 5)) == 1) {
              mon.setAnimId(30 + mon.frames[16]);
            }
            else
              mon.setAnimId(9 + mon.frames[16]);
          }
          if (Math.abs(mon.posX - Entity.player.posX) < attackRanges[mon.frames[16]]) {
            mon.direction = 3;
            mon.setAnimId(15 + mon.frames[16]);
          }
          break;
        case 3:
          mon.setAnimId(15 + mon.frames[16]);
          if (mon.isAnimationFinished())
            mon.direction = 4;
          break;
        case 4:
          if (2 > mon.frames[16])
            mon.setAnimId(18 + mon.frames[16]);
          else if (mon.action != 38)
            mon.setAnimId(30 + mon.frames[16]);
          // Only variants with frames[16] below 2 deal damage. The player is spared during actions
          // 0x5c to 0x5e, and action 18 only hurts after its first two frames.
          if (rectsOverlap(Entity.player.bounds, mon.bounds))
            if (Entity.player.action != 0x5c
                && Entity.player.action != 0x5d
                && Entity.player.action != 0x5e
                && (mon.action != 18 || mon.action == 18 && mon.frameIndex > 1)
                && 2 > mon.frames[16])
              Entity.player.handleEvent(mon.frames[11], mon.flags & 1, 3);
          // After a strike it winds up again if the player is still in range, otherwise it resumes
          // the approach.
          if (mon.isAnimationFinished()) {
            mon.direction = 3;
            if (Math.abs(mon.posX - Entity.player.posX) >= attackRanges[mon.frames[16]]) {
              mon.direction = 0;
              mon.setAnimId(9 + mon.frames[16]);
            }
          }
          break;
        case 5:
          // stick to the player while grabbing
          mon.posX = Entity.player.posX + 2048;
          // The monster sits 8 px right of and 12 px below the player, with the timer pinned at 30
          // every tick.
          mon.posY = Entity.player.posY + 3072;
          if (Entity.player.state == 2)
            mon.setAnimId(30 + mon.frames[16]);
          else {
            mon.setAnimId(40);
          }
          mon.timer = 30;
          break;
        }
      }
      break;
    case 6:
      if (kind == 19211 && action != 0x45) {
        if (frames[9] == 5) {
          if (frames[9] == 5)
            setAnimId(0x41);
        }
        else {
          frames[9] = 0;
          setAnimId(6);
        }
      }
      else if (kind == 19212)
        setAnimId(0x1a + frames[16]);
      else
        setAnimId(6);
      // While sliding over a ledge, the rest of the death sequence is skipped for this tick.
      if (frames[9] < 5)
        if (slideOverLedge()) {
          break;
        }
      if (frames[9] != 5)
        alignToFloor();
      // First death tick: frees the shared slots without counting and starts a 10-tick countdown.
      // When it ends, frames[15] is dropped 16 px up if it is not -1, the death is counted and
      // flag bit 30 is cleared.
      if (frames[10] == 0) {
        removeFromWorld(false);
        frames[10] = 1;
        frames[6] = 10;
      }
      frames[6]--;
      if (frames[6] <= 0) {
        if (frames[15] != -1)
          dropItem(frames[15], 0, -16);
        removeFromWorld(true);
        flags &= 0xbfffffff;
      }
      break;
    case 7:
      // Falling continues with animation 37 until canDropDown fails; the monster then lands, snaps
      // to the floor and attacks after 2 ticks.
      if (!canDropDown()) {
        alignToFloor();
        setAnimId(36);
        state = 0;
        direction = 3;
        frames[6] = 2;
      }
      else {
        setAnimId(37);
      }
      break;
    case 8:
      // Drop-in chain: kind 19211 falls once action 34 ends, while kind 19212 steps from 43 to 44
      // and 45 to 46, and from any other action to 49 and an attack.
      if (kind == 19211 && action == 34 || kind == 19212 && action >= 43) {
        if (isAnimationFinished()) {
          if (kind == 19211)
            state = 7;
          else if (action == 43)
            setAnimId(44);
          else if (action == 45)
            setAnimId(46);
          else {
            setAnimId(49);
            state = 0;
            direction = 3;
            frames[6] = 2;
          }
        }
        break;
      }
      // Otherwise it waits until the player is within 200 px horizontally and the monster is
      // strictly inside the camera's X range; a kind 19212 monster with zero health never wakes
      // here.
      if (kind != 19211 && (kind != 19212 || health == 0)
          || Math.abs(posX - Entity.player.posX) >= 51200
          || posX <= Game.cameraPos[0] || posX >= Game.cameraPos[2])
        break;
      if (kind == 19211)
        setAnimId(23);
      else if (kind == 19212)
        setAnimId(29);
      state = 0;
      direction = 3;
      frames[6] = 2;
      break;
    case 10:
      setAnimId(action);
      break;
    case 11:
      if (action == 28) {
        setAnimId(28);
        isInRange();
      }
      else {
        // Any action other than 28 replays itself with the timer reset to 10.
        setAnimId(action);
        timer = 10;
      }
      break;
    case 13:
      // Holds while the animation plays and the player stays within 80 px, dealing frames[11] each
      // tick while the player's frames[26] is zero.
      if (isAnimationFinished() || Math.abs(posX - Entity.player.posX) >= 20480) {
        state = 4;
        direction = 0;
      }
      if (Entity.player.frames[26] == 0 && Math.abs(posX - Entity.player.posX) < 20480) {
        setAnimId(32);
        Entity.player.handleEvent(frames[11], flags & 1, 14);
      }
      break;
    case 14:
      setAnimId(action);
      // Plays the current action until the player comes in range, then becomes alert.
      if (isInRange())
        state = 3;
      break;
    }
    // Walking kind 19211 monsters leave footsteps at every frame index of the form 4n+2, unless
    // they overlap Entity.currentObject, and only in the playing state. frames[17] alternates 0
    // and 1 and is passed with the pre-move position.
    if (kind == 19211
        && (action == 8 || action == 23)
        && frameIndex % 4 == 2
        && (Entity.currentObject == null || !rectsOverlap(bounds,
            Entity.currentObject.bounds)) && Game.isPlayingState()) {
      frames[17] = 1 - frames[17];
      spawnFootstep(frames[0], frames[1], frames[17]);
    }
    scrollTowardFocus();
  }

  /**
   * Spawns a type 0x41 entity 15 px left of and 5 px below the monster with action 5. It inherits
   * every flag bit, including facing, and the monster as its target; the boss uses it in state 14.
   */
  final void spawnShot() {
    Entity shot;
    (shot = new Entity(0x41, 0x38, (posX >> 8) - 15, (posY >> 8) + 5, null)).action = 5;
    shot.flags |= flags;
    shot.target = this;
  }

  /**
   * Integer steepness |dy|*256/|dx|, returning 0 when the x values are equal instead of dividing
   * by zero. Example: (0,0) to (100,50) gives 12800/100 = 128.
   */
  private static int slope(int x1, int y1, int x2, int y2) {
    if (x2 == x1)
      return 0;
    return (Math.abs(y2 - y1) << 8) / Math.abs(x2 - x1);
  }

  /**
   * Always drops this monster from board, hudImages and Game.effects. notify additionally counts it
   * on the player's frames[45] and marks it removed.
   */
  private void removeFromWorld(boolean notify) {
    if (notify) {
      Entity.player.frames[45]++;
      Game.markRemoved(this);
    }
    if (Entity.board == this)
      Entity.board = null;
    if (Entity.hudImages == this)
      Entity.hudImages = null;
    Game.removeEffect(this);
  }

  /**
   * Kind 19212 only counts as aggressive during actions 0x2a and 0x28; every other kind is always
   * aggressive.
   */
  final boolean isAggressive() {
    if (kind == 19212) {
      if (action == 0x2a || action == 0x28)
        return true;
      return false;
    }
    return true;
  }

  /**
   * Zero or negative health counts as dead, so the zero-health state-8 variants set up in
   * configureByType report dead from the start.
   */
  final boolean isDead() {
    if (health <= 0)
      return true;
    return false;
  }
}
