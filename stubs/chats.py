"""Stand-in server: the chats calls (see servidor.py)."""

RUTAS = {}
