#!/bin/sh
# Stand-in for the platform's delMMSByDate.sh: removes the regular files under the given folder
# last modified more than 7 days ago, and exits non-zero when the folder is missing.
[ -d "$1" ] || { echo "delMMSByDate.sh: no folder $1" >&2; exit 1; }
exec find "$1" -type f -mmin +10080 -delete
