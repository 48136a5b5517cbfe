#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aar: unpacks them, puts
# their classes on the classpath (target/classes), makes the R classes and the resources APK with
# Debian's aapt, and writes the test config through which Robolectric finds that APK and manifest.
set -e
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=
for f in "$t"/aar/*.aar; do
  a=${f%.aar}
  if [ ! -d "$a" ]; then
    unzip -qo "$f" -d "$a"
    unzip -qo "$a/classes.jar" -d "$t/classes"
  fi
  [ -d "$a/res" ] && res+=(-S "$a/res")
  p=$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | cut -d'"' -f2)
  # The first commit holds these two R classes itself.
  case $p in androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;; *) pkgs=$pkgs:$p ;; esac
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garvovan.tv.tamiltv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
