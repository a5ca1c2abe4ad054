package game.actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Boots MicroEmulator without a window, with this MIDlet that does nothing, so that a test makes
 * the game's screen itself and turns its loop by hand: each turn a tick, then a paint.
 */
public class TestHost extends MIDlet {

    static GameScreen screen;
    static Graphics graphics;

    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static GameScreen boot()
    {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", TestHost.class.getName() });
            graphics = Image.createImage(176, 176).getGraphics();
        }
        return screen = new GameScreen();
    }

    static void play(int ticks)
    {
        for (int i = 0; i < ticks; ++i) {
            screen.tick();
            screen.paint(graphics);
        }
    }

    /**
     * Holds a key for a number of ticks, then lets it go and plays one tick more.
     */
    static void hold(int keyCode, int ticks)
    {
        screen.keyPressed(keyCode);
        play(ticks);
        screen.keyReleased(keyCode);
        play(1);
    }

    static Sprite find(int type)
    {
        for (int i = 0; i < Hud.count; ++i) {
            if (Hud.sprites[i] != null && Hud.sprites[i].type == type) {
                return Hud.sprites[i];
            }
        }
        return null;
    }

    /**
     * Moves the player to a pixel and lets the records the view reaches come into play.
     */
    static Player moveTo(int x, int y)
    {
        Player player = screen.level.player;
        player.x = x << 10;
        player.y = y << 10;
        screen.moveCamera();
        play(2);
        return player;
    }
}
