#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class path, makes R with Debian's aapt and writes the file
# through which Robolectric finds the app's resources and manifest. Called by Maven (pom.xml).
set -euo pipefail
base=$1 framework=$2
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$t/aar/$name
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	case $name in
		monitor-*|espresso-*) out=$t/test-classes ;;
		*) out=$t/classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$out"
	done
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" -S "$t/aar/appcompat-v7-"*/res --auto-add-overlay \
	--extra-packages android.support.v7.appcompat \
	-I "$framework" "${assets[@]}" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evnorex.smartbaby
PROPS
