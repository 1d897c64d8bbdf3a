#!/usr/bin/env python3
"""Stand-in for the store's API server (the real one is not here): a small working replacement
that keeps its state in memory, loaded from seed.json, and computes every answer from that state
and the request. Also serves the downloadable files, the support page, and a plain stand-in page
for the external (Yandex) sign-in that redirects to the app's callback links, as the e-mailed
password-reset link (/reset.php) does to the app's reset link.

    python3 stubs/server.py --port 8080 [--maintenance] [--seed stubs/seed.json]

Point the app at it with -Dappstore.api.base=http://127.0.0.1:8080/api/
"""
import argparse, base64, hashlib, hmac, json, os, secrets, struct, sys, threading, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlencode, urlparse

LOCK = threading.Lock()


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def totp(secret_b32, at=None, step=30, digits=6):
    key = base64.b32decode(secret_b32 + "=" * (-len(secret_b32) % 8))
    counter = int((time.time() if at is None else at) // step)
    mac = hmac.new(key, struct.pack(">Q", counter), hashlib.sha1).digest()
    offset = mac[-1] & 0x0F
    code = (struct.unpack(">I", mac[offset:offset + 4])[0] & 0x7FFFFFFF) % (10 ** digits)
    return str(code).zfill(digits)


class Store:
    def __init__(self, seed, maintenance):
        self.settings = dict(seed["settings"])
        if maintenance:
            self.settings["maintenance"] = True
        self.splash_html = seed.get("splash_html")
        self.publishers = {p["id"]: dict(p) for p in seed["publishers"]}
        self.apps = {a["id"]: dict(a) for a in seed["apps"]}
        self.posts = [dict(p) for p in seed["posts"]]
        self.users = {u["id"]: dict(u) for u in seed["users"]}
        self.reviews = [dict(r) for r in seed["reviews"]]
        self.notifications = [dict(n) for n in seed["notifications"]]
        self.sessions = {}          # device_id -> user_id
        self.installs = {}          # (device_id, package) -> version_code
        self.complaints = []
        self.reset_tokens = {}      # token -> user_id
        self.yandex_tokens = {}     # app token -> user_id
        self.link_tokens = {}       # link token -> user_id
        self.support_tokens = {}    # token -> user_id
        self.pending_secrets = {}   # user_id -> secret

    # --- views of the state -------------------------------------------------------------
    def app_json(self, app, base):
        ratings = [r["rating"] for r in self.reviews if r["app_id"] == app["id"]]
        pub = self.publishers.get(app.get("publisher_id"))
        out = {k: v for k, v in app.items()}
        out["file_url"] = f"{base}/files/{app['package_name']}.apk"
        out["publisher"] = pub["name"] if pub else None
        out["rating"] = round(sum(ratings) / len(ratings), 1) if ratings else 0.0
        return out

    def user_json(self, u):
        return {k: u[k] for k in ("id", "username", "email", "birth_date", "two_factor_enabled", "yandex_linked", "language")}

    def app_by_package(self, package):
        return next((a for a in self.apps.values() if a["package_name"] == package), None)

    def user_by_email(self, email):
        return next((u for u in self.users.values() if u["email"].lower() == (email or "").lower()), None)

    def session_user(self, user_id, device_id):
        try:
            uid = int(user_id)
        except (TypeError, ValueError):
            return None
        return self.users.get(uid) if self.sessions.get(device_id) == uid else None


def fail(error):
    return {"success": False, "error": error}


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        sys.stderr.write("[stub] " + (fmt % args) + "\n")

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def send(self, status, body, ctype="application/json; charset=utf-8", headers=None):
        data = body if isinstance(body, bytes) else (json.dumps(body, ensure_ascii=False) if ctype.startswith("application/json") else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.send(200, fail("Invalid JSON"))
        self.handle_any(body if isinstance(body, dict) else {})

    def handle_any(self, body):
        url = urlparse(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query).items()}
        with LOCK:
            if url.path.startswith("/api"):
                action = q.get("action", "")
                fn = getattr(self, "a_" + action, None)
                if fn is None:
                    return self.send(200, fail(f"Unknown action: {action}"))
                return self.send(200, fn(q, body))
            if url.path.startswith("/files/") and url.path.endswith(".apk"):
                package = url.path[len("/files/"):-4]
                app = self.store.app_by_package(package)
                if not app:
                    return self.send(404, b"not found", "text/plain")
                payload = (f"stand-in package {package} version {app['version_code']}\n".encode() * 64)[: max(app["file_size"], 64)]
                return self.send(200, payload, "application/vnd.android.package-archive")
            if url.path == "/support.php":
                uid = self.store.support_tokens.get(q.get("token"))
                user = self.store.users.get(uid) if uid else None
                who = user["username"] if user else "гость"
                return self.send(200, f"<html><body><h1>Поддержка</h1><p>{who}</p><p>{q.get('redirect', '')}</p></body></html>", "text/html; charset=utf-8")
            if url.path == "/auth_yandex_redirect.php":
                return self.yandex_redirect(q)
            if url.path == "/reset.php":
                return self.redirect("://?" + urlencode({"mode": "reset_password", "token": q.get("token", "")}))
        self.send(404, b"not found", "text/plain")

    # --- stand-in for the external sign-in page --------------------------------------------
    def yandex_redirect(self, q):
        s, mode = self.store, q.get("mode", "login")
        if mode == "link":
            uid = s.link_tokens.pop(q.get("link_token"), None)
            if uid is None:
                target = "://app?yandex_link_error=" + quote("Invalid link token")
            else:
                s.users[uid]["yandex_linked"] = True
                target = "://app?yandex_link_ok=1"
        elif mode == "confirm_delete":
            user = s.session_user(q.get("user_id"), q.get("device_id"))
            if user is None or not user.get("yandex_linked"):
                target = "://app?account_deleted_error=" + quote("Confirmation failed")
            else:
                self.delete_user_state(user["id"])
                target = "://app?account_deleted=1"
        else:
            user = s.user_by_email(q.get("email"))
            if user is None or not user.get("yandex_linked"):
                target = "://app?yandex_error=" + quote("No linked account")
            else:
                token = secrets.token_hex(16)
                s.yandex_tokens[token] = user["id"]
                target = "://app?yandex_token=" + token
        self.redirect(target)

    def redirect(self, target):
        self.send(302, f"<a href=\"{target}\">{target}</a>", "text/html; charset=utf-8", {"Location": target})

    def delete_user_state(self, uid):
        s = self.store
        s.users.pop(uid, None)
        s.reviews = [r for r in s.reviews if r["user_id"] != uid]
        s.sessions = {d: u for d, u in s.sessions.items() if u != uid}

    # --- catalogue ---------------------------------------------------------------------------
    def a_apps(self, q, b):
        cat = q.get("category")
        apps = [self.store.app_json(a, self.base()) for a in self.store.apps.values() if cat is None or a.get("category") == cat]
        return {"success": True, "apps": apps}

    def a_app(self, q, b):
        app = self.store.app_by_package(q.get("package"))
        return {"success": True, "app": self.store.app_json(app, self.base())} if app else fail("App not found")

    def a_download(self, q, b):
        s, device = self.store, q.get("device_id")
        app = s.app_by_package(q.get("package"))
        if not app:
            return fail("App not found")
        if not device:
            return fail("device_id required")
        app["downloads_count"] += 1
        return {"success": True, "file_url": f"{self.base()}/files/{app['package_name']}.apk",
                "version_code": app["version_code"],
                "already_installed": s.installs.get((device, app["package_name"])) == app["version_code"]}

    def a_confirm_install(self, q, b):
        app = self.store.app_by_package(b.get("package_name"))
        if not app or not b.get("device_id"):
            return fail("Unknown package or device")
        self.store.installs[(b["device_id"], app["package_name"])] = app["version_code"]
        return {"success": True, "message": "Install confirmed"}

    def a_check_update(self, q, b):
        s, device = self.store, q.get("device_id")
        updates = []
        for (dev, package), installed in s.installs.items():
            app = s.app_by_package(package)
            if dev == device and app:
                updates.append({"package_name": package, "current_version_code": app["version_code"], "installed_version_code": installed})
        return {"success": True, "updates": updates}

    def a_posts(self, q, b):
        s = self.store
        pid = q.get("publisher_id")
        limit, offset = int(q.get("limit", 20)), int(q.get("offset", 0))
        posts = [p for p in s.posts if pid is None or p["publisher_id"] == int(pid)]
        posts.sort(key=lambda p: p["created_at"], reverse=True)
        out = []
        for p in posts[offset:offset + limit]:
            pub = s.publishers.get(p["publisher_id"], {})
            out.append(dict(p, publisher_name=pub.get("name", ""), publisher_avatar=pub.get("avatar_url")))
        return {"success": True, "posts": out}

    def a_splash_screen(self, q, b):
        html = self.store.splash_html
        return {"success": True, "html_content": html} if html else fail("No splash screen")

    def a_publisher(self, q, b):
        s = self.store
        try:
            pub = s.publishers.get(int(q.get("publisher_id")))
        except (TypeError, ValueError):
            pub = None
        if not pub:
            return fail("Publisher not found")
        apps = [a for a in s.apps.values() if a.get("publisher_id") == pub["id"]]
        return {"success": True, "publisher": dict(pub, apps_count=len(apps), total_downloads=sum(a["downloads_count"] for a in apps)),
                "apps": [s.app_json(a, self.base()) for a in apps]}

    def a_maintenance_mode(self, q, b):
        st = self.store.settings
        return {"success": True, "maintenance": {"is_enabled": bool(st["maintenance"]), "html_content": st["maintenance_html"]}}

    # --- reviews and complaints ----------------------------------------------------------------
    def a_reviews(self, q, b):
        s = self.store
        out = []
        for r in s.reviews:
            if str(r["app_id"]) == q.get("app_id"):
                user = s.users.get(r["user_id"])
                out.append({"rating": r["rating"], "comment": r["comment"], "created_at": r["created_at"],
                            "username": user["username"] if user else None, "user_id": r["user_id"], "reply": r.get("reply")})
        return {"success": True, "reviews": out}

    def a_review(self, q, b):
        s = self.store
        user = s.session_user(b.get("user_id"), b.get("device_id"))
        app = s.apps.get(b.get("app_id"))
        if user is None:
            return fail("Session expired")
        if app is None:
            return fail("App not found")
        rating = b.get("rating")
        if not isinstance(rating, int) or not 1 <= rating <= 5:
            return fail("Rating must be 1 to 5")
        s.reviews = [r for r in s.reviews if not (r["app_id"] == app["id"] and r["user_id"] == user["id"])]
        s.reviews.append({"app_id": app["id"], "user_id": user["id"], "rating": rating, "comment": b.get("comment"), "created_at": now(), "reply": None})
        return {"success": True, "app": s.app_json(app, self.base())}

    def a_delete_review(self, q, b):
        s = self.store
        user = s.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        before = len(s.reviews)
        s.reviews = [r for r in s.reviews if not (r["app_id"] == b.get("app_id") and r["user_id"] == user["id"])]
        return {"success": True} if len(s.reviews) < before else fail("Review not found")

    def a_create_app_complaint(self, q, b):
        if not self.store.app_by_package(b.get("package_name")):
            return fail("App not found")
        if not (b.get("comment") or "").strip():
            return fail("Comment required")
        self.store.complaints.append(dict(b, created_at=now()))
        return {"success": True, "message": "Complaint received"}

    # --- accounts -------------------------------------------------------------------------------
    def a_register(self, q, b):
        s = self.store
        for k in ("device_id", "username", "email", "birth_date", "password"):
            if not b.get(k):
                return fail(f"{k} required")
        if s.user_by_email(b["email"]):
            return fail("Email already registered")
        uid = max(s.users, default=0) + 1
        s.users[uid] = {"id": uid, "username": b["username"], "email": b["email"], "password": b["password"], "birth_date": b["birth_date"],
                        "two_factor_enabled": False, "two_factor_secret": None, "yandex_linked": False, "language": "ru"}
        return {"success": True, "user_id": uid, "message": "Registered"}

    def a_login(self, q, b):
        s = self.store
        user = s.user_by_email(b.get("email"))
        if user is None or user["password"] != b.get("password"):
            return fail("Invalid email or password")
        if user["two_factor_enabled"]:
            code = b.get("2fa_code")
            if not code:
                return {"success": True, "2fa_required": True}
            if code != totp(user["two_factor_secret"]):
                return fail("Invalid code")
        s.sessions[b.get("device_id")] = user["id"]
        return {"success": True, "user": s.user_json(user)}

    def a_request_password_reset(self, q, b):
        user = self.store.user_by_email(b.get("email"))
        if user is None:
            return fail("Email not found")
        token = secrets.token_urlsafe(16)
        self.store.reset_tokens[token] = user["id"]
        sys.stderr.write(f"[stub] password reset link: {self.base()}/reset.php?mode=reset_password&token={token}\n")
        return {"success": True, "message": "Reset link sent"}

    def a_reset_password(self, q, b):
        uid = self.store.reset_tokens.pop(b.get("token"), None)
        if uid is None or uid not in self.store.users:
            return fail("Invalid or used token")
        if len(b.get("password") or "") < 6:
            return fail("Password too short")
        self.store.users[uid]["password"] = b["password"]
        return {"success": True, "message": "Password changed"}

    def a_create_support_web_token(self, q, b):
        user = self.store.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        token = secrets.token_hex(16)
        self.store.support_tokens[token] = user["id"]
        return {"success": True, "token": token, "url": f"{self.base()}/support.php?token={token}"}

    def a_get_notifications(self, q, b):
        user = self.store.session_user(q.get("user_id"), q.get("device_id"))
        if user is None:
            return fail("Session expired")
        items = [{k: n[k] for k in ("id", "type", "ticket_id", "subject", "is_read", "created_at")} for n in self.store.notifications if n["user_id"] == user["id"]]
        return {"success": True, "notifications": items}

    def a_user_profile(self, q, b):
        user = self.store.session_user(q.get("user_id"), q.get("device_id"))
        return {"success": True, "user": self.store.user_json(user)} if user else fail("Session expired")

    def a_update_user(self, q, b):
        s = self.store
        user = s.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        other = s.user_by_email(b.get("email"))
        if other and other["id"] != user["id"]:
            return fail("Email already registered")
        if b.get("new_password"):
            if b.get("current_password") != user["password"]:
                return fail("Current password is wrong")
            user["password"] = b["new_password"]
        for k in ("username", "email", "birth_date"):
            if b.get(k):
                user[k] = b[k]
        return {"success": True, "user": s.user_json(user), "message": "Profile updated"}

    def a_get_user_by_yandex_token(self, q, b):
        s = self.store
        uid = s.yandex_tokens.pop(b.get("app_token"), None)
        if uid is None or uid not in s.users:
            return fail("Invalid token")
        s.sessions[b.get("device_id")] = uid
        return {"success": True, "user": s.user_json(s.users[uid])}

    def a_create_yandex_link_token(self, q, b):
        user = self.store.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        token = secrets.token_hex(16)
        self.store.link_tokens[token] = user["id"]
        return {"success": True, "link_token": token}

    def a_delete_user(self, q, b):
        user = self.store.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        if b.get("password") != user["password"]:
            return fail("Wrong password")
        self.delete_user_state(user["id"])
        return {"success": True, "message": "Account deleted"}

    def a_generate_2fa_secret(self, q, b):
        user = self.store.session_user(q.get("user_id"), q.get("device_id"))
        if user is None:
            return fail("Session expired")
        secret = base64.b32encode(secrets.token_bytes(10)).decode()
        self.store.pending_secrets[user["id"]] = secret
        label = quote(f"Valbedex Store:{user['email']}")
        return {"success": True, "secret": secret, "qr_url": f"otpauth://totp/{label}?" + urlencode({"secret": secret, "issuer": "Valbedex Store"})}

    def a_enable_2fa(self, q, b):
        s = self.store
        user = s.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        secret = b.get("secret")
        if not secret or s.pending_secrets.get(user["id"]) != secret:
            return fail("Unknown secret")
        if b.get("code") not in (totp(secret, time.time() + d) for d in (-30, 0, 30)):
            return fail("Invalid code")
        user["two_factor_enabled"], user["two_factor_secret"] = True, secret
        s.pending_secrets.pop(user["id"], None)
        return {"success": True, "message": "2FA enabled"}

    def a_disable_2fa(self, q, b):
        user = self.store.session_user(b.get("user_id"), b.get("device_id"))
        if user is None:
            return fail("Session expired")
        if b.get("password") != user["password"]:
            return fail("Wrong password")
        user["two_factor_enabled"], user["two_factor_secret"] = False, None
        return {"success": True, "message": "2FA disabled"}


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    ap.add_argument("--maintenance", action="store_true", help="answer maintenance_mode as enabled")
    args = ap.parse_args()
    with open(args.seed, encoding="utf-8") as f:
        Handler.store = Store(json.load(f), args.maintenance)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    sys.stderr.write(f"[stub] store API stand-in on http://127.0.0.1:{args.port}/api/\n")
    server.serve_forever()


if __name__ == "__main__":
    main()
