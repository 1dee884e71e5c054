#!/usr/bin/env bash
# Puts the AARs that Maven copied to <target>/aars on the class path (their classes.jar unzipped into
# <target>/classes) and writes their R classes with Debian's aapt2 into <target>/generated-sources/aapt.
# The R of the manifest's own package is not kept: the first commit's R.java stands for it.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
out=$target/generated-sources/aapt
work=$target/aar
rm -rf "$work" "$out"
mkdir -p "$work/flat" "$out" "$target/classes"
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  unzip -qo "$aar" -d "$work/$name"
  [ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
  if [ -d "$work/$name/res" ]; then
    aapt2 compile --dir "$work/$name/res" -o "$work/flat/$name.zip"
  fi
done
flats=()
for f in "$work"/flat/*.zip; do flats+=(-R "$f"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$manifest" \
  --auto-add-overlay --extra-packages "$extra" --java "$out" "${flats[@]}" -o "$target/app-resources.apk"
rm -rf "$out/jp/obririx/YugiohOcgSupports"
