#!/usr/bin/env bash
# Run by Maven at generate-sources: fetches the androidx AARs and jars named in libs.txt, unpacks
# their classes into target/classes (":test" lines into target/test-classes), and has Debian's
# aapt make the R classes and the resource table (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target/libs
if [ ! -f "$t/done" ] || [ libs.txt -nt "$t/done" ]; then
  rm -rf "$t"
  for scope in main test; do
    mkdir -p "$t/$scope"
    { echo "<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>$scope</artifactId><version>1</version><dependencies>"
      while IFS=: read -r g a v x y; do
        type=jar; s=main
        for f in $x $y; do [ "$f" = aar ] && type=aar; [ "$f" = test ] && s=test; done
        [ "$s" = "$scope" ] && echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      done < libs.txt
      echo "</dependencies></project>"; } > "$t/$scope/pom.xml"
    mvn -B -q -Dmaven.repo.local="$1" -f "$t/$scope/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
      -DoutputDirectory="$t/$scope/files" -Dmdep.stripVersion -Dmdep.prependGroupId
    out=target/classes; [ $scope = test ] && out=target/test-classes
    mkdir -p $out
    for f in "$t/$scope"/files/*; do
      if [[ $f == *.aar ]]; then
        d=$t/aar-$scope/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'module-info.class' 'META-INF/versions/*'; done
      else
        unzip -qo "$f" -d $out -x 'module-info.class' 'META-INF/versions/*'
      fi
    done
  done
  # aapt1 reads neither API 31's android:lStar nor aapt2's <id name="x"/>.
  find "$t"/aar-main/*/res -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  touch "$t/done"
fi
rm -rf "$t/gen"; mkdir -p "$t/gen"
res=(); for d in "$t"/aar-main/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aar-main/*/AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J "$t/gen" -F target/resources.ap_
javac -nowarn -d target/classes $(find "$t/gen" -name '*.java')
