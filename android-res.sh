#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): Maven puts no AAR on a class path, so this unpacks
# the AARs that maven-dependency-plugin copied to target/aar, expands their classes into target/classes
# (test-only ones into target/test-classes), links their and Capacitor's resources (the app has none of
# its own) with Debian's aapt2 into target/resources.ap_, generating R for the library packages only,
# and writes the test config Robolectric reads. It also makes the export server stand-in's keystore.
set -eu
capacitor=$1
t=$PWD/target
rm -rf "$t/aar/x" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/res" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
overlays=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res/$name.flata"
    overlays+=(-R "$t/res/$name.flata")
  fi
done
aapt2 compile --dir "$capacitor/res" -o "$t/res/capacitor.flata"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$t/res/capacitor.flata" \
  -A "$capacitor/assets" --java "$t/generated-sources/r" --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.getcapacitor.android
END
if [ ! -f "$t/export-server.p12" ]; then
  keytool -genkeypair -keystore "$t/export-server.p12" -storetype PKCS12 -storepass stand-in -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.memorial-app.example \
    -ext SAN=dns:www.memorial-app.example 2>/dev/null
fi
