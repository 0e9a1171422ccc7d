#!/usr/bin/env bash
# Starts the app under Robolectric (src/test/java/com/callemex/AppStart.kt) with its env config
# server stand-in (stubs/envconfig, served by python3 -m http.server) and Debian's mosquitto, each on
# a free loopback port. It prints the screens it reaches and the events JS receives, then ends.
set -euo pipefail
cd "$(dirname "$0")/.."
port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
work=$(mktemp -d)
mqtt=$(port) config=$(port)
printf 'listener %s 127.0.0.1\nallow_anonymous true\n' "$mqtt" > "$work/mosquitto.conf"
cp -r stubs/envconfig "$work/www"
sed -i "s|tcp://127.0.0.1:[0-9]*|tcp://127.0.0.1:$mqtt|" "$work/www/api/app/config"
/usr/sbin/mosquitto -c "$work/mosquitto.conf" > "$work/mosquitto.log" 2>&1 &
broker=$!
python3 -m http.server "$config" --bind 127.0.0.1 --directory "$work/www" > "$work/http.log" 2>&1 &
server=$!
trap 'kill $broker $server 2>/dev/null; rm -rf "$work"' EXIT
sleep 1
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.configUrl="http://127.0.0.1:$config" -Dstart.mqttPort="$mqtt" 2>&1 \
  | grep -E '^(screen|JS|start):|BUILD|ERROR'
