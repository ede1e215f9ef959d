#!/usr/bin/env bash
# Run by maven-antrun (generate-sources) from the project root, after copy-dependencies has put the
# AARs in target/aar/{main,test}/*/. Unpacks them, puts their classes in target/classes (test-only
# ones in target/test-classes), links app + library resources in ONE aapt (v1) run, and writes the
# test_config.properties that Robolectric reads. R sources land in target/generated-sources/r.
set -euo pipefail
t=target fw=/usr/share/android-framework-res/framework-res.apk manifest=src/main/AndroidManifest.xml
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
assets=src/main/assets; [ -d $assets ] || { assets=$t/empty-assets; mkdir -p $assets; }
res=(-S src/main/res) pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = main ] || out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$scope/*/*.aar; do
    [ -f "$aar" ] || continue
    x=${aar%.aar}; rm -rf "$x"; unzip -q "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
      # aapt v1 rejects <id name=.../>, format= on android: attrs, forward "@id/" refs in layouts
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find "$x/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then pkgs+=("$(pkg "$x/AndroidManifest.xml")"); fi
  done
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M $manifest -I $fw -A $assets "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J $t/generated-sources/r -F $t/resources.ap_
cfg=$t/test-classes/com/android/tools; mkdir -p $cfg
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/$manifest" "$PWD/$t/resources.ap_" "$(pkg $manifest)" > $cfg/test_config.properties
rm -rf $t/aar  # copy-dependencies refills it on the next build: no stale AAR survives a version change
