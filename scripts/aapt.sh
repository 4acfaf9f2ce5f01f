#!/usr/bin/env bash
# Unpacks each aar that Maven copied to target/aars, puts its classes on the compile path,
# and lets aapt make every R class (the app's, net.dorrilin.common's and the aars') and target/resources.ap_.
set -e
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=()
pkgs=net.dorrilin.common
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "../../aars/$n.aar")
  if [ -f "$d/classes.jar" ]; then
    (cd $T/classes && unzip -qo "../aar/$n/classes.jar" -x "META-INF/*" || [ $? = 11 ])
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs=$pkgs:$p; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$pkgs" -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric's own aars (androidx.test) go on the test path only.
mkdir -p $T/test-classes
for a in $T/test-aars/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > $T/test-aar.jar
  (cd $T/test-classes && unzip -qo ../test-aar.jar -x "META-INF/*" || [ $? = 11 ])
done
rm -f $T/test-aar.jar
