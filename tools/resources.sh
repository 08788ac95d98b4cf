#!/usr/bin/env bash
# Run by Maven in target/ (generate-sources), after the AARs are copied to aar/main and aar/test:
# unpacks their classes into classes/ and test-classes/, compiles the resources with Debian's aapt
# into baimusic.apk (the app's own R.java stays in src/main/java; only the libraries' R classes are
# compiled from aapt's output) and tells Robolectric where that apk is. $1: the src/main folder.
set -e
src=$1
rm -rf aar/x gen && mkdir -p aar/x gen classes test-classes/com/android/tools
for f in aar/main/*.aar aar/test/*.aar; do
  [ -f "$f" ] || continue
  d=aar/x/$(basename "$f" .aar); out=classes
  # the test scope holds the main AARs too
  case $f in aar/test/*) out=test-classes; [ -f "aar/main/${f#aar/test/}" ] && continue;; esac
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
  done
  if [ $out = classes ] && [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$src/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$src/res" $res \
  --extra-packages "${pkgs#:}" -J gen -F baimusic.apk
rm -rf gen/com/nordabex
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.nordabex.baimusic\n' \
  "$src/AndroidManifest.xml" "$PWD/baimusic.apk" > test-classes/com/android/tools/test_config.properties
