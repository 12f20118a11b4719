#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources):
#  - puts the classes of every unpacked AAR on the class path (target/classes),
#  - compiles src/main/AndroidManifest.xml and src/main/res with the AARs' res/ through Debian's aapt
#    into R classes (target/generated-sources/r) and a resources package (target/resources.ap_),
#  - writes com/android/tools/test_config.properties so that Robolectric loads that package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PACKAGE=cz.calnora.eet.babisjevul
APPLICATION_ID=sk.meldelor.ekasa.elio
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/merged

res_args=()
packages=()
for file in $T/aar/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"

  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    [ -d "$aar"res1 ] || python3 build/aar_res.py "$aar"res "$aar"res1
    res_args+=(-S "$aar"res1)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

sed "s/package=\"$APP_PACKAGE\"/package=\"$APPLICATION_ID\"/" src/main/AndroidManifest.xml > $T/merged/AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package $APP_PACKAGE --extra-packages "$extra" \
  --rename-manifest-package $APPLICATION_ID \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/merged/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PACKAGE
PROPS
