#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/res/:
a.bin  the sprite set of each type (entry = type), read by SpriteSet.load
b.bin  the part table of each sheet (entry = sheet id), read by SpriteSheet.load
N.png  sheet N's image: placeholder art, one plain colour per sheet
l.bin  the levels (entry = level), read by Level.restart
Each .bin is a pack: a table of 4-byte offsets, one per entry, then the entries."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources", "res")

# Boxes are left, right, top, bottom in pixels from the sprite's anchor (its feet).
STAND, CROUCH = (-6, 6, -30, 0), (-6, 6, -18, 0)
SOLDIER, SHOT = (-6, 6, -30, 0), (-3, 3, -3, 3)

# Each type: its sheet colour and its sequences as (box, ticks); a sequence for every frame set.
SETS = {
    0: (0x3080FF, [(STAND, 4), (STAND, 4), (CROUCH, 4), (STAND, 8), ((-8, 8, -6, 0), 16),
                   (STAND, 4), (STAND, 4), (STAND, 3), (STAND, 3), (CROUCH, 3), (STAND, 4),
                   (CROUCH, 4), (STAND, 4), (CROUCH, 4), (STAND, 2), (STAND, 2), (STAND, 2),
                   (STAND, 1), (STAND, 2), (STAND, 2), (STAND, 2), (STAND, 2), (STAND, 3),
                   (CROUCH, 6), (CROUCH, 6), (STAND, 4), (STAND, 3), (STAND, 3), (CROUCH, 3),
                   (STAND, 3), (STAND, 6), (CROUCH, 6), (STAND, 3), (STAND, 8), (STAND, 1),
                   (STAND, 4)]),
    1: (0xE03030, [(SOLDIER, 4), (SOLDIER, 6), (SOLDIER, 10)] + [(SOLDIER, 4)] * 9),
    2: (0xE07030, [((-6, 6, -24, 0), 4)] * 12),
    3: (0xC02080, [(SOLDIER, 4), (SOLDIER, 6), (SOLDIER, 10)] + [(SOLDIER, 4)] * 9),
    4: (0xA00000, [((-8, 8, -16, 0), 4), ((-8, 8, -16, 0), 6), ((-8, 8, -16, 0), 10)]
       + [((-8, 8, -16, 0), 4)] * 9),
    5: (0xFF60A0, [((-8, 8, -20, 0), 4), ((-8, 8, -20, 0), 6), ((-8, 8, -20, 0), 10)]
       + [((-8, 8, -20, 0), 4)] * 9),
    6: (0x60A060, [((-6, 6, -20, 0), 4)]),
    7: (0x30E030, [((-5, 5, -10, 0), 4)] * 3),
    8: (0x808080, [(SHOT, 1)]),
    9: (0xFFFF00, [(SHOT, 2)] * 2),
    10: (0xFFFFFF, [((-3, 3, -2, 2), 2)] * 6 + [(SHOT, 2), ((-4, 4, -4, 4), 4), ((-4, 4, -4, 4), 4)]
         + [(SHOT, 2)] * 4),
    11: (0x808000, [((-10, 10, -36, 0), 4)] * 4),
    12: (0xFF8000, [((-6, 6, -6, 6), 6)]),
    13: (0x906040, [((-8, 8, -40, 0), 4)] * 3 + [((-8, 8, -40, 0), 8), ((-8, 8, -8, 0), 4)]),
    14: (0x303070, [((-16, 16, -24, 0), 4)]),
    15: (0x40C0C0, [((-6, 6, -6, 6), 4)]),
    16: (0xFFC0C0, [(SHOT, 2)]),
    17: (0xA000A0, [((-10, 10, -10, 10), 4)] * 6),
    18: (0xC0C0C0, [((-2, 2, -24, -18), 1), ((-2, 2, -24, -18), 4)]),
    19: (0xFF0000, [((-20, 20, -12, 12), 4)] + [((-20, 20, -48, 0), 4)] * 4 + [((-20, 20, -48, 0), 20)]),
    20: (0xFFA000, [((-6, 6, -6, 6), 6)]),
    21: (0x00FFFF, [((-8, 8, -24, 0), 4)]),
    22: (0xFFFF80, [((-4, 4, -8, 0), 4)] * 6),
}


def pack(entries):
    data = b""
    offsets = []
    base = 4 * len(entries)
    for entry in entries:
        offsets.append(base + len(data))
        data += entry
    return b"".join(struct.pack(">i", o) for o in offsets) + data


def sprite_set(kind, seqs):
    out = struct.pack(">bbh", kind, kind, len(seqs))
    # One group a sequence: its part, drawn with its corner at the box's top left.
    for i, ((left, right, top, bottom), ticks) in enumerate(seqs):
        out += struct.pack(">hhbb", 1, i, left, top)
    out += b"\0\0\0\0" + struct.pack(">h", len(seqs))
    for i, ((left, right, top, bottom), ticks) in enumerate(seqs):
        out += struct.pack(">bbbbh", left, right, top, bottom, ticks) + bytes([i]) * ticks
    boxes = [box for box, ticks in seqs]
    # Culling extents: right, left, bottom, top.
    return out + struct.pack(">hhhh", max(b[1] for b in boxes), min(b[0] for b in boxes),
                             max(b[3] for b in boxes), min(b[2] for b in boxes))


def part_table(seqs):
    return struct.pack(">h", len(seqs)) + b"".join(
        struct.pack(">bbbb", 0, 0, right - left, bottom - top) for (left, right, top, bottom), t in seqs)


def png(width, height, colour):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes([colour >> 16, colour >> 8 & 255, colour & 255]) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def level(next_level, scroll, auto_play, tiles, records):
    out = struct.pack(">BBBhh", next_level, scroll, auto_play, len(tiles[0]), len(tiles))
    out += b"".join(bytes(row) for row in tiles)
    out += struct.pack(">h", len(records))
    for kind, x, y, frame, extra in records:
        record = struct.pack(">BHHBb", kind, x, y, frame, 0) + bytes(e & 255 for e in extra)
        out += bytes([len(record)]) + record
    return out


def fill(tiles, value, x0, x1, y0, y1):
    for y in range(y0, y1 + 1):
        for x in range(x0, x1 + 1):
            tiles[y][x] = value


MIRROR = 0x80

# Level 1: ground, a ledge to grab, a pit, a ladder up to a platform, enemies, a boss and, at the
# end, the type 21 unit that wins the round. Records: type, x px, y px, frame, the type's bytes.
level1 = [[0] * 215 for _ in range(20)]
fill(level1, 1, 0, 214, 17, 19)
# Walls at both ends keep the player's feet over the map, where the ground is.
fill(level1, 1, 0, 0, 0, 19)
fill(level1, 1, 214, 214, 0, 19)
fill(level1, 1, 26, 31, 13, 16)
fill(level1, 0, 44, 47, 17, 18)
fill(level1, 2, 56, 72, 9, 9)
fill(level1, 4, 58, 59, 10, 16)
records1 = [
    (0, 24, 136, 0, [0]),
    (7, 80, 136, 0, [10]),
    (6, 140, 136, 0, []),
    (1, 300, 136, MIRROR, [40, 0, 0, 0]),
    (4, 400, 136, MIRROR, [30, 0]),
    (7, 420, 136, 1, [1]),
    (3, 544, 72, MIRROR, [0, 1, 0, 0]),
    (7, 600, 136, 2, [3]),
    (5, 680, 136, MIRROR, [20]),
    (11, 860, 136, 0, []),
    (2, 876, 136, MIRROR, [9, 40, 2]),
    (17, 1000, 110, 0, [20, 1, 24]),
    (13, 1080, 136, 1, []),
    (15, 1120, 100, 0, [40]),
    (19, 1400, 136, 1, []),
    (21, 1600, 136, 0, [0]),
]

# Level 2: scrolls and plays itself; the player starts on the hook. Backdrops drift behind, the
# boss waits above the view for the scroll to end, and a roof at the end catches the player.
level2 = [[0] * 80 for _ in range(20)]
fill(level2, 1, 0, 79, 19, 19)
fill(level2, 1, 0, 0, 0, 19)
fill(level2, 1, 79, 79, 0, 19)
fill(level2, 2, 58, 79, 10, 10)
records2 = [
    (0, 40, 60, 0, [1]),
    (14, 60, 150, 0, []),
    (19, 100, 0, 0, []),
    (14, 140, 150, 0, []),
    (14, 220, 150, 0, []),
    (15, 300, 110, 0, [40]),
    (5, 420, 152, MIRROR, [20]),
]

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    types = range(len(SETS))
    files = {
        "a.bin": pack([sprite_set(t, SETS[t][1]) for t in types]),
        "b.bin": pack([part_table(SETS[t][1]) for t in types]),
        "l.bin": pack([level(1, 0, 0, level1, records1), level(0, 2, 1, level2, records2)]),
    }
    for t in types:
        seqs = SETS[t][1]
        files["%d.png" % t] = png(max(b[1] - b[0] for b, n in seqs), max(b[3] - b[2] for b, n in seqs), SETS[t][0])
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
