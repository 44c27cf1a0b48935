#!/usr/bin/env bash
# Runs a command with the servers the app needs started on loopback, and stops them after:
# Prosody (the XMPP server, ws://127.0.0.1:15280/xmpp-websocket) with the accounts alice, bob,
# penny and rex (password: the name + "-pass"), and the account-status stand-in
# (http://127.0.0.1:15281). Installs Debian's aapt, android-framework-res and prosody when missing.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
if ! command -v aapt >/dev/null || ! command -v prosody >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res prosody
fi

dir=$base/target/prosody
rm -rf "$dir" && mkdir -p "$dir/data" "$dir/certs"
sed "s#@DIR@#$dir#g" "$base/scripts/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
for user in alice bob penny rex; do
  prosodyctl --config "$dir/prosody.cfg.lua" register "$user" chat-host.example "$user-pass"
done
prosody --config "$dir/prosody.cfg.lua" -F > "$dir/stdout.log" 2>&1 &
xmpp=$!
python3 "$base/stubs/account_status_server.py" 15281 > "$dir/status.log" 2>&1 &
status=$!
trap 'kill $xmpp $status 2>/dev/null; wait $xmpp $status 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/15280) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/15281) 2>/dev/null; then break; fi
  sleep 0.2
done
"$@"
