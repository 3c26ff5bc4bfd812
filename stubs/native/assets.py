#!/usr/bin/env python3
"""Makes the speech module's plain assets under the given directory (the build's assets folder):
sound_data/*.jet (WAV beeps the dialog plays), pic/*.png (one solid shape each) and the
offline_asr_data/* placeholders SndaLoadResTask copies for the offline engine."""
import math, os, struct, sys, zlib

out = sys.argv[1]


def write(path, data):
    path = os.path.join(out, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def wav(freq, seconds, rate=16000):
    pcm = b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / rate)))
                   for i in range(int(rate * seconds)))
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


def png(w, h, inside, rgba):
    rows = b"".join(b"\0" + b"".join(bytes(rgba) if inside(x, y) else b"\0\0\0\0" for x in range(w))
                    for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


box = lambda x, y: True
disc = lambda w: (lambda x, y: (x - w / 2) ** 2 + (y - w / 2) ** 2 <= (w / 2) ** 2)

# start, result and error tones
write("sound_data/sound_start.jet", wav(880, 0.15))
write("sound_data/sound_result.jet", wav(660, 0.15))
write("sound_data/sound_err_new.jet", wav(220, 0.3))

pics = {
    "recorder_bg": (300, 230, box, (48, 48, 56, 255)),
    "recorder_button_left_on": (150, 48, box, (30, 110, 200, 255)),
    "recorder_button_left_press": (150, 48, box, (15, 55, 110, 255)),
    "recorder_button_right_on": (150, 48, box, (110, 110, 120, 255)),
    "recorder_button_right_press": (150, 48, box, (60, 60, 66, 255)),
    "recorder_button_on": (300, 48, box, (190, 60, 50, 255)),
    "recorder_button_press": (300, 48, box, (110, 30, 25, 255)),
    "recorder_notice": (40, 40, lambda x, y: abs(x - 20) <= y / 2, (240, 160, 20, 255)),
    "recorder_animation_00": (110, 110, disc(110), (90, 90, 100, 255)),
    "recorder_animation_01": (110, 110, disc(110), (40, 70, 50, 255)),
    "waiting_animation": (60, 60, lambda x, y: disc(60)(x, y) and x >= 30, (30, 110, 200, 255)),
}
# volume frames 02..11: a green bar, higher with each step
for i in range(10):
    pics["recorder_animation_%02d" % (i + 2)] = (
        110, 110, (lambda top: lambda x, y: 45 <= x < 65 and y >= top)(100 - 9 * (i + 1)), (60, 200, 90, 255))
for name, (w, h, inside, rgba) in pics.items():
    write("pic/%s.png" % name, png(w, h, inside, rgba))

# offline engine placeholders: the model parts (joined into files/1122.hmm) and the files the
# ini names; "data/" becomes the app's files directory when SndaLoadResTask copies the ini
for i in range(1, 6):
    write("offline_asr_data/K188_118_and_HTMB_notone8mix_10_7_nopitch_addunseen_%d.jet" % i,
          b"placeholder model part %d\n" % i)
models = {"hmm": "1122.hmm", "mix": "8mix.hmm", "hlda": "HLDA.txt", "syms": "1122.syms",
          "map": "1122.map", "dict": "1122.DICT"}
write("offline_asr_data/recog_new.ini",
      "".join("%s=data/%s\n" % (k, v) for k, v in models.items()).encode())
for v in list(models.values())[1:]:
    write("offline_asr_data/" + v, b"placeholder\n")
