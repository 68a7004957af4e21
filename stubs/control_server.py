#!/usr/bin/env python3
"""Stand-in for Ratobot's control server, the HTTP server that commands the slave devices over
GSM/UHF. It is not that server: it keeps the devices in memory, seeded from control_data.json
beside it, and answers the app's ops from that state and the request.

Every request is a POST whose parameters travel in the query string (user, pass, app, op and the
op's own); some ops carry a JSON body. Replies are {"status":"ok","data":...} or
{"status":"error","error":"..."}.

Usage: python3 stubs/control_server.py [PORT]   (0 picks a free port; prints the port it serves)
"""
import json
import os
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "control_data.json")) as f:
    STATE = json.load(f)
LOCK = threading.Lock()
START = datetime.now()
# History periods are seeded relative to the server's start, so "the last N days" keeps them.
for h in STATE["history"]:
    h["dstart"] = START - timedelta(minutes=h["ago_minutes"])
    h["dend"] = h["dstart"] + timedelta(minutes=h["minutes"])
for s in STATE["slaves"]:
    s.update(pending=-1, idpending=-1)


class Refused(Exception):
    pass


def need(params, name):
    if name not in params:
        raise Refused("Falta el parámetro " + name)
    return params[name]


def number(params, name):
    try:
        return int(need(params, name))
    except ValueError:
        raise Refused("Valor no válido en " + name)


def slave(params):
    sid = number(params, "sid")
    for s in STATE["slaves"]:
        if s["id"] == sid:
            return s
    raise Refused("Aparato desconocido")


def find(items, data):
    ident = data.get("id")
    for item in items:
        if item["id"] == ident:
            return item
    raise Refused("Identificador desconocido")


def next_id(items):
    return max([i["id"] for i in items] + [0]) + 1


def body(raw):
    try:
        cmd = json.loads(raw)
        return cmd["cmd"], cmd.get("data", {})
    except (ValueError, KeyError, TypeError):
        raise Refused("Datos no válidos")


def op_batt(p, raw):
    return STATE["battery"]


def op_resume(p, raw):
    return [{"id": s["id"], "name": s["name"], "status": s["status"]} for s in STATE["slaves"]]


def op_info(p, raw):
    s = slave(p)
    return {"time": s["time"], "status": s["status"], "pending": s["pending"], "idpending": s["idpending"]}


def op_order(p, raw):
    s = slave(p)
    order = need(p, "order")
    if order not in ("0", "1"):
        raise Refused("Orden no válida")
    STATE["order_id"] = STATE.get("order_id", 0) + 1
    s.update(pending=int(order), idpending=STATE["order_id"])
    return {"id": s["idpending"]}


def op_name(p, raw):
    slave(p)["name"] = need(p, "name")
    return {}


def op_historic(p, raw):
    sid = slave(p)["id"]
    since = datetime.now() - timedelta(days=number(p, "days"))
    fmt = "%Y-%m-%d %H:%M"
    return [{"dstart": h["dstart"].strftime(fmt), "dend": h["dend"].strftime(fmt), "status": h["status"]}
            for h in STATE["history"] if h["sid"] == sid and h["dend"] >= since]


def op_programmed(p, raw):
    sid = slave(p)["id"]
    return [{k: v for k, v in prog.items() if k != "sid"} for prog in STATE["programs"] if prog["sid"] == sid]


def program_fields(data, prog):
    try:
        for key in ("dstart", "dstop", "enabled"):
            prog[key] = int(data[key])
        for key in ("tstart", "tstop"):
            prog[key] = datetime.strptime(data[key], "%H:%M:%S").strftime("%H:%M:%S")
    except (KeyError, ValueError, TypeError):
        raise Refused("Programación no válida")
    if not (0 <= prog["dstart"] <= 7 and 0 <= prog["dstop"] <= 7):
        raise Refused("Día no válido")
    prog["ordered"] = 0
    return prog


def op_opprogrammed(p, raw):
    cmd, data = body(raw)
    programs = STATE["programs"]
    if cmd == "del":
        programs.remove(find(programs, data))
    elif cmd == "edit":
        program_fields(data, find(programs, data))
    elif cmd == "add":
        sid = slave(p)["id"]
        programs.append(program_fields(data, {"id": next_id(programs), "sid": sid}))
    else:
        raise Refused("Comando desconocido")
    return {}


def op_delayed(p, raw):
    sid = slave(p)["id"]
    return [{"id": d["id"], "dstart": d["dstart"], "dstop": d["dstop"]}
            for d in STATE["delayed"] if d["sid"] == sid]


def op_opdelayed(p, raw):
    cmd, data = body(raw)
    orders = STATE["delayed"]
    sid = slave(p)["id"]
    if cmd == "del":
        orders.remove(find([d for d in orders if d["sid"] == sid], data))
    elif cmd == "add":
        try:
            start, stop = (datetime.strptime(data[k], "%Y-%m-%d %H:%M:%S") for k in ("dstart", "dstop"))
        except (KeyError, ValueError, TypeError):
            raise Refused("Fecha no válida")
        if stop <= start:
            raise Refused("El fin debe ser posterior al inicio")
        orders.append({"id": next_id(orders), "sid": sid, "dstart": data["dstart"], "dstop": data["dstop"]})
    else:
        raise Refused("Comando desconocido")
    return {}


def op_pass(p, raw):
    STATE["pass"] = need(p, "new")
    return {}


OPS = {name[3:]: fn for name, fn in globals().items() if name.startswith("op_")}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        params = {k: v[0] for k, v in parse_qs(urlsplit(self.path).query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with LOCK:
            try:
                if params.get("user") != STATE["user"] or params.get("pass") != STATE["pass"]:
                    raise Refused("Usuario o clave incorrectos")
                op = OPS.get(params.get("op"))
                if op is None:
                    raise Refused("Operación desconocida")
                reply = {"status": "ok", "data": op(params, raw)}
            except Refused as e:
                reply = {"status": "error", "error": str(e)}
        out = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
