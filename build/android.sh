#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path
# and makes com.welletor.panorama.R and the libraries' R classes with Debian's aapt.
set -euo pipefail
T="$1"
mkdir -p "$T/classes" "$T/test-classes" "$T/tmp" "$T/generated-sources/aapt"

unpack() { # folder of AARs, classes folder
  [ -d "$1" ] || return 0
  find "$1" -name '*.aar' | sort | while read -r aar; do
    d="${aar%.aar}"
    if [ ! -f "$d/.unpacked" ]; then
      rm -rf "$d"; unzip -qo "$aar" -d "$d"
      # aapt1 does not know <id name="x"/>
      find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      touch "$d/.unpacked"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
    done
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

res=() pkgs=()
while read -r d; do
  d="$(dirname "$d")"
  pkg="$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  # the old support library is there for its classes alone: its attrs clash with androidx's
  case "$pkg" in android.support.*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$pkg")
  fi
done < <(find "$T/aars/main" -name AndroidManifest.xml | sort)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
