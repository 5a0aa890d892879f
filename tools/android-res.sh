#!/usr/bin/env bash
# Runs inside `mvn` at generate-sources (see pom.xml):
#  1. lays out the sources that are compiled: src/main/java and stubs/src, less the files named in
#     tools/left-out.txt (first-commit files that don't compile yet), into target/app-src;
#  2. extracts every AAR's classes into target/classes (test-only AARs into target/test-classes);
#  3. runs aapt2 over every AAR's res/ and src/main/res into one resource table: target/aapt2/app.apk
#     and the R classes in target/generated-sources/r;
#  4. writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
export LC_ALL=C
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt2 or $FRAMEWORK is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. sources
rm -rf "$t/app-src"; mkdir -p "$t/app-src"
{ grep -v '^\s*\(#\|$\)' tools/left-out.txt || true; } | sed 's/\s*#.*//' | sort -u > "$t/left-out.sorted"
for root in src/main/java stubs/src; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) \
    | comm -23 - "$t/left-out.sorted" \
    | tar -C "$root" -cf - -T - | tar -C "$t/app-src" -xf -
done

# 2. AAR classes
# the class directories start empty, so no class of a file now left out survives from a past build
rm -rf "$t/aar" "$t/aapt2" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
mkdir -p "$t/aar" "$t/aapt2/compiled" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
main=(); packages=()
extract() {  # $1 aar, $2 classes dir; prints the unpacked dir
  local name; name=$(basename "$1" .aar)
  local d="$t/aar/$name"
  mkdir -p "$d"
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || true
    # Kotlin finds an AAR's top-level functions (lifecycleScope, ...) through its .kotlin_module.
    [ -f "$j" ] && unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
  done
  echo "$d"
}
IFS=: read -r -a aars < "$t/aars-main.txt" || true
for a in "${aars[@]}"; do [ -n "$a" ] && main+=("$(extract "$a" "$t/classes")"); done
if [ -s "$t/aars-test.txt" ]; then
  IFS=: read -r -a taars < "$t/aars-test.txt" || true
  for a in "${taars[@]}"; do [ -n "$a" ] && extract "$a" "$t/test-classes" >/dev/null; done
fi

# 3. resources
overlays=()
for d in "${main[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    z="$t/aapt2/compiled/$(basename "$d").zip"
    aapt2 compile --dir "$d/res" -o "$z"
    overlays=("-R" "$z" "${overlays[@]}")   # reversed: direct dependencies win
  fi
done
aapt2 compile --dir src/main/res -o "$t/aapt2/compiled/app.zip"
extra=$(printf '%s\n' com.norvenia.stickers "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$t/aapt2/app.apk" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay \
  "${overlays[@]}" -R "$t/aapt2/compiled/app.zip" \
  --java "$t/generated-sources/r" --extra-packages "$extra"

# 4. Robolectric
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/aapt2/app.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.informe.halloween
PROPS
