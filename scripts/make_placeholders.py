#!/usr/bin/env python3
"""Makes the placeholder art, sounds and level data under src/main/res (standard library only).

Run from anywhere: python3 scripts/make_placeholders.py
- drawable/: one plain shape per image, a distinct colour per thing and per state; buttons
  without text carry a word drawn with the small 5x7 font below.
- drawable-nodpi/: level_<id>a.png (720x580 picture) and level_<id>b.png (transparent, each
  difference a solid shape covering exactly the pixels LevelState counts as a hit).
- raw/: short 8 kHz mono 8-bit tones, and levels.json (the format DisplayHelper reads: levels with id, size, credits and differences of shape, points and position).
"""
import json, math, os, struct, wave, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res")

# ---------------------------------------------------------------- PNG and drawing
def write_png(path, w, h, ctype, rows, plte=b"", trns=b""):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b"".join(b"\0" + r for r in rows)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, ctype, 0, 0, 0))
    if plte:
        data += chunk(b"PLTE", plte)
    if trns:
        data += chunk(b"tRNS", trns)
    data += chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(data)

class Img:
    """Palette image; colour 0 is the background (transparent unless given)."""
    def __init__(self, w, h, bg=(0, 0, 0, 0)):
        self.w, self.h, self.pal, self.px = w, h, [], bytearray(w * h)
        self.idx(bg)

    def idx(self, c):
        c = tuple(c) + (255,) * (4 - len(c))
        if c not in self.pal:
            self.pal.append(c)
        return self.pal.index(c)

    def fill(self, shape, c):
        (x0, y0, x1, y1), test = shape
        i = self.idx(c)
        for y in range(max(0, y0), min(self.h, y1 + 1)):
            for x in range(max(0, x0), min(self.w, x1 + 1)):
                if test(x, y):
                    self.px[y * self.w + x] = i

    def rect(self, x0, y0, x1, y1, c):  # fast path, x1/y1 exclusive
        i = self.idx(c)
        for y in range(max(0, y0), min(self.h, y1)):
            self.px[y * self.w + max(0, x0):y * self.w + min(self.w, x1)] = bytes([i]) * (min(self.w, x1) - max(0, x0))

    def text(self, s, cx, cy, scale, c=None):
        if c is None:  # dark or light text, whichever reads on the colour under the centre
            r, g, b, _ = self.pal[self.px[cy * self.w + cx]]
            c = (20, 20, 20) if 0.3 * r + 0.59 * g + 0.11 * b > 150 else (255, 255, 255)
        x = cx - (len(s) * 6 - 1) * scale // 2
        y = cy - 7 * scale // 2
        for ch in s:
            rows = FONT[ch]
            for ry in range(7):
                bits = int(rows[ry * 2:ry * 2 + 2], 16)
                for rx in range(5):
                    if bits & (16 >> rx):
                        self.rect(x + rx * scale, y + ry * scale, x + (rx + 1) * scale, y + (ry + 1) * scale, c)
            x += 6 * scale

    def colour_at(self, x, y):
        return self.pal[self.px[y * self.w + x]]

    def save(self, path, rgba=False):
        w = self.w
        if rgba:
            rows = [b"".join(bytes(self.pal[p]) for p in self.px[y * w:(y + 1) * w]) for y in range(self.h)]
            write_png(path, w, self.h, 6, rows)
        else:
            rows = [bytes(self.px[y * w:(y + 1) * w]) for y in range(self.h)]
            plte = b"".join(bytes(c[:3]) for c in self.pal)
            trns = bytes(c[3] for c in self.pal) if any(c[3] < 255 for c in self.pal) else b""
            write_png(path, w, self.h, 3, rows, plte, trns)

# 5x7 font: 7 rows of 5 bits each, as hex pairs, only the characters the words below use
FONT = {"0": "0E11131519110E", "1": "040C040404040E", "2": "0E11010204081F", "3": "1F02040201110E",
        "4": "02060A121F0202", "5": "1F101E0101110E", "6": "0608101E11110E", "7": "1F010204080808",
        "8": "0E11110E11110E", "9": "0E11110F01020C", "/": "01010204081010", "H": "1111111F111111",
        "I": "0E04040404040E", "N": "11111915131111", "T": "1F040404040404", "O": "0E11111111110E",
        "U": "1111111111110E", "K": "11121418141211", "W": "1111111515150A", "L": "1010101010101F",
        "S": "0F10100E01011E", "E": "1F10101E10101F", "X": "11110A040A1111"}

# shapes: (bounding box inclusive, test(x, y))
def circle(cx, cy, r):
    return (cx - r, cy - r, cx + r, cy + r), lambda x, y: (x - cx) ** 2 + (y - cy) ** 2 <= r * r

def ring(cx, cy, r, t):
    return (cx - r, cy - r, cx + r, cy + r), lambda x, y: (r - t) ** 2 < (x - cx) ** 2 + (y - cy) ** 2 <= r * r

def rrect(x0, y0, x1, y1, r):
    def test(x, y):
        dx = max(x0 + r - x, 0, x - (x1 - r))
        dy = max(y0 + r - y, 0, y - (y1 - r))
        return dx * dx + dy * dy <= r * r
    return (x0, y0, x1, y1), test

def polygon(pts):
    xs, ys = [p[0] for p in pts], [p[1] for p in pts]
    return (min(xs), min(ys), max(xs), max(ys)), lambda x, y: hits_polygon(x, y, pts)

# ------------------------------------------------- hit rules, as LevelState.hitsCircle / hitsPolygon
def circle_params(pts):
    min_x = min(p[0] for p in pts)
    max_x = max(p[0] for p in pts)
    left = next(p for p in pts if p[0] == min_x)           # first point with the least x
    mid = next(p for p in pts if min_x < p[0] < max_x)     # first point strictly between
    return mid[0], left[1], float(abs(mid[0] - max_x))

def hits_circle(x, y, pts):
    cx, cy, r = circle_params(pts)
    return math.sqrt((x - cx) ** 2 + (y - cy) ** 2) <= r

def jdiv(a, b):  # Java int division truncates toward zero
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b >= 0) else -q

def hits_polygon(x, y, pts):
    xs, ys = [p[0] for p in pts], [p[1] for p in pts]
    if x < min(xs) or x > max(xs) or y < min(ys) or y > max(ys):
        return False
    inside, j = False, len(pts) - 1
    for i in range(len(pts)):
        (xi, yi), (xj, yj) = pts[i], pts[j]
        if (yi > y) != (yj > y) and x < jdiv((xj - xi) * (y - yi), yj - yi) + xi:
            inside = not inside
        j = i
    return inside

def diff_shape(d):
    pts = d["points"]
    if d["shape"] == 1:
        cx, cy, r = circle_params(pts)
        ri = int(r)
        return (cx - ri, cy - ri, cx + ri, cy + ri), lambda x, y: hits_circle(x, y, pts)
    return polygon(pts)

# ---------------------------------------------------------------- UI drawables
GOLD, SILVER, BRONZE = (235, 185, 30), (190, 192, 205), (190, 110, 50)

def icon(name, colour, size=64, word=None, kind="circle", scale=2, w=None):
    w = w or size
    img = Img(w, size)
    if kind == "circle":
        img.fill(circle(w // 2, size // 2, size // 2 - 1), colour)
    elif kind == "ring":
        img.fill(ring(w // 2, size // 2, size // 2 - 1, max(4, size // 10)), colour)
    elif kind == "star":
        r1, r2, c = size // 2 - 1, size // 5, size // 2
        pts = [(round(c + (r1 if k % 2 == 0 else r2) * math.sin(k * math.pi / 5)),
                round(c - (r1 if k % 2 == 0 else r2) * math.cos(k * math.pi / 5))) for k in range(10)]
        img.fill(polygon(pts), colour)
    else:
        img.fill(rrect(0, 0, w - 1, size - 1, size // 5), colour)
    if word:
        img.text(word, w // 2, size // 2, scale)
    img.save(os.path.join(RES, "drawable", name + ".png"))
    return name

def mix(a, b, t):
    return tuple(round(a[i] + (b[i] - a[i]) * t) for i in range(3))

def make_drawables():
    os.makedirs(os.path.join(RES, "drawable"), exist_ok=True)
    names = []
    for n in range(3, 11):  # difference counter "found/total": grey at 0 to gold when all found
        for k in range(n + 1):
            names.append(icon("star_differences_%d_%d" % (n, k), mix((120, 120, 130), GOLD, k / n),
                              40, "%d/%d" % (k, n), "box", 3, 120))
    for k, c in enumerate([(90, 90, 90), (200, 60, 60), (230, 130, 40), (60, 170, 80)]):
        names.append(icon("lives_%d" % k, c, 40, str(k), "box", 3, 120))
    for k, c in enumerate([(100, 100, 100), (120, 110, 160), (90, 130, 200), (60, 170, 210), (60, 180, 90)]):
        names.append(icon("button_hint_normal_%d" % k, c, 96, "HINT", "circle", 3))
    names.append(icon("zoom_plus", (40, 110, 220), 96, "IN", "box", 4))
    names.append(icon("zoom_minus", (150, 60, 200), 96, "OUT", "box", 4))
    # a shape per counter, so its gold state still tells it from the others
    for name, c, kind in [("icon_clock", (70, 130, 220), "circle"), ("icon_hint", (60, 170, 170), "star"),
                          ("icon_lives", (210, 70, 70), "box")]:
        names += [icon(name, c, 64, None, kind), icon(name + "_gold", GOLD, 64, None, kind)]
    names.append(icon("icon_win", (60, 170, 80), 128, "WIN", "circle", 4))
    names.append(icon("icon_loose", (200, 60, 60), 128, "LOSE", "circle", 4))
    for name, c in [("gold", GOLD), ("silver", SILVER), ("bronze", BRONZE)]:
        names.append(icon("medal_" + name, c, 128))
        names.append(icon("icon_stats_medal_" + name, c))
    for name, c in [("played", (80, 120, 200)), ("loose", (200, 60, 60)), ("won", (60, 170, 80)),
                    ("diff_found", (40, 170, 220)), ("miss", (230, 120, 40)), ("hint", (150, 90, 200)),
                    ("time", (110, 110, 125))]:
        names.append(icon("icon_stats_" + name, c))
    for i, name in enumerate(["tap", "double_tap", "differences_counter", "lives_counter", "hint",
                              "zoom_in_out", "pause", "level_finish", "levels_medals"]):
        h = (i * 40) % 360  # a distinct hue per page
        c = tuple(round(127 + 100 * math.cos(math.radians(h - k * 120))) for k in range(3))
        names.append(icon("tutorial_" + name, c, 192, None, "box", 1, 256))
    names.append(icon("icon_navigation_check", (60, 170, 80), 128, "OK", "circle", 5))
    names.append(icon("tutorial_selected_item_dot", (40, 140, 230), 10))  # nine fit between the bar's buttons
    names.append(icon("tutorial_nonselected_item_dot", (170, 170, 170), 10))
    names.append(icon("ic_image_white", (245, 245, 245), 64, None, "box"))
    names.append(icon("ic_icon_broken_image", (150, 150, 150), 64, "X", "box", 4))
    names.append(icon("ic_broken_image_white_24dp", (225, 225, 225), 48, "X", "box", 3))
    # images only the layouts show (each comment says where it is shown)
    names.append(icon("marker_found_star", (250, 210, 40), 64, None, "star"))       # game_found_star
    names.append(icon("marker_hint_star", (255, 140, 200), 36, None, "star"))       # game_hint_star
    names.append(icon("marker_remark", (40, 200, 80), 90, None, "ring"))            # game_sticker_remark
    names.append(icon("marker_found_old", (30, 190, 230), 90, None, "ring"))        # game_sticker_found_old
    names.append(icon("marker_miss", (220, 40, 40), 40, "X", "circle", 3))          # game_sticker_miss
    names.append(icon("splash_logo", (60, 140, 200), 192, None, "circle"))          # splash_logo_welnora
    names.append(icon("ic_launcher", (60, 140, 200), 96, None, "box"))              # manifest icon
    with open(os.path.join(RES, "drawable", "cta_background.xml"), "w") as f:       # cyteVio_cta
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<shape xmlns:android="http://schemas.android.com/apk/res/android"\n'
                '    android:shape="rectangle">\n    <solid android:color="#FF2E9E4F" />\n'
                '    <corners android:radius="25dp" />\n</shape>\n')
    return names + ["cta_background (xml)"]

# ---------------------------------------------------------------- levels
W, H = 720, 580
CC0 = ("CC0 1.0", "https://creativecommons.org/publicdomain/zero/1.0/")
# scene: background, then shapes ("r" x0 y0 x1 y1 | "c" cx cy r | "p" points, colour);
# differences: ("c", cx, cy, r) or ("p", points)
LEVELS = [
    ("Hillside House", (135, 200, 240),
     [("r", 0, 380, 720, 580, (90, 170, 80)), ("c", 610, 100, 55, (250, 215, 60)),
      ("r", 190, 250, 410, 420, (200, 150, 110)), ("p", [(170, 250), (300, 160), (430, 250)], (150, 60, 50)),
      ("r", 280, 340, 320, 420, (110, 70, 40)), ("r", 520, 300, 550, 420, (110, 75, 45)),
      ("c", 535, 260, 60, (40, 120, 50))],
     [("c", 610, 100, 28), ("p", [(220, 280), (260, 280), (260, 320), (220, 320)]), ("c", 515, 250, 18),
      ("p", [(90, 480), (125, 420), (160, 480)])]),
    ("Harbour at Dusk", (250, 180, 120),
     [("c", 150, 320, 70, (250, 120, 60)), ("r", 0, 330, 720, 580, (40, 90, 160)),
      ("p", [(300, 400), (560, 400), (520, 460), (340, 460)], (120, 60, 40)), ("r", 425, 220, 435, 400, (80, 50, 30)),
      ("p", [(440, 230), (440, 390), (540, 390)], (240, 240, 230)), ("c", 560, 110, 40, (255, 235, 220)),
      ("c", 610, 120, 35, (255, 235, 220))],
     [("c", 560, 110, 22), ("p", [(450, 330), (450, 380), (500, 380)]), ("c", 380, 430, 18),
      ("p", [(150, 500), (185, 480), (220, 500), (185, 520)]), ("p", [(250, 130), (290, 80), (330, 130)])]),
    ("Fruit Bowl", (235, 220, 190),
     [("r", 0, 400, 720, 580, (140, 90, 50)), ("p", [(200, 330), (520, 330), (470, 440), (250, 440)], (70, 110, 170)),
      ("c", 290, 300, 45, (220, 50, 40)), ("c", 370, 290, 50, (240, 160, 30)), ("c", 450, 305, 40, (120, 180, 50)),
      ("r", 540, 70, 660, 190, (90, 60, 40)), ("r", 555, 85, 645, 175, (170, 210, 230))],
     [("c", 370, 285, 20), ("p", [(570, 100), (630, 100), (630, 160), (570, 160)]),
      ("p", [(120, 450), (160, 430), (200, 450), (185, 500), (135, 500)])]),
    ("Night Town", (20, 30, 70),
     [("c", 600, 90, 45, (240, 240, 200)), ("r", 60, 220, 200, 580, (70, 70, 90)), ("r", 220, 160, 360, 580, (90, 80, 110)),
      ("r", 380, 260, 520, 580, (60, 80, 100)), ("r", 540, 200, 680, 580, (80, 90, 80))]
     + [("r", x, y, x + 30, y + 30, (250, 220, 100)) for x, y in
        [(90, 260), (140, 330), (250, 200), (300, 300), (410, 300), (570, 240), (620, 340)]],
     [("c", 600, 90, 25), ("p", [(250, 200), (280, 200), (280, 230), (250, 230)]),
      ("p", [(410, 300), (440, 300), (440, 330), (410, 330)]), ("c", 130, 430, 20),
      ("p", [(380, 90), (400, 50), (420, 90)])]),
    ("Flower Garden", (150, 210, 240),
     [("r", 0, 300, 720, 580, (80, 160, 70)), ("r", 0, 250, 720, 270, (230, 230, 220))]
     + [("r", 20 + 60 * i, 220, 40 + 60 * i, 320, (230, 230, 220)) for i in range(12)]
     + [("c", 200, 100, 40, (255, 255, 255)), ("c", 120, 420, 30, (230, 80, 150)), ("c", 260, 470, 30, (250, 220, 60)),
        ("c", 420, 430, 30, (150, 90, 210)), ("c", 580, 480, 30, (240, 120, 50))],
     [("c", 120, 420, 14), ("c", 420, 430, 14),
      ("p", [(520, 360), (545, 345), (570, 360), (570, 390), (545, 405), (520, 390)]),
      ("p", [(560, 80), (600, 150), (520, 150)])]),
    ("Deep Space", (10, 10, 30),
     [("c", 180, 180, 90, (200, 110, 60)), ("c", 560, 420, 70, (80, 150, 200)),
      ("p", [(380, 120), (410, 200), (410, 330), (350, 330), (350, 200)], (220, 220, 230))]
     + [("c", x, y, 3, (255, 255, 255)) for x, y in [(80, 450), (300, 500), (650, 80), (500, 60), (680, 250), (250, 380)]],
     [("c", 180, 180, 30), ("c", 560, 420, 25), ("p", [(365, 230), (395, 230), (395, 260), (365, 260)]),
      ("p", [(600, 160), (640, 200), (600, 240), (560, 200)]), ("p", [(90, 330), (130, 300), (140, 360)])]),
]
MARKS = [(255, 0, 255), (0, 255, 255), (255, 255, 0), (255, 0, 0), (0, 200, 0), (0, 0, 255),
         (255, 255, 255), (0, 0, 0), (255, 128, 0)]

def dist(a, b):
    return math.sqrt(sum((a[i] - b[i]) ** 2 for i in range(3)))

def make_levels():
    os.makedirs(os.path.join(RES, "drawable-nodpi"), exist_ok=True)
    levels = []
    for lid, (title, bg, scene, diffs) in enumerate(LEVELS):
        a = Img(W, H, bg)
        for s in scene:
            if s[0] == "r":
                a.rect(*s[1:])
            else:
                a.fill(circle(*s[1:4]) if s[0] == "c" else polygon(s[1]), s[-1])
        b = Img(W, H)
        out, pixels = [], []
        for i, d in enumerate(diffs):
            if d[0] == "c":
                _, cx, cy, r = d
                e = {"id": i, "shape": 1, "points": [[cx - r, cy], [cx, cy - r], [cx + r, cy], [cx, cy + r]],
                     "position": [cx, cy]}
            else:
                xs, ys = [p[0] for p in d[1]], [p[1] for p in d[1]]
                e = {"id": i, "shape": 2, "points": [list(p) for p in d[1]],
                     "position": [round(sum(xs) / len(xs)), round(sum(ys) / len(ys))]}
            (x0, y0, x1, y1), test = diff_shape(e)
            assert 40 <= x0 and x1 <= W - 40 and 40 <= y0 and y1 <= H - 40, (lid, i, "too near the border")
            assert 3 <= len(e["points"]) <= 6
            own = {(x, y) for y in range(y0, y1 + 1) for x in range(x0, x1 + 1) if test(x, y)}
            assert tuple(e["position"]) in own, (lid, i, "centre outside its shape")
            for j, other in enumerate(pixels):
                assert not (own & other), (lid, i, j, "differences overlap")
            pixels.append(own)
            # the mark colour farthest from the picture colours that cover at least a tenth of it
            counts = {}
            for x, y in own:
                c = a.colour_at(x, y)
                counts[c] = counts.get(c, 0) + 1
            under = [c for c, n in counts.items() if n * 10 >= len(own)]
            mark = max(MARKS, key=lambda m: min(dist(m, c) for c in under))
            assert min(dist(mark, c) for c in under) > 120, (lid, i, "mark does not stand out")
            b.fill(((x0, y0, x1, y1), test), mark)
            out.append(e)
        assert 3 <= len(out) <= 5
        a.save(os.path.join(RES, "drawable-nodpi", "level_%da.png" % lid))
        b.save(os.path.join(RES, "drawable-nodpi", "level_%db.png" % lid), rgba=True)
        levels.append({"id": lid, "width": W, "height": H, "author": "Placeholder Art", "title": title,
                       "licenseName": CC0[0], "licenseUrl": CC0[1],
                       "pictureUrl": "https://www.example.org/pictures/level-%d" % lid, "differences": out})
    os.makedirs(os.path.join(RES, "raw"), exist_ok=True)
    with open(os.path.join(RES, "raw", "levels.json"), "w") as f:
        f.write('{"levels":[\n' + ",\n".join(json.dumps(l, separators=(",", ":")) for l in levels) + "\n]}\n")
    return levels

# ---------------------------------------------------------------- sounds
RATE = 8000

def write_wav(name, notes, amp=0.5, square=False, fade=True):
    """notes: list of (frequency Hz, seconds); 8 kHz mono unsigned 8-bit."""
    samples = bytearray()
    for freq, secs in notes:
        n = int(RATE * secs)
        for t in range(n):
            v = math.sin(2 * math.pi * freq * t / RATE)
            if square:
                v = 0.6 if v >= 0 else -0.6
            if fade:  # 10 ms ramps keep the ends from clicking
                v *= min(1.0, t / 80, (n - t) / 80)
            samples.append(128 + int(127 * amp * v))
    with wave.open(os.path.join(RES, "raw", name + ".wav"), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(RATE)
        w.writeframes(bytes(samples))
    return name

def make_sounds():
    os.makedirs(os.path.join(RES, "raw"), exist_ok=True)
    events = {"found": [(880, 0.12), (1175, 0.18)], "difference": [(1320, 0.2)], "hint": [(660, 0.1), (990, 0.2)],
              "win": [(523, 0.15), (659, 0.15), (784, 0.2)], "loose": [(392, 0.15), (330, 0.15), (262, 0.2)],
              "miss": [(200, 0.25)]}
    names = []
    for theme, scale, amp, square in [("def", 1.0, 0.5, False), ("rel", 0.75, 0.35, False), ("kid", 1.5, 0.4, True)]:
        for ev, notes in events.items():
            names.append(write_wav(theme + "_" + ev, [(f * scale, s) for f, s in notes], amp, square))
    # music: 0.5 s notes whose cycles are whole, so each note and the loop start at phase 0
    names.append(write_wav("def_background_theme", [(262, .5), (330, .5), (392, .5), (330, .5)], 0.25, fade=False))
    names.append(write_wav("rel_background_theme", [(196, .5), (246, .5), (294, .5), (246, .5)], 0.2, fade=False))
    return names

if __name__ == "__main__":
    d = make_drawables()
    s = make_sounds()
    lv = make_levels()
    print("%d drawables, %d sounds, %d levels with %d differences" % (
        len(d), len(s), len(lv), sum(len(l["differences"]) for l in lv)))
