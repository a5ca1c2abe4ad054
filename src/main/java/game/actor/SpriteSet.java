/*
 * Loads and draws a sprite's animation data: parts grouped into frames, sequences of those groups,
 * a box for each sequence and overall bounds. The images sit in a SpriteSheet shared by every set
 * naming the same sheet id. load reads one record from the resource by type and caches its
 * SpriteSheet in the static arrays. draw turns a flags word plus a tick into the parts of one
 * group and passes each to that sheet.
 */
package game.actor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {

    /**
     * Static tables with 32 entries each: sheets and loaded are indexed by sheet id, sheetIds by
     * the record's first byte. An index outside 0..31 makes load return null.
     */
    public static SpriteSheet[] sheets;
    public static boolean[] loaded;
    public static int[] sheetIds;

    private short groupCount;
    private short[] groupSizes;
    private short[][] partIds;
    public byte[][] partOffsetX;
    public byte[][] partOffsetY;

    private short seqCount;
    private short[] seqLengths;
    private short[][] seqFrames;

    public byte[] boxLeft;
    public byte[] boxRight;
    public byte[] boxTop;
    public byte[] boxBottom;

    public short boundsRight;
    public short boundsLeft;
    public short boundsBottom;
    public short boundsTop;
    public short sheetId;

    private SpriteSheet sheet;

    private SpriteSet()
    {
    }

    public final short getSeqCount()
    {
        return seqCount;
    }

    public final short getSeqLength(int seqIndex)
    {
        return seqLengths[seqIndex];
    }

    // Draws the part-group that the sequence frame points at.
    public final void draw(Graphics g, int x, int y, int flags, int tick, int variant, int palette)
    {
        // Bit 31 mirrors horizontally, bit 30 vertically, and the low 24 bits pick the sequence.
        // tick must be below that sequence's length from getSeqLength.
        int mirrorX = flags & 0x80000000;
        int mirrorY = flags & 0x40000000;
        int seqIndex = flags & 0xFFFFFF;
        int groupIndex = seqFrames[seqIndex][tick];
        int count = groupSizes[groupIndex];
        for (int p = 0; p < count; ++p) {
            // The mask keeps a negative stored id from sign-extending into bits 31 and 30, which
            // would read as mirror flags once combined below.
            int partId = 0xFFFF & partIds[groupIndex][p];
            int ox = partOffsetX[groupIndex][p];
            // Mirroring negates each part's offset from the anchor as well as flipping the part
            // itself.
            if (mirrorX != 0) {
                ox = -ox;
            }
            int oy = partOffsetY[groupIndex][p];
            if (mirrorY != 0) {
                oy = -oy;
            }
            sheet.draw(g, x + ox, y + oy, partId | mirrorX | mirrorY, variant, palette);
        }
    }

    static {
        sheets = new SpriteSheet[32];
        loaded = new boolean[32];
        loaded[0] = true;
        sheetIds = new int[32];
    }

    public static final SpriteSet load(int type)
    {
        SpriteSet set = new SpriteSet();
        try {
            InputStream in;
            // Record layout: a sheet index byte, a sheet id byte and a group count. Each group
            // then has a part count, and each part has an id short and signed x and y offset
            // bytes.
            final byte sheetIndex = GameMIDlet.readByte(in = GameMIDlet.openResource("/res/a.bin", type));
            set.sheetId = GameMIDlet.readByte(in);
            
            set.groupCount = GameMIDlet.readShort(in);
            set.groupSizes = new short[set.groupCount];
            set.partIds = new short[set.groupCount][];
            set.partOffsetX = new byte[set.groupCount][];
            set.partOffsetY = new byte[set.groupCount][];
            for (int g = 0; g < set.groupCount; ++g) {
                set.groupSizes[g] = GameMIDlet.readShort(in);
                set.partIds[g] = new short[set.groupSizes[g]];
                set.partOffsetX[g] = new byte[set.groupSizes[g]];
                set.partOffsetY[g] = new byte[set.groupSizes[g]];
                for (int p = 0; p < set.groupSizes[g]; ++p) {
                    set.partIds[g][p] = GameMIDlet.readShort(in);
                    set.partOffsetX[g][p] = GameMIDlet.readByte(in);
                    set.partOffsetY[g][p] = GameMIDlet.readByte(in);
                }
            }
            
            // Four bytes between the group and sequence tables are read and discarded.
            in.read();
            in.read();
            in.read();
            in.read();

            set.seqCount = GameMIDlet.readShort(in);
            set.boxLeft = new byte[set.seqCount];
            set.boxRight = new byte[set.seqCount];
            set.boxTop = new byte[set.seqCount];
            set.boxBottom = new byte[set.seqCount];
            set.seqLengths = new short[set.seqCount];
            set.seqFrames = new short[set.seqCount][];
            // Each sequence has box left, right, top and bottom bytes, a frame count, then one
            // byte per frame naming a group.
            for (int s = 0; s < set.seqCount; ++s) {
                set.boxLeft[s] = GameMIDlet.readByte(in);
                set.boxRight[s] = GameMIDlet.readByte(in);
                set.boxTop[s] = GameMIDlet.readByte(in);
                set.boxBottom[s] = GameMIDlet.readByte(in);
                set.seqLengths[s] = GameMIDlet.readShort(in);
                set.seqFrames[s] = new short[set.seqLengths[s]];
                for (int f = 0; f < set.seqLengths[s]; ++f) {
                    set.seqFrames[s][f] = GameMIDlet.readByte(in);
                    // Group indices are stored as bytes; adding 256 makes them 0..255, so byte -56
                    // becomes group 200.
                    if (set.seqFrames[s][f] < 0) {
                        set.seqFrames[s][f] += 256;
                    }
                }
            }
            set.boundsRight = GameMIDlet.readShort(in);
            set.boundsLeft = GameMIDlet.readShort(in);
            set.boundsBottom = GameMIDlet.readShort(in);
            set.boundsTop = GameMIDlet.readShort(in);
            in.close();
            loaded[set.sheetId] = true;
            sheetIds[sheetIndex] = set.sheetId;
            // The sheet is loaded only the first time its id is seen; later sets share it.
            if (sheets[set.sheetId] == null) {
                sheets[set.sheetId] = SpriteSheet.load(set.sheetId);
            }
            set.sheet = sheets[set.sheetId];
            return set;
        }
        catch (Exception ex) {
            // Any failure while reading, including a bad index into the static tables, yields null
            // instead of a partial set.
            return null;
        }
    }
}
