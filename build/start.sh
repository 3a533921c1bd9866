#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, with the stand-in server: App is created from the
# manifest, the launcher activity is launched and each screen it opens is printed.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
