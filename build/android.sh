#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, with the JDK home as $1.
# 1. Unpacks the AAR dependencies: their classes.jar go into target/classes (class path).
# 2. Compiles src/main/res with every AAR's res through Debian's aapt into R classes and the
#    resource package that Robolectric loads through com/android/tools/test_config.properties.
# 3. Builds the native stand-ins in stubs/native with gcc into target/native (java.library.path).
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native"
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name="x"/> in values files
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0 -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.drabero.demo
P
cc="gcc -shared -fPIC -O2 -I$1/include -I$1/include/linux"
$cc -o "$T/native/libdrabero_jni.so" stubs/native/drabero_jni.c -lm
$cc -o "$T/native/libJalralioFaceLandmarker600_java.so" stubs/native/landmarker.c
# Every other library the engine loads is an empty stand-in, named as its static block names it.
for n in $(sed -n 's/.*System\.loadLibrary("\([^"]*\)").*/\1/p' src/main/java/com/drabero/demo/engine/JalralioFaceEngine.java); do
  [ "$n" = drabero_jni ] || $cc -o "$T/native/lib$n.so" -x c /dev/null
done
