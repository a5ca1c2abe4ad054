package game.actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game screen, whose thread runs the game loop. Also holds the helpers that
 * read the binary resources.
 */
public final class GameMIDlet extends MIDlet {

    private static final Random random = new Random();

    protected void startApp()
    {
        // startApp comes again after a pause; the game is made only once.
        if (GameScreen.instance == null) {
            Display.getDisplay(this).setCurrent(new GameScreen());
            new Thread(GameScreen.instance).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Reads length bytes at offset as one unsigned big-endian value.
     */
    public static int readValue(byte[] data, int offset, int length)
    {
        int value = 0;
        for (int i = 0; i < length; ++i) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static byte readByte(InputStream in) throws IOException
    {
        return (byte) in.read();
    }

    public static short readShort(InputStream in) throws IOException
    {
        int high = in.read();
        return (short) ((high << 8) | in.read());
    }

    /**
     * A resource pack starts with a table of 4-byte offsets, one per entry, counted from the start
     * of the pack. The stream returned stands at the first byte of entry.
     */
    public static DataInputStream openResource(String name, int entry) throws IOException
    {
        DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream(name));
        in.skipBytes(entry * 4);
        in.skipBytes(in.readInt() - entry * 4 - 4);
        return in;
    }

    /**
     * Returns 0 to n - 1.
     */
    public static int random(int n)
    {
        return random.nextInt(n);
    }
}
