/*
 * Drives the enemy types through TestHost: each test boots a new GameScreen and places the player
 * with moveTo so the nearby records come into play. It then plays ticks and checks an enemy's
 * position or frame, the shots it spawned, or the level score.
 */
package game.actor;

import static game.actor.TestHost.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class EnemiesTest {

    GameScreen screen;
    Player player;

    @Before
    public void start()
    {
        screen = boot();
        player = screen.level.player;
    }

    @Test
    public void theSoldierPatrolsThenSeesThePlayerAndHurtsHim()
    {
        // On the ledge the player is too high for the soldier to see.
        moveTo(215, 104);
        Sprite soldier = find(1);
        int x = soldier.x;
        play(10);
        // Ten ticks with the player out of sight must still change the soldier's x, so it moves
        // before it has anything to attack.
        assertTrue(soldier.x != x);
        moveTo(262, 136);
        play(60);
        assertTrue(player.health < 10);
    }

    @Test
    public void theGunnerFiresItsTurret()
    {
        moveTo(800, 136);
        play(5);
        EnemyUnit turret = (EnemyUnit) find(11);
        assertEquals(1, turret.frameIndex);
        assertNotNull(find(10));
    }

    @Test
    public void theMoverMovesAndShoots()
    {
        moveTo(960, 136);
        Sprite mover = find(17);
        int y = mover.y;
        play(22);
        assertTrue(mover.y != y);
        assertEquals(1, find(10).frameIndex);
    }

    @Test
    public void theWallCracksThenBreaksForPoints()
    {
        moveTo(1050, 136);
        EnemyUnit wall = (EnemyUnit) find(13);
        hold(Canvas.KEY_NUM5, 1);
        play(5);
        hold(Canvas.KEY_NUM5, 1);
        play(5);
        // Two hits leave the wall at frame 2, the third adds 2 to the score, and ten ticks later
        // it shows frame 4.
        assertEquals(2, wall.frameIndex);
        hold(Canvas.KEY_NUM5, 1);
        play(5);
        assertEquals(2, screen.level.score);
        play(10);
        assertEquals(4, wall.frameIndex);
    }
}
