"""Stand-in server: the catalogue's calls (see servidor.py)."""
from comun import Error, buscar, principal, rutas_de_fotos


def buscar_productos(d, q, con_igv=False):
    """The catalogue's products whose code or description holds q, priced with or without IGV."""
    q = q.strip().lower()
    igv = 1 + d["empresa"]["igv"] if con_igv else 1
    return [{"id": p["id"], "codigo": p["codigo"], "descripcion": p["descripcion"],
             "precio": round(p["precio"] * igv, 2), "es_pack": p["es_pack"], "stock": p["stock"],
             "foto": principal(p)}
            for p in d["productos"] if q in p["codigo"].lower() or q in p["descripcion"].lower()]


def productos(ll):
    return {"ok": True, "productos": buscar_productos(ll.d, ll.param("q"))}


def producto(ll):
    p = buscar(ll.d["productos"], ll.entero("id"), "El producto")
    return {"ok": True, "producto": {k: p.get(k, []) for k in
                                     ("id", "codigo", "descripcion", "precio", "stock", "es_pack", "fotos")}}


def numero(ll, nombre, que, vacio=None):
    """The form's number, not below zero; an empty field gives vacio, or the error when it is None."""
    texto = ll.param(nombre).replace(",", ".")
    if not texto and vacio is not None:
        return vacio
    if not texto:
        raise Error("Escribe %s." % que)
    try:
        valor = float(texto)
    except ValueError:
        valor = -1
    if not 0 <= valor < 1e9:
        raise Error("Revisa %s: no es un número válido." % que)
    return valor


def producto_guardar(ll):
    """Creates (id 0) or updates a product from the form: codigo, descripcion, precio (without IGV), stock."""
    descripcion = ll.param("descripcion")
    if not descripcion:
        raise Error("Escribe la descripción.")
    precio = round(numero(ll, "precio", "el precio"), 2)
    stock = numero(ll, "stock", "el stock", 0)
    id_ = ll.entero("id")
    if id_:
        p = buscar(ll.d["productos"], id_, "El producto")
    else:
        p = {"id": ll.estado.nuevo_id(ll.d["productos"]), "es_pack": False, "fotos": []}
        ll.d["productos"].append(p)
    p.update(codigo=ll.param("codigo"), descripcion=descripcion, precio=precio, stock=stock)
    return {"ok": True, "id": p["id"]}


RUTAS = {"productos": productos, "producto": producto, "producto_guardar": producto_guardar}
RUTAS.update(rutas_de_fotos("producto_foto", "productos", "El producto"))
