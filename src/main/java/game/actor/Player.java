/*
 * Runs one player sprite. On each tick, think first lets handleAction advance frame-timed
 * sequences and then passes level.button to performAction. update turns velocity into a per-tick
 * step (dx, dy), clips that step against tiles, clamps it to the level and applies it. Movement
 * depends on the state bits: bit 1 is set on landing, bit 2 is a tile-stepped mode entered through
 * snapToTop, and bit 4 follows an attached hook unit. When neither bit 2 nor bit 4 is set, walls,
 * gravity, walking off edges and ledge grabs apply. Ammo, stock and scripted pending actions are
 * static, so every instance shares them. Damage arrives through canInteract and onHit, and the
 * death frames end in level.restart.
 */
package game.actor;

/**
 * Positions and speeds are fixed point, with 1024 units per pixel and 8-pixel tiles, so x >> 13 is
 * a tile column and 8192 is one tile. Frame codes given to setFrame carry the facing in the top
 * bit, which is why direction is ORed into every frame number; direction 0 faces positive x.
 */
public final class Player extends Sprite {
  /**
   * jumpSpeed and jumpLift are indexed by surfaceKind, which is a scanSurface result in the
   * range 0 to 5.
   */
  public static final int[] jumpSpeed = { 8192, 4096, 8192, 8192, 8192, 8192 };
  /**
   * Launch vertical speed; a more negative value means a higher jump, so kind 3 gives the
   * strongest at -17408. Kinds 2 and 3 also snap x to targetX before launch.
   */
  public static final int[] jumpLift = { -10240, -10240, -15360, -17408, -15360, -10240 };
  /**
   * Magazine size per slot. Slots 0 and 1 are weapons chosen through weaponIndex; slot 2 is the
   * thrown item spent by frames 12 and 13.
   */
  public static final int[] maxAmmo = { 10, 1, 3 };
  /**
   * Copied into stock only by the static initialiser; parseHeader leaves stock alone, so reserves
   * carry over between resets.
   */
  public static final int[] startStock = { 99, 6, 3 };
  public static int[] ammo = new int[3];
  public static int[] stock = new int[3];
  /**
   * Four scripted slots read by tickCooldowns, each laid out as {action, repeat count, idle
   * count}. An action of 0 or less marks the slot empty, and parseHeader sets every action to -1.
   */
  public static int[][] pending = new int[4][];
  /**
   * Pixel spawn offsets for the four attack poses chosen by animIndex: 0 upward, 1 and 2 forward
   * from frames 0 and 2, 3 forward and down from frame 25. computeTarget mirrors the x part for
   * the other facing.
   */
  private static final int[][] attackOffsets = {
    {-2, -56},
    {28, -26},
    {28, -16},
    {30, 11},
  };
  private static final int[][] throwOffsets = {
    {0, -32},
    {0, -24},
  };
  /**
   * Indexed [weaponIndex][animIndex] as {projectile frame, player frame after firing, player frame
   * with an empty magazine}. Example: weapon 0 firing from frame 0 spawns frame 1, moves the
   * player to frame 8, or shows frame 27 when empty; handleAction returns both 8 and 27 to frame
   * 0.
   */
  private static final int[][][] attackTiming = {
    {
      {0, 7, 29},
      {1, 8, 27},
      {1, 9, 28},
      {2, 26, 25},
    },
    {
      {3, 7, 29},
      {4, 10, 27},
      {4, 11, 28},
      {5, 26, 25},
    },
  };
  /**
   * Counts down in frames 14 to 16 when not jumping. After update sets it to 1 on walking off an
   * edge, vx survives one of those ticks and is zeroed on the second.
   */
  int recoverTimer;
  /**
   * Shared tick counter, reset on entering frames 23 and 35. Frame 23 leaves on its sixth think
   * and frame 35 on its fourth.
   */
  int frameTimer;
  /**
   * Set to 10 by parseHeader and capped at 10 by pickups. At 0 or below, think forces frame 5, and
   * handleAction then leads through frames 3 and 4 to a restart.
   */
  int health;
  int weaponIndex;
  int shotCount;
  int surfaceKind;
  /**
   * Ledge grab point stored by scanSurface. -1 in both targetX and targetY means no target, which
   * checkCornerGrab and the mid-air boost test for.
   */
  int targetX;
  int targetY;
  /**
   * Set once checkCornerGrab has steered this tick's step onto the target. The next handleAction
   * in frames 14 to 16 consumes it and switches to frame 17.
   */
  boolean snapPending;
  /**
   * Restored on landing. Grabs, kind 5 scans, the mid-air boost and damage clear it. While set,
   * frames 14 to 16 keep jumpSpeed instead of 5120, and checkCornerGrab runs.
   */
  boolean jumpReady;
  /**
   * Set by tryAttack(true) and cleared after input handling in every playState 0 or 5 think, so a
   * queued press lasts only until that point.
   */
  boolean attackQueued;
  /**
   * Set when the upward probe in bit-2 mode meets a solid tile. The end of frame 22 then lifts the
   * player out of that mode instead of lowering them.
   */
  boolean hanging;
  boolean jumping;
  /**
   * roundWon blocks input and selects frame 33 in playState 6. locked makes action 16, and the
   * fall-through from action 32, do nothing.
   */
  boolean roundWon;
  boolean locked;
  boolean hurt;
  int hurtTimer;
  private boolean animEnded;
  public boolean flagHeld;
  public boolean inCombat;
  public boolean dead;
  /**
   * Unit created by startHook. update drops it, and clears bit 4, once it reports inactive.
   */
  PatrolUnit hook;

  static {
    pending[0] = new int[3];
    pending[1] = new int[3];
    pending[2] = new int[3];
    pending[3] = new int[3];
    stock[0] = startStock[0];
    stock[1] = startStock[1];
    stock[2] = startStock[2];
  }

  public Player(int type, SpriteSet sprites) {
    super(type, sprites);
    this.collisionMask = 2;
  }

  @Override
  public final boolean parseHeader(byte[] header) {
    super.parseHeader(header);
    this.resetFlags();
    this.flagHeld = false;
    this.roundWon = false;
    this.locked = false;
    this.attackQueued = false;
    this.inCombat = false;
    this.dead = false;
    this.weaponIndex = 0;
    ammo[0] = maxAmmo[0];
    ammo[1] = maxAmmo[1];
    ammo[2] = maxAmmo[2];
    pending[0][0] = -1;
    pending[1][0] = -1;
    pending[2][0] = -1;
    pending[3][0] = -1;
    this.health = 10;
    if (this.hook != null) {
      this.hook.active = false;
      this.hook = null;
    }
    if (header[7] > 0) {
      this.startHook();
    } else {
      this.hook = null;
      this.state = 1;
    }
    return true;
  }

  /**
   * Spawns unit type 18 through the controller and casts it to PatrolUnit, so that spawn must
   * return one. The hook is signalled once, given frame 0 with the player's facing and set not to
   * loop; the player shows frame 25 and enters state 4, where update skips every tile probe.
   */
  public final void startHook() {
    this.hook = (PatrolUnit) this.level.controller.spawnUnit(18, -1);
    this.hook.onSignal(0);
    this.hook.setFrame(0 | this.direction);
    this.hook.looping = false;
    this.setFrame(0x19 | this.direction);
    this.state = 4;
  }

  @Override
  public final void update() {
    this.advanceFrame();
    this.dx = this.vx;
    this.dy = this.vy;
    this.vx += this.ax;
    if (this.ax > 0 && this.vx > this.maxVx) {
      this.vx = this.maxVx;
    }
    if (this.ax < 0 && this.vx < -this.maxVx) {
      this.vx = -this.maxVx;
    }
    this.vy += this.ay;
    if (this.ay > 0 && this.vy > this.maxVy) {
      this.vy = this.maxVy;
    }
    if (this.ay < 0 && this.vy < -this.maxVy) {
      this.vy = -this.maxVy;
    }
    if ((this.state & 2) != 0) {
      // Bit-2 mode probes only the column under x. Moving up tests 30 px above the new y; a solid
      // tile there stops y at that tile's bottom edge and starts frame 22 with hanging set.
      int tileX = this.x >> 13;
      if (this.vy < 0) {
        int row = (this.y + this.dy >> 10) - 30 >> 3;
        if ((this.tileAt(tileX, row) & 3) != 0) {
          this.dy = (row << 13) + 8192 - this.y;
          this.setFrame(0x16 | this.direction);
          this.hanging = true;
        }
      } else if (this.vy > 0) {
        // Moving down tests 4 px below the new y. Once that tile lacks bit 4, the mode ends with y
        // on the tile's top and the button cleared.
        int row = (this.y + this.dy >> 10) + 4 >> 3;
        if ((this.tileAt(tileX, row) & 4) == 0) {
          this.dy = (row << 13) - this.y;
          this.state &= ~2;
          this.level.button = 0;
        }
      }
      // In bit-2 mode vy is a one-frame step, not a velocity. Clearing it means movement happens
      // only on frames where input sets vy again.
      this.vy = 0;
    } else if ((this.state & 4) != 0) {
      // In autoPlay outside combat, the hooked player is held in the upper half of the view: the
      // box top stays at or below cameraY, and the box bottom stays no lower than cameraY plus
      // half of viewHeight.
      if (this.level.controller.autoPlay && !this.inCombat) {
        int top = this.y + (this.boxTop << 10) + this.dy;
        int bottom = this.y + (this.boxBottom << 10) + this.dy;
        if (top < this.level.cameraY) {
          this.dy = this.level.cameraY - (this.y + (this.boxTop << 10));
        } else if (bottom > this.level.cameraY + (this.level.viewHeight >> 1)) {
          this.dy = this.level.cameraY + (this.level.viewHeight >> 1) - (this.y + (this.boxBottom << 10));
        }
      }
    } else {
      if (collideRightWall() && this.frameIndex == 25) {
        this.setFrame(0x10 | this.direction);
      }
      if (collideLeftWall() && this.frameIndex == 25) {
        this.setFrame(0x10 | this.direction);
      }
      // Landing resets the jump flags on every tick that finds ground. Only the first such tick
      // sets state 1; outside frames 5, 6 and 25 it also stops vx and shows frame 16, which
      // handleAction turns into frame 0.
      if (landIfFalling()) {
        this.resetFlags();
        if ((this.state & 1) == 0) {
          this.state = 1;
          if (this.frameIndex != 5 && this.frameIndex != 6 && this.frameIndex != 25) {
            this.vx = 0;
            this.setFrame(0x10 | this.direction);
          }
        }
      } else if (!this.collideCeiling()) {
        // With no ground and no ceiling, a grounded player has walked off an edge. The step
        // becomes a fixed hop of 10 px forward and 6 px down, with vy 10240. Frames 18 to 21
        // reaching this point outside bit-2 mode instead fall at vy 12288 in frame 16.
        if ((this.state & 1) != 0) {
          this.recoverTimer = 1;
          this.dx = this.direction == 0 ? 10240 : -10240;
          this.dy = 6144;
          this.vy = 10240;
          this.state &= ~1;
          this.jumping = false;
          if (this.frameIndex != 5 && this.frameIndex != 6) {
            this.setFrame(0x10 | this.direction);
          }
        } else if (this.frameIndex == 18 || this.frameIndex == 19 || this.frameIndex == 20 || this.frameIndex == 21) {
          this.vy = 12288;
          this.jumping = false;
          this.setFrame(0x10 | this.direction);
        }
        this.ay = 4096;
        checkCornerGrab();
      }
    }
    // In playState 0 and 5 the step keeps the box 4 px inside the level. Example: levelLeft 0, x
    // at 12 px, boxLeft -6 and dx of -10 px would put the edge at -4 px, so dx becomes 4096 - 6144
    // = -2048 and the edge stops at 4 px.
    if (this.level.controller.playState == 0 || this.level.controller.playState == 5) {
      int minX = this.x + (this.boxLeft << 10) + this.dx;
      int maxX = this.x + (this.boxRight << 10) + this.dx;
      int leftLimit = this.level.levelLeft + 4096;
      int rightLimit = this.level.levelLeft + this.level.levelWidth - 4096;
      if (minX < leftLimit) {
        this.dx = leftLimit - (this.x + (this.boxLeft << 10));
      } else if (maxX > rightLimit) {
        this.dx = rightLimit - (this.x + (this.boxRight << 10));
      }
    }
    this.x += this.dx;
    this.y += this.dy;
    // Signalled after the move. Once the hook is inactive, bit 4 is dropped and the next tick runs
    // normal physics.
    if (this.hook != null) {
      this.hook.onSignal(0);
      if (!this.hook.active) {
        this.state &= ~4;
        this.hook = null;
      }
    }
  }

  /**
   * Sends signal 1 to the hook, so the hook must be non-null, as after startHook.
   */
  public final void releaseHook() {
    this.hook.onSignal(1);
  }

  public final boolean isAnimEnded() {
    return this.animEnded;
  }

  @Override
  public final void think() {
    this.handleAction();
    switch (this.level.controller.playState) {
      case 0:
      case 5:
        if (this.acceptsInput()) {
          this.performAction(this.level.button);
        }
        if (this.attackQueued) {
          this.attackQueued = false;
        }
        break;
      case 6:
        // In playState 6 a hooked player holds frame 25. A grounded player shows frame 33 after a
        // won round, or frame 0 otherwise. An airborne player keeps moving until it lands.
        if ((this.state & 4) != 0) {
          this.vx = 0;
          this.vy = 0;
          this.animEnded = true;
          this.setFrame(0x19 | this.direction);
          break;
        }
        if ((this.state & 1) != 0) {
          this.vx = 0;
          this.animEnded = true;
          if (this.roundWon) {
            this.setFrame(0x21 | this.direction);
            break;
          }
          this.setFrame(0 | this.direction);
        }
        break;
      default:
        break;
    }
    if (this.level.controller.playState != 6) {
      this.animEnded = false;
    }
    // Outside autoPlay, a player with no health in any frame other than 3 to 6 is forced into
    // frame 5.
    if (this.health <= 0 && this.frameIndex != 5 && this.frameIndex != 6
        && this.frameIndex != 3 && this.frameIndex != 4
        && !this.level.controller.autoPlay) {
      this.setFrame(5 | this.direction);
    }
  }

  private final void handleAction() {
    int sign = this.direction == 0 ? 1 : -1;
    switch (this.frameIndex) {
      // The end of frame 3 leads to frame 4, and the end of frame 4 restarts the level.
      case 3:
        if (this.isFrameEnded()) {
          this.setFrame(4 | this.direction);
          return;
        }
        break;
      case 4:
        if (this.isFrameEnded()) {
          this.level.restart(false);
        }
        break;
      // Frames 5 and 6 wait until the player is grounded and the animation has ended, then go to
      // frame 3 if health is gone, or back to frame 0.
      case 5:
      case 6:
        if ((this.state & 1) != 0 && this.isFrameEnded()) {
          if (this.health <= 0) {
            this.setFrame(3 | this.direction);
            return;
          }
          this.setFrame(0 | this.direction);
          return;
        }
        break;
      case 7:
        if (this.isFrameEnded()) {
          this.setFrame(0x20 | this.direction);
          return;
        }
        break;
      // Frame 24 hits after its third tick and falls through to share the return-to-frame-0 rule.
      case 24:
        if (this.frameTick > 3) {
          this.checkHits();
        }
      case 8:
      case 10:
      case 27:
      case 29:
      case 30:
      case 32:
        if (this.isFrameEnded()) {
          this.setFrame(0 | this.direction);
          return;
        }
        break;
      // These frames return to frame 2, the stance they were started from in performAction.
      case 9:
      case 11:
      case 28:
      case 31:
        if (this.isFrameEnded()) {
          this.setFrame(2 | this.direction);
          return;
        }
        break;
      case 12:
      case 13:
        if (this.isFrameEnded()) {
          if (this.frameIndex == 13) {
            this.setFrame(2 | this.direction);
            return;
          }
          this.setFrame(0 | this.direction);
          return;
        }
        // The throw spawns on tick 2, with the frame choosing the throwOffsets row. ammo[2] is
        // spent only when spawn returns a sprite, which gets one tile per tick forward, an upward
        // start and gravity of 1128.
        if (this.frameTick == 2) {
          int side = this.frameIndex == 12 ? 0 : 1;
          Sprite shot;
          if ((shot = Projectile.spawn(10, 6 | this.direction, this.computeTarget(throwOffsets, side, 0), this.computeTarget(throwOffsets, side, 1), 26, null)) != null) {
            ammo[2]--;
            if (this.direction == 0) {
              shot.vx = 8192;
            } else {
              shot.vx = -8192;
            }
            shot.vy = -6656;
            shot.ay = 1128;
            shot.maxVy = 15360;
            return;
          }
        }
        break;
      // A pending grab switches to frame 17 first. Otherwise vx is reapplied each tick. Frame 14
      // becomes 15 once vy is no longer negative, and 15 becomes 16 once vy exceeds 3120.
      case 14:
      case 15:
      case 16:
        if (this.snapPending) {
          this.snapPending = false;
          this.jumpReady = false;
          this.setFrame(0x11 | this.direction);
          return;
        }
        if (this.jumping) {
          this.vx = (this.jumpReady ? jumpSpeed[this.surfaceKind] : 5120) * sign;
        } else if (--this.recoverTimer < 0) {
          this.vx = 0;
        }
        if ((this.state & 1) != 0) {
          this.vx = 0;
          this.setFrame(0 | this.direction);
          return;
        }
        if (this.frameIndex == 15 && this.vy > 3120) {
          this.setFrame(0x10 | this.direction);
          return;
        }
        if (this.frameIndex == 14 && this.vy >= 0) {
          this.setFrame(0xf | this.direction);
          return;
        }
        break;
      // Frame 17 lasts one think. Kinds 2 and 3 arrive straight from the launch and keep its
      // speed. Other kinds arrive through a grab and are lifted 12 px with vy -15360 before frame
      // 35.
      case 17:
        if (this.surfaceKind < 2 || this.surfaceKind > 3) {
          this.y -= 12288;
          this.vy = -15360;
        }
        this.frameTimer = 0;
        this.setFrame(0x23 | this.direction);
        return;
      // Frame 22 moves the player into or out of bit-2 mode. With hanging set, its end lifts the
      // player 8 px and clears bit 2. Without it, as when entered from action 8, the player is
      // lowered 24 px more into frame 18.
      case 22:
        if (this.isFrameEnded()) {
          if (this.hanging) {
            this.y -= 8192;
            this.state &= ~2;
            this.setFrame(0 | this.direction);
            this.level.button = 0;
            return;
          }
          this.y += 24576;
          this.setFrame(0x12 | this.direction);
          return;
        }
        break;
      // After six thinks the player stops and shows frame 0 if the rows above the head are clear,
      // or frame 2 if they are not.
      case 23:
        if (this.frameTimer++ > 4) {
          if (this.isOverGap()) {
            this.setFrame(0 | this.direction);
          } else {
            this.setFrame(2 | this.direction);
          }
          this.vx = 0;
          return;
        }
        break;
      // Landing in frame 25 starts frame 23 at 8 px per tick. Unless hooked, the player keeps that
      // forward speed while airborne.
      case 25:
        if ((this.state & 1) != 0) {
          this.frameTimer = 0;
          this.vx = 8192 * sign;
          this.setFrame(0x17 | this.direction);
          return;
        }
        if ((this.state & 4) == 0) {
          this.vx = 8192 * sign;
          return;
        }
        break;
      // Frame 26 is the pose after firing from frame 25 (attackTiming pose 3) and returns to frame
      // 25 when it ends.
      case 26:
        if ((this.state & 4) == 0) {
          this.vx = 8192 * sign;
        }
        if (this.isFrameEnded()) {
          this.setFrame(0x19 | this.direction);
          return;
        }
        break;
      case 35:
        if (this.frameTimer++ > 2) {
          this.setFrame(0x10 | this.direction);
        }
        this.vx = (this.jumpReady ? 8192 : 5120) * sign;
        return;
      default:
        break;
    }
  }

  /**
   * Runs one scripted step from the first non-empty slot and returns -1, or returns the slot's
   * index when the slot finishes. Example {2, 3, 1}: three calls perform action 2, the fourth
   * performs action 0, and the fifth empties the slot and returns its index.
   */
  public final int tickCooldowns() {
    int i = 0;
    while (i < pending.length) {
      if (pending[i][0] <= 0) {
        i++;
        continue;
      }
      if (pending[i][1]-- > 0) {
        this.performAction(pending[i][0]);
      } else {
        if (--pending[i][2] < 0) {
          pending[i][0] = 0;
          return i;
        }
        this.performAction(0);
      }
      break;
    }
    return -1;
  }

  private final void performAction(int action) {
    // Counts every call, action 0 included. autoPlay firing uses the count.
    this.shotCount++;
    int sign = this.direction == 0 ? 1 : -1;
    switch (action) {
      // Action 1 moves toward negative x, and action 2 mirrors it. On the ground from frame 0 or
      // 2, a press against the facing only turns. With the facing, it starts frame 1 at 8 px per
      // tick; from frame 2 this needs clear headroom. In frame 1, a press against the facing stops
      // and turns.
      case 1:
        if ((this.state & 1) != 0) {
          if (this.frameIndex != 0 && this.frameIndex != 2) {
            if (this.frameIndex == 1) {
              if (this.direction == 0) {
                this.vx = 0;
                this.setFrame(Integer.MIN_VALUE);
                return;
              }
              if (this.vx == 0) {
                this.vx = -8192;
                return;
              }
            }
            break;
          }
          if (this.direction != 0) {
            if (this.frameIndex == 2 && !this.isOverGap()) {
              break;
            }
            this.vx = -8192;
            this.setFrame(-2147483647);
            return;
          }
          this.setFrame(this.frameIndex | 0x80000000);
          return;
        }
        // A hooked player steps 10 px sideways with vertical motion cancelled. In bit-2 mode a
        // press against the facing only turns. With the facing and no wall, the player drops off
        // one tile sideways and down into frame 16.
        if ((this.state & 4) != 0) {
          this.vx = -10240;
          this.vy = 0;
          return;
        }
        if ((this.state & 2) != 0) {
          if (this.direction == 0) {
            this.setFrame(this.frameIndex | 0x80000000);
            this.level.button = 0;
            return;
          }
          if (!this.collideLeftWall()) {
            this.jumping = false;
            this.state &= ~2;
            this.x -= 8192;
            this.y += 8192;
            this.vx = -8192;
            this.vy = 12288;
            this.ay = 4096;
            this.setFrame(-2147483632);
            return;
          }
        }
        break;
      case 2:
        if ((this.state & 1) != 0) {
          if (this.frameIndex != 0 && this.frameIndex != 2) {
            if (this.frameIndex == 1) {
              if (this.direction != 0) {
                this.vx = 0;
                this.setFrame(0);
                return;
              }
              if (this.vx == 0) {
                this.vx = 8192;
                return;
              }
            }
            break;
          }
          if (this.direction == 0) {
            if (this.frameIndex == 2 && !this.isOverGap()) {
              break;
            }
            this.vx = 8192;
            this.setFrame(1);
            return;
          }
          this.setFrame(this.frameIndex);
          return;
        }
        if ((this.state & 4) != 0) {
          this.vx = 10240;
          this.vy = 0;
          return;
        }
        if ((this.state & 2) != 0) {
          if (this.direction != 0) {
            this.setFrame(this.frameIndex);
            this.level.button = 0;
            return;
          }
          if (!this.collideRightWall()) {
            this.jumping = false;
            this.state &= ~2;
            this.x += 8192;
            this.y += 8192;
            this.vx = 8192;
            this.vy = 12288;
            this.ay = 4096;
            this.setFrame(16);
            return;
          }
        }
        break;
      // Action 8 on the ground: from frame 2 it starts frame 23. Over a tile equal to 4 at 10 px
      // below y, it enters bit-2 mode 24 px lower through frame 22. Otherwise it shows frame 2.
      case 8:
        if ((this.state & 1) != 0) {
          if (this.frameIndex == 2) {
            this.frameTimer = 0;
            this.vx = 8192 * sign;
            this.setFrame(0x17 | this.direction);
            return;
          }
          if (this.snapToTop(1)) {
            this.state = 2;
            this.ay = 0;
            this.y += 24576;
            this.hanging = false;
            this.setFrame(0x16 | this.direction);
            return;
          }
          this.vx = 0;
          this.setFrame(2 | this.direction);
          this.level.button = 0;
          return;
        }
        if ((this.state & 2) != 0) {
          this.vy = 4096;
          // In bit-2 mode each press steps 4 px and moves one frame through 18 to 21. Going down
          // counts backwards, e.g. 21 to 20 and 18 wrapping to 21. Action 32 counts upward, with
          // 21 wrapping to 18.
          this.setFrame(21 - (21 - this.frameIndex + 1) % 4 | this.direction);
          return;
        }
        if ((this.state & 4) != 0) {
          this.vy = 6144;
          return;
        }
        break;
      // When no queued attack, climb or frame-2 case applies, action 32 falls through to the
      // firing code below, where holding 32 on the ground selects the upward pose.
      case 32:
        if ((this.state & 4) != 0) {
          this.vy = -6144;
          return;
        }
        if ((this.state & 2) != 0) {
          this.vy = -4096;
          this.setFrame(18 + (this.frameIndex - 18 + 1) % 4 | this.direction);
          return;
        }
        if (this.frameIndex == 2) {
          if (this.isOverGap()) {
            this.setFrame(0 | this.direction);
          }
          return;
        }
        if (this.tryAttack(false)) {
          return;
        }
        if (this.snapToTop(0)) {
          this.state = 2;
          this.vy = -8192;
          this.ay = 0;
          this.setFrame(0x12 | this.direction);
          return;
        }
      case 16:
        if (this.locked) {
          return;
        }
        // animIndex picks the attackOffsets row and the attackTiming pose: 0 for grounded with
        // button 32, 1 from frame 0, 2 from frame 2, 3 from frame 25. Any other frame ignores the
        // attack.
        int animIndex;
        if (this.level.button == 32 && (this.state & 1) != 0) {
          this.vx = 0;
          animIndex = 0;
        } else if (this.frameIndex == 0) {
          this.vx = 0;
          animIndex = 1;
        } else if (this.frameIndex == 2) {
          this.vx = 0;
          animIndex = 2;
        } else {
          if (this.frameIndex != 25) {
            return;
          }
          animIndex = 3;
        }
        int attackFlags;
        // autoPlay fires at most once every five calls, because shotCount counts every call and is
        // zeroed on each shot. It uses weapon 0 and one fixed frame code regardless of facing or
        // ammo.
        if (this.level.controller.autoPlay) {
          if (this.shotCount < 5) {
            return;
          }
          this.weaponIndex = 0;
          attackFlags = -2147483637;
          this.shotCount = 0;
        } else {
          // An empty magazine spawns nothing and shows the third attackTiming column instead.
          if (ammo[this.weaponIndex] <= 0) {
            this.setFrame(attackTiming[this.weaponIndex][animIndex][2] | this.direction);
            return;
          }
          attackFlags = attackTiming[this.weaponIndex][animIndex][0] | this.direction;
        }
        Projectile spawned;
        // Unless blocked, poses 1 and 2 shoot forward at 12 px per tick, pose 0 straight up and
        // pose 3 forward and down. autoPlay overwrites this with a slow tracking shot; ammo is
        // spent only outside autoPlay.
        if ((spawned = Projectile.spawn(10, attackFlags, this.computeTarget(attackOffsets, animIndex, 0), this.computeTarget(attackOffsets, animIndex, 1), 26, null)) != null) {
          if (!spawned.blocked) {
            switch (animIndex) {
              case 0:
                spawned.vy = -12288;
                break;
              case 1:
              case 2:
                spawned.vx = 12288 * sign;
                break;
              case 3:
                spawned.vx = 12288 * sign;
                spawned.vy = 12288;
                break;
              default:
                break;
            }
          }
          this.setFrame(attackTiming[this.weaponIndex][animIndex][1] | this.direction);
          if (this.level.controller.autoPlay) {
            spawned.vx = 4096;
            spawned.vy = 6144;
            spawned.ay = 2048;
            spawned.tracking = true;
          } else {
            ammo[this.weaponIndex]--;
          }
          this.level.button = 0;
          return;
        }
        break;
      // Actions 64 and 128 jump toward negative and positive x, and a press against the facing
      // only turns. Kinds 2 and 3 snap x to the ledge target and use frame 17. Other kinds rise 5
      // px into frame 14, and kind 5 also gives up later grabs and the boost.
      case 64:
      case 128:
        if ((this.state & 1) != 0) {
          if (this.frameIndex == 2) {
            if (this.isOverGap()) {
              this.setFrame(0 | this.direction);
              return;
            }
            break;
          }
          if (this.direction == 0 && this.level.button == 64) {
            this.setFrame(this.frameIndex | 0x80000000);
            return;
          }
          if (this.direction != 0 && this.level.button == 128) {
            this.setFrame(this.frameIndex);
            return;
          }
          this.surfaceKind = this.scanSurface();
          if (this.surfaceKind != 2 && this.surfaceKind != 3) {
            if (this.surfaceKind == 5) {
              this.jumpReady = false;
            }
            this.y -= 5120;
            this.setFrame(0xe | this.direction);
          } else {
            this.jumpReady = false;
            this.x = this.targetX;
            this.setFrame(0x11 | this.direction);
          }
          this.vx = jumpSpeed[this.surfaceKind] * sign;
          this.vy = jumpLift[this.surfaceKind];
          this.jumping = true;
          this.ay = 4096;
          this.level.button = 0;
          this.state &= ~1;
          return;
        }
        // In the air, pressing again in frame 14 or 15 with jumpReady and no ledge target gives a
        // one-time boost: 20 px up, vy -5120 and frame 25.
        if ((this.state & 4) != 0) {
          this.vy = -6144;
          return;
        }
        if (this.frameIndex != 14 && this.frameIndex != 15 || !this.jumpReady || this.targetX >= 0 || this.targetY >= 0) {
          break;
        }
        this.y -= 20480;
        this.vy = -5120;
        this.jumpReady = false;
        this.setFrame(0x19 | this.direction);
        return;
      case 1024:
        if ((this.state & 1) != 0 && ammo[2] > 0) {
          if (this.frameIndex == 0) {
            this.setFrame(0xc | this.direction);
            return;
          }
          if (this.frameIndex == 2) {
            this.setFrame(0xd | this.direction);
            return;
          }
        }
        break;
      case 2048:
        // Reloading works only from frames 0 and 2, and only when replenish actually moved ammo.
        // Frames 30 and 31 then return to the same stance.
        if ((this.state & 1) != 0) {
          if ((this.frameIndex == 0 || this.frameIndex == 2) && this.replenish()) {
            if (this.frameIndex == 0) {
              this.setFrame(0x1e | this.direction);
            } else {
              this.setFrame(0x1f | this.direction);
            }
            this.vx = 0;
            return;
          }
          break;
        }
        break;
      // Alternates weaponIndex between 0 and 1. It switches only when the other weapon has ammo or
      // stock, then reloads that weapon. The button is cleared even when nothing changed.
      case 4096:
        if ((this.state & 1) != 0 && (this.frameIndex == 0 || this.frameIndex == 2)) {
          int other = (this.weaponIndex + 1) % 2;
          if (ammo[other] + stock[other] > 0) {
            this.weaponIndex = other;
            this.replenish();
            this.setFrame((this.frameIndex == 0 ? 30 : 31) | this.direction);
          }
        }
        this.level.button = 0;
        return;
      // Any other value, including the 0 sent by scripted idle steps, stops frame 1 in frame 0 and
      // halts a hooked player.
      default:
        if (this.frameIndex == 1) {
          this.vx = 0;
          this.setFrame(0 | this.direction);
          return;
        }
        if ((this.state & 4) != 0) {
          this.vx = 0;
          this.vy = 0;
        }
        break;
    }
  }

  /**
   * Returns true only when the magazine was below maxAmmo and stock remained. Weapon 0's stock is
   * not charged while it covers the need. Example: weapon 1 with ammo 0, maxAmmo 1 and stock 6
   * needs 1, so stock becomes 5 and ammo 1. When stock is short, all of it is moved.
   */
  private final boolean replenish() {
    if (ammo[this.weaponIndex] < maxAmmo[this.weaponIndex] && stock[this.weaponIndex] > 0) {
      int need = maxAmmo[this.weaponIndex] - ammo[this.weaponIndex];
      if (stock[this.weaponIndex] >= need) {
        if (this.weaponIndex != 0) {
          stock[this.weaponIndex] -= need;
        }
        ammo[this.weaponIndex] += need;
      } else {
        ammo[this.weaponIndex] += stock[this.weaponIndex];
        stock[this.weaponIndex] = 0;
      }
      return true;
    }
    return false;
  }

  @Override
  protected final boolean canInteract(Sprite other) {
    if (other.hasFlag(1) && this.frameIndex != 23 && this.isNewEncounter(other)) {
      switch (other.type) {
        case 1:
        case 3:
          if (other.frameIndex == 7) {
            this.dx = 0;
            if (other.direction == 0) {
              if (!this.collideRightWall()) {
                this.x += 8192;
              }
            } else if (!this.collideLeftWall()) {
              this.x -= 8192;
            }
            this.applyDamage(other.getDamage(), other.direction);
          }
          break;
        case 4:
          this.applyDamage(3, other.direction);
          break;
        case 9:
        case 10:
        case 12:
          this.applyDamage(other.getDamage(), other.direction);
          return true;
        default:
          break;
      }
      return false;
    }
    return false;
  }

  @Override
  protected final void onHit(Sprite other) {
    switch (other.type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        // Contact during frame 23 on the ground switches to frame 24, the frame that getDamage gives
        // damage 10.
        if (this.frameIndex == 23 && (this.state & 1) != 0 && this.isOverGap()) {
          this.vx = 0;
          this.setFrame(0x18 | this.direction);
          return;
        }
        break;
      case 11:
      case 13:
        // For types 11 and 13 facing the player's way, the player is placed against the other's
        // box edge. Example: other at 100 px with boxLeft -8 gives an edge of 92 px, so a player
        // with boxRight 6 ends at 86 px.
        int edge;
        if (other.direction == 0) {
          edge = other.x + (other.boxLeft << 10);
        } else {
          edge = other.x + (other.boxRight << 10);
        }
        if (this.direction == other.direction) {
          if (this.direction == 0) {
            this.x = edge - (this.boxRight << 10);
            return;
          }
          this.x = edge - (this.boxLeft << 10);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Damage counts only while alive, with a positive amount, in playState 0 or 5. On the ground
   * with clear headroom, frame 6 shows when hitDir equals the facing, else frame 5; under a low
   * ceiling only a fatal hit shows frame 3. A hooked player that dies sets dead and switches
   * controller mode, returning before the jump flags reset.
   */
  private final void applyDamage(int amount, int hitDir) {
    if (this.health > 0 && amount > 0) {
      if (this.level.controller.playState != 0 && this.level.controller.playState != 5) {
        return;
      }
      this.health -= amount;
      this.vx = 0;
      if ((this.state & 1) != 0) {
        if (this.isOverGap()) {
          if (hitDir == this.direction) {
            this.setFrame(6 | this.direction);
          } else {
            this.setFrame(5 | this.direction);
          }
        } else if (this.health <= 0) {
          this.setFrame(3 | this.direction);
        }
      } else if ((this.state & 2) != 0) {
        this.state &= ~2;
        this.setFrame(5 | this.direction);
      } else {
        if ((this.state & 4) != 0) {
          this.vy = 0;
          if (this.health <= 0) {
            this.dead = true;
            GameScreen.frameFlags[1] = 2;
            this.level.controller.setMode(1);
          }
          return;
        }
        this.vy = 6144;
        this.ay = 4096;
        this.setFrame(5 | this.direction);
      }
      this.jumpReady = false;
      this.snapPending = false;
      this.jumping = false;
      this.targetX = -1;
      this.targetY = -1;
      return;
    }
  }

  // Scans the tiles ahead for an obstacle; returns the jump kind and, for a climbable ledge,
  // stores the grab point in targetX/targetY.
  private final int scanSurface() {
    int startCol;
    int endCol;
    int step;
    if (this.direction == 0) {
      startCol = this.boxRight;
      endCol = this.boxRight + 10;
      step = 1;
    } else {
      startCol = this.boxLeft;
      endCol = this.boxLeft - 10;
      step = -1;
    }
    // Columns run from the box edge now to 10 px past it after dx. Rows cover eight tiles ending 2
    // px above y + dy, so offset 0 is the highest row. The first solid tile, nearest column and
    // top row first, decides the result.
    int colA = (this.x >> 10) + startCol >> 3;
    int colB = (this.x + this.dx >> 10) + endCol >> 3;
    int rowBottom;
    int rowTop = (rowBottom = (this.y + this.dy >> 10) - 2 >> 3) - 7;
    for (int col = colA; col != colB + step; col += step) {
      for (int row = rowTop; row <= rowBottom; row++) {
        if ((this.tileAt(col, row) & 3) != 0) {
          int offset;
          switch (offset = row - rowTop) {
            case 0:
              return 5;
            case 1:
            case 2:
              if ((this.state & 1) == 0) {
                return 5;
              }
              break;
            case 3:
            case 4:
              break;
            case 5:
            case 6:
              return 1;
            default:
              continue;
          }
          // A solid tile with empty tiles behind and above it is a ledge. The target sits 10 px
          // back from its face and 40 px below its row top: with positive facing, col 20 and row
          // 10 give 150 px and 120 px. Offsets 1 and 2 return 4, offset 3 returns 3 and offset 4
          // returns 2.
          int behind = this.tileAt(col - step, row);
          int above = this.tileAt(col, row - 1);
          if (behind == 0 && above == 0) {
            if (step > 0) {
              this.targetX = col << 13;
            } else {
              this.targetX = (col << 3) + 8 << 10;
            }
            this.targetX += this.direction == 0 ? -10240 : 10240;
            this.targetY = (row << 13) + 40960;
            if (offset < 3) {
              return 4;
            }
            if (offset < 4) {
              return 3;
            }
            return 2;
          }
          return 4;
        }
      }
    }
    return 0;
  }

  /**
   * Runs only while jumping with jumpReady. A tile equal to 4 at the box top starts bit-2 mode at
   * once. Otherwise, when y is within this tick's dy of targetY and isWallAhead is false, the step
   * lands exactly on the target. When only x is within reach, horizontal motion stops so the ledge
   * column is not overshot.
   */
  private final void checkCornerGrab() {
    if (this.jumpReady && this.jumping) {
      if (this.snapToTop(0)) {
        this.vy = 0;
        this.ay = 0;
        this.state = 2;
        this.setFrame(0x12 | this.direction);
        return;
      }
      if (this.targetX < 0 && this.targetY < 0) {
        this.scanSurface();
      }
      if (this.targetX >= 0 && this.targetY >= 0) {
        if (Math.abs(this.y - this.targetY) <= Math.abs(this.dy)) {
          if (!this.isWallAhead()) {
            this.dx = this.targetX - this.x;
            this.dy = this.targetY - this.y;
            this.vx = 0;
            this.vy = 0;
            this.snapPending = true;
            return;
          }
        } else if (Math.abs(this.x - this.targetX) <= Math.abs(this.dx)) {
          this.vx = 0;
          this.dx = 0;
        }
      }
      return;
    }
  }

  /**
   * Probes the column at x + dx, at the box top (mode 0) or 10 px below y (mode 1), for a tile
   * equal to 4. It then walks left past that run. Example: a run in columns 5 and 6 stops at
   * column 4, so x becomes 48 px, the border between 5 and 6.
   */
  private final boolean snapToTop(int mode) {
    int reach = mode == 0 ? this.boxTop : 10;
    int tileX = this.x + this.dx >> 13;
    int tileY = (this.y >> 10) + reach >> 3;
    if (this.tileAt(tileX, tileY) == 4) {
      do {
        tileX--;
      } while (this.tileAt(tileX, tileY) == 4);
      this.x = (tileX << 3) + 16 << 10;
      this.vx = 0;
      this.dx = 0;
      return true;
    }
    return false;
  }

  /**
   * Applies only to upward or zero steps. On the first solid head row it zeroes vy and leaves the
   * box top 1 px below that tile; with no hit, gravity of 4096 is restored.
   */
  public final boolean collideCeiling() {
    if (this.dy > 0) {
      return false;
    }
    int row = (this.y >> 10) + this.boxTop >> 3;
    int endRow = (this.y + this.dy >> 10) + this.boxTop >> 3;
    int col = this.x + this.dx >> 13;
    for (int row2 = row; row2 >= endRow; row2--) {
      if ((this.tileAt(col, row2) & 3) != 0) {
        this.vy = 0;
        this.dy = ((row2 << 3) + 9 << 10) - (this.y + (this.boxTop << 10));
        return true;
      }
    }
    this.ay = 4096;
    return false;
  }

  /**
   * Applies only to zero or downward steps. A row counts as ground only if the tiles at the centre
   * and 3 px to each side are all solid, so a player overhanging an edge keeps falling. On ground
   * the box bottom is placed on the row top.
   */
  public final boolean landIfFalling() {
    if (this.dy < 0) {
      return false;
    }
    int startRow = (this.y >> 10) + this.boxBottom >> 3;
    int endRow = (this.y + this.dy >> 10) + this.boxBottom >> 3;
    for (int row = startRow; row <= endRow; row++) {
      int leftCol = (this.x + this.dx >> 10) - 3 >> 3;
      int midCol = this.x + this.dx >> 10 >> 3;
      int rightCol = (this.x + this.dx >> 10) + 3 >> 3;
      if ((this.tileAt(midCol, row) & 3) != 0) {
        int leftTile = this.tileAt(leftCol, row);
        int rightTile = this.tileAt(rightCol, row);
        if ((leftTile & 3) == 0 || (rightTile & 3) == 0) {
          continue;
        }
        this.vy = 0;
        this.dy = (row << 13) - (this.y + (this.boxBottom << 10));
        return true;
      }
    }
    this.ay = 4096;
    return false;
  }

  /**
   * Applies only to leftward or zero steps. It checks rows from 2 px below the box top to 4 px
   * above the bottom, nearest column first. A hit zeroes vx, drops x's sub-pixel part and rests
   * the box left edge on the tile's right edge.
   */
  public final boolean collideLeftWall() {
    if (this.dx > 0) {
      return false;
    }
    int colA = (this.x + this.dx >> 10) + this.boxLeft >> 3;
    int colB = (this.x >> 10) + this.boxLeft >> 3;
    int rowA = (this.y >> 10) + this.boxTop + 2 >> 3;
    int rowB = (this.y >> 10) + this.boxBottom - 4 >> 3;
    for (int row = rowA; row <= rowB; row++) {
      for (int col = colB; col >= colA; col--) {
        if ((this.tileAt(col, row) & 3) != 0) {
          this.vx = 0;
          this.x &= ~0x3ff;
          this.dx = ((col << 3) + 8 << 10) - (this.x + (this.boxLeft << 10));
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mirrors collideLeftWall, but leaves the box right edge 1 px left of the tile.
   */
  public final boolean collideRightWall() {
    if (this.dx < 0) {
      return false;
    }
    int colA = (this.x >> 10) + this.boxRight >> 3;
    int colB = (this.x + this.dx >> 10) + this.boxRight >> 3;
    int rowA = (this.y >> 10) + this.boxTop + 2 >> 3;
    int rowB = (this.y >> 10) + this.boxBottom - 4 >> 3;
    for (int row = rowA; row <= rowB; row++) {
      for (int col = colA; col <= colB; col++) {
        if ((this.tileAt(col, row) & 3) != 0) {
          this.vx = 0;
          this.x &= ~0x3ff;
          this.dx = ((col << 3) - 1 << 10) - (this.x + (this.boxRight << 10));
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Input is taken only while alive, not roundWon, and in one of these frames.
   */
  private final boolean acceptsInput() {
    // Presses during any other frame are dropped, not buffered.
    if (this.health > 0 && !this.roundWon && (this.frameIndex == 0 || this.frameIndex == 1
        || this.frameIndex == 2 || this.frameIndex == 30 || this.frameIndex == 31
        || this.frameIndex == 18 || this.frameIndex == 19 || this.frameIndex == 20
        || this.frameIndex == 21 || this.frameIndex == 25 || this.frameIndex == 14
        || this.frameIndex == 15 || this.frameIndex == 32)) {
      return true;
    }
    return false;
  }

  /**
   * Example: attackOffsets row 1 {28, -26} with the nonzero facing gives x - 28672 and y - 26624.
   */
  private final int computeTarget(int[][] offsets, int row, int component) {
    int sign = 1;
    if (this.direction != 0) {
      sign = -1;
    }
    int result;
    if (component == 0) {
      result = (offsets[row][component] << 10) * sign + this.x;
    } else {
      result = (offsets[row][component] << 10) + this.y;
    }
    return result;
  }

  @Override
  protected final int getDamage() {
    switch (this.frameIndex) {
      case 24:
        return 10;
      default:
        return 0;
    }
  }

  /**
   * True when the tile under x at the box-top row and the two rows above it are all non-solid.
   * Callers use it as the headroom test for leaving frame 2 and for showing stagger frames.
   */
  private final boolean isOverGap() {
    int col = this.x >> 13;
    int row = (this.y >> 10) + this.boxTop >> 3;
    int depth;
    for (depth = 2; depth >= 0 && (this.tileAt(col, row - depth) & 3) == 0; depth--) {}
    if (depth < 0) {
      return true;
    }
    return false;
  }

  /**
   * True when the foot-row tile after this step, or the one below it, is solid. A ledge snap needs
   * both to be empty.
   */
  private final boolean isWallAhead() {
    int col = this.x >> 13;
    int row = (this.y + this.dy >> 10) + this.boxBottom >> 3;
    int depth;
    for (depth = 0; depth < 2 && (this.tileAt(col, row + depth) & 3) == 0; depth++) {}
    if (depth < 2) {
      return true;
    }
    return false;
  }

  /**
   * With pressed set it only queues. Otherwise a queued attack on the ground stops the player,
   * shows frame 33 and sets controller mode 2, returning true so action 32 goes no further.
   */
  public final boolean tryAttack(boolean pressed) {
    if (pressed) {
      this.attackQueued = true;
    } else if (this.attackQueued && (this.state & 1) != 0) {
      this.vx = 0;
      this.setFrame(0x21 | this.direction);
      this.level.controller.setMode(2);
      return true;
    }
    return false;
  }

  /**
   * Coordinates are in 16-pixel units: tileX 3 gives x = 49152, which is 48 px.
   */
  public final void setPosition(int tileX, int tileY) {
    this.x = tileX << 14;
    this.y = tileY << 14;
    this.setFrame(0 | this.direction);
    level.controller.repaint();
  }

  private void resetFlags() {
    this.targetX = -1;
    this.targetY = -1;
    this.jumping = false;
    this.snapPending = false;
    this.jumpReady = true;
    this.surfaceKind = 0;
  }

  /**
   * The pickup's frameIndex chooses what it gives, and its timer gives the amount. Frame 0 adds
   * weapon 1 stock up to 99, frame 1 adds thrown items up to maxAmmo[2], and frame 2 adds health
   * up to 10.
   */
  public final void applyPickup(PatrolUnit pickup) {
    switch (pickup.frameIndex) {
      case 0:
        stock[1] += pickup.timer;
        stock[1] = Math.min(99, stock[1]);
        return;
      case 1:
        ammo[2] += pickup.timer;
        ammo[2] = Math.min(maxAmmo[2], ammo[2]);
        return;
      case 2:
        this.health += pickup.timer;
        this.health = Math.min(10, this.health);
        break;
      default:
        break;
    }
  }
}
