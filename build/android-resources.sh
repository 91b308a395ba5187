#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aars
# (their classes into target/classes), links the app's res, Capacitor's and the AARs' with
# Debian's aapt into target/resources.apk with the assets, writes the R classes of the library
# packages and tells Robolectric where the manifest and the resource APK are. Run by Maven.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/classes"
  if [ -f "$dir/libs/repackaged.jar" ]; then unzip -qo "$dir/libs/repackaged.jar" -d "$t/classes"; fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
# aapt v1 knows neither <id name/> nor android:lStar (API 31); lStar goes back into R below.
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$t"/aar/*/res/values*/*.xml
sed -i '/<attr name="android:lStar"/d' "$t"/aar/core-1.17.0/res/values/values.xml
cp -r src/main/assets/. "$t/assets/"
cp -r "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
# The app's R is committed; aapt's copy must give its ids the same values (res/values/public.xml).
app_r="$t/generated-sources/r/com/cyrolor/chat/R.java"
for id in $(grep -o '[a-zA-Z_]* = 0x7f[0-9a-f]*' src/main/java/com/cyrolor/chat/R.java | tr -d ' '); do
  grep -q "int ${id%%=*}=${id#*=};" "$app_r" || { echo "R id differs: $id" >&2; exit 1; }
done
rm "$app_r"
# androidx.core reads ColorStateListItem_android_lStar (0x01010647), placed in id order.
perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/;
  s/(ColorStateListItem_(alpha|lStar) = )(\d+)/$1.($3+1)/ge;
  s/(\n(\s*)public static final int ColorStateListItem_android_color = 0;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/' \
  $(grep -rl 'ColorStateListItem_android_alpha' "$t/generated-sources/r")
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.cyrolor.chat
PROPS
