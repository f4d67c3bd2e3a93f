/*
 * Keeps what the server's user data says in the "unexa" shared preferences, and ends the session.
 * recordar stores the permission flags and the chosen unit; salir clears the flags and restarts at
 * the login screen.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lo que se guarda del usuario entre una pantalla y otra, y la forma de
 * cerrar la sesión.
 */
public final class Perfil {
    private Perfil() {
    }

    /**
     * Guarda los permisos, la unidad elegida y el nombre de esa unidad.
     */
    public static void recordar(Activity actividad, JSONObject datos) {
        // When there is no permisos object at all, quoting stays allowed, while products, vehicles
        // and messages are off.
        JSONObject permisos = datos.optJSONObject("permisos");
        int unidadId = datos.optInt("unidad_id");
        JSONArray unidades = datos.optJSONArray("unidades");
        String unidadNombre = "";
        if (unidades != null) {
            for (int i = 0; i < unidades.length(); i++) {
                // If several entries share the id, the last one's name is kept; with no match the
                // name stays empty.
                if (unidades.optJSONObject(i).optInt("id") == unidadId) {
                    unidadNombre = unidades.optJSONObject(i).optString("nombre");
                }
            }
        }
        actividad.getSharedPreferences("unexa", Activity.MODE_PRIVATE).edit()
                .putBoolean("p_cotizar", permisos == null || permisos.optBoolean("cotizar"))
                .putBoolean("p_productos", permisos != null && permisos.optBoolean("productos"))
                .putBoolean("p_vehiculos", permisos != null && permisos.optBoolean("vehiculos"))
                .putBoolean("p_mensajes", permisos != null && permisos.optBoolean("mensajes"))
                .putInt("unidad", unidadId)
                .putString("unidad_nombre", unidadNombre)
                .apply();
    }

    /**
     * Olvida la sesión en este celular, borra los permisos guardados y
     * vuelve a la pantalla de entrar.
     */
    public static void salir(Activity actividad) {
        Api.olvidarSesion(actividad);
        // Only the permission flags are removed; the stored unit and its name remain.
        actividad.getSharedPreferences("unexa", Activity.MODE_PRIVATE).edit()
                .remove("p_cotizar").remove("p_productos").remove("p_vehiculos").remove("p_mensajes")
                .apply();
        Intent intent = new Intent(actividad, EntrarActivity.class);
        // Clearing the task drops every open screen, so Back cannot return into the closed
        // session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        actividad.startActivity(intent);
        actividad.finish();
    }
}
