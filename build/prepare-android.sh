#!/bin/bash
# Unpacks the Android libraries (AARs) onto the class paths, makes R with Debian's aapt, writes
# Robolectric's test config and builds the nobexjni stand-in. Arguments: java.home, framework-res.apk.
set -e
JAVA_HOME_DIR="$1"
FRAMEWORK="$2"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native

RES_ARGS=()
PACKAGES=()
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    case "$aar" in $T/aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out
    done
    if [ $out = $T/classes ]; then
        [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${RES_ARGS[@]}" -J $T/generated-sources/r -F $T/resources.ap_ \
    --custom-package com.bralevio.v2.rc --extra-packages "$EXTRA"
# The app's Manifest class is part of the sources.
rm -f $T/generated-sources/r/com/bralevio/v2/rc/Manifest.java

BASE="$(pwd)"
cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_resource_apk=$BASE/$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.bralevio.v2.rc
CONF

gcc -shared -fPIC -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
    -o $T/native/libnobexjni.so stubs/native/nobexjni.c
