#!/bin/bash
# Builds the JNI stand-ins of stubs/jni, one C file per library, into OUTDIR/lib<name>.so.
# Usage: build.sh OUTDIR (run from the Maven build as: bash stubs/jni/build.sh target/jni).
# Codecs are linked by soname; OUTDIR is never on -L, so lib<name>.so cannot resolve to itself.
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
build() {
	local name=$1; shift
	[ "$out/lib$name.so" -nt "$src/$name.c" ] && [ "$out/lib$name.so" -nt "$src/build.sh" ] && return
	gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$src/$name.c" "$@" -Wl,--no-undefined
}
build speex -l:libspeex.so.1
build mp3lame -l:libmp3lame.so.0
build mad -l:libmad.so.0
build reverb
build FenleRelWrapper
build audiowrapper
