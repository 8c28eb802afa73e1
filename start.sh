#!/usr/bin/env bash
# Starts the app the way it runs here: the WebSocket stand-in (stubs/server), then DesignActivity under
# Robolectric. Usage: ./start.sh TOKEN [SECONDS] [LAT,LNG]. SECONDS 0 (the default) runs until stopped.
# Each line typed on standard input, "<channel> <JSON notification>", is pushed by the server.
set -eu
cd "$(dirname "$0")"
[ -d stubs/server/node_modules ] || npm --prefix stubs/server install --silent
node stubs/server/server.js <&0 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=AppRun -Dtoken="${1?usage: ./start.sh TOKEN [SECONDS] [LAT,LNG]}" -Dseconds="${2:-0}" ${3:+-Dgps="$3"}
