#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root. Does the Android build's part that Maven
# lacks: unzips the libraries copied to target/aar onto the class paths (main into target/classes,
# test into target/test-classes), packages the app's and the libraries' resources with aapt into
# target/app.ap_ with the libraries' R classes, and puts the sources to compile in target/src:
# src/main/java less SavedPageItemContent.kt and SearchPageItemContent.kt, with the committed R.java.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/src
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for f in $t/aar/$scope/*; do
    jars=("$f")
    if [[ $f == *.aar ]]; then
      d=$t/aar/x/$(basename "$f" .aar)
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      jars=("$d"/classes.jar "$d"/libs/*.jar)
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
      if [ -d "$d/res" ]; then
        # Debian's aapt (API 29) knows no <id> element and no android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
      fi
    fi
    for j in "${jars[@]}"; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
  done
  rm -rf $out/module-info.class $out/META-INF/versions
done
mkdir -p $t/src
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/src -F $t/app.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cp -r src/main/java/. $t/src/
rm $t/src/net/sybevio/mobile/SavedPageItemContent.kt $t/src/net/sybevio/mobile/SearchPageItemContent.kt
# Robolectric reads the resources and the manifest from here.
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
