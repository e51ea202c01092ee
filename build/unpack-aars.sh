#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (where javac
# and surefire see them), their assets are merged, and Debian's aapt links the app's resources with
# theirs into target/resources.ap_ (read by Robolectric) and R.java for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/ids-res"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/generated-sources/r" "$T/ids-res/values"
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -d "$d/res" ]; then
        # aapt2-built values that aapt (v1) refuses: <id name=".."/> and a format= on a
        # redeclared android: attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"#\1#g' \
            -e 's#(<attr[^>]*)format="[^"]*"([^>]*name="android:)#\1\2#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# aapt (v1) needs every @id that a layout names before it is declared with @+id.
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' src/main/res "$T"/aar/*/res 2>/dev/null | sort -u |
        sed -E 's#@id/(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/ids-res/values/ids.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$T/ids-res" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
