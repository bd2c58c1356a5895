#!/usr/bin/env python3
"""Stand-in for the kitchen app's server, which can't be had here: a small working replacement
of the calls that the native layer's Api makes, for trying the app and for the tests.

POST /<action> with a JSON body and "Authorization: Bearer <token>":
  startTicket {order_uuid}, testAccept {push_id}, ackPush {push_id}.
Answers {"code":1}, or {"code":0,"msg":"..."}: a wrong token asks to sign in again and a ticket
that was already started says so. What it was told is kept in memory; GET /told lists it.

Run: python3 stubs/server.py PORT TOKEN  (listens on 127.0.0.1; port 0 takes a free one; the
port is printed on the first line)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = {"startTicket": "order_uuid", "testAccept": "push_id", "ackPush": "push_id"}
told = []  # [action, body] in the order they came
started = set()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, reply):
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/told":
            self.answer(200, told)
        else:
            self.answer(404, {"code": 0, "msg": "Not found"})

    def do_POST(self):
        action = self.path.rstrip("/").rsplit("/", 1)[-1]
        field = FIELDS.get(action)
        if field is None:
            return self.answer(404, {"code": 0, "msg": "Unknown action"})
        if self.headers.get("Authorization") != "Bearer " + TOKEN:
            return self.answer(401, {"code": 0, "msg": "Signed out. Sign in again to go on."})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
            value = body[field]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"code": 0, "msg": field + " is missing"})
        told.append([action, body])
        if action == "startTicket":
            if value in started:
                return self.answer(200, {"code": 0, "msg": "Already started on another device."})
            started.add(value)
        self.answer(200, {"code": 1})


if __name__ == "__main__":
    TOKEN = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
