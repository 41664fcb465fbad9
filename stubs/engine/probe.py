# Stand-in for the bundled download engine's media probing (part of the extractor archive the app
# runs through libklipsnap_python.so): reads what a media file holds from its first bytes, as they
# arrive over the network. MP4 (ISO base media) boxes give the tracks, codecs, picture size and
# duration; a RIFF WAVE header gives PCM sound and its duration. Other containers give nothing.
import struct

CONTAINERS = {b"moov", b"trak", b"mdia", b"minf", b"stbl"}


class Reader:
    """Reads exact byte counts from a stream and can skip ahead without keeping what it skips."""

    def __init__(self, stream):
        self.stream = stream

    def read(self, count):
        data = b""
        while len(data) < count:
            chunk = self.stream.read(min(count - len(data), 65536))
            if not chunk:
                break
            data += chunk
        return data

    def skip(self, count):
        while count > 0:
            chunk = self.stream.read(min(count, 65536))
            if not chunk:
                return
            count -= len(chunk)


def probe(stream):
    """Returns a dict with vcodec, acodec and, where known, width, height and duration (seconds)."""
    reader = Reader(stream)
    head = reader.read(12)
    if len(head) == 12 and head[:4] == b"RIFF" and head[8:12] == b"WAVE":
        return wave(reader)
    if len(head) >= 8 and head[4:8] in (b"ftyp", b"moov", b"mdat", b"free", b"wide"):
        return mp4(reader, head)
    return {}


def wave(reader):
    info = {"vcodec": "none"}
    rate = 0
    while True:
        header = reader.read(8)
        if len(header) < 8:
            return info
        kind, size = header[:4], struct.unpack("<I", header[4:])[0]
        if kind == b"fmt ":
            body = reader.read(size + (size & 1))
            tag, _, _, rate, _, bits = struct.unpack("<HHIIHH", body[:16])
            info["acodec"] = "pcm_s%dle" % bits if tag == 1 else "wav"
        elif kind == b"data":
            if rate:
                info["duration"] = size / rate
            return info
        else:
            reader.skip(size + (size & 1))


def mp4(reader, head):
    # The first box header is already read: walk the top level until moov has been parsed.
    size, kind = struct.unpack(">I4s", head[:8])
    pending = head[8:]
    while True:
        if size == 1:
            size = struct.unpack(">Q", pending[:8] + reader.read(8 - len(pending[:8])))[0] - 8
            pending = pending[8:]
        if kind == b"moov":
            return movie(pending + reader.read(size - 8 - len(pending)))
        reader.skip(size - 8 - len(pending))
        header = reader.read(8)
        if len(header) < 8:
            return {}
        size, kind = struct.unpack(">I4s", header)
        pending = b""


def boxes(data):
    offset = 0
    while offset + 8 <= len(data):
        size, kind = struct.unpack(">I4s", data[offset:offset + 8])
        start = offset + 8
        if size == 1:
            size = struct.unpack(">Q", data[start:start + 8])[0]
            start += 8
        elif size == 0:
            size = len(data) - offset
        if size < 8:
            return
        yield kind, data[start:offset + size]
        offset += size


def find(data, path):
    for kind, body in boxes(data):
        if kind == path[0]:
            return body if len(path) == 1 else find(body, path[1:])
    return None


def movie(data):
    info = {"vcodec": "none", "acodec": "none"}
    header = find(data, [b"mvhd"])
    if header:
        if header[0] == 1:
            scale, length = struct.unpack(">IQ", header[20:32])
        else:
            scale, length = struct.unpack(">II", header[12:20])
        if scale:
            info["duration"] = length / scale
    for kind, track in boxes(data):
        if kind != b"trak":
            continue
        handler = find(track, [b"mdia", b"hdlr"])
        entries = find(track, [b"mdia", b"minf", b"stbl", b"stsd"])
        if not handler or not entries or len(entries) < 16:
            continue
        role = handler[8:12]
        entry_size, fourcc = struct.unpack(">I4s", entries[8:16])
        entry = entries[16:8 + entry_size]
        if role == b"vide" and info["vcodec"] == "none":
            info["vcodec"] = picture_codec(fourcc.decode("latin-1"), entry)
            tkhd = find(track, [b"tkhd"])
            if tkhd:
                width, height = struct.unpack(">II", tkhd[-8:])
                info["width"], info["height"] = width >> 16, height >> 16
        elif role == b"soun" and info["acodec"] == "none":
            info["acodec"] = sound_codec(fourcc.decode("latin-1"), entry)
    return info


def picture_codec(fourcc, entry):
    # A visual sample entry has 78 bytes of fields before its child boxes.
    config = find(entry[78:], [b"avcC"])
    if fourcc in ("avc1", "avc3") and config and len(config) >= 4:
        return "%s.%02X%02X%02X" % (fourcc, config[1], config[2], config[3])
    return fourcc


def sound_codec(fourcc, entry):
    # An audio sample entry has 28 bytes of fields before its child boxes.
    descriptor = find(entry[28:], [b"esds"])
    if fourcc != "mp4a" or not descriptor:
        return fourcc
    data, offset, kind = descriptor[4:], 0, None
    # ES_Descriptor (3) holds DecoderConfigDescriptor (4), which holds DecoderSpecificInfo (5).
    while offset < len(data):
        tag = data[offset]
        offset += 1
        length = 0
        for _ in range(4):
            byte = data[offset]
            offset += 1
            length = (length << 7) | (byte & 0x7F)
            if not byte & 0x80:
                break
        if tag == 3:
            flags = data[offset + 2]
            offset += 3 + (2 if flags & 0x80 else 0) + (2 if flags & 0x20 else 0)
            if flags & 0x40:
                offset += 1 + data[offset]
        elif tag == 4:
            kind = data[offset]
            offset += 13
        elif tag == 5:
            if kind == 0x40 and length:
                return "mp4a.40.%d" % (data[offset] >> 3)
            break
        else:
            offset += length
    return "mp4a.%x" % kind if kind else fourcc
