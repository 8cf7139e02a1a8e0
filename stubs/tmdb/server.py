#!/usr/bin/env python3
# Stand-in for the TMDB API v3 and its image service, for the actor photos and search: answers
# /3/search/person|movie|tv, /3/person/ID/combined_credits, /3/movie/ID/credits,
# /3/tv/ID/aggregate_credits and the /t/p/SIZE/FILE images from the people.json of its data folder.
# A request needs the data's v3 key (api_key=) or its read token (Authorization: Bearer), else 401.
# Usage: server.py PORT DATA_DIR; the app is pointed here with -Dtmdb.api and -Dtmdb.images.
import json
import os
import sys
import unicodedata
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

PORT, DATA = int(sys.argv[1]), sys.argv[2]
with open(os.path.join(DATA, "people.json"), encoding="utf-8") as source:
    STORE = json.load(source)


def normal(text):
    text = unicodedata.normalize("NFD", text or "")
    return " ".join("".join(c for c in text if not unicodedata.combining(c)).lower().split())


def title(work):
    return work.get("title") or work.get("name")


def work(media_type, ident):
    return next((w for w in STORE[media_type] if w["id"] == ident), None)


def cast(media_type, ident):
    people = [p for p in STORE["people"] if any(c["media_type"] == media_type and c["id"] == ident for c in p["credits"])]
    return [{"id": p["id"], "name": p["name"], "profile_path": p["profile_path"],
             **({"roles": [{"character": c["character"]}]} if media_type == "tv" else {"character": c["character"]})}
            for p in people for c in p["credits"] if c["media_type"] == media_type and c["id"] == ident]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        if parts[:2] == ["t", "p"] and len(parts) == 4:
            path = os.path.join(DATA, "images", os.path.basename(parts[3]))
            if not os.path.isfile(path):
                return self.send_error(404)
            with open(path, "rb") as image:
                return self.send(200, "image/png", image.read())
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if query.get("api_key") != STORE["key"] and self.headers.get("Authorization") != "Bearer " + STORE["token"]:
            return self.send(401, "application/json", b'{"status_code":7}')
        if parts[0] != "3":
            return self.send_error(404)
        parts = parts[1:]
        wanted = normal(query.get("query", ""))
        if parts[:1] == ["search"] and len(parts) == 2 and parts[1] in ("person", "movie", "tv"):
            rows = STORE["people"] if parts[1] == "person" else STORE[parts[1]]
            found = [{k: v for k, v in r.items() if k != "credits"} for r in rows if wanted and wanted in normal(r.get("name") or r.get("title"))]
            return self.json({"page": 1, "results": found, "total_results": len(found)})
        if len(parts) == 3 and parts[0] == "person" and parts[2] == "combined_credits":
            person = next((p for p in STORE["people"] if str(p["id"]) == parts[1]), None)
            if not person:
                return self.send_error(404)
            return self.json({"id": person["id"], "cast": [{**work(c["media_type"], c["id"]), "media_type": c["media_type"], "character": c["character"]}
                                                          for c in person["credits"]], "crew": []})
        if len(parts) == 3 and (parts[0], parts[2]) in (("movie", "credits"), ("tv", "aggregate_credits")) and parts[1].isdigit():
            if not work(parts[0], int(parts[1])):
                return self.send_error(404)
            return self.json({"id": int(parts[1]), "cast": cast(parts[0], int(parts[1]))})
        return self.send_error(404)

    def json(self, value):
        self.send(200, "application/json", json.dumps(value, ensure_ascii=False).encode("utf-8"))

    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
