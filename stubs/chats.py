"""Stand-in server: the chats calls (see servidor.py): the list, one chat, and what the seller
sends into it (text, photo, voice note, a product, a quote). WhatsApp lets a business write only
within 24 hours of the client's last message; web chats have no such window."""
import datetime
import json

from comun import Error, buscar, principal
from cotizaciones import nueva_cotizacion, totales
from productos import buscar_productos

VENCIDO = ("Pasaron más de 24 horas desde el último mensaje del cliente: WhatsApp no deja "
           "escribirle hasta que vuelva a escribir.")


def soles(v):
    return "S/ {:,.2f}".format(v)


def abierto(chat):
    if chat["canal"] != "whatsapp":
        return True
    suyos = [m["hora"] for m in chat["mensajes"] if m["de"] == "cliente"]
    return bool(suyos) and (datetime.datetime.now() - datetime.datetime.fromisoformat(max(suyos))
                            < datetime.timedelta(hours=24))


def el_chat(ll):
    return buscar(ll.d["chats"], ll.entero("id"), "El chat")


def para_escribir(ll):
    """The chat, when a message may still be sent into it."""
    c = el_chat(ll)
    if not abierto(c):
        raise Error(VENCIDO)
    return c


def agregar(ll, c, tipo, texto="", url=""):
    todos = [m for x in ll.d["chats"] for m in x["mensajes"]]
    c["mensajes"].append({"id": ll.estado.nuevo_id(todos), "de": "vendedor", "tipo": tipo, "texto": texto,
                          "url": url, "hora": datetime.datetime.now().isoformat(timespec="seconds")})
    return {"ok": True}


def chats(ll):
    lista = []
    for c in ll.d["chats"]:
        m = c["mensajes"][-1]
        ultimo = {"foto": "Foto", "audio": "Nota de voz"}.get(m["tipo"], m["texto"])
        lista.append({"id": c["id"], "cliente": c["cliente"], "canal": c["canal"], "ultimo": ultimo,
                      "hora": m["hora"]})
    lista.sort(key=lambda x: x["hora"], reverse=True)
    return {"ok": True, "chats": lista}


def chat(ll):
    c = el_chat(ll)
    return {"ok": True, "chat": {"id": c["id"], "cliente": c["cliente"], "canal": c["canal"],
                                 "abierto": abierto(c)}, "mensajes": c["mensajes"]}


def chat_texto(ll):
    return agregar(ll, para_escribir(ll), "texto", ll.param("texto", True))


def chat_foto(ll):
    c = para_escribir(ll)
    if not ll.cuerpo:
        raise Error("No llegó la foto.")
    return agregar(ll, c, "foto", url=ll.url_archivo(ll.cuerpo, "image/jpeg"))


def chat_audio(ll):
    c = para_escribir(ll)
    if not ll.cuerpo:
        raise Error("No llegó la nota de voz.")
    return agregar(ll, c, "audio", url=ll.url_archivo(ll.cuerpo, "audio/ogg"))


def chat_productos(ll):
    el_chat(ll)
    return {"ok": True, "productos": buscar_productos(ll.d, ll.param("q"), con_igv=True)}


def chat_producto(ll):
    c = para_escribir(ll)
    p = buscar(ll.d["productos"], ll.entero("producto"), "El producto")
    precio = p["precio"] * (1 + ll.d["empresa"]["igv"])
    return agregar(ll, c, "producto", "%s\n%s con IGV" % (p["descripcion"], soles(precio)), principal(p))


def chat_cotizar(ll):
    """Creates the quote for the chat's client (found by doc, else by name, or added); it is kept
    even when the 24-hour window has closed, and only then is it left unsent."""
    c = el_chat(ll)
    try:
        lineas = json.loads(ll.param("lineas", True))
    except ValueError:
        raise Error("Las líneas no son JSON.")
    nombre, doc = ll.param("nombre") or c["cliente"], ll.param("doc")
    clientes = ll.d["clientes"]
    cliente = next((x for x in clientes if (x["doc"] == doc if doc else x["razon_social"] == nombre)), None)
    if cliente is None:
        cliente = {"id": ll.estado.nuevo_id(clientes), "doc": doc, "razon_social": nombre,
                   "telefono": c["telefono"], "email": "", "direccion": "", "distrito": "", "provincia": "",
                   "departamento": ""}
    cot = nueva_cotizacion(ll, cliente["id"], lineas)
    if cliente not in clientes:
        clientes.append(cliente)
    if not abierto(c):
        return {"ok": False, "creada": True, "numero": cot["numero"], "error": VENCIDO}
    agregar(ll, c, "texto", "Cotización %s por %s" % (cot["numero"], soles(totales(ll, cot)[2])))
    return {"ok": True, "numero": cot["numero"]}


RUTAS = {f.__name__: f for f in (chats, chat, chat_texto, chat_foto, chat_audio, chat_productos,
                                  chat_producto, chat_cotizar)}
