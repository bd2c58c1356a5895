#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes and links every resource with Debian's aapt into R (target/gen) and
# the resource APK that Robolectric reads (target/resources.apk).
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p classes gen
res=''
pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x META-INF/MANIFEST.MF; fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# aapt v1 reads no <id name="x"/> in a values file
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res $res \
  --auto-add-overlay --extra-packages "$pkgs" -A ../src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.apk
