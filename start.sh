#!/usr/bin/env bash
# Starts the app in Robolectric: the gateway stand-in on a loopback port first (stopped at the end),
# then MainActivity through StartApp, which prints the home screen and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
port=$((20000 + RANDOM % 20000))
mkdir -p target/cloud
java stubs/host/com/drabero/stubs/GatewayStub.java "$port" target/cloud &
gateway=$!
trap 'kill $gateway' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgateway.url="http://127.0.0.1:$port"
