#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see README):
# puts the classes of the AndroidX AARs onto the class paths, builds the resource APK with Debian's
# aapt from the app's res/ and the libraries' res/, compiles the libraries' R classes, makes the
# download engine's assets from stubs/engine and writes the config through which Robolectric finds
# the manifest, the resource APK and the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd); t=$root/target; x=$t/aar/x; gen=$t/generated-r; assets=$t/assets
mkdir -p "$t/classes" "$t/test-classes/com/android/tools"

rm -rf "$x"; mkdir -p "$x"
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar); dir=$x/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; rm -rf "$dir/res"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
done

# aapt v1 reads neither <id name=".."/> nor android:lStar (API 31; framework-res here is API 29).
resources=(); packages=()
for dir in "$x"/*/; do
    [ -d "$dir/res" ] || continue
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<id name="\([^"]*\)">[^<]*<\/id>/<item type="id" name="\1"\/>/g' -e 's/<attr name="android:lStar"\/>//g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

rm -rf "$assets" "$gen"; mkdir -p "$assets" "$gen"
cp -r src/main/assets/. "$assets/"
bash stubs/engine/assets.sh "$assets"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
    "${resources[@]}" -A "$assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# The app's own R is hand-written in src/main/java.
rm -f "$gen/com/zendaza/nativeapp/R.java"
find "$gen" -name R.java -exec sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar=\(.*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -encoding UTF-8 --release 17 -d "$t/classes" $(find "$gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zendaza.nativeapp
PROPS
