"""Level data for mkres.py: the physics table, the tilesets, the sprites levels use and the level files.

mkres calls resources(), which returns {name: decoded bytes}; mkres wraps each one.

A level is drawn as ASCII rows, one character per 22-px cell (see TILES): the character gives the
main tile (layer 0) and the collision code (layer 3). Other characters are objects: the level's
marks map each to a record made by the helpers below, placed on the floor of its cell (x = cell
centre, y = the cell's bottom edge). Zones (camera zones, triggers, exits) cover cell rectangles
(left, top, width, height). Cutscene tasks are lists of ops (see cutscene_op). To add a level,
add an entry to LEVELS; level() writes the file "lv<n>".
"""

import struct

from mkres import be32, le16, string_array, utf
import spriteblock as sb
from spriteblock import anim, argb, indexed_frame, solid_frame

CELL = 22

# Physics codes (Entity.java): collision ids in layer 3 are the codes themselves.
EMPTY, SOLID, PLATFORM, LADDER, HAZARD, FRONT = range(6)

# char: (layer-0 tile, collision code). Tile 255 is empty; '#' becomes tile 0 (with a top band)
# where the cell above is open, else tile 1.
TILES = {
    ".": (255, EMPTY), "#": (1, SOLID), "=": (2, PLATFORM), "H": (3, LADDER), "^": (4, HAZARD),
    "F": (5, FRONT),
}
TILE_COLORS = [(150, 110, 60), (110, 80, 50), (200, 170, 90), (230, 200, 40), (200, 40, 40),
               (60, 120, 60)]

# Record types (Game.parseScript): the type is also the sprite slot of what it makes.
T_PLAYER, T_CHECKPOINT, T_CRATE, T_SCENERY, T_PICKUP = 0, 1, 2, 3, 5
T_GUNNER, T_BRUTE, T_PLAYER_TOP, T_BOSS, T_MINE = 8, 31, 41, 55, 56
T_TRIGGER, T_EXIT, T_CAMERA = 101, 102, 109
# Generic objects (kind 9): params[0] is the role, params[1] its argument.
ROLE_SCENERY, ROLE_CHECKPOINT, ROLE_PICKUP, ROLE_CRATE = 0, 1, 2, 3
ITEM_HEALTH, ITEM_COUNTER, ITEM_SCORE = 0, 1, 2
# When a trigger or an exit fires: on entry, or once the boss is dead.
ON_ENTRY, AFTER_BOSS = 0, 1


def player(face_left=0, hp=0, marker=0):
    """Side-view player (kind 18954): p0 faces left, p1 full health (0 = 100), p4 progress marker."""
    return (T_PLAYER, [face_left, hp, 0, 0, marker], 25)


def player_top_down(hp=0, marker=0):
    """The top-down player of level 6 (kind 100): p0 full health, p1 progress marker."""
    return (T_PLAYER_TOP, [hp, marker], 25)


def gunner(left, right, hp=30, damage=8, shots=2, face_left=0, script=0, mode=0, drop=-1, anim0=0):
    """Monster 19211. left/right: patrol range in cells. p2 melee damage, p3 shots per burst, p6
    moveScript row (0 = random), p7 start mode (0 patrol, 2 wait, 3/4 ambush, 5 sniper), p9 item
    dropped (-1 none), p10 first animation (a waiting gunner only watches for the player with 28)."""
    return (T_GUNNER, [face_left, hp, damage, shots, left * CELL + 11, right * CELL + 11, script, mode, 0,
                       drop, anim0], 20)


def brute(left, right, hp=30, damage=10, variant=0, face_left=0, mode=0, drop=-1, pose=0):
    """Monster 19212. p2 contact damage, p6 variant (0 charger, 1 short charger, 2 grabber), p7 0
    patrol or 1 ambush in pose p3 (43, 45 or 47), p9 item dropped."""
    return (T_BRUTE, [face_left, hp, damage, pose, left * CELL + 11, right * CELL + 11, variant, mode, 0,
                      drop, 0], 20)


def boss(summon, retreat_y, face_left=1):
    """Boss 0x840: p0 first animation, p1/p2 the point (px) it summons its orbs from, p3 the y it
    retreats to at a third of its health, p4 faces left. Its orbs use sprite slot 56, which only
    loads if the level has a mine (type 56) too."""
    return (T_BOSS, [3, summon[0], summon[1], retreat_y, face_left], 30)


def checkpoint():
    return (T_CHECKPOINT, [ROLE_CHECKPOINT, 0], 10)


def pickup(item):
    return (T_PICKUP, [ROLE_PICKUP, item], 10)


def crate():
    return (T_CRATE, [ROLE_CRATE, 0], 20)


def scenery(anim_id):
    return (T_SCENERY, [ROLE_SCENERY, anim_id], 5)


def mine():
    return (T_MINE, [], 20)


def camera_zone(rect, keep_shut=0):
    """Holds the camera inside rect while the player is in it; keep_shut: after he leaves, the
    camera cannot scroll back left of the zone's right edge."""
    return (T_CAMERA, rect, [keep_shut])


def trigger(rect, task, when=ON_ENTRY):
    """Starts cutscene task `task` when the player is in rect."""
    return (T_TRIGGER, rect, [task, when])


def exit_zone(rect, when=ON_ENTRY):
    """Ends the level (score screen) when the player is in rect. Not for level 0."""
    return (T_EXIT, rect, [0, when])


LEVELS = {}

# ---------------------------------------------------------------- level 0: the prologue

LEVELS[0] = dict(
    texts=["Arrows walk, UP jumps and climbs, FIRE attacks. DOWN picks up crates.",
           "Well done! On to the first level."],
    layout=0,
    tileset="/t0",
    background="/t2",
    rows=[
        "...........................................................#",
        "...........................................................#",
        "...........................................................#",
        "...........................................................#",
        "...........................................................#",
        "...........................................................#",
        "...............c...........................................#",
        "..........H========........................................#",
        "..........H................................................#",
        "..........H................................................#",
        "..........H.......................................m........#",
        "..........H.......................................#........#",
        "..@.......H....g..........k......x......b.........#.....z..#",
        "#############################^^#############################",
        "############################################################",
    ],
    marks={
        "@": player(marker=1),
        "c": pickup(ITEM_COUNTER),
        "g": gunner(15, 24, drop=ITEM_HEALTH),
        "k": checkpoint(),
        "x": crate(),
        "b": brute(37, 46, variant=2),
        "z": boss((53 * CELL, 13 * CELL), 8 * CELL),
        "m": mine(),
    },
    zones=[
        trigger((0, 0, 5, 15), 0),                          # intro
        camera_zone((47, 0, 12, 15)),                       # the boss arena holds the camera
        trigger((47, 0, 12, 15), 1, AFTER_BOSS),            # the end: task 1 runs event 20
    ],
    tasks=[
        # Task 0: the hero walks in (an actor drawn with the player's sprite), then a hint; the
        # left soft key skips it (event 19).
        [("event", 0, 1), ("event", 19, 0), ("event", 0, 5), ("actor", 0, 1, 2 * CELL - 29, 13 * CELL, 0),
         ("velocity", 0, 2, 0), ("wait", 20), ("velocity", 0, 0, 0), ("delete", 0),
         ("event", 0, 6), ("event", 21, 0), ("wait", 45), ("event", 26, 0), ("event", 0, 0)],
        # Task 1: the boss is down; a last word, then level 1 (event 20).
        [("event", 0, 1), ("event", 21, 1), ("wait", 40), ("event", 26, 0), ("wait", 10),
         ("event", 20, 0)],
    ],
)


# ---------------------------------------------------------------- levels 1..9

def talk(text_id, ticks=45):
    """A task that shows text `text_id` of the level's bank (event 21), then closes it."""
    return [("event", 21, text_id), ("wait", ticks), ("event", 26, 0)]


def side(*rows, h=15):
    """A side-view map from its bottom rows (the last is the floor): empty rows above, solid below."""
    w = len(rows[0])
    return ["." * w] * (h - len(rows) - 1) + list(rows) + ["#" * w]


# Marks every level may use; a level's own marks are added to (or replace) these.
COMMON = {"@": player(marker=1), "k": checkpoint(), "x": crate(), "h": pickup(ITEM_HEALTH),
          "c": pickup(ITEM_COUNTER), "p": pickup(ITEM_SCORE), "s": scenery(1), "v": scenery(0)}


def stage(texts, rows, marks, zones=(), tasks=(), start=None, end=None, end_when=ON_ENTRY):
    """A level: text 0 is said as the player starts (task 0, zone `start`, by default the first four
    columns) and the exit zone `end` (by default the last two columns; `end_when` as for
    exit_zone) ends it. More zones and tasks (numbered from 1) can be added."""
    w, h = len(rows[0]), len(rows)
    return dict(texts=texts, layout=0, tileset="/t0", background="/t2", rows=rows,
                marks=dict(COMMON, **marks),
                zones=[trigger(start or (0, 0, 4, h), 0), exit_zone(end or (w - 2, 0, 2, h), end_when)] + list(zones),
                tasks=[talk(0)] + list(tasks))


LEVELS[1] = stage(
    ["Cross the field: the way out is past the sign at the far right."],
    side("..............c...............",
         "...........=====..............",
         ".@....h.........g......k..x.sp",
         "##############################"),
    {"g": gunner(12, 21, drop=ITEM_HEALTH)})

LEVELS[2] = stage(
    ["Jump the spikes, then climb the ladder for the coins.",
     "A jammed valve: turn the pipes to let the water through."],
    side("...............c.c..............",
         "..............H=====............",
         "..............H.................",
         "..............H.................",
         ".@.........k..H...........b....p",
         "######^^########################"),
    {"b": brute(23, 30)},
    # Past the checkpoint a story puzzle (script event 30, round 10) must be solved.
    zones=[trigger((12, 0, 2, 15), 1)], tasks=[talk(1) + [("event", 30, 0)]])

LEVELS[3] = stage(
    ["Two gunners hold the road. Mind the big one: he grabs."],
    side("..............c..................",
         "..............###................",
         ".@.........g.x###.....G...k..b..s",
         "#################################"),
    {"g": gunner(10, 12), "G": gunner(18, 24, shots=3, drop=ITEM_HEALTH), "b": brute(27, 31, variant=2)})

LEVELS[4] = stage(
    ["Up the tower: the way out is at the top left."],
    ["............",
     "............",
     "............",
     "..c.........",
     "#######H....",
     ".......H....",
     ".......H....",
     "......kH.g..",
     "...=H=======",
     "....H.......",
     "....H.......",
     "....H....b..",
     "=======H===.",
     ".......H....",
     ".......H....",
     ".@.....H...h",
     "############",
     "############"],
    {"g": gunner(4, 10, face_left=1), "b": brute(5, 10)},
    start=(0, 13, 5, 4), end=(0, 0, 3, 4))

LEVELS[5] = stage(
    ["An ambush ahead. Once past it, there is no way back."],
    side("..................................",
         "....====..........................",
         ".@...h....k...x....b...g.......B.p",
         "##################################"),
    {"b": brute(13, 23, variant=1), "g": gunner(16, 23, mode=2, anim0=28), "B": brute(26, 32, mode=1, pose=43)},
    zones=[camera_zone((12, 0, 12, 15), keep_shut=1)])

# Level 6 is seen from above: the player walks in eight directions and only '#' stops him. The
# ground is drawn with platform tiles.
LEVELS[6] = stage(
    ["Seen from above: walk in any direction. The way out is at the bottom right."],
    ["##################",
     "#================#",
     "#=@=====h========#",
     "#================#",
     "#=====######=====#",
     "#=====#====#=====#",
     "#==c==#====#==v==#",
     "#=====#====#=====#",
     "#=====##==##=====#",
     "#================#",
     "#=======^^=======#",
     "#####========#####",
     "#================#",
     "#==k=============#",
     "#========####====#",
     "#==p=====#=======#",
     "#========#===s===#",
     "#========#=======#",
     "#========#=======#",
     "##################"],
    {"@": player_top_down(marker=1)},
    start=(0, 0, 5, 5), end=(13, 17, 4, 2))

LEVELS[7] = stage(
    ["Snow. Footprints show where the gunners walk."],
    side("..........=====...............",
         ".@.......c..g.c.......k..G..h.",
         "###################^^#########"),
    {"g": gunner(10, 15), "G": gunner(23, 27, shots=3)})

LEVELS[8] = stage(
    ["Still snowing. One more climb before the last fight."],
    side("............cg..................",
         "..........H====.................",
         "..........H.....................",
         "..........H.....................",
         ".@........H.....x.k.......b....h",
         "#####################^^#########"),
    {"g": gunner(11, 14, drop=ITEM_HEALTH), "b": brute(24, 30, variant=2)})

LEVELS[9] = stage(
    ["The master waits past the mine. Jump over it.", "It is over. The exit is open."],
    side("..................................",
         ".@.........g....k..m....h.......z.",
         "##################################"),
    {"g": gunner(10, 14), "m": mine(), "z": boss((27 * CELL, 13 * CELL), 8 * CELL)},
    zones=[camera_zone((22, 0, 12, 15)), trigger((22, 0, 12, 15), 1, AFTER_BOSS)],
    tasks=[talk(1, 60)], end=(31, 0, 3, 15), end_when=AFTER_BOSS)


# ---------------------------------------------------------------- level encoding

def cutscene_op(op):
    """One cutscene instruction (Game.runScript): name and operands."""
    name, args = op[0], op[1:]
    if name == "event":                      # 43 type p
        return bytes([43, args[0], args[1]])
    if name == "wait":                       # 42 ticks
        return bytes([42, args[0]])
    if name == "actor":                      # 21 idx type anim x y avatar (New)
        idx, anim_id, x, y, avatar = args
        return bytes([21, idx, 0, anim_id]) + struct.pack("<HH", x, y) + bytes([avatar])
    if name == "delete":                     # 22 idx
        return bytes([22, args[0]])
    if name == "velocity":                   # 31 idx vx vy (px per tick)
        return bytes([31, args[0]]) + struct.pack("<hh", args[1], args[2])
    if name == "anim":                       # 26 idx anim
        return bytes([26, args[0], args[1]])
    if name == "camera":                     # 11 x y ticks
        return bytes([11]) + struct.pack("<HH", args[0], args[1]) + bytes([args[2]])
    raise ValueError("unknown cutscene op %r" % name)


def record(values):
    """An object-script record: u8 count + count LE shorts (type, tag, x, y, layer, params...)."""
    return bytes([len(values)]) + b"".join(le16(v) for v in values)


def layer_block(w, h, tiles, tileset):
    flags = bytes((w * h + 3) // 4)
    return le16(w) + le16(h) + be32(len(tiles)) + bytes(tiles) + be32(len(flags)) + flags + utf(tileset)


def background_tiles(w, h):
    """Parallax layer: sky with a band of hills near the bottom (tiles of /t2)."""
    return [1 if y >= h - 3 else 2 if y == h - 4 and x % 4 in (1, 2) else 0 for y in range(h) for x in range(w)]


def level(spec):
    rows = spec["rows"]
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows), "rows of unequal length"
    tiles, coll, objects = [], [], []
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch in spec["marks"]:
                objects.append((ch, x, y))
                ch = "."
            tile, code = TILES[ch]
            if ch == "#" and (y == 0 or rows[y - 1][x] != "#"):
                tile = 0
            tiles.append(tile)
            coll.append(code)
    script = b""
    tag = 0
    for ch, x, y in objects:
        kind, params, layer = spec["marks"][ch]
        script += record([kind, tag, x * CELL + CELL // 2, (y + 1) * CELL, layer] + params)
        tag += 1
    for kind, (zx, zy, zw, zh), params in spec["zones"]:
        script += record([kind, tag, zx * CELL, zy * CELL, 0, zw * CELL, zh * CELL] + params)
        tag += 1
    tasks = b"\x00" + b"".join(struct.pack("<H", len(t)) + t
                               for t in (b"".join(cutscene_op(op) for op in task) for task in spec["tasks"]))
    bw, bh = max(12, w // 2), 16
    data = string_array(spec["texts"]) + bytes([spec["layout"]])
    data += layer_block(w, h, tiles, spec["tileset"])
    data += layer_block(bw, bh, background_tiles(bw, bh), spec["background"])
    data += le16(w) + le16(h) + be32(len(coll)) + bytes(coll)
    return data + be32(len(script)) + script + be32(len(tasks)) + tasks


# ---------------------------------------------------------------- tilesets and /phy

def tileset(colors, band=None):
    """One 22x22 frame per tile id, drawn at the cell's top-left. Tile 0 gets a lighter top band
    of Entity.baseY (11) px: entities are drawn that much below their feet."""
    frames = []
    for i, _ in enumerate(colors):
        rows = [[len(colors) if band is not None and i == 0 and y < 11 else i] * CELL for y in range(CELL)]
        frames.append(indexed_frame(rows))
    pal = [argb(*c) for c in colors] + ([argb(*band)] if band else [])
    return sb.encode_block([pal], frames)


def phy():
    codes = list(range(6)) + [0] * 122
    return be32(len(codes)) + bytes(codes)


# ---------------------------------------------------------------- placeholder sprites

def boxes(w, h, parts, ox=None, oy=None):
    """An indexed frame of w x h px from (x, y, w, h, colour) rectangles, anchored at its
    bottom centre (the feet) unless ox / oy are given."""
    rows = [[255] * w for _ in range(h)]
    for x0, y0, pw, ph, c in parts:
        for y in range(max(0, y0), min(h, y0 + ph)):
            for x in range(max(0, x0), min(w, x0 + pw)):
                rows[y][x] = c
    return indexed_frame(rows, -(w // 2) if ox is None else ox, -h if oy is None else oy)


def body(w, h, color, face, extra=(), lean=0):
    """A standing figure facing right: body, a face mark on the right, optional extra parts."""
    return boxes(w + 24, h, [(12 + lean, 0, w, h, color), (12 + lean + w - 5, 4, 4, 6, face)] + list(extra))


def sprite(palettes, frames, anims, count):
    """Encodes a block with `count` animations; ids missing from `anims` repeat animation 0."""
    return sb.encode_block(palettes, frames, [anims.get(i, anims[0]) for i in range(count)])


# Player colours: 0/1 blood (Game swaps in 3/4 when blood is off), 2 body, 5 face, 6 fist.
def player_sprite(body_color):
    pal = [argb(200, 0, 0), argb(120, 0, 0), argb(*body_color), argb(90, 90, 90), argb(60, 60, 60),
           argb(255, 210, 170), argb(255, 255, 255)]
    f = [body(16, 46, 2, 5),                                     # 0 stand
         body(16, 44, 2, 5, lean=2),                             # 1 walk
         body(16, 40, 2, 5),                                     # 2 jump / fall
         body(16, 46, 2, 5, [(26, 10, 14, 4, 6)]),               # 3 punch (fist out)
         body(16, 46, 2, 5, [(26, 30, 14, 5, 6)]),               # 4 kick
         body(16, 46, 3, 5),                                     # 5 hurt
         boxes(46, 16, [(0, 0, 46, 16, 2), (0, 10, 30, 6, 0)]),  # 6 lying, bleeding
         body(16, 46, 2, 5, [(6, -4, 28, 4, 6)]),                # 7 climb (arms up)
         body(16, 46, 2, 5, [(4, 0, 40, 3, 6)])]                 # 8 carry (arms up)
    a = {0: anim((0, 8)), 1: anim((0, 3), (1, 3)), 2: anim((2, 4)), 3: anim((2, 4)), 4: anim((7, 4), (0, 4)),
         5: anim((8, 8)), 6: anim((8, 3), (1, 3)), 7: anim((6, 8)), 0x41: anim((5, 3), (0, 3)),
         0x42: anim((5, 4), (2, 4)), 0x5c: anim((0, 2), (3, 3), (0, 2)), 0x5d: anim((1, 2), (3, 3), (1, 2)),
         0x5e: anim((2, 2), (4, 4), (2, 2)), 0xd4: anim((5, 4), (2, 4), (6, 6))}
    return sprite([pal], f, a, 0xd5)


def gunner_sprite():
    """19211: palette 1 is the hit blink. Walk (8) moves 2 px a step; 37 falls 6 px a step."""
    pal = [argb(200, 0, 0), argb(120, 0, 0), argb(60, 150, 60), argb(90, 90, 90), argb(60, 60, 60),
           argb(230, 220, 120), argb(40, 40, 40)]
    blink = [argb(255, 255, 255)] * len(pal)
    gun = (26, 14, 14, 4, 6)
    f = [body(16, 48, 2, 5, [gun]),                              # 0 stand, gun out
         body(16, 44, 2, 5, [gun], lean=2),                      # 1 walk
         body(16, 34, 2, 5, [(26, 4, 14, 4, 6)]),                # 2 crouch
         body(16, 48, 2, 5, [gun, (40, 12, 6, 8, 5)]),           # 3 muzzle flash
         body(16, 48, 2, 5, [(8, 20, 34, 5, 6)]),                # 4 melee swing
         body(16, 48, 3, 5),                                     # 5 hurt
         boxes(48, 14, [(0, 0, 48, 14, 2), (0, 8, 30, 6, 0)])]   # 6 dead
    a = {0: anim((0, 6)), 1: anim((0, 6), (1, 6)), 6: anim((5, 3), (6, 8)), 7: anim((1, 2), (0, 2), (1, 2)),
         8: anim((0, 2, 2), (1, 2, 2)), 9: anim((5, 3), (0, 3)), 10: anim((5, 3), (0, 3)), 11: anim((0, 4)),
         13: anim((0, 3), (3, 3), (0, 3)), 19: anim((2, 3), (2, 3), (2, 3)), 23: anim((1, 3), (0, 3)),
         30: anim((0, 4), (1, 4)), 32: anim((0, 2), (4, 4), (0, 2)), 36: anim((2, 3)), 37: anim((0, 1, 0, 6)),
         0x41: anim((5, 3), (6, 8)), 0x42: anim((5, 3), (0, 3)), 67: anim((0, 4), (1, 4))}
    for k in range(5):
        a[47 + k] = anim((0, 3))
        a[52 + k] = anim((0, 3), (3, 3), (0, 3))
    return sprite([pal, blink], f, a, 68)


def brute_sprite():
    """19212, variants v = 0..2: 3+v stand, 6+v idle, 9+v walk, 12+v turn, 15+v wind-up, 18+v
    charge (moves 12 px a step), 21+v / 24 hurt, 26+v die, 30+v roll or grab, 40 let go."""
    pal = [argb(200, 0, 0), argb(120, 0, 0), argb(150, 90, 40), argb(90, 90, 90), argb(60, 60, 60),
           argb(240, 200, 160), argb(200, 120, 60)]
    f = [body(24, 52, 2, 5), body(24, 50, 2, 5, lean=3), body(24, 52, 2, 5, [(36, 16, 10, 10, 6)]),
         body(24, 52, 3, 5), boxes(54, 16, [(0, 0, 54, 16, 2), (0, 10, 34, 6, 0)]),
         body(24, 40, 6, 5, [(36, 8, 10, 24, 6)])]
    a = {0: anim((0, 6)), 36: anim((0, 3)), 37: anim((0, 1, 0, 6)), 38: anim((2, 3)), 40: anim((3, 4), (0, 4)),
         29: anim((1, 3), (0, 3))}
    for v in range(3):
        a[3 + v] = anim((0, 6))
        a[6 + v] = anim((0, 5), (1, 5))
        a[9 + v] = anim((0, 2, 2), (1, 2, 2))
        a[12 + v] = anim((1, 2), (0, 2))
        a[15 + v] = anim((1, 4), (0, 4))
        a[18 + v] = anim((2, 2, 12), (2, 2, 12), (2, 2, 12), (2, 2, 12), (0, 3))
        a[21 + v] = anim((3, 3), (0, 3))
        a[26 + v] = anim((3, 4), (4, 10))
        a[30 + v] = anim((5, 2, 8), (5, 2, 8), (5, 2, 8), (0, 3)) if v == 2 else anim((1, 2, 6), (1, 2, 6))
    a[24] = a[21]
    for k in range(43, 50):
        a[k] = anim((4, 6), (0, 6))
    return sprite([pal], f, a, 68)


def boss_sprite():
    """0x840: 3 idle, 2 hurt, 10/11/12 and 7/17/18 attacks (wide frames), 13/14 summon, 16/24
    teleport, 20 shoot, 22 retreat."""
    pal = [argb(200, 0, 0), argb(120, 0, 0), argb(140, 50, 170), argb(90, 90, 90), argb(60, 60, 60),
           argb(255, 240, 120), argb(255, 255, 255)]
    big = 40
    f = [body(big, 64, 2, 5), body(big, 64, 3, 5),
         boxes(big + 100, 64, [(50, 0, big, 64, 2), (85, 4, 4, 6, 5), (90, 20, 50, 12, 5)]),  # arm out
         body(big, 40, 2, 5), body(big, 64, 6, 5)]
    a = {0: anim((0, 6)), 2: anim((1, 3), (0, 3)), 3: anim((0, 6)), 7: anim((3, 4), (2, 8)),
         10: anim((0, 4)), 11: anim((3, 4), (0, 2)), 12: anim((2, 10)), 13: anim((4, 4), (0, 4)),
         14: anim((0, 6), (4, 6)), 15: anim((0, 4)), 16: anim((4, 3), (0, 3)), 17: anim((2, 8)),
         18: anim((3, 3), (2, 6)), 20: anim((4, 4), (0, 4)), 22: anim((4, 3), (1, 3)), 24: anim((4, 3), (0, 3))}
    return sprite([pal], f, a, 25)


def simple(colors, frames, anims):
    return sb.encode_block([[argb(*c) for c in colors]], frames, anims)


def sprites():
    """Sprite slot -> block. Slots 5, 6, 14, 22, 26, 28 and 45 are always loaded."""
    anchored = lambda w, h, c: solid_frame(w, h, c, -(w // 2), -h)
    return {
        0: player_sprite((40, 90, 200)),
        1: simple([(120, 120, 120), (40, 200, 60)],                          # checkpoint: down, raised
                  [boxes(14, 40, [(0, 0, 3, 40, 0), (3, 20, 11, 8, 0)]),
                   boxes(14, 40, [(0, 0, 3, 40, 0), (3, 0, 11, 8, 1)])], [anim(0), anim(1)]),
        2: simple([(160, 110, 50)], [anchored(20, 20, 0)], [anim(0)]),       # crate
        3: simple([(40, 140, 40), (160, 140, 90)],                           # scenery: bush, sign
                  [anchored(30, 14, 0), anchored(16, 24, 1)], [anim(0), anim(1)]),
        5: simple([(230, 40, 40), (250, 210, 0), (80, 220, 230)],            # items by ITEM_*
                  [anchored(12, 12, 0), anchored(10, 10, 1), anchored(8, 12, 2)],
                  [anim(0), anim((1, 4), (1, 4)), anim(2)]),
        6: simple([(255, 240, 80), (200, 160, 40)],                          # shot, casing
                  [solid_frame(8, 4, 0, -4, -2), solid_frame(3, 2, 1, -1, -1)], [anim(0), anim(1)]),
        8: gunner_sprite(),
        9: simple([(200, 60, 60), (240, 120, 120)], [anchored(20, 20, 0)], [anim(0)]),
        14: simple([(255, 255, 200), (120, 100, 80), (220, 220, 220)],       # spark, debris, dust
                   [solid_frame(k, k, 0, -k // 2, -k // 2) for k in (6, 10, 4)]
                   + [solid_frame(6, 6, 1, -3, -3), solid_frame(6, 3, 2, -3, -3)],
                   [anim((0, 2), (1, 2), (2, 2)), anim((3, 3, 0, -4), (3, 3, 0, 2), (3, 3, 0, 6)),
                    anim((4, 3), (4, 3)), anim((4, 3), (4, 3))]),
        22: simple([(255, 255, 255)], [anchored(4, 4, 0)], [anim(0)]),
        26: simple([(255, 255, 255)], [anchored(4, 4, 0)], [anim(0)]),
        28: simple([(255, 255, 255)], [anchored(4, 4, 0)], [anim(0)]),
        31: brute_sprite(),
        41: player_sprite((40, 170, 200)),
        45: simple([(255, 255, 255)], [anchored(4, 4, 0)], [anim(0)]),
        55: boss_sprite(),
        56: simple([(255, 80, 200), (255, 160, 60)],                         # orb / mine, boss shot
                   [solid_frame(14, 14, 0, -7, -7), solid_frame(14, 8, 1, -7, -4)],
                   [anim(0)] * 5 + [anim(1)]),
    }


def spr():
    """/spr: per slot s8 index, int32 BE length, block; -1 ends the file."""
    out = b""
    for idx, block in sorted(sprites().items()):
        out += struct.pack(">bi", idx, len(block)) + block
    return out + struct.pack(">b", -1)


def resources():
    res = {"phy": phy(), "spr": spr(),
           "t0": tileset(TILE_COLORS, band=(90, 170, 60)),
           "t2": tileset([(120, 170, 230), (70, 110, 80), (100, 140, 100)])}
    for n, spec in LEVELS.items():
        res["lv%d" % n] = level(spec)
    return res
