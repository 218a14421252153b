#!/bin/sh
# Makes DIR/gateway.p12 (password changeit) for the gateway stand-in: bash certificate.sh DIR
# A key and a certificate for 127.0.0.1 and this machine's other addresses (a broadcast answered over the
# network comes from one of them), signed by the test CA that the app trusts for its OpenHAB
# gateway (src/main/res/raw/ca_openhab.pem, the same CA as ca.pem; its key is src/test/mqtt/ca.key).
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
san=IP:127.0.0.1
for ip in $(hostname -I 2>/dev/null); do san="$san,IP:$ip"; done
openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -keyout "$dir/gateway.key" \
  -subj /CN=localhost -addext subjectAltName=$san -addext extendedKeyUsage=serverAuth -addext basicConstraints=critical,CA:FALSE \
  -CA "$here/../../main/res/raw/ca_openhab.pem" -CAkey "$here/../mqtt/ca.key" -days 30 -out "$dir/gateway.pem" 2>/dev/null
openssl pkcs12 -export -in "$dir/gateway.pem" -inkey "$dir/gateway.key" -out "$dir/gateway.p12" -passout pass:changeit
