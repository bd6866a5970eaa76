#!/usr/bin/env bash
# Fetches the Cordova Android framework (npm cordova-android@$1) into target/cordova once.
set -euo pipefail
version="$1"
dest=target/cordova
[ -d "$dest/package/framework/src" ] && exit 0
mkdir -p "$dest"
(cd "$dest" && npm pack --silent "cordova-android@$version" >/dev/null && tar xzf "cordova-android-$version.tgz")
