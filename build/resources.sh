#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven resolved, puts their
# classes on the class path, and links src/main/res with Debian's aapt (v1) against the API 29
# framework into R.java and the resource apk that Robolectric reads (see ../shared/BUILD.md).
set -euo pipefail
t=target out=target/aar gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()

unpack() { # unpack AAR $1 and copy its classes into $2
    local d="$out/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    echo "$d"
}

for aar in $(tr ':' '\n' < "$t/aars-main.txt"); do
    d=$(unpack "$aar" "$t/classes")
    [ -d "$d/res" ] || continue
    # aapt v1 does not read some things aapt2 wrote into the AARs: fix them in this copy only.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# AARs that only the tests need (androidx.test:monitor from Robolectric)
for aar in $(tr ':' '\n' < "$t/aars-test.txt"); do
    grep -q "$aar" "$t/aars-main.txt" || unpack "$aar" "$t/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dorvirex.kshlibinfatica
PROPS
