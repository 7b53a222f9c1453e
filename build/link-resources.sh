#!/usr/bin/env bash
# Part of the Maven build (antrun, generate-sources). Usage: link-resources.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
# 1. Unpacks every AAR that maven-dependency-plugin copied to TARGET/aar-files and puts its classes
#    (classes.jar, libs/*.jar) into TARGET/aar-classes, which the pom adds to the compile and test class paths.
# 2. Makes the AARs' resources readable by Debian's aapt (v1, framework API 29) with five text fixes:
#    aapt2-only <id> tags, android:lStar, formats on redeclared android: attrs, forward @id references, values-v31.
# 3. Links src/main/res with the AARs' res folders: R.java for com.calberio.ai and one R per library
#    (-m, --extra-packages) into TARGET/generated-sources/r, and the resources apk Robolectric reads.
# 4. Writes com/android/tools/test_config.properties, where Robolectric finds the manifest and that apk.
set -euo pipefail
BASE=$1 T=$2 FW=$3
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aars" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
RES=() PKGS=()
for a in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$a" .aar)/"
  mkdir -p "$d" && unzip -q -o "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ -f "$d/AndroidManifest.xml" ]
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$T/aar-classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"[ ]*/>##g; s#android:lStar="[^"]*"##g' {} +
    find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    rm -rf "$d"res/values-v3[0-9]
    RES+=(-S "${d}res")
    PKGS+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
[ -d "$BASE/src/main/res" ] && RES=(-S "$BASE/src/main/res" "${RES[@]}")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
cat > "$T/test-config/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.calberio.ai
P
