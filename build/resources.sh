#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs (classes into target/classes, res/ and
# package names for aapt), then has aapt build R.java and the resource table that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not take aapt2's short <id name="x"/> form in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$t/android-link.jar" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/app.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.callemex
EOF
