package game.actor;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image and the rectangle of each part in it. The art shipped is a placeholder: each sheet is
 * one plain colour, so every part shows as a box.
 */
public final class SpriteSheet {

    private Image image;

    /**
     * x, y, width and height of each part.
     */
    private byte[] parts;

    /**
     * The image is /res/id.png; the part table is entry id of /res/b.bin.
     */
    public static SpriteSheet load(int id) throws IOException
    {
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = Image.createImage("/res/" + id + ".png");
        DataInputStream in = GameMIDlet.openResource("/res/b.bin", id);
        sheet.parts = new byte[GameMIDlet.readShort(in) * 4];
        in.readFully(sheet.parts);
        in.close();
        return sheet;
    }

    /**
     * Draws a part with its corner at x, y. Bit 31 of part mirrors it across x, so that it
     * extends to the left, and bit 30 across y, so that it extends up.
     */
    public final void draw(Graphics g, int x, int y, int part, int variant, int palette)
    {
        int p = (part & 0xFFFF) * 4;
        int width = parts[p + 2];
        int height = parts[p + 3];
        // MIDP transforms: 2 mirrors across x, 1 across y, and 3 is both.
        int transform = 0;
        if ((part & 0x80000000) != 0) {
            x -= width;
            transform = 2;
        }
        if ((part & 0x40000000) != 0) {
            y -= height;
            transform ^= 1;
        }
        g.drawRegion(image, parts[p], parts[p + 1], width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
