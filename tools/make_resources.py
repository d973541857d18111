#!/usr/bin/env python3
"""Writes the game's binary data files into src/main/resources:
the parameter block /k45.hex, the level table /k30.hex, the pressed-font palette /k42.hex,
and the placeholder sprite sheets (flat colours, in the format SpriteSheet.load reads):
/k13.hex font, /k14.hex title, /k15.hex scroll arrows, /k16.hex logo, /k20.hex ball,
/k21.hex hoop, /k22.hex digits and basket icon, /k23.hex clock icon, /k81.hex screen frame,
/k01.hex to /k03.hex level pictures.
Run: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

ALPHABET = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            ".,:!?'-()/+")
ITEM_HEIGHT = 12
LEVELS = 3


def be32(v):
    return struct.pack(">I", v & 0xffffffff)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def signed(values):
    return bytes(v & 255 for v in values)


def stored_blocks(pixels):
    # Stored deflate blocks as load() assembles them: one block, or 65535, 65535 and the rest.
    if len(pixels) <= 65535:
        parts = [pixels]
    else:
        parts = [pixels[:65535], pixels[65535:131070], pixels[131070:]]
    out = b""
    for i, part in enumerate(parts):
        n = len(part)
        out += bytes([1 if i == len(parts) - 1 else 0, n & 255, n >> 8, ~n & 255, (~n >> 8) & 255])
        out += part
    return out


def trailer(rows):
    pixels = b"".join(b"\0" + bytes(r) for r in rows)
    adler = be32(zlib.adler32(pixels))
    idat = b"IDAT\x78\xda" + stored_blocks(pixels) + adler
    return adler + be32(zlib.crc32(idat))


def sheet(width, height, palette, frames, flip_h=False, flip_v=False):
    """frames: list of (x, y, rows) with rows a list of lists of palette indices; None is empty.
    width/height 104x224 marks a 360x480 sheet."""
    plte = b"".join(bytes(c) for c in palette)
    header = (32 if flip_h else 0) | (64 if flip_v else 0)
    data = bytes([header, width, height, len(palette) & 255]) + plte + be32(zlib.crc32(b"PLTE" + plte))
    data += bytes([len(frames)])
    for frame in frames:
        if frame is None:
            data += bytes(4)
            continue
        x, y, rows = frame
        w, h = len(rows[0]), len(rows)
        mw, mh = (104, 224) if (w, h) == (360, 480) else (w, h)
        data += signed([x, mw, y, mh]) + b"".join(b"\0" + bytes(r) for r in rows)
        variants = [rows]
        if flip_h:
            variants.append([r[::-1] for r in rows])
        if flip_v:
            variants.append(rows[::-1])
            if flip_h:
                variants.append([r[::-1] for r in rows[::-1]])
        data += b"".join(trailer(v) for v in variants)
    n = len(data)
    if n > 32767:
        size = bytes([n & 255, ((n >> 8) & 127) | 128, n >> 15])
    else:
        size = bytes([n & 255, n >> 8])
    return size + data


def block(w, h, index=1):
    return [[index] * w for _ in range(h)]


def disc(size, index, top=0):
    r = size / 2.0
    return [[index if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r else 0 for x in range(size)]
            for y in range(top, size)]


TRANSPARENT = (0, 0, 0)


def main():
    os.makedirs(OUT, exist_ok=True)
    # Parameter block: one length byte, then the bytes (read signed).
    params = [0] * 40
    params[0:15] = [60, 8, ITEM_HEIGHT, 6, 2, 20, 3, 20, 4, 12, 2, 16, 4, 10, 6]
    params[15:18] = [0x10, 0x20, 0x40]      # splash background colour
    params[18:20] = [10, 10]                # splash and logo hold, tenths of a second
    params[20:22] = [-6, -7]                # left and right soft keys
    params[22:28] = [160, 160, 160, 255, 255, 255]  # brightness scale and target
    params[28] = 0                          # initialScroll
    params[29] = -5                         # select key
    params[30] = LEVELS
    params[31] = 0                          # splash, logo and title all in the sprite format
    params[32] = 1                          # menu picture /k01.hex
    write("k45.hex", bytes([len(params)]) + signed(params))

    # Level table: 2-byte little-endian length, 4 tint bytes, then baskets, seconds, aim dots.
    levels = [100, 90, 100, 60] + [1, 60, 6] + [2, 50, 4] + [3, 45, 0]
    write("k30.hex", struct.pack("<H", len(levels)) + signed(levels))

    # Pressed soft-key / disabled item font palette: count byte, then RGB triples.
    write("k42.hex", bytes([2]) + bytes(TRANSPARENT + (128, 128, 128)))

    write("k13.hex", sheet(6, ITEM_HEIGHT, [TRANSPARENT, (255, 255, 255)],
                           [(1, 0, block(5, ITEM_HEIGHT)) for _ in ALPHABET]))
    write("k14.hex", sheet(120, 24, [TRANSPARENT, (240, 200, 40)], [(0, 0, block(120, 24))]))
    write("k16.hex", sheet(140, 40, [TRANSPARENT, (200, 40, 40)], [(0, 0, block(140, 40))]))
    write("k15.hex", sheet(9, 5, [TRANSPARENT, (255, 255, 255)],
                           [(0, 0, block(9, 5)), (0, 0, block(9, 5))]))
    write("k20.hex", sheet(30, 30, [TRANSPARENT, (240, 120, 20), (40, 40, 40), (255, 255, 255)],
                           [(0, 0, disc(30, 1)), (0, 7, disc(30, 1, 7)),
                            (0, 0, block(4, 4, 3)), (0, 0, block(30, 6, 2))]))
    # Hoop: frame 0 the rim and net sides in front of the ball, frame 1 the backboard behind it.
    # The net's sides stand inside the bumpers at 10 (radius 8) and 42 (radius 4).
    front = [[1 if y < 3 or x in (7, 8, 28, 29) else 0 for x in range(36)] for y in range(28)]
    write("k21.hex", sheet(48, 40, [TRANSPARENT, (230, 90, 20), (230, 230, 230)],
                           [(10, 0, front), (0, -12, block(6, 40, 2))], flip_h=True))
    digits = [(0, 0, [[1 if 0 < x < 6 else 0 for x in range(8)] for _ in range(10)])
              for _ in range(10)]
    digits.append((0, 0, [[1 if x == 1 else 0 for x in range(4)] for _ in range(10)]))
    digits.append((0, 0, block(10, 10, 2)))
    write("k22.hex", sheet(10, 10, [TRANSPARENT, (255, 230, 60), (240, 120, 20)], digits))
    write("k23.hex", sheet(10, 10, [TRANSPARENT, (255, 255, 255)], [(0, 0, block(10, 10))]))
    write("k81.hex", sheet(180, 160, [TRANSPARENT, (20, 30, 70)],
                           [(0, 0, block(180, 160)) for _ in range(8)]))
    colours = [(40, 120, 60), (60, 80, 150), (150, 70, 60)]
    for n in range(1, LEVELS + 1):
        write("k%02d.hex" % n, sheet(104, 224, [TRANSPARENT, colours[n - 1]],
                                     [(0, 0, block(360, 480))], flip_v=True))


if __name__ == "__main__":
    main()
