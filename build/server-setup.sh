#!/usr/bin/env bash
# Build step for the stand-in web service (stubs/server): writes TARGET_DIR/hosts, naming every
# host the code uses in URLs on 127.0.0.1, and, when missing or when the host list changed, a
# certificate for those names (TARGET_DIR/stubserver.p12) and a trust store holding it
# (TARGET_DIR/truststore.p12). Password of both: changeit.
set -euo pipefail
T="${1:?usage: server-setup.sh TARGET_DIR}"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
PW=changeit
mkdir -p "$T"

hosts=$( { grep -rhoE 'https?://[A-Za-z0-9.-]+' "$ROOT/src/main/java" "$ROOT/stubs" 2>/dev/null || true; } \
  | sed -E 's#^https?://##' | tr 'A-Z' 'a-z' | { grep -vx 'localhost' || true; } | sort -u | tr '\n' ' ')
line="127.0.0.1 localhost ${hosts% }"

if [ ! -f "$T/hosts" ] || [ "$(cat "$T/hosts")" != "$line" ] || [ ! -f "$T/stubserver.p12" ] || [ ! -f "$T/truststore.p12" ]; then
  echo "$line" > "$T/hosts"
  san=""
  for h in $hosts; do san="${san}dns:$h,"; done
  rm -f "$T/stubserver.p12" "$T/truststore.p12" "$T/stubserver.crt"
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$T/stubserver.p12" -storepass "$PW" -keypass "$PW" -dname "CN=localhost" \
    -ext "SAN=${san}dns:localhost,ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -alias stubserver -keystore "$T/stubserver.p12" -storepass "$PW" -rfc -file "$T/stubserver.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stubserver -file "$T/stubserver.crt" -storetype PKCS12 \
    -keystore "$T/truststore.p12" -storepass "$PW" >/dev/null 2>&1
fi
