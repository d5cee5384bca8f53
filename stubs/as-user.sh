#!/usr/bin/env bash
# Runs a command of this checkout under an X display (xvfb-run -a): the crawlers open a visible
# Chromium window. Chromium will not start as root without --no-sandbox, which the crawlers do not
# pass, so when started as root this installs chromium, chromium-driver and xvfb where they are
# missing, creates the unprivileged user "crawler" and runs the command as that user in a copy of
# the checkout in its home; DATA, if set, is handed to that user.
# Usage: bash stubs/as-user.sh COMMAND...
set -e
cd "$(dirname "$0")/.."
if [ "$(id -u)" != 0 ]; then
    exec xvfb-run -a "$@"
fi
if ! command -v chromedriver > /dev/null || ! command -v xvfb-run > /dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq chromium chromium-driver xvfb > /dev/null
fi
id crawler > /dev/null 2>&1 || useradd -m crawler
copy=/home/crawler/$(basename "$PWD")
rm -rf "$copy"
mkdir -p "$copy"
tar --exclude=./target --exclude=./data -cf - . | tar -xf - -C "$copy"
chown -R crawler "$copy"
[ -z "$DATA" ] || chown -R crawler "$DATA"
exec su crawler -c "cd '$copy' && xvfb-run -a $(printf '%q ' "$@")"
