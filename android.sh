#!/usr/bin/env bash
# The build's Android step, run by Maven before compiling: the AARs' classes go onto the class
# paths, and Debian's aapt links the app's, Capacitor's and the AARs' res and assets into the
# resource apk that Robolectric loads, with the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar/x $t/generated-sources/r $t/assets
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$x/res" ]; then res+=(-S "$x/res"); fi
    if [ -s "$x/R.txt" ]; then pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml"); fi
  done
done
# aapt 10 knows API 29 and older forms only: it rejects core-splashscreen's values-v31
# (android:windowSplashScreen*), the <id name=""/> shorthand and androidx.core's android:lStar,
# which becomes a plain attribute of the same R name.
rm -rf $t/aar/x/core-splashscreen-*/res/values-v31
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $t/aar/x/*/res/values/values.xml
sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $t/aar/x/core-1*/res/values/values.xml
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages $pkgs -F $t/resources.ap_
# R.java under src/main/java is the app's own R.
rm $t/generated-sources/r/com/elroro/video/R.java
