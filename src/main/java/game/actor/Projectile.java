/*
 * Runs the per-update behavior of short-lived sprites chosen by type: 10 travels until a wall, a
 * hit or a camera margin ends it, 12 lasts one non-looping animation, 9 rises and then aims at the
 * player once, and 16 moves along the floor. spawn takes a unit from the game screen, resets its
 * motion and status flags, and for type 10 runs think once straight away. think reads the dead,
 * blocked and gaveUp flags that onHit, checkHits and the wall tests set, and turns them into an
 * ending frame, a type 12 spawn or deactivation.
 */
package game.actor;

public final class Projectile extends Sprite {

    /**
     * Indexed by frameIndex in getDamage for type 10; it holds 13 entries, one for each frame 0 to
     * 12 handled in think.
     */
    public static final int[] damageTable = {
        1,
        1,
        1,
        3,
        3,
        3,
        0,
        0,
        0,
        0,
        0,
        0, 0,
    };
    
    /**
     * Update counter for type 9: spawn zeroes it and think aims the shot when it reaches 8.
     */
    public int timer;
    /**
     * Set when the shot drifts more than 8192 units past the camera or idles too long; type 10
     * deactivates on it only after the dead and blocked checks.
     */
    private boolean gaveUp;
    /**
     * Counts type 10 updates in frames 0 to 5 and 9 to 12; above 30 it sets gaveUp.
     */
    private int idleFrames;
    /**
     * Set by onHit, or by think for types 9 and 16; think turns it into an ending frame, a type 12
     * spawn or deactivation.
     */
    private boolean dead;
    /**
     * Tile bits that collideFloor treats as solid; spawn sets 3, or 1 for type 10 shots whose
     * frame is not 6.
     */
    public int collisionMask2;
    /**
     * Set when the wall test on the side of travel hits, or by onHit for five listed unit types.
     */
    public boolean blocked;
    /**
     * spawn clears it; when set, type 9 hurts the player directly instead of calling checkHits,
     * and type 10 in frame 11 is replaced by a type 20 unit past a fixed depth.
     */
    public boolean tracking;
    
    public Projectile(int type, SpriteSet set) {
        super(type, set);
    }
    
    /**
     * Called once per update; for type 10 the work depends on the current frame.
     */
    public final void think() {
        
        switch (type) {
            case 10: {
                // Cases fall through: frame 9 may move to 10 when vertical speed is within 2048,
                // frame 10 to 11 once falling faster than 3072, and all of these count an idle
                // frame and then run the shared frame 6 steps.
                switch (frameIndex) {
                    default:
                        return;
                    case 9:
                        if (Math.abs(vy) <= 2048) {
                            setFrame(direction | 10);
                        }
                    case 10:
                        if (vy > 3072) {
                            setFrame(direction | 11);
                        }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                        idleFrames++;
                    case 6: {
                        if (type == 6 && !this.hasFlag(1)) {
                            if (this.timer-- <= 0) {
                                vx = 0;
                            }
                        } else {
                            if (idleFrames > 30) {
                                gaveUp = true;
                            }
                        }
                        // Hits are checked before the wall tests, so onHit can set dead or blocked
                        // in time for this update's ending checks.
                        checkHits();

                        // Each axis tests only the wall on the side of travel; with no wall there,
                        // drifting more than 8192 units past the camera edge marks the shot as
                        // given up.
                        if (vx > 0) {
                            if (collideRightWall()) {
                                blocked = true;
                            } else {
                                if (this.x > this.level.cameraX + this.level.viewWidth + 8192) {
                                    gaveUp = true;
                                }
                            }
                        } else if (vx < 0) {
                            if (collideLeftWall()) {
                                blocked = true;
                            } else {
                                if (this.x < this.level.cameraX - 8192) {
                                    gaveUp = true;
                                }
                            }

                        }

                        if (vy < 0) {
                            if (this.collideCeiling()) {
                                blocked = true;
                            } else {
                                if (this.y < this.level.cameraY - 8192) {
                                    gaveUp = true;
                                }
                            }
                        } else if (vy > 0) {
                            if (this.collideFloor()) {
                                blocked = true;
                            } else {
                                if (this.y > this.level.cameraY + this.level.viewHeight + 8192) {
                                    gaveUp = true;
                                }
                            }
                        }

                        // Dead or blocked while in frame 6 or 9 to 12 skips this block, spawns a
                        // type 12 at the shot and deactivates; every other case ends here.
                        if (!dead && !blocked || frameIndex != 6 && frameIndex != 9 && frameIndex != 10
                                && frameIndex != 11 && frameIndex != 12) {
                            if (frameIndex == 11 && tracking) {
                                if (this.y > 149504) {
                                    // spawnUnit may return null; the shot is still removed in that
                                    // case.
                                    Sprite replacement = this.level.controller.spawnUnit(20, -1);
                                    if (replacement != null) {
                                        replacement.x = this.x;
                                        replacement.y = this.y + 10240;
                                        replacement.vx = 0;
                                        replacement.vy = 0;
                                        replacement.ay = 0;
                                        replacement.setFrame(0);
                                        replacement.visible = false;
                                    }
                                    ay = vy = vx = 0;
                                    deactivate();
                                    return;
                                }
                            }

                            // Dead wins over blocked: the shot stops and plays frame 7 once, which
                            // case 7 deactivates when it ends.
                            if (dead) {
                                ay = vx = vy = 0;
                                looping = false;
                                setFrame(direction | 7);
                                return;
                            }
                            if (blocked) {
                                // Pushes the shot 2048 units further toward the wall it hit,
                                // choosing the axis by velocity with horizontal first, then plays
                                // frame 8 once.
                                if (vx > 0) {
                                    this.x += 2048;
                                } else if (vx < 0) {
                                    this.x -= 2048;
                                } else if (vy < 0) {
                                    this.y -= 2048;
                                } else if (vy > 0) {
                                    this.y += 2048;
                                }

                                ay = vx = vy = 0;
                                looping = false;
                                setFrame(direction | 8);
                                return;
                            }
                            if (gaveUp) {
                                deactivate();
                            }
                            return;
                        }
                        spawn(12, 0, this.x, this.y, this.collisionMask, null);
                        deactivate();
                        return;
                    }
                    // Ending frames: the shot is removed once the non-looping animation finishes.
                    case 7:
                    case 8:
                        if (isFrameEnded()) {
                            deactivate();
                        }
                        return;
                }
            }
            // Type 12 lasts one run of its animation and can hit others meanwhile.
            case 12: {
                if (isFrameEnded()) {
                    deactivate();
                    return;
                }
                checkHits();
                return;
            }
            case 9: {
                timer++;
                // Aims only on the eighth update; until then it keeps the upward start speed from
                // spawn.
                if (timer == 8) {

                    int dist = this.level.player.x - this.x;
                    int distY = Math.abs(this.y - this.level.player.y);
                    int distX = Math.abs(dist);

                    // aim at the player; divisors kept at least 1 when the player is very close
                    if (distX > (distY * 4) / 3) {
                        // Mostly horizontal target: fixed horizontal speed, scaled vertical. E.g.
                        // distX 16384, distY 4096: 16384 > 5461, so vx is ±8192 and vy is -(4096 /
                        // 2) = -2048.
                        this.vx = this.x > this.level.player.x ? -8192 : 8192;
                        this.vy = -(distY / Math.max(1, distX / 8192));
                    } else {
                        // Mostly vertical target: fixed upward speed. E.g. distX 2048, distY
                        // 20480: 2048 is not above 27306, so vy is -10240 and vx is dist / 2, that
                        // is ±1024.
                        this.vy = -10240;
                        this.vx = dist / Math.max(1, distY / 10240);
                    }
                    ay = 0;
                    // Horizontal speeds within ±4096 keep the current frame.
                    if (vx < -4096) {
                        setFrame(1);
                    } else if (vx > 4096) {
                        setFrame(-2147483647);
                    }
                }

                if (tracking) {
                    if (overlaps(this.level.player)) {
                        this.level.player.hurt = true;
                        this.level.player.hurtTimer = 0;
                        dead = true;
                    }
                } else {
                    checkHits();
                }


                // Spawns two type 12 sprites, the second 2048 right and 4096 up, before removing
                // the shot.
                if (dead) {
                    spawn(12, 0, this.x, this.y, 0, null);
                    spawn(12, 0, this.x + 2048, this.y - 4096, 0, null);
                    deactivate();
                    return;
                }
                // Only the left, top and right camera margins of 10240 are checked.
                if (this.x < this.level.cameraX - 10240 ||
                        this.y < this.level.cameraY - 10240 ||
                        this.x > this.level.cameraX + this.level.viewWidth + 10240) {
                    deactivate();
                }
                return;
            }
            case 16: {
                // Deactivation comes one update after the type 12 spawn that marks the end.
                if (dead) {
                    deactivate();
                    return;
                }
                // Ends on a wall on the side of travel, on losing the floor, or on touching the
                // player; collideFloor also snaps the sprite onto floor tiles.
                if ((vx < 0 && collideLeftWall()) || (vx > 0 && collideRightWall()) || !collideFloor()
                        || overlaps(this.level.player)) {
                    spawn(12, 0, this.x, this.y, 255, null);
                    dead = true;
                }
                return;
            }
        }
    }

    /**
     * Reacts to collisions reported during checkHits; types other than 9 and 10 ignore hits.
     */
    protected final void onHit(Sprite other) {
        switch (type) {
            case 9: {
                dead = true;
                break;
            }
            case 10: {
                // Hitting one of these five unit types only blocks the shot; any other unit kills
                // it.
                if (other.type != 11 && other.type != 17 &&
                        other.type != 0x15 && other.type != 0xD && other.type != 0x13) {
                    dead = true;
                } else {
                    blocked = true;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Returns null when spawnUnit gives none; otherwise a reset sprite of the given type, though
     * type 9 replaces the requested frame with 0.
     */
    public static final Projectile spawn(int type, int frame, int x, int y, int collisionMask, int[] data) {
        Projectile shot = (Projectile) GameScreen.instance.spawnUnit(type, -1);

        // spawnUnit can return null, and callers must handle it.
        if (shot == null) {
            return null;
        }

        shot.x = x;
        shot.y = y;

        // Motion and all status flags are reset here so the per-type setup below starts from the
        // same state.
        shot.vx = 0;
        shot.vy = 0;
        shot.ax = 0;
        shot.ay = 0;
        shot.maxVy = 0x3C00;
        shot.paletteIndex = 0;
        shot.idleFrames = 0;
        shot.dead = false;
        shot.blocked = false;
        shot.gaveUp = false;

        shot.looping = true;
        shot.tracking = false;

        shot.setFrame(frame);

        shot.collisionMask2 = 3;
        shot.collisionMask = collisionMask;

        switch (type) {
            case 12: {
                shot.looping = false;
                break;
            }
            case 9: {
                shot.vx = 0;
                shot.vy = -2048;
                shot.timer = 0;
                shot.setFrame(0);
                break;
            }
            case 10: {
                // Type 10 in frame 9 skips the tile test and the first think call.
                if (shot.frameIndex == 9) {
                    return shot;
                }

                if (shot.frameIndex != 6) {
                    shot.collisionMask2 = 1;
                }
                // start out blocked if spawned inside a solid tile row
                int col = ((shot.x >> 10) + shot.boxLeft >> 3);
                int maxCol = ((shot.x >> 10) + shot.boxRight >> 3);
                // Tile coordinates are position >> 10 for pixels, then >> 3 for 8-pixel tiles;
                // e.g. y 20480 gives pixel 20 and row 2.
                int row = (shot.y >> 10) >> 3;
                // Here maxCol is exclusive, unlike in collideFloor. Only the row at y is tested, and
                // only for a tile value of exactly 1.
                while (col < maxCol) {
                    if (shot.tileAt(col, row) == 1) {
                        shot.blocked = true;
                        break;
                    }
                    col++;
                }
                // Runs one update at once, so a shot that starts blocked takes its ending path on
                // the spawn call itself.
                shot.think();

                break;
            }
        }

        return shot;
    }

    /**
     * Type 10 damage follows its current frame through damageTable; types other than 9, 10 and 12
     * deal 0.
     */
    protected final int getDamage() {
        switch (type) {
            case 10: {
                return damageTable[frameIndex];
            }
            case 12: {
                return 3;
            }
            case 9: {
                return 2;
            }
        }
        return 0;
    }

    // Checks the tiles below for the coming vertical step and snaps onto the first solid one.
    public final boolean collideFloor() {
        // Floors are not tested while moving up.
        if (dy < 0) {
            return false;
        }

        // Rows span from the current bottom edge to the bottom edge after this step's dy,
        // inclusive, so a fast fall cannot skip a row.
        int fromRow = (y >> 10) + boxBottom >> 3;
        int toRow = (y + dy >> 10) + boxBottom >> 3;
        // Columns are inset one pixel on each side, so a tile touched only at the box edge does
        // not count.
        int col = (x + dx >> 10) + boxLeft + 1 >> 3;
        int maxCol = (x + dx >> 10) + boxRight - 1 >> 3;

        // Scans each column top to bottom, columns left to right, and stops at the first tile
        // sharing a bit with collisionMask2.
        while (col <= maxCol) {
            for (int row = fromRow; row <= toRow; row++) {
                if ((tileAt(col, row) & collisionMask2) != 0) {
                    vy = 0;
                    // Shortens dy so the bottom edge lands on the tile top; row << 13 is that
                    // row's top in position units. E.g. y 16384, boxBottom 7, row 3: 24576 -
                    // (16384 + 7168) = 1024.
                    dy = (row << 13) - (y + (boxBottom << 10));
                    return true;
                }
            }
            col++;
        }

        return false;
    }
}
