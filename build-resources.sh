#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each library AAR that copy-dependencies put in
# aars/, puts its classes.jar contents on the class path (classes/), and has Debian's aapt compile
# the app's res/ with the libraries' res/ into R.java (generated-sources/r) and resources.ap_.
# Usage: build-resources.sh PROJECT_DIR FRAMEWORK_RES_APK
set -euo pipefail
project=$1
framework=$2
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes generated-sources/r
res=()
packages=()
for aar in aars/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="..."/> in values files
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M "$project/src/main/AndroidManifest.xml" \
  -S "$project/src/main/res" "${res[@]}" -I "$framework" \
  -m -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
