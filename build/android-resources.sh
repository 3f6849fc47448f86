#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after copy-dependencies has put the AARs in target/aar:
# unpacks each AAR (classes into target/classes, res beside it), packages the app's and the
# libraries' resources with Debian's aapt1, compiles the libraries' R classes, and writes the
# config that Robolectric reads from the test class path.
# Usage: build/android-resources.sh /path/to/framework-res.apk
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar-res" "$t/r"
mkdir -p "$t/aar-res" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done

# aapt1 rejects three aapt2-era forms in library res: <id name=.../> in values, format= on
# android: attrs inside a styleable, and forward @id/ references in layouts.
find "$t/aar-res" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"[[:space:]]+name="android:#<attr name="android:#g' {} +
find "$t/aar-res" -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r" -F "$t/resources.ap_"
# The app's own R.java is the hand-written one in src/main/java.
rm "$t/r/com/lanritec/unlock/R.java"
find "$t/r" -name R.java -print0 | xargs -0 javac -nowarn -d "$t/classes"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanritec.unlock
EOF
