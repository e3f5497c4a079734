#!/usr/bin/env bash
# Run by Maven in generate-sources: installs Capacitor's Android source from npm, unpacks the
# aars that maven-dependency-plugin copied, and runs Debian's aapt over the app's, Capacitor's
# and the aars' resources, so that R classes and a resources apk exist for javac and Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/classes" "$target/generated-sources/r"
res_args=() packages=(com.getcapacitor.android)
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="x"/> shorthand of newer aars.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # An aar whose code reads its own R gets that R from aapt, as the Android build gives it.
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
done
cp -r "$cap/assets/." "$target/assets/"
cp -r src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res_args[@]}" \
  -A "$target/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
# The checked-in io.norbelio.www.R is the one compiled; public.xml keeps aapt's ids the same.
rm -f "$target/generated-sources/r/io/norbelio/www/R.java"
