import javax.microedition.lcdui.Graphics;

/**
 * The player. Keys (and the touch zones Game turns into keys around screenX/screenY) make him walk,
 * jump, climb ladders, carry crates and attack on the side-view levels (kind 18954), or move in
 * eight directions on the top-down level 6 (kind 100). He keeps the values the HUD and the camera
 * read: health, frames[20] pickups (0..99), frames[35] the grab gauge, frames[44] bonuses,
 * frames[45] kills, stats[8] heading, stats[14..15] velocity and the progress marker `timer`.
 */
final class GameState extends Entity {

  // Player position on the screen in px (feet), for the touch zones.
  static int screenX;
  static int screenY;
  // Progress through the level, 0..100, for the HUD marker.
  static int timer;
  static int maxHealth = 100;
  // Keys the script takes away from the player.
  static int lockMask;
  // Attack trail colours per level group (Game picks trailColors).
  static int[] flashColors = {0xffffff, 0xffe070, 0xff9020};
  static int[] healthColors = {0xffffff, 0x90ff90, 0x30b050};
  static int[] gaugeColors = {0xffffff, 0x90e0ff, 0x3080ff};
  static int[] trailColors = flashColors;

  static final int GROUND = 0;
  static final int AIR = 1;
  // Held by a 19212 (Monster tests state 2).
  static final int GRABBED = 2;
  static final int HURT = 3;
  // Game's camera follows states 4 and 19 without easing.
  static final int CLIMB = 4;
  static final int DYING = 5;
  static final int DEAD = 6;

  // Animations of the player sprite. Monsters hold their fire during 0x41-0x45, 19212 contact
  // spares 0x5c-0x5e and every monster stops during 0xd4.
  static final int A_STAND = 0;
  static final int A_WALK = 1;
  static final int A_JUMP = 2;
  static final int A_FALL = 3;
  static final int A_CLIMB = 4;
  static final int A_CARRY = 5;
  static final int A_CARRY_WALK = 6;
  static final int A_DEAD = 7;
  static final int A_HURT = 0x41;
  static final int A_GRABBED = 0x42;
  static final int A_PUNCH = 0x5c;
  static final int A_PUNCH2 = 0x5d;
  static final int A_KICK = 0x5e;
  static final int A_DIE = 0xd4;

  // Arrows and keypad; the diagonals '1' '3' '7' '9' count for both of their directions.
  private static final int K_LEFT = 0x1010 | 0x2 | 0x80;
  private static final int K_RIGHT = 0x2040 | 0x8 | 0x200;
  private static final int K_UP = 0x404 | 0x2 | 0x8;
  private static final int K_DOWN = 0x900 | 0x80 | 0x200;
  private static final int K_FIRE = 0x4020;

  // Body: half width and height in px (the top-down body is only the feet).
  private static final int HW = 8;
  private static final int H = 46;
  private static final int H_TOP = 16;
  /**
   * Speeds are in 8.8 px per tick: walk 3.5, jump start -11, gravity 1 per tick, fall cap 14,
   * climb 2.5.
   */
  private static final int WALK = 0x380;
  private static final int JUMP = -0xb00;
  private static final int GRAVITY = 0x100;
  private static final int MAX_FALL = 0xe00;
  private static final int CLIMB_SPEED = 0x280;

  // Heading 0..15 (0 right, 4 up, 8 left, 12 down) by (dy + 1) * 3 + dx + 1.
  private static final int[] HEADINGS = {6, 4, 2, 8, 0, 0, 10, 12, 14};

  // [0] ticks in the current state, [8] heading, [14] / [15] velocity x / y.
  int[] stats = new int[16];

  GameState() {
    // 48 slots cover the fields the HUD and camera read, up to frames[45].
    frames = new int[48];
  }

  /**
   * Places the player of a new level. faceLeft turns him left; hp is his full health (0 = 100);
   * marker != 0 shows the progress marker on the HUD.
   */
  void spawn(int kind, int x, int y, boolean faceLeft, int hp, int marker) {
    this.kind = kind;
    posX = x << 8;
    posY = y << 8;
    flags = 0x200000 | (faceLeft ? 1 : 0);
    maxHealth = hp > 0 ? hp : 100;
    health = maxHealth;
    if (marker != 0)
      Game.clipFlags |= 0xf00;
    // A new level starts with no key locked.
    lockMask = 0;
    setAnimId(A_STAND);
    getBounds();
    Game.addObject(this);
    Game.centerCamera();
  }

  void getBounds() {
    int h = kind == 100 ? H_TOP : H;
    bounds[0] = posX - (HW << 8);
    bounds[1] = posY - (h << 8);
    bounds[2] = posX + (HW << 8);
    bounds[3] = posY;
  }

  private static boolean held(int mask) {
    return Game.isKeyHeld(mask & ~lockMask);
  }

  private static boolean pressed(int mask) {
    return Game.isKeyPressed(mask & ~lockMask);
  }

  // ---------------------------------------------------------------- update

  void updateBehavior() {
    // frames[26] counts down the ticks in which he cannot be hurt or grabbed again.
    if (frames[26] > 0)
      frames[26]--;
    stats[0]++;
    // A carried entity flagged 0x40000 is no longer held.
    if (target != null && (target.flags & 0x40000) != 0)
      target = null;
    switch (state) {
    case DYING:
      stats[14] = 0;
      if (isAnimationFinished()) {
        setState(DEAD);
        setAnimId(A_DEAD);
      }
      break;
    case DEAD:
      stats[14] = 0;
      break;
    case GRABBED:
      struggle();
      stats[14] = stats[15] = 0;
      // Held, he does not move at all this tick.
      return;
    case HURT:
      if (stats[0] > 8)
        setState(kind == 100 ? GROUND : AIR);
      break;
    case CLIMB:
      climb();
      // Climbing moves him itself and skips gravity, hazards, attacks and the progress marker.
      return;
    default:
      checkGrab();
      // checkGrab may have caught him just now.
      if (state == GRABBED)
        return;
      if (kind == 100)
        steer();
      else
        input();
      // input may have started a climb.
      if (state == CLIMB)
        return;
      break;
    }
    int h = kind == 100 ? H_TOP : H;
    int vx = stats[14];
    int vy = stats[15];
    if (kind == 100) {
      if (!moveX(vx, HW, h))
        vx = 0;
      if (moveY(vy, HW, h, true))
        vy = 0;
    } else {
      // Gravity applies on the ground too, so moveY lands him again each tick. That landing keeps
      // him in GROUND, and a tick without one (walking off a ledge) turns him to AIR.
      vy = Math.min(vy + GRAVITY, MAX_FALL);
      if (!moveX(vx, HW, h))
        vx = 0;
      // stats[1], set by DOWN on a platform, counts for this one move and is cleared below.
      boolean stopped = moveY(vy, HW, h, stats[1] != 0);
      if (stopped && vy > 0 && (state == AIR || state == GROUND))
        setState(GROUND);
      else if (!stopped && state == GROUND)
        setState(AIR);
      if (stopped)
        vy = 0;
    }
    stats[1] = 0;
    stats[14] = vx;
    stats[15] = vy;
    getBounds();
    // Hazards are tested at the lowest body pixel and at half height (h << 7 is h / 2 in 8.8). He
    // is pushed away from his facing.
    if (state < DYING) {
      // Hazards in the body hurt and throw him up; below the map he is lost.
      if (isTrigger(tileAt(cellOf(posX), cellOf(posY - 0x100)))
          || isTrigger(tileAt(cellOf(posX), cellOf(posY - (h << 7)))))
        handleEvent(10, (flags & 1) ^ 1, 4);
      // Lost once his feet are 40 px below the map's bottom.
      if ((posY >> 8) > Game.mapRows * CELL + 40)
        die();
      strikeFront();
      chooseAnimation();
    }
    // Tall maps measure progress upwards from the bottom, others rightwards. A map 100 cells wide
    // (2200 px) with posX at 1100 px gives 50.
    timer = Game.mapRows > Game.levelWidth
        ? 100 - (posY >> 8) * 100 / (Game.mapRows * CELL)
        : (posX >> 8) * 100 / (Game.levelWidth * CELL);
    timer = timer < 0 ? 0 : timer > 100 ? 100 : timer;
  }

  /** Top-down keys: eight directions, eased so the camera can follow the speed. */
  private void steer() {
    int dx = (held(K_RIGHT) ? 1 : 0) - (held(K_LEFT) ? 1 : 0);
    int dy = (held(K_DOWN) ? 1 : 0) - (held(K_UP) ? 1 : 0);
    // 181 / 256 is about 1 / sqrt 2, so diagonals are as fast as straight moves: 0x380 (896)
    // becomes 633.
    int speed = dx != 0 && dy != 0 ? WALK * 181 >> 8 : WALK;
    if (isAttacking())
      speed = 0;
    // Halves the gap to the key speed each tick.
    stats[14] = (stats[14] + dx * speed) / 2;
    stats[15] = (stats[15] + dy * speed) / 2;
    if (dx != 0 || dy != 0)
      stats[8] = HEADINGS[(dy + 1) * 3 + dx + 1];
    if (dx != 0)
      flags = dx < 0 ? flags | 1 : flags & ~1;
    if (pressed(K_FIRE))
      attack(true);
  }

  /** Side-view keys in GROUND / AIR: sets the velocity in stats[14..15]. */
  private void input() {
    boolean onGround = state == GROUND;
    int dir = held(K_LEFT) ? -1 : held(K_RIGHT) ? 1 : 0;
    // Walking stops during a ground attack, not during an air kick.
    if (onGround && isAttacking())
      dir = 0;
    if (dir != 0)
      flags = dir < 0 ? flags | 1 : flags & ~1;
    stats[14] = dir * WALK;
    if (pressed(K_FIRE)) {
      if (target != null)
        release(true);
      else
        attack(onGround);
    }
    // Checked before jumping, so UP at a ladder climbs. On the ground it needs a fresh press; in
    // the air, holding UP catches the ladder.
    if (target == null && held(K_UP) && ladderAt(posY - 0x100) && (pressed(K_UP) || !onGround)) {
      startClimb();
      return;
    }
    if (onGround && pressed(K_UP) && !isAttacking()) {
      setState(AIR);
      stats[15] = JUMP;
    } else if (onGround && pressed(K_DOWN)) {
      if (target != null) {
        release(false);
      } else if (!pickUp()) {
        // Climbs down into a ladder just under the feet, moved 4 px into it so ladderAt(posY - 1
        // px) finds it.
        if (ladderAt(posY + 0x100)) {
          startClimb();
          posY += 0x400;
          return;
        }
        // Drops through a platform.
        stats[1] = 1;
      }
    }
    // Letting go of UP on the way up cuts the jump short.
    if (state == AIR && stats[15] < JUMP / 2 && !held(K_UP))
      stats[15] = JUMP / 2;
  }

  private void setState(int s) {
    // -1, so the increment at the start of the next update makes the first tick in the new state
    // count 0.
    if (s != state)
      stats[0] = -1;
    state = s;
  }

  private boolean ladderAt(int y) {
    return tileAt(cellOf(posX), cellOf(y)) == LADDER;
  }

  private void startClimb() {
    setState(CLIMB);
    stats[14] = stats[15] = 0;
    // Centred on the ladder's column: cell 4 gives 99 px.
    posX = (cellOf(posX) * CELL + CELL / 2) << 8;
    setAnimId(A_CLIMB);
  }

  private void climb() {
    if (held(K_LEFT | K_RIGHT) || pressed(K_FIRE)) {
      setState(AIR);
      return;
    }
    int dy = held(K_UP) ? -CLIMB_SPEED : held(K_DOWN) ? CLIMB_SPEED : 0;
    // Only solid cells stop him, so he climbs through platforms and the ladder's own top.
    boolean stopped = moveY(dy, HW, H, true);
    // Reaching solid ground on the way down ends the climb.
    if (dy > 0 && stopped) {
      setState(GROUND);
    } else if (!ladderAt(posY - 0x100)) {
      // Off the top: stand on the ladder's top cell; off the bottom: fall.
      if (dy < 0) {
        // Rounds the feet down to the next cell top. Feet at 65 px go to 66, the top of the
        // ladder's top cell.
        posY = ((posY >> 8) + CELL - 1) / CELL * CELL << 8;
        setState(GROUND);
      } else {
        setState(AIR);
      }
    }
    // The climbing animation only runs while he moves.
    if (dy == 0)
      counter2 = 0;
    // Needed here because climbing returns before the common getBounds.
    getBounds();
  }

  private boolean isAttacking() {
    return (action == A_PUNCH || action == A_PUNCH2 || action == A_KICK) && !isAnimationFinished();
  }

  private void attack(boolean onGround) {
    // A nonzero frames[11] blocks attacks.
    if (frames[11] != 0)
      return;
    // A press during a punch, after its first step, chains into the second punch. In the air the
    // attack is a kick.
    if (!isAttacking())
      setAnimId(onGround ? A_PUNCH : A_KICK);
    else if (action == A_PUNCH && frameIndex > 0)
      setAnimId(A_PUNCH2);
  }

  /** The hit lands on the tick an attack enters its second step. */
  private void strikeFront() {
    // Hits only while the second step has just begun (counter2 still 0).
    if (!isAttacking() || frameIndex != 1 || counter2 != 0)
      return;
    int reach = 40 << 8;
    // The hit box reaches 40 px ahead of him, from 40 to 8 px above the feet, and is mirrored when
    // he faces left.
    int[] box = {posX, posY - (40 << 8), posX + reach, posY - (8 << 8)};
    if ((flags & 1) != 0) {
      box[0] = posX - reach;
      box[2] = posX;
    }
    // A kick deals 18 damage, a punch 12.
    strike(box, action == A_KICK ? 18 : 12);
  }

  private void chooseAnimation() {
    int vx = stats[14];
    if (state == HURT)
      setAnimId(A_HURT);
    else if (state == GROUND || state == AIR) {
      // An attack plays out whatever he does.
      if (isAttacking())
        return;
      if (state == AIR && kind != 100)
        setAnimId(stats[15] < 0 ? A_JUMP : A_FALL);
      else if (target != null)
        setAnimId(vx != 0 ? A_CARRY_WALK : A_CARRY);
      else
        setAnimId(vx != 0 || kind == 100 && stats[15] != 0 ? A_WALK : A_STAND);
    }
  }

  // ---------------------------------------------------------------- carrying

  private boolean pickUp() {
    for (int i = 0; i < Game.mapStep; i++) {
      Entity e = Game.objects[i];
      // Only a crate lying still (state 0) that overlaps his body is taken; the first one found
      // wins.
      if (e.kind == 9 && e.frames[0] == ROLE_CRATE && e.state == 0 && (e.flags & 0x40000) == 0
          && rectsOverlap(bounds, e.bounds)) {
        target = e;
        // State 1 makes the crate follow his head (Entity.updateObject).
        e.state = 1;
        return true;
      }
    }
    return false;
  }

  /** Puts the crate down at his feet, or throws it forward. */
  private void release(boolean thrown) {
    Entity c = target;
    target = null;
    if (c == null)
      return;
    if (thrown) {
      c.state = 2;
      // Thrown 6 px a tick forward and 4 px a tick up.
      c.frames[5] = (flags & 1) != 0 ? -0x600 : 0x600;
      c.frames[6] = -0x400;
    } else {
      c.state = 0;
      c.posX = posX;
      c.posY = posY;
    }
  }

  boolean isCarrying() {
    return target != null;
  }

  // ---------------------------------------------------------------- grabs and hits

  /** A 19212 of variant 2 attacking into him grabs him (it sticks to him in direction 5). */
  private void checkGrab() {
    // No grab while frames[26] runs, after a hit or after breaking free.
    if (frames[26] > 0)
      return;
    for (int i = 0; i < Game.effectCount2; i++) {
      Monster m = Game.effects[i];
      if (m != null && m.kind == 19212 && m.frames[16] == 2 && m.state == 4 && m.direction == 4
          && m.health > 0 && rectsOverlap(bounds, m.bounds)) {
        // A carried crate is put down first.
        release(false);
        setState(GRABBED);
        target2 = m;
        // Direction 5 marks the monster as holding him; struggle and letGo check it.
        m.direction = 5;
        frames[35] = 0;
        Game.clipFlags |= 0xf00000;
        setAnimId(A_GRABBED);
        return;
      }
    }
  }

  /** Key presses fill the gauge; past 200 he breaks free (Game then hides the gauge). */
  private void struggle() {
    Entity m = target2;
    if (m == null || m.state != 4 || m.direction != 5 || m.health <= 0) {
      letGo();
      return;
    }
    if (pressed(K_FIRE | K_LEFT | K_RIGHT | K_UP | K_DOWN))
      frames[35] += 25;
    // Loses 3 health every 20 ticks while held.
    if (stats[0] % 20 == 19) {
      health -= 3;
      Game.anchorH = 5;
      if (health <= 0) {
        die();
        return;
      }
    }
    if (frames[35] > 200) {
      // No new grab for 20 ticks.
      frames[26] = 20;
      letGo();
    }
  }

  private void letGo() {
    if (target2 != null && target2.state == 4 && target2.direction == 5)
      target2.takeHit(0);
    target2 = null;
    // 201 is past the 200 limit, so the gauge counts as broken free.
    frames[35] = 201;
    if (state == GRABBED)
      setState(AIR);
  }

  /**
   * Damage from a monster, shot or hazard (type 3 contact, 4 hazard, 7 shot, 14 melee, 19 boss);
   * dirBit is the push direction (1 = towards -x). Ignored while blinking after a hit, hidden,
   * or while the script protects him (flag 0x800000).
   */
  void handleEvent(int damage, int dirBit, int type) {
    if (state >= DYING || frames[26] > 0 || (flags & 0x800000) != 0 || (flags & 0x200000) == 0)
      return;
    health -= damage;
    Game.anchorH = 15;
    // 30 ticks of blinking without further damage.
    frames[26] = 30;
    if (health <= 0) {
      die();
      return;
    }
    // Held, he takes the damage but is not knocked back.
    if (state == GRABBED)
      return;
    release(false);
    setState(HURT);
    // Knocked back 4 px a tick. A hazard throws him up at 8.25 px a tick (JUMP * 3 / 4); other
    // hits lift him at 4.
    stats[14] = dirBit != 0 ? -0x400 : 0x400;
    if (kind != 100)
      stats[15] = type == 4 ? JUMP * 3 / 4 : -0x400;
    setAnimId(A_HURT);
  }

  private void die() {
    health = 0;
    release(false);
    if (state == GRABBED)
      letGo();
    setState(DYING);
    setAnimId(A_DIE);
  }

  /** Game shows game over once the death has played out. */
  boolean isDead() {
    return state == DEAD;
  }

  /** A monster pushes him to x; false if he cannot stand there. */
  boolean tryMoveTo(int x) {
    // Only when free on the ground or in the air, and only where his body fits among solid cells.
    if (state != GROUND && state != AIR || !fits(x, posY, HW, kind == 100 ? H_TOP : H))
      return false;
    posX = x;
    getBounds();
    return true;
  }

  void collect(int item) {
    // Health gains 25 up to maxHealth, the counter stops at 99, and any other item counts as a
    // bonus.
    if (item == ITEM_HEALTH)
      health = Math.min(maxHealth, health + 25);
    else if (item == ITEM_COUNTER)
      frames[20] = Math.min(99, frames[20] + 1);
    else
      frames[44]++;
  }

  // ---------------------------------------------------------------- camera

  boolean isOnSolid() {
    return state == GROUND || state == CLIMB || kind == 100;
  }

  boolean isFalling() {
    // True when falling faster than 6 px a tick.
    return kind != 100 && state != CLIMB && state != GROUND && stats[15] > 0x600;
  }

  /** False while he rises in a jump, so the camera does not bob with it. */
  boolean stun() {
    return kind == 100 || state == GROUND || state == CLIMB || stats[15] >= 0;
  }

  // ---------------------------------------------------------------- script and drawing

  void setHidden() {
    flags &= ~0x200000;
  }

  void clearHidden() {
    flags |= 0x200000;
  }

  public void draw(Graphics g) {
    // The feet's screen position is kept for the touch zones. While frames[26] runs, bit 2 shows
    // him for two ticks and hides him for two.
    screenX = (posX >> 8) - Game.scrollX;
    screenY = (posY >> 8) - Game.scrollY + baseY;
    // Blinks while he cannot be hurt again.
    if (state >= DYING || (frames[26] & 2) == 0)
      super.draw(g);
    // Cells marked FRONT are drawn over him.
    Game.drawMapArea(g, bounds[0] >> 8, bounds[1] >> 8, bounds[2] >> 8, bounds[3] >> 8, 0);
  }

  /** The swing of an attack's hitting step, in the level's trail colours. */
  void drawEffects(Graphics g) {
    if ((flags & 0x200000) == 0 || !isAttacking() || frameIndex != 1)
      return;
    boolean left = (flags & 1) != 0;
    // The swing spans 4 to 40 px in front of him, 44 px above the feet; each colour ring is 1 px
    // larger all round.
    int x = screenX + (left ? -40 : 4);
    int y = screenY - 44;
    for (int i = 0; i < trailColors.length; i++) {
      g.setColor(trailColors[i]);
      // Angles are in degrees from three o'clock: 90 to 270 is the left half, -90 to 90 the right.
      g.drawArc(x - i, y - i, 36 + 2 * i, 36 + 2 * i, left ? 90 : -90, 180);
    }
  }
}
