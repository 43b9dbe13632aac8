import javax.microedition.lcdui.Graphics;

/**
 * Every world object: position (8.8 fixed point, posY = the feet), animation, collision with the
 * level's physics layer and the behaviour of the level objects. Monster and GameState (the player)
 * extend it; cutscene actors and the HUD holders are plain Entities.
 *
 * Animations advance in updateAnimation, which Game calls from paint. A step's movement (dx, dy of
 * the sprite format) is applied to the position when the step starts, mirrored by the facing; with
 * flag 0x8000000 it is kept in velX/velY instead until updateMovement2 applies it. An animation
 * that has played its last step reports isAnimationFinished for one tick, then starts over unless
 * the owner switches to another one.
 */
class Entity {

  // Physics codes: what Game.tileAt returns for a cell (the /phy table maps collision ids to them).
  static final int EMPTY = 0;
  static final int SOLID = 1;
  // One-way: stood on from above, passed from below and dropped through with DOWN.
  static final int PLATFORM = 2;
  // Climbable; its top cell also carries like a platform.
  static final int LADDER = 3;
  // Passable; hurts the player and kills monsters (isTrigger).
  static final int HAZARD = 4;
  // Passable; its layer-1 tile is drawn over the player (isPortal, Game.drawMapArea).
  static final int FRONT = 5;

  /**
   * Cell size in px. One cell spans 22 << 8 = 5632 units in the 8.8 fixed point positions.
   */
  static final int CELL = 22;

  // Kinds no level record creates: cutscene actors and one-shot effects (debris, dust).
  static final int KIND_ACTOR = 1;
  static final int KIND_EFFECT = 34;

  // Roles of the generic object kind 9 (params[0]) and the items a pickup gives (params[1]):
  // health, the HUD counter, or else (2) a bonus worth 100 points.
  static final int ROLE_SCENERY = 0;
  static final int ROLE_CHECKPOINT = 1;
  static final int ROLE_PICKUP = 2;
  static final int ROLE_CRATE = 3;
  static final int ITEM_HEALTH = 0;
  static final int ITEM_COUNTER = 1;

  // Sprite slots of objects spawned at run time (always loaded, see Game's loader mask).
  static final int SLOT_ITEM = 5;
  static final int SLOT_SHOT = 6;
  static final int SLOT_EFFECT = 14;

  // Run-time entities get the largest tag so objects2 stays sorted for findByKey.
  private static final int NO_TAG = 0x7fff;
  /**
   * One px per tick added to a thrown crate's fall speed each tick, up to 0xe00 (14 px per tick).
   */
  private static final int GRAVITY = 0x100;

  static GameState player;
  static Entity activeBoss;
  // Nearest living monster left / right of the player (kept by Monster).
  static Entity board;
  static Entity hudImages;
  static Entity currentObject;
  // Added to the screen y of world entities: 11 on the side-view levels, 0 on level 6.
  static int baseY = 11;

  int kind;
  int tag;
  int posX;
  int posY;
  // {left, top, right, bottom}, 8.8 world coordinates.
  int[] bounds = new int[4];
  int flags;
  int activeFlags;
  int state;
  int direction;
  // Draw layer: the draw list is sorted by it.
  int timer;
  int health;
  int[] frames;
  Sprite animation;
  int action;
  int frameIndex;
  // Ticks spent in the current step; -1 freezes the step (cutscene SetModule).
  int counter2;
  int cursor = -1;
  Entity target;
  Entity target2;
  // Step movement kept back while flag 0x8000000 is set.
  int velX;
  int velY;

  /** HUD holders, and the base of Monster and GameState, which register themselves. */
  Entity() {
    flags = 0x200000;
  }

  Entity(int kind, int type, int x, int y, short[] params) {
    this(kind, type, x, y, (Object) toInts(params));
  }

  /**
   * A world object at (x, y) px. params (an int[] or null) becomes frames, at least 8 long.
   * type is the sprite slot; parseScript sets the animation again for level records.
   */
  Entity(int kind, int type, int x, int y, Object params) {
    int[] p = (int[]) params;
    this.kind = kind;
    tag = NO_TAG;
    posX = x << 8;
    posY = y << 8;
    // At least 8 slots, so behaviour code can read frames[0..7] even when params is shorter or
    // null. Longer params are kept whole.
    frames = new int[p == null || p.length < 8 ? 8 : p.length];
    if (p != null)
      System.arraycopy(p, 0, frames, 0, p.length);
    if (type >= 0 && type < Game.sprites.length)
      animation = Game.sprites[type];
    flags = 0x200000;
    if (kind == 18) {
      // Shell casing: frames[0] = floor y (the shooter's feet), frames[3] = vertical speed.
      animation = Game.sprites[SLOT_SHOT];
      setAnimId(1);
      frames[3] = -24;
      timer = 25;
    } else if (kind == 9 && (frames[0] == ROLE_SCENERY || frames[0] == ROLE_PICKUP)) {
      // Scenery shows animation params[1]; a pickup the one of its item.
      setAnimId(frames[1]);
    }
    getBounds();
    Game.addObject(this);
  }

  /** Cutscene actor: drawn from sprite slot avatarId, palette = direction (opcode 33). */
  Entity(int animId, int x, int y, int avatarId) {
    kind = KIND_ACTOR;
    tag = NO_TAG;
    posX = x << 8;
    posY = y << 8;
    if (avatarId < Game.sprites.length)
      animation = Game.sprites[avatarId];
    flags = 0x200000;
    timer = 40;
    setAnimId(animId);
  }

  private static int[] toInts(short[] s) {
    if (s == null)
      return null;
    int[] p = new int[s.length];
    for (int i = 0; i < s.length; i++)
      p[i] = s[i];
    return p;
  }

  // ---------------------------------------------------------------- animation

  void setAnimId(int id) {
    // Setting the same animation again does nothing, so owners can set it every tick without
    // restarting it. A frozen one (counter2 -1) restarts.
    if (id == action && counter2 >= 0)
      return;
    action = id;
    frameIndex = 0;
    counter2 = 0;
    // The first step's movement is applied at once, not one step late.
    applyStep();
  }

  boolean isAnimationFinished() {
    if (animation == null || counter2 < 0)
      return true;
    int last = animation.getFrameCount(action) - 1;
    // Finished once the last step has run its full tick count. It stays true until the next
    // updateAnimation restarts the animation.
    return frameIndex >= last && counter2 >= animation.getStepTicks(action, last);
  }

  void updateAnimation() {
    if (animation == null || counter2 < 0)
      return;
    int n = animation.getFrameCount(action);
    // The HUD sets action directly, so the step may lie past a shorter animation.
    if (frameIndex >= n) {
      frameIndex = 0;
      counter2 = 0;
    }
    if (isAnimationFinished()) {
      frameIndex = 0;
      counter2 = 0;
      applyStep();
      return;
    }
    // The last step never advances here; isAnimationFinished sees it through.
    if (++counter2 >= animation.getStepTicks(action, frameIndex) && frameIndex < n - 1) {
      frameIndex++;
      counter2 = 0;
      applyStep();
    }
  }

  private void applyStep() {
    if (animation == null)
      return;
    int dx = animation.getStepDX(action, frameIndex) << 8;
    int dy = animation.getStepDY(action, frameIndex) << 8;
    // Flag bit 1 means facing left, so step movement is mirrored.
    if ((flags & 1) != 0)
      dx = -dx;
    if ((flags & 0x8000000) != 0) {
      // Added, not replaced, since several steps may start before updateMovement2 applies them.
      velX += dx;
      velY += dy;
      return;
    }
    // Walking monsters stop at walls and ledges instead of leaving their ground.
    if (dx != 0 && (kind == 19211 || kind == 19212)
        && (!fits(posX + dx, posY, 8, 30) || !floorAt(posX + dx, posY)))
      dx = 0;
    posX += dx;
    posY += dy;
  }

  /** ApplyAnimOff: moves by the step movement kept back in velX/velY. */
  void updateMovement2() {
    posX += velX;
    posY += velY;
    velX = 0;
    velY = 0;
  }

  /** Per-tick actor movement: the velocity cutscene opcode 31 writes to frames[0..1]. */
  void move() {
    if (frames != null && frames.length >= 2) {
      posX += frames[0];
      posY += frames[1];
    }
  }

  // ---------------------------------------------------------------- drawing

  public void draw(Graphics g) {
    // Drawn where it will be once velX/velY are applied, so the picture already shows the movement
    // kept back.
    drawAt(g, (posX + velX >> 8) - Game.scrollX, (posY + velY >> 8) - Game.scrollY + baseY);
  }

  /** Plain draw at the position, for UI objects placed by Game.drawObject. */
  void render(Graphics g) {
    // No baseY offset, unlike draw.
    drawAt(g, (posX >> 8) - Game.scrollX, (posY >> 8) - Game.scrollY);
  }

  private void drawAt(Graphics g, int x, int y) {
    if (animation == null)
      return;
    if (kind == KIND_ACTOR)
      animation.setPalette(direction);
    animation.drawAnimFrame(g, action, frameIndex, x, y, flags & 1, 0, 0);
    if (kind == KIND_ACTOR)
      animation.setPalette(0);
  }

  void renderShadow(Graphics g) {
    int x = (posX >> 8) - Game.scrollX;
    int y = (posY >> 8) - Game.scrollY + baseY;
    g.setColor(0x202020);
    // A 20 x 6 px ellipse centred on the feet.
    g.fillArc(x - 10, y - 3, 20, 6, 0, 360);
  }

  // ---------------------------------------------------------------- per-frame update

  /** Refreshes bounds and the in-range bit Game's update and draw passes test. */
  void updateStatus() {
    // Entities with flag 0x40000 keep their last bounds and in-range bit; strike and pickUp skip
    // them too.
    if ((flags & 0x40000) != 0)
      return;
    getBounds();
    if (rectsOverlap(bounds, Game.updateArea))
      activeFlags |= 1;
    else
      activeFlags &= ~1;
    // Shots die off screen; boss orbs once out of the update area, where nothing updates them.
    if (kind == 7 && !rectsOverlap(bounds, Game.cameraPos))
      Game.markRemoved(this);
    else if (kind == 65 && target != null && (activeFlags & 1) == 0)
      vanish();
  }

  void getBounds() {
    if (kind == 35 || kind == 19 || kind == 20) {
      // Zones: x, y is the top-left corner, frames[0..1] the size in px.
      bounds[0] = posX;
      bounds[1] = posY;
      // Size in px shifted into 8.8. A 100 px wide zone at x = 50 px spans 0x3200 to 0x9600.
      bounds[2] = posX + (frames[0] << 8);
      bounds[3] = posY + (frames[1] << 8);
    } else if (animation != null) {
      animation.update(bounds, animation.getStepFrame(action, frameIndex), posX, posY, flags & 1, 0, 0);
    } else {
      bounds[0] = bounds[2] = posX;
      bounds[1] = bounds[3] = posY;
    }
  }

  void setLayer(int layer) {
    // Monsters choose their layer while configuring; the record's layer is for the rest.
    if (timer == 0)
      timer = layer;
  }

  void updateBehavior() {
    switch (kind) {
    case 7:
      // Monster shot: frames[0..1] = velocity, frames[4] = damage.
      posX += frames[0];
      posY += frames[1];
      getBounds();
      // Only the cell holding the shot's centre is tested, so platforms, ladders and hazards do
      // not stop it.
      if (tileAt(cellOf(posX), cellOf(posY)) == SOLID) {
        spawnEffect(posX, posY, 0);
        Game.markRemoved(this);
      } else if (touchesPlayer()) {
        // Pushed the way the shot flew: dirBit 1 (towards -x) for a negative x speed.
        player.handleEvent(frames[4], frames[0] < 0 ? 1 : 0, 7);
        Game.markRemoved(this);
      }
      break;
    case 18:
      // Casing: falls to the floor y in frames[0], drifting back while in the air; frames[3] is
      // the vertical speed in 1/8 px (script event 40 kicks it up with -50).
      if (posY < frames[0] || frames[3] < 0) {
        frames[3] += 6;
        // frames[3] is in 1/8 px, and << 5 turns it into 8.8 (1/8 px = 32). Starting at -24, it
        // rises 3 px in the first tick and slows by 0.75 px each tick.
        posY += frames[3] << 5;
        // Drifts 1 px a tick against the facing.
        posX += (flags & 1) != 0 ? 0x100 : -0x100;
        if (posY >= frames[0]) {
          posY = frames[0];
          frames[3] = 0;
        }
      }
      // frames[4] counts ticks; the casing is removed on the 46th.
      if (++frames[4] > 45)
        Game.markRemoved(this);
      break;
    case KIND_EFFECT:
      if (isAnimationFinished())
        Game.markRemoved(this);
      break;
    case 65:
      updateOrb();
      break;
    case 9:
      updateObject();
      break;
    case 19:
    case 20:
      // Invisible trigger box: 19 starts cutscene task frames[2], 20 ends the level (endFlag 1,
      // as script event 41 does). With frames[3] set it waits until the boss is dead.
      if (frames[3] != 0 && activeBoss != null && activeBoss.health > 0)
        break;
      // Removed before acting, so a box fires only once.
      if (playerInBox()) {
        Game.markRemoved(this);
        if (kind == 20)
          Game.endFlag = 1;
        else
          Game.startTask(frames[2]);
      }
      break;
    case 35:
      // Camera zone: while the player is inside, the camera stays in the box. Game releases it
      // (applyCameraLocks) when he leaves.
      if (state == 0 && Game.board == null && playerInBox()) {
        state = 1;
        Game.board = this;
        Game.minCamX = posX >> 8;
        // The screen is 240 x 320 px. A box from 100 to 580 px lets the left edge run from 100 to
        // 340. The max keeps a box narrower than the screen from giving a maximum below the
        // minimum.
        Game.maxCamX = Math.max(Game.minCamX, (bounds[2] >> 8) - 240);
        Game.minCamY = posY >> 8;
        Game.maxCamY = Math.max(Game.minCamY, (bounds[3] >> 8) - 320);
      }
      break;
    }
  }

  /**
   * Kind 65. With a target (the boss) it is the boss's shot (action 5, flies straight) or one of
   * its two orbs (action 0, homes in on the player after a pause); without one it is a mine
   * placed in the level. All hurt on contact and vanish.
   */
  private void updateOrb() {
    // frames[4] counts ticks since the orb appeared.
    frames[4]++;
    if (target != null) {
      // The shot flies 6 px a tick the way it faces. An orb waits 20 ticks, then homes at 3 px a
      // tick on a point 24 px above the player's feet.
      if (action == 5)
        posX += (flags & 1) != 0 ? -0x600 : 0x600;
      else if (frames[4] > 20)
        moveScaled(player.posX - posX, player.posY - 0x1800 - posY, 0x300);
    }
    getBounds();
    if (touchesPlayer()) {
      // 10 damage of type 19, pushing him away from the orb.
      player.handleEvent(10, posX > player.posX ? 1 : 0, 19);
      vanish();
    } else if (target != null && frames[4] > 120) {
      // Boss shots and orbs last 120 ticks; a mine stays until touched.
      vanish();
    }
  }

  /** Removes an orb; the boss waits in state 15 until its shot is gone. */
  private void vanish() {
    spawnEffect(posX, posY, 0);
    Game.markRemoved(this);
    // Only the boss's shot (action 5) hands control back to the boss.
    if (action == 5 && target != null && target.state == 15) {
      target.state = 1;
      target.frames[5] = 12;
    }
  }

  private void updateObject() {
    switch (frames[0]) {
    case ROLE_CHECKPOINT:
      // State 1 makes the checkpoint save only once.
      if (state == 0 && touchesPlayer()) {
        state = 1;
        setAnimId(1);
        Game.saveCheckpoint();
      }
      break;
    case ROLE_PICKUP:
      settle();
      if (touchesPlayer()) {
        player.collect(frames[1]);
        Game.markRemoved(this);
      }
      break;
    case ROLE_CRATE:
      if (state == 1) {
        // Carried on the player's head, facing his way (the camera reads it).
        posX = player.posX;
        // bounds[1] is the top of his body box, so the crate sits on his head.
        posY = player.bounds[1];
        flags = flags & ~1 | player.flags & 1;
      } else if (state == 2) {
        // Thrown: frames[5..6] = velocity. Breaks on a wall or a monster.
        frames[6] = Math.min(frames[6] + GRAVITY, 0xe00);
        // Crate body: half width 10, height 20 px.
        boolean wall = !moveX(frames[5], 10, 20);
        boolean landed = moveY(frames[6], 10, 20, false);
        getBounds();
        // Anything it flies into takes 20 damage.
        if (wall || strike(bounds, 20)) {
          spawnDebris();
          Game.markRemoved(this);
        } else if (landed) {
          frames[6] = 0;
          // Back to state 0, where pickUp can take it, only once it rests exactly on a floor.
          if (floorAt(posX, posY))
            state = 0;
        }
      } else {
        settle();
      }
      break;
    }
  }

  /** Falls onto the floor below; on the top-down level 6 nothing falls. */
  private void settle() {
    if (Game.isTopDownLevel())
      return;
    // Falls 4 px a tick; alignToFloor then snaps the feet onto a cell top they have reached.
    if (canDropDown())
      posY += 0x400;
    alignToFloor();
  }

  private boolean touchesPlayer() {
    // Dying or hidden players are not touched.
    return player != null && player.state < GameState.DYING && (player.flags & 0x200000) != 0
        && rectsOverlap(bounds, player.bounds);
  }

  boolean playerInBox() {
    // Tests one point, 1 px above the feet, against the box, edges included.
    return player != null
        && pointInBox(player.posX, player.posY - 0x100, bounds[0], bounds[2], bounds[1], bounds[3]);
  }

  /** Camera limits once a zone lets go: the whole map; frames[2] set keeps the way back shut. */
  void applyCameraLocks() {
    Game.minCamX = 0;
    Game.minCamY = 0;
    // The full map less one 240 x 320 screen.
    Game.maxCamX = Game.levelWidth * CELL - 240;
    Game.maxCamY = Game.mapRows * CELL - 320;
    // With frames[2] set, the left limit stays at the zone's right edge less a screen width,
    // clamped into 0..maxCamX, so the camera cannot scroll back.
    if (frames != null && frames[2] != 0)
      Game.minCamX = Math.min(Game.maxCamX, Math.max(0, (bounds[2] >> 8) - 240));
  }

  /** Script switches (events 3 and 6): an inactive entity is neither drawn nor updated. */
  void activate() {
    flags |= 0x200000;
  }

  void deactivate() {
    flags &= ~0x200000;
    // Deactivating the zone that holds the camera releases it, as leaving the zone would.
    if (Game.board == this) {
      state = 0;
      Game.board = null;
      applyCameraLocks();
    }
  }

  // ---------------------------------------------------------------- hits

  /** Deals damage to every visible monster or orb overlapping box; true if one was hit. */
  static boolean strike(int[] box, int damage) {
    boolean hit = false;
    // Only the first Game.mapStep slots are scanned.
    for (int i = 0; i < Game.mapStep; i++) {
      Entity e = Game.objects[i];
      // Monsters already dead or in death states 6 and 12 are not hit again. Orbs are hit whenever
      // they overlap.
      if (e != null && (e.flags & 0x40000) == 0 && rectsOverlap(box, e.bounds)
          && (e.kind == 65 || (e.kind == 19211 || e.kind == 19212 || e.kind == 0x840)
              && !((Monster) e).isDead() && e.state != 6 && e.state != 12)) {
        e.takeHit(damage);
        hit = true;
      }
    }
    return hit;
  }

  /**
   * A hit from the player. Monsters go into the states only outside code sets: grunts play a
   * hurt animation and come back alert (state 0, then 3), 19211 dies in state 6, 19212 in state 0
   * towards 12 (debris). The boss flinches (13), retreats once at a third of its health (16) and
   * dies in state 12, which also ends the level.
   */
  void takeHit(int damage) {
    // Any hit destroys an orb, whatever the damage.
    if (kind == 65) {
      vanish();
      return;
    }
    health -= damage;
    if (kind == 0x840) {
      if (health <= 0) {
        health = 0;
        state = 12;
        Game.clipFlags &= ~0xf000000;
      } else if (health <= frames[8] / 3 && frames[10] == 0) {
        state = 16;
      } else if (state == 1 || state == 2) {
        state = 13;
      }
      return;
    }
    // frames[16] picks the animations: death 26 + variant; hurt 21 or 22, or 24 for variants 2 and
    // up.
    int variant = frames[16];
    if (health <= 0) {
      health = 0;
      if (kind == 19211) {
        state = 6;
        return;
      }
      setAnimId(26 + variant);
      // direction holds the state resumeState switches to once the animation ends: 12 after dying,
      // 3 (alert) after a hurt.
      direction = 12;
    } else if (kind == 19211) {
      frames[22] = 12;
      setAnimId(frames[9] == 5 ? 0x42 : isBehind(player) ? 9 : 10);
      direction = 3;
    } else {
      setAnimId(variant < 2 ? 21 + variant : 24);
      direction = 3;
    }
    // State 0 lets the animation play out until resumeState.
    state = 0;
    frames[6] = 6;
  }

  // ---------------------------------------------------------------- helpers Monster calls

  void resumeState() {
    if (isAnimationFinished())
      state = direction;
  }

  void faceTowards(Entity e) {
    if (e.posX < posX)
      flags |= 1;
    else if (e.posX > posX)
      flags &= ~1;
  }

  /** True if e is on the side this entity faces. */
  boolean isBehind(Entity e) {
    // Equal x counts for either facing.
    return (flags & 1) != 0 ? e.posX <= posX : e.posX >= posX;
  }

  /** Moves speed (8.8 px) along (dx, dy), not past the end. */
  void moveScaled(int dx, int dy, int speed) {
    int len = Game.approxHypot(dx, dy);
    // A target closer than one step is reached exactly, without overshoot.
    if (len <= speed) {
      posX += dx;
      posY += dy;
    } else {
      // long keeps dx * speed from overflowing an int. dx 0x3000, dy 0x4000, len 0x5000 and speed
      // 0x300 move by 0x1cc and 0x266.
      posX += (int) ((long) dx * speed / len);
      posY += (int) ((long) dy * speed / len);
    }
  }

  void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  boolean isPassable(int x, int y) {
    // The cell 1 px above y, the lowest pixel of a body standing at y.
    return tileAt(cellOf(x), cellOf(y - 0x100)) != SOLID;
  }

  /**
   * The player is seen: within 44 px vertically (160 px for a sniper, frames[9] == 5) and 160-180
   * px horizontally. A patrolling or waiting monster that sees him becomes alert (state 3).
   */
  boolean isInRange() {
    int dy = Math.abs(player.posY - posY);
    // 0xa000 = 160 px, 0x2c00 = 44 px, 0xb400 = 180 px. The horizontal 160 px applies to 19212.
    boolean seen = player.state < GameState.DYING && (player.flags & 0x200000) != 0
        && dy < (frames[9] == 5 ? 0xa000 : 0x2c00)
        && Math.abs(player.posX - posX) < (kind == 19212 ? 0xa000 : 0xb400);
    if (seen && (state == 2 || state == 11)) {
      state = 3;
      frames[6] = 8;
    }
    return seen;
  }

  /**
   * Bodies overlapping: 1 = push the player aside, 2 = he is in the air (the monster steps
   * aside), 0 = nothing (dying, dormant or grabbing monster, player not free).
   */
  int evaluateThreat() {
    // Bodies count as overlapping within 16 px across (0x1000) and 40 px up or down (0x2800).
    if (health <= 0 || state == 6 || state == 8 || state == 4 && direction == 5
        || player.state != GameState.GROUND && player.state != GameState.AIR
        || Math.abs(player.posX - posX) >= 0x1000 || Math.abs(player.posY - posY) >= 0x2800)
      return 0;
    return player.state == GameState.AIR ? 2 : 1;
  }

  /** Snaps the feet onto the top of the floor cell they are in or just above. */
  void alignToFloor() {
    int cx = cellOf(posX);
    // Tries the cell holding the lowest body pixel, then the one below. Feet at 50 px snap to 44
    // if cell 2 is floor, else to 66 if cell 3 is.
    int cy = cellOf(posY - 0x100);
    if (isFloor(cx, cy))
      posY = cy * CELL << 8;
    else if (isFloor(cx, cy + 1))
      posY = (cy + 1) * CELL << 8;
  }

  boolean canDropDown() {
    return !floorAt(posX, posY);
  }

  /** A dead body falls off a ledge; true while it is still falling (inside the map). */
  boolean slideOverLedge() {
    // Stops once the feet are below the map's bottom edge.
    if (!canDropDown() || (posY >> 8) > Game.mapRows * CELL)
      return false;
    // Falls 6 px a tick.
    posY += 0x600;
    return true;
  }

  void spawnDebris() {
    // Three pieces, 10 px left, 10 px right and centred, 20 to 40 px above the feet.
    spawnEffect(posX - 0xa00, posY - 0x1e00, 1);
    spawnEffect(posX + 0xa00, posY - 0x1400, 1);
    spawnEffect(posX, posY - 0x2800, 1);
  }

  void dropItem(int item, int dx, int dy) {
    Entity e = new Entity(9, SLOT_ITEM, (posX >> 8) + dx, (posY >> 8) + dy,
        new int[] {ROLE_PICKUP, item});
    // Draw layer 15.
    e.timer = 15;
  }

  void spawnFootstep(int x, int y, int alt) {
    spawnEffect(x, y, 2 + alt);
  }

  /** Shot spawn x (px): a muzzle inside a wall is pulled back to this entity's x. */
  int cellDistance(int px, int py) {
    return tileAt(cellOf(px << 8), cellOf(py << 8)) == SOLID ? posX >> 8 : px;
  }

  /** Monsters fighting near the player pull the camera a little (Game blends 35% of them in). */
  void scrollTowardFocus() {
    if (health > 0 && (kind == 0x840 || state == 3 || state == 4)
        && Math.abs(posX - player.posX) < 0xa000 && rectsOverlap(bounds, Game.cameraPos)) {
      Game.focusSumX += posX;
      Game.scrollY2 += posY;
      Game.focusCount++;
    }
  }

  static Entity spawnEffect(int x, int y, int anim) {
    Entity e = new Entity(KIND_EFFECT, SLOT_EFFECT, x >> 8, y >> 8, null);
    e.setAnimId(anim);
    // Draw layer 40.
    e.timer = 40;
    return e;
  }

  static void addBonus(Monster m) {
    m.dropItem(ITEM_HEALTH, 0, -16);
  }

  static void setLevelFlag(int bit) {
    Game.gameFlags |= 1 << bit;
  }

  // ---------------------------------------------------------------- geometry and map

  static boolean rectsOverlap(int[] a, int[] b) {
    return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
  }

  static boolean pointInBox(int x, int y, int x1, int x2, int y1, int y2) {
    return x >= x1 && x <= x2 && y >= y1 && y <= y2;
  }

  static int cellOf(int v) {
    int px = v >> 8;
    // Rounds down for negative pixels too. Plain division rounds toward zero and would put -21..-1
    // px in cell 0. Here -1 px and -22 px give cell -1, and -23 px gives -2.
    return px >= 0 ? px / CELL : (px + 1) / CELL - 1;
  }

  /** Physics code of a cell: solid beside the map, empty above and below it. */
  static int tileAt(int cx, int cy) {
    if (cx < 0 || cx >= Game.levelWidth)
      return SOLID;
    if (cy < 0 || cy >= Game.mapRows)
      return EMPTY;
    return Game.tileAt(cx, cy);
  }

  static boolean isTrigger(int code) {
    return code == HAZARD;
  }

  static boolean isPortal(int code) {
    return code == FRONT;
  }

  /** Something to stand on: solid, a platform or the top cell of a ladder. */
  static boolean isFloor(int cx, int cy) {
    int c = tileAt(cx, cy);
    // A ladder cell is floor only when the cell above is not ladder. A body stands on a ladder's
    // top and passes through its middle.
    return c == SOLID || c == PLATFORM || c == LADDER && tileAt(cx, cy - 1) != LADDER;
  }

  /** A floor cell right under the feet at (x, y). */
  static boolean floorAt(int x, int y) {
    // True only when the feet lie exactly on a cell top. y = 44 px checks cell 2; y = 45 px never
    // stands on a floor.
    return (y >> 8) % CELL == 0 && isFloor(cellOf(x), cellOf(y));
  }

  /** No solid cell under a body of half width hw and height h (px) with its feet at (x, y). */
  static boolean fits(int x, int y, int hw, int h) {
    // Rows run from the head (y - h) to the lowest body pixel, and columns from x - hw to x + hw -
    // 1. hw 8 at x = 30 px covers 22..37 px, cell 1 only.
    for (int cy = cellOf(y - (h << 8)); cy <= cellOf(y - 0x100); cy++)
      for (int cx = cellOf(x - (hw << 8)); cx <= cellOf(x + (hw - 1 << 8)); cx++)
        if (tileAt(cx, cy) == SOLID)
          return false;
    return true;
  }

  /** Moves a body sideways by dx; a solid cell stops it at its edge. False if stopped. */
  boolean moveX(int dx, int hw, int h) {
    if (dx == 0)
      return true;
    int x = posX + dx;
    // Leading pixel of the body after the move.
    int edge = dx > 0 ? x + (hw - 1 << 8) : x - (hw << 8);
    int cx = cellOf(edge);
    for (int cy = cellOf(posY - (h << 8)); cy <= cellOf(posY - 0x100); cy++) {
      if (tileAt(cx, cy) == SOLID) {
        // Stops flush against the cell. Moving right with hw 8 into cell 3 (starting at 66 px)
        // gives posX 58 px, so the last body pixel is 65.
        posX = dx > 0 ? cx * CELL - hw << 8 : (cx + 1) * CELL + hw << 8;
        return false;
      }
    }
    posX = x;
    return true;
  }

  /**
   * Moves a body vertically by dy. Going down it lands on the first floor whose top it reaches
   * (with dropThrough only on solid cells); going up a solid cell stops the head. True if stopped.
   */
  boolean moveY(int dy, int hw, int h, boolean dropThrough) {
    int x0 = cellOf(posX - (hw << 8));
    int x1 = cellOf(posX + (hw - 1 << 8));
    int feet = posY >> 8;
    if (dy > 0) {
      int to = posY + dy >> 8;
      // Starts at the first row whose top is at or below the feet, then checks each row top the
      // move reaches. Feet at 40 px falling to 50 px check row 2 (top 44) and land at 44. Feet
      // already on a top land again at once, which stops a standing body every tick.
      for (int cy = (feet + CELL - 1) / CELL; cy * CELL <= to; cy++) {
        for (int cx = x0; cx <= x1; cx++) {
          // dropThrough ignores platforms and ladder tops.
          if (dropThrough ? tileAt(cx, cy) == SOLID : isFloor(cx, cy)) {
            posY = cy * CELL << 8;
            return true;
          }
        }
      }
    } else if (dy < 0) {
      int head = cellOf(posY + dy - (h << 8));
      // The head row is tested only when the move carries the head into a new row above.
      if (head < cellOf(posY - (h << 8))) {
        for (int cx = x0; cx <= x1; cx++) {
          if (tileAt(cx, head) == SOLID) {
            // The head is put just below the solid cell.
            posY = (head + 1) * CELL + h << 8;
            return true;
          }
        }
      }
    }
    posY += dy;
    return false;
  }
}
