#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the AARs (classes into the class folders), runs
# Debian's aapt over the app's res, every AAR's res and the assets into target/resources.ap_,
# compiles the AndroidX R classes and writes Robolectric's test_config.properties.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=${2:-$B/target}; M=$B/src/main
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(pkg_of "$M/AndroidManifest.xml")

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
RES=(); PKGS=()
for a in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$a")"); d=$T/aar/$(basename "$a" .aar)
  unzip -qq -o "$a" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$out"
  done
  if [ "$scope" != test ] && [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
    RES+=(-S "$d/res"); PKGS+=("$(pkg_of "$d/AndroidManifest.xml")")
  fi
done

ASSETS=(); [ -d "$M/assets" ] && ASSETS=(-A "$M/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$M/AndroidManifest.xml" -S "$M/res" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  ${EXTRA:+--extra-packages "$EXTRA"} -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# The app's R is the hand-written one in src/main/java; keep aapt's copy out of the build.
mv "$T/generated-sources/aapt/${APP_PKG//.//}/R.java" "$T/aapt-app-R.java.txt"
find "$T/generated-sources/aapt" -name R.java -print0 | xargs -0 -r javac -nowarn -d "$T/classes"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$M/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOT
