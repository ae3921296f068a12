#!/bin/bash
# Unpacks the support library's AARs (classes into the class output, res/ for aapt) and makes R
# for the app and for every library with Debian's aapt.
# Arguments: AAR folder, R source folder, class output folder, compiled resources file.
set -e
aars=$1 gen=$2 classes=$3 out=$4
mkdir -p "$gen" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
base=$(cd "$(dirname "$0")/../main" && pwd)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/AndroidManifest.xml" -S "$base/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out"
