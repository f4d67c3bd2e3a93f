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
    """Each line rounded to cents, then IGV on the subtotal, as NuevaActivity shows them."""
    subtotal = round(sum(round(l["cantidad"] * l["precio"], 2) for l in c["lineas"]), 2)
    igv = round(subtotal * ll.d["empresa"]["igv"], 2)
    return subtotal, igv, round(subtotal + igv, 2)


RUTAS = {}
