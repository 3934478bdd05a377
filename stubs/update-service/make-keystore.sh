#!/bin/sh
# Stand-in for the update service's localhost key store: makes DIR/localhost.jks (PKCS#12, a
# self-signed key for CN=localhost.vendor.example) and DIR/localhost.pass (its password), and
# DIR/localhost.crt (the certificate, for a browser's trusted list).
# Usage: make-keystore.sh [DIR]   (default: the www folder beside this script)
# Serve the folder as the update service (setting update_service_url=http://127.0.0.1:8480/):
#   python3 -m http.server --bind 127.0.0.1 8480 --directory stubs/update-service/www
set -e
dir=${1:-$(dirname "$0")/www}
mkdir -p "$dir"
rm -f "$dir/localhost.jks"
pass=$(openssl rand -hex 16)
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 825 -storetype PKCS12 \
    -dname "CN=localhost.vendor.example" -ext "SAN=dns:localhost.vendor.example,dns:localhost,ip:127.0.0.1" \
    -keystore "$dir/localhost.jks" -storepass "$pass" -keypass "$pass" 2>/dev/null
printf '%s\n' "$pass" > "$dir/localhost.pass"
keytool -exportcert -rfc -alias localhost -keystore "$dir/localhost.jks" -storepass "$pass" \
    -file "$dir/localhost.crt" 2>/dev/null
echo "$dir/localhost.jks"
