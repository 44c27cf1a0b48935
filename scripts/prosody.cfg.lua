-- Prosody for the app's tests and start, on loopback only. scripts/servers.sh fills in @DIR@.
run_as_root = true
daemonize = false
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
s2s_ports = { }
http_interfaces = { "127.0.0.1" }
http_ports = { 15280 }
https_ports = { }

modules_enabled = { "c2s"; "roster"; "saslauth"; "disco"; "ping"; "posix"; "http"; "websocket" }
modules_disabled = { "s2s" }

authentication = "internal_hashed"
consider_websocket_secure = true
allow_unencrypted_plain_auth = true
c2s_require_encryption = false

VirtualHost "chat-host.example"

Component "conference.chat-host.example" "muc"
