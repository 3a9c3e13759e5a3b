#!/usr/bin/env bash
# Unzips each AAR that Maven copied to $1/aar: its classes.jar goes into $1/classes (androidx.test's
# monitor into $1/test-classes), then links src/main/res with every AAR's res/ by Debian's aapt
# against framework-res ($2) into R classes ($1/generated-sources/r) and $1/resources.ap_.
set -e
T=$1; A=$T/aar; R=$T/generated-sources/r
mkdir -p "$T/classes" "$T/test-classes" "$R"
res=(); pkgs=()
for f in "$A"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case $(basename "$f") in monitor-*|espresso-*) out=$T/test-classes;; *) out=$T/classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi; done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -f "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$2" -J "$R" -F "$T/resources.ap_" --extra-packages "$extra"
