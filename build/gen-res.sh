#!/bin/bash
# Generates R.java (for the host app + every AAR package + com.getcapacitor.android)
# and a Robolectric resource APK + test_config.properties from the unpacked AARs.
set -euo pipefail
T="$1"; CAP="$2"
AARS="$T/aars"; OUT="$T/robo-res"; GEN="$T/generated-sources/r"
mkdir -p "$OUT" "$GEN" "$T/test-classes/com/android/tools" "$T/classes"
# 1. explode every AAR; merge its classes.jar (+ libs/*.jar) into target/classes
for f in "$T"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  [ "$f" -nt "$d" ] || continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  # aapt1 does not know aapt2's <id name=".."/> shorthand
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' {} +   # API 31 attr, unknown to API-29 framework-res
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" 2>/dev/null
  done
done
# 2. aapt: R.java for all packages + resource apk for Robolectric
RES_ARGS=(-S "$CAP/res"); PKGS="com.getcapacitor.android"
for d in "$AARS"/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  PKGS="$PKGS:$pkg"
done
# merged assets = capacitor's native-bridge.js + src/test/assets (capacitor.plugins.json / capacitor.config.json)
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"; cp -r "$CAP/assets/." "$OUT/assets/"
[ -d "$T/../src/test/assets" ] && cp -r "$T/../src/test/assets/." "$OUT/assets/"
# host app manifest (src/test) merged with the SDK's own (src/main): its permissions and components
LIB="$T/../src/main/AndroidManifest.xml"
awk -v lib="$LIB" '
  /<application/ { while ((getline l < lib) > 0) if (l ~ /<uses-permission/) print l; close(lib) }
  /<\/application>/ { on = 0; while ((getline l < lib) > 0) { if (l ~ /<\/application>/) on = 0; if (on) print l; if (l ~ /<application/) on = 1 }; close(lib) }
  { print }' "$T/../src/test/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
HOST_PKG=$(grep -o 'package="[^"]*"' "$OUT/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$OUT/assets" \
  -I "${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" \
  -m -J "$GEN" --extra-packages "$PKGS" -F "$OUT/resources.ap_"
# alias the dropped styleable index so androidx.core's compiled code still links
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN"); do
  grep -q ColorStateListItem_android_lStar "$r" ||
    sed -i -E 's#(public static( final)? int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' "$r"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$HOST_PKG
P
