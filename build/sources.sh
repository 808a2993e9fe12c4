#!/usr/bin/env bash
# Copies src/main/java ($1) into $2 less the files and folders listed in build/excluded-sources.txt
# (paths under src/main/java, globs allowed; '#' starts a comment): the compilers read $2.
set -euo pipefail
src=$1 out=$2 list=$(dirname "$0")/excluded-sources.txt
rm -rf "$out" && mkdir -p "$out" && cp -r "$src"/. "$out"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | while read -r pattern; do
  if [ -n "$pattern" ]; then (cd "$out" && rm -rf $pattern); fi
done
