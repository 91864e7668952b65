#!/usr/bin/env bash
# Prepares this host for sysmonitor; run as root. Installs the Debian packages whose programs
# the monitors run: ping (NetMonitor), sudo (OpenFilesInfo), ps (ThreadInfo, InotifyInfo).
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y iputils-ping sudo procps
