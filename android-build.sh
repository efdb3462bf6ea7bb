#!/usr/bin/env bash
# Build helper run by Maven (generate-sources): puts the classes of the AARs that Maven copied
# into target/aar on the class paths, and links the resources with Debian's aapt into
# target/android/resources.ap_ plus the libraries' R classes (the app's R.java is checked in).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/android $t/aar-res $t/generated-sources/aapt

# 1. Classes: main AARs into target/classes, test-only AARs into target/test-classes.
unpack() { # aar, destination
  local tmp=$t/aar-tmp name; name=$(basename "$1" .aar)
  rm -rf $tmp; mkdir -p $tmp/x
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d $tmp 2>/dev/null || true
  for j in $tmp/classes.jar $tmp/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d $tmp/x
    for m in $tmp/x/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$tmp/x/META-INF/$name-$(basename "$j" .jar)-$(basename "$m")"; done
    if [ -d $tmp/x/META-INF/services ]; then
      mkdir -p "$2/META-INF/services"
      for s in $tmp/x/META-INF/services/*; do cat "$s" >> "$2/META-INF/services/$(basename "$s")"; echo >> "$2/META-INF/services/$(basename "$s")"; done
      rm -rf $tmp/x/META-INF/services
    fi
    rm -rf $tmp/x/META-INF/MANIFEST.MF $tmp/x/module-info.class $tmp/x/META-INF/versions
    cp -r $tmp/x/. "$2/"; rm -rf $tmp/x; mkdir -p $tmp/x
  done
  rm -rf $tmp
}
if [ ! -f $t/aar/.unpacked ]; then
  for a in $t/aar/main/*.aar; do unpack "$a" $t/classes; done
  for a in $t/aar/all/*.aar; do [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" $t/test-classes; done
  touch $t/aar/.unpacked
fi

# 2. Library resources, mended for aapt 10 (API 29): no values-vNN above 29, no lStar, no <id/> shorthand.
pkgs=(); resdirs=()
for a in $t/aar/main/*.aar; do
  name=$(basename "$a" .aar); d=$t/aar-res/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$a" 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then
      for r in "$d"/res/*; do
        v=$(basename "$r" | grep -oE -- '-v[0-9]+' | tr -dc 0-9 || true)
        if [ -n "$v" ] && [ "$v" -gt 29 ]; then rm -rf "$r"; fi
      done
      find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    fi
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=(-S "$d/res")
done

# 3. The manifest: the app's, plus the <activity> entries of ui-test-manifest (createComposeRule)
# and camera-camera2's <service> entry naming CameraX's configuration provider (without its tools:
# attributes). aapt 10 doesn't know the API 34 foregroundServiceType "specialUse": left out here.
acts=$(unzip -p $t/aar/all/ui-test-manifest-*.aar AndroidManifest.xml | perl -0ne 'print "$1\n" while /(<activity\b[^>]*\/>)/gs')
acts+=$'\n'$(unzip -p $t/aar/main/camera-camera2-*.aar AndroidManifest.xml | perl -0ne 's/\s+tools:\w+="[^"]*"//g; print "$1\n" while /(<service\b.*?<\/service>)/gs')
ACTS="$acts" perl -0pe 's#</application>#$ENV{ACTS}\n    </application>#; s#\s+android:foregroundServiceType="specialUse"##' src/main/AndroidManifest.xml > $t/android/AndroidManifest.xml

# 4. aapt: resources APK and R classes; the app's own R stays the checked-in one, checked against aapt's.
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M $t/android/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$framework" --extra-packages "$extra" -m -J $t/generated-sources/aapt -F $t/android/resources.ap_
gen=$t/generated-sources/aapt/com/dalsavel/prestamo/R.java
sed -nE 's/.*public static int ([A-Za-z0-9_]+) = ([0-9]+);.*/\1 \2/p' src/main/java/com/dalsavel/prestamo/R.java | while read -r n v; do
  grep -qE "int $n=0x$(printf '%08x' "$v");" $gen || { echo "R.java: $n=$v differs from aapt's" >&2; exit 1; }
done
rm -f $gen
