#!/usr/bin/env python3
"""Stand-in for the magazine's API server, which can't be had here: a small working replacement
for runs and tests on this machine.

It answers the four calls that the app's Api makes (articles.php, search.php, categories.php and
article.php, under any base path) from magazine.json beside it, each as
{"success": true, "data": {...}}. A bad parameter answers {"success": false} with status 200, as
the app's Api allows for; an unknown article or category answers 404. "Recent" means published at
most RECENT_DAYS days before the newest article in the data, so that recent_article_count doesn't
change with today's date.

Usage: python3 stubs/magazine_server.py PORT   (listens on 127.0.0.1)
"""
import json
import sys
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

RECENT_DAYS = 30
DATA = json.loads((Path(__file__).parent / "magazine.json").read_text("utf-8"))
ARTICLES = sorted(DATA["articles"], key=lambda a: a["published_at"], reverse=True)
NEWEST = datetime.fromisoformat(ARTICLES[0]["published_at"])


def flatten(tree):
    return [c for top in tree for c in [top] + flatten(top.get("children", []))]


CATEGORIES = {c["id"]: c for c in flatten(DATA["categories"])}


class Failure(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def number(query, name, default, highest):
    raw = query.get(name, [str(default)])[0]
    if not raw.isdigit() or not 1 <= int(raw) <= highest:
        raise Failure(200, f"Parametro {name} non valido")
    return int(raw)


def summary(article):
    categories = [CATEGORIES[i] for i in article["categories"]]
    return {key: article[key] for key in ("id", "title", "excerpt", "cover_url", "published_at")} | {
        "categories": [{"id": c["id"], "name": c["name"], "slug": c["slug"]} for c in categories]}


def articles(query):
    page, limit = number(query, "page", 1, 100_000), number(query, "limit", 20, 50)
    chosen = ARTICLES
    if "category" in query:
        slug = query["category"][0]
        category = next((c for c in CATEGORIES.values() if c["slug"] == slug), None)
        if category is None:
            raise Failure(404, "Categoria non trovata")
        chosen = [a for a in ARTICLES if category["id"] in a["categories"]]
    return {"articles": [summary(a) for a in chosen[(page - 1) * limit:page * limit]]}


def search(query):
    text = query.get("q", [""])[0].strip().casefold()
    if not text:
        raise Failure(200, "Parametro q mancante")
    limit = number(query, "limit", 20, 50)
    hits = [a for a in ARTICLES if any(text in a[key].casefold() for key in ("title", "excerpt", "content_html"))]
    return {"articles": [summary(a) for a in hits[:limit]]}


def categories(query):
    def node(category):
        own = [a for a in ARTICLES if category["id"] in a["categories"]]
        recent = [a for a in own if NEWEST - datetime.fromisoformat(a["published_at"]) <= timedelta(days=RECENT_DAYS)]
        return {"id": category["id"], "name": category["name"], "slug": category["slug"],
                "children": [node(c) for c in category.get("children", [])],
                "article_count": len(own), "recent_article_count": len(recent)}
    return {"categories": [node(c) for c in DATA["categories"]]}


def article(query):
    wanted = number(query, "id", 0, 2**31 - 1)
    found = next((a for a in ARTICLES if a["id"] == wanted), None)
    if found is None:
        raise Failure(404, "Articolo non trovato")
    detail = {key: found[key] for key in ("id", "title", "content_html", "published_at")}
    if "author" in found:
        detail["author"] = {"name": found["author"]}
    return {"article": detail}


ROUTES = {"articles.php": articles, "search.php": search, "categories.php": categories, "article.php": article}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        route = ROUTES.get(url.path.rsplit("/", 1)[-1])
        try:
            if route is None:
                raise Failure(404, "Risorsa non trovata")
            status, body = 200, {"success": True, "data": route(parse_qs(url.query))}
        except Failure as failure:
            status, body = failure.status, {"success": False, "message": str(failure)}
        payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
