# Stand-in for the app's default server script yt_proxy.py, which would reach YouTube.
# A small HTTP server on 127.0.0.1:$YT_PROXY_PORT that answers what the app asks of it, without
# any network: each video's audio is a short tone made from its id.
#   /health                                    200 "ok"
#   /generate?target=&filename=&mode=[&group=] writes an M3U into $YT_PROXY_TARGET_DIR, one entry
#                                              per YouTube link in target
#   /stream?url=<link>                         302 to /media/<video id>
#   /media/<video id>                          the audio, with Content-Length and byte ranges
#   /download_audio?url=&filename=             writes the audio into $YT_PROXY_AUDIO_DIR and
#                                              answers {"path": ..., "message": ...}
import json
import math
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

PORT = int(os.environ.get("YT_PROXY_PORT", "8080"))
TARGET_DIR = os.environ.get("YT_PROXY_TARGET_DIR", "youtube2m3u")
AUDIO_DIR = os.environ.get("YT_PROXY_AUDIO_DIR", "audio_tmp")
MODES = ("audio", "video")
RATE = 8000


def video_id(link):
    """The video id of a YouTube link, or None when it is not one."""
    u = urlparse(link)
    host = (u.hostname or "").lower()
    if host in ("youtu.be",) or host.endswith(".youtu.be"):
        vid = u.path.strip("/").split("/")[0]
    elif host == "youtube.com" or host.endswith(".youtube.com"):
        vid = parse_qs(u.query).get("v", [""])[0]
        if not vid and u.path.startswith(("/shorts/", "/embed/", "/live/")):
            vid = u.path.split("/")[2]
    else:
        return None
    return vid if re.fullmatch(r"[A-Za-z0-9_-]+", vid or "") else None


def audio_for(vid):
    """Two seconds of 8-bit mono WAV whose pitch follows the id."""
    freq = 220 + sum(vid.encode()) % 660
    n = RATE * 2
    pcm = bytes(int(128 + 100 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(n))
    header = b"RIFF" + (36 + n).to_bytes(4, "little") + b"WAVEfmt " + (16).to_bytes(4, "little")
    header += (1).to_bytes(2, "little") + (1).to_bytes(2, "little") + RATE.to_bytes(4, "little")
    header += RATE.to_bytes(4, "little") + (1).to_bytes(2, "little") + (8).to_bytes(2, "little")
    return header + b"data" + n.to_bytes(4, "little") + pcm


def safe_name(name, fallback):
    name = re.sub(r'[\\/:*?"<>|]', "_", (name or "").strip())
    return name or fallback


class Handler(BaseHTTPRequestHandler):
    def send_text(self, code, text, ctype="text/plain; charset=utf-8"):
        body = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if u.path == "/health":
            self.send_text(200, "ok")
        elif u.path == "/generate":
            self.generate(q)
        elif u.path == "/stream":
            vid = video_id(q.get("url", ""))
            if vid is None:
                return self.send_text(400, "not a YouTube link")
            self.send_response(302)
            self.send_header("Location", "http://127.0.0.1:%d/media/%s" % (PORT, vid))
            self.send_header("Content-Length", "0")
            self.end_headers()
        elif u.path.startswith("/media/"):
            self.media(u.path[len("/media/"):])
        elif u.path == "/download_audio":
            self.download(q)
        else:
            self.send_text(404, "unknown path")

    def generate(self, q):
        links = re.findall(r"https?://[^\s,]+", q.get("target", ""))
        ids = [(link, video_id(link)) for link in links]
        ids = [(link, vid) for link, vid in ids if vid]
        if q.get("mode") not in MODES:
            return self.send_text(400, "mode must be one of " + ", ".join(MODES))
        if not ids:
            return self.send_text(400, "no YouTube link in target")
        name = safe_name(q.get("filename"), "playlist")
        if not name.lower().endswith((".m3u", ".m3u8")):
            name += ".m3u"
        group = q.get("group", "")
        lines = ["#EXTM3U"]
        for link, vid in ids:
            attrs = ' group-title="%s"' % group.replace('"', "'") if group else ""
            lines.append("#EXTINF:-1%s,YouTube %s" % (attrs, vid))
            lines.append("http://127.0.0.1:%d/stream?url=%s" % (PORT, quote(link, safe="")))
        os.makedirs(TARGET_DIR, exist_ok=True)
        with open(os.path.join(TARGET_DIR, name), "w", encoding="utf-8") as f:
            f.write("\n".join(lines) + "\n")
        self.send_text(200, "%s: %d" % (name, len(ids)))

    def media(self, vid):
        if not re.fullmatch(r"[A-Za-z0-9_-]+", vid):
            return self.send_text(404, "unknown video")
        data = audio_for(vid)
        total = len(data)
        start, end = 0, total - 1
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start = int(m.group(1))
                end = min(int(m.group(2)), total - 1) if m.group(2) else total - 1
            else:
                start = max(0, total - int(m.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % total)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, total))
        else:
            self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        self.wfile.write(data[start:end + 1])

    def download(self, q):
        vid = video_id(q.get("url", ""))
        if vid is None:
            return self.send_text(400, json.dumps({"message": "not a YouTube link"}),
                                  "application/json")
        os.makedirs(AUDIO_DIR, exist_ok=True)
        path = os.path.join(AUDIO_DIR, safe_name(q.get("filename"), vid) + ".wav")
        with open(path, "wb") as f:
            f.write(audio_for(vid))
        self.send_text(200, json.dumps({"path": os.path.abspath(path), "message": "saved " + vid}),
                       "application/json")


class Server(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    server = Server(("127.0.0.1", PORT), Handler)
    print("yt_proxy stand-in serving on http://127.0.0.1:%d" % PORT)
    sys.stdout.flush()
    server.serve_forever()
