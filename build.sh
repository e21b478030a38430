#!/bin/bash
# Builds the app and starts it in MainActivityTest under Robolectric.
set -e
cd "$(dirname "$0")"
npm ci --silent
C=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf target; mkdir -p target/{res,assets,classes/com/android/tools}; cd target
M=../src/main
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
printf '<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type></dependency>' \
    androidx.appcompat appcompat 1.4.2 aar androidx.coordinatorlayout coordinatorlayout 1.2.0 aar \
    androidx.webkit webkit 1.4.0 aar org.apache.cordova framework 10.1.1 aar \
    org.robolectric robolectric 4.18.1 jar junit junit 4.13.2 jar org.robolectric android-all 14-robolectric-10818077 jar
echo '</dependencies></project>'; } > pom.xml
mvn -q dependency:copy-dependencies -DoutputDirectory=lib
P=com.getcapacitor.android
for a in lib/*.aar; do
    d=${a%.aar}; unzip -qo $a -d $d; mv $d/classes.jar $d.jar
    [ -d $d/res ] && aapt2 compile --dir $d/res -o res/${d#lib/}.zip
    P=$P:$(grep -oP 'package="\K[^"]+' $d/AndroidManifest.xml)
done
aapt2 compile --dir $C/res -o cap.zip
aapt2 compile --dir $M/res -o app.zip
cp -r $C/assets/. $M/assets/. assets
aapt2 link -o app.apk -I lib/android-all-*.jar --manifest $M/AndroidManifest.xml --auto-add-overlay --java gen \
    --extra-packages $P -A assets $(printf ' -R %s' res/*.zip cap.zip app.zip)
rm gen/it/symelio/inglese/R.java
echo android_resource_apk=$PWD/app.apk > classes/com/android/tools/test_config.properties
CP=$(ls lib/*.jar | tr '\n' :)classes
javac -d classes -cp $CP $(find $M/java ../src/test/java $C/java gen -name '*.java')
java -cp $CP org.junit.runner.JUnitCore it.symelio.inglese.MainActivityTest
