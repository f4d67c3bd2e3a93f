/*
 * One chat with a client. cargar fetches "chat" on every resume and after every send, and pintar
 * draws the messages as bubbles: the client's on the left in white, the seller's on the right in
 * light blue; photos as thumbnails and voice notes as a row that plays them. The bottom row sends a
 * photo from the gallery (CLIP), the typed text (ENVIAR), a voice note recorded as Ogg Opus and
 * repaged by OggOpus before it goes (MIC), and opens VentaActivity to send a product or a quote
 * (MENU). Every send answers through respuesta, which shows the error in the notice line.
 */
package com.jalrivio.cotizar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Un chat: se lee y se le escribe al cliente, con fotos, notas de voz, productos y cotizaciones. */
public class ChatActivity extends Activity {

    /**
     * GALERIA tags the gallery pick that onActivityResult waits for, and MICROFONO tags the
     * permission request that onRequestPermissionsResult waits for; each handler ignores any other
     * code.
     */
    private static final int GALERIA = 1, MICROFONO = 2;

    /**
     * The chat's id from the "id" extra, or 0 when the extra is absent; conId attaches it to every
     * load and every send.
     */
    private int id;
    /** El nombre del cliente, para VentaActivity; el servidor lo corrige al cargar. */
    private String nombre;
    private LinearLayout mensajes;
    private TextView ventana, aviso;
    private EditText texto;
    /**
     * Kept so that grabar can tint the microphone red while recording and terminar can turn it
     * blue again.
     */
    private Icono mic;
    /** Mientras no es null se está grabando en archivo. */
    private MediaRecorder grabadora;
    /**
     * Every recording overwrites the same cache file; terminar reads it and then deletes it.
     */
    private File archivo;
    /**
     * At most one player exists at a time: reproducir releases the previous player before it
     * creates the next, and onDestroy releases the last one.
     */
    private MediaPlayer reproductor;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        id = getIntent().getIntExtra("id", 0);
        nombre = getIntent().getStringExtra("nombre");
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout cuerpo = Ui.pantalla(this, raiz, true, nombre);
        setContentView(raiz);
        // Hidden at first; cargar shows it only when the server says the chat is not "abierto".
        ventana = Ui.texto(this, "El cliente escribió hace más de 24 horas: WhatsApp no deja responderle hasta que vuelva a escribir.",
            13, Ui.SUAVE, false);
        ventana.setVisibility(View.GONE);
        cuerpo.addView(ventana);
        mensajes = new LinearLayout(this);
        mensajes.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(mensajes);

        // Added to raiz rather than cuerpo, so the notice stays outside the scrolling messages,
        // just above the bottom row.
        aviso = Ui.aviso(this);
        aviso.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        raiz.addView(aviso);

        LinearLayout abajo = new LinearLayout(this);
        abajo.setGravity(Gravity.CENTER_VERTICAL);
        abajo.setBackgroundColor(Color.WHITE);
        abajo.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        icono(abajo, Icono.CLIP, v -> {
            Intent in = new Intent(Intent.ACTION_GET_CONTENT);
            in.setType("image/*");
            // With no app to pick an image, startActivityForResult throws; the catch turns that
            // into a notice instead of a crash.
            try { startActivityForResult(in, GALERIA); } catch (Exception e) { Ui.mostrar(aviso, "No se encontró la galería."); }
        });
        texto = Ui.campo(this, "Escribe un mensaje", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Width 0 with weight 1 gives the field whatever width the four 28 dp icons leave.
        abajo.addView(texto, new LinearLayout.LayoutParams(0, -2, 1));
        icono(abajo, Icono.ENVIAR, v -> enviarTexto());
        mic = icono(abajo, Icono.MIC, v -> microfono());
        icono(abajo, Icono.MENU, v -> menu());
        raiz.addView(abajo, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Adds a 28 dp square icon with 6 dp on each side and returns it, so the caller can keep it,
     * as is done for the microphone.
     */
    private Icono icono(LinearLayout fila, int tipo, View.OnClickListener accion) {
        Icono i = new Icono(this, tipo, Ui.AZUL);
        i.setOnClickListener(accion);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
        lp.setMargins(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
        fila.addView(i, lp);
        return i;
    }

    /**
     * Reloading on every resume shows messages sent from VentaActivity, or ones that arrived while
     * the screen was away.
     */
    @Override protected void onResume() { super.onResume(); cargar(); }

    @Override protected void onDestroy() {
        // stop can throw if nothing was recorded; the exception is swallowed so that release still
        // runs.
        if (grabadora != null) { try { grabadora.stop(); } catch (RuntimeException e) { } grabadora.release(); }
        if (reproductor != null) reproductor.release();
        super.onDestroy();
    }

    private Map<String, String> conId() {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        return p;
    }

    /**
     * On a refusal marked "salir" the session ends; any other error shows in the notice and the
     * current bubbles stay. On success the bubbles are redrawn from scratch.
     */
    private void cargar() {
        Api.get(this, "chat", conId(), r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            JSONObject chat = r.optJSONObject("chat");
            // Keeps the name from the extra when the reply has no "cliente".
            nombre = chat.optString("cliente", nombre);
            ventana.setVisibility(chat.optBoolean("abierto") ? View.GONE : View.VISIBLE);
            pintar(r.optJSONArray("mensajes"));
        });
    }

    /**
     * Clears the list and rebuilds every bubble; a null array leaves the list empty.
     */
    private void pintar(JSONArray arr) {
        mensajes.removeAllViews();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            // Only "de" equal to "vendedor" counts as the seller's; any other value, or none,
            // draws as the client's.
            boolean mio = "vendedor".equals(m.optString("de"));
            LinearLayout globo = new LinearLayout(this);
            globo.setOrientation(LinearLayout.VERTICAL);
            globo.setBackground(Ui.fondo(this, mio ? 0xFFDBEAFE : Color.WHITE, Ui.BORDE, 12));
            globo.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 6));
            String url = m.optString("url");
            // An unknown or missing "tipo" falls to the default branch and shows the message's
            // "texto".
            switch (m.optString("tipo")) {
                case "foto":
                    ImageView foto = new ImageView(this);
                    foto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    globo.addView(foto, new LinearLayout.LayoutParams(Ui.dp(this, 180), Ui.dp(this, 180)));
                    // Asks for a 400 px thumbnail; a failed download answers null, which leaves
                    // the 180 dp frame empty.
                    Api.imagen(url, 400, bmp -> { if (bmp != null) foto.setImageBitmap(bmp); });
                    break;
                case "audio":
                    TextView nota = Ui.texto(this, "▶ Nota de voz", 15, Ui.AZUL, true);
                    nota.setOnClickListener(v -> reproducir(url));
                    globo.addView(nota);
                    break;
                default:
                    globo.addView(Ui.texto(this, m.optString("texto"), 15, Ui.TINTA, false));
            }
            // Shows HH:MM for a stamp from today, DD/MM for an older one, and nothing for a stamp
            // shorter than 16 characters.
            TextView hora = Ui.texto(this, ChatsActivity.hora(m.optString("hora")), 11, Ui.SUAVE, false);
            hora.setGravity(Gravity.END);
            globo.addView(hora, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.gravity = mio ? Gravity.END : Gravity.START;
            lp.topMargin = Ui.dp(this, 8);
            // The 48 dp gap on the far side keeps a bubble from spanning the full width, so the
            // two sides stay apart.
            if (mio) lp.leftMargin = Ui.dp(this, 48); else lp.rightMargin = Ui.dp(this, 48);
            mensajes.addView(globo, lp);
        }
        // Lo último, a la vista.
        ScrollView desliza = (ScrollView) mensajes.getParent().getParent();
        desliza.post(() -> desliza.fullScroll(View.FOCUS_DOWN));
    }

    private void reproducir(String url) {
        if (reproductor != null) reproductor.release();
        reproductor = new MediaPlayer();
        try {
            reproductor.setDataSource(url);
            // The player streams from the URL; playback starts only when the asynchronous prepare
            // finishes, so the screen thread is not blocked.
            reproductor.setOnPreparedListener(MediaPlayer::start);
            reproductor.prepareAsync();
        } catch (Exception e) {
            Ui.mostrar(aviso, "No se pudo reproducir la nota de voz.");
        }
    }

    /** Lo que contesta cada envío: el error a la vista y el chat de nuevo. */
    private void respuesta(JSONObject r) {
        // A refusal marked "salir" ends the session instead of showing the error.
        if (!r.optBoolean("ok") && r.optBoolean("salir")) { Perfil.salir(this); return; }
        // Success clears the notice. The chat reloads either way, so the screen matches what the
        // server holds.
        Ui.mostrar(aviso, r.optBoolean("ok") ? "" : r.optString("error"));
        cargar();
    }

    private void enviarTexto() {
        String t = texto.getText().toString().trim();
        // Blank text, or text that is only spaces, sends nothing.
        if (t.isEmpty()) return;
        Map<String, String> p = conId();
        p.put("texto", t);
        Api.postForm(this, "chat_texto", p, r -> {
            // The field is cleared only on success, so a message that failed can be sent again.
            if (r.optBoolean("ok")) texto.setText("");
            respuesta(r);
        });
    }

    @Override protected void onActivityResult(int pedido, int resultado, Intent datos) {
        super.onActivityResult(pedido, resultado, datos);
        // Ignores anything but a successful gallery pick that carries a Uri.
        if (pedido != GALERIA || resultado != RESULT_OK || datos == null || datos.getData() == null) return;
        Uri origen = datos.getData();
        Ui.mostrar(aviso, "");
        // Achicar la foto toma su tiempo: fuera del hilo de la pantalla.
        new Thread(() -> {
            byte[] jpeg = Fotos.preparar(this, origen);
            // Comes back to the screen thread because both the notice and the upload's callback
            // touch views.
            runOnUiThread(() -> {
                if (jpeg == null) { Ui.mostrar(aviso, "No se pudo leer la foto."); return; }
                Api.subirFoto(this, "chat_foto", conId(), jpeg, this::respuesta);
            });
        }).start();
    }

    /** Un toque empieza a grabar y el siguiente termina y envía. */
    private void microfono() {
        // A second tap while recording stops the recording and sends it.
        if (grabadora != null) { terminar(); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without permission it only asks; recording starts from onRequestPermissionsResult
            // when the permission is granted, and a refusal does nothing.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, MICROFONO);
            return;
        }
        grabar();
    }

    @Override public void onRequestPermissionsResult(int pedido, String[] permisos, int[] concedidos) {
        if (pedido == MICROFONO && concedidos.length > 0 && concedidos[0] == PackageManager.PERMISSION_GRANTED) grabar();
    }

    private void grabar() {
        archivo = new File(getCacheDir(), "nota.ogg");
        MediaRecorder g = new MediaRecorder();
        try {
            g.setAudioSource(MediaRecorder.AudioSource.MIC);
            g.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            g.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            g.setOutputFile(archivo.getAbsolutePath());
            g.prepare();
            g.start();
        } catch (Exception e) {
            g.release();
            Ui.mostrar(aviso, "No se pudo grabar.");
            return;
        }
        // Set only after start succeeds; microfono treats grabadora being non-null as "recording".
        grabadora = g;
        mic.color(Ui.ROJO);
        Ui.mostrar(aviso, "Grabando… toca el micrófono otra vez para enviar.");
    }

    private void terminar() {
        MediaRecorder g = grabadora;
        // Cleared before stopping, so a tap that comes during the send starts a new recording
        // instead of stopping this one twice.
        grabadora = null;
        mic.color(Ui.AZUL);
        Ui.mostrar(aviso, "");
        byte[] grabado = null;
        // stop lanza si la grabación fue demasiado corta para tener audio.
        try { g.stop(); grabado = Files.readAllBytes(archivo.toPath()); } catch (Exception e) { }
        g.release();
        archivo.delete();
        // A failed recording goes on as an empty array, so OggOpus.arreglar always gets an array;
        // its result decides whether anything is sent.
        enviarNota(grabado == null ? new byte[0] : grabado);
    }

    /** Sube la nota ya grabada, con sus páginas Ogg rehechas; si no se puede, no manda nada. */
    void enviarNota(byte[] grabado) {
        byte[] ogg = OggOpus.arreglar(grabado);
        if (ogg == null) { Ui.mostrar(aviso, "No se pudo preparar la nota de voz."); return; }
        // The Ogg bytes are the request body, and the chat id travels in the query string.
        Api.subir(this, "chat_audio", conId(), ogg, "audio/ogg", this::respuesta);
    }

    private void menu() {
        // cual is the item's index: 0 opens VentaActivity plainly, and 1 adds modo "cotizar".
        new AlertDialog.Builder(this).setItems(new String[] {"Enviar un producto", "Cotizar y enviar"}, (d, cual) -> {
            Intent venta = new Intent(this, VentaActivity.class);
            venta.putExtra("id", id);
            // Passes the name as cargar last corrected it, not necessarily the one from the extra.
            venta.putExtra("nombre", nombre);
            if (cual == 1) venta.putExtra("modo", "cotizar");
            startActivity(venta);
        }).show();
    }
}
