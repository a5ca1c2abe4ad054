/*
 * Exercises how a level ends or restarts: a win through the type 21 unit or a boss, a death and
 * retry, scoring destroyed units, and level two's scrolling round. It also fills the sprite table
 * to show that spawnUnit returns null when no slot is free and that code wanting a slot carries on
 * without one. Between ticks the tests read the static state in GameScreen.frameFlags,
 * EnemyUnit.current and Hud.sprites, along with level.number and playState, to tell which ending
 * was reached.
 */
package game.actor;

import static game.actor.TestHost.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class RoundsTest {

    GameScreen screen;
    Level level;

    @Before
    public void start()
    {
        screen = boot();
        level = screen.level;
    }

    /**
     * Plays until the level loaded is the one asked for, at most limit ticks.
     */
    void playUntilLevel(int number, int limit)
    {
        // The loop stops as soon as the number matches, so limit is only an upper bound, and the
        // assertion fails if the limit runs out first.
        for (int i = 0; i < limit && level.number != number; ++i) {
            play(1);
        }
        assertEquals(number, level.number);
    }

    /**
     * Fills every free slot above the records, so that the next spawn gets null.
     */
    void fillTable()
    {
        // Slots below stats.size are left alone. Each free slot above them gets a type 12 unit,
        // and one more spawn must then return null.
        for (int i = level.stats.size; i < Hud.count; ++i) {
            if (Hud.sprites[i] == null) {
                assertNotNull(screen.spawnUnit(12, -1));
            }
        }
        assertNull(screen.spawnUnit(12, -1));
    }

    @Test
    public void fireAtTheType21UnitWinsLevelOne()
    {
        Player player = moveTo(1600, 136);
        assertEquals(5, find(22).frameIndex);
        screen.keyPressed(Canvas.KEY_NUM5);
        play(2);
        assertEquals(6, screen.playState);
        // Here playState is 6 and frameFlags[1] is 1. The boss win sets the same flag, level two's
        // ending sets 4, and a death on the hook sets 2.
        assertEquals(1, GameScreen.frameFlags[1]);
        assertEquals(33, player.frameIndex);
        playUntilLevel(1, 40);
    }

    @Test
    public void theBossWakesOnScreenFiresAndFallsForStageClear()
    {
        moveTo(1250, 136);
        assertNull(EnemyUnit.current);
        moveTo(1350, 136);
        EnemyUnit boss = EnemyUnit.current;
        assertFalse(boss.dormant);
        play(30);
        assertNotNull(find(9));
        boss.health = 1;
        // Its death counts only well inside the view.
        moveTo(1370, 136);
        // The boss is set at 1410 pixels, 40 ahead of the player at 1370, so its death counts.
        boss.x = 1410 << 10;
        screen.keyPressed(Canvas.KEY_NUM5);
        play(1);
        screen.keyReleased(Canvas.KEY_NUM5);
        // Its last shot comes when the sprite table is full.
        fillTable();
        play(4);
        assertEquals(5, boss.frameIndex);
        play(20);
        assertEquals(1, GameScreen.frameFlags[1]);
        playUntilLevel(1, 60);
    }

    @Test
    public void theTurretAndATimedUnitScoreWhenDestroyed()
    {
        moveTo(830, 136);
        ((EnemyUnit) find(11)).health = 1;
        hold(Canvas.KEY_NUM5, 1);
        play(5);
        assertEquals(4, level.score);
        EnemyUnit unit = (EnemyUnit) screen.spawnUnit(21, -1);
        // parseHeader sets the spawned unit up from these record bytes. With health 1 the next
        // shot destroys it and adds 4 to the score, as the turret did.
        unit.parseHeader(new byte[] { 21, 3, 102, 0, (byte) 136, 0, 0, 5 });
        unit.health = 1;
        play(10);
        hold(Canvas.KEY_NUM5, 1);
        play(5);
        assertEquals(8, level.score);
    }

    @Test
    public void levelTwoScrollsPlaysItselfAndItsBossEndsTheRound()
    {
        // restart(true) moves on to the next level, here level two, where the new player starts in
        // state 4.
        level.restart(true);
        play(1);
        Player player = level.player;
        player.health = 100;
        assertEquals(4, player.state);
        Sprite backdrop = find(14);
        int cameraX = level.cameraX;
        int x = backdrop.x;
        play(1);
        assertTrue(level.cameraX > cameraX);
        // The backdrop moves less than the camera in a tick, while a player walking right gains on
        // the camera.
        assertTrue(backdrop.x - x < level.cameraX - cameraX);
        x = player.x;
        hold(screen.getKeyCode(Canvas.RIGHT), 2);
        assertTrue(player.x - x > level.cameraX - cameraX);
        play(10);
        assertTrue(((Projectile) find(10)).tracking);
        boolean wrapped = false;
        while (screen.scrolling) {
            x = backdrop.x;
            play(1);
            wrapped |= backdrop.x > x;
        }
        assertTrue(wrapped);
        assertFalse(EnemyUnit.current.dormant);
        play(30);
        assertNull(player.hook);
        for (int i = 0; i < 400 && GameScreen.frameFlags[1] == 0; ++i) {
            play(1);
        }
        assertEquals(4, GameScreen.frameFlags[1]);
        playUntilLevel(0, 60);
    }

    @Test
    public void dyingOnTheHookTriesAgain()
    {
        level.restart(true);
        Player player = level.player;
        player.health = 1;
        // A type 10 projectile spawned 10 pixels above a player with health 1 kills him. After 20
        // ticks a new player stands in state 4.
        Projectile.spawn(10, 0, player.x, player.y - (10 << 10), 1, null);
        play(1);
        assertEquals(1, screen.playState);
        assertEquals(2, GameScreen.frameFlags[1]);
        play(20);
        assertEquals(0, screen.playState);
        assertNotSame(player, level.player);
        assertEquals(4, level.player.state);
    }

    @Test
    public void aTrackingShotMakesTheScreenFlashForEightTicks()
    {
        Player player = level.player;
        Projectile shot = Projectile.spawn(9, 0, player.x, player.y - (15 << 10), 0, null);
        shot.tracking = true;
        play(1);
        assertTrue(player.hurt);
        play(6);
        assertTrue(player.hurt);
        play(1);
        assertFalse(player.hurt);
    }

    @Test
    public void aQueuedAttackThenUpWinsTheRound()
    {
        Player player = level.player;
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        player.tryAttack(true);
        play(1);
        assertEquals(33, player.frameIndex);
        assertEquals(2, screen.playState);
        playUntilLevel(1, 30);
    }

    @Test
    public void aRetryKeepsStatsAndWrecksANewLevelResetsThemAndTheLastWraps()
    {
        moveTo(1050, 136);
        EnemyUnit wall = (EnemyUnit) find(13);
        wall.health = 1;
        hold(Canvas.KEY_NUM5, 1);
        play(20);
        assertEquals(4, wall.frameIndex);
        Stats stats = level.stats;
        level.restart(false);
        assertSame(stats, level.stats);
        moveTo(1050, 136);
        assertEquals(4, find(13).frameIndex);
        level.restart(true);
        assertNotSame(stats, level.stats);
        assertEquals(1, level.number);
        level.restart(true);
        assertEquals(0, level.number);
    }

    @Test
    public void aFullSpriteTableGivesNullAndWhatWantsASlotGoesOnWithout()
    {
        moveTo(340, 136);
        // Over the pit, falling past tile row 18 with nothing below it yet.
        Projectile shot = Projectile.spawn(10, 11, 368 << 10, 147 << 10, 26, null);
        shot.tracking = true;
        shot.vy = 1024;
        fillTable();
        play(1);
        assertFalse(shot.active);
        // The type 21 unit finds no slot for its marker.
        Player player = level.player;
        player.x = 1600 << 10;
        screen.moveCamera();
        play(1);
        // A second fill leaves the type 21 unit no slot for its marker, yet it still locks the
        // player.
        fillTable();
        play(1);
        assertTrue(player.locked);
        assertNull(find(22));
    }

    @Test
    public void aRecordsMirrorBitsKeepItsFrame()
    {
        Sprite wreck = screen.spawnUnit(12, -1);
        // Byte 0xC1 carries both top bits, which become the top bits of flags, while its low value
        // 1 becomes the frame.
        wreck.parseHeader(new byte[] { 12, 0, 100, 0, 100, (byte) 0xC1, 0 });
        assertEquals(1, wreck.frameIndex);
        assertEquals(0xC0000000, wreck.flags & 0xFF000000);
    }
}
