"""Stand-in server: the quotes' calls (see servidor.py)."""
import datetime

from comun import Error, buscar


def nueva_cotizacion(ll, cliente_id, items, comision_modo="incluida"):
    """Prices the items [{id, es_pack, cantidad}] from the catalogue and keeps the new quote."""
    lineas = []
    for it in items:
        p = buscar(ll.d["productos"], int(it.get("id", 0)), "El producto")
        cantidad = float(it.get("cantidad", 0))
        if cantidad <= 0:
            raise Error("La cantidad de «%s» no es válida." % p["descripcion"])
        lineas.append({"producto_id": p["id"], "es_pack": p["es_pack"], "descripcion": p["descripcion"],
                       "cantidad": cantidad, "precio": p["precio"]})
    if not lineas:
        raise Error("La cotización no tiene productos.")
    c = {"id": ll.estado.nuevo_id(ll.d["cotizaciones"]), "usuario": ll.usuario["id"], "cliente_id": cliente_id,
         "fecha": datetime.date.today().isoformat(), "estado": "pendiente", "pagada": False, "vistas": 0,
         "comision_modo": comision_modo, "lineas": lineas}
    c["numero"] = "C-%06d" % (100 + c["id"])
    ll.d["cotizaciones"].append(c)
    return c


def totales(ll, c):
    """Each line rounded to cents, then IGV on the subtotal, as NuevaActivity shows them. ll may be
    anything holding the data as .d (enlace passes the server's state)."""
    subtotal = round(sum(round(l["cantidad"] * l["precio"], 2) for l in c["lineas"]), 2)
    igv = round(subtotal * ll.d["empresa"]["igv"], 2)
    return subtotal, igv, round(subtotal + igv, 2)


def cliente_de(d, c):
    return next(x for x in d["clientes"] if x["id"] == c["cliente_id"])


def propias(ll):
    return [c for c in ll.d["cotizaciones"] if c["usuario"] == ll.usuario["id"]]


def cotizaciones(ll):
    lista = sorted(propias(ll), key=lambda c: (c["fecha"], c["id"]), reverse=True)
    return {"ok": True, "cotizaciones": [
        {"id": c["id"], "numero": c["numero"], "total": totales(ll, c)[2], "fecha": c["fecha"],
         "cliente_razon_social": cliente_de(ll.d, c)["razon_social"], "estado": c["estado"],
         "pagada": c["pagada"], "vistas": c["vistas"]} for c in lista]}


def cliente(ll):
    """A saved client first; otherwise the padrón, standing in for SUNAT (RUC) and RENIEC (DNI)."""
    doc = ll.param("doc", True)
    if len(doc) not in (8, 11) or not doc.isdigit():
        raise Error("El DNI tiene 8 dígitos y el RUC 11.")
    for c in ll.d["clientes"]:
        if c["doc"] == doc:
            return {"ok": True, "cliente": dict(c, origen="registrado")}
    for p in ll.d["padron"]:
        if p["doc"] == doc:
            return {"ok": True, "cliente": dict(p, telefono="", email="",
                                                origen="sunat" if len(doc) == 11 else "reniec")}
    raise Error("No se encontró el documento %s." % doc)


def crear(ll):
    """Saves the client (new, or the one with that document) and the quote priced from the catalogue."""
    j = ll.json()
    datos = j.get("cliente") or {}
    nombre = str(datos.get("nombre", "")).strip()
    if not nombre:
        raise Error("Escribe el nombre del cliente.")
    doc = str(datos.get("doc", "")).strip()
    cli = next((x for x in ll.d["clientes"] if doc and x["doc"] == doc), None)
    nuevo = cli is None
    if nuevo:
        cli = {"id": ll.estado.nuevo_id(ll.d["clientes"]), "doc": doc}
    modo = j.get("comision_modo", "incluida")
    c = nueva_cotizacion(ll, cli["id"], j.get("items") or [], modo)
    cli["razon_social"] = nombre
    for k in ("telefono", "email", "direccion", "distrito", "provincia", "departamento"):
        cli[k] = str(datos.get(k, "")).strip()
    if nuevo:
        ll.d["clientes"].append(cli)
    aviso = "Cotización %s creada." % c["numero"]
    if modo == "aparte":
        aviso += " La comisión de %s %% se cobrará aparte al pagar en línea." % ll.d["empresa"]["comision_pct"]
    return {"ok": True, "id": c["id"], "aviso": aviso}


def cotizacion(ll):
    c = buscar(propias(ll), ll.entero("id"), "La cotización")
    cli = cliente_de(ll.d, c)
    subtotal, igv, total = totales(ll, c)
    return {"ok": True, "id": c["id"], "numero": c["numero"], "fecha": c["fecha"], "estado": c["estado"],
            "pagada": c["pagada"], "comision_modo": c["comision_modo"],
            "cliente": {k: cli[k] for k in ("razon_social", "doc", "telefono", "email")},
            "lineas": [{"descripcion": l["descripcion"], "cantidad": l["cantidad"], "precio": l["precio"],
                        "importe": round(l["cantidad"] * l["precio"], 2)} for l in c["lineas"]],
            "subtotal": subtotal, "igv": igv, "total": total, "enlace": ll.base + "c/%d" % c["id"]}


def enlace(estado, resto):
    """The page the client opens from the link: the quote in plain text, or None (404)."""
    with estado.cerrojo:
        c = next((x for x in estado.d["cotizaciones"] if resto.isdigit() and x["id"] == int(resto)), None)
        if c is None:
            return None
        t = ["Cotización %s (%s)" % (c["numero"], c["fecha"]), "Cliente: " + cliente_de(estado.d, c)["razon_social"]]
        t += ["%g x %s  S/ %.2f" % (l["cantidad"], l["descripcion"], l["cantidad"] * l["precio"]) for l in c["lineas"]]
        t.append("Total con IGV: S/ %.2f" % totales(estado, c)[2])
        return ("\n".join(t) + "\n").encode("utf-8")


RUTAS = {"cotizaciones": cotizaciones, "cliente": cliente, "crear": crear, "cotizacion": cotizacion,
         "enlace": enlace}
