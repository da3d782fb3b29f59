#!/bin/bash
# Stand-in for the web browser at IE_path (a host program, not rebuilt). ocrgui hands it the OCR
# text's address www.ocrfiles.example/<file>; it appends the address and the text of
# /home/ocrusers/www/<file> to target/browser.log beside this folder.
log="$(dirname "$0")/../target/browser.log"
mkdir -p "$(dirname "$log")"
{ echo "$1"; cat "/home/ocrusers/www/${1#www.ocrfiles.example/}"; } >> "$log"
