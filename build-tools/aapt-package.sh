#!/usr/bin/env bash
# Packages the app's resources together with the resources of its AAR dependencies, with
# Debian's aapt (v1), into an .ap_ that Robolectric loads in its default (binary) resource mode,
# and generates R.java for every library package that has an R.txt. The app's own R.java is kept
# in the sources; res/values/public.xml pins the ids it holds.
#
# usage: aapt-package.sh MANIFEST APP_RES_DIR OUT_DIR MAIN_AARS_DIR [TEST_AARS_DIR [TEST_MANIFEST_ADDITIONS]]
#   MAIN_AARS_DIR / TEST_AARS_DIR: trees holding unpacked AARs, one per directory (found by their
#   AndroidManifest.xml): android-libs/target/aars, android-test-libs/target/aars.
# Output: OUT_DIR/app.ap_, OUT_DIR/r (R.java of the main libraries: a main source root),
#         OUT_DIR/r-test (R.java of test-only libraries: a test source root),
#         OUT_DIR/test-manifest/AndroidManifest.xml: MANIFEST with the <application> children of the
#         file TEST_MANIFEST_ADDITIONS inserted (what AGP's manifest merger would add for tests, e.g.
#         ui-test-manifest's ComponentActivity for createComposeRule()); packaged into app.ap_.
# Needs: apt-get install aapt android-framework-res   (same packages on amd64 and arm64)
set -euo pipefail

AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
if ! command -v "$AAPT" >/dev/null 2>&1; then
  echo "aapt-package.sh: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
if [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt-package.sh: $FRAMEWORK_RES not found; run: apt-get install -y android-framework-res" >&2; exit 1
fi

manifest=$1; app_res=$2; out=$3; main_aars=$4; test_aars=${5:-}; test_additions=${6:-}

rm -rf "$out"
mkdir -p "$out/lib-res" "$out/r" "$out/r-test" "$out/gen"

# Names of the attributes that API 29's framework-res defines (android:lStar, API 31, is not one of them).
"$AAPT" dump resources "$FRAMEWORK_RES" \
  | sed -n 's/.*spec resource 0x01[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | LC_ALL=C sort -u > "$out/framework-attrs.txt"

res_args=()
main_pkgs=()
test_pkgs=()
collect() {   # $1 = aars dir, $2 = main|test
  local dir=$1 kind=$2 d name pkg
  [ -d "$dir" ] || return 0
  while IFS= read -r d; do
    name=$(echo "${d#"$dir"/}" | tr / .)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$out/lib-res/$name"
      res_args+=(-S "$out/lib-res/$name")
    fi
    # A library needs an R class of its own package if it declares (or uses) resources.
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then
      if [ "$kind" = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
    fi
  done < <(find "$dir" -name AndroidManifest.xml -printf '%h\n' | LC_ALL=C sort)
}
collect "$main_aars" main
[ -n "$test_aars" ] && collect "$test_aars" test

# aapt v1 predates two things that modern AARs use:
#  1. the <id name="x"/> shorthand of aapt2: rewrite it to <item type="id" name="x"/>
#  2. framework attributes newer than API 29 in <declare-styleable> (android:lStar): declare a local
#     attribute android_X instead, so that R.styleable.Foo_android_X keeps its name (library code
#     refers to it); its value is then simply never read from XML.
values() { find "$out/lib-res" -path '*/values*' -name '*.xml' -print0; }
values | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
unknown=$(values | xargs -0 -r grep -hoE '<attr name="android:[A-Za-z0-9_]+"' \
            | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | LC_ALL=C sort -u \
            | LC_ALL=C comm -23 - "$out/framework-attrs.txt" || true)
for a in $unknown; do
  echo "aapt-package.sh: android:$a is unknown to API 29's framework-res; declaring local attr android_$a" >&2
  values | xargs -0 -r sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"float|integer|reference|color|boolean|dimension|string\"/>#g"
done

# The manifest packaged into app.ap_ (Robolectric registers the activities, services and receivers
# of the binary manifest in the resource APK) and named in test_config.properties.
mkdir -p "$out/test-manifest"
if [ -n "$test_additions" ] && [ -f "$test_additions" ]; then
  awk -v add="$test_additions" '
    /<\/application>/ && !done { while ((getline line < add) > 0) print line; done = 1 }
    { print }' "$manifest" > "$out/test-manifest/AndroidManifest.xml"
else
  cp "$manifest" "$out/test-manifest/AndroidManifest.xml"
fi

all_pkgs=("${main_pkgs[@]}" "${test_pkgs[@]}")
extra=$(IFS=:; echo "${all_pkgs[*]}")

# App resources first: with several -S, the leftmost wins; --auto-add-overlay adds library-only resources.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$out/test-manifest/AndroidManifest.xml" \
  -S "$app_res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$out/gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$out/app.ap_"

# Split the generated R.java files into main and test source roots.
move() {  # $1 = package, $2 = destination root
  local rel; rel=$(echo "$1" | tr . /)
  mkdir -p "$2/$rel"; mv "$out/gen/$rel/R.java" "$2/$rel/R.java"
}
for p in "${test_pkgs[@]}"; do move "$p" "$out/r-test"; done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
for p in "${main_pkgs[@]}"; do move "$p" "$out/r"; done
echo "aapt-package.sh: $out/app.ap_ for $app_pkg, R classes for ${#all_pkgs[@]} library packages"
