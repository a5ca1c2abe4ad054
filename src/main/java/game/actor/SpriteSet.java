package game.actor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite's parts, part groups and animation sequences, read from a resource. The image sheets
 * are shared in static tables indexed by sheet id.
 */
public final class SpriteSet {

    /**
     * 32 slots each. Sheet ids read from data must stay below 32.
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

    public byte[] frameX;
    public byte[] frameY;
    public byte[] frameW;
    public byte[] frameFlags;

    public short originX;
    public short originY;
    public short width;
    public short height;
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
    public final void draw(Graphics g, int x, int y, int direction, int frameNum, int srcX, int srcY)
    {
        int mirrorX = direction & 0x80000000;
        int mirrorY = direction & 0x40000000;
        // Bits 31 and 30 are the mirror flags and the low 24 bits select the sequence.
        int seqIndex = direction & 0xFFFFFF;
        int groupIndex = seqFrames[seqIndex][frameNum];
        int count = groupSizes[groupIndex];
        for (int p = 0; p < count; ++p) {
            // Masked to 16 bits so a part id above 32767 does not sign-extend into the mirror
            // bits.
            int partId = 0xFFFF & partIds[groupIndex][p];
            int ox = partOffsetX[groupIndex][p];
            if (mirrorX != 0) {
                ox = -ox;
            }
            int oy = partOffsetY[groupIndex][p];
            if (mirrorY != 0) {
                oy = -oy;
            }
            sheet.draw(g, x + ox, y + oy, partId | mirrorX | mirrorY, srcX, srcY);
        }
    }

    static {
        // Slot 0 starts marked as loaded.
        sheets = new SpriteSheet[32];
        loaded = new boolean[32];
        loaded[0] = true;
        sheetIds = new int[32];
    }

    /**
     * Returns null on any read or load failure. Sheets are loaded once and shared by every set
     * with the same id.
     */
    public static final SpriteSet load(int level)
    {
        SpriteSet set = new SpriteSet();
        try {
            InputStream in;
            final byte sheetIndex = GameMIDlet.readByte(in = GameMIDlet.openResource("/res/a.bin", level));
            set.sheetId = (short)GameMIDlet.readByte(in);
            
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
            
            // Four bytes between the group and sequence tables are skipped.
            in.read();
            in.read();
            in.read();
            in.read();

            set.seqCount = GameMIDlet.readShort(in);
            set.frameX = new byte[set.seqCount];
            set.frameY = new byte[set.seqCount];
            set.frameW = new byte[set.seqCount];
            set.frameFlags = new byte[set.seqCount];
            set.seqLengths = new short[set.seqCount];
            set.seqFrames = new short[set.seqCount][];
            for (int s = 0; s < set.seqCount; ++s) {
                set.frameX[s] = GameMIDlet.readByte(in);
                set.frameY[s] = GameMIDlet.readByte(in);
                set.frameW[s] = GameMIDlet.readByte(in);
                set.frameFlags[s] = GameMIDlet.readByte(in);
                set.seqLengths[s] = GameMIDlet.readShort(in);
                set.seqFrames[s] = new short[set.seqLengths[s]];
                for (int f = 0; f < set.seqLengths[s]; ++f) {
                    // Frame entries are unsigned bytes, so a sequence can reference groups 0 to
                    // 255.
                    set.seqFrames[s][f] = (short)GameMIDlet.readByte(in);
                    if (set.seqFrames[s][f] < 0) {
                        set.seqFrames[s][f] += 256;
                    }
                }
            }
            set.originX = GameMIDlet.readShort(in);
            set.originY = GameMIDlet.readShort(in);
            set.width = GameMIDlet.readShort(in);
            set.height = GameMIDlet.readShort(in);
            in.close();
            loaded[set.sheetId] = true;
            sheetIds[sheetIndex] = set.sheetId;
            if (sheets[set.sheetId] == null) {
                sheets[set.sheetId] = SpriteSheet.load(set.sheetId);
            }
            set.sheet = sheets[set.sheetId];
            return set;
        }
        catch (Exception ex) {
            return null;
        }
    }
}
