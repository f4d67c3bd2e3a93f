"""Stand-in server: the catalogue's calls (see servidor.py)."""
from comun import principal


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


RUTAS = {"productos": productos}
