#!/usr/bin/env bash
# The start: runs the console stand-in in a network namespace of its own, joined to this machine
# by a veth pair on 10.44.0.0/30 (this machine 10.44.0.1, the stand-in 10.44.0.2), then runs the
# app under Robolectric (AppStart), whose simulated Wi-Fi is that subnet, and writes each screen
# to target/screens. Needs root and iproute2. Usage: bash stubs/start.sh [--firmware 1.0.0.6]
set -euo pipefail
cd "$(dirname "$0")/.."
NS=console-standin

stop() {
    [ -f target/console.pid ] && kill "$(cat target/console.pid)" 2>/dev/null || true
    rm -f target/console.pid
    ip link del atc0 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
}
trap stop EXIT

mvn -B -q test-compile
stop
ip netns add "$NS"
ip link add atc0 type veth peer name atc1
ip link set atc1 netns "$NS"
ip addr add 10.44.0.1/30 dev atc0
ip link set atc0 up
ip netns exec "$NS" ip addr add 10.44.0.2/30 dev atc1
ip netns exec "$NS" ip link set atc1 up
ip netns exec "$NS" ip link set lo up

ip netns exec "$NS" java -cp target/test-classes standin.ConsoleServer --ip 10.44.0.2 "$@" \
    > target/console.log 2>&1 &
echo $! > target/console.pid
sleep 1

mvn -B test -Dtest=AppStart
