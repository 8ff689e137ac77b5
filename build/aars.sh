#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied to
# target/aar/<main|test> and puts their classes into target/classes or target/test-classes (test
# takes only those that main lacks). For main, Debian's aapt then packages the app's resources with
# the AARs' into the APK that Robolectric reads, and writes the AARs' R classes.
# Usage: build/aars.sh main FRAMEWORK_RES_APK OUT_APK | build/aars.sh test
set -euo pipefail
root=$(pwd)
kind=$1
out=$root/target/classes
[ "$kind" = test ] && out=$root/target/test-classes
mkdir -p "$out"
res=()
packages=()
for aar in "$root"/target/aar/"$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$kind" = test ] && [ -e "$root/target/aar/main/$name.aar" ] && continue
    dir=$root/target/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -f "$out/META-INF/MANIFEST.MF"

if [ "$kind" = main ]; then
    gen=$root/target/generated-sources/r
    rm -rf "$gen" && mkdir -p "$gen"
    aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" -S src/main/res "${res[@]}" \
        -F "$3" -m -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
    # The R classes that the sources hold stay theirs.
    (cd src/main/java && find . -name R.java) | while read -r r; do rm -f "$gen/$r"; done
fi
