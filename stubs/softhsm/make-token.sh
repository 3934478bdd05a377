#!/bin/sh
# Stand-in for a smart card in a reader: makes a SoftHSM2 token (PKCS#11 module
# /usr/lib/softhsm/libsofthsm2.so) in a folder of its own, with user PIN 1234, SO PIN (the PUK)
# 12345678, an RSA key and a certificate issued by a test CA under CKA_ID 01.
# Usage: make-token.sh DIR [LABEL] [APPDIR]
#   DIR     token folder; run the program with SOFTHSM2_CONF=DIR/softhsm2.conf
#   LABEL   token label, also the holder's name (default card1); DAYS sets the validity (365)
#   APPDIR  the program's app folder (~/.clientcardmanager): the CA is added to its trusted.jks
set -e
dir=$(mkdir -p "$1/tokens" && cd "$1" && pwd)
label=${2:-card1}
days=${DAYS:-365}
conf() { [ -f "$1/softhsm2.conf" ] || printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$1" > "$1/softhsm2.conf"; }
# The token is made in a staging folder and moved in whole, as a card is inserted with its objects.
stage="$dir/staging.$$"
mkdir -p "$stage/tokens"
conf "$dir"
conf "$stage"
# A token of the same label is taken out first: the card is made anew.
SOFTHSM2_CONF="$dir/softhsm2.conf" softhsm2-util --delete-token --token "$label" >/dev/null 2>&1 || true
export SOFTHSM2_CONF="$stage/softhsm2.conf"
[ -f "$dir/ca.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/ca.key" -out "$dir/ca.pem" \
    -days 3650 -subj "/CN=Test Root CA/O=Test" 2>/dev/null
softhsm2-util --init-token --free --label "$label" --pin 1234 --so-pin 12345678 >/dev/null
openssl req -newkey rsa:2048 -nodes -keyout "$dir/$label.key" -out "$dir/$label.csr" \
    -subj "/serialNumber=2001234567890/CN=$label/O=Test Org" 2>/dev/null
openssl x509 -req -in "$dir/$label.csr" -CA "$dir/ca.pem" -CAkey "$dir/ca.key" -CAcreateserial \
    -days "$days" -outform DER -out "$dir/$label.der" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$dir/$label.key" -out "$dir/$label.p8"
softhsm2-util --import "$dir/$label.p8" --token "$label" --label "$label" --id 01 --pin 1234 >/dev/null
pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label "$label" --login --pin 1234 \
    --write-object "$dir/$label.der" --type cert --id 01 --label "$label" >/dev/null
mv "$stage"/tokens/* "$dir/tokens/"
rm -rf "$stage"
if [ -n "$3" ]; then
    mkdir -p "$3"
    keytool -importcert -noprompt -alias "ca-$(openssl x509 -in "$dir/ca.pem" -noout -fingerprint -sha1 | tr -d :)" -file "$dir/ca.pem" \
        -keystore "$3/trusted.jks" -storepass changeit >/dev/null 2>&1 || true
fi
echo "$dir/softhsm2.conf"
