#!/usr/bin/env bash
# Build step run by Maven (phase generate-sources): puts the classes of every AAR on the class paths,
# makes R with Debian's aapt from the app's resources and the libraries' ones, and tells Robolectric
# where the manifest, resources and assets are. See ../shared/BUILD-NOTES.md for why each step is here.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

packages=()
resdirs=()
test_activities=""
for aar in "$target"/aar-files/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -qo "$aar" -d "$dir"
    # Libraries the app compiles against go to the main class path, test-only ones to the test one.
    if [ -e "$target/aar-files/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # The test variant's manifest also holds the ComponentActivity that Compose's ui-test-manifest
    # declares for test rules to start.
    case "$name" in ui-test-manifest-*) test_activities=$(sed -n '/<activity/,/\/>/p' "$dir/AndroidManifest.xml") ;; esac
    [ "$out" = "$target/classes" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$target/aar-res/$name"
        resdirs+=(-S "$target/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done
# aapt1 reads neither the short <id name="x"/> form nor the API 31 attribute android:lStar.
find "$target/aar-res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +

# Runs here are the debug variant on Robolectric, whose manifest merges in the test activity.
mkdir -p "$target/manifest"
awk -v extra="$test_activities" '/<\/application>/ { print extra } { print }' src/main/AndroidManifest.xml > "$target/manifest/AndroidManifest.xml"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$target/manifest/AndroidManifest.xml" -S src/main/res "${resdirs[@]}" \
    "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/manifest/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ir.pelnenex.taxi
PROPS
