#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml): unpacks the AARs that Maven copied to target/aar
# (classes into target/classes, or target/test-classes for test-only ones), then builds the resources
# with aapt: the libraries' R classes, the resource table and Robolectric's test_config.properties.
# The committed R classes (com.garbelia.automovie.R, androidx.fragment.R) stay as they are.
set -euo pipefail
fw=$1 t=target
ex=$t/aar/x gen=$t/generated-sources/r
rm -rf "$ex" "$gen"
mkdir -p "$ex" "$gen" $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/test/*.aar; do
  n=$(basename "$a" .aar) d=$ex/$n
  unzip -qo "$a" -d "$d"
  out=$t/test-classes
  [ -f $t/aar/main/$n.aar ] && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  [ $out = $t/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's shorthand <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -m -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/automovie.ap_
rm -f "$gen"/com/garbelia/automovie/R.java "$gen"/androidx/fragment/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garbelia.automovie\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/automovie.ap_" > $t/test-classes/com/android/tools/test_config.properties
