#!/bin/bash
# Maven puts no AAR on a class path: unzip each AAR's classes.jar and libs/*.jar into
# target/classes (compile-scope AARs, target/aar/main) or target/test-classes (target/aar/test).
set -euo pipefail
cd "$(dirname "$0")/.."
for pair in main:classes test:test-classes; do
  out=target/${pair#*:}
  mkdir -p "$out"
  for aar in target/aar/${pair%%:*}/*.aar; do
    tmp=$(mktemp -d)
    unzip -qo "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    rm -rf "$tmp"
  done
done
