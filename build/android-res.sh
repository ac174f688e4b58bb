#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and
# generates R for the app and every library package with Debian's aapt.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
ids=$target/generated-res/ids
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$ids/values"

unpack() { # aar folder, classes folder
  for aar in "$1"/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && unzip -qo "$dir/classes.jar"); fi
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

# Ids that only a library's R.txt declares, or that layouts name before declaring them
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  cat "$target"/aar-unpacked/*/R.txt 2>/dev/null | awk '$1=="int" && $2=="id" {print "<item type=\"id\" name=\""$3"\"/>"}' | sort -u
  echo '</resources>'
} > "$ids/values/ids.xml"

args=() pkgs=()
for aar in "$aars"/main/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -S "$ids" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galnovia.quiz
PROPS
