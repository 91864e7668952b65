#!/usr/bin/env bash
# Prepares this host for sysmonitor; run as root. Installs the Debian packages whose programs
# the monitors run: ping (NetMonitor), sudo (OpenFilesInfo), ps and free (ThreadInfo,
# InotifyInfo, MemInfo) and inotifywait (InotifyMonitor). Then lays out the /opt/proxy
# installation that InotifyMonitor and FileMonitor expect, for the instance sysmon1 of the
# README's start command.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y iputils-ping sudo procps inotify-tools

cd "$(dirname "$0")/.."
root=/opt/proxy
instance=sysmon1
mkdir -p "$root/inotify/bin" "$root/var/tmp" "$root/var/log/$instance" "$root/scripts/util"
rm -f "$root/inotify/bin/inotifywait"
cp stubs/inotify/bin/inotifywait "$root/inotify/bin/"
cp stubs/scripts/util/delMMSByDate.sh "$root/scripts/util/"
# the watched folders and the storage folders, as the configuration names them
for folder in $(sed -n 's/^inotify\.monitor\.path=//p' conf/sysmonitor.conf | tr , ' '); do
  mkdir -p "$folder"
done
for folder in $(sed -n 's/^storage-subdir-[a-z]*=//p' src/main/resources/config/implementations.properties); do
  mkdir -p "$root/$folder"
done
# the FastCache key that gives InotifyMonitor its instance
echo "$(uname -n)/System Monitor/$instance" > "$root/var/fastcache"
