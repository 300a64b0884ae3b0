#!/usr/bin/env bash
# Resource step of the build, run by Maven (exec-maven-plugin) at generate-sources.
#  1. unpacks each library AAR that Maven copied to target/aar-files into target/aars/NAME,
#     and its classes.jar (and libs/*.jar) into target/classes;
#  2. links the app's and the libraries' resources with Debian's aapt (package aapt, framework
#     from android-framework-res) into R classes (target/generated-sources/r) and
#     target/resources.ap_;
#  3. writes the file through which Robolectric finds them.
# `scripts/build-resources.sh --aapt-only` redoes step 2 and 3 with the AARs already unpacked.
set -euo pipefail

cd "$(dirname "$0")/.."
BASE=$(pwd)
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.welnora.findthedifference

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

if [ "${1:-}" != "--aapt-only" ]; then
  [ -d "$T/aar-files" ] || { echo "no $T/aar-files: run mvn generate-sources" >&2; exit 1; }
  rm -rf "$T/aars"
  mkdir -p "$T/aars" "$T/classes"
  for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
  done
  # aapt 1 and the API 29 framework: API 31 attributes, and the <id> tag it does not know
  rm -rf "$T"/aars/core-splashscreen/res/values-v31
  for f in "$T"/aars/*/res/values*/*.xml; do
    if [ -f "$f" ]; then sed -i 's/<id name=/<item type="id" name=/g' "$f"; fi
  done
fi

# library res folders and packages
RES_ARGS=()
PACKAGES=()
for dir in "$T"/aars/*/; do
  dir=${dir%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then PACKAGES+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")

APP_RES=()
if [ -d src/main/res ]; then APP_RES=(-S src/main/res); fi
ASSETS=()
if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi

# link into a scratch folder, then move the results in place (others may read R while this runs)
mkdir -p "$T"
TMP=$(mktemp -d "$T/aapt.XXXXXX")
trap 'rm -rf "$TMP"' EXIT
mkdir -p "$TMP/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -J "$TMP/r" \
  --extra-packages "$EXTRA" \
  -F "$TMP/resources.ap_"

mkdir -p "$T/generated-sources/r"
( cd "$TMP/r" && find . -name R.java ) | while read -r f; do
  mkdir -p "$T/generated-sources/r/$(dirname "$f")"
  mv -f "$TMP/r/$f" "$T/generated-sources/r/$f"
done
mv -f "$TMP/resources.ap_" "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
EOF
echo "resources linked: $T/resources.ap_, R classes in $T/generated-sources/r"
