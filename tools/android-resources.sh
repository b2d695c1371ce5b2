#!/usr/bin/env bash
# Does the Android build's part that Maven can't: unpacks the AARs that copy-dependencies put in
# target/aar and target/test-aar, puts their classes into target/classes and target/test-classes,
# makes R for the app and for each library
# with Debian's aapt (packing resources, manifest and assets into target/resources.ap_ for
# Robolectric) and compiles R into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes"
rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$out/test-classes"
for aar in "$out"/test-aar/*.aar; do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d "$out/test-classes"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$out/classes" $(find "$out/generated-sources/r" -name '*.java')
