#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for; pom.xml runs this in generate-sources, after
# copy-dependencies has put every AAR under target/aar.
#  1. Unpacks each AAR: its classes go to target/classes, its res and manifest package to aapt.
#  2. Brings in the push library's Java sources (npm phonegap-plugin-push 2.3.0) with their
#     android.support.v4.app imports turned into androidx.core.app, as an AndroidX build does.
#  3. Compiles the app's resources with the AARs' into target/resources.ap_ (Debian's aapt) and
#     writes the libraries' R classes. The app's own R.java is committed, so aapt's R for the
#     manifest package goes under androidx.appcompat instead.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
target=target
unpacked=$target/aar-unpacked
generated_r=$target/generated-sources/r
push_src=$target/generated-sources/push/com/adobe/phonegap/push

rm -rf "$unpacked" "$generated_r"
mkdir -p "$unpacked" "$generated_r" "$target/classes"

res_dirs=()
packages=()
for aar in "$target"/aar/*/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v10 knows neither <id name=".."/> nor API 31 attributes.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
        rm -rf "$dir/res/values-v31"
        res_dirs+=(-S "$dir/res")
    fi
    [ -n "$package" ] && [ "$package" != androidx.appcompat ] && packages+=("$package")
done
rm -rf "$target/classes/META-INF"

if [ ! -f "$push_src/FCMService.java" ]; then
    mkdir -p "$target/npm" "$push_src"
    (cd "$target/npm" && npm pack --silent phonegap-plugin-push@2.3.0 >/dev/null && tar xzf phonegap-plugin-push-2.3.0.tgz)
    for source in "$target"/npm/package/src/android/com/adobe/phonegap/push/*.java; do
        sed 's/android\.support\.v4\.app\./androidx.core.app./g' "$source" > "$push_src/$(basename "$source")"
    done
fi

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_dirs[@]}" \
    --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated_r" -F "$target/resources.ap_"

# The compiled AndroidX code still reads the lStar index that aapt could not declare.
find "$generated_r" -name R.java -exec sed -i \
    's/^\(\s*public static int\) ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar = \2;/' {} +
