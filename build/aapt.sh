#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths and runs
# Debian's aapt over the app's and the libraries' resources: the R classes and the resource package
# (with the assets) that Robolectric loads.
set -euo pipefail
aar=target/aar
mkdir -p target/classes target/test-classes target/generated-sources/aapt
res=() pkgs=()
for f in "$aar"/*.aar; do
    d="${f%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    case "$(basename "$d")" in
        monitor|espresso-idling-resource) out=target/test-classes ;;
        *) out=target/classes ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        # aapt takes no format on an attribute of the android: namespace
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"\/>/<attr name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets -J target/generated-sources/aapt \
    --extra-packages "$extra" -F target/resources.ap_
