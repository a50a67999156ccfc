#!/bin/bash
# Called by the build (generate-sources): puts the classes of the AAR dependencies on the class
# path, then lets aapt make R.java and the resource package for Robolectric.
set -e
t=$1; base=$2; aapt=$3; framework=$4
explode() { # $1: folder of AARs in repository layout, $2: where their classes go
  find "$t/$1" -name '*.aar' 2>/dev/null | while read -r aar; do
    dir=$(dirname "$aar")
    [ -e "$dir/classes.jar" ] || (cd "$dir" && unzip -qo "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$t/$2" -x 'META-INF/*' || [ $? = 11 ]
    done
  done
}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
explode aar classes
explode aar-classes-only classes
explode aar-test test-classes
res=(); packages=""
for manifest in $(find "$t/aar" -name AndroidManifest.xml | sort); do
  dir=$(dirname "$manifest")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1):
done
"$aapt" package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "${packages}com.solsazo.common" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.solsazo.chorechecklist
PROPS
