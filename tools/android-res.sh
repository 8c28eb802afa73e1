#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the AARs' classes on the class paths, links the app's
# res with theirs through Debian's aapt into R, writes BuildConfig from the pom's properties and
# compiles both into target/classes.
# Arguments: APP_NAME BASE_URL SERVICE_TYPES CUSTOM_CONFIG WS_URL
set -eu
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/gen $t/aar-x
res=() pkgs=()
unpack() { # aar, class dir
  local d=$t/aar-x/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 rejects these three forms; fix the unpacked copies
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
}
for a in $t/aar/*.aar; do unpack "$a" $t/classes; done
for a in $t/aar-test/*.aar; do [ -e "$t/aar/$(basename "$a")" ] || unpack "$a" $t/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

app=$t/gen/com/tormerex/app
mkdir -p $app/config
q() { printf '"%s"' "$(printf '%s' "$1" | sed 's/[\\"]/\\&/g')"; }
cat > $app/config/BuildConfig.java <<EOF
package com.tormerex.app.config;
public final class BuildConfig {
    public static final String APP_NAME = $(q "$1");
    public static final String BASE_URL = $(q "$2");
    public static final String SERVICE_TYPES = $(q "$3");
    public static final String CUSTOM_CONFIG = $(q "$4");
    public static final String WS_URL = $(q "$5");
}
EOF
javac -nowarn --release 17 -encoding UTF-8 -d $t/classes $(find $t/gen -name '*.java')
