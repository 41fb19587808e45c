#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aar: their classes go to target/classes, where
# javac and the tests find them; aapt compiles their resources with the app's into R.java for every
# package and into target/resources.apk, which Robolectric loads through test_config.properties.
set -e
cd target/aar
res=() pkgs=()
for aar in *.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d ../classes
    [ -d "$d/res" ] && res+=(-S "target/aar/$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F target/resources.apk
