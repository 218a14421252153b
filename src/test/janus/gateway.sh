#!/bin/sh
# Starts Debian's janus in the foreground with the configuration beside this file: bash gateway.sh DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
sed "s|@DIR@|$dir|g" "$here/janus.jcfg" > "$dir/janus.jcfg"
cp "$here/janus.transport.websockets.jcfg" "$here/janus.plugin.videoroom.jcfg" "$dir/"
exec janus -C "$dir/janus.jcfg" -F "$dir"
