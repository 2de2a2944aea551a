#!/usr/bin/env bash
# Runs in generate-sources (from pom.xml). Does what the Android Gradle plugin would:
#  1. puts the classes of every AAR that Maven copied to target/aar/{main,test} into
#     target/classes or target/test-classes (where kotlinc, javac and surefire look);
#  2. links the app's and the AARs' resources with Debian's aapt into target/resources.ap_,
#     the binary resources Robolectric loads;
#  3. checks that aapt gave the app's resources the ids of the hand-written R.java, and
#     compiles the libraries' R classes (androidx.core.R, ...) into target/classes;
#  4. writes com/android/tools/test_config.properties, which tells Robolectric where 2. is.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
APP_PKG=com.fenmerel.screenpal_android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian: android-framework-res

# 1. AAR classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  done
done

# 2. resources: the app's first, then every AAR's; every AAR's package gets an R class
res_args=() pkgs=()
for aar in "$T"/aar/main/*.aar; do d=${aar%.aar}
  [ -d "$d/res" ] || continue
  # aapt (v1) knows no <id name=".."/>: write it as <item type="id" name=".."/>
  sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
  res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Debian's framework-res.apk is Android 10's: attrs added later that the AARs name are
# declared here, at their real ids (from android.R.attr of android-all), in a 2nd package 0x01
X=$T/framework-extra; mkdir -p "$X/res/values"
echo '<manifest package="android"/>' > "$X/AndroidManifest.xml"
cat > "$X/res/values/attrs.xml" <<XML
<resources>
  <attr name="lStar" format="float"/> <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/> <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X.apk"

GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -I "$X.apk" -S src/main/res -A src/main/assets "${res_args[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)" \
  -m -J "$GEN" -F "$T/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)

# 3. the app keeps its hand-written R.java: aapt's ids must equal it (public.xml pins them)
APP_R=$GEN/${APP_PKG//.//}/R.java
ids() { # prints "class.field decimal" for each int field of an R.java
  awk '/class [a-z]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") c=$(i+1) }
       /static (final )?int [A-Za-z0-9_]+ *=/ { l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l);
         split(l,kv,"="); print c "." kv[1], kv[2] }' "$1" |
  while read -r k v; do printf '%s %d\n' "$k" "$v"; done | sort -k1,1
}
# only what res/ defines is compared: R.java may name resources that no job uses
bad=$(join <(ids src/main/java/${APP_PKG//.//}/R.java) <(ids "$APP_R") | awk '$2 != $3')
if [ -n "$bad" ]; then
  echo "aapt gave other ids than src/main/java/.../R.java (fix res/values/public.xml):" >&2
  echo "$bad" | head -20 >&2; exit 1
fi
rm "$APP_R"
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -d "$T/classes" @"$T/r-sources.txt"

# 4. Robolectric reads this from the class path
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS

# 5. the stand-in for the native LLM library (stubs/mnn), built for this machine's architecture;
#    surefire and the launcher find it through -Djava.library.path=$T/native
JH=${JAVA_HOME:-}
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libmnnllmapp.so" stubs/mnn/mnnllmapp.c
