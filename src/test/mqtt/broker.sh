#!/bin/sh
# Starts the local MQTT broker in the foreground: bash broker.sh DIR
# Makes in DIR a server certificate for the names in the hosts file beside this one and 127.0.0.1,
# signed by the test CA the app ships (src/main/res/raw/ca.pem; its key, ca.key, is test material
# and the CA only covers *.example, localhost and 127.0.0.1), a PKCS12 trust store holding that CA
# (password changeit) for JVMs whose MQTT client uses the default trust, and mosquitto.conf; then
# runs mosquitto (so the caller's $! is mosquitto's pid).
set -e
here=$(cd "$(dirname "$0")" && pwd)
ca=$here/../../main/res/raw/ca.pem
mkdir -p "$1"
dir=$(cd "$1" && pwd)
names=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "DNS:%s,", $i }' "$here/hosts")
openssl ecparam -name prime256v1 -genkey -noout -out "$dir/server.key"
openssl req -new -key "$dir/server.key" -subj /CN=localhost -out "$dir/server.csr"
printf 'subjectAltName=%sIP:127.0.0.1\nextendedKeyUsage=serverAuth\n' "$names" > "$dir/server.ext"
openssl x509 -req -in "$dir/server.csr" -CA "$ca" -CAkey "$here/ca.key" -CAcreateserial \
  -CAserial "$dir/ca.srl" -days 30 -sha256 -extfile "$dir/server.ext" -out "$dir/server.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
"${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -importcert -noprompt -alias ca -file "$ca" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
sed "s|@DIR@|$dir|g; s|@CA@|$ca|g" "$here/mosquitto.conf" > "$dir/mosquitto.conf"
exec mosquitto -c "$dir/mosquitto.conf"
