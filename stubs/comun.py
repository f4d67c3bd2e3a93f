"""Stand-in server: what the modules of its calls share (see servidor.py)."""


class Error(Exception):
    """A refusal that the app shows to the user as it is."""


def buscar(lista, id_, que="El registro"):
    for x in lista:
        if x["id"] == id_:
            return x
    raise Error("%s no existe." % que)


def principal(entidad):
    """The URL of an entity's principal photo, or ""."""
    return next((f["url"] for f in entidad.get("fotos", []) if f["principal"]), "")


def rutas_de_fotos(prefijo, coleccion, que):
    """Galeria's three calls for one kind of entity: upload, principal and delete."""
    def entidad(ll):
        return buscar(ll.d[coleccion], ll.entero("id"), que)

    def subir(ll):
        e = entidad(ll)
        if not ll.cuerpo:
            raise Error("No llegó la foto.")
        fotos = e.setdefault("fotos", [])
        ll.estado.fotos += 1
        fotos.append({"id": ll.estado.fotos, "url": ll.url_archivo(ll.cuerpo, "image/jpeg"), "principal": not fotos})
        return {"ok": True, "fotos": fotos}

    def hacer_principal(ll):
        e = entidad(ll)
        foto = buscar(e.get("fotos", []), ll.entero("foto_id"), "La foto")
        for f in e["fotos"]:
            f["principal"] = f is foto
        return {"ok": True}

    def borrar(ll):
        e = entidad(ll)
        foto = buscar(e.get("fotos", []), ll.entero("foto_id"), "La foto")
        e["fotos"].remove(foto)
        if foto["principal"] and e["fotos"]:
            e["fotos"][0]["principal"] = True
        return {"ok": True}

    return {prefijo: subir, prefijo + "_principal": hacer_principal, prefijo + "_borrar": borrar}
