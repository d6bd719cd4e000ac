#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: each one's classes.jar (and libs/) goes to
# target/classes, its res/ to Debian's aapt, which makes the resource table that Robolectric
# loads (target/resources.ap_) and the R classes of every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf target/aars "$gen"
mkdir -p target/aars target/classes "$gen"
res=()
pkgs=()
for aar in target/aar/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd target/classes && jar xf "../../$jar")
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf target/classes/META-INF
# aapt 1 reads neither the <id> tag nor a format on an android: attribute, and wants an id
# declared before a layout names it: the AARs' res say the same in its terms.
find target/aars -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find target/aars -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# The checked-in R classes of the app and of recyclerview stay; their ids are pinned in public.xml.
rm -f "$gen/com/velnorex/androidtv/R.java" "$gen/androidx/recyclerview/R.java"
