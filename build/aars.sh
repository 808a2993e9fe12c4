#!/usr/bin/env bash
# Unpacks each AAR in $1: its res/, assets/ and manifest into $2/<name>/, its classes.jar into the
# class folder $3 (or, with no $3, into $2/<name>/classes.jar alone, for test AARs).
set -euo pipefail
aars=$1 out=$2 classes=${3:-}
mkdir -p "$out"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'assets/*' 'AndroidManifest.xml' 2>/dev/null || true
  if [ -n "$classes" ] && [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$classes"
  fi
  # aapt 1 takes no <id name="…"/> in values files.
  if [ -d "$dir/res" ]; then
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  fi
done
