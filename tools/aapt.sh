#!/usr/bin/env bash
# Build step (generate-sources): puts every AAR's classes on the class path, links the app's
# resources with the AARs' into target/resources.ap_ with Debian's aapt, generates the libraries'
# R classes, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$GEN"; mkdir -p "$T/aar-x" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt 10 reads framework-res of API 29 and the resource syntax of its day.
    rm -rf "$d"/res/*-v3[0-9]
    find "$d/res" -name '*.xml' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr) format="[^"]*" (name="android:[^"]*")/$1 $2/g;
      s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;
      s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
      s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
      ' {} +
    # material's <macro>s: inline each value where it is used, then drop them.
    if grep -rqs '<macro ' "$d/res"; then
      perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' "$d"/res/values/*.xml > "$d/macros"
      find "$d/res" -name '*.xml' -exec perl -0pi -e '
        BEGIN { local $/ = "\n"; open F, "<", "'"$d"'/macros"; %m = map { chomp; split /\t/ } <F> }
        s/<macro name="[^"]+">[^<]*<\/macro>\s*//g; s/\@macro\/([\w.]+)/$m{$1}/g;' {} +
    fi
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done

aapt package -f -m --auto-add-overlay --no-crunch --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$GEN" -F "$T/resources.ap_"
# The app's own R.java is a source file with fixed ids; aapt's copy would clash with it.
rm "$GEN/com/telsarex/meeshowatch/R.java"
# Every id R.java fixes must be the one the resources got (res/values/public.xml pins them).
aapt dump resources "$T/resources.ap_" | perl -ne 'if (/spec resource 0x(\w+) com\.telsarex\.meeshowatch:(\S+):/) {
  ($n = $2) =~ tr/./_/; print "$n ", hex($1), "\n" }' > "$T/ids"
if perl -ne '$c = $1 if /class (\w+)/; print "$c/$1 $2\n" if /int (\w+) = (\d+);/' \
    src/main/java/com/telsarex/meeshowatch/R.java | grep -vxFf "$T/ids"; then
  echo "these R.java ids differ from the compiled resources" >&2; exit 1
fi

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
