#!/usr/bin/env bash
# Before Kotlin: links our and the AARs' res into target/app.ap_ with R for each package.
set -euo pipefail
t=target
rm -rf $t/flat $t/r $t/aar/*/ && mkdir -p $t/flat $t/r $t/classes
pkgs=()
for file in $t/aar/*.aar; do
  name=$(basename "$file" .aar) aar=$t/aar/$name
  mkdir "$aar" && (cd "$aar" && jar xf "../$name.aar")
  [ -f "$aar/classes.jar" ] && (cd $t/classes && jar xf "../aar/$name/classes.jar")
  [ -d "$aar/res" ] && aapt2 compile --dir "$aar/res" -o $t/flat/$name.zip
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay -o $t/app.ap_ --java $t/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -R $t/flat/*.zip -R $t/app-res.zip
javac -nowarn -d $t/classes $(find $t/r -name R.java)
