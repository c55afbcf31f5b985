#!/usr/bin/env bash
# Starts and stops the local stand-ins the app talks to: the mosquitto MQTT broker (stubs/mosquitto.conf,
# 127.0.0.1:1883) and the stand-in for the maker's server (stubs/server/server.py, https on 127.0.0.1:443).
# All it makes (certificate, trust store, logs, pid files, the server's files) lives in target/stub-server/.
#   bash stubs/services.sh start | stop | run <command...>
set -euo pipefail
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="$STUBS/../target/stub-server"

STARTED=()  # what this invocation started: "run" stops only that, not stand-ins another run is using

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start() {
    mkdir -p "$STATE"
    STATE="$(cd "$STATE" && pwd)"
    if [ ! -f "$STATE/truststore.p12" ] || ! openssl x509 -checkend 86400 -noout -in "$STATE/server.crt" >/dev/null 2>&1; then
        rm -f "$STATE/server.crt" "$STATE/server.key" "$STATE/truststore.p12"
        openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=www.mhome-server.example" \
            -addext "subjectAltName=DNS:www.mhome-server.example,DNS:shop.mhome-store.example" \
            -keyout "$STATE/server.key" -out "$STATE/server.crt" 2>/dev/null
        keytool -importcert -noprompt -alias mhome-stub -file "$STATE/server.crt" \
            -keystore "$STATE/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
    if ! listening 1883; then
        mosquitto -c "$STUBS/mosquitto.conf" >>"$STATE/mosquitto.log" 2>&1 &
        echo $! >"$STATE/mosquitto.pid"
        STARTED+=(mosquitto)
    fi
    if ! listening 443; then
        python3 "$STUBS/server/server.py" --cert "$STATE/server.crt" --key "$STATE/server.key" --state "$STATE" \
            >>"$STATE/server.out" 2>&1 &
        echo $! >"$STATE/server.pid"
        STARTED+=(server)
    fi
    for _ in $(seq 100); do
        if listening 1883 && listening 443; then echo "stand-ins up: mqtt 127.0.0.1:1883, https 127.0.0.1:443"; return 0; fi
        for name in "${STARTED[@]}"; do kill -0 "$(cat "$STATE/$name.pid")" 2>/dev/null || break 2; done
        sleep 0.2
    done
    echo "stand-ins did not come up (a process ended, or 20 s passed)" >&2
    tail -n 20 "$STATE/mosquitto.log" "$STATE/server.out" "$STATE/server.log" >&2 2>/dev/null || true
    stop "${STARTED[@]}"
    return 1
}

stop() {  # stop NAME...: the named stand-ins (server, mosquitto) that have a pid file
    for name in "$@"; do
        if [ -f "$STATE/$name.pid" ]; then
            pid="$(cat "$STATE/$name.pid")"
            kill "$pid" 2>/dev/null || true
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
            rm -f "$STATE/$name.pid"
        fi
    done
}

case "${1:-}" in
    start) start ;;
    stop) stop server mosquitto ;;
    run)
        shift
        trap 'stop "${STARTED[@]}"' EXIT
        trap 'exit 130' INT TERM
        start
        status=0
        "$@" || status=$?
        exit "$status" ;;
    *) echo "usage: bash $0 start | stop | run <command...>" >&2; exit 2 ;;
esac
