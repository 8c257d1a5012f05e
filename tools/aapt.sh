#!/usr/bin/env bash
# Compiles the app's res/ together with the res/ of every AAR on the test classpath
# into target/android/resources.ap_ (loaded by Robolectric) and generates R.java for
# the app package and every library package that has resources (androidx.compose.ui.R,
# androidx.core.R, ...: library bytecode references them, AARs do not ship them).
# Called by exec-maven-plugin with the test classpath as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OUT=target/android
GEN=target/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/aar" "$GEN"

S=(); PKGS=()
IFS=: read -ra CP <<<"$1"
for j in "${CP[@]}"; do
  aar="${j%.jar}.aar"
  [[ "$j" == *.jar && -f "$aar" ]] || continue          # only AAR-backed artifacts
  d="$OUT/aar/$(basename "${j%.jar}")"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [[ -s "$d/R.txt" ]] || continue                       # no resources: no R class needed
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [[ -d "$d/res" ]]; then
    # aapt2-only syntax -> aapt1: <id name="x"/> becomes <item type="id" name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is unknown to aapt's API-29 framework-res.apk: drop it
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar" */>##g; s#android:lStar="[^"]*"##g' {} +
    S+=(-S "$d/res")
  fi
done

# aapt's API-29 framework-res.apk lacks the API-34 foregroundServiceType names (specialUse): it gets a copy
# of the manifest without them; Robolectric reads src/main/AndroidManifest.xml itself
sed -E 's#android:foregroundServiceType="[^"]*"##' src/main/AndroidManifest.xml >"$OUT/AndroidManifest.xml"

# first -S wins on duplicates, so the app's own res/ comes first
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" \
  -S src/main/res "${S[@]}" \
  -I "$FRAMEWORK" \
  -m -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$OUT/resources.ap_"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R classes, $(( ${#S[@]} / 2 )) library res dirs -> $OUT/resources.ap_"
