/*
 * Talks JSON to the company's server. Every call goes to servidor + accion, with the session token
 * (X-Token) and the chosen unit (X-Unidad) from the "unexa" preferences. Requests run on a pool of
 * threads and their replies come back on the main looper; a failure to reach the server, or a reply
 * that is not JSON, still answers, with ok false and an error text. Callbacks of a screen that has
 * been destroyed meanwhile are dropped.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** El cliente del servidor de la empresa. */
public final class Api {

    /** La dirección del servidor; las pruebas y el arranque la apuntan a esta máquina. */
    public static String servidor = "http://127.0.0.1:8080/";

    /** Lo que recibe la respuesta, ya en el hilo de la pantalla. */
    public interface Respuesta { void listo(JSONObject r); }

    /** Lo que recibe una imagen descargada, o null si no se pudo. */
    public interface Imagen { void lista(Bitmap imagen); }

    private static final ExecutorService HILOS = Executors.newCachedThreadPool();

    private Api() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("unexa", Context.MODE_PRIVATE);
    }

    /** El nombre del usuario guardado al entrar, o "". */
    public static String nombre(Context c) { return prefs(c).getString("nombre", ""); }

    public static boolean haySesion(Context c) { return !prefs(c).getString("token", "").isEmpty(); }

    public static void guardarSesion(Activity a, String token, String nombre) {
        prefs(a).edit().putString("token", token).putString("nombre", nombre).apply();
    }

    public static void olvidarSesion(Activity a) {
        prefs(a).edit().remove("token").remove("nombre").apply();
    }

    /** La unidad (marca) elegida viaja desde ahora con cada pedido. */
    public static void guardarUnidad(Activity a, int id, String nombre) {
        prefs(a).edit().putInt("unidad", id).putString("unidad_nombre", nombre).commit();
    }

    public static void get(Activity a, String accion, Map<String, String> params, Respuesta r) {
        pedir(a, accion + consulta(params), null, null, r);
    }

    public static void postForm(Activity a, String accion, Map<String, String> params, Respuesta r) {
        String cuerpo = consulta(params);
        pedir(a, accion, "application/x-www-form-urlencoded",
            (cuerpo.isEmpty() ? "" : cuerpo.substring(1)).getBytes(StandardCharsets.UTF_8), r);
    }

    public static void postJson(Activity a, String accion, JSONObject cuerpo, Respuesta r) {
        pedir(a, accion, "application/json", cuerpo.toString().getBytes(StandardCharsets.UTF_8), r);
    }

    /** Sube un JPEG como cuerpo del pedido; los datos extra van en la dirección. */
    public static void subirFoto(Activity a, String accion, Map<String, String> extra, byte[] jpeg, Respuesta r) {
        subir(a, accion, extra, jpeg, "image/jpeg", r);
    }

    public static void subir(Activity a, String accion, Map<String, String> extra, byte[] datos, String tipo, Respuesta r) {
        pedir(a, accion + consulta(extra), tipo, datos, r);
    }

    /** Descarga y reduce una imagen; responde en el hilo principal, con null si falla. */
    public static void imagen(String url, int lado, Imagen r) {
        Handler principal = new Handler(Looper.getMainLooper());
        HILOS.execute(() -> {
            Bitmap bmp = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        byte[] datos = leer(in);
                        bmp = Fotos.decodificar(datos, lado);
                    }
                }
            } catch (Exception ignorado) { }
            final Bitmap fin = bmp;
            principal.post(() -> r.lista(fin));
        });
    }

    private static void pedir(Activity a, String ruta, String tipo, byte[] cuerpo, Respuesta r) {
        SharedPreferences p = prefs(a);
        String token = p.getString("token", "");
        int unidad = p.getInt("unidad", 0);
        Handler principal = new Handler(Looper.getMainLooper());
        HILOS.execute(() -> {
            JSONObject resp;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(servidor + ruta).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("X-Token", token);
                c.setRequestProperty("X-Unidad", String.valueOf(unidad));
                c.setRequestProperty("Accept", "application/json");
                if (cuerpo != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", tipo);
                    c.setFixedLengthStreamingMode(cuerpo.length);
                    try (OutputStream out = c.getOutputStream()) { out.write(cuerpo); }
                }
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                try (InputStream flujo = in) {
                    resp = new JSONObject(new String(leer(flujo), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                resp = new JSONObject();
                try {
                    resp.put("ok", false).put("error", "No se pudo conectar con el servidor. Revisa tu internet.");
                } catch (Exception ignorado) { }
            }
            final JSONObject fin = resp;
            principal.post(() -> { if (!a.isDestroyed()) r.listo(fin); });
        });
    }

    private static String consulta(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            s.append(s.length() == 0 ? '?' : '&')
             .append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
             .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    private static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        for (int n; (n = in.read(b)) > 0; ) m.write(b, 0, n);
        return m.toByteArray();
    }
}
