#!/bin/bash
# The script of the seeded menu "Say hello" (ActionMenu script_hello): the menu's data arrives as
# JSON on standard input, the answer is the JSON printed on standard output.
input=$(cat)
id=$(printf '%s' "$input" | sed -n 's/.*"requestId":"\{0,1\}\([0-9]*\).*/\1/p')
printf '{"result":"success","message":"Hello from the script, request %s"}\n' "$id"
