#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class paths), then links the
# app's and the libraries' resources with Debian's aapt and writes Robolectric's test_config.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/aarx $T/gen $T/ids
mkdir -p $T/aarx $T/gen $T/ids/values $T/classes $T/test-classes/com/android/tools $T/assets

unpack() { # aar, classes dir
    local dir=$T/aarx/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# aapt1 reads the libraries' aapt2 resources after three rewrites
res_args=() packages=()
for a in $T/aar/main/*.aar; do
    dir=$T/aarx/$(basename "$a" .aar)
    [ -d "$dir/res" ] || continue
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $T/aarx/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
        while read -r id; do echo "    <item type=\"id\" name=\"$id\"/>"; done
    echo '</resources>'
} > $T/ids/values/ids.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/ids "${res_args[@]}" \
    -I "$FRAMEWORK" -F $T/appstore.ap_ -J $T/gen --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/appstore.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.valbedex.appstore
PROPS
