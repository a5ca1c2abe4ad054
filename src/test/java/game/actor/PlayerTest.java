/*
 * Checks the player's controls and pickups by pressing keys through TestHost and reading the
 * player's position, frame and state and the static ammo and stock arrays. Positions are fixed
 * point with 10 fraction bits, so a pixel value is shifted left by 10 before it is compared, as
 * 104 << 10 is 106496. A test that needs a place on the map gets there with moveTo, which also
 * plays two ticks so the nearby records load.
 */
package game.actor;

import static game.actor.TestHost.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayerTest {

    GameScreen screen;
    Player player;

    @Before
    public void start()
    {
        screen = boot();
        player = screen.level.player;
    }

    @Test
    public void walksBothWaysAndCrouches()
    {
        int x = player.x;
        // The right move comes from getKeyCode's game action and the left move from number key 4,
        // so both kinds of key code are covered.
        hold(screen.getKeyCode(Canvas.RIGHT), 5);
        assertTrue(player.x > x);
        x = player.x;
        hold(Canvas.KEY_NUM4, 5);
        assertTrue(player.x < x);
        assertTrue(player.direction != 0);
        screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        play(2);
        assertEquals(2, player.frameIndex);
        assertEquals(-18, player.boxTop);
    }

    @Test
    public void jumpsOntoTheLedgeAndGrabsIt()
    {
        moveTo(196, 136);
        hold(Canvas.KEY_NUM3, 1);
        play(20);
        // The ledge's top is tile row 13.
        assertEquals(104 << 10, player.y);
        assertTrue((player.state & 1) != 0);
    }

    @Test
    public void climbsTheLadderOntoThePlatform()
    {
        moveTo(470, 136);
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        play(3);
        assertEquals(2, player.state);
        play(30);
        // The platform's top is tile row 9.
        assertEquals(72 << 10, player.y);
        assertTrue((player.state & 1) != 0);
    }

    @Test
    public void firesAShotThatKillsTheSoldier()
    {
        moveTo(262, 136);
        hold(Canvas.KEY_NUM5, 1);
        // One press of 5 spends a round from the first weapon's 10.
        assertEquals(9, Player.ammo[0]);
        assertNotNull(find(10));
        play(40);
        assertNull(find(1));
        assertEquals(1, screen.level.stats.kills);
    }

    @Test
    public void reloadsSwitchesWeaponAndThrows()
    {
        hold(Canvas.KEY_NUM5, 1);
        play(10);
        hold(Canvas.KEY_NUM9, 1);
        // Key 9 fills the clip back to 10 after the shot left it at 9.
        assertEquals(10, Player.ammo[0]);
        play(10);
        hold(Canvas.KEY_NUM0, 1);
        assertEquals(1, player.weaponIndex);
        play(10);
        hold(Canvas.KEY_NUM7, 3);
        assertEquals(2, Player.ammo[2]);
        Sprite grenade = find(10);
        assertEquals(6, grenade.frameIndex);
        // It lands and bursts.
        play(20);
        assertFalse(grenade.active);
    }

    @Test
    public void pickupsRaiseStockThrowsAndHealth()
    {
        int stock = Player.stock[1];
        moveTo(80, 136);
        play(12);
        // The pickup adds 10 to the second weapon's stock, but the count stops at 99, so a stock
        // of 95 would be expected at 99.
        assertEquals(Math.min(99, stock + 10), Player.stock[1]);
        Player.ammo[2] = 1;
        moveTo(420, 136);
        assertEquals(2, Player.ammo[2]);
        player.health = 5;
        moveTo(600, 136);
        assertEquals(8, player.health);
    }

    @Test
    public void diesAndTheLevelRestartsWithTheKilledStillGone()
    {
        moveTo(262, 136);
        // The soldier is killed before the player dies. After the restart it must stay gone while
        // type 6 comes back, so a kill outlasts a retry.
        find(1).kill();
        player.health = 0;
        play(10);
        assertEquals(3, player.frameIndex);
        play(30);
        Player again = screen.level.player;
        assertNotSame(player, again);
        assertEquals(10, again.health);
        moveTo(262, 136);
        assertNull(find(1));
        assertNotNull(find(6));
    }
}
