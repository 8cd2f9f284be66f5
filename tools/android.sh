#!/usr/bin/env bash
# Build step run by Maven (maven-antrun-plugin, generate-sources): unzips the AARs listed in
# target/aars.txt, puts their classes into target/classes, links the app's and the AARs'
# resources with aapt into target/res.apk and writes R into target/r; then builds the native
# stand-in of stubs/native into target/native.
set -euo pipefail
target=$1 framework=$2 javahome=$3
cd "$(dirname "$0")/.."
mkdir -p "$target/aar" "$target/classes" "$target/r" "$target/native"
res_args=()
while IFS= read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$target/classes"
    # Debian's aapt knows neither android:lStar nor <id name=…> in values.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/g' {} +
    fi
  fi
  [ ! -d "$dir/res" ] || res_args+=(-S "$dir/res")
done < "$target/aars.txt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$target/r" -F "$target/res.apk" \
  --extra-packages androidx.core:androidx.media:androidx.media3.session:androidx.media3.exoplayer
gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$target/native/libgalnorix_probe.so" stubs/native/galnorix_probe.c -lebur128 -lm
