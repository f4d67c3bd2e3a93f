"""Stand-in server: the vehiculos calls (see servidor.py)."""

RUTAS = {}
