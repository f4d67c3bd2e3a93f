"""Stand-in server: the vehiculos calls (see servidor.py)."""
from comun import Error, buscar, principal, rutas_de_fotos


def vehiculos(ll):
    """The yard's vehicles whose plate, make or model holds q, as VehiculosActivity draws them."""
    q = ll.param("q").lower()
    estados = {e["id"]: e["nombre"] for e in ll.d["estados"]}
    return {"ok": True, "vehiculos": [
        {"id": v["id"], "titulo": "%s %s" % (v["marca"], v["modelo"]), "anio": v["anio"], "placa": v["placa"],
         "estado_nombre": estados.get(v["estado_id"], ""), "precio": v["precio"], "moneda": v["moneda"],
         "foto": principal(v)}
        for v in ll.d["vehiculos"] if any(q in v[k].lower() for k in ("placa", "marca", "modelo"))]}


def vehiculo(ll):
    """One vehicle with the list of states; id 0 (a new vehicle) answers only the states."""
    r = {"ok": True, "estados": ll.d["estados"]}
    if ll.entero("id"):
        r["vehiculo"] = buscar(ll.d["vehiculos"], ll.entero("id"), "El vehículo")
    return r


def vehiculo_guardar(ll):
    """Creates (id 0) or updates a vehicle from the form; answers its id."""
    for campo, falta in (("marca", "Escribe la marca."), ("modelo", "Escribe el modelo."),
                         ("precio", "Escribe el precio."), ("estado_id", "Elige el estado.")):
        if not ll.param(campo):
            raise Error(falta)
    try:
        precio = float(ll.param("precio"))
        anio = int(ll.param("anio") or 0)
    except ValueError:
        raise Error("El precio o el año no es un número.")
    if precio <= 0:
        raise Error("El precio debe ser mayor que cero.")
    if ll.param("moneda") not in ("PEN", "USD"):
        raise Error("La moneda debe ser PEN o USD.")
    estado = buscar(ll.d["estados"], ll.entero("estado_id"), "El estado")
    if ll.entero("id"):
        v = buscar(ll.d["vehiculos"], ll.entero("id"), "El vehículo")
    else:
        v = {"id": ll.estado.nuevo_id(ll.d["vehiculos"]), "fotos": []}
        ll.d["vehiculos"].append(v)
    v.update(marca=ll.param("marca"), modelo=ll.param("modelo"), anio=anio, placa=ll.param("placa"),
             precio=precio, moneda=ll.param("moneda"), estado_id=estado["id"])
    return {"ok": True, "id": v["id"]}


RUTAS = {"vehiculos": vehiculos, "vehiculo": vehiculo, "vehiculo_guardar": vehiculo_guardar}
RUTAS.update(rutas_de_fotos("vehiculo_foto", "vehiculos", "El vehículo"))
