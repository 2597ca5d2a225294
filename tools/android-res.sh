#!/usr/bin/env bash
# Android resource step for a plain Maven build (run by exec-maven-plugin in generate-sources).
# Input : target/aars/*.aar   (maven-dependency-plugin copy-dependencies, includeTypes=aar)
# Output: target/classes/...  classes of every AAR (classes.jar + libs/*.jar), so javac & surefire see them
#         target/generated-sources/r/**/R.java   app R + one R per library package (aapt --extra-packages)
#         target/resources.ap_                   binary resources for Robolectric (android_resource_apk)
#         target/test-config/com/android/tools/test_config.properties  (Robolectric build-system API)
# Optional arg 1: classpath of com.android.tools.build:manifest-merger -> merge the AAR manifests first.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP_PACKAGE=com.galtelio.jonasapp                                # where R is generated
APP_ID=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)   # application id
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt can't read android-all
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

res_args=(-S src/main/res)        # app first: leftmost -S wins
pkgs=()
for a in "$T"/aars/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt v1 doesn't know aapt2's <id name="x"/> shorthand
    { grep -rlZ '<id ' "$d/res" || true; } |
      xargs -0r sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g'
    # android:lStar (API 31, androidx.core >= 1.7) is unknown to the API-29 framework: drop it here,
    # alias its R.styleable index further down
    { grep -rlZ 'android:lStar' "$d/res" || true; } |
      xargs -0r sed -i '/<attr name="android:lStar"\/>/d'
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")

MANIFEST=src/main/AndroidManifest.xml
if [ -n "${1:-}" ]; then
  MANIFEST=$T/merged-manifest/AndroidManifest.xml   # aapt insists on this file name
  rm -rf "$T/merged-manifest"; mkdir -p "$T/merged-manifest"
  java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml \
    --libs "$(ls "$T"/aars/*/AndroidManifest.xml | paste -sd:)" \
    --property PACKAGE=$APP_ID --remove-tools-declarations \
    --lenientUsesSdkInManifestHandling true --out "$MANIFEST"
  [ -f "$MANIFEST" ] || { echo "manifest merge failed" >&2; exit 1; }
fi

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --custom-package $APP_PACKAGE \
  -M "$MANIFEST" "${res_args[@]}" -I "$FRAMEWORK" \
  ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

{ grep -rlZ 'ColorStateListItem_lStar' "$T/generated-sources/r" || true; } | xargs -0r sed -i -E \
  's/^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/'

mkdir -p "$T/test-config/com/android/tools"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
