#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (first on
# the compile and test class paths), their resources to Debian's aapt, which makes the R classes
# of the app and of each library package, and the resource apk that Robolectric loads.
set -e
cd target
rm -rf aar
mkdir -p aar generated-sources/r
res=(-S ../src/main/res)
packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F app.ap_
