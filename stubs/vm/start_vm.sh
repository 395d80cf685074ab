#!/usr/bin/env bash
# Stand-in for the Variant Manager's start script (DALREDEX_VM_START_SCRIPT, see README): the
# Variant Manager is another program. This records the arguments it was started with, one a
# line, in $TEMP/vm_start_args.txt and prints them; the password comes in the environment
# (DALREDEX_VM_TCPWD), and only whether it came is recorded.
out="${TEMP:-/tmp}/vm_start_args.txt"
{ printf '%s\n' "$@"; [ -n "${DALREDEX_VM_TCPWD:-}" ] && echo "DALREDEX_VM_TCPWD=set"; } > "$out"
cat "$out"
