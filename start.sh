#!/usr/bin/env bash
# Starts the API stand-in from stubs/ and runs the app from its launcher under Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
python3 stubs/server.py --port "$PORT" "$@" &
STUB=$!
trap 'kill $STUB' EXIT
sleep 1
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dappstore.api.base="http://127.0.0.1:$PORT/api/"
