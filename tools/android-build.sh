#!/bin/bash
# Android build steps that Maven has no plugin for here: puts each AAR's classes on the class path
# and links the app's manifest, res/ and assets/ with every AAR's res/ through aapt into the
# resource apk that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
B=$1
X=$B/aar
rm -rf "$X" "$B/generated-sources/r"
mkdir -p "$X" "$B/generated-sources/r" "$B/classes" "$B/test-classes/com/android/tools"
res=() pkgs=()
for scope in main test; do
  out=$B/classes; [ $scope = test ] && out=$B/test-classes
  for a in "$B"/aars-$scope/*.aar; do
    d=$X/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    if [ -d "$d/res" ]; then
      # aapt 1 does not know <id name=".."/> in values.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$B/resources.ap_"
# src/main/java holds the app's own R.
rm "$B/generated-sources/r/app/karna/financial/R.java"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=app.karna.financial
EOT
