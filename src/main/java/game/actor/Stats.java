package game.actor;

/**
 * What is known of a level's records while it is played: kept when the level is retried, new
 * for a new level.
 */
public final class Stats {

    public int size;
    public boolean[] seen;
    public int pending;
    public int kills;

    public Stats(int size)
    {
        this.size = size;
        seen = new boolean[size];
    }
}
