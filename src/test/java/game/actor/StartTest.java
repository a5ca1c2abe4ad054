/*
 * Starts the real GameMIDlet in headless MicroEmulator with an in-memory record store. After half
 * a second it checks that the screen is shown, the starting health, ammo and stock, and that the
 * loop has put a PatrolUnit in slot 1.
 */
package game.actor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void theEmulatorStartsTheGameOnLevelOne() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.actor.GameMIDlet" });
        GameScreen screen = GameScreen.instance;
        assertNotNull(screen);
        Thread.sleep(500);
        assertTrue(screen.isShown());
        Player player = screen.level.player;
        assertEquals(10, player.health);
        assertEquals(10, Player.ammo[player.weaponIndex]);
        assertEquals(99, Player.stock[player.weaponIndex]);
        assertEquals(3, Player.ammo[2]);
        // The loop runs: the records on the first screen have come into play.
        assertTrue(Hud.sprites[1] instanceof PatrolUnit);
    }
}
