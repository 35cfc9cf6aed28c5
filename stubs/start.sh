#!/usr/bin/env bash
# The start: runs the console stand-in in a network namespace of its own, joined to this machine
# by a veth pair on 10.44.0.0/30 (this machine 10.44.0.1, the stand-in 10.44.0.2), then runs the
# app under Robolectric (AppStart), whose simulated Wi-Fi is that subnet, and writes each screen
# to target/screens. The cloud stand-in runs beside it on this machine's loopback (password 1234);
# with --cloud the app logs in through it instead of searching the Wi-Fi.
# Needs root and iproute2. Usage: bash stubs/start.sh [--firmware 1.0.0.6] [--cloud]
set -euo pipefail
cd "$(dirname "$0")/.."
NS=console-standin

LOGIN=wifi
ARGS=()
for a in "$@"; do
    if [ "$a" = --cloud ]; then LOGIN=cloud; else ARGS+=("$a"); fi
done

stop() {
    for p in console cloud; do
        [ -f target/$p.pid ] && kill "$(cat target/$p.pid)" 2>/dev/null || true
        rm -f target/$p.pid
    done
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

ip netns exec "$NS" java -cp target/test-classes standin.ConsoleServer --ip 10.44.0.2 ${ARGS[@]+"${ARGS[@]}"} \
    > target/console.log 2>&1 &
echo $! > target/console.pid
java -cp target/test-classes standin.CloudServer --password 1234 ${ARGS[@]+"${ARGS[@]}"} > target/cloud.log 2>&1 &
echo $! > target/cloud.pid
sleep 1

mvn -B test -Dtest=AppStart -Dstart.login=$LOGIN
