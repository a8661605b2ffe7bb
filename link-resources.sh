#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in target/aar,
# puts their classes on the class path (target/classes), links the app's res with Capacitor's and theirs
# into the resource apk that Robolectric reads, and writes their R classes. $1 is Capacitor's src/main.
set -e
cap=$1
t=target
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
mkdir -p $t/classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    # aapt (v1) knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
    sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
done
cp -r "$cap"/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
# androidx.core's classes read the styleable index of android:lStar; it stands where the local lStar does.
sed -i 's/\( *public static.* int ColorStateListItem_\)lStar\( *= *[0-9]*;\)/&\n\1android_lStar\2/' \
  $t/generated-sources/r/androidx/core/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belnofen.browser
END
