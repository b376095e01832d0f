#!/usr/bin/env bash
# The Android part of the build, run by Maven before compiling; $1 is Maven's test class path (it holds
# coursier). Resolves the AndroidX, Compose, coil and media3 libraries with coursier, unpacks their classes
# into target/classes (test-only ones into target/test-classes), and compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ and the libraries' R classes, for Robolectric.
set -euo pipefail
cp=$1 t=target
# Done already, unless the app's resources or manifest changed since.
[ -f $t/prepared ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $t/prepared)" ] && exit 0
main="androidx.activity:activity-compose:1.9.3 androidx.compose.ui:ui-android:1.7.6
 androidx.compose.foundation:foundation:1.7.6 androidx.compose.foundation:foundation-android:1.7.6
 androidx.compose.material3:material3-android:1.3.1 androidx.compose.material:material-ripple-android:1.7.6
 androidx.collection:collection:1.4.4 androidx.collection:collection-ktx:1.4.4
 androidx.lifecycle:lifecycle-common-java8:2.8.7 androidx.lifecycle:lifecycle-process:2.8.7
 androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7 io.coil-kt:coil-compose:2.7.0
 androidx.media3:media3-exoplayer:1.8.0 androidx.media3:media3-ui:1.8.0 androidx.media3:media3-exoplayer-hls:1.8.0"
tests="androidx.compose.ui:ui-test-junit4-android:1.7.6 org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1"
fetch() {
  java -cp "$cp" coursier.cli.Coursier fetch -q -r https://repo.maven.apache.org/maven2 --no-default -A jar,bundle,aar \
    --reconciliation '*:*:relaxed' -V org.robolectric:nativeruntime-dist-compat:1.0.19 "$@"
}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/r $t/aar $t/aar-test
fetch $main > $t/main.txt
fetch $main $tests | grep -vxFf $t/main.txt > $t/test.txt
# Skip what Maven already puts on the class path (kotlin-stdlib, guava, junit...), by group/artifact.
tr : '\n' <<<"$cp" | sed -n 's#.*/repository\(/.*/\)[^/]*/[^/]*\.jar$#\1#p' > $t/have.txt
unpack() { # list of archives, classes folder, folder for the AARs
  sed 's#.*/maven2\(/.*/\)[^/]*/[^/]*$#\1 &#' $1 | grep -vFf $t/have.txt | while read -r ga f; do
    case $f in
      *.aar) d=$3/$(basename $f .aar); unzip -qo $f -d $d
             for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $2; done ;;
      *) unzip -qo $f -d $2 ;;
    esac
  done
}
unpack $t/main.txt $t/classes $t/aar
unpack $t/test.txt $t/test-classes $t/aar-test
find $t/classes $t/test-classes -name module-info.class -delete

# aapt v1 and framework-res (API 29) know neither android:lStar nor aapt2's <id name=".."/>.
res=() pkgs=()
for d in $t/aar/*; do
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
grep -rlZ --include=*.xml -e 'android:lStar' -e '<id name=' $t/aar/*/res | xargs -0 -r sed -i \
  -e '/<attr name="android:lStar"/d' -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --custom-package ${pkgs[0]} --extra-packages $(IFS=:; echo "${pkgs[*]:1}")
find $t/r -name R.java | xargs sed -i \
  's/\(int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/'
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lannotra.dizyott\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
touch $t/prepared
