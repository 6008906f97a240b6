#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the AARs' classes on the class paths, builds R and
# target/resources.ap_ with Debian's aapt, and points Robolectric at them (test_config.properties).
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar-in/$scope/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    [ $scope = test ] && [ -f $T/aar-in/compile/$name.aar ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $out; done
    if [ $scope = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 patches: <id name/> items, format= on android: attrs in styleables, forward @id references
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$dir/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.priralor.returnapp
PROPS
