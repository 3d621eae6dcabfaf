#!/bin/bash
# Makes the certificate of the identity server stand-in (stubs/identity/IdentityServer.java) for transfer.example:
#   <outdir>/server.p12      its key pair (server key store)
#   <outdir>/truststore.p12  its certificate alone (client trust store: -Djavax.net.ssl.trustStore)
# Both PKCS12 with the password "changeit". Usage: scripts/make-identity-cert.sh [outdir]   (default target/identity)
set -e
out="${1:-target/identity}"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
"$keytool" -genkeypair -alias transfer -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -storepass changeit -dname CN=transfer.example -ext SAN=dns:transfer.example -keystore "$out/server.p12"
"$keytool" -exportcert -alias transfer -storetype PKCS12 -storepass changeit -keystore "$out/server.p12" \
    -file "$out/server.crt"
"$keytool" -importcert -noprompt -alias transfer -storetype PKCS12 -storepass changeit \
    -keystore "$out/truststore.p12" -file "$out/server.crt"
rm -f "$out/server.crt"
