#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to TARGET/aars, puts their classes
# into TARGET/classes, and makes every R.java and the resource apk with Debian's aapt.
set -euo pipefail
T=${1:-target}
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
pkgs=com.velsadex.slib
res=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    if [ -d "$d/res" ]; then
        # Android 10's aapt reads neither <id name=""/> nor the API 31 attr android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
if ! out=$(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res[@]}" \
        --custom-package com.pridator.todo --extra-packages "$pkgs" \
        -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1); then
    echo "$out" >&2
    exit 1
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.pridator.todo
EOF
