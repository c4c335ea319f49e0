#!/usr/bin/env bash
# Runs in generate-sources (maven-antrun-plugin), after antrun has copied every AAR that Maven
# resolved into target/aar/main (compile scope) and target/aar/test (test scope), in repository
# layout. Unpacks each AAR into its own folder (groupId.artifactId) and extracts its classes into
# target/classes or target/test-classes; then builds R and the resource APK from the app's and the
# main AARs' resources with Debian's aapt, and writes the file that tells Robolectric where they are.
set -euo pipefail
root=$(pwd)
out=target/aar-unpacked
rm -rf "$out" && mkdir -p "$out" target/classes target/test-classes/com/android/tools target/assets
res_args=() packages=()
for scope in main test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    [ -d "target/aar/$scope" ] || continue
    for aar in $(find "target/aar/$scope" -name '*.aar' | sort); do
        artifact_dir=$(dirname "$(dirname "$aar")")
        artifact=$(basename "$artifact_dir")
        group=$(dirname "${artifact_dir#target/aar/$scope/}" | tr / .)
        dir="$out/$group.$artifact"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$gen" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_merged_assets=$root/target/assets
android_custom_package=com.dorrebex.android
PROPS
