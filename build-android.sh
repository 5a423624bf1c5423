#!/usr/bin/env bash
# Run by Maven before compiling: installs @capacitor/android when missing, unpacks the AARs that
# Maven copied into target/aar and links all resources with Debian's aapt into
# target/resources.ap_, with the library R classes in target/gen.
set -e
cd "$(dirname "$0")"
[ -f node_modules/@capacitor/android/package.json ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/gen $t/assets
mkdir -p $t/aar-x $t/classes $t/test-classes $t/gen $t/assets
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  # Robolectric's own AARs belong to the tests.
  case $a in *monitor*|*espresso*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  if [ -d "$d/res" ]; then
    # aapt can't parse the <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs=$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages $pkgs \
  -F $t/resources.ap_
# The hand-written R.java keeps these ids (res/values/public.xml).
rm $t/gen/tech/renvozo/app/R.java
