/*
 * Drives several enemy kinds chosen by the sprite's type: a turret (11), a unit whose frame tracks
 * its health (13), an oscillating shooter (17), a boss (19) and a unit the player can act on (21).
 * parseHeader fills per-type state from a level header. think advances that state on each call.
 * canInteract applies hits from sprites of type 10 or 12 by lowering health and setting damaged,
 * which think acts on in later calls. The same fields mean different things per type, so changing
 * one type's use of targetX, timer, axis or phase must leave the others working. Positions and
 * speeds are fixed point at 1024 units per pixel.
 */
package game.actor;

public final class EnemyUnit extends Sprite {

    /**
     * Turret shot table: row 0 is used for frames below 2 and row 1 otherwise. Columns are the x
     * and y spawn offsets in pixels (x is mirrored by facing), the value passed as
     * Projectile.spawn's second argument, and the firing frame. The last two are vx and vy in
     * pixels, which only row 1 uses because row 0 shots are aimed by aimShot.
     */
    public static final int[][] attackParams = { { -12, -50, 9, 1, -10, -10 }, { -30, -34, -2147483647, 3, -10, 0 } };

    // x, y, kind, frame, vx, vy, hurt frame
    public static final int[][] fireParams = { { -8, -8, 1, 1, -10, 0, 2 }, { 0, 4, 0x40000000, 4, 0, 10, 5 } };

    /**
     * Set to the last type 19 unit parsed; nothing here clears it.
     */
    public static EnemyUnit current;

    public int health;
    /**
     * Rest x for types 11 and 21, which their hit shake returns to. Type 19 reuses it as a tick
     * counter in its death sequence and as a 0 to 3 cycle while dropping shots.
     */
    private int targetX;
    private int fireInterval;
    /**
     * Countdown checked with timer-- < 0, so a start value N triggers on call N+2. Type 21 instead
     * treats nonzero as its damageable mode, and type 19 flight derives vy from it.
     */
    private int timer;
    /**
     * Travel bounds along axis for type 17; x clamp for type 19.
     */
    private int minPos;
    private int maxPos;
    /**
     * Type 17: 0 moves on x, 1 on y. Type 19: flight heading, where 1 is leftward; it is flipped
     * before each pass.
     */
    private int axis;
    private int tickCount;
    private int pauseTimer;
    /**
     * Type 19: muzzle index 0 to 2 while attacking, flight step 0 to 3 otherwise.
     */
    private int phase;
    private int delay;
    public boolean damaged;
    private boolean firing;
    /**
     * Cleared when the turret fires and set again once an animation ends, so tryFire cannot queue
     * a shot mid-animation.
     */
    private boolean canFire;
    public boolean dormant;
    /**
     * Type 21 prompt sprite shown while the player overlaps; it is held until deactivated.
     */
    private Sprite marker;

    public EnemyUnit(int id, SpriteSet set)
    {
        super(id, set);
    }

    /**
     * Returns false when the base header fails, leaving the type fields untouched. For every
     * accepted type the flags are reset after the switch, so a reused instance starts undamaged
     * and able to fire.
     */
    public final boolean parseHeader(byte[] data)
    {
        if (!super.parseHeader(data)) {
            return false;
        }

        switch (type) {
            case 11:
                // Turret: fires shots aimed at the player.
                health = 10;
                targetX = x;
                break;

            case 13:
                health = 3;
                break;

            case 17:
                // Mover: oscillates along one axis and occasionally fires.
                // Data bytes: 7=fire interval, 8=axis, 9=travel distance.
                fireInterval = data[7];
                timer = data[7];
                axis = data[8];
                health = 3;
                // The range runs forward from the start: data[9] = 50 gives maxPos = start +
                // 51200, and movement begins at 2 px toward it.
                if (axis == 0) {
                    minPos = x;
                    maxPos = x + (data[9] << 10);
                    vx = 2048;
                } else if (axis == 1) {
                    minPos = y;
                    maxPos = y + (data[9] << 10);
                    vy = 2048;
                }
                break;

            case 19:
                // Boss: registered as the current boss immediately.
                dormant = true;
                axis = 0;
                health = 200;
                targetX = 0;
                phase = 0;
                fireInterval = 10;
                timer = fireInterval;
                tickCount = 0;
                // These bounds come from the view at parse time, offset by the box edges, and are
                // not updated as the camera moves.
                minPos = level.cameraX - (boxLeft << 10);
                maxPos = (level.cameraX + level.viewWidth) - (boxRight << 10);
                current = this;
                break;

            case 21:
                health = 10;
                targetX = x;
                timer = data[7];
                break;

            default:
                break;
        }

        damaged = false;
        firing = false;
        canFire = true;
        marker = null;
        return true;
    }

    /**
     * Respawns the unit 20 px above the view top, centred horizontally, dormant until that flag is
     * cleared. Phase 3 with axis 1 means the first pass flies left, dropping shots.
     */
    public final void reset()
    {
        x = level.cameraX + (level.viewWidth / 2);
        y = level.cameraY - 20480;
        health = 16;
        targetX = 0;
        fireInterval = 10;
        // With timer at 16, the flight formula vy = (timer - 16) * 512 starts at 0.
        timer = 16;
        // 800 px either side of the view.
        minPos = level.cameraX - 819200;
        maxPos = level.cameraX + level.viewWidth + 819200;
        axis = 1;
        damaged = false;
        firing = false;
        canFire = true;
        marker = null;
        dormant = true;
        setFrame(0);
        phase = 3;
    }

    public final void think()
    {
        switch (type) {
            case 11:
                // firing is raised by tryFire and consumed here on the next call.
                if (firing) {
                    // Fire: spawn a projectile from the turret barrel.
                    firing = false;
                    canFire = false;
                    int idx = 0;
                    // Frames 2 and 3 are the second stance, which uses row 1 of attackParams.
                    if (frameIndex >= 2) {
                        idx = 1;
                    }
                    // Facing 0 gives dir 1, so the negative table offsets place the shot left of
                    // the unit, matching aimShot's leftward vx for facing 0.
                    int dir = (direction == 0) ? 1 : -1;
                    Projectile shot = Projectile.spawn(10, attackParams[idx][2],
                            x + ((attackParams[idx][0] << 10) * dir),
                            y + (attackParams[idx][1] << 10), 1, null);
                    if (shot != null) {
                        if (idx == 1) {
                            shot.vx = (attackParams[idx][4] << 10) * dir;
                            shot.vy = attackParams[idx][5] << 10;
                        } else {
                            aimShot(shot);
                        }
                    }
                    // Firing frames are 1 and 3; the branch below returns them to 0 and 2 when
                    // they end.
                    setFrame(direction | attackParams[idx][3]);
                } else if (isFrameEnded()) {
                    // Recover to idle, then allow firing again.
                    if (frameIndex == 1) {
                        setFrame(direction | 0);
                    } else if (frameIndex == 3) {
                        setFrame(direction | 2);
                    }
                    // This runs whenever a frame ends, not only after firing.
                    canFire = true;
                }
                if (damaged) {
                    // Shake once after a hit, then return to the rest position.
                    if (x == targetX) {
                        x += 2048;
                    } else {
                        // targetX is only set in parseHeader, so any other movement of this unit
                        // would be undone here.
                        x = targetX;
                        damaged = false;
                    }
                }
                if (health <= 0) {
                    kill();
                    return;
                }
                if (overlaps(level.player)) {
                    level.player.onHit(this);
                    return;
                }
                break;

            case 13:
                // Switches state by animation frame.
                switch (frameIndex) {
                    case 1:
                        // Frame 1 is full health, 2 is wounded (below 2 health), 3 is the
                        // destroyed animation and 4 its end state. Leaving for frame 3 means
                        // onDestroyed and the stats entry run only once.
                        if (health <= 0) {
                            level.onDestroyed(2);
                            setFrame(direction | 3);
                            // Recorded by index in the level's stats.
                            level.stats.seen[index] = true;
                        } else if (health < 2) {
                            setFrame(direction | 2);
                        }
                        if (overlaps(level.player)) {
                            level.player.onHit(this);
                        }
                        break;
                    case 2:
                        if (health <= 0) {
                            level.onDestroyed(2);
                            setFrame(direction | 3);
                            level.stats.seen[index] = true;
                        }
                        if (overlaps(level.player)) {
                            level.player.onHit(this);
                        }
                        break;
                    case 3:
                        if (isFrameEnded()) {
                            setFrame(direction | 4);
                        }
                        break;
                    case 4:
                        delay = 10;
                        break;
                }
                break;

            case 17:
                // Mover oscillates along its axis; periodically fires.
                if (axis == 0) {
                    if (x < minPos) {
                        vx = 2048;
                    } else if (x > maxPos) {
                        vx = -2048;
                    }
                } else if (axis == 1) {
                    if (y < minPos) {
                        vy = 2048;
                    } else if (y > maxPos) {
                        vy = -2048;
                    }
                }
                // With fireInterval N, a shot leaves every N+2 calls. If spawn returns null, the
                // timer stays negative and the shot is retried on each call.
                if (timer-- < 0) {
                    int dir = (direction == 0) ? 1 : -1;
                    int idx = frameIndex / 3;
                    // ^ binds tighter than |, so the shot gets the table value with the unit's
                    // facing bit inverted. The spawn point is moved ahead by the unit's current
                    // velocity.
                    Sprite shot = Projectile.spawn(10, fireParams[idx][2] | direction ^ Integer.MIN_VALUE,
                            x + vx + ((fireParams[idx][0] << 10) * dir),
                            y + vy + (fireParams[idx][1] << 10), 1, null);
                    if (shot != null) {
                        shot.vx = (fireParams[idx][4] << 10) * dir;
                        shot.vy = fireParams[idx][5] << 10;
                        setFrame(direction | fireParams[idx][3]);
                        timer = fireInterval;
                    }
                }
                // A hit switches to the row's hurt frame, and finishing that frame clears damaged.
                // A hit landing during the hurt frame adds no new animation, since damaged is only
                // read outside it.
                if (frameIndex == fireParams[frameIndex / 3][6]) {
                    if (isFrameEnded()) {
                        damaged = false;
                        setFrame(direction | (fireParams[frameIndex / 3][6] - 2));
                    }
                } else if (damaged) {
                    setFrame(direction | fireParams[frameIndex / 3][6]);
                } else if (frameIndex == fireParams[frameIndex / 3][3] && isFrameEnded()) {
                    setFrame(direction | (fireParams[frameIndex / 3][3] - 1));
                }
                if (health <= 0) {
                    kill();
                    return;
                }
                break;

            case 19:
                // Dormant while this flag is set.
                if (dormant) {
                    return;
                }
                if (frameIndex != 0) {
                    // Attack phase; the death sequence runs once damaged.
                    firing = false;
                    // damaged is set only by a lethal hit while axis is 0 and the unit is inside
                    // the view with a 20 px right margin.
                    if (damaged) {
                        if (frameIndex != 5) {
                            setFrame(direction | 5);
                        }
                        // When the death frame ends, the camera position is handed to the
                        // controller before mode 6 and the unit is removed.
                        if (isFrameEnded()) {
                            level.controller.ax = level.cameraX;
                            level.controller.ay = level.cameraY;
                            GameScreen.frameFlags[1] = 1;
                            GameScreen.frameFlags[2] = 1;
                            level.controller.setMode(6);
                            kill();
                        } else {
                            // Until then, each call spawns two debris sprites above the unit,
                            // spread sideways by up to boxRight px. + binds before <<, so the
                            // offsets are whole pixels.
                            int fy = y - (2 + GameMIDlet.random(Math.abs(boxTop)) << 10);
                            for (int s = 0; s < 2; ++s) {
                                Projectile.spawn(12, 0,
                                        x + (boxRight - GameMIDlet.random(boxRight * 2) << 10), fy, 0, null);
                            }
                        }
                        vx = 0;
                        // targetX counts death calls from 0, so exactly one shot fires, on the
                        // second call, and it tracks because damaged is set.
                        if (targetX == 1) {
                            firing = true;
                        }
                        ++targetX;
                    } else {
                        if (isFrameEnded()) {
                            setFrame(direction | 1);
                        }
                        if (timer-- < 0) {
                            firing = true;
                        }
                        if (x < minPos) {
                            vx = 0;
                            x = minPos;
                        } else if (x > maxPos) {
                            vx = 0;
                            x = maxPos;
                        }
                        // tickCount runs 0 to 6, so a random heading of 4 px either way is picked
                        // every seventh call.
                        if (tickCount++ > 5) {
                            tickCount = 0;
                            vx = (GameMIDlet.random(2) > 0) ? 4096 : -4096;
                        }
                    }
                    if (firing) {
                        // Each of the three shots in a volley comes from its own muzzle offset and
                        // uses frame 2, 3 or 4; the muzzle is 35 px above y.
                        int[] muzzleX = { -12, -28, -42 };
                        int fx = x + (muzzleX[phase] << 10);
                        int fy = y - 35840;
                        vx = 0;
                        setFrame(direction | (2 + phase));
                        Projectile shot = Projectile.spawn(9, 0, fx, fy, 1, null);
                        if (damaged && shot != null) {
                            shot.tracking = true;
                        }
                        // phase cycles 0, 1, 2, and after the third shot the wait is four
                        // intervals. With fireInterval 10 this gives 12 calls between shots and 42
                        // after every third.
                        phase = 1 + phase;
                        phase %= 3;
                        if (phase == 0) {
                            timer = fireInterval * 4;
                        } else {
                            timer = fireInterval;
                        }
                    }
                    break;
                }

                // Flight phase: wait, cross the screen, then drop shots.
                int speed = 0;
                switch (phase) {
                    case 0:
                        // pauseTimer 20 gives a 22-call wait. Then the hook is released, the
                        // facing flips and the heading toggles.
                        if (pauseTimer-- < 0) {
                            level.controller.releaseHook();
                            direction ^= 0x80000000;
                            setFrame(direction | frameIndex);
                            axis ^= 1;
                            phase = 1;
                        }
                        break;
                    case 1:
                        // Waits until the controller reports maxVx <= 0.
                        if (level.controller.maxVx <= 0) {
                            // timer 32 makes vy start at (32 - 16) * 512 = 8192 (8 px down). vy
                            // shrinks on each moving call, so the path bends upward once timer
                            // passes 16.
                            timer = 32;
                            fireInterval = 6;
                            speed = 1;
                            phase = 2;
                        }
                        break;
                    case 2:
                        // Moving calls take timer from 31 to 26. The unit then hovers with timer
                        // frozen while fireInterval counts from 6 past 0, which takes eight calls,
                        // and phase 3 resumes movement from timer 26.
                        if (timer == 26) {
                            if (fireInterval-- < 0) {
                                speed = 1;
                                targetX = 0;
                                phase = 3;
                            }
                            break;
                        }
                        speed = 1;
                        break;
                    case 3:
                        // Drop shots while flying, then wrap to the other side.
                        if (targetX % 4 < 2 && (timer > 7 || timer < 3)) {
                            // Each dropped shot starts straight down at 8 px, with acceleration 1
                            // px and a 10 px cap.
                            Sprite shot = Projectile.spawn(10, 12, x, y, 1, null);
                            if (shot != null) {
                                shot.vx = 0;
                                shot.vy = 8192;
                                shot.ay = 1024;
                                shot.maxVy = 10240;
                            }
                        }
                        // Once 5 px above the view top, the unit is placed 30 px outside one side.
                        // axis flips in phase 0, so axis 1 here (heading left) means the next pass
                        // starts left of the view and heads right.
                        if (y < level.cameraY - 5120) {
                            if (axis > 0) {
                                x = level.cameraX - 30720;
                            } else {
                                x = level.cameraX + level.viewWidth + 30720;
                            }
                            pauseTimer = 20;
                            phase = 0;
                        } else {
                            speed = 1;
                        }
                        targetX++;
                        targetX %= 4;
                        break;
                }
                if (speed != 0) {
                    // axis 1 heads left at 6 px, axis 0 heads right.
                    vx = (axis > 0) ? -6144 : 6144;
                    vy = (timer - 16) * 512;
                    timer--;
                } else {
                    vx = 0;
                    vy = 0;
                }
                // A lethal hit during flight freezes the unit and sets dormant, which ends every
                // later call at the top.
                if (damaged) {
                    vx = 0;
                    vy = 0;
                    dormant = true;
                    GameScreen.frameFlags[1] = 4;
                    GameScreen.frameFlags[2] = 1;
                    level.controller.setMode(6);
                }
                break;

            case 21:
                // With a timer the unit can be damaged; without one it waits for the player.
                if (timer != 0) {
                    if (damaged) {
                        // A 1 px version of the turret's shake.
                        if (x == targetX) {
                            x += 1024;
                        } else {
                            x = targetX;
                            damaged = false;
                        }
                    }
                    if (health <= 0) {
                        kill();
                        return;
                    }
                } else {
                    if (overlaps(level.player)) {
                        // The marker is created once per overlap and placed at boxTop - 10 px from
                        // y. If spawnUnit returns null, the next call tries again.
                        if (marker == null && (marker = level.controller.spawnUnit(22, -1)) != null) {
                            marker.setFrame(5);
                            marker.x = x;
                            marker.y = y + (boxTop - 10 << 10);
                        }
                        level.player.locked = true;
                        // Once health is 0, isCollidable turns false for this type.
                        if (level.keyState == 16) {
                            health = 0;
                            level.player.roundWon = true;
                            return;
                        }
                        break;
                    }
                    // Each call without overlap unlocks the player, and the marker is removed
                    // once.
                    level.player.locked = false;
                    if (marker != null) {
                        marker.deactivate();
                        marker = null;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when a new shot was queued. Only type 11's think reads the flag this sets;
     * type 19 sets and clears firing itself.
     */
    public final boolean tryFire()
    {
        if (!firing && canFire) {
            firing = true;
            return true;
        }
        return false;
    }

    /**
     * Only sprites of type 10 or 12 that carry flag 8 and are new encounters are handled; anything
     * else returns false. Types 11 and 21 fall through to the shared damage code below. A return
     * of true means the hit was handled, even when it did no damage.
     */
    protected final boolean canInteract(Sprite other)
    {
        if (!other.hasFlag(8) || !isNewEncounter(other)) {
            return false;
        }
        if (other.type == 10 || other.type == 12) {
            switch (type) {
                case 11:
                    // Damage lands only from a sprite more than 20 px above the turret while the
                    // turret is within 150 px of cameraX. Other hits return true without damage.
                    if (other.y < y - 20480 && Math.abs(x - level.cameraX) <= 153600) {
                        break;
                    }
                    return true;
                case 13:
                    // Only frames 1 to 3 react, and only sprites carrying flag 2 do damage.
                    if (frameIndex <= 0 || frameIndex >= 4) {
                        return false;
                    }
                    if (other.hasFlag(2)) {
                        health -= other.getDamage();
                    }
                    return true;
                case 17:
                    health -= other.getDamage();
                    if (health <= 0) {
                        Projectile.spawn(12, 0, x, y, 0, null);
                    } else {
                        damaged = true;
                    }
                    return true;

                case 19:
                    health -= other.getDamage();
                    // Death is deferred here. damaged is set only when health is gone, axis is 0
                    // and x is inside the view with a 20 px right margin; otherwise health can
                    // fall below zero with no effect in this method.
                    if (health <= 0 && axis == 0 && x > level.cameraX && x < level.cameraX + level.viewWidth - 20480) {
                        damaged = true;
                    }
                    return true;
                case 21:
                    break;
                default:
                    return false;
            }
            // A type 21 unit in its interactive mode (timer 0) takes hits without damage.
            if (type == 21 && timer == 0) {
                return true;
            }
            health -= other.getDamage();
            if (health <= 0) {
                // Six type 12 sprites scatter around and above the unit, and damaged stays unset.
                for (int s = 0; s < 6; ++s) {
                    int offsetX = 30 - GameMIDlet.random(60);
                    int offsetY = 16 + GameMIDlet.random(32);
                    Projectile.spawn(12, 0, x + (offsetX << 10), y - (offsetY << 10), 2, null);
                }
                level.onDestroyed(4);
                return true;
            }
            damaged = true;
            return true;
        }
        return false;
    }

    /**
     * Only type 21 stops colliding, and only once its health is 0 or less, as after the key press
     * in think.
     */
    protected final boolean isCollidable()
    {
        if (type != 21) {
            return true;
        }
        if (health > 0) {
            return true;
        }
        return false;
    }

    /**
     * Within 40 px the shot is thrown in a fixed short lob. Otherwise vertical speed and gravity
     * are scaled to the distance. Example: 100 px (102400) gives count = 20, half = 10, total = 46
     * and speed = 38400 / 46 = 834, so maxSpeed = 7506, vy = -5458 and ay = 834.
     */
    public final void aimShot(Projectile shot)
    {
        if (shot == null) {
            return;
        }
        int count = 0;
        int total = 1;
        int distance;
        if ((distance = Math.abs(level.player.x - shot.x)) < 40960) {
            shot.vx = (direction == 0) ? -2048 : 2048;
            shot.vy = -5120;
            shot.ay = 2048;
            shot.maxVy = 10240;
            return;
        }
        // Distance in 5 px steps. total starts at 1, so the divisor below is never zero.
        count = distance / 5120;
        // distance is at least 40960 here, so count is at least 8 and half at least 4, which keeps
        // half - 1 in maxSpeed positive.
        int half = count >>> 1;
        // total = 1 + 0 + 1 + ... + (half - 1).
        for (int step = 0; step < half; ++step) {
            total += step;
        }
        // speed is three eighths of the distance divided by total. It serves as the gravity, and
        // speed times half - 1, capped, gives the fall limit.
        int speed = ((distance >>> 2) * 3 >>> 1) / total;
        int maxSpeed = Math.min(15360, (half - 1) * speed);
        // Horizontal speed is a fixed 5 px set by facing, whatever the distance. Adding 2048 makes
        // the shot rise more slowly than maxSpeed.
        shot.vx = (direction == 0) ? -5120 : 5120;
        shot.vy = -maxSpeed + 2048;
        shot.ay = speed;
        shot.maxVy = maxSpeed;
    }
}
