#!/usr/bin/env bash
# Unzips the AARs copied by tools/android.xml, patches a copy of their resources so Debian's aapt (v1) reads them,
# makes R sources and the resource apk with aapt, and merges the AARs' classes into one androidx.jar.
# Output: tools/target/android/{androidx.jar,monitor.jar,gen/,resources.ap_,assets/,test_config.properties}
set -euo pipefail
root=$(pwd)
out="$root/tools/target/android"
cap="$root/node_modules/@capacitor/android/capacitor/src/main"
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] || { echo "android.sh: $fw missing (apt-get install aapt android-framework-res)"; exit 1; }
[ -d "$cap" ] || { echo "android.sh: $cap missing (npm ci)"; exit 1; }
rm -rf "$out"; mkdir -p "$out/aar" "$out/classes" "$out/gen" "$out/assets"
resdirs=(); pkgs=(com.getcapacitor.android)
for aar in "$root"/tools/target/aars/*.aar; do
  name=$(basename "$aar" .aar); d="$out/aar/$name"
  mkdir -p "$d"; (cd "$d" && unzip -qo "$aar")
  if [[ "$name" == monitor-* ]]; then cp "$d/classes.jar" "$out/monitor.jar"; continue; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out/classes" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null || true); done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
    resdirs+=(-S "$d/res")
  fi
done
(cd "$out/classes" && jar cf "$out/androidx.jar" .)
cp -r "$root/src/main/assets/." "$out/assets/"
cp "$cap/assets/native-bridge.js" "$out/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt v1 knows the foreground service types of API 29 only; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m -M "$out/AndroidManifest.xml" -S "$root/src/main/res" -S "$cap/res" "${resdirs[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I "$fw" -A "$out/assets" -J "$out/gen" -F "$out/resources.ap_"
# The first commit holds these two R classes with their own ids.
rm -f "$out/gen/dev/nikolas/systems/R.java" "$out/gen/androidx/coordinatorlayout/R.java"
cat > "$out/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=dev.nikolas.systems
CFG
echo "android.sh: androidx.jar, R sources and resources.ap_ made in $out"
