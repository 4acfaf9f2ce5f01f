#!/usr/bin/env bash
# Stand-in for the district's server (tests and the start command only): makes, when missing,
#   target/standin/hosts          maps the stand-in's host names to 127.0.0.1 (-Djdk.net.hosts.file)
#   target/standin/standin.p12    its self-signed key and certificate (password changeit)
#   target/standin/truststore.p12 a trust store holding only that certificate (password changeit)
#   target/standin/standin.crt    the certificate (PEM), e.g. for curl --cacert
set -euo pipefail
cd "$(dirname "$0")/../.."
dir=target/standin
names="alpha.qa.example bravo.qa.example schools-api.example accounts.google.com"
mkdir -p "$dir"

if [ ! -f "$dir/hosts" ]; then
  for name in $names; do echo "127.0.0.1 $name"; done > "$dir/hosts"
fi

if [ ! -f "$dir/standin.p12" ] || [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/standin.p12" "$dir/truststore.p12" "$dir/standin.crt"
  san=$(for name in $names; do printf 'dns:%s,' "$name"; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=alpha.qa.example, O=Server stand-in" -ext "SAN=${san%,}" \
    -storetype PKCS12 -keystore "$dir/standin.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias standin -keystore "$dir/standin.p12" -storepass changeit -file "$dir/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
fi
