#!/bin/sh
# Stand-in fixtures, made at build time: the stand-in servers' self-signed key (also the tests' trust
# store) and the APK that the ad server stand-in serves.
# args: <build dir> <framework-res.apk> <APK manifest>
set -e
out="$1/net"; mkdir -p "$out" "$1/aapt"
rm -f "$out/test-ks.p12"
keytool -genkeypair -noprompt -alias ads -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=ads.example -ext SAN=dns:ads.example,dns:cdkey.vendor.example -storetype PKCS12 -keystore "$out/test-ks.p12" \
  -storepass changeit -keypass changeit
aapt package -f -M "$3" -I "$2" -F "$1/aapt/target.apk"
