#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to <build dir>/aar-files (its classes into the classes folder,
# its res for aapt), then makes R.java and the resource table (resources.ap_) with Debian's aapt from
# the app's res and the AARs' res. Run from the project root.
set -euo pipefail
out=$1
res=() pkgs=()
mkdir -p "$out/classes"
for f in "$out"/aar-files/*.aar; do
  d=$out/aars/$(basename "$f" .aar)
  if [ ! -f "$d/.unpacked" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$out/classes"; fi
    done
    touch "$d/.unpacked"
  fi
  [ -d "$d/res" ] || continue
  # Debian's aapt rejects <id name="x"/> in some AARs' values
  grep -rlE '<id name="[^"]*" */>' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' || true
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
