#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar onto the class path (target/classes) and
# makes R and the resources apk with Debian's aapt (packages aapt and android-framework-res).
set -e
cd "$(dirname "$0")/.."
TARGET=target
mkdir -p $TARGET/classes $TARGET/aar-unpacked $TARGET/generated-sources/r

# Robolectric's androidx.test:monitor is an AAR too: copy it beside the others.
MONITOR=$(find ~/.m2/repository/androidx/test/monitor -name 'monitor-*.aar' 2>/dev/null | sort | tail -1)
if [ -n "$MONITOR" ]; then cp -u "$MONITOR" $TARGET/aar/androidx.test.$(basename "$MONITOR"); fi

RES_ARGS=()
PACKAGES=()
for aar in $TARGET/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$TARGET/aar-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $TARGET/classes -x 'META-INF/*'
        touch "$dir"
    fi
    case "$name" in androidx.test.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $TARGET/generated-sources/r --extra-packages "$EXTRA" \
    -F $TARGET/resources.ap_

# Where Robolectric finds the resources.
mkdir -p $TARGET/classes/com/android/tools
cat > $TARGET/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$TARGET/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.zenrenix.taxophone
PROPS
