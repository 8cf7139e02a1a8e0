#!/usr/bin/env python3
# Stand-in for the IPTV provider (an Xtream Codes panel). It answers player_api.php, get.php,
# xmltv.php and the live, film, series and timeshift stream paths from the catalogue.json, media
# and images of the data folder it is given. Live streams loop their file without end; every
# stream is sent at RATE bytes a second. The guide is built around the current time from each
# channel's list of programmes, repeated from midnight UTC some days back.
# Usage: python3 server.py PORT DATA_DIR   (listens on 127.0.0.1 only)
import base64, json, os, re, sys, time, urllib.parse
from datetime import datetime, timezone
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from xml.sax.saxutils import escape, quoteattr

PORT, DATA = int(sys.argv[1]), sys.argv[2]
with open(os.path.join(DATA, "catalogue.json"), encoding="utf-8") as source:
    CATALOGUE = json.load(source)
RATE = 65536
HIDDEN = ("file", "programmes", "info", "seasons")


def clock(stamp):
    return datetime.fromtimestamp(stamp, timezone.utc).strftime("%Y-%m-%d %H:%M:%S")


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def listing(rows):
    return [{k: v for k, v in row.items() if k not in HIDDEN} for row in rows]


def channel(stream_id):
    return next((c for c in CATALOGUE["live"] if str(c["stream_id"]) == str(stream_id)), None)


def guide(live, now):
    """Programmes of a channel as (start, stop, title, description), from the oldest archive day to tomorrow."""
    start = (int(now) // 86400 - max(1, live.get("tv_archive_duration", 0))) * 86400
    out, index = [], 0
    while start < now + 86400 and live.get("programmes"):
        title, description, minutes = live["programmes"][index % len(live["programmes"])]
        out.append((start, start + minutes * 60, title, description))
        start += minutes * 60; index += 1
    return out


def epg_rows(live, now, limit=None):
    rows = []
    for number, (start, stop, title, description) in enumerate(guide(live, now)):
        if limit is not None and stop <= now:
            continue
        rows.append({"id": str(number), "epg_id": str(live["stream_id"]), "channel_id": str(live["stream_id"]),
                     "title": b64(title), "description": b64(description), "lang": "fr",
                     "start": clock(start), "end": clock(stop), "start_timestamp": str(start), "stop_timestamp": str(stop),
                     "now_playing": int(start <= now < stop),
                     "has_archive": int(bool(live.get("tv_archive")) and stop <= now)})
    return rows if limit is None else rows[:limit]


def episodes():
    for show in CATALOGUE["series"]:
        for season, items in show["seasons"].items():
            for episode in items:
                yield show, season, episode


class Provider(BaseHTTPRequestHandler):
    def do_GET(self):
        address = urllib.parse.urlsplit(self.path)
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(address.query).items()}
        base = "http://" + self.headers.get("Host", "127.0.0.1:%d" % PORT)
        allowed = query.get("username") == CATALOGUE["user"] and query.get("password") == CATALOGUE["password"]
        if address.path == "/player_api.php":
            self.json(self.api(query, base) if allowed else {"user_info": {"auth": 0}}, base)
        elif address.path == "/get.php":
            self.m3u(base) if allowed else self.send_error(403)
        elif address.path == "/xmltv.php":
            self.xmltv() if allowed else self.send_error(403)
        elif address.path.startswith("/images/"):
            self.file(os.path.basename(address.path), folder="images")
        else:
            self.stream([urllib.parse.unquote(part) for part in address.path.split("/")[1:]])

    def api(self, query, base):
        action, now = query.get("action", ""), int(time.time())
        if not action:
            return {"user_info": {"username": CATALOGUE["user"], "password": CATALOGUE["password"], "auth": 1,
                                  "status": "Active", "exp_date": str(now + 365 * 86400), "max_connections": "1"},
                    "server_info": {"url": "127.0.0.1", "port": str(PORT), "timezone": "UTC",
                                    "timestamp_now": now, "time_now": clock(now)}}
        kind = re.fullmatch(r"get_(live|vod|series)_categories", action)
        if kind:
            return CATALOGUE[kind.group(1) + "_categories"]
        if action in ("get_live_streams", "get_vod_streams", "get_series"):
            rows = CATALOGUE["series" if action == "get_series" else action[4:-8]]
            category = query.get("category_id")
            return listing([r for r in rows if category is None or str(r["category_id"]) == category])
        if action == "get_vod_info":
            film = next((f for f in CATALOGUE["vod"] if str(f["stream_id"]) == query.get("vod_id")), None)
            return {"info": film["info"], "movie_data": listing([film])[0]} if film else {"info": [], "movie_data": []}
        if action == "get_series_info":
            show = next((s for s in CATALOGUE["series"] if str(s["series_id"]) == query.get("series_id")), None)
            if show is None:
                return {"seasons": [], "info": [], "episodes": []}
            return {"seasons": [{"season_number": int(n), "name": "Saison " + n} for n in show["seasons"]],
                    "info": listing([show])[0], "episodes": show["seasons"]}
        if action in ("get_short_epg", "get_simple_data_table"):
            live = channel(query.get("stream_id"))
            limit = int(query.get("limit", 4)) if action == "get_short_epg" else None
            return {"epg_listings": epg_rows(live, now, limit) if live else []}
        return []

    def m3u(self, base):
        account = "/%s/%s/" % (CATALOGUE["user"], CATALOGUE["password"])
        names = {kind: {c["category_id"]: c["category_name"] for c in CATALOGUE[kind + "_categories"]} for kind in ("live", "vod", "series")}
        lines = ["#EXTM3U url-tvg=\"%s/xmltv.php?username=%s&password=%s\"" % (base, CATALOGUE["user"], CATALOGUE["password"])]
        def entry(name, logo, group, url):
            lines.append('#EXTINF:-1 tvg-name="%s" tvg-logo="%s" group-title="%s",%s' % (name, logo, group, name))
            lines.append(url)
        for live in CATALOGUE["live"]:
            entry(live["name"], live.get("stream_icon", ""), names["live"].get(live["category_id"], ""), base + "/live" + account + "%s.ts" % live["stream_id"])
        for film in CATALOGUE["vod"]:
            entry(film["name"], film.get("stream_icon", ""), names["vod"].get(film["category_id"], ""),
                  base + "/movie" + account + "%s.%s" % (film["stream_id"], film["container_extension"]))
        for show, season, episode in episodes():
            entry("%s S%02dE%02d" % (show["name"], int(season), int(episode["episode_num"])), show.get("cover", ""),
                  names["series"].get(show["category_id"], ""), base + "/series" + account + "%s.%s" % (episode["id"], episode["container_extension"]))
        self.send(200, "audio/x-mpegurl", "\n".join(lines).replace("{server}", base).encode("utf-8") + b"\n")

    def xmltv(self):
        now, out = int(time.time()), ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
        stamp = lambda t: datetime.fromtimestamp(t, timezone.utc).strftime("%Y%m%d%H%M%S +0000")
        for live in CATALOGUE["live"]:
            out.append('<channel id="%s"><display-name>%s</display-name></channel>' % (live["stream_id"], escape(live["name"])))
            for start, stop, title, description in guide(live, now):
                out.append('<programme start="%s" stop="%s" channel="%s"><title>%s</title><desc>%s</desc></programme>'
                           % (stamp(start), stamp(stop), live["stream_id"], escape(title), escape(description)))
        out.append("</tv>")
        self.send(200, "application/xml", "\n".join(out).encode("utf-8"))

    def stream(self, parts):
        if len(parts) < 4 or parts[1] != CATALOGUE["user"] or parts[2] != CATALOGUE["password"]:
            return self.send_error(403 if len(parts) >= 4 else 404)
        ident = parts[-1].rsplit(".", 1)[0]
        if parts[0] == "live" and len(parts) == 4 and channel(ident):
            return self.file(channel(ident)["file"], loop=True)
        if parts[0] == "timeshift" and len(parts) == 6 and channel(ident) and channel(ident).get("tv_archive"):
            try:
                start = datetime.strptime(parts[4], "%Y-%m-%d:%H-%M").replace(tzinfo=timezone.utc).timestamp()
            except ValueError:
                return self.send_error(400)
            days = channel(ident).get("tv_archive_duration", 0)
            if start + int(parts[3]) * 60 > time.time() or days and start < time.time() - days * 86400:
                return self.send_error(404)
            return self.file(channel(ident)["file"])
        if parts[0] == "movie" and len(parts) == 4:
            found = next((f["file"] for f in CATALOGUE["vod"] if str(f["stream_id"]) == ident), None)
        elif parts[0] == "series" and len(parts) == 4:
            found = next((e["file"] for _, _, e in episodes() if str(e["id"]) == ident), None)
        else:
            found = None
        return self.file(found) if found else self.send_error(404)

    def file(self, name, folder="media", loop=False):
        path = os.path.join(DATA, folder, name)
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as media:
            data = media.read()
        if folder != "media":
            return self.send(200, "image/png", data)
        offset = int(re.match(r"bytes=(\d+)-", self.headers.get("Range", "bytes=0-")).group(1)) if not loop else 0
        self.send_response(206 if offset else 200)
        self.send_header("Content-Type", "video/mp2t")
        if not loop:
            self.send_header("Content-Length", str(len(data) - offset))
            if offset:
                self.send_header("Content-Range", "bytes %d-%d/%d" % (offset, len(data) - 1, len(data)))
        self.end_headers()
        try:
            while True:
                for position in range(offset, len(data), RATE // 4):
                    self.wfile.write(data[position:position + RATE // 4]); self.wfile.flush()
                    time.sleep(0.25)
                if not loop:
                    return
                offset = 0
        except (BrokenPipeError, ConnectionResetError):
            pass

    def json(self, value, base):
        self.send(200, "application/json", json.dumps(value, ensure_ascii=False).replace("{server}", base).encode("utf-8"))

    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(("127.0.0.1", PORT), Provider).serve_forever()
