#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the classes of the AARs that Maven copied
# to target/aar/{main,test} into target/classes and target/test-classes, compiles the resources with
# aapt (making the libraries' R classes), checks the hand-written app R against aapt's ids and
# writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk

for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    x=$t/aar/x/$name
    rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
  done
  find "$out" -name module-info.class -delete
  rm -f "$out/META-INF/MANIFEST.MF"
done

# aapt v1 reads the main AARs' resources once three things it refuses are fixed in the unpacked copies.
res=() pkgs=()
for aar in "$t/aar/main"/*.aar; do
  x=$t/aar/x/$(basename "$aar" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  [ -d "$x/res" ] || continue
  find "$x/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's/android:lStar/android_lStar/g' {} +
  if grep -rq 'name="android_lStar"' "$x/res/values"; then
    echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$x/res/values/lstar.xml"
  fi
  { grep -rl '@android:color/system_' "$x/res" || true; } | xargs -r rm -f
  res+=(-S "$x/res")
done

gen=$t/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${res[@]}" \
  --min-sdk-version 26 --target-sdk-version 34 --extra-packages "$extra" \
  -J "$gen" -F "$t/resources.ap_"

# The hand-written R.java stays the app's R: every id in it must equal aapt's.
app=$gen/com/miberix/redpillracoon/R.java
grep -oE 'int [A-Za-z_]+ = [0-9]+' "$base/src/main/java/com/miberix/redpillracoon/R.java" |
  while read -r _ field _ id; do
    got=$(grep -oE "int $field=0x[0-9a-f]+" "$app" | head -n 1 | cut -d= -f2)
    if [ -z "$got" ] || [ $((got)) -ne "$id" ]; then
      echo "R.$field: R.java has $id, aapt gave ${got:-nothing}" >&2
      exit 1
    fi
  done
rm "$app"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.miberix.redpillracoon
EOF
