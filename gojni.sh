#!/usr/bin/env bash
# Run by Maven with java.home: binds src/main/go with gobind and builds target/gobind/libgojni.so.
set -eu
cd "$(dirname "$0")"
out=$PWD/target/gobind src=$out/src/gobind
rm -rf "$out"
go tool gobind -lang=go,java -javapkg=xyz.privotra -outdir="$out" ./src/main/go
rm -r "$out/java/xyz" && ln -s "$PWD/src/main/java/xyz" "$out/java/" # our four Java files
for f in "$src"/*_android.[cg]*; do mv "$f" "${f/_android/_jni}"; done
sed -i 's/->AttachCurrentThread(jvm,/->AttachCurrentThreadAsDaemon(jvm,/' "$src/seq_jni.c"
ar rc "$out/liblog.a"
CGO_CFLAGS="-D__GOBIND_ANDROID__ -Wno-incompatible-pointer-types -I$1/include -I$1/include/linux -I$PWD/stubs" \
  CGO_LDFLAGS="-L$out" go build -C "$src" -buildmode=c-shared -o "$out/libgojni.so" .
