#!/usr/bin/env bash
# Run by the pom in target/: unpacks the AARs that Maven copied to aar/, puts their classes on the
# class paths, and makes R and the resource package with Debian's aapt for Robolectric.
set -e
rm -rf aars && mkdir -p aars classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for scope in main test; do
    out=classes; [ $scope = test ] && out=test-classes
    for aar in aar/$scope/*.aar; do
        if [ ! -e "$aar" ] || [ $scope = test ] && [ -e aar/main/"${aar##*/}" ]; then continue; fi
        d=aars/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
        done
        if [ $scope = main ]; then
            if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
            if [ -s "$d/R.txt" ]; then packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")); fi
        fi
    done
done

# aapt v1 knows no <id/> element, and API 29's framework has no android:lStar.
find aars -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' {} +

aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.belvabex.jtzmanager2024
PROPERTIES
