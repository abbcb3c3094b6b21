#!/usr/bin/env bash
# Runs the command given with the stand-in server (stubs/StandInServer.java) on 127.0.0.1:443, and
# stops the server after. Makes the server's self-signed certificate and the trust store that the
# app's JVM is pointed at (see pom.xml) on first use.
set -e
cd "$(dirname "$0")/.."
dir=target/stubs
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  names=$(awk '{printf "dns:%s,", $2}' stubs/hosts)
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=${names%,}" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias stand-in -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stand-in.cer"
  keytool -importcert -noprompt -alias stand-in -file "$dir/stand-in.cer" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
java $STUB_OPTS stubs/StandInServer.java "$dir/keystore.p12" changeit > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q listening "$dir/server.log" && break; kill -0 $pid || { cat "$dir/server.log"; exit 1; }; sleep 0.2; done
"$@"
