#!/bin/bash
# Unpacks the AndroidX AARs that Maven copied to target/aars/ and runs Debian's aapt over the
# app's res and theirs, writing R to target/generated-sources/aapt and the resource apk that
# Robolectric reads to target/aapt/resources.ap_. Run by Maven (exec-maven-plugin).
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/aapt $T/aapt
RES=(-S src/main/res)
PKGS=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    dir=$T/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $dest -x 'META-INF/*'
      for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $dest -x 'META-INF/*'; done
      # aapt v1 rejects format= on android: attrs inside declare-styleable
      [ -d "$dir/res/values" ] && sed -i -E 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/' "$dir"/res/values/values.xml 2>/dev/null || true
    fi
    if [ $scope = main ]; then
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -A src/main/assets -I $FRAMEWORK ${EXTRA:+--extra-packages $EXTRA} \
  -J $T/generated-sources/aapt -F $T/aapt/resources.ap_
