package game.actor;

/**
 * The tables every sprite shares: the draw order of each type, the sprite table and the tile map
 * of the running level.
 */
public final class Hud {

    /**
     * Draw order by type: 0 is drawn first, 3 last.
     */
    public static final int[] priorities = { 2, 1, 1, 1, 1, 1, 1, 1, 0, 3, 3, 1, 3, 1, 0, 1, 3, 1, 1, 1, 3, 1, 3 };

    public static int count = 64;

    /**
     * A sprite's index is its slot. Slots below stats.size hold the level's records, the rest
     * the sprites made while playing.
     */
    public static Sprite[] sprites = new Sprite[count];

    public static Level tiles = Level.EMPTY;
}
