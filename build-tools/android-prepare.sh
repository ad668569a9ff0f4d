#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources:  android-prepare.sh <basedir> <build dir>
#  1. unzip target/aar-files/*.aar -> target/aar/<name>/
#  2. unzip each AAR's classes.jar + libs/*.jar into target/classes (=> compile and test classpath)
#  3. aapt: app res + all AAR res -> target/app-resources.apk, R.java for the app package and for
#     every AAR package that has resources (their classes reference <pkg>.R)
#  4. write Robolectric's com/android/tools/test_config.properties (binary resources mode)
set -euo pipefail
BASE=$1; OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt
APK=$OUT/app-resources.apk
command -v "$AAPT" >/dev/null && command -v unzip >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

mkdir -p "$OUT/aar" "$OUT/classes"
res_args=(-S "$BASE/src/main/res")   # first -S wins on conflicts
pkgs=()
shopt -s nullglob
for aar in "$OUT"/aar-files/*.aar; do
  d=$OUT/aar/$(basename "$aar" .aar)
  if [ ! -f "$d/.stamp" ] || [ "$aar" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt1 does not know the <id name=".."/> shorthand written by newer AGP versions
    find "$d" -path '*/res/values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    touch "$d/.stamp"
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$OUT/classes"; fi
  done
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    # src/main/java holds these two R classes with their ids already
    case "$p" in androidx.cardview|androidx.lifecycle.viewmodel.savedstate) ;; *) pkgs+=("$p") ;; esac
  fi
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"
asset_args=(); if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$APK"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
mkdir -p "$OUT/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$APK" "$pkg" > "$OUT/test-classes/com/android/tools/test_config.properties"
echo "android-prepare: ${#pkgs[@]} library R packages + $pkg, $APK"
