#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar: their classes go into target/classes,
# their resources into one aapt run that makes R for the app and for each library, and
# target/resources.ap_ for Robolectric.
set -eu
cd "$(dirname "$0")"
out=target; res=; pkgs=
mkdir -p $out/classes $out/generated-sources/r
for a in $out/aar/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd $out/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -S src/main/res $res \
  -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "${pkgs#:}"
