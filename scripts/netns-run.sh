#!/bin/bash
# Runs a command inside a network namespace of its own, so the app's LAN discovery (UDP multicast and
# broadcast) never reaches this machine's network: only loopback, up, with multicast on and the
# multicast range routed to it. Inside, transfer.example resolves to 127.0.0.1 (the identity server
# stand-in), through the hosts file that `ip netns exec` mounts over /etc/hosts.
# Usage: scripts/netns-run.sh COMMAND [ARGS...]   (as root; NETNS=<name> to pick another namespace)
set -euo pipefail
ns="${NETNS:-fling}"
if [ ! -e "/var/run/netns/$ns" ]; then
  ip netns add "$ns"
fi
ip -n "$ns" link set lo up
ip -n "$ns" link set lo multicast on
ip -n "$ns" route replace 224.0.0.0/4 dev lo
mkdir -p "/etc/netns/$ns"
printf '127.0.0.1\tlocalhost transfer.example\n::1\tlocalhost ip6-localhost ip6-loopback\n' > "/etc/netns/$ns/hosts"
exec ip netns exec "$ns" "$@"
