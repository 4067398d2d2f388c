#!/usr/bin/env bash
# Packages the app's resources and assets with every AAR's resources into one resource APK
# (Debian's aapt), puts each AAR's classes on the class path, compiles nothing itself, and
# writes the file by which Robolectric finds the manifest and that APK.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${BUILD_DIR:-$root/target}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/res-public/values"
gen=$out/generated-sources/r
extra=()
resdirs=()
for file in "$out"/aar-files/*.aar "$out"/aar-test-files/*.aar; do
  name=$(basename "$file" .aar)
  [ -d "$out/aars/$name" ] || { mkdir -p "$out/aars/$name" && unzip -qo "$file" -d "$out/aars/$name"; }
done
for aar in "$out"/aars/*/; do
  # Test-only AARs (Robolectric's) go on the test class path alone.
  dest=$out/classes
  [ -f "$out/aar-files/$(basename "$aar").aar" ] || dest=$out/test-classes
  [ -f "$aar/classes.jar" ] && (mkdir -p "$dest" && cd "$dest" && unzip -qo "$aar/classes.jar" -x 'META-INF/*')
  if [ -d "$aar/res" ]; then
    # aapt1 reads <item type="id" name="x"/>, not aapt2's <id name="x"/>.
    { grep -rlE '<id name=' "$aar/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    resdirs+=(-S "$aar/res")
  fi
  [ -f "$out/aar-files/$(basename "$aar").aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && extra+=("$pkg")
done
python3 "$root/build/public_xml.py" "$root" > "$out/res-public/values/public.xml"
rm -rf "$gen"/*
aapt package -f -m --auto-add-overlay --non-constant-id -0 tflite \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -S "$out/res-public" "${resdirs[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$out/resources.ap_"
# The committed R.java stays the app's R.
rm -rf "$gen/com/ixvoro"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.ixvoro.photo.apps.hair.color.change
PROPS
