#!/usr/bin/env python3
"""Writes every game resource into src/main/resources/ (run from the repo root: python3 tools/mkres.py).

Art is placeholder boxes and outlines, sound is a few notes and beeps. The formats are those that
Game.java and Sprite.java read; sprite blocks are encoded by tools/spriteblock.py.

Level files come from an optional module tools/levels.py: if it exists, mkres calls its
`resources()`, which returns {name: decoded bytes} (e.g. {"lv0": ..., "t0": ...}); mkres wraps each
in the container like every other resource (names ending in ".png" are written as they are).
levels.py can use the helpers below: `from mkres import container, string_array, utf, le16, le32, be32`.
"""

import lzma
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import spriteblock as sb  # noqa: E402
from spriteblock import anim, argb, blank_frame, indexed_frame, mask_frame, solid_frame  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "src", "main", "resources")


# ---------------------------------------------------------------- byte helpers

def u8(v): return struct.pack("B", v)
def le16(v): return struct.pack("<h" if v < 0 else "<H", v)
def le32(v): return struct.pack("<i", v)
def be32(v): return struct.pack(">i", v)


def container(data):
    """Resource container: int32 BE length + LZMA "alone" stream with the real size patched in."""
    z = lzma.compress(data, format=lzma.FORMAT_ALONE)
    z = z[:5] + struct.pack("<Q", len(data)) + z[13:]
    return be32(len(z)) + z


def utf(s):
    """java.io.DataOutputStream.writeUTF: u16 BE byte length + modified UTF-8."""
    out, u = bytearray(), s.encode("utf-16-be", "surrogatepass")
    for i in range(0, len(u), 2):
        c = u[i] << 8 | u[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack(">H", len(out)) + out


def string_array(texts):
    """Game.readStringArray: u16 LE count, then writeUTF per entry."""
    return le16(len(texts)) + b"".join(utf(t) for t in texts)


def bank(texts, first, count):
    """The entries of a text bank {id: text} for ids first..first+count-1, all present, ASCII only."""
    assert sorted(texts) == list(range(first, first + count)), "bank %d: ids missing or extra" % first
    assert all(32 <= ord(c) < 127 for t in texts.values() for c in t), "the font is ASCII only"
    return [texts[i] for i in range(first, first + count)]


# ---------------------------------------------------------------- pixel shapes (rows of '#'/'.')

def outline(w, h, t=1):
    return ["#" * w if y < t or y >= h - t else "#" * t + "." * (w - 2 * t) + "#" * t for y in range(h)]


def triangle(size, direction):
    """An arrow head pointing 'up', 'down', 'left' or 'right'; size = its length (the base is 2*size-1)."""
    rows = ["." * (size - 1 - i) + "#" * (2 * i + 1) + "." * (size - 1 - i) for i in range(size)]
    if direction == "down":
        rows = rows[::-1]
    if direction in ("left", "right"):
        rows = ["".join(r[x] for r in rows) for x in range(2 * size - 1)]
        rows = rows if direction == "left" else [r[::-1] for r in rows]
    return rows


def glyph(ch, scale=1):
    """The 5x7 shape of a character from the game font, scaled up."""
    rows = [r for r in sb._GLYPHS[ch].split()]
    return [("".join(c * scale for c in r)) for r in rows for _ in range(scale)]


def text_rows(s, scale=1):
    rows = [glyph(c, scale) for c in s]
    return ["".join(g[y] + "." * scale for g in rows) for y in range(7 * scale)]


# ---------------------------------------------------------------- text banks

LEVEL_INTRO = ["Prologue. Find your way out and learn the controls."] + [
    "Level %d. Reach the end of the level and beat the enemies on the way." % n for n in range(1, 9)] + [
    "Level 9. The last level. Beat the final enemy to finish the game."]

CM_TEXTS = {
    1000: "Game", 1001: "Start",
    **{1002 + n: "Level %d" % (n + 1) for n in range(9)},
    1011: "Select", 1012: "OK", 1013: "Back", 1014: "Restart", 1015: "Menu", 1016: "Next",
    1017: "Cancel", 1018: "Resume", 1019: "Pause", 1020: "Checkpoint", 1021: "Press any key",
    1022: "New game", 1023: "Options", 1024: "Help", 1025: "About", 1026: "Exit",
    1027: "* More games", 1028: "Paused", 1029: "Loading...",
    1030: "Version X.X.X. A platform adventure with pipe puzzles. Placeholder art and sound. "
          "UP and DOWN change the scrolling speed, the right soft key goes back.",
    1031: "Yes", 1032: "No", 1033: "Enable sound?", 1034: "Please wait", 1035: "Start", 1036: "Skip",
    1037: "Continue", 1038: "High scores", 1039: "Level complete", 1040: "Time", 1041: "Enemies",
    1042: "Bonus", 1043: "Retries", 1044: "Score",
    **{1045 + n: t for n, t in enumerate(LEVEL_INTRO)},
    1055: "Sound", 1056: "Vibration", 1057: "On", 1058: "Off", 1059: "Pipe puzzle", 1060: "Play puzzle",
    1061: "New best!", 1062: "Easy", 1063: "Normal", 1064: "Hard", 1065: "Difficulty",
    1066: "Choose difficulty", 1067: "Exit the game?", 1068: "Quit to the main menu?",
    1069: "Congratulations, you have finished the game! Hard mode is now unlocked.",
    1070: "Thanks for playing! Want more games?",
    1071: "Start a new game? Your progress will be lost.",
    1072: "Use the arrows or 2, 4, 6, 8 to move. Press 5 or FIRE to attack and to confirm.",
    1073: "The left soft key pauses the game. The right soft key goes back.",
    1074: "Pipe puzzle: move the cursor and press 5 or FIRE to rotate the pipe under it.",
    1075: "Connect the start to the end before the time runs out.",
    1076: "Info", 1077: "Reset progress", 1078: "Erase all progress?", 1079: "Progress erased.",
    1080: "Restart the level?", 1081: "Game over", 1082: "Notice", 1083: "Level",
    1084: "Use the keypad or the touch pad below the screen to play.",
    1085: "* More games", 1086: "* More games",
}

MINIGAME_TEXTS = {
    2000: "Puzzle", 2001: "Round", 2002: "Start", 2003: "End", 2004: "Pipes",
    2005: "Rotate the pipes to connect the start to the end before the water comes!",
    2006: "Keep going!", 2007: "Hurry up!", 2008: "Good move.", 2009: "Nearly there?",
    2010: "Watch the time!",
    2011: "The pipes are connected. Well done!", 2012: "The water came too soon...",
    2013: "Round won!", 2014: "Time is up! Try again?", 2015: "All rounds done! Your time:",
    2016: "Time",
}


# ---------------------------------------------------------------- /cm

def logo_block():
    """Sprite A, drawn at (120,160): anim 1 (20 ticks, one-shot) grows a box, anims 0 and 2 hold it."""
    frames = [solid_frame(30 * k, 15 * k, 0, -15 * k, -15 * k // 2) for k in (1, 2, 3, 4)]
    a_full = anim((3, 1))
    return sb.encode_block([[argb(40, 80, 200)]], frames,
                           [a_full, anim(*[(k, 5) for k in range(4)]), a_full])


HUD_WHITE, HUD_RED, HUD_GREY, HUD_YELLOW, HUD_BLACK = 0, 1, 2, 3, 4
HUD_PALETTE = [argb(255, 255, 255), argb(240, 40, 40), argb(128, 128, 128), argb(255, 220, 0), argb(0, 0, 0)]
HEALTH_BAR_WIDTHS = (70, 92, 118, 138)   # IntOffsets.offsets: full health bar per battleRound


def hud_block():
    """Sprite C (HUD / dialog). Fixed frames: 0 gauge, 3+d digit d, 91..93 dialog portrait, 94 corner.
    Every anim 0..36 has exactly 3 steps: entities draw some of them with a step index left over
    from another anim, so equal lengths keep that index in range."""
    frames = [blank_frame(1, 1)] * 95
    frames[0] = mask_frame(outline(10, 91), HUD_WHITE, -1, 5)            # around the gauge x225-233, y56-144
    for d in range(10):
        frames[3 + d] = mask_frame(glyph(str(d)), HUD_WHITE, 0, -7, width=6)  # 6 px advance, bottom at y
    for i in range(3):
        frames[91 + i] = solid_frame(56, 46, HUD_GREY, 4, -48)       # portrait left of the dialog text
    frames[94] = solid_frame(6, 6, HUD_YELLOW, -8, -8)
    free = iter(range(13, 91))

    def add(frame):
        i = next(free)
        frames[i] = frame
        return i

    def loop(f, ticks=4): return anim(*[(f, ticks)] * 3)
    blank = loop(1)
    marker = add(mask_frame(triangle(4, "down"), HUD_WHITE, -4, -10))
    bars = {c: [add(mask_frame(outline(w + 2, 10), c, -22, -7)) for w in HEALTH_BAR_WIDTHS]
            for c in (HUD_WHITE, HUD_RED, HUD_GREY)}
    anims = [blank] * 37
    anims[0] = loop(marker)
    anims[4] = anim((marker, 4), (1, 4), (marker, 4))                      # blinking marker; round-0 hit
    for r in range(4):
        anims[5 + 2 * r] = loop(bars[HUD_WHITE][r])                        # health bar frame at (40,320)
        if r:
            anims[4 + 2 * r] = anim(*[(bars[c][r], 3) for c in (HUD_RED, HUD_WHITE, HUD_RED)])  # hit, one-shot
        anims[29 + 2 * r] = anims[30 + 2 * r] = loop(bars[HUD_GREY][r])    # finished
    anims[12] = loop(add(mask_frame(outline(92, 13), HUD_WHITE, -46, -12)))   # enemy bar x75-165, y12-23
    anims[13] = loop(add(mask_frame(outline(9, 9), HUD_YELLOW, 14, -9)))     # time icon before the digits
    arrows = [l + "." * 80 + r for l, r in zip(triangle(10, "left"), triangle(10, "right"))]
    anims[14] = loop(add(mask_frame(arrows, HUD_WHITE, -50, -19)))          # help page arrows x70-90, 150-170
    anims[16] = loop(add(solid_frame(8, 8, HUD_YELLOW, -14, -12)))          # more-games blink
    anims[17] = loop(add(mask_frame(triangle(6, "down"), HUD_WHITE, -5, -3)))
    anims[18] = loop(add(mask_frame(triangle(6, "up"), HUD_WHITE, -5, -3)))
    for a, (ox, oy) in ((23, (-5, -17)), (25, (-10, -10))):                 # two 20x20 touch buttons
        anims[a] = loop(add(mask_frame(outline(20, 20), HUD_WHITE, ox, oy)))
        anims[a + 1] = loop(add(solid_frame(20, 20, HUD_GREY, ox, oy)))
    anims[27] = loop(add(mask_frame(outline(8, 160), HUD_WHITE, -4, -5)))   # track x206-214, y110-270
    anims[28] = loop(add(solid_frame(12, 6, HUD_YELLOW, -6, -3)))
    return sb.encode_block([HUD_PALETTE], frames, anims)


def cm():
    return (be32(0) + logo_block() + be32(0) + sb.font_block() + be32(0) + hud_block()
            + string_array(bank(CM_TEXTS, 1000, 87)))


# ---------------------------------------------------------------- /sp

LEVEL_COLORS = [argb(*c) for c in ((90, 90, 90), (60, 120, 200), (60, 160, 80), (200, 160, 60), (160, 80, 200),
                                   (200, 80, 80), (60, 180, 180), (140, 100, 60), (200, 200, 200), (120, 40, 40))]


def menu_background_block():
    """Block 1, drawn at (120,160): anim 0 title, anim 1 menu background, each a full-screen box."""
    frames = [solid_frame(240, 320, c, -120, -160) for c in (0, 1)]
    return sb.encode_block([[argb(30, 40, 110), argb(20, 70, 50)]], frames,
                           [anim((0, 1)), anim((1, 1))])


def loading_block():
    """Block 2: anim 0 = 34-step progress bar at (120,180) (step fade/3); level n: anim 2n+1 grows
    a box of the level's colour (one-shot, 16 ticks), anim 2n+2 holds it (drawn at (120,112))."""
    frames = [solid_frame(6 * (k + 1), 4, 10, -102, 90) for k in range(34)]
    anims = [anim(*range(34))]
    for n in range(10):
        grow = [len(frames) + k for k in range(4)]
        frames += [solid_frame(40 * k, 20 * k, n, -20 * k, -50 - 10 * k) for k in (1, 2, 3, 4)]
        anims += [anim(*[(f, 4) for f in grow]), anim(grow[-1])]
    return sb.encode_block([LEVEL_COLORS + [argb(255, 255, 0)]], frames, anims)


def sp():
    b1 = menu_background_block()
    return be32(len(b1)) + b1 + be32(0) + loading_block()


# ---------------------------------------------------------------- /minigame

CELL = 26
DOWN, LEFT, UP, RIGHT = 1, 2, 4, 8
PIPE_TILES = [DOWN | UP, LEFT | RIGHT, DOWN | LEFT, DOWN | RIGHT, UP | LEFT, UP | RIGHT]  # tile t = anims 4t..4t+3
PZ_BG, PZ_EDGE, PZ_PIPE, PZ_WATER, PZ_CURSOR, PZ_WHITE = range(6)
PZ_PALETTE = [argb(30, 30, 40), argb(70, 70, 90), argb(170, 170, 170), argb(40, 120, 240), argb(255, 220, 0),
              argb(255, 255, 255)]


def pipe_cell(sides, flow_from=0, filled=0.0):
    """26x26 indexed cell: background, 1-px edge and two 6-px bars from the centre to `sides`.
    Water covers the part of the pipe within `filled` (0..1) of its length, counted from side
    `flow_from`."""
    def along(x, y, side):  # distance from the cell edge on `side`, if (x,y) is in that bar
        inside = {DOWN: 10 <= x < 16 and y >= 10, UP: 10 <= x < 16 and y < 16,
                  LEFT: 10 <= y < 16 and x < 16, RIGHT: 10 <= y < 16 and x >= 10}[side]
        return {DOWN: CELL - 1 - y, UP: y, LEFT: x, RIGHT: CELL - 1 - x}[side] if inside else None

    rows = []
    for y in range(CELL):
        row = []
        for x in range(CELL):
            c = PZ_EDGE if x in (0, CELL - 1) or y in (0, CELL - 1) else PZ_BG
            for s in (DOWN, LEFT, UP, RIGHT):
                d = along(x, y, s) if s & sides else None
                if d is not None:
                    pos = d if s == flow_from else CELL - d
                    c = PZ_WATER if pos <= filled * CELL else PZ_PIPE
                    break
            row.append(c)
        rows.append(row)
    return indexed_frame(rows)


def minigame_block():
    """The puzzle sprite; cells are drawn at their top-left corner."""
    frames, anims, overlay = [], [None] * 54, []
    for t, sides in enumerate(PIPE_TILES):
        low, high = sides & -sides, sides & ~(sides & -sides)
        dry, full = len(frames), len(frames) + 1
        frames += [pipe_cell(sides), pipe_cell(sides, low, 1.0)]
        flows = []
        for src in (low, high):       # anim 4t+2: water enters from the lower side bit, 4t+3 from the higher
            flows.append(anim((len(frames), 3), (len(frames) + 1, 3), (full, 3)))
            frames += [pipe_cell(sides, src, 1 / 3), pipe_cell(sides, src, 2 / 3)]
        anims[4 * t:4 * t + 4] = [anim(dry), anim(dry)] + flows
        overlay += [anim(full)] * 4   # 26+k: cell k with water in it
    cur = len(frames)
    frames += [mask_frame(outline(CELL, CELL, 2), PZ_CURSOR), mask_frame(outline(CELL, CELL, 2), PZ_WHITE)]
    anims[24] = anim((cur, 8), (cur + 1, 8))
    frames.append(solid_frame(240, 320, PZ_BG, -121, -103))     # the puzzle's backdrop, drawn first at (121,103)
    anims[25] = anim(len(frames) - 1)
    anims[26:50] = overlay
    # Start piece: above the top-left cell (drawn at board + (79,20)); end piece: below the
    # bottom-right cell (drawn at board + (w*26-77, h*26-84)). 51 and 53 are one-shots.
    for a, (ox, oy) in ((50, (-79, -40)), (52, (51, 84))):
        i = len(frames)
        frames += [solid_frame(CELL, 20, c, ox, oy) for c in (PZ_PIPE, PZ_WATER)]
        anims[a], anims[a + 1] = anim(i), anim((i, 4), (i + 1, 4), (i, 4), (i + 1, 4))
    return sb.encode_block([PZ_PALETTE], frames, anims)


def minigame():
    return be32(0) + minigame_block() + string_array(bank(MINIGAME_TEXTS, 2000, 17))


# ---------------------------------------------------------------- /phy

# Collision-tile id (0..127, the layer-3 bytes of a level) -> physics code. All 0 here: levels.py
# supplies the codes that the levels use.
PHYSICS_CODES = [0] * 128


def phy():
    return be32(len(PHYSICS_CODES)) + bytes(PHYSICS_CODES)


# ---------------------------------------------------------------- /sound

def midi(notes, tick=48):
    """Format-0 Standard MIDI file, 96 ticks per quarter; notes = [(key, length in ticks/`tick`)]."""
    def vlq(n):
        b = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            b.insert(0, 0x80 | n & 0x7F)
        return bytes(b)
    track = bytearray()
    for key, length in notes:
        track += b"\x00" + bytes((0x90, key, 96)) + vlq(length * tick) + bytes((0x80, key, 0))
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def wav(parts, rate=8000):
    """8 kHz 8-bit mono PCM; parts = [(square-wave frequency in Hz, or 0 for noise, seconds)]."""
    data, seed = bytearray(), 1
    for freq, secs in parts:
        n = int(rate * secs)
        for i in range(n):
            amp = 48 * (n - i) // n                      # fades out
            if freq:
                v = amp if (i * freq * 2 // rate) % 2 else -amp
            else:
                seed = (seed * 1103515245 + 12345) & 0x7FFFFFFF
                v = (seed >> 16) % (2 * amp + 1) - amp
            data.append(128 + v)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


C, D, E, F, G, A, B = 60, 62, 64, 65, 67, 69, 71
SOUNDS = [
    midi([(C, 1), (E, 1), (G, 1), (E, 1), (C, 1), (E, 1), (G, 2), (C + 12, 2)]),  # 0 menu tune
    midi([(G, 1), (C + 12, 1)]),                                                   # 1
    midi([(A - 12, 1), (C, 1), (E, 1), (C, 1)]),                                   # 2 loading loop
    midi([(E, 1), (D, 1), (C, 2)]),                                                # 3 puzzle time up
    midi([(C, 1), (E, 1), (G, 2)]),                                                # 4 puzzle solved
    midi([(G, 2), (E, 2), (C, 2), (C - 12, 4)]),                                   # 5 game over
    midi([(C, 1), (E, 1), (G, 1), (C + 12, 4)]),                                   # 6 level complete
    midi([(D, 1), (F, 1)]),                                                        # 7
    midi([(F, 1), (A, 1)]),                                                        # 8
    midi([(D, 1), (F, 1), (A, 1), (F, 1)]),                                        # 9 retry loop
    midi([(A, 1), (B, 1)]),                                                        # 10
    midi([(B, 1), (G, 1)]),                                                        # 11
    wav([(1000, 0.04)]),                                                           # 12 menu move
    wav([(600, 0.06)]),                                                            # 13
    wav([(800, 0.05)]),                                                            # 14
    wav([(400, 0.08)]),                                                            # 15
    wav([(1200, 0.03)]),                                                           # 16
    wav([(300, 0.1)]),                                                             # 17
    wav([(0, 0.1)]),                                                               # 18 shot
    wav([(800, 0.06), (1200, 0.08)]),                                              # 19 confirm
]


def sound():
    return u8(len(SOUNDS)) + b"".join(be32(len(s)) + s for s in SOUNDS)


# ---------------------------------------------------------------- dpad.png

# Touch cells (the state-5 pad in Game.paint) in 240x400 logical coordinates: (x0, x1, y0, y1, mark).
DPAD_CELLS = [(4, 49, 320, 360, "1"), (49, 94, 320, 360, "up"), (94, 139, 320, 360, "3"),
              (139, 236, 320, 360, "FIRE"), (4, 49, 360, 400, "left"), (49, 94, 360, 400, "down"),
              (94, 140, 360, 400, "right"), (142, 189, 360, 400, "7"), (189, 236, 360, 400, "9")]


def png_gray(w, h, pixels):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    raw = b"".join(b"\x00" + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def dpad_png():
    """480x158 grey touch pad drawn at y 642 under the doubled 480x640 picture."""
    w, h = 480, 158
    px = bytearray([40]) * (w * h)

    def put(x0, y0, rows, v):
        for dy, r in enumerate(rows):
            for dx, ch in enumerate(r):
                if ch == "#" and 0 <= x0 + dx < w and 0 <= y0 + dy < h:
                    px[(y0 + dy) * w + x0 + dx] = v
    for x0, x1, y0, y1, mark in DPAD_CELLS:
        x0, x1, y0, y1 = 2 * x0, 2 * x1, 2 * (y0 - 320), 2 * (y1 - 320)
        put(x0 + 2, y0 + 2, outline(x1 - x0 - 4, y1 - y0 - 4, 2), 200)
        rows = triangle(14, mark) if mark in ("up", "down", "left", "right") else text_rows(mark, 4)
        put((x0 + x1 - len(rows[0])) // 2, (y0 + y1 - len(rows)) // 2, rows, 230)
    return png_gray(w, h, px)


# ---------------------------------------------------------------- main

def resources():
    res = {"cm": container(cm()), "sp": container(sp()), "sound": container(sound()),
           "minigame": container(minigame()), "phy": container(phy()), "dpad.png": dpad_png()}
    try:
        import levels
    except ImportError:
        levels = None
    if levels:
        for name, data in levels.resources().items():
            res[name] = data if name.endswith(".png") else container(data)
    return res


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(resources().items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-10s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
