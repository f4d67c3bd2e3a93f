#!/usr/bin/env python3
"""Stand-in for the company's server (a small working replacement, not the real one).

It speaks the JSON that the app reads: every call is /<accion> with its parameters in the query
(GET), a form or a JSON body (POST), or the raw file as the body of an upload; the session token
travels as X-Token and the chosen unit as X-Unidad. Every reply is a JSON object with "ok"; a
failure carries "error", and "salir": true when the token is not a live session. The data starts
from datos.json beside this file and lives in memory while the server runs. The calls of each part
of the app sit in their own module (cotizaciones, vehiculos, productos, chats); this file holds the
session, the profile and the uploaded files.

    python3 stubs/servidor.py [puerto]     (0 picks a free port; the address is printed)
"""
import copy
import datetime
import json
import os
import secrets
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

AQUI = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, AQUI)


from comun import Error, buscar


class Estado:
    """The server's whole data, seeded from datos.json, with its relative dates made absolute."""

    def __init__(self):
        with open(os.path.join(AQUI, "datos.json"), encoding="utf-8") as f:
            self.d = json.load(f)
        ahora = datetime.datetime.now()
        hoy = datetime.date.today()
        for t in self.d["tc"]:
            t["fecha"] = (hoy - datetime.timedelta(days=t.pop("hace_dias"))).isoformat()
        for c in self.d["cotizaciones"]:
            c["fecha"] = (hoy - datetime.timedelta(days=c.pop("hace_dias"))).isoformat()
        for chat in self.d["chats"]:
            for m in chat["mensajes"]:
                m["hora"] = (ahora - datetime.timedelta(minutes=m.pop("hace_min"))).isoformat(timespec="seconds")
        self.sesiones = {}
        self.archivos = {}
        self.fotos = 0
        self.cerrojo = threading.Lock()

    def nuevo_id(self, lista):
        return max([x["id"] for x in lista] or [0]) + 1

    def guardar_archivo(self, datos, tipo):
        n = len(self.archivos) + 1
        self.archivos[n] = (datos, tipo)
        return n


class Llamada:
    """One request as the calls see it."""

    def __init__(self, estado, usuario, params, cuerpo, base, unidad):
        self.estado, self.d, self.usuario = estado, estado.d, usuario
        self.params, self.cuerpo, self.base = params, cuerpo, base
        self.unidad = unidad

    def param(self, nombre, requerido=False):
        valor = str(self.params.get(nombre, "")).strip()
        if requerido and not valor:
            raise Error("Falta el dato «%s»." % nombre)
        return valor

    def entero(self, nombre):
        try:
            return int(self.params.get(nombre, 0))
        except (TypeError, ValueError):
            raise Error("El dato «%s» no es un número." % nombre)

    def json(self):
        try:
            return json.loads(self.cuerpo.decode("utf-8"))
        except ValueError:
            raise Error("El cuerpo no es JSON.")

    def url_archivo(self, datos, tipo):
        return self.base + "archivo/%d" % self.estado.guardar_archivo(datos, tipo)


def tipo_de_cambio(d):
    hoy = datetime.date.today().isoformat()
    validos = [t for t in d["tc"] if t["fecha"] <= hoy]
    if not validos:
        return None
    t = max(validos, key=lambda x: x["fecha"])
    return {"compra": t["compra"], "venta": t["venta"], "fecha": t["fecha"], "es_hoy": t["fecha"] == hoy}


def yo(ll):
    u, d = ll.usuario, ll.d
    unidades = [x for x in d["unidades"] if x["id"] in u["unidades"]]
    unidad = ll.unidad if ll.unidad in u["unidades"] else u["unidad_id"]
    r = {"ok": True, "nombre": u["nombre"], "email": u["email"], "foto": u["foto"],
         "empresa": d["empresa"]["nombre"], "empresa_ruc": d["empresa"]["ruc"],
         "unidad_id": unidad, "unidades": unidades, "permisos": u["permisos"],
         "tc": tipo_de_cambio(d), "igv": d["empresa"]["igv"]}
    if d["empresa"].get("comision_pct"):
        r["comision"] = {"pct": d["empresa"]["comision_pct"]}
    return r


def entrar(ll):
    email, clave = ll.param("email").lower(), ll.param("clave")
    for u in ll.d["usuarios"]:
        if u["email"] == email and u["clave"] == clave:
            token = secrets.token_hex(16)
            ll.estado.sesiones[token] = u["id"]
            ll.usuario = u
            r = yo(ll)
            r["token"] = token
            return r
    raise Error("Correo o contraseña incorrectos.")


def salir(ll):
    for token, uid in list(ll.estado.sesiones.items()):
        if token == ll.token:
            del ll.estado.sesiones[token]
    return {"ok": True}


def perfil_foto(ll):
    if not ll.cuerpo:
        raise Error("No llegó la foto.")
    ll.usuario["foto"] = ll.url_archivo(ll.cuerpo, "image/jpeg")
    return {"ok": True, "foto": ll.usuario["foto"]}


def perfil_foto_quitar(ll):
    ll.usuario["foto"] = ""
    return {"ok": True}


RUTAS = {"entrar": entrar, "yo": yo, "salir": salir,
         "perfil_foto": perfil_foto, "perfil_foto_quitar": perfil_foto_quitar}
PUBLICAS = {"entrar"}
for _modulo in ("cotizaciones", "vehiculos", "productos", "chats"):
    RUTAS.update(__import__(_modulo).RUTAS)


class Atender(BaseHTTPRequestHandler):
    estado = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.atender(b"")

    def do_POST(self):
        largo = int(self.headers.get("Content-Length") or 0)
        self.atender(self.rfile.read(largo))

    def responder(self, datos, tipo):
        self.send_response(200 if datos is not None else 404)
        datos = datos or b""
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def atender(self, cuerpo):
        url = urllib.parse.urlsplit(self.path)
        accion = url.path.strip("/")
        params = dict(urllib.parse.parse_qsl(url.query))
        if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
            params.update(urllib.parse.parse_qsl(cuerpo.decode("utf-8")))
        base = "http://%s/" % self.headers.get("Host")
        if accion.startswith("archivo/"):
            guardado = self.estado.archivos.get(int(accion.split("/")[1] or 0))
            return self.responder(guardado and guardado[0], guardado[1] if guardado else "text/plain")
        if accion.startswith("c/") and "enlace" in RUTAS:
            return self.responder(RUTAS["enlace"](self.estado, accion[2:]), "text/plain; charset=utf-8")
        try:
            unidad = int(self.headers.get("X-Unidad") or 0)
        except ValueError:
            unidad = 0
        ll = Llamada(self.estado, None, params, cuerpo, base, unidad)
        ll.token = self.headers.get("X-Token", "")
        with self.estado.cerrojo:
            try:
                if accion not in RUTAS:
                    raise Error("Acción desconocida: %s" % accion)
                if accion not in PUBLICAS:
                    uid = self.estado.sesiones.get(ll.token)
                    if uid is None:
                        r = {"ok": False, "salir": True, "error": "Tu sesión terminó. Vuelve a entrar."}
                        return self.responder(json.dumps(r).encode(), "application/json")
                    ll.usuario = buscar(ll.d["usuarios"], uid)
                r = RUTAS[accion](ll)
            except Error as e:
                r = {"ok": False, "error": str(e)}
        self.responder(json.dumps(r, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")


def main():
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    Atender.estado = Estado()
    servidor = ThreadingHTTPServer(("127.0.0.1", puerto), Atender)
    print("Servidor de prueba en http://127.0.0.1:%d/" % servidor.server_address[1], flush=True)
    servidor.serve_forever()


if __name__ == "__main__":
    main()
