# Writes the stand-in server's audio files: three short tones, 8 kHz mono 8-bit WAV,
# each with its title (INAM) and artist (IART) in a RIFF LIST/INFO chunk.
import math, os, struct

RATE = 8000
HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")

def info(tag, text):
    b = text.encode("ascii") + b"\0"
    if len(b) % 2:
        b += b"\0"
    return tag + struct.pack("<I", len(b)) + b

def tone(name, hz, seconds, title):
    n = int(RATE * seconds)
    fade = RATE // 50
    data = bytes(128 + int(100 * min(1, i / fade, (n - i) / fade) * math.sin(2 * math.pi * hz * i / RATE))
                 for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE, 1, 8)
    lst = b"INFO" + info(b"INAM", title) + info(b"IART", "Stand-in Server")
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"LIST" + struct.pack("<I", len(lst)) + lst
            + b"data" + struct.pack("<I", len(data)) + data)
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", len(body)) + body)

tone("tone1.wav", 440, 0.75, "Tone A, 440 Hz")
tone("tone2.wav", 660, 0.75, "Tone E, 660 Hz")
tone("tone3.wav", 880, 0.75, "Tone A, 880 Hz")

# The feed's cover image: a 16x16 orange square PNG.
import zlib
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
rows = b"".join(b"\0" + b"\xf0\x80\x20" * 16 for _ in range(16))
with open(os.path.join(HERE, "cover.png"), "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
