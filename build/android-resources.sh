#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every unpacked aar on the class path,
# runs Debian's aapt over the app's and the aars' resources to make R and the resource package that
# Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"; FRAMEWORK="$2"
T="$BASE/target"; AAR="$T/aar"
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=(); packages=()
for f in "$AAR"/*.aar; do
  name=$(basename "$f" .aar); d="$AAR/$name/"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  out="$T/classes"; [[ "$name" == androidx.test.* ]] && out="$T/test-aar-classes"   # test-only aars
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && unzip -qo "$j")
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ "$name" != androidx.test.* ]]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/app.ap_" -A "$BASE/src/main/assets" \
  --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.prinolor.live.app
PROPS
