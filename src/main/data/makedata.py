#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (run: python3 src/main/data/makedata.py).

Everything is big-endian, as DataInputStream reads it.
Images are flat single-colour placeholders. Output is deterministic: a re-run gives the same bytes.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources")


# ---- primitives: UTF = Java modified UTF-8, equal to UTF-8 for BMP text without NUL ----
def i8(v): return struct.pack(">b", v)
def i16(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">I", v & 0xFFFFFFFF)


def utf(s):
    assert all(0 < ord(c) < 0x10000 for c in s), s
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def arr(items, enc, count=True):
    """readArray: an int16 count (0 = null), then the items; fixed-length arrays have no count."""
    return (i16(len(items)) if count else b"") + b"".join(enc(x) for x in items)


def IA(v): return arr(v, i32)
def SA(v): return arr(v, i16)
def STR(v): return arr(v, utf)


def png(w, h, rgb):
    """A plain RGB PNG of one colour."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    row = b"\0" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def midi():
    """A silent MIDI file (format 0, 96 ticks a beat): a tempo, then the track's end after four beats."""
    track = b"\0\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


MUSIC = [0, 1, 2]   # /N.mid: title 0, scene music 1 and 2 (DataUtil's per-scene table), script op 9/7 music 1


# ---- images /N.png: id = list index ----
IMAGES = [  # name, colour, w, h
    ("intro", 0x202020, 32, 32),    # 0: UI section 0 only (trap 3)
    ("panel", 0x2B3A67, 64, 32),    # 1: UI panels, plates, invisible anchors
    ("marks", 0xE8C547, 16, 16),    # 2: arrows, borders, cursor, icons, digits
    ("grass", 0x5B8C3A, 16, 16),    # 3: map 0 ground
    ("stone", 0x8A8A8A, 16, 16),    # 4: map 0 walls
    ("hero", 0xC0392B, 16, 16),     # 5: hero
    ("door", 0xF0E0A0, 16, 16),     # 6: exit cells
    ("moss", 0x2F5E2F, 16, 16),     # 7: map 1 ground
    ("trees", 0x6B4423, 16, 16),    # 8: map 1 walls
    ("flash", 0xFFFFFF, 8, 8),      # 9: hit effect
    ("merchant", 0x8E44AD, 16, 16), # 10: merchant NPC
    ("spirit", 0x48C9E0, 12, 12),   # 11: spirit companion (menu Tinh Linh)
    ("wolf", 0x7F6A55, 16, 16),     # monster of map 0 (combat)
    ("skill", 0x66CCFF, 10, 10),    # skill effect (sword wave)
    ("elder", 0x9C8468, 32, 32),    # ông Ba (NPC, script 6), also his portrait
    ("chest", 0xA0522D, 16, 16),    # chest (script 7)
    ("lan", 0xE07BB0, 32, 32),      # Lan (opening cutscene, script 1), also her portrait
    ("title", 0x2B3A67, 64, 24),    # title plate: only UI section 1 uses it, so going back to the title reloads
]                                   # an image, which ends the load overlay
IMG = {im[0]: i for i, im in enumerate(IMAGES)}
COVER = (0x101830, 240, 320)        # /cover.png (title art)

# ---- pieces: rectangles cut from an image, drawn centred on their point ----
PIECES = [  # name, image, x, y, w, h (style 0 = no transform)
    ("intro", 0, 0, 0, 32, 32), ("panel", 1, 0, 0, 16, 16), ("plate", 1, 0, 0, 64, 24),
    ("anchor", 1, 0, 0, 0, 0),  # zero size: a layout point that draws nothing
    ("mark", 2, 0, 0, 6, 6), ("icon", 2, 0, 0, 12, 12),
    ("grass", 3, 0, 0, 16, 16), ("stone", 4, 0, 0, 16, 16), ("hero", 5, 0, 0, 12, 16),
    ("door", 6, 0, 0, 16, 16), ("moss", 7, 0, 0, 16, 16), ("trees", 8, 0, 0, 16, 16),
    ("flash", 9, 0, 0, 8, 8), ("sign", 2, 0, 0, 16, 16), ("spirit", IMG["spirit"], 0, 0, 12, 12),
    ("merchant", IMG["merchant"], 0, 0, 12, 16),
    ("wolf", IMG["wolf"], 0, 0, 14, 14), ("wolfdead", IMG["wolf"], 0, 0, 14, 6),
    ("skill", IMG["skill"], 0, 0, 10, 10), ("herodead", 5, 0, 0, 12, 16, 1),   # style 1: the hero lies down
    ("titleplate", IMG["title"], 0, 0, 64, 24),
    ("elder", IMG["elder"], 0, 0, 12, 16), ("chest", IMG["chest"], 0, 0, 14, 12), ("lan", IMG["lan"], 0, 0, 12, 16),
    ("face_lan", IMG["lan"], 0, 0, 32, 32), ("face_elder", IMG["elder"], 0, 0, 32, 32), ("face_hero", 5, 0, 0, 16, 16),
]
PIECE = {p[0]: i for i, p in enumerate(PIECES)}


def piece_words(img, x, y, w, h, style=0):
    return [img << 22 | (x + 1024) << 11 | (y + 1024), style << 24 | w << 12 | h]


# ---- counterValues: bounds and hit-box words referenced by shape info words ----
def bounds(l, t, r, b): return ((l + 128) & 255) << 24 | ((t + 128) & 255) << 16 | ((r + 128) & 255) << 8 | ((b + 128) & 255)


COUNTERS = [bounds(-6, -6, 6, 6)]   # 0: hero / actor box (0x7A7A8686)


def hitbox(l, t, r, b): return [1 << 27 | (l + 512) << 16 | (t + 512), (r + 512) << 16 | (b + 512)]


# hit boxes of attack frames (fight + kill): the hero's in front of him per direction (0 down 1 right 2 up 3 left),
# the monster's all round it; HIT[name] = index of the first word
HIT = {}
for _name, _box in [("atk0", (-10, 0, 10, 22)), ("atk1", (0, -10, 22, 10)), ("atk2", (-10, -22, 10, 0)),
                    ("atk3", (-22, -10, 0, 10)), ("round", (-20, -20, 20, 20))]:
    HIT[_name] = len(COUNTERS)
    COUNTERS += hitbox(*_box)


def info(speed=1, hitbox=2047, bound=255):
    """Last word of an actor's shape: not drawn; speed factor, hit-box index, bounds index."""
    return 0xFF << 24 | speed << 19 | hitbox << 8 | bound


# ---- shapes, resFrame.bin: parts piece<<20 | (dx+512)<<10 | (dy+512), optional info word ----
# uiSprites layout anchors (part n): 1 soft-key row (x = W - margin), 2/3 list corners, 4/5 text box, 6/7 text lines
ANCHORS = [(0, 0), (110, 150), (-110, -140), (110, 20), (-110, 30), (110, 140), (-100, 40), (-100, 60)]
SHAPES = [  # name, [(piece, dx, dy)], info word or None
    ("intro", [("intro", 0, 0)], None),
    ("title", [("titleplate", 0, -110)], None),
    ("marks", [("mark", 0, 0)] * 18, None),             # arrows 4/0-3, borders 0-7, bars, cursor
    ("panel", [("panel", 8, 8)], None),                 # drawPanel tile (uiFrames 5), top-left aligned
    ("layout", [("anchor", x, y) for x, y in ANCHORS], None),  # uiSprites screen panels
    ("icons", [("icon", 0, 0)] * 33, None),             # iconSprites: item icons, digits 0-17, drops (gold 30)
    ("digits", [("icon", 8 * i, 0) for i in range(6)], None),  # damage numbers, one part per character
] + [("label%d" % n, [("mark", 10 * i - 5 * n, 9) for i in range(n + 1)], None) for n in range(7)] + [
    ("banner", [("plate", 0, 0)], None),
    ("hero", [("hero", 0, -2)], info(bound=0)),
    ("flash", [("flash", 0, 0)], None),
    ("spirit", [("spirit", 0, -2)], info(bound=0)),
    ("merchant", [("merchant", 0, -2)], info(bound=0)),
] + [("heroatk%d" % d, [("hero", 0, -2), ("flash", x, y)], info(hitbox=HIT["atk%d" % d], bound=0))
     for d, (x, y) in enumerate([(0, 12), (12, 0), (0, -14), (-12, 0)])] + [   # hero attack frames (flash = blow)
    ("herodead", [("herodead", 0, 2)], info(bound=0)),
    ("wolf", [("wolf", 0, -1)], info(bound=0)),
    ("wolfbite", [("wolf", 0, -1), ("flash", 0, 0)], info(hitbox=HIT["round"], bound=0)),
    ("wolfdead", [("wolfdead", 0, 3)], info(bound=0)),
    ("skill", [("skill", 0, 0)], info(bound=0)),        # skill effect: the bounds word is its hit box
    ("elder", [("elder", 0, -2)], info(bound=0)),
    ("chest", [("chest", 0, 0)], info(bound=0)),
    ("lan", [("lan", 0, -2)], info(bound=0)),
    ("face_lan", [("face_lan", 0, 0)], None), ("face_elder", [("face_elder", 0, 0)], None),
    ("face_hero", [("face_hero", 0, 0)], None),
]
SHAPE = {s[0]: i for i, s in enumerate(SHAPES)}


def shape_words(parts, inf):
    words = [PIECE[p] << 20 | (dx + 512) << 10 | (dy + 512) for p, dx, dy in parts]
    return words + ([inf] if inf is not None else [])


# ---- sprites: flags (type in bits 4-9), animations = shape id per frame ----
SPRITES = [  # name, type, animations (lists of shape names)
    ("hero", 1, [["hero"]] * 16 + [["herodead"] * 20] * 4 + [["hero"]] * 4       # 0: idle 0-3, walk 4-7, death 16-19,
     + [["hero", "heroatk%d" % (i % 4), "hero"] for i in range(16)]              # attack combos 24-39 (frame 1 hits),
     + [["hero"]] * 12 + [["hero"] * 6] * 4 + [["hero"]] * 44),                  # skill cast 52-55, ... up to 99 (trap 7)
    ("flash", 0, [["flash"]] * 3),      # 1: hit effects, read as effectAnimIds[0][0..1] in combat
    ("spirit", 47, [["spirit"]] * 100),  # spirit companion (type 47), placed by SpiritScreen / enterLevel
    ("merchant", 48, [["merchant"]] * 100),  # merchant NPC (type 48: passive, no AI)
    ("wolf", 5, [["wolf"]] * 16 + [["wolf", "wolfbite", "wolf"]] * 4       # monster (type 5): bite 16-19 (AI rule 0),
     + [["wolfdead"] * 4] * 4 + [["wolf"]] * 76),                         # death 20-23
    ("skill", 12 | 4 << 6, [["skill", "skill"]]),   # skill effect (type 12, speed 4 px in flag bits 10-15)
    ("elder", 48, [["elder"]] * 100),   # NPCs of map 0 (type 48: passive, not a target of the hero's blows)
    ("chest", 48, [["chest"]] * 100),
    ("lan", 48, [["lan"]] * 100),
    ("faces", 51, [["face_lan"], ["face_elder"], ["face_hero"]]),   # portraits: '@' lines pick frame pp-1
    ("questbanner", 62, [["banner"]] * 10),   # quest banner: anim 9 stands at the top once a quest is done, until the scene changes
]
SPRITE = {s[0]: i for i, s in enumerate(SPRITES)}
REMAP = [[-1]]                          # one row that never matches

# ---- UI sections, resUI.bin: frames = shape per "shape number"; images/shapes derived ----
UI = [
    ["intro"],                                    # 0 intro: one frame skips it
    ["title"],                                    # 1 title background
    ["marks"] * 5 + ["panel"] + ["marks"] * 12,   # 2 uiFrames (5 = panel tile, 15 volume, 17 divider)
    ["icons"] * 33,                               # 3 iconSprites (9 drops, 28-32 shop rows)
    ["label%d" % n for n in range(7)] + ["banner"],  # 4 title labels 0-6 (n+1 marks), 7 sound title
    ["layout"] * 11,                              # 5 uiSprites: screen panels 0-10
    [],                                           # 6 unused
    ["digits"] * 10,                              # 7 effectSprites (frame count = display time)
    ["digits"] * 10,                              # 8 bgSprites
    ["marks"],                                    # 9 loading spinner
    ["banner"] * 10,                              # 10 achievement banner
]


def images_of(shape_ids):
    return sorted({PIECES[PIECE[p]][1] for s in shape_ids for p, _, _ in SHAPES[s][1]})


# ---- data sets, resDataSets.bin: '$' = string column; int columns kind 0xFF, full width ----
def table(cols, rows):
    names = cols.split()
    strs = [n for n in names if n[0] == "$"]
    ints = [n for n in names if n[0] != "$"]
    desc = [(strs.index(n) << 8) if n[0] == "$" else (32 << 24 | ints.index(n) << 8 | 0xFF) for n in names]
    b = i16(len(names)) + i16(len(rows)) + arr([n.lstrip("$") for n in names], utf, False) + arr(desc, i32, False)
    b += i16(len(strs)) + i16(len(ints))
    for r in rows:
        assert set(r) <= set(n.lstrip("$") for n in names), r
        b += arr([r.get(n[1:], "") for n in strs], utf, False) + arr([r.get(n, 0) for n in ints], i32, False)
    return b


UNIT_COLS = ("$name digits hp mp st7 st8 st9 st24 st10 st11 armor aggro delay step "
             "c14 c15 c16 c17 c18 c19 c20 c21 c22 c23 c24 c25 exp crit $rules $skills")
DATASETS = [
    # 0 unit templates: row = template id (0 hero, 1 spirit); c14-c21 hero equipment / c14-c25 drop triples
    table(UNIT_COLS, [
        dict(name="Anh Hùng/Chàng trai trẻ của Làng Hạ/Nhân vật chính", hp=100, mp=50, st7=5, st8=5, st9=5,
             st10=5, st11=8, armor=2, delay=1, step=4, crit=5, skills="10%1"),   # spirit skill 10: the companion fights
        dict(name="Tinh Linh/Linh thú đồng hành cùng Anh Hùng/Tinh Linh", hp=60, mp=20, st7=3, st8=3, st9=3,
             st10=3, st11=5, armor=1, delay=1, step=4),
        dict(name="Thương nhân/Người bán hàng ở Làng Hạ/Thương nhân", hp=100, delay=1),   # 2: merchant (stands still)
        # 3: monster of map 0: digits 0220 (aggressive, name bar), bites (rule 0) within 1 cell, aggro 5 cells;
        # drops: gold 20 (kind 0), Gỗ thô and Quặng sắt (kind 2 materials 0, 1) always, Thuốc máu nhỏ (kind 3
        # consumable 0) 30 %
        dict(name="Sói hoang", digits=220, hp=40, st8=3, st10=14, st11=20, armor=2, aggro=5, delay=2, step=2,
             c14=0, c15=20, c16=100, c17=2, c18=0, c19=100, c20=3, c21=0, c22=30, c23=2, c24=1, c25=100, exp=40,
             rules="0%1%0%100%1"),
        dict(name="Ông Ba/Trưởng làng Hạ/Ông Ba", hp=100, delay=1),   # 4: ông Ba (stands still)
        dict(name="Lan/Cô gái ở Làng Hạ/Lan", hp=100, delay=1, step=4),   # 5: Lan (walks in the opening cutscene)
        dict(name="Rương cũ/Rương gỗ ở góc làng/Rương", hp=1, delay=1),   # 6: chest
    ]),
    # 1 skills: 1 → skills[i][3], 3 MP cost, 4 charges, 8 learned at start
    table("$name c1 c2 mp charges c5 c6 c7 learned", [
        dict(name="Chém mạnh/Một nhát chém mạnh về phía trước", c1=1, mp=5, charges=1),
        dict(name="Liên trảm/Chém liên tiếp nhiều nhát", c1=10, mp=8, charges=1),
        dict(name="Cuồng phong/Xoay kiếm chém quanh người", c1=11, mp=12, charges=1),
        # 3: type 12 (action 17) sends a SkillEffect agent (effect sprite type 12) forward; learned at start
        dict(name="Kiếm khí/Phóng luồng kiếm khí bay thẳng về phía trước", c1=12, mp=10, charges=1, learned=1),
    ]),
    # 2 attribute rules: "type%f1%...%f13"
    # row 0 melee bite: type 1; f1 15 rests, f2/f3 anim base + 16, f4 damage x10/10, f5 0 = may be dodged, rest 0
    table("$rule", [dict(rule="1%15%16%4%10%0%0%0%0%0%0%0%0%0")]),
    # 3 equipment: "name/desc/desc2", type (<9 slot), masks and values, icon 14, price 15
    table("$name type statmask v3 v4 v5 atk armor effmask v9 v10 v11 sockets quality icon price "
          "setsize setid setmask v19 v20 v21 v22 fee", [   # fee: gold to craft it (ForgeScreen)
        dict(name="Kiếm gỗ/Thanh kiếm tập luyện bằng gỗ/Công +5", type=0, atk=5, quality=1, icon=0, price=100),
        dict(name="Áo vải/Áo vải mỏng của dân làng/Thủ +3", type=1, armor=3, quality=1, icon=1, price=80),
        dict(name="Kiếm sắt/Kiếm rèn từ gỗ thô và quặng sắt/Công +12", type=0, atk=12, quality=2, icon=0, price=300,
             fee=50),
    ]),
    # 4 consumables: rows 0-3 HP potions, 4-7 MP potions (auto-potions); type >= 9 = stackable
    table("$name type hp mp e4 e5 e6 c7 e8 c9 c10 c11 c12 quality icon price", [
        dict(name=n, type=9, hp=hp, mp=mp, icon=2 + i, price=p) for i, (n, hp, mp, p) in enumerate([
            ("Thuốc máu nhỏ/Hồi 30 điểm máu", 30, 0, 20), ("Thuốc máu vừa/Hồi 80 điểm máu", 80, 0, 50),
            ("Thuốc máu lớn/Hồi 150 điểm máu", 150, 0, 100), ("Thuốc máu quý/Hồi 300 điểm máu", 300, 0, 200),
            ("Thuốc khí nhỏ/Hồi 20 điểm khí", 0, 20, 20), ("Thuốc khí vừa/Hồi 50 điểm khí", 0, 50, 50),
            ("Thuốc khí lớn/Hồi 100 điểm khí", 0, 100, 100), ("Thuốc khí quý/Hồi 200 điểm khí", 0, 200, 200)])
    ] + [  # 8 enchant scroll (Phụ ma, type 10), 9 refining stone (Tinh luyện, type 11)
        dict(name="Quyển trục Hỏa/Phụ ma lửa: sát thương +20%", type=10, e4=20, icon=10, price=150),
        dict(name="Tinh luyện thạch/Tinh luyện trang bị thêm một cấp", type=11, icon=11, price=100),
    ]),
    # 5 materials: "name/desc", 2 type, 4 group, 6 icon, 15 price
    table("$name c1 type c3 group c5 icon c7 c8 c9 c10 c11 c12 c13 c14 price", [
        dict(name="Gỗ thô/Nguyên liệu dùng để hợp thành", type=9, group=0, icon=10, price=10),
        dict(name="Quặng sắt/Nguyên liệu dùng để hợp thành", type=9, group=1, icon=11, price=20),
    ]),
    # 6 kind-7 items (spirit fruit): "name/desc", 4 quality, 10 icon, 15 price
    table("$name points c2 c3 quality c5 c6 c7 c8 c9 icon c11 c12 c13 c14 price", [   # points: spirit points it gives
        dict(name="Quả Tinh Linh/Cho Tinh Linh 1 điểm thuộc tính", points=1, icon=12, price=50),
        dict(name="Quả Linh Khí/Cho Tinh Linh 2 điểm thuộc tính", points=2, quality=2, icon=13, price=50),
    ]),
    # 7 quests: id, type (1 collect material, 3 own equipment), item id, count
    table("quest type item count", [dict(quest=0, type=1, item=0, count=3)]),
    # 8 triggers: type (1 equipment recipe, 2 material, 3 consumable), id, amount
    # recipe: a type-1 row (equipment id, amount = number of the type-2 rows after it: material id, count)
    table("type id amount", [dict(type=1, id=2, amount=2), dict(type=2, id=0, amount=2), dict(type=2, id=1, amount=1)]),
]


# ---- scripts: op word = kind<<28 | stage<<24 | opcode<<20 | operands ----
def op(k, s, code, arg): return k << 28 | s << 24 | code << 20 | arg
def text(k, s, row, style=2): return op(k, s, 0, row << 14 | style << 10)
def remember(k, s, scene): return op(k, s, 1, scene << 10)
def enter(k, s, x, y, d): return op(k, s, 1, 1 << 18 | x << 10 | y << 2 | d)   # d: 0 down 1 right 2 up 3 left
def setflag(k, s, scene, index, value): return op(k, s, 3, scene << 12 | index << 5 | value)
def system(k, s, opt, b, c=0, d=0): return op(k, s, 4, opt << 17 | b << 10 | c << 5 | (d + 15))
def give(k, s, kind, id, n): return op(k, s, 6, kind << 18 | id << 10 | (n + 500))   # kind 0 gold (n × 10), 1 equipment
def actor(k, s, sub, b, c=0, d=0): return op(k, s, 9, sub << 17 | b << 12 | c << 6 | d)   # op 9: actors, screen, music
def place(k, s, a, sub, c, d): return op(k, s, 13, a << 16 | sub << 14 | c << 7 | d)   # op 13: 1 new, 2 move, 3 template


GLOBAL_SCRIPT = [system(0, 0, 2, 13), remember(0, 0, 0), enter(0, 0, 3, 3, 0)]   # minimap on, new game → scene 0, cell (3,3)

# ---- strings ----
MESSAGES = {  # strings[8], one line per message index
    39: "Đã đến khu vực mới",
    40: "Túi đồ đã đầy",
    85: "Không đủ kim tiền",
    86: "Bán thành công, nhận được ",
    104: "Mua chức năng bay thành công!",
}
STRINGS = {
    0: "Trò chơi mới\nTiếp tục\nCài đặt\nHướng dẫn\nGiới thiệu\nThêm trò chơi\nThoát",  # title when hasSave
    3: ("Dùng các phím mũi tên hoặc phím 2, 4, 6, 8 để di chuyển. Phím 5 để tấn công và nói chuyện. "
        "Phím mềm trái mở menu nhân vật, phím mềm phải mở cửa hàng. "
        "Đi vào ô cửa sáng màu ở rìa bản đồ để sang khu vực kế tiếp. "
        "Hãy lưu trò chơi tại các điểm lưu. Khi máu xuống thấp hãy dùng thuốc trong túi đồ, "
        "hoặc bật Tự động bổ máu trong phần Cài đặt.\n"
        "Menu nhân vật gồm: Thuộc tính để cộng điểm thuộc tính, "
        "Vật phẩm để dùng thuốc và thay trang bị, "
        "Hợp thành để tạo trang bị mới từ nguyên liệu, Kỹ năng để thêm điểm và đặt phím tắt, "
        "Nhiệm vụ để xem các nhiệm vụ đang làm, Tinh Linh để gọi bạn đồng hành, "
        "Thành tựu và Hệ thống để lưu, tải hoặc thoát trò chơi.\n"
        "Đánh bại quái vật sẽ nhận được kinh nghiệm, kim tiền và vật phẩm. "
        "Đủ kinh nghiệm sẽ lên cấp, nhận thêm điểm thuộc tính và điểm kỹ năng."),
    4: "\n".join(["Đang tải...%0", "Xác nhận", "Trở về", "Có", "Không", "Đang lưu dữ liệu...",
                  "Lưu trữ thành công", "Tạm dừng, nhấn phím bất kỳ để tiếp tục", "Dữ liệu trống",
                  "Đây là điểm lưu. Bạn có muốn lưu trò chơi không?"]),
    6: "Bạn có muốn về màn hình chính không? Dữ liệu chưa lưu sẽ bị mất.",
    7: "Làng Hạ\nRừng Trúc",                 # one scene name per map
    8: "\n".join(MESSAGES.get(i, "Thông báo %d" % i) for i in range(110)),
    9: "\n".join(["Nhấn phím mềm trái để mở menu nhân vật.",
                  "Thuốc hồi máu giúp bạn vượt qua những trận chiến khó khăn.",
                  "Hãy lưu trò chơi thường xuyên tại các điểm lưu.",
                  "Nhặt nguyên liệu rơi ra để hợp thành trang bị mới.",
                  "Mỗi lần lên cấp sẽ nhận thêm điểm thuộc tính và điểm kỹ năng.",
                  "Tinh Linh sẽ đồng hành và chiến đấu cùng bạn.",
                  "Tắt nhạc giúp chơi game mượt hơn.",
                  "Nói chuyện với mọi người để nhận nhiệm vụ.",
                  "Trang bị tốt giúp tăng sức công và sức thủ."]),
    10: "Không tải được bản đồ %0",
    11: "Trò chơi mới\nTiếp tục\nCài đặt\nHướng dẫn\nGiới thiệu\nThoát",
    12: ("Mê Cung\nPhiên bản 1.0\nTrò chơi nhập vai hành động trên điện thoại di động. "
         "Cùng Anh Hùng phiêu lưu qua làng mạc, rừng sâu và mê cung cổ để tìm lại bảo vật đã mất.\n"
         "Chúc bạn chơi game vui vẻ!"),
    13: "\n".join([  # arena: name|price|hp|atk|def|spd|dodge|crit|skillMask|rewardType|rewardVal (≥ 6 rows)
        "Chuột đồng|10|20|5|0|1|0|0|0|4|50",       # reward 4: gold ±20 %
        "Rắn xanh|30|40|10|2|2|5|5|1|3|0",         # 3: consumable row
        "Sói xám|60|80|20|4|3|10|5|3|2|0",         # 2: a material of group 0
        "Gấu nâu|100|150|30|6|4|5|10|5|5|0",       # 5: kind-7 row
        "Đại bàng|150|200|40|8|8|20|10|15|1|0",    # 1: equipment row
        "Hổ dữ|200|500|80|50|10|10|10|15|4|500"]),
    16: "0\n2",                               # recommended level per scene, "0" = hidden
    17: "Thu thập gỗ/Trưởng làng cần 3 Gỗ thô để sửa hàng rào.",   # quest names "name/desc", one line per quest id
}

# ---- maps, resmapN.bin: rows of legend characters; cell = ground | fixed<<8 | sprite<<16 | extra<<24 ----
HEADER = bytes([0, 0, 8, 16, 24, 0, 16, 0, 16, 0, 16, 16])   # orthogonal, 16-px tiles
MASKS = [0xFF] * 5
LEGEND = {  # char: (ground id, fixed id, sprite id, extra = script index)
    ".": (1, 0, 0, 0), "#": (2, 0, 0, 0),
    "E": (3, 0, 0, 2),    # exit: frameless touch object running script 2 (K4)
    "T": (4, 0, 0, 4),    # sign: script 4 (K4, once) starts a tutorial (map 0 attributes, map 1 spirit)
    "M": (1, 0, 2, 3),    # merchant: map 0 sprite 2, script 3 (K7)
    "W": (1, 0, 4, 5),    # monster: map 0 sprite 4 (wolf), script 5 (K1 template, K2 death)
    "B": (1, 0, 6, 6),    # ông Ba: map 0 sprite 6 (elder), script 6 (K4 talk)
    "C": (1, 0, 7, 7),    # chest: map 0 sprite 7, script 7 (K7)
    "S": (4, 0, 0, 3),    # map 1 save point: frameless, script 3 (K4 at every bump)
}
MAPS = [
    dict(name="Làng Hạ",
         ground=[("grass", 0), ("stone", 0xF), ("door", 0), ("sign", 0)],   # id 1.. : (piece, collision; 0xF = blocked)
         fixed=["flash", "flash"], sprites=["hero", "merchant", "spirit", "wolf", "skill", "elder", "chest", "lan", "faces",
                                                      "questbanner"],  # effectAnimIds[0], [1] ([1][0] = hero)
         scripts=[  # 1..L: (texts, ops)
             # opening cutscene: scene start (K12) at stage 1; '@' lines = anim, side (1 left, 2 right), portrait
             (["@0101$07Lan:Anh ơi, anh dậy rồi à?",
               "@0101$07Lan:Đêm qua có tiếng động lạ trong Rừng Trúc.\n@0203$01Anh Hùng:Để anh sang đó xem sao.",
               "@0101$07Lan:Ối, đất rung!\n@0101$07Lan:Anh đi cẩn thận. Ông Ba giữ chìa khóa chiếc rương cũ đấy."],
              [actor(12, 1, 7, 0, 2, 0),                               # music 1, endless
               actor(12, 1, 5, 2, 1),                                  # letterbox on (waits)
               place(12, 1, 7, 1, 7, 1), place(12, 1, 7, 2, 9, 5),     # new actor Lan: sprite 7, id 7, index 1; at (9,5)
               place(12, 1, 7, 3, 3, 5),                               # Lan: template 5, facing left
               actor(12, 1, 5, 5, 9, 5),                               # pan the view to her (waits)
               text(12, 1, 0, 1),                                      # style 1: waits until the speaker is in view
               actor(12, 1, 0, 7, 4, 3), actor(12, 1, 1, 7),           # she walks (A*) to (4,3); wait until all stop
               actor(12, 1, 2, 7, 3, 0),                               # she turns to the hero (action 0), waits
               text(12, 1, 1, 1),
               actor(12, 1, 5, 0, 20, 3), actor(12, 1, 5, 3, 1),       # shake 20 frames, wait 10 frames
               text(12, 1, 2, 1),
               actor(12, 1, 0, 7, 9, 5), actor(12, 1, 1, 7),           # she walks away
               op(12, 1, 8, 0 << 12 | 1 << 5 | 2),                     # flag 1 = 2 (runs once); Lan (index 1) vanishes
               actor(12, 1, 5, 2, 0)]),                                # letterbox off (waits)
             ([], [remember(4, 0, 1), enter(4, 0, 2, 11, 1)]),   # exit → scene 1, cell (2,11) facing right
             (["^Thương nhân:Chào cậu! Ta tặng cậu ít kim tiền và thuốc để làm vốn.",
               "Cậu cần gì?\nMua bán\nXem hàng\nĐấu trường\nRời đi"],
              [op(1, 0, 5, 3 << 14 | 1 << 13 | 2 << 2),                                 # K1: id 3, level 1, template 2
               text(7, 1, 0), op(7, 1, 7, 300), op(7, 1, 6, 2 << 18 | 0 << 10 | 503),  # first talk: 300 gold, 3 potions
               setflag(7, 1, 0, 3, 2), op(7, 0, 12, 1 << 14 | 1 << 8),                # merchant (K7): choice
               system(11, 1, 1, 0, 0), system(11, 2, 1, 0, 1),                        # shop (start mode 0), view (1)
               system(11, 3, 6, 31, 1, 1), system(11, 3, 6, 0),                       # arena: counter 30 ≥ 1 → 10
               system(9, 0, 5, 0, 31, 1), system(9, 0, 2, 11),                        # first time: counter 30 = 1, tutorial G
               system(9, 0, 1, 0, 5), system(10, 0, 1, 0, 5)]),                       # arena (start mode 5)
             ([], [setflag(4, 1, 0, 4, 2), system(4, 1, 2, 9)]),   # sign: attribute tutorial, once
             ([], [op(1, 0, 5, 5 << 14 | 1 << 13 | 3 << 2),       # monster (K1): id 5, level 1, template 3
                   op(2, 0, 2, 300)]),                            # its death (K2): back to life after 300 frames
             (["@0102$06Ông Ba:Chào cháu! Ta là ông Ba, trưởng làng.",
               "Cháu muốn nghe chuyện gì?\nChuyện Làng Hạ\nChuyện Rừng Trúc\nChuyện hàng rào",
               "@0102$06Ông Ba:Làng Hạ đã yên bình hàng trăm năm nay.",
               "@0102$06Ông Ba:Rừng Trúc có sói hoang. Cháu nhớ mang theo thuốc.",
               "Ta có chìa khóa chiếc rương cũ ở góc làng. Cháu mua với giá 100 kim tiền nhé?",
               "@0102$06Ông Ba:Chìa khóa đây. Rương ở ngay cạnh ta.",
               "@0102$06Ông Ba:Khi nào cần thì cứ quay lại nhé.",
               "@0102$06Ông Ba:Cháu chưa đủ 100 kim tiền. Hãy gặp thương nhân trước đã.",
               "@0102$06Ông Ba:Sói hoang phá hỏng hàng rào của làng. Ta cần 3 Gỗ thô để sửa lại.",
               "@0102$06Ông Ba:Ta vẫn cần 3 Gỗ thô. Sói hoang ở phía nam làng hay tha gỗ về đấy.",
               "@0102$06Ông Ba:Đủ 3 Gỗ thô rồi! Cảm ơn cháu, đây là phần thưởng.",
               "@0102$06Ông Ba:Hàng rào đã chắc chắn rồi. Cảm ơn cháu nhiều!"],
              [op(1, 0, 5, 6 << 14 | 1 << 13 | 4 << 2),            # ông Ba (K1): id 6, level 1, template 4
               text(4, 0, 0),                                     # touched (K4): greeting
               op(4, 1, 11, 4 << 17 | 0 << 15 | 0 << 7 | 100),    # stage 1: sell the key for 100 gold? (yes 9 / no 10 / poor 13)
               text(9, 1, 5), give(9, 1, 0, 0, -10),              # yes: pay 100 gold,
               system(9, 1, 5, 0, 1, 1), op(9, 1, 7, 1 << 17 | 30),   # counter 1 = 1 (the key), 30 experience,
               system(9, 1, 4, 0, 6, 1),                          # flag 6 += 1: stage 2, no more offer
               text(10, 1, 6), text(13, 1, 7),
               op(4, 0, 12, 1 << 14),                             # choice: stage = answer + 1 selects the story (K11)
               text(11, 1, 2), text(11, 2, 3),
               # answer 3, the fence (quest 0, K11 stage 3); counter 2 = 1 once the wood is handed in
               system(11, 3, 6, 2, 0, 1), system(11, 3, 6, 0),    # counter 2 < 1 fails → 10, else (handed in) 9
               text(9, 3, 11),                                    # handed in: thanks
               text(10, 3, 8), op(10, 3, 10, 1 << 16 | 1 << 2),   # the quest screen: offer, or progress (recounted)
               op(10, 3, 10, 2 << 16 | 0 << 2),                   # status 0 (declined) → 9
               op(10, 3, 10, 4 << 16 | 0 << 2 | 3),               # 3 Gỗ thô (material 0) in the bag → 9, else 10
               text(10, 3, 9),                                    # what is still missing
               op(9, 3, 10, 2 << 16 | 1 << 2),                    # active or done → 9, declined → 10
               system(9, 3, 6, 2, 1, 1), system(9, 3, 6, 0),      # counter 2 ≥ 1 fails → 10 (handed in), else 9
               text(9, 3, 10), give(9, 3, 3, 0, -3),              # hand in: take the 3 Gỗ thô,
               op(9, 3, 10, 1 << 16 | 2 << 2), op(9, 3, 7, 1 << 17 | 80),   # quest done, 80 experience,
               op(9, 3, 7, 150), system(9, 3, 5, 0, 2, 1)]),      # 150 gold, counter 2 = 1
             (["Rương đã khóa. Hình như ông Ba giữ chìa khóa.", "Mở rương: nhận được Kiếm gỗ và 50 kim tiền!",
               "Rương trống rỗng."],
              [op(1, 0, 5, 8 << 14 | 1 << 13 | 6 << 2),            # chest (K1): id 8, template 6
               system(7, 1, 6, 1, 0, 1), system(7, 1, 6, 0),      # action key (K7): counter 1 < 1 fails → 10, else 9
               give(9, 1, 1, 0, 1), give(9, 1, 0, 0, 5),          # Kiếm gỗ (equipment 0) and 50 gold into the bag
               text(9, 1, 1, 3), setflag(9, 1, 0, 7, 2),          # stage 2: empty
               text(10, 1, 0, 3), text(7, 2, 2, 3)]),
         ],
         rows=["####################"] + ["#...........T......#"] + ["#..................#"] * 2 + ["#......M...........#"] + ["#.B................#", "#C.................#"] + [
             "#...########.......#"] + ["#..................#"] * 3 + [
             "#.............#....#",
             "#.............#....E",
             "#.............#....#",
             "#.....##......#....#",
             "#.....##......#....#",
             "#.............#....#",
             "#..................#",
             "#...W..............#",                              # monsters in the lower half (rows 18-21)
             "#..........W.......#",
             "#...............W..#",
             "#......W...........#",
             "#..................#",
             "####################"]),
    dict(name="Rừng Trúc",
         ground=[("moss", 0), ("trees", 0xF), ("door", 0), ("sign", 0)],
         fixed=["flash", "flash"], sprites=["hero", "spirit"],
         scripts=[
             (["^Rừng Trúc yên tĩnh lạ thường..."], [text(12, 1, 0), setflag(12, 1, 1, 1, 2),
                                                    op(12, 0, 9, 7 << 17 | 1 << 12 | 2 << 6 | 10)]),   # rain (weather 2)
             ([], [remember(4, 0, 0), enter(4, 0, 17, 12, 3)]),  # exit → scene 0, cell (17,12) facing left
             ([], [system(4, 0, 7, 0, 0)]),                      # save point: heal, confirm, save slots
             ([], [setflag(4, 1, 1, 4, 2), system(4, 1, 2, 14)]),  # sign: spirit tutorial (gives 2 spirit fruit), once
         ],
         rows=["##########################",
               "#........................#",
               "#..###..........###......#",
               "#..###..........###......#",
               "#........................#",
               "#.......#.......#........#",
               "#.......#.......#........#",
               "#.......#...............##",
               "#.......#................#",
               "#.S......................#",
               "#........................#",
               "E....T...................#",
               "#..........####..........#",
               "#..........####..........#",
               "#........................#",
               "#....#.............#.....#",
               "#....#.............#.....#",
               "#....######...######.....#",
               "#........................#",
               "#.................###....#",
               "#........................#",
               "##########################"]),
]


def sprite_shapes(names):
    return {SHAPE[s] for n in names for anim in SPRITES[SPRITE[n]][2] for s in anim}


def build_map(m):
    shapes = sorted(sprite_shapes(m["fixed"] + m["sprites"]))
    images = sorted(set(images_of(shapes)) | {PIECES[PIECE[p]][1] for p, _ in m["ground"]})
    b = utf(m["name"]) + SA(images) + SA(shapes) + utf("") + STR([]) + IA([])   # scene script 0: none
    b += HEADER + arr(MASKS, i32, False)
    b += i16(len(m["ground"])) + arr([v for p, c in m["ground"] for v in (PIECE[p], c)], i16, False)
    for lst in (m["fixed"], m["sprites"]):
        b += SA([SPRITE[n] for n in lst])
    b += i16(len(m["scripts"])) + b"".join(STR(t) + IA(ops) for t, ops in m["scripts"])
    rows = m["rows"]
    assert all(len(r) == len(rows[0]) for r in rows)
    b += bytes([len(rows[0]), len(rows)])
    for r in rows:
        for ch in r:
            g, f, s, e = LEGEND[ch]
            b += i32(g | f << 8 | s << 16 | e << 24)
    return b


def offsets(blobs):
    out, pos = [], 0
    for x in blobs:
        out.append(pos)
        pos += len(x)
    return out


def main():
    files = {}
    # resFrame.bin: one IA per shape, located by res.png section 6
    shape_blobs = [IA(shape_words(p, inf)) for _, p, inf in SHAPES]
    files["resFrame.bin"] = b"".join(shape_blobs)
    # resUI.bin: SA images, SA shapes, SA frames per section
    ui_blobs = []
    for frames in UI:
        ids = [SHAPE[n] for n in frames]
        ui_blobs.append(SA(images_of(set(ids))) + SA(sorted(set(ids))) + SA(ids))
    files["resUI.bin"] = b"".join(ui_blobs)
    files["resDataSets.bin"] = b"".join(DATASETS)
    for n, m in enumerate(MAPS):
        files["resmap%d.bin" % n] = build_map(m)
    # res.png: the index pack
    sections = [[], offsets(DATASETS), [], list(range(len(IMAGES))), offsets(ui_blobs),
                list(range(len(MAPS))), offsets(shape_blobs)]
    b = i32(len(sections) << 24)                                  # no hasExtra
    b += b"".join(IA(s) for s in sections) + utf("maze")
    b += STR([STRINGS.get(i, "") for i in range(max(STRINGS) + 1)])
    b += IA(GLOBAL_SCRIPT) + IA(COUNTERS) + SA([])
    b += i16(len(PIECES)) + arr([w for p in PIECES for w in piece_words(*p[1:])], i32, False)
    b += i16(len(SPRITES))
    for _, typ, anims in SPRITES:
        b += i32(typ << 4) + i8(len(anims)) + b"".join(SA([SHAPE[s] for s in a]) for a in anims)
    b += i16(len(REMAP)) + b"".join(SA(r) for r in REMAP)
    files["res.png"] = b
    # images
    for n, (_, rgb, w, h) in enumerate(IMAGES):
        files["%d.png" % n] = png(w, h, rgb)
    files["cover.png"] = png(COVER[1], COVER[2], COVER[0])
    for n in MUSIC:
        files["%d.mid" % n] = midi()

    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
