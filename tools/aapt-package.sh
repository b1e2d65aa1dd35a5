#!/bin/bash
# Packages the app's resources with those of the compile-scope AARs through Debian's aapt 1 into
# target/resources.ap_ for Robolectric, compiles the library R classes (AARs ship none) into
# target/classes, checks that aapt gave the ids of the hand-written R.java, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-res target/gen
mkdir -p target/aar-res target/gen target/test-classes/com/android/tools
res=() packages=()
for aar in target/aar/main/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" AndroidManifest.xml -d "$dir"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if unzip -l "$aar" 'res/*' > /dev/null; then
    unzip -qo "$aar" 'res/*' -d "$dir"
    res+=(-S "$dir/res")
  fi
done
python3 tools/fix-aar-res.py "$framework" target/aar-res/*/res
aapt package -f --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F target/resources.ap_ -m -J target/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --min-sdk-version 26 --target-sdk-version 35

# The app's R stays the one in the sources: every id it holds must be the one aapt gave.
ids() { awk '/ class [a-z]+ {/{type=$(NF-1)} match($0, /int [A-Za-z_0-9]+ ?= ?0x[0-9a-f]+/){
  f=substr($0, RSTART+4, RLENGTH-4); gsub(/ /, "", f); print type "." f}' "$1" | sort; }
missing=$(comm -23 <(ids src/main/java/com/jalroro/remote/R.java) <(ids target/gen/com/jalroro/remote/R.java))
if [ -n "$missing" ]; then
  echo "aapt gave other ids than R.java (pin them in res/values/public.xml): $missing" >&2
  exit 1
fi
rm target/gen/com/jalroro/remote/R.java
find target/gen -name R.java -print0 | xargs -0 javac -nowarn -d target/classes

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.jalroro.remote
PROPS
