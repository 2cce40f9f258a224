#!/bin/sh
# Makes R (for com.union.game and for the AARs whose code reads its own R) and the resource apk
# with Debian's aapt. Usage: sh aapt.sh TARGET_DIR
set -e
T=$(cd "$1" && pwd)
pk=""; sargs=""
for aar in "$T"/aar/*.aar; do
  d="$aar.res"
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar" 'res/*' AndroidManifest.xml 2>/dev/null) || true
  [ -d "$d/res" ] || continue
  # Debian's aapt is older than these AARs: <id> tags become items, android:lStar (API 31) is dropped.
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d; s/ android:lStar="[^"]*"//g' {} +
  sargs="$sargs -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R of its own only for an AAR whose code reads it
  if unzip -p "$aar.d/classes.jar" 2>/dev/null | grep -aqF "$(echo "$p" | tr . /)/R$"; then pk="$pk:$p"; fi
done
# the bundled moloco SDK (src/main/java/com/moloco) reads its own R too
pk="$pk:com.moloco.sdk"
mkdir -p "$T/generated-sources/r"
aapt package -f -m -J "$T/generated-sources/r" --custom-package com.union.game --extra-packages "${pk#:}" \
  --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $sargs \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
