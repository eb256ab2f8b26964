#!/usr/bin/env bash
# The start: launches MainActivity in its host (Robolectric) and prints what came up.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false | grep -v '^\[Robolectric\]'
