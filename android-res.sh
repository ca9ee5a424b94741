#!/usr/bin/env bash
# Makes the AARs that Maven copied (target/aars/main: compile+runtime scope, target/aars/all: every scope)
# usable by a plain JVM build:
#   - each AAR's classes.jar and libs/*.jar unpacked into target/classes (test-only AARs: target/test-classes);
#   - one resource APK, target/app-res.apk, from src/main/res plus every AAR's res/, built by aapt;
#   - the libraries' R classes (ids as in that APK), compiled into target/classes;
#   - Robolectric's com/android/tools/test_config.properties in target/test-classes.
# Maven runs it (exec-maven-plugin, phase generate-sources) with the project folder as $1.
# Needs unzip, aapt and Debian's framework-res.apk: apt-get install -y unzip aapt android-framework-res
set -euo pipefail
export LC_ALL=C
cd "$1"
app_pkg=de.torrilia.app
framework=/usr/share/android-framework-res/framework-res.apk
javac="${JAVA_HOME:+$JAVA_HOME/bin/}javac"
t=target
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "android-res.sh: needs aapt and $framework (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

rm -rf "$t/aar" "$t/r-src" && mkdir -p "$t/aar" "$t/r-src" "$t/classes" "$t/test-classes"
res_dirs=() packages=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar) d="$t/aar/$(basename "$aar" .aar)"
  classes="$t/classes"; [ -f "$t/aars/main/$name.aar" ] || classes="$t/test-classes"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/>: write <item type="id" name="x"/>.
    # Debian's framework-res.apk is Android 10 and lacks android:lStar (API 31): core's styleable gets
    # a private attr instead, so that R.styleable.ColorStateListItem_android_lStar still exists.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_dirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# src/main/res comes first and wins; the libraries' res/ folders are overlays that may add resources.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_dirs[@]}" \
  -I "$framework" -F "$t/app-res.apk" -J "$t/r-src" --output-text-symbols "$t" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app keeps its own R.java with fixed ids: check them against aapt's, then drop aapt's copy.
kept="src/main/java/${app_pkg//.//}/R.java"
generated="$t/r-src/${app_pkg//.//}/R.java"
if [ -f "$kept" ]; then
  ids() { awk '/static final class/ {c=$5} /static final int [A-Za-z0-9_]+ *= *0x/ {
            gsub(/[;=]/, " "); print c "." $5, tolower($6)}' "$1" | sort; }
  wrong=$(join <(ids "$kept") <(ids "$generated") | awk '$2 != $3')
  if [ -n "$wrong" ]; then
    echo "android-res.sh: ids in $kept differ from aapt's (name, kept, aapt); fix src/main/res/values/public.xml:" >&2
    echo "$wrong" >&2
    exit 1
  fi
  rm "$generated"
fi
find "$t/r-src" -name R.java -print0 | xargs -0 "$javac" -nowarn -encoding UTF-8 --release 11 -d "$t/classes"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app-res.apk
android_custom_package=$app_pkg
EOF
echo "android-res.sh: $(ls "$t"/aars/all/*.aar | wc -l) AARs, ${#packages[@]} library R classes, $t/app-res.apk"
