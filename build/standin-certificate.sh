#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate for the four .example hosts, and the trust
# store that points the app's TLS at it (surefire's argLine). Run by Maven; kept between builds.
set -euo pipefail
dir=target/standin
[ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=alerts.example -ext SAN=dns:alerts.example,dns:updates.example,dns:webupdates.example,dns:203-0-113-10.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias standin -file "$dir/server.crt" \
  -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit
