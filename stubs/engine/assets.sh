#!/usr/bin/env bash
# Stand-in for the download engine's bundled assets, run by build/android.sh as
# `bash stubs/engine/assets.sh <assets-dir>`. It writes python-runtime.zip (the embedded runtime:
# here only its lib/python314.zip standard-library marker, an empty archive, because the host's
# launcher runs the machine's python3 with its own library) and extractor.zip (the .py files of
# stubs/engine, run by `python extractor.zip` through its __main__.py), each with a .sha256 file
# holding the archive's 64 lowercase hex digits, the form ProRuntime checks. Entries carry fixed
# dates and modes, so the archives and their hashes are the same on every build.
set -euo pipefail
engine=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
python3 - "$engine" "$out" <<'PY'
import hashlib, io, os, sys, zipfile

engine, out = sys.argv[1], sys.argv[2]

def archive(name, entries):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as target:
        for path, data in entries:
            entry = zipfile.ZipInfo(path, date_time=(1980, 1, 1, 0, 0, 0))
            entry.external_attr = 0o644 << 16
            entry.create_system = 3
            target.writestr(entry, data, compress_type=zipfile.ZIP_DEFLATED, compresslevel=9)
    data = buffer.getvalue()
    with open(os.path.join(out, name + ".zip"), "wb") as output:
        output.write(data)
    with open(os.path.join(out, name + ".sha256"), "w") as output:
        output.write(hashlib.sha256(data).hexdigest() + "\n")

library = io.BytesIO()
zipfile.ZipFile(library, "w").close()
archive("python-runtime", [("lib/python314.zip", library.getvalue())])
sources = sorted(name for name in os.listdir(engine) if name.endswith(".py"))
archive("extractor", [(name, open(os.path.join(engine, name), "rb").read()) for name in sources])
PY
