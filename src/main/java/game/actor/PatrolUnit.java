/*
 * Runs several simple sprite kinds selected by type: one that faces the player (6), a pickup
 * showing a number (7), a wrapping scroller (14) and a patroller (15). Two more (18, 20) remove
 * themselves when an animation ends. parseHeader fills the range and timer fields for types 7 and
 * 15, and think acts on each type per call. onSignal lets other code move the sprite above the
 * player or switch it to frame 1. paint draws the pickup's number on top of the normal drawing.
 */
package game.actor;

import javax.microedition.lcdui.Graphics;

public final class PatrolUnit extends Sprite {

    int minX;
    int maxX;
    int minY;
    int maxY;
    /**
     * Type 7 keeps the number drawn after collection, from header byte 7. Type 15 keeps the calls
     * left until the next random vertical turn.
     */
    int timer;

    public PatrolUnit(int id, SpriteSet set)
    {
        super(id, set);
    }

    public final boolean parseHeader(byte[] data)
    {
        if (!super.parseHeader(data)) {
            return false;
        }

        switch (type) {
            case 7:
                // Pickup: byte 7 is the value shown when collected.
                timer = data[7];
                break;

            case 15:
                // Patrol: walks back and forth, bobbing vertically.
                // Byte 7 defines the width of the patrol range.
                int span = data[7] & 0xFF;
                minX = maxX = x;
                if (direction == 0) {
                    maxX = x + (span << 10);
                } else {
                    minX = x - (span << 10);
                }
                minY = y - 10240;
                maxY = y + 10240;
                timer = 10;
                break;
        }

        return true;
    }

    public final void think()
    {
        switch (type) {
            case 6:
                // Turns to face the player.
                if (level.player.x > x && direction == 0) {
                    // With the player to the right, the frame value carries the top bit; to the
                    // left it is plain 0. The direction checks stop the frame from being reset on
                    // every call.
                    setFrame(Integer.MIN_VALUE);
                } else if (level.player.x < x && direction != 0) {
                    setFrame(0);
                }
                break;

            case 15:
                // Reverse on reaching range bounds, and bob up/down randomly.
                int dir = (direction == 0) ? 1 : -1;
                vx = 1024 * dir;
                // On passing a bound the unit stops for this call and turns, then moves 1 px the
                // other way from the next call.
                if ((dir > 0 && x > maxX) || (dir < 0 && x < minX)) {
                    vx = 0;
                    direction ^= Integer.MIN_VALUE;
                    setFrame(direction | 0);
                }
                if (y > maxY) {
                    vy = -1024;
                } else if (y < minY) {
                    vy = 1024;
                }
                // Every 3 or 4 ticks a random vertical direction replaces the bounce set above.
                if (timer-- < 0) {
                    int r = GameMIDlet.random(2);
                    timer = 1 + r;
                    vy = (r > 0) ? -1024 : 1024;
                }
                break;

            case 20:
                // Removed once the animation ends.
                if (isFrameEnded()) {
                    deactivate();
                    return;
                }
                break;

            case 18:
                // Removed once animation 1 ends.
                if (frameIndex == 1 && isFrameEnded()) {
                    deactivate();
                    return;
                }
                break;

            case 7:
                // Pickup: collected on contact, removed when the state timer reaches 1.
                if (stateTimer > 0) {
                    // stateTimer is set to 10 on collection, and the sprite is killed on the call
                    // that finds it at 1.
                    if (stateTimer == 1) {
                        kill();
                        return;
                    }
                } else if (level.player.health > 0 && overlaps(level.player)) {
                    stateTimer = 10;
                    level.player.applyPickup(this);
                    return;
                }
                break;

            case 14:
                // Moves left while the stage scrolls and wraps around.
                if (level.controller.scrolling) {
                    vx = -6144;
                    // Once 40 px past the left edge of the view, it jumps to 40 px past the right
                    // edge.
                    if (x < level.cameraX - 40960) {
                        x = level.cameraX + level.viewWidth + 40960;
                        return;
                    }
                }
                break;
        }
    }

    public final void onSignal(int signal)
    {
        // Signal 0 puts the sprite 12 px above the player. Signal 1 switches to frame 1 and keeps
        // the facing. Other values do nothing.
        if (signal == 0) {
            x = level.player.x;
            y = level.player.y - 12288;
        } else if (signal == 1) {
            setFrame(direction | 1);
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY)
    {
        super.paint(g, offsetX, offsetY);
        // During collection the number rises as stateTimer falls: at 10 it sits at the box top,
        // and at 1 it is 36 px higher.
        if (stateTimer > 0 && type == 7) {
            int screenX = (x - level.cameraX) >> 10;
            int screenY = ((y - level.cameraY) >> 10) + boxTop;
            GameScreen.drawNumber(g, screenX, screenY - (40 - 4 * stateTimer), timer, true, false);
        }
    }
}
