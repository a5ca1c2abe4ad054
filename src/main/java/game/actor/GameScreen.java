package game.actor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen, the game loop and the controller of a round.
 */
public final class GameScreen extends Canvas implements Runnable {

    public static GameScreen instance;

    /**
     * 1: the banner to show (1 or 4 "STAGE CLEAR", 2 "TRY AGAIN"); 2: the stage is cleared.
     */
    public static int[] frameFlags = new int[3];

    /**
     * The action of each digit key, 0 to 9.
     */
    private static final int[] digitActions = { 4096, 64, 32, 128, 1, 16, 2, 1024, 8, 2048 };

    /**
     * Colour of each tile value.
     */
    private static final int[] tileColours = { 0, 0x808080, 0xA06030, 0, 0xC0C000 };

    /**
     * 0 playing, 1 lost, 2 and 6 won.
     */
    public int playState;
    public boolean autoPlay;
    public boolean scrolling;
    public int maxVx;
    public int ax;
    public int ay;
    public Level level;

    /**
     * Ticks left before a lost or won round is retried or advanced.
     */
    private int pause;

    private final SpriteSet[] sets = new SpriteSet[23];

    public GameScreen()
    {
        instance = this;
        level = new Level(this);
        // The status bar takes the bottom 16 pixels.
        level.viewWidth = getWidth() << 10;
        level.viewHeight = getHeight() - 16 << 10;
        level.nearRange = level.viewHeight / 2;
        level.restart(true);
    }

    public final void run()
    {
        while (true) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1, 60 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One turn of the game loop: each active sprite thinks and moves, then the camera and the
     * rules of the round follow.
     */
    final void tick()
    {
        Player player = level.player;
        if (autoPlay) {
            // The gun fires by itself: a burst of FIRE, then a few idle turns, then again.
            int slot = player.tickCooldowns();
            if (slot < 0 && Player.pending[0][0] < 0) {
                slot = 0;
            }
            if (slot >= 0) {
                Player.pending[slot][0] = 16;
                Player.pending[slot][1] = 5;
                Player.pending[slot][2] = 3;
            }
        }
        for (int i = 0; i < Hud.count; ++i) {
            Sprite sprite = Hud.sprites[i];
            if (sprite != null && sprite.active) {
                sprite.think();
                if (sprite.active) {
                    sprite.update();
                }
            }
        }
        if (playState != 6) {
            moveCamera();
        }
        level.spawnRecords();
        if (playState == 0 && player.roundWon) {
            ax = level.cameraX;
            ay = level.cameraY;
            frameFlags[1] = 1;
            frameFlags[2] = 1;
            setMode(6);
        }
        if (player.hurt && ++player.hurtTimer >= 8) {
            player.hurt = false;
        }
        if ((playState == 1 || playState == 2 || playState == 6 && player.isAnimEnded()) && pause-- < 0) {
            level.restart(playState != 1);
        }
    }

    /**
     * Scrolls the view, or makes it follow the player within the map.
     */
    final void moveCamera()
    {
        int end = (level.mapWidth << 13) - level.viewWidth;
        if (level.scroll > 0) {
            if (level.cameraX < end) {
                level.cameraX = Math.min(end, level.cameraX + maxVx);
                scrolling = true;
            } else if (scrolling) {
                maxVx = 0;
                scrolling = false;
                if (EnemyUnit.current != null) {
                    EnemyUnit.current.reset();
                    EnemyUnit.current.dormant = false;
                }
            }
        } else {
            level.cameraX = Math.max(0, Math.min(end, level.player.x - level.viewWidth / 2));
            level.cameraY = Math.max(0, Math.min((level.mapHeight << 13) - level.viewHeight, level.player.y - level.viewHeight * 2 / 3));
            if (EnemyUnit.current != null && EnemyUnit.current.x < level.cameraX + level.viewWidth) {
                EnemyUnit.current.dormant = false;
            }
        }
        level.levelLeft = level.cameraX;
        level.levelWidth = level.viewWidth;
    }

    public final void setMode(int mode)
    {
        playState = mode;
        pause = 15;
    }

    /**
     * Puts a new sprite of a type in slot index, or with index -1 in the first free slot above the
     * level's records; returns null when the table is full.
     */
    public final Sprite spawnUnit(int type, int index)
    {
        if (index < 0) {
            index = level.stats.size;
            while (index < Hud.count && Hud.sprites[index] != null) {
                ++index;
            }
            if (index >= Hud.count) {
                return null;
            }
        }
        if (sets[type] == null) {
            sets[type] = SpriteSet.load(type);
        }
        Sprite sprite;
        switch (type) {
            case 0:
                sprite = new Player(type, sets[type]);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                sprite = new AiSprite(type, sets[type]);
                break;
            case 9:
            case 10:
            case 12:
            case 16:
                sprite = new Projectile(type, sets[type]);
                break;
            case 11:
            case 13:
            case 17:
            case 19:
            case 21:
                sprite = new EnemyUnit(type, sets[type]);
                break;
            default:
                sprite = new PatrolUnit(type, sets[type]);
                break;
        }
        sprite.level = level;
        sprite.index = index;
        sprite.priority = Hud.priorities[type];
        sprite.active = true;
        Hud.sprites[index] = sprite;
        return sprite;
    }

    public final void releaseHook()
    {
        if (level.player.hook != null) {
            level.player.releaseHook();
        }
    }

    protected final void keyPressed(int keyCode)
    {
        int action = action(keyCode);
        level.button = action;
        level.keyState |= action;
    }

    protected final void keyReleased(int keyCode)
    {
        level.button = 0;
        level.keyState &= ~action(keyCode);
    }

    /**
     * LEFT/4 1, RIGHT/6 2, DOWN/8 8, FIRE/5 16, UP/2 32, 1 jump left 64, 3 jump right 128, 7 throw
     * 1024, 9 reload 2048, 0 switch weapon 4096.
     */
    private int action(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return digitActions[keyCode - KEY_NUM0];
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            case UP:
                return 32;
        }
        return 0;
    }

    protected final void paint(Graphics g)
    {
        Player player = level.player;
        int width = getWidth();
        int height = level.viewHeight >> 10;
        int camX = level.cameraX >> 10;
        int camY = level.cameraY >> 10;
        // A hurt player makes the screen flash.
        g.setColor(player.hurt && (player.hurtTimer & 1) == 0 ? 0xFFFFFF : 0x000040);
        g.fillRect(0, 0, width, getHeight());
        for (int ty = camY >> 3; ty <= camY + height >> 3; ++ty) {
            for (int tx = camX >> 3; tx <= camX + width >> 3; ++tx) {
                int tile = level.getTile(tx << 3, ty << 3);
                if (tile != 0) {
                    g.setColor(tileColours[tile]);
                    g.fillRect((tx << 3) - camX, (ty << 3) - camY, 8, 8);
                }
            }
        }
        for (int priority = 0; priority < 4; ++priority) {
            for (int i = 0; i < Hud.count; ++i) {
                Sprite sprite = Hud.sprites[i];
                if (sprite != null && sprite.active && sprite.priority == priority) {
                    sprite.paint(g, camX, camY);
                }
            }
        }
        if (frameFlags[1] != 0) {
            g.setColor(0xFFFFFF);
            g.drawString(frameFlags[1] == 2 ? "TRY AGAIN" : "STAGE CLEAR", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
        // The status bar: health, the weapon's ammo and stock, throws, kills, score.
        g.setColor(0x202020);
        g.fillRect(0, height, width, getHeight() - height);
        g.setColor(0xFFFFFF);
        g.drawString("H", 2, height + 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, 10, height + 2, player.health, false, false);
        g.drawString("A", 28, height + 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, 36, height + 2, Player.ammo[player.weaponIndex], false, false);
        drawNumber(g, 52, height + 2, Player.stock[player.weaponIndex], false, false);
        g.drawString("T", 72, height + 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, 80, height + 2, Player.ammo[2], false, false);
        g.drawString("K", 92, height + 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, 100, height + 2, level.stats.kills, false, false);
        drawNumber(g, 130, height + 2, level.score, false, true);
    }

    /**
     * Draws a value in white with its top at y, from x or centred on it, padded to five digits.
     */
    public static void drawNumber(Graphics g, int x, int y, int value, boolean centred, boolean padded)
    {
        String text = String.valueOf(value);
        if (padded) {
            text = "00000".substring(Math.min(5, text.length())) + text;
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
    }
}
