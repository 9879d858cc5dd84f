#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aars: their classes go to target/classes, their resources and
# the app's are linked by Debian's aapt into R.java sources and the resource table Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() packages=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
        # aapt v1 takes <id name="x"/> only as an item.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -x -M build/android-compat/AndroidManifest.xml -S build/android-compat/res \
    -F $T/android-compat.apk
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I $T/android-compat.apk -I $FRAMEWORK -S src/main/res "${res_args[@]}" \
    -J $T/generated-sources/r --custom-package "${packages[0]}" --extra-packages "$extra" \
    -F $T/resources.ap_ 2> >(grep -v 'ResourceType W' >&2)
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
