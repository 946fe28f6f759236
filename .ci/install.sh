#!/bin/sh
# Installs Debian's aapt (v1) and framework-res.apk (API 29) when missing; called by .ci/run.
set -e
export DEBIAN_FRONTEND=noninteractive
command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ] || {
  apt-get update
  apt-get install -y --no-install-recommends aapt android-framework-res
}
