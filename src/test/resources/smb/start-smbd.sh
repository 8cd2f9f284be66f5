#!/bin/bash
# Starts or stops Debian's smbd for the LAN tests and the start:
#   bash start-smbd.sh start DIR   lays out DIR/share, writes DIR/smb.conf, starts smbd, waits
#   bash start-smbd.sh stop DIR    stops the smbd started for DIR
# The port is SMB_PORT (default 4445); the guest share is //127.0.0.1/music holding
# Album/album.wav, Album/album.cue and Album/cover.png.
set -euo pipefail
cmd=${1:?start|stop}
run=$(mkdir -p "${2:?run folder}" && cd "$2" && pwd)
port=${SMB_PORT:-4445}
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../../../.." && pwd)

case "$cmd" in
start)
    mkdir -p "$run"/{lock,state,cache,pid,private,ncalrpc,usershares,log} "$run/share/Album"
    album="$run/share/Album"
    # 7 s of 16-bit stereo 44.1 kHz PCM: a little over 1 MiB, so reads cross SmbRandomFile's
    # 1 MiB block boundary.
    python3 - "$album/album.wav" <<'PY'
import math, struct, sys, wave
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(2); w.setsampwidth(2); w.setframerate(44100)
    w.writeframes(b"".join(struct.pack("<hh", s, s) for s in
        (int(8000 * math.sin(2 * math.pi * 440 * i / 44100)) for i in range(7 * 44100))))
PY
    cat > "$album/album.cue" <<'CUE'
PERFORMER "Galnorix"
TITLE "Test Album"
FILE "album.wav" WAVE
  TRACK 01 AUDIO
    TITLE "First"
    INDEX 01 00:00:00
  TRACK 02 AUDIO
    TITLE "Second"
    INDEX 01 00:04:00
CUE
    cp "$root/src/main/res/drawable/ic_disc.png" "$album/cover.png"
    # smbd serves the share as the guest account (nobody), which must be able to read it.
    chmod 755 "$run"
    chmod -R a+rX "$run/share"
    sed -e "s|@RUN@|$run|g" -e "s|@PORT@|$port|g" "$here/smb.conf" > "$run/smb.conf"
    # smbd leads its own process group (no --no-process-group): on exit it signals that group,
    # which must not be the caller's.
    smbd --foreground --configfile="$run/smb.conf" \
        --debug-stdout -d 1 > "$run/log/smbd.out" 2>&1 < /dev/null &
    echo $! > "$run/smbd.pid"
    for _ in $(seq 100); do
        if smbclient -N -p "$port" -L //127.0.0.1 --configfile="$run/smb.conf" > /dev/null 2>&1; then
            echo "smbd on 127.0.0.1:$port, share //127.0.0.1/music"
            exit 0
        fi
        kill -0 "$(cat "$run/smbd.pid")" 2> /dev/null || break
        sleep 0.2
    done
    echo "smbd did not start; see $run/log" >&2
    cat "$run/log/smbd.out" >&2
    exit 1
    ;;
stop)
    # smbd starts samba-dcerpcd on demand (share listing); it outlives smbd, so it goes too.
    for file in "$run/smbd.pid" "$run/pid/samba-dcerpcd.pid"; do
        [ -f "$file" ] || continue
        pid=$(cat "$file")
        kill "$pid" 2> /dev/null || true
        for _ in $(seq 50); do kill -0 "$pid" 2> /dev/null || break; sleep 0.1; done
        rm -f "$file"
    done
    ;;
*)
    echo "usage: $0 start|stop DIR" >&2
    exit 2
    ;;
esac
