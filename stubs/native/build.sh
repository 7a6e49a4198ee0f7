#!/bin/sh
# Builds the native engine stand-in into the three library names NativeInterface loads.
# Usage: build.sh JAVA_HOME OUT_DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
jh="$1"
out="$2"
mkdir -p "$out"
flags="-shared -fPIC -O2 -Wall -I$jh/include -I$jh/include/linux"
gcc $flags -o "$out/libdetectneon.so" "$here/detectneon.c"
gcc $flags -o "$out/lib360panorama.so" "$here/engine.c" -lm -lpthread
cp "$out/lib360panorama.so" "$out/lib360panorama-neon.so"
