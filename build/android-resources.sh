#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar (main) and target/aar-test (test only), puts their classes on the class paths, links
# the app's resources with theirs through Debian's aapt, writes an R class for each library
# package, tells Robolectric where the linked resources are, and builds the signed test APK of the
# update tests.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v apksigner >/dev/null && [ -f "$framework" ] || {
  echo "aapt, apksigner and android-framework-res are needed (apt-get install aapt apksigner android-framework-res)" >&2
  exit 1
}
rm -rf "$target/aar-unpacked" "$target/r-raw" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/r-raw" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  classes="$target/test-classes"
  [ -f "$target/aar/$name.aar" ] && classes="$target/classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt reads no <id name="x"/> among values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/r-raw" -F "$target/resources.ap_"

# The app's own R.java is the committed one, whose ids res/values/public.xml pins.
cp -r "$target/r-raw/." "$target/generated-sources/r"
rm -r "$target/generated-sources/r/com/soldatix"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.soldatix.app
EOF

# The next release for the update tests: an APK of versionCode 18, signed with a test key.
apk="$target/update-apk"
mkdir -p "$apk" "$target/test-classes/update"
aapt package -f -M src/test/update-apk/AndroidManifest.xml -I "$framework" -F "$apk/unsigned.apk"
[ -f "$apk/test.keystore" ] || keytool -genkeypair -keystore "$apk/test.keystore" -storepass android \
  -alias update -keyalg EC -groupname secp256r1 -dname "CN=Soldatix test" -validity 3650 >/dev/null
# Robolectric reads APK Signature Scheme v2, not JAR signatures.
apksigner sign --ks "$apk/test.keystore" --ks-pass pass:android --ks-key-alias update \
  --v1-signing-enabled false --v2-signing-enabled true --v4-signing-enabled false \
  --out "$target/test-classes/update/Soldatix-1.0.17.apk" "$apk/unsigned.apk"
