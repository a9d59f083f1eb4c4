#!/bin/sh
# Makes the zip apps that examples/shell.txt fetches, in examples/apps (git ignores them):
# NAME.apk is the app NAME, a zip with one stored classes.dex of random bytes, made with the JDK's jar.
cd "$(dirname "$0")/apps" || exit 1
tmp=$(mktemp -d)
for app in com.example.big:8400000 com.example.big2:8400000 com.example.notes:300000 com.example.chess:300000 \
        com.example.game:300000 com.tencent.mobileqq:300000 Contacts:300000; do
    head -c "${app#*:}" /dev/urandom > "$tmp/classes.dex"
    jar --create --no-manifest --no-compress --file "${app%%:*}.apk" -C "$tmp" classes.dex || exit 1
done
rm -r "$tmp"
