package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The running level: its tile map, its records, the camera and the keys. Positions are fixed
 * point with 1024 units per pixel, the same as the sprites'.
 */
public final class Level {

    /**
     * A level with nothing loaded.
     */
    public static final Level EMPTY = new Level(null);

    public Stats stats;
    public Player player;
    public GameScreen controller;
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int levelLeft;
    public int levelWidth;
    public int nearRange;
    public int button;
    public int keyState;
    public int score;

    /**
     * Entry of /res/l.bin now played, and the one played after it.
     */
    int number;
    private int next;

    /**
     * Scroll speed in pixels per tick; 0 for a level that follows the player.
     */
    int scroll;
    int mapWidth;
    int mapHeight;
    private byte[] map;
    private byte[][] records;

    /**
     * Records below this index are in play. A record comes into play once the right edge of the
     * view reaches it.
     */
    private int spawned;

    public Level(GameScreen controller)
    {
        this.controller = controller;
    }

    /**
     * Returns the tile at a pixel: 0 empty, 1 solid, 2 platform, 4 ladder; outside the map 0.
     */
    public final int getTile(int px, int py)
    {
        int tx = px >> 3;
        int ty = py >> 3;
        if (px < 0 || py < 0 || tx >= mapWidth || ty >= mapHeight) {
            return 0;
        }
        return map[ty * mapWidth + tx];
    }

    public final void onDestroyed(int points)
    {
        score += points;
    }

    /**
     * Reloads this level's tiles and records, keeping its stats, or with next loads the next level
     * with new stats. A level entry is: next level, scroll speed, autoPlay, map width and height in
     * tiles, the tiles row by row, the record count, then each record's length and bytes.
     */
    public final void restart(boolean next)
    {
        if (next) {
            number = this.next;
        }
        try {
            DataInputStream in = GameMIDlet.openResource("/res/l.bin", number);
            this.next = in.read();
            scroll = in.read();
            controller.autoPlay = in.read() != 0;
            mapWidth = GameMIDlet.readShort(in);
            mapHeight = GameMIDlet.readShort(in);
            map = new byte[mapWidth * mapHeight];
            in.readFully(map);
            records = new byte[GameMIDlet.readShort(in)][];
            for (int i = 0; i < records.length; ++i) {
                records[i] = new byte[in.read()];
                in.readFully(records[i]);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        if (next) {
            stats = new Stats(records.length);
        }
        for (int i = 0; i < Hud.count; ++i) {
            Hud.sprites[i] = null;
        }
        for (int i = 0; i < GameScreen.frameFlags.length; ++i) {
            GameScreen.frameFlags[i] = 0;
        }
        Hud.tiles = this;
        EnemyUnit.current = null;
        controller.playState = 0;
        controller.maxVx = scroll << 10;
        controller.scrolling = false;
        cameraX = 0;
        cameraY = 0;
        // The player's record comes first.
        spawned = 0;
        player = (Player) spawnRecord();
        controller.moveCamera();
    }

    /**
     * Brings into play each record that the right edge of the view has reached.
     */
    final void spawnRecords()
    {
        while (spawned < records.length && GameMIDlet.readValue(records[spawned], 1, 2) << 10 <= cameraX + viewWidth) {
            spawnRecord();
        }
    }

    private Sprite spawnRecord()
    {
        Sprite sprite = controller.spawnUnit(records[spawned][0], spawned);
        if (!sprite.parseHeader(records[spawned++])) {
            sprite.deactivate();
        }
        return sprite;
    }
}
