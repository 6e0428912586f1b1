#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by antrun in generate-sources:
#  1. unpack each AAR that copy-dependencies put in target/aars and put its classes on the class path;
#  2. run aapt once per program: R classes into target/generated-sources/r, resources into target/*.ap_;
#  3. make the self-signed certificate that the stub servers use and the test JVM trusts.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ "$dir" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case $name in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

# Res dirs of the AARs that hold any. androidx.core and support-compat (and both coordinatorlayouts)
# define the same attributes, so only the support library's copy of each pair is given to aapt.
res_args=()
for dir in $T/aar/*/; do
  case $dir in */androidx.core.core/|*/androidx.coordinatorlayout.coordinatorlayout/) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ] && res_args+=(-S "$dir/res")
done

# The app (com.zalvevo): its R is com.zalvevo.android.R; the libraries read the same ids from their own R.
libs=android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview
libs=$libs:android.support.transition:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat
libs=$libs:androidx.core:androidx.coordinatorlayout:com.google.android.gms.common:at.blogc.expandabletextview:pl.droidsonroids.gif
if [ -d src/main/res ]; then
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${res_args[@]}" --custom-package com.zalvevo.android --extra-packages $libs \
  -J $T/generated-sources/r -F $T/app-resources.ap_
# aapt also writes Manifest.java for the declared permission; src/main/java holds that class.
rm -f $T/generated-sources/r/com/zalvevo/android/Manifest.java
fi

# The older app (com.evnevo.uacinemaapps), once its resources are in.
if [ -f src/legacy/AndroidManifest.xml ]; then
  aapt package -f -m -M src/legacy/AndroidManifest.xml -I $FW -S src/legacy/res -A src/legacy/assets \
    -J $T/generated-sources/r -F $T/legacy-resources.ap_
fi

if [ ! -f $T/stub.p12 ]; then
  keytool -genkeypair -keystore $T/stub.p12 -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
fi
