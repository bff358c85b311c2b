#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries onto the class path,
# compiles the app's and the libraries' resources with Debian's aapt into the resource apk and
# the libraries' R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # aar, classes dir
    local d=${1%.aar}
    rm -rf "$d" && unzip -qo "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]; }
    done
    return 0
}

res=() packages=()
for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    d=${aar%.aar}
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R.java files fix the app's ids.
rm -f "$t/generated-sources/r/com/welmerel/biztasks/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.welmerel.biztasks
PROPS
