#!/usr/bin/env python3
"""Makes the small binary files of the server stand-in's books (stubs/books/) and its downloadable
media (stubs/media/): a two-page PDF, short WAV tones and small PNG pictures. Written by hand here,
nothing is fetched. The output is the same on every run; run it from the project folder:
    python3 stubs/make-media.py
"""
import math
import os
import struct
import wave
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def out(path):
    full = os.path.join(HERE, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    return full


def png(path, width, height, top, bottom):
    """A picture in two colours: `top` over the upper third, `bottom` below it."""
    rows = b""
    for y in range(height):
        colour = top if y < height // 3 else bottom
        rows += b"\x00" + bytes(colour) * width

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    data = (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))
    with open(out(path), "wb") as f:
        f.write(data)


def wav(path, frequency, seconds):
    """A mono 8 kHz 8-bit sine tone."""
    rate = 8000
    frames = bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / rate)) for i in range(int(rate * seconds)))
    with wave.open(out(path), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(frames)


def pdf(path, pages):
    """A PDF of A6 pages, each showing its list of lines in Helvetica."""
    kids = " ".join("%d 0 R" % (4 + 2 * i) for i in range(len(pages)))
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [%s] /Count %d >>" % (kids.encode(), len(pages)),
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    for i, lines in enumerate(pages):
        text = "BT /F1 14 Tf 24 360 Td 18 TL " + " ".join("(%s) '" % line for line in lines) + " ET"
        objects.append(b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 298 420] /Contents %d 0 R"
                       b" /Resources << /Font << /F1 3 0 R >> >> >>" % (5 + 2 * i))
        objects.append(b"<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text.encode("latin-1")))
    data = b"%PDF-1.4\n"
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(data))
        data += b"%d 0 obj\n%s\nendobj\n" % (number, body)
    xref = len(data)
    data += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    data += b"".join(b"%010d 00000 n \n" % offset for offset in offsets)
    data += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    with open(out(path), "wb") as f:
        f.write(data)


# The Little Reader: a home screen (HS02) with a PDF chapter (FF06) and an audio chapter (MG03)
book = "books/little-reader/"
pdf(book + "intro.pdf", [["The Little Reader", "Chapter 1: Reading", "", "A page to read, a tune to hear."],
                         ["Chapter 1: Reading", "Page 2", "", "The end of the chapter."]])
png(book + "Media/header.png", 48, 8, (30, 58, 95), (30, 58, 95))
png(book + "Media/background.png", 24, 40, (242, 236, 220), (242, 236, 220))
png(book + "Media/chapter1.png", 24, 36, (59, 110, 165), (250, 250, 250))
png(book + "Media/chapter2.png", 24, 36, (46, 111, 87), (250, 250, 250))
png(book + "Media/art.png", 32, 32, (242, 193, 78), (59, 110, 165))
png(book + "Media/thumb.png", 16, 16, (59, 110, 165), (242, 193, 78))
wav(book + "Media/audio/track1.wav", 440, 0.5)
wav("media/little-reader/bonus.wav", 660, 0.5)

# Harbour Songs: a home screen (HS02) with one audio chapter (MG03); its sample has a shorter tune
book = "books/harbour-songs/"
png(book + "Media/header.png", 48, 8, (20, 60, 80), (20, 60, 80))
png(book + "Media/background.png", 24, 40, (220, 235, 240), (220, 235, 240))
png(book + "Media/songs.png", 24, 36, (20, 60, 80), (240, 240, 240))
png(book + "Media/art.png", 32, 32, (20, 60, 80), (200, 120, 60))
png(book + "Media/thumb.png", 16, 16, (200, 120, 60), (20, 60, 80))
wav(book + "Media/audio/song1.wav", 523, 0.5)
wav(book + "Media/audio/song2.wav", 587, 0.5)
wav(book + "Media/audio/sample.wav", 523, 0.25)
