# Stand-in for the bundled download engine's generic extractor (part of the extractor archive the
# app runs through libklipsnap_python.so): reads an HTML page, finds the media of its <video>,
# <audio> and <source> elements and describes them as formats. Each media file is asked for its
# size and type with HEAD and read from its start with GET to learn its tracks, codecs, picture
# size and duration (probe.py).
import html.parser
import os.path
import urllib.parse

import probe

EXTENSIONS = {
    "video/mp4": "mp4", "video/webm": "webm", "video/quicktime": "mov", "audio/mp4": "m4a",
    "audio/mpeg": "mp3", "audio/wav": "wav", "audio/x-wav": "wav", "audio/webm": "webm",
    "audio/ogg": "ogg",
}


class Page(html.parser.HTMLParser):
    def __init__(self):
        super().__init__(convert_charrefs=True)
        self.title = ""
        self.meta_title = ""
        self.poster = ""
        self.media = []
        self.parent = None
        self.in_title = False

    def handle_starttag(self, tag, attrs):
        values = dict((name, value or "") for name, value in attrs)
        if tag in ("video", "audio"):
            self.parent = tag
            if tag == "video" and not self.poster:
                self.poster = values.get("poster", "")
            if values.get("src"):
                self.media.append((tag, values["src"], values.get("type", "")))
        elif tag == "source" and self.parent and values.get("src"):
            self.media.append((self.parent, values["src"], values.get("type", "")))
        elif tag == "title":
            self.in_title = True
        elif tag == "meta" and values.get("property") == "og:title":
            self.meta_title = values.get("content", "")

    def handle_endtag(self, tag):
        if tag in ("video", "audio"):
            self.parent = None
        elif tag == "title":
            self.in_title = False

    def handle_data(self, data):
        if self.in_title:
            self.title += data


def extract(url, fetch):
    """fetch(url, method) returns an open HTTP response. Returns the info dict of the page."""
    with fetch(url, "GET") as response:
        charset = response.headers.get_content_charset() or "utf-8"
        text = response.read().decode(charset, "replace")
    page = Page()
    page.feed(text)
    page.close()
    if not page.media:
        raise ValueError("Unsupported URL: %s" % url)
    formats = []
    for index, (tag, source, declared) in enumerate(page.media):
        address = urllib.parse.urljoin(url, source.strip())
        formats.append(describe(address, tag, index, declared, fetch))
    path = urllib.parse.urlparse(url).path
    name = os.path.splitext(os.path.basename(path.rstrip("/")))[0] or "index"
    durations = [f["duration"] for f in formats if f.get("duration")]
    info = {
        "id": name,
        "title": (page.meta_title or page.title).strip() or name,
        "webpage_url": url,
        "original_url": url,
        "extractor": "generic",
        "extractor_key": "Generic",
        "formats": formats,
    }
    if durations:
        info["duration"] = max(durations)
    if page.poster:
        info["thumbnail"] = urllib.parse.urljoin(url, page.poster.strip())
    return info


def describe(address, tag, index, declared, fetch):
    with fetch(address, "HEAD") as response:
        size = int(response.headers.get("Content-Length") or 0)
        served = (response.headers.get_content_type() or "").lower()
    ext = os.path.splitext(urllib.parse.urlparse(address).path)[1][1:].lower()
    ext = ext or EXTENSIONS.get(declared.split(";")[0].strip().lower()) or EXTENSIONS.get(served, "")
    with fetch(address, "GET") as response:
        found = probe.probe(response)
    if not found and "codecs=" in declared:
        codecs = [c.strip() for c in declared.split("codecs=", 1)[1].strip("\"' ").split(",")]
        picture = [c for c in codecs if not c.startswith(("mp4a", "opus", "vorbis", "flac"))]
        sound = [c for c in codecs if c not in picture]
        found = {"vcodec": picture[0] if picture else "none", "acodec": sound[0] if sound else "none"}
    entry = {
        "format_id": "%s-%d" % (tag, index),
        "url": address,
        "ext": ext,
        "protocol": urllib.parse.urlparse(address).scheme,
        "vcodec": found.get("vcodec"),
        "acodec": found.get("acodec"),
    }
    for key in ("width", "height", "duration"):
        if found.get(key):
            entry[key] = found[key]
    if size:
        entry["filesize"] = size
        if found.get("duration"):
            entry["tbr"] = round(size * 8 / found["duration"] / 1000, 3)
    return entry
