#!/usr/bin/env python3
"""Stand-in for the product's account-status server, which can't be had here.

GET /api/status?username=USER answers {"status": "..."} from a data file of
username -> status (pending, rejected, approved); an unknown name gets 404.

Usage: account_status_server.py PORT [DATA_FILE]   (listens on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "account-status.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        name = parse_qs(url.query).get("username", [""])[0]
        with open(DATA) as f:
            status = json.load(f).get(name)
        if url.path != "/api/status" or status is None:
            self.send_error(404)
            return
        body = json.dumps({"status": status}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
