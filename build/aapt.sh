#!/usr/bin/env bash
# Links the app's resources with the AARs' and packs the AARs' assets (Debian's aapt 1 against
# Debian's framework-res): writes R for the app and each AAR package into $4, the resource table
# with the assets $5, and the test_config.properties through which Robolectric finds them into $6.
set -euo pipefail
manifest=$1 res=$2 aars=$3 gen=$4 apk=$5 testout=$6
framework=/usr/share/android-framework-res/framework-res.apk
args=() packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$gen" "$(dirname "$apk")" "$testout/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -S "$res" "${args[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$apk"
cat > "$testout/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$apk")
android_merged_manifest=$(realpath "$manifest")
android_custom_package=com.dalviren.bassboosterpro
PROPS
