#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied into target/,
# puts their classes on the class paths, builds R and the resources apk with Debian's aapt and
# writes Robolectric's config.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=()
pkgs=()
for scope in main test; do
    dest="$t/classes"
    [ "$scope" = test ] && dest="$t/test-classes"
    for a in "$t/aars-$scope"/*.aar; do
        [ -e "$a" ] || continue
        d="$t/aar/$scope-$(basename "$a" .aar)"
        unzip -qo "$a" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$dest"
        done
        if [ "$scope" = main ] && [ -d "$d/res" ]; then
            # aapt v1 knows neither aapt2's <id name="X"/> nor API 31's android:lStar.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e 's|<attr name="android:lStar"\s*/>||g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, which the API-29 framework lacks.
find "$t/generated-sources/r" -name R.java -exec sed -i \
    's|\(\s*public static final int ColorStateListItem_lStar=\([0-9]*\);\)|\1\n        public static final int ColorStateListItem_android_lStar=\2;|' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=lab.liquidchat.online
EOF

# Certificate of the backend stand-in (stubs/), for the host names in stubs/hosts; the test JVM
# trusts the same file.
[ -f "$t/stub.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=stub -ext SAN=dns:app.sample-host.example,dns:lab-notify.example,dns:auth.example,dns:relay.example \
    -storetype PKCS12 -keystore "$t/stub.p12" -storepass stubpass -keypass stubpass 2>/dev/null
