#!/usr/bin/env python3
"""Stand-in for the mHome maker's server (https://www.mhome-server.example), for local runs and tests:
not the real server. It answers the requests the app's QHTTP sends (see stubs/services.sh to start it),
keeps its data in memory and writes files only under its state directory. "SMS" codes go to the log.
Python 3 standard library only.

usage: server.py --cert CERT --key KEY [--state DIR] [--host 127.0.0.1] [--port 443]
"""
import argparse, hashlib, html, itertools, json, os, re, secrets, ssl, struct, sys, threading, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_plus

HERE = os.path.dirname(os.path.abspath(__file__))
DEVICETYPES_FILE = os.path.join(HERE, "devicetypes.json")
LOCK = threading.RLock()      # one request at a time touches the state below
STATE = "target/stub-server"  # set in main()
LOG = None
DEVICE_TYPES = {}             # top-level key -> entry, from devicetypes.json
ACCOUNTS = {}                 # phone -> {"password", "mdid"}
MEMBERS = {}                  # MDID -> member dict ("family" and "DEVICE_LIST" inside)
MESSAGES = {}                 # phone -> [{"body", "type", "sender", "sender_id", "read"}], oldest first
WIFI_MACS = {}                # device_id -> wifi_mac last bound with
CODES = {}                    # (phone, type) -> 6-digit code
SESSIONS = {}                 # sessionid -> {"phone", "csrf"}
NEXT_MDID = itertools.count(1001)

def log(line):
    with LOCK:
        LOG.write(line + "\n")
        LOG.flush()

class Fail(Exception):
    """An error answer: {"code": code, "msg": msg}."""
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg

def parse_form(body):
    """a=1&b=2 as a form body: keys and values are url-decoded (the account screens encode what the user typed)."""
    params = {}
    for pair in body.split("&"):
        if pair:
            key, _, value = pair.partition("=")
            params[unquote_plus(key)] = unquote_plus(value)
    return params

def png(name, size=16):
    """A small solid-colour PNG whose colour comes from the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    rows = b"".join(b"\0" + bytes((r, g, b)) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def safe_name(name):
    name = os.path.basename(name.replace("\\", "/"))
    if name in ("", ".", ".."):
        raise Fail(400, "文件名无效")
    return name

def state_path(*parts):
    path = os.path.join(STATE, *parts)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path

# ---- accounts, families, messages ----

def new_member(family, name, mobile_phone=None, age=30, height=170, weight=60, sex=1):
    mdid = next(NEXT_MDID)
    MEMBERS[mdid] = {"MDID": mdid, "USER_NAME": mobile_phone or "member_%d" % mdid,
                     "IS_MOBILE_USER": 1 if mobile_phone else 0, "NAME": name, "AGE": age,
                     "HEIGHT": height, "WEIGHT": weight, "SEX": sex,
                     "IMGURL": "/static/images/appheadimg/head_%d.png" % mdid,
                     "DEVICE_LIST": {}, "family": family}
    return mdid

def new_account(phone, password, name=None):
    mdid = new_member(phone, name or phone, mobile_phone=phone)  # the family is named by its first user
    ACCOUNTS[phone] = {"password": password, "mdid": mdid}
    MESSAGES[phone] = []
    add_message(phone, "欢迎使用曼丁健康+")

def add_message(phone, body, type_=0, sender="曼丁健康+", sender_id=0):
    MESSAGES[phone].append({"body": body, "type": type_, "sender": sender, "sender_id": sender_id, "read": False})

def family_of(phone):
    family = MEMBERS[ACCOUNTS[phone]["mdid"]]["family"]
    return [m for m in MEMBERS.values() if m["family"] == family]

def seed():
    phone = "13800000000"
    new_account(phone, "123456", name="爸爸")
    new_member(phone, "妈妈", sex=0, height=160, weight=55)
    new_member(phone, "宝宝", age=5, height=110, weight=20)

def check_code(phone, type_, code):
    if not code or CODES.get((phone, type_)) != code:
        raise Fail(401, "验证码错误")
    del CODES[(phone, type_)]  # a code is good for one use

def check_password(password):
    if len(password) < 6:
        raise Fail(400, "密码长度至少为6位")

# ---- endpoints: each takes (params, session phone or None, handler) and returns data or raises Fail ----

def send_sms_code(p, user, h):
    phone, type_ = p.get("phone", ""), p.get("type", "")
    if not re.fullmatch(r"\d{11}", phone):
        raise Fail(400, "手机号码格式错误")
    if type_ not in ("REGISTER", "RESETPWD", "LOGIN"):
        raise Fail(400, "验证码类型错误")
    if type_ == "REGISTER" and phone in ACCOUNTS:
        raise Fail(409, "该手机号已注册")
    if type_ != "REGISTER" and phone not in ACCOUNTS:
        raise Fail(404, "该手机号未注册")
    code = "%06d" % secrets.randbelow(1000000)
    CODES[(phone, type_)] = code
    log("SMS to %s (%s): code %s" % (phone, type_, code))
    return "验证码已发送"

def register(p, user, h):
    phone, password = p.get("username", ""), p.get("password", "")
    if not re.fullmatch(r"\d{11}", phone):
        raise Fail(400, "手机号码格式错误")
    if phone in ACCOUNTS:
        raise Fail(409, "该手机号已注册")
    check_password(password)
    check_code(phone, "REGISTER", p.get("code"))
    new_account(phone, password)
    return {"username": phone}

def reset_password(p, user, h):
    phone, password = p.get("username", ""), p.get("password", "")
    if phone not in ACCOUNTS:
        raise Fail(404, "该手机号未注册")
    check_password(password)
    check_code(phone, "RESETPWD", p.get("code"))
    ACCOUNTS[phone]["password"] = password
    return "密码已重置"

def login(p, user, h):
    phone = p.get("username", "")
    if "code" in p and "password" not in p:
        if phone not in ACCOUNTS:
            raise Fail(404, "该手机号未注册")
        check_code(phone, "LOGIN", p["code"])
    elif phone not in ACCOUNTS or ACCOUNTS[phone]["password"] != p.get("password"):
        raise Fail(401, "用户名或密码错误")
    sid, csrf = secrets.token_hex(16), secrets.token_hex(16)
    SESSIONS[sid] = {"phone": phone, "csrf": csrf}
    h.cookies = ["csrftoken=%s; Path=/" % csrf, "sessionid=%s; Path=/" % sid]
    return {"username": phone}

def device_config(p, user, h):
    return {key: json.dumps(entry, ensure_ascii=False) for key, entry in DEVICE_TYPES.items()}

def download(p, user, h):
    if p.get("type") == "2":  # firmware: the newest file, unless the app has it already
        folder = os.path.join(STATE, "firmware")
        os.makedirs(folder, exist_ok=True)
        files = [f for f in os.listdir(folder) if os.path.isfile(os.path.join(folder, f))]
        files.sort(key=lambda f: os.path.getmtime(os.path.join(folder, f)))
        if not files or files[-1] == p.get("last_version"):
            raise Fail(404, "没有新固件")
        with open(os.path.join(folder, files[-1]), "rb") as f:
            h.file = (files[-1], f.read(), "application/octet-stream")
        return None
    filename = p.get("filename", "")
    if not filename.startswith("/static/images/") or ".." in filename or filename.endswith("/"):
        raise Fail(404, "文件不存在")
    h.file = (os.path.basename(filename), png(filename), "image/png")
    return None

def get_group_user(p, user, h):
    return [{k: v for k, v in m.items() if k != "family"} for m in family_of(user)]

def member_in_family(user, value):
    try:
        mdid = int(value)
    except ValueError:
        raise Fail(400, "用户ID无效")
    if mdid not in MEMBERS or MEMBERS[mdid]["family"] != MEMBERS[ACCOUNTS[user]["mdid"]]["family"]:
        raise Fail(403, "该成员不属于您的家庭")
    return MEMBERS[mdid]

def bind(p, user, h):
    device_id = p.get("device_id", "")
    if not device_id:
        raise Fail(400, "设备ID不能为空")
    if p.get("to_user_id"):
        to = member_in_family(user, p["to_user_id"])
        if p.get("from_user_id", "0") not in ("", "0"):
            member_in_family(user, p["from_user_id"])
        location = p.get("location_status") or {"1": "4", "2": "5"}.get(p.get("sub_type"), p.get("sub_type"))
        if not (location or "0").isdigit():
            raise Fail(400, "位置参数无效")
        if p.get("wifi_mac"):
            WIFI_MACS[device_id] = p["wifi_mac"]
        for m in family_of(user):
            m["DEVICE_LIST"].pop(device_id, None)
        to["DEVICE_LIST"][device_id] = {"device_type_id": p.get("device_type_id", p.get("device_type", "")),
                                        "location_status": int(location or 0)}
        if device_id in WIFI_MACS:  # the app reads only the two keys above
            to["DEVICE_LIST"][device_id]["wifi_mac"] = WIFI_MACS[device_id]
        return {"device_id": device_id, "MDID": to["MDID"]}
    member = member_in_family(user, p.get("from_user_id", ""))
    if member["DEVICE_LIST"].pop(device_id, None) is None:
        raise Fail(404, "该成员未绑定此设备")
    return {"device_id": device_id, "MDID": None}

def app_config(p, user, h):
    return {"notify_amount": len(MESSAGES[user])}

def app_message(p, user, h):
    unread = [m for m in MESSAGES[user] if not m["read"]]
    newest = unread[-1] if unread else {"body": "", "type": 0, "sender": "", "sender_id": 0}
    return {"notify_amount_unread": len(unread), "notify_message_body": newest["body"],
            "notify_message_type": newest["type"], "notify_sender_name": newest["sender"],
            "notify_sender_user_id": newest["sender_id"]}

def band_data_post(p, user, h):
    with open(state_path("instdata.jsonl"), "a", encoding="utf-8") as f:
        f.write(json.dumps({"user": user, "params": p}, ensure_ascii=False) + "\n")
    return "ok"

def upload_band_data(p, user, h):
    match = re.search(r"boundary=([^;]+)", h.headers.get("Content-Type", ""))
    if not match:
        raise Fail(400, "不是multipart请求")
    for part in h.body.split(b"--" + match.group(1).strip().strip('"').encode()):
        head, sep, data = part.partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'(?<![a-z])name="([^"]*)"', head)
        filename = re.search(r'filename="([^"]*)"', head)
        if sep and name and name.group(1) == "file" and filename:
            data = data[:-2] if data.endswith(b"\r\n") else data
            with open(state_path("uploads", safe_name(filename.group(1))), "wb") as f:
                f.write(data)
            return {"filename": safe_name(filename.group(1)), "size": len(data)}
    raise Fail(400, "没有文件")

def upload_crash_log(p, user, h):
    if "data" not in p or "filename" not in p:
        raise Fail(400, "参数错误")
    with open(state_path("crashlogs", safe_name(p["filename"])), "w", encoding="utf-8") as f:
        f.write(p["data"])
    return "ok"

# path -> (function, needs a session)
POSTS = {
    "/com/send_sms_code": (send_sms_code, False), "/personal/register": (register, False),
    "/com/reset_password": (reset_password, False), "/personal/login": (login, False),
    "/com/device_config": (device_config, False), "/com/download": (download, False),
    "/app_v2/get_group_user": (get_group_user, True), "/app_v2/bind": (bind, True),
    "/com/app_config": (app_config, True), "/com/app_message": (app_message, True),
    "/tp/band_data_post": (band_data_post, True), "/com/upload_band_data": (upload_band_data, True),
    "/com/upload_crash_log": (upload_crash_log, False),
}

# ---- WebView pages ----

def page(title, body):
    return ('<!DOCTYPE html>\n<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h1>%s</h1>\n%s\n<p><small>mHome stand-in server</small></p></body></html>\n'
            % (title, title, body))

def button(label, arg):
    return '<button onclick="nativeMethod.toActivity(\'%s\')">%s</button>' % (arg, html.escape(label))

def common_buttons():
    return "<p>%s %s %s %s</p>" % (button("刷新家人", "reloadUserInfo"), button("刷新间隔", "getRefreshConfig"),
                                   button("实时数据", "in_time"), button("退出登录", "login"))

def health_page(user):
    rows = "".join("<li>%s (%s岁, %scm, %skg) 设备: %s %s</li>" % (
        html.escape(m["NAME"]), m["AGE"], m["HEIGHT"], m["WEIGHT"],
        html.escape(", ".join(m["DEVICE_LIST"]) or "无"), button("查看", "SwitchCard_%d" % m["MDID"]))
        for m in family_of(user))
    script = ("<script>function addUserFromNative(){alert('添加家人: 暂不支持')}"
              "function modifyUserFromNative(){}function modifyAlarmSettingFromNative(){}</script>")
    return page("健康", "<ul>%s</ul>%s%s" % (rows, common_buttons(), script))

def mine_page(user):
    me = MEMBERS[ACCOUNTS[user]["mdid"]]
    return page("我的", "<p>%s (%s)</p>%s<p>%s</p>" % (html.escape(me["NAME"]), user, common_buttons(),
                                                    button("商城", "JS_GotoMall")))

def notify_page(user):
    rows = "".join("<li>%s%s: %s</li>" % ("" if m["read"] else "[未读] ", html.escape(m["sender"]),
                                         html.escape(m["body"])) for m in reversed(MESSAGES[user]))
    for m in MESSAGES[user]:
        m["read"] = True
    return page("消息", "<ul>%s</ul>" % (rows or "<li>没有消息</li>"))

GETS = {"/app_v2/main": health_page, "/app_v2/my": mine_page, "/app_v2/notify": notify_page,
        "/app_v2/service_terms": lambda user: page("软件许可协议", "<p>这是测试用的替身服务器上的许可协议。</p>"),
        "/app_v2/privacy_policy": lambda user: page("隐私保护协议", "<p>这是测试用的替身服务器上的隐私保护协议。</p>")}
PUBLIC_PAGES = ("/app_v2/service_terms", "/app_v2/privacy_policy")

class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):  # e.g. a port probe without TLS: one line, no traceback
        log("connection from %s failed: %s" % (client_address[0], sys.exc_info()[1]))

class Handler(BaseHTTPRequestHandler):
    server_version = "mhome-stub/1"

    def log_message(self, fmt, *args):  # requests are logged by do_GET and handle_post instead
        pass

    def session_user(self):
        cookies = dict(c.strip().partition("=")[::2] for c in self.headers.get("Cookie", "").split(";"))
        session = SESSIONS.get(cookies.get("sessionid", ""))
        if session and session["csrf"] == cookies.get("csrftoken"):
            return session["phone"]
        return None

    def send(self, body, content_type, headers=()):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        with LOCK:
            log("GET %s" % path)
            user = self.session_user()
            if path not in GETS:
                text = page("404", "<p>页面不存在</p>")
            elif user is None and path not in PUBLIC_PAGES:
                text = page("请先登录", "<p>%s</p>" % button("去登录", "login"))
            else:
                text = GETS[path](user)
        self.send(text.encode(), "text/html; charset=utf-8")

    def do_POST(self):
        path = self.path.split("?")[0]
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding") == "gzip":
            self.body = zlib.decompress(self.body, 16 + zlib.MAX_WBITS)
        self.cookies, self.file = [], None
        with LOCK:
            answer = self.handle_post(path)
        if self.file:
            name, data, content_type = self.file
            self.send(data, content_type, [("filename", name)])
        else:
            headers = [("Set-Cookie", c) for c in self.cookies]  # this exact case: QHTTP's lookup is case-sensitive
            self.send((json.dumps(answer, ensure_ascii=False) + "\n").encode(), "application/json; charset=utf-8", headers)

    def handle_post(self, path):
        form = path != "/com/upload_band_data"
        params = parse_form(self.body.decode("utf-8", "replace")) if form else {}
        shown = {k: ("***" if "password" in k else v[:200]) for k, v in params.items()}
        log("POST %s %s" % (path, json.dumps(shown, ensure_ascii=False) if form else "(%d bytes)" % len(self.body)))
        try:
            if path not in POSTS:
                raise Fail(404, "接口不存在")
            function, needs_session = POSTS[path]
            user = self.session_user()
            if needs_session and user is None:
                raise Fail(403, "请先登录")
            answer = {"code": 0, "msg": "成功", "data": function(params, user, self)}
        except Fail as e:
            answer = {"code": e.code, "msg": e.msg, "data": None}
        except Exception:
            log(traceback.format_exc())
            answer = {"code": 500, "msg": "服务器内部错误", "data": None}
        if answer["code"] != 0:
            log("  -> %d %s" % (answer["code"], answer["msg"]))
        return answer

def main():
    global STATE, LOG, DEVICE_TYPES
    parser = argparse.ArgumentParser(description="Stand-in for the mHome maker's server")
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--state", default=os.environ.get("STUB_STATE", "target/stub-server"))
    parser.add_argument("--host", default=os.environ.get("STUB_HOST", "127.0.0.1"))
    parser.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT", "443")))
    args = parser.parse_args()
    STATE = args.state
    os.makedirs(STATE, exist_ok=True)
    LOG = open(os.path.join(STATE, "server.log"), "a", encoding="utf-8")
    with open(DEVICETYPES_FILE, encoding="utf-8") as f:
        DEVICE_TYPES = json.load(f)
    seed()
    server = Server((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    # the TLS handshake happens in the request's thread, so a slow client does not hold up the others
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    log("mHome stand-in server on https://%s:%d, state in %s, %d device types" % (args.host, args.port, STATE, len(DEVICE_TYPES)))
    server.serve_forever()

if __name__ == "__main__":
    main()
