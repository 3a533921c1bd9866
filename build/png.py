#!/usr/bin/env python3
"""Writes a placeholder PNG: one solid rectangle of a colour. Usage: png.py OUT.png RRGGBB [W H]"""
import struct, sys, zlib
out, colour = sys.argv[1], sys.argv[2]
w, h = (int(sys.argv[3]), int(sys.argv[4])) if len(sys.argv) > 4 else (24, 24)
r, g, b = (int(colour[i:i + 2], 16) for i in (0, 2, 4))
raw = b"".join(b"\x00" + bytes((r, g, b)) * w for _ in range(h))
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")
open(out, "wb").write(png)
