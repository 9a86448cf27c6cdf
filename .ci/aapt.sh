#!/usr/bin/env bash
# Build step (no Android Gradle plugin here): unpacks the AAR dependencies that Maven copied into target/aars
# (classes into target/classes, test AARs into target/test-classes) and generates R and resources.ap_ with aapt.
# Usage: aapt.sh MODULE_DIR FRAMEWORK_RES_APK ["BASE_MODULE_DIR OTHER_MODULE_DIR..."]
# With BASE_MODULE_DIR the AARs already unpacked there, and its own res and that of the other modules named, are used
# as further resource folders; only the test AARs are unpacked here. A module without a manifest only gets those.
set -euo pipefail
module=$1 framework=$2 modules=(${3:-})
base=${modules[0]:-}
cd "$module"
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
unpack() { # $1: AAR folder, $2: classes folder
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=target/aar/$(basename "$a" .aar)
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
  done
}
aar_root=target/aar
if [ -z "$base" ]; then unpack target/aars target/classes; else aar_root=$base/target/aar; fi
unpack target/test-aars target/test-classes
[ -f src/main/AndroidManifest.xml ] || exit 0
res=(-S src/main/res) packages=()
for m in "${modules[@]}"; do res+=(-S "$m/src/main/res"); packages+=("$(package_of "$m/src/main/AndroidManifest.xml")"); done
for d in "$aar_root"/*/; do
  if [ -d "$d/res" ] && [ -f "$d/AndroidManifest.xml" ]; then
    res+=(-S "$d/res"); packages+=("$(package_of "$d/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J target/generated-sources/r -F target/resources.ap_ ${extra:+--extra-packages "$extra"}
