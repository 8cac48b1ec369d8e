#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Called by exec-maven-plugin (see pom.xml).
#
#   android-prep.sh unpack-aars <dir-with-.aar-files> <classes-out-dir>
#       Unpacks every <name>.aar into <dir>/<name>/ (classes.jar, res/, AndroidManifest.xml, R.txt, ...)
#       and explodes its classes.jar (and libs/*.jar) into <classes-out-dir> (target/classes or
#       target/test-classes), which javac, kotlinc and surefire all have on their classpath.
#       META-INF is kept on purpose (*.kotlin_module files let kotlinc see top-level functions).
#
#   android-prep.sh aapt <aar-unpack-dir> <AndroidManifest.xml> <res-dir> <assets-dir> <R-java-out> <out.ap_> [framework-res.apk]
#       Debian's aapt (v1): R.java for the app package and for every AAR package (--extra-packages,
#       so androidx code finds androidx.fragment.R etc. at run time) plus a resource package (.ap_:
#       resources.arsc + binary manifest + res files) that Robolectric loads as android_resource_apk.
set -euo pipefail

extract() { # extract <zip> <dest-dir>   (unzip if present, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -q -o "$1" -d "$2"
  else
    local abs; abs=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    (cd "$2" && "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}/bin/jar" xf "$abs")
  fi
}

unpack_aars() {
  local dir=$1 classes=$2 aar name
  mkdir -p "$classes"
  shopt -s nullglob
  for aar in "$dir"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "${dir:?}/$name"
    extract "$aar" "$dir/$name"
    [ -f "$dir/$name/classes.jar" ] && extract "$dir/$name/classes.jar" "$classes"
    for jar in "$dir/$name"/libs/*.jar; do extract "$jar" "$classes"; done
    # aapt2-era AARs declare ids as <id name="x"/>; aapt v1 only knows <item type="id" name="x"/>
    # (else: "values.xml:3: error: Found tag id where item is expected").
    for xml in "$dir/$name"/res/values*/*.xml; do
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$xml"
    done
  done
}

run_aapt() {
  local aar_dir=$1 manifest=$2 res=$3 assets=$4 gen=$5 apk=$6
  local framework=${7:-/usr/share/android-framework-res/framework-res.apk}
  command -v aapt >/dev/null || { echo "android-prep.sh: 'aapt' not on PATH (apt-get install aapt android-framework-res)" >&2; exit 1; }
  [ -f "$framework" ] || { echo "android-prep.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

  local args=(-S "$res") pkgs=() d pkg   # app res first: the first -S wins on conflicts
  for d in "$aar_dir"/*/; do
    [ -f "$d/AndroidManifest.xml" ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "${d%/}/res"); fi
    pkg=$( { grep -oE '(^|[[:space:]])package="[^"]*"' "$d/AndroidManifest.xml" || true; } | head -1 | sed 's/.*package="\([^"]*\)"/\1/')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done
  [ -d "$assets" ] && args+=(-A "$assets")
  local extra=""
  [ ${#pkgs[@]} -gt 0 ] && extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

  rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${args[@]}" -I "$framework" \
    -J "$gen" -F "$apk" ${extra:+--extra-packages "$extra"}
}

cmd=${1:?usage: android-prep.sh unpack-aars|aapt ...}; shift
case "$cmd" in
  unpack-aars) unpack_aars "$@" ;;
  aapt) run_aapt "$@" ;;
  *) echo "android-prep.sh: unknown command $cmd" >&2; exit 2 ;;
esac
