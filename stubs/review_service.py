#!/usr/bin/env python3
"""Stand-in for the moderation review service that ReviewCloud talks to.

Not the real service: a small in-memory replacement with only the requests the app makes, for
runs on this machine. Participants (bearer = the session's owner key) open a session, pulse their
progress, upload takes and submit; moderators sign in with an account given on the command line
or in a file, look sessions up by Text ID, read a session's detail, download takes, flag or approve
them and set the gain, which the participant's next pulse carries as command/wanted.

    python3 stubs/review_service.py --port 8765 --accounts accounts.txt --account name:secret

An accounts file holds one "login:password" per line. The app reaches it with
-Dreview.server=http://127.0.0.1:8765/moderation/
"""
import argparse
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ROOT = "/moderation/"
lock = threading.Lock()
accounts = {}
tokens = {}
enabled = set()
sessions = {}


class Problem(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    return int(time.time() * 1000)


def view(s):
    """The session as the pulse, lookup and detail replies give it."""
    out = {k: v for k, v in s.items() if k not in ("owner", "audio")}
    required = s["total"] - len([n for n in s.get("omitted", []) if 0 < n <= s["total"]])
    out["requiredTotal"] = required
    out["takes"] = [dict(t, n=n) for n, t in sorted(s["takes"].items())]
    return out


def participant(code, sid, owner, action, rest, body, headers):
    s = sessions.get((code, sid))
    if action == "open":
        if s is None:
            data = json.loads(body)
            s = sessions[(code, sid)] = {
                "id": sid, "code": code, "name": data.get("name", ""), "total": int(data.get("total", 0)),
                "owner": owner, "progress": 0, "reading": 0, "seen": now(), "gain": 0, "ack": 0,
                "command": 0, "wanted": 0, "submitted": 0, "takes": {}, "audio": {}}
        elif s["owner"] != owner:
            raise Problem(403, "This session belongs to another device")
        return {}
    if s is None:
        raise Problem(404, "Unknown session")
    if s["owner"] != owner:
        raise Problem(403, "This session belongs to another device")
    if action == "pulse":
        data = json.loads(body)
        for key in ("progress", "reading", "gain", "ack"):
            s[key] = int(data.get(key, 0))
        s["savedNumbers"] = data.get("savedNumbers", [])
        if "omitted" in data:
            s["omitted"] = data["omitted"]
        else:
            s.pop("omitted", None)
        if "mic" in data:
            s["mic"] = data["mic"]
        s["seen"] = now()
        return view(s)
    if action == "take" and len(rest) == 1:
        n = int(rest[0])
        if not 0 < n <= s["total"]:
            raise Problem(400, "No such sentence")
        old = s["takes"].get(n)
        if (old["v"] if old else "") != headers.get("X-Previous", ""):
            raise Problem(409, "The take changed on the server")
        review = "pending" if old and old.get("review") == "redo" else ""
        s["takes"][n] = {"v": headers.get("X-Take", ""), "sentence": unquote(headers.get("X-Sentence", "")),
                         "review": review, "reason": old.get("reason", "") if review else ""}
        s["audio"][n] = body
        s["seen"] = now()
        return {}
    if action == "submit":
        s["versions"] = json.loads(body).get("versions", [])
        s["submitted"] = now()
        return {}
    raise Problem(404, "Unknown request")


def moderator(code, parts, body):
    if parts == ["lookup"]:
        listed = [view(s) for (c, _), s in sessions.items() if c == code]
        for s in listed:
            s.pop("takes")
        return {"known": code in enabled, "sessions": listed}
    if parts == ["enable"]:
        enabled.add(code)
        return {}
    s = sessions.get((code, parts[0]))
    if s is None:
        raise Problem(404, "Unknown session")
    action, rest = parts[1], parts[2:]
    if action == "detail" and not rest:
        return view(s)
    if action == "gain" and not rest:
        s["wanted"] = int(json.loads(body)["gain"])
        s["command"] += 1
        return view(s)
    if action in ("flag", "approve") and len(rest) == 1:
        take = s["takes"].get(int(rest[0]))
        data = json.loads(body)
        if take is None or take["v"] != data.get("v"):
            raise Problem(409, "This take was replaced; reload the session")
        take["review"] = "redo" if action == "flag" else ""
        take["reason"] = data.get("reason", "") if action == "flag" else ""
        return {}
    raise Problem(404, "Unknown request")


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, payload, kind="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self, method):
        url = urlsplit(self.path)
        if not url.path.startswith(ROOT):
            raise Problem(404, "Unknown request")
        parts = [unquote(p) for p in url.path[len(ROOT):].split("/")]
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        bearer = self.headers.get("Authorization", "")
        bearer = bearer[7:] if bearer.startswith("Bearer ") else ""
        with lock:
            if method == "POST" and parts == ["login"]:
                data = json.loads(body)
                if accounts.get(data.get("user")) != data.get("password") or not data.get("password"):
                    raise Problem(401, "Wrong login or password")
                token = secrets.token_hex(32)
                tokens[token] = data["user"]
                return {"token": token}
            if len(parts) >= 4 and parts[0] == "p" and method == "POST":
                if not bearer:
                    raise Problem(401, "Missing session key")
                return participant(parts[1], parts[2], bearer, parts[3], parts[4:], body, self.headers)
            if len(parts) >= 3 and parts[0] == "m":
                if bearer not in tokens:
                    raise Problem(401, "Sign in again")
                if method == "GET" and len(parts) == 5 and parts[3] == "audio":
                    s = sessions.get((parts[1], parts[2]))
                    n = int(parts[4])
                    wanted = parse_qs(url.query).get("v", [""])[0]
                    if s is None or n not in s["audio"] or s["takes"][n]["v"] != wanted:
                        raise Problem(404, "Audio unavailable")
                    return s["audio"][n]
                if method == "POST":
                    return moderator(parts[1], parts[2:], body)
        raise Problem(404, "Unknown request")

    def serve(self, method):
        try:
            result = self.handle_request(method)
            if isinstance(result, bytes):
                self.reply(200, result, "audio/wav")
            else:
                self.reply(200, result)
        except Problem as p:
            self.reply(p.status, {"error": str(p)})
        except (ValueError, KeyError, TypeError, IndexError) as e:
            self.reply(400, {"error": "Bad request: %s" % e})

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--accounts", help='file with one "login:password" per line')
    parser.add_argument("--account", action="append", default=[], help="login:password")
    args = parser.parse_args()
    lines = list(args.account)
    if args.accounts:
        with open(args.accounts, encoding="utf-8") as f:
            lines += [line.strip() for line in f if line.strip() and not line.startswith("#")]
    for line in lines:
        user, _, password = line.partition(":")
        accounts[user] = password
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Review service stand-in on http://%s:%d%s" % (args.host, server.server_port, ROOT), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
