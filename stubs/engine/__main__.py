# Stand-in for the bundled download engine (the extractor archive extractor.zip that ProRuntime
# runs with the embedded Python runtime): a small command-line extractor taking the options
# ProDownloader passes. With --dump-single-json it prints the page's info (generic.py); with
# --load-info-json (or a page address), -f and -o it downloads the selected formats, a separate
# picture and sound as two files (this engine has no merger, the app joins them on the device),
# printing progress lines through --progress-template. TLS is verified against the CA file named
# by SSL_CERT_FILE when it is set, as the embedded runtime's OpenSSL reads it.
import argparse
import json
import os
import re
import ssl
import sys
import urllib.request

import generic

FIELD = re.compile(r"%\(([\w.]+)\)([-+ #0-9.]*[diouxXeEfFgGcrs])")


def options(argv):
    parser = argparse.ArgumentParser(prog="extractor", allow_abbrev=False)
    parser.add_argument("urls", nargs="*")
    for flag in ("--no-cache-dir", "--ignore-config", "--no-plugin-dirs", "--no-playlist", "--no-colors",
                 "--dump-single-json", "--skip-download", "--newline", "--no-mtime",
                 "--abort-on-unavailable-fragments"):
        parser.add_argument(flag, action="store_true")
    for option in ("--js-runtimes", "--playlist-items", "--fixup", "--extractor-retries",
                   "--retries", "--fragment-retries", "--concurrent-fragments", "--merge-output-format"):
        parser.add_argument(option)
    parser.add_argument("--progress-template", action="append", default=[])
    parser.add_argument("--socket-timeout", type=float, default=20.0)
    parser.add_argument("--load-info-json")
    parser.add_argument("-f", "--format", dest="format")
    parser.add_argument("-o", "--output", dest="output", default="%(title)s [%(id)s].%(ext)s")
    return parser.parse_args(argv)


def connector(timeout):
    context = ssl.create_default_context(cafile=os.environ.get("SSL_CERT_FILE") or None)

    def fetch(url, method):
        request = urllib.request.Request(url, method=method, headers={
            "User-Agent": "Mozilla/5.0 (Linux; Android 15) ZendaZa-engine",
            "Accept-Encoding": "identity",
        })
        return urllib.request.urlopen(request, timeout=timeout, context=context)
    return fetch


def render(template, values):
    """Fills %(name)s fields, dotted names reaching into nested dicts; missing fields give NA."""
    def field(match):
        value = values
        for part in match.group(1).split("."):
            value = value.get(part) if isinstance(value, dict) else None
        if value is None:
            return "NA"
        conversion = match.group(2)
        if conversion[-1] in "diouxX":
            value = int(value)
        return ("%" + conversion) % value
    return FIELD.sub(field, template)


def progress_templates(values):
    templates = {}
    for value in values:
        kind, sep, template = value.partition(":")
        if sep and kind in ("download", "postprocess", "download-title", "postprocess-title"):
            templates[kind] = template
        else:
            templates["download"] = value
    return templates


def download(fetch, entry, path, report):
    with fetch(entry["url"], "GET") as response, open(path, "wb") as output:
        total = int(response.headers.get("Content-Length") or 0) or None
        done = 0
        report({"status": "downloading", "downloaded_bytes": 0, "total_bytes": total}, path)
        while True:
            chunk = response.read(16384)
            if not chunk:
                break
            output.write(chunk)
            done += len(chunk)
            report({"status": "downloading", "downloaded_bytes": done, "total_bytes": total}, path)
        if total and done != total:
            raise OSError("Got %d of %d bytes from %s" % (done, total, entry["url"]))


def run(arguments):
    fetch = connector(arguments.socket_timeout)
    if arguments.load_info_json:
        with open(arguments.load_info_json, encoding="utf-8") as source:
            info = json.load(source)
    elif arguments.urls:
        info = generic.extract(arguments.urls[0], fetch)
    else:
        raise ValueError("You must provide at least one URL.")
    if arguments.dump_single_json:
        print(json.dumps(info))
    if arguments.skip_download:
        return
    formats = {entry["format_id"]: entry for entry in info.get("formats") or [info]}
    wanted = (arguments.format or max(formats, key=lambda key: formats[key].get("tbr") or 0)).split("+")
    missing = [name for name in wanted if name not in formats]
    if missing:
        raise ValueError("Requested format is not available: %s" % "+".join(missing))
    chosen = [formats[name] for name in wanted]
    templates = progress_templates(arguments.progress_template)
    end = "\n" if arguments.newline else "\r"

    def report(state, path):
        total = state.get("total_bytes")
        percent = state["downloaded_bytes"] * 100.0 / total if total else None
        state.update(filename=path, _percent_str="  N/A%" if percent is None else "%5.1f%%" % percent,
                     _total_bytes_str="%dB" % total if total else "N/A")
        if "download" in templates:
            line = render(templates["download"], {"progress": state, "info": info})
        else:
            line = "[download] %s of %s" % (state["_percent_str"], state["_total_bytes_str"])
        sys.stdout.write(line + end)

    merged = dict(info, ext=arguments.merge_output_format or chosen[0]["ext"]) if len(chosen) > 1 else None
    if merged:
        print("WARNING: You have requested merging of multiple formats but no merger is available. "
              "The formats won't be merged", file=sys.stderr)
    for entry in chosen:
        if merged:
            base = render(arguments.output, merged)
            stem = base[:-len(merged["ext"]) - 1] if base.endswith("." + merged["ext"]) else base
            path = "%s.f%s.%s" % (stem, entry["format_id"], entry["ext"])
        else:
            path = render(arguments.output, dict(info, **entry))
        print("[download] Destination: %s" % path)
        download(fetch, entry, path, report)


def main():
    arguments = options(sys.argv[1:])
    try:
        run(arguments)
    except Exception as error:
        print("ERROR: %s" % error, file=sys.stderr)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main())
