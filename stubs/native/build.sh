#!/bin/bash
# Builds the stand-ins of the vendor native libraries (stubs/native/<lib>/<lib>.c) with the
# machine's gcc, for the machine's own architecture (Linux x86_64 or aarch64).
#   build.sh OUT [LIB...]   (all libraries when none is named)
# Each library goes to OUT/lib/lib<name>.so, the name JNA looks for on jna.library.path, and to
# OUT/native/<sdk dir>/linux64/<name>.so, where the SDK factories look under the home folder.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:?usage: build.sh OUT [LIB...]}"
shift
libs=("$@")
[ ${#libs[@]} -gt 0 ] || libs=(galvovo VzLPRSDK yydsLprSdk NetSDK EQ2008_Dll)
sdkdir() {
	case "$1" in
		yydsLprSdk) echo qlmlprsdk ;;
		NetSDK) echo qy_lprsdk ;;
		EQ2008_Dll) echo EQ_LEDSdk ;;
		*) echo "$1" ;;
	esac
}
mkdir -p "$out/lib"
for lib in "${libs[@]}"; do
	src="$here/$lib/$lib.c"
	so="$out/lib/lib$lib.so"
	if [ ! -f "$so" ] || [ "$src" -nt "$so" ]; then
		gcc -shared -fPIC -O2 -Wall -pthread -o "$so" "$src"
	fi
	dir="$out/native/$(sdkdir "$lib")/linux64"
	mkdir -p "$dir"
	cp -f "$so" "$dir/$lib.so"
done
