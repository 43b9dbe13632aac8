"""Encoder for the game's sprite block format (see Sprite.java and the sprite format spec).

A block holds palettes (rows of ARGB colours), frames, animations and an optional font glyph table.
All multi-byte values are little-endian. Typical use:

    pals = [[argb(0, 0, 0, 0), argb(255, 0, 0)]]
    frames = [solid_frame(16, 16, 1, -8, -16)]
    data = encode_block(pals, frames, [anim((0, 4))])

Colour index 255 is always transparent, and so is any colour whose alpha byte is 0: give visible
colours alpha 255 (argb() does by default).
"""

import struct
from collections import namedtuple

TRANSPARENT = 255

# kind 0: payload = bytes([color]); kind 1: bytes([color]) + mask; kind 2: one index per pixel.
Frame = namedtuple("Frame", "w h ox oy kind payload")


def argb(r, g, b, a=255):
    """One palette entry; alpha 255 is opaque, 0 is invisible."""
    return (a << 24) | (r << 16) | (g << 8) | b


def _check(value, lo, hi, what):
    if not lo <= value <= hi:
        raise ValueError("%s %r outside %d..%d" % (what, value, lo, hi))
    return value


def solid_frame(w, h, color, ox=0, oy=0):
    """A w x h box in colour index `color` (255 = blank: draws nothing but keeps its size)."""
    return Frame(w, h, ox, oy, 0, bytes([_check(color, 0, 255, "color")]))


def blank_frame(w, h, ox=0, oy=0):
    """A frame that draws nothing but has a size, e.g. the space of a font."""
    return solid_frame(w, h, TRANSPARENT, ox, oy)


def mask_frame(rows, color, ox=0, oy=0, width=None):
    """A 1-bit frame from rows top to bottom. A row is a string ('#' or 'X' set, anything else
    clear) or a sequence of truthy values. Set pixels draw in colour index `color`."""
    rows = [[ch in "#X" for ch in r] if isinstance(r, str) else [bool(v) for v in r] for r in rows]
    w = width if width is not None else max([len(r) for r in rows] or [0])
    mask = bytearray()
    for r in rows:
        line = bytearray((w + 7) // 8)
        for x, bit in enumerate(r[:w]):
            if bit:
                line[x >> 3] |= 0x80 >> (x & 7)
        mask += line
    return Frame(w, len(rows), ox, oy, 1, bytes([_check(color, 0, 255, "color")]) + bytes(mask))


def indexed_frame(rows, ox=0, oy=0):
    """A frame with one colour index per pixel (rows of ints, 255 = transparent)."""
    w = len(rows[0]) if rows else 0
    if any(len(r) != w for r in rows):
        raise ValueError("rows of unequal length")
    return Frame(w, len(rows), ox, oy, 2, bytes(v for r in rows for v in r))


def anim(*steps):
    """An animation from steps. A step is a frame index or a tuple
    (frame, ticks=1, dx=0, dy=0): ticks = game frames it lasts, dx/dy = movement in pixels."""
    out = []
    for s in steps:
        s = (s,) if isinstance(s, int) else tuple(s)
        frame, ticks, dx, dy = (s + (1, 0, 0)[len(s) - 1:])[:4]
        out.append((_check(frame, 0, 255, "step frame"), _check(ticks, 1, 255, "ticks"),
                    _check(dx, -128, 127, "dx"), _check(dy, -128, 127, "dy")))
    return out


def glyph_table(entries):
    """The 512-byte font table from {char code (0..127): (frame index, advance in px)}."""
    table = bytearray(512)
    for code, (frame, advance) in entries.items():
        _check(code, 0, 127, "char code")
        table[4 * code] = _check(frame, 0, 255, "glyph frame")
        table[4 * code + 2] = _check(advance, 0, 255, "advance")
    return bytes(table)


def encode_block(palettes, frames, anims=(), glyphs=b""):
    """The bytes of one sprite block. palettes: list of rows of ARGB ints, all of one length
    (a row per palette, a column per colour index)."""
    n_colors = len(palettes[0]) if palettes else 0
    if any(len(p) != n_colors for p in palettes):
        raise ValueError("palettes of unequal length")
    out = bytearray(struct.pack("<HH", _check(n_colors, 0, 0xffff, "colours"),
                                _check(len(palettes), 0, 0xffff, "palettes")))
    for p in palettes:
        out += struct.pack("<%dI" % n_colors, *[c & 0xffffffff for c in p])
    out += struct.pack("<H", _check(len(frames), 0, 0xffff, "frames"))
    for f in frames:
        out += struct.pack("<HHhhB", _check(f.w, 0, 0xffff, "w"), _check(f.h, 0, 0xffff, "h"),
                           _check(f.ox, -0x8000, 0x7fff, "ox"), _check(f.oy, -0x8000, 0x7fff, "oy"), f.kind)
        size = {0: 1, 1: 1 + (f.w + 7) // 8 * f.h, 2: f.w * f.h}[f.kind]
        if len(f.payload) != size:
            raise ValueError("frame payload is %d bytes, expected %d" % (len(f.payload), size))
        out += f.payload
    out += struct.pack("<H", _check(len(anims), 0, 0xffff, "anims"))
    for a in anims:
        out.append(_check(len(a), 0, 255, "steps"))
        for frame, ticks, dx, dy in a:
            if frame >= len(frames):
                raise ValueError("step names frame %d of %d" % (frame, len(frames)))
            out += struct.pack("<BBbb", frame, ticks, dx, dy)
    out += struct.pack("<H", _check(len(glyphs), 0, 0xffff, "glyph bytes")) + glyphs
    return bytes(out)


# Font: a 5x7 pixel font in a 9-row cell (rows 7-8 hold descenders). Each glyph is rows of '#'
# (ink) and '.', separated by spaces, top row first; missing rows at the bottom are blank.
# Blank columns at the sides are trimmed, so the font is proportional.
FONT_CELL_HEIGHT = 9
FONT_SPACE_WIDTH = 3
FONT_COLOR = 1

_GLYPHS = {
    "!": "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
    '"': ".#.#. .#.#. .#.#.",
    "#": ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
    "$": "..#.. .#### #.#.. .###. ..#.# ####. ..#..",
    "%": "##... ##..# ...#. ..#.. .#... #..## ...##",
    "&": ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "'": "..#.. ..#.. .#...",
    "(": "...#. ..#.. .#... .#... .#... ..#.. ...#.",
    ")": ".#... ..#.. ...#. ...#. ...#. ..#.. .#...",
    "*": "..... ..#.. #.#.# .###. #.#.# ..#.. .....",
    "+": "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
    ",": "..... ..... ..... ..... ..... .##.. ..#.. .#...",
    "-": "..... ..... ..... ####. ..... ..... .....",
    ".": "..... ..... ..... ..... ..... ..... ..#..",
    "/": "..... ....# ...#. ..#.. .#... #.... .....",
    "0": ".###. #...# #..## #.#.# ##..# #...# .###.",
    "1": "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    "2": ".###. #...# ....# ...#. ..#.. .#... #####",
    "3": "##### ...#. ..#.. ...#. ....# #...# .###.",
    "4": "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    "5": "##### #.... ####. ....# ....# #...# .###.",
    "6": "..##. .#... #.... ####. #...# #...# .###.",
    "7": "##### ....# ...#. ..#.. .#... .#... .#...",
    "8": ".###. #...# #...# .###. #...# #...# .###.",
    "9": ".###. #...# #...# .#### ....# ...#. .##..",
    ":": "..... ..... ..#.. ..... ..... ..#.. .....",
    ";": "..... ..... ..#.. ..... ..... ..#.. .#...",
    "<": "...#. ..#.. .#... #.... .#... ..#.. ...#.",
    "=": "..... ..... ##### ..... ##### ..... .....",
    ">": ".#... ..#.. ...#. ....# ...#. ..#.. .#...",
    "?": ".###. #...# ....# ...#. ..#.. ..... ..#..",
    "@": ".###. #...# ....# .##.# #.#.# #.#.# .###.",
    "A": ".###. #...# #...# ##### #...# #...# #...#",
    "B": "####. #...# #...# ####. #...# #...# ####.",
    "C": ".###. #...# #.... #.... #.... #...# .###.",
    "D": "###.. #..#. #...# #...# #...# #..#. ###..",
    "E": "##### #.... #.... ####. #.... #.... #####",
    "F": "##### #.... #.... ####. #.... #.... #....",
    "G": ".###. #...# #.... #.### #...# #...# .####",
    "H": "#...# #...# #...# ##### #...# #...# #...#",
    "I": ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    "J": "..### ...#. ...#. ...#. ...#. #..#. .##..",
    "K": "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    "L": "#.... #.... #.... #.... #.... #.... #####",
    "M": "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    "N": "#...# #...# ##..# #.#.# #..## #...# #...#",
    "O": ".###. #...# #...# #...# #...# #...# .###.",
    "P": "####. #...# #...# ####. #.... #.... #....",
    "Q": ".###. #...# #...# #...# #.#.# #..#. .##.#",
    "R": "####. #...# #...# ####. #.#.. #..#. #...#",
    "S": ".#### #.... #.... .###. ....# ....# ####.",
    "T": "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U": "#...# #...# #...# #...# #...# #...# .###.",
    "V": "#...# #...# #...# #...# #...# .#.#. ..#..",
    "W": "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
    "X": "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    "Y": "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    "Z": "##### ....# ...#. ..#.. .#... #.... #####",
    "[": ".###. .#... .#... .#... .#... .#... .###.",
    "\\": "..... #.... .#... ..#.. ...#. ....# .....",
    "]": ".###. ...#. ...#. ...#. ...#. ...#. .###.",
    "^": "..#.. .#.#. #...#",
    "_": "..... ..... ..... ..... ..... ..... ..... #####",
    "`": ".#... ..#..",
    "a": "..... ..... .###. ....# .#### #...# .####",
    "b": "#.... #.... #.##. ##..# #...# #...# ####.",
    "c": "..... ..... .###. #.... #.... #...# .###.",
    "d": "....# ....# .##.# #..## #...# #...# .####",
    "e": "..... ..... .###. #...# ##### #.... .###.",
    "f": "..##. .#..# .#... ###.. .#... .#... .#...",
    "g": "..... ..... .#### #...# #...# .#### ....# #...# .###.",
    "h": "#.... #.... #.##. ##..# #...# #...# #...#",
    "i": "..#.. ..... .##.. ..#.. ..#.. ..#.. .###.",
    "j": "...#. ..... ..##. ...#. ...#. ...#. ...#. #..#. .##..",
    "k": "#.... #.... #..#. #.#.. ##... #.#.. #..#.",
    "l": ".##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    "m": "..... ..... ##.#. #.#.# #.#.# #...# #...#",
    "n": "..... ..... #.##. ##..# #...# #...# #...#",
    "o": "..... ..... .###. #...# #...# #...# .###.",
    "p": "..... ..... ####. #...# #...# ####. #.... #.... #....",
    "q": "..... ..... .#### #...# #...# .#### ....# ....# ....#",
    "r": "..... ..... #.##. ##..# #.... #.... #....",
    "s": "..... ..... .#### #.... .###. ....# ####.",
    "t": ".#... .#... ###.. .#... .#... .#..# ..##.",
    "u": "..... ..... #...# #...# #...# #..## .##.#",
    "v": "..... ..... #...# #...# #...# .#.#. ..#..",
    "w": "..... ..... #...# #...# #.#.# #.#.# .#.#.",
    "x": "..... ..... #...# .#.#. ..#.. .#.#. #...#",
    "y": "..... ..... #...# #...# #...# .#### ....# #...# .###.",
    "z": "..... ..... ##### ...#. ..#.. .#... #####",
    "{": "...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.",
    "|": "..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "}": ".#... ..#.. ..#.. ...#. ..#.. ..#.. .#...",
    "~": "..... ..... .#... #.#.# ...#. ..... .....",
}

# Text colours, palettes 0..8 (index 0 is unused and transparent, index 1 is the text).
# 0 default white, 1 pale yellow, 2 highlight gold, 3 light cyan, 4 soft red, 5 near black for
# white screens, 6-8 fade-in steps from grey (6) to dark grey (8) towards palette 0.
FONT_TEXT_COLORS = [
    argb(248, 248, 240), argb(255, 240, 160), argb(255, 200, 32), argb(128, 224, 255),
    argb(255, 112, 96), argb(24, 24, 32), argb(184, 184, 180), argb(120, 120, 118),
    argb(64, 64, 64),
]


def _glyph_frame(rows):
    rows = rows.split()
    ink = [x for r in rows for x, ch in enumerate(r) if ch == "#"]
    left, right = min(ink), max(ink)
    rows = [r[left:right + 1] for r in rows] + [""] * (FONT_CELL_HEIGHT - len(rows))
    return mask_frame(rows, FONT_COLOR, width=right - left + 1)


def font_block():
    """The game font: frame c - 32 is the glyph of ASCII c (32..126), frame 0 a blank space;
    codes without a glyph (0..31, 127) point at the space with advance 0. Glyph frames have
    offset 0, so a glyph's top-left is its draw point; the advance is its width + 1."""
    frames = [blank_frame(FONT_SPACE_WIDTH, FONT_CELL_HEIGHT)]
    entries = {c: (0, 0) for c in range(128)}
    entries[32] = (0, FONT_SPACE_WIDTH + 1)
    for c in range(33, 127):
        frames.append(_glyph_frame(_GLYPHS[chr(c)]))
        entries[c] = (len(frames) - 1, frames[-1].w + 1)
    palettes = [[0, color] for color in FONT_TEXT_COLORS]
    return encode_block(palettes, frames, [], glyph_table(entries))
