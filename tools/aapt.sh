#!/usr/bin/env bash
# Build step (run by pom.xml in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class path, runs Debian's aapt for R and the resource apk,
# and tells Robolectric where the manifest and resources are.
set -e
T=target
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=$T/aar/x/$(basename $a .aar)
  out=$T/classes
  case $a in
    $T/aar/test/*) [ -f $T/aar/main/$(basename $a) ] && continue; out=$T/test-classes;;
  esac
  mkdir -p $d
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $out; fi
  done
  [ $out = $T/classes ] || continue
  if [ -d $d/res ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK $RES $ASSETS -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages ${PKGS#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalvilor.android.hishare\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
