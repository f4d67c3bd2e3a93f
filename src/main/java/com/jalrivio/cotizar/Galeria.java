/*
 * Builds a card with a horizontal strip of photo thumbnails and buttons to take a photo or pick
 * several from the device, and takes the activity's results back through resultado. New images are
 * shrunk off the UI thread by Fotos.preparar; while id is 0 they wait in pendientes and show as
 * "Por subir", otherwise they upload one after another with accionSubir. Server photos arrive
 * through mostrar and can be made principal or deleted, after which recargar runs. The hosting
 * activity must forward results to resultado and save and restore state through guardarEstado and
 * restaurar.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fila horizontal de fotos.
 * Si la entidad todavía no tiene id, conserva los bytes preparados para subirlos al
 * guardar y permite que el usuario los quite antes.
 */
public class Galeria {

    /**
     * Request codes given to startActivityForResult; resultado claims only results carrying one of
     * these.
     */
    public static final int CAMARA = 7001;
    public static final int GALERIA = 7002;

    private final Activity actividad;
    private final String accionSubir;
    private final String accionBorrar;
    private final String accionPrincipal;
    private final TextView aviso;
    private final LinearLayout tarjeta;
    private final LinearLayout fotos;
    private final TextView estado;
    private final Runnable recargar;
    /**
     * Prepared JPEG bytes not yet uploaded; entries are removed by array identity, so two
     * identical images stay separate.
     */
    private final List<byte[]> pendientes = new ArrayList<>();
    /**
     * Last server list given to mostrar; each item is read for url, principal and id.
     */
    private JSONArray actuales;
    /**
     * 0 means the entity has no id yet, which makes new photos queue in pendientes instead of
     * uploading.
     */
    private int id;
    /**
     * Name of the file the camera was told to write, kept across activity recreation so the result
     * can still be located.
     */
    private String fotoCamara;

    public Galeria(Activity actividad, String titulo, String accionSubir,
                   String accionBorrar, String accionPrincipal, TextView aviso, Runnable recargar) {

        this.actividad = actividad;
        this.accionSubir = accionSubir;
        this.accionBorrar = accionBorrar;
        this.accionPrincipal = accionPrincipal;
        this.aviso = aviso;
        this.recargar = recargar;

        tarjeta = Ui.tarjeta(actividad);
        tarjeta.addView(Ui.etiqueta(actividad, titulo));
        estado = Ui.texto(actividad, "", 12, Ui.SUAVE, false);
        tarjeta.addView(estado);

        HorizontalScrollView barra = new HorizontalScrollView(actividad);
        fotos = new LinearLayout(actividad);
        barra.addView(fotos);
        tarjeta.addView(barra, Ui.ancho(actividad, 6));

        LinearLayout botones = new LinearLayout(actividad);
        Button tomar = Ui.boton(actividad, "Tomar foto", Ui.AZUL, false);
        Button elegir = Ui.boton(actividad, "Galería", Ui.AZUL, false);
        LinearLayout.LayoutParams izquierda = new LinearLayout.LayoutParams(0, -2, 1);
        LinearLayout.LayoutParams derecha = new LinearLayout.LayoutParams(0, -2, 1);
        derecha.leftMargin = Ui.dp(actividad, 8);
        botones.addView(tomar, izquierda);
        botones.addView(elegir, derecha);
        tarjeta.addView(botones, Ui.ancho(actividad, 10));

        tomar.setOnClickListener(v -> tomar());
        elegir.setOnClickListener(v -> elegir());
    }

    public LinearLayout vista() {
        return tarjeta;
    }

    /**
     * A non-zero id only changes where later photos go; photos already queued still need
     * subirPendientes.
     */
    public void setId(int id) {
        this.id = id;
    }

    public boolean hayPendientes() {
        return !pendientes.isEmpty();
    }

    public void setEstado(String texto) {
        estado.setText(texto);
    }

    public void guardarEstado(Bundle salida) {
        // Must be paired with restaurar in the recreated activity, or a camera result arriving
        // afterwards finds fotoCamara null and is dropped.
        salida.putString("galeriaFoto", fotoCamara);
    }

    public void restaurar(Bundle guardado) {
        if (guardado != null) fotoCamara = guardado.getString("galeriaFoto");
    }

    public void mostrar(JSONArray array) {
        actuales = array;
        pintar();
    }

    private void tomar() {
        // A timestamped name gives each capture its own file in FotoProvider's folder.
        fotoCamara = "foto_" + System.currentTimeMillis() + ".jpg";
        Uri destino = FotoProvider.uri(fotoCamara);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destino);
        // The URI also goes into ClipData so the read and write grant flags reach the camera app
        // for it.
        intent.setClipData(ClipData.newRawUri("foto", destino));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            actividad.startActivityForResult(intent, CAMARA);
        } catch (Exception error) {
            Ui.mostrar(aviso, "No se encontró una app de cámara en este celular.");
        }
    }

    private void elegir() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Multiple picks come back as ClipData, a single one possibly only as getData; resultado
        // handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            actividad.startActivityForResult(Intent.createChooser(intent, "Elegir fotos"), GALERIA);
        } catch (Exception error) {
            Ui.mostrar(aviso, "No se encontró la galería.");
        }
    }

    /** Devuelve true cuando el resultado corresponde a esta galería. */
    public boolean resultado(int codigo, int resultado, Intent datos) {
        if (codigo != CAMARA && codigo != GALERIA) return false;
        // A cancelled result still counts as handled, so the caller should not pass it on.
        if (resultado != Activity.RESULT_OK) return true;

        List<Uri> origenes = new ArrayList<>();
        if (codigo == CAMARA && fotoCamara != null) {
            origenes.add(FotoProvider.uri(fotoCamara));
        }
        if (codigo == GALERIA && datos != null) {
            if (datos.getClipData() != null) {
                for (int indice = 0; indice < datos.getClipData().getItemCount(); indice++) {
                    origenes.add(datos.getClipData().getItemAt(indice).getUri());
                }
            } else if (datos.getData() != null) {
                origenes.add(datos.getData());
            }
        }
        if (origenes.isEmpty()) return true;

        estado.setText("Preparando " + origenes.size() + " foto(s)…");
        // Copied to a local because fotoCamara may change with a new capture before the thread
        // finishes.
        final String temporal = codigo == CAMARA ? fotoCamara : null;
        new Thread(() -> {
            List<byte[]> preparadas = new ArrayList<>();
            for (Uri origen : origenes) {
                byte[] bytes = Fotos.preparar(actividad, origen);
                if (bytes != null) preparadas.add(bytes);
            }
            // The camera file is deleted after its bytes are prepared, whether or not preparation
            // succeeded.
            if (temporal != null) new File(FotoProvider.carpeta(actividad), temporal).delete();
            actividad.runOnUiThread(() -> {
                // Example: picking 3 images where one fails to decode leaves 2 prepared and shows
                // the warning once.
                if (preparadas.size() < origenes.size()) {
                    Ui.mostrar(aviso, "Alguna foto no se pudo leer y se omitió.");
                }
                // id is read only when the thread finishes, so if the entity was saved meanwhile
                // the photos upload directly.
                if (id == 0) {
                    pendientes.addAll(preparadas);
                    estado.setText("");
                    pintar();
                } else {
                    subir(preparadas, recargar);
                }
            });
        }).start();
        return true;
    }

    public void subirPendientes(Runnable despues) {
        // Copies and then clears the queue so the upload runs over a fixed list and the queue is
        // already empty when callbacks fire.
        List<byte[]> lista = new ArrayList<>(pendientes);
        pendientes.clear();
        subir(lista, despues);
    }

    private void subir(List<byte[]> pendientes, Runnable despues) {
        // Recursion ends here; despues runs once after the last upload, and at once when the list
        // starts empty.
        if (pendientes.isEmpty()) {
            estado.setText("");
            despues.run();
            return;
        }
        estado.setText("Subiendo foto… quedan " + pendientes.size());
        Map<String, String> extra = new HashMap<>();
        extra.put("id", String.valueOf(id));
        // Sends only the first image, and its callback continues with the rest, so uploads are
        // strictly sequential; a failure shows the error but the remaining images are still sent.
        Api.subirFoto(actividad, accionSubir, extra, pendientes.get(0), respuesta -> {
            if (!respuesta.optBoolean("ok")) {
                Ui.mostrar(aviso, respuesta.optString("error"));
            }
            subir(pendientes.subList(1, pendientes.size()), despues);
        });
    }

    private void pintar() {
        // Rebuilds the whole strip each time: server photos first, then queued ones.
        fotos.removeAllViews();
        int lado = Ui.dp(actividad, 92);
        if (actuales != null) {
            for (int indice = 0; indice < actuales.length(); indice++) {
                JSONObject foto = actuales.optJSONObject(indice);
                FrameLayout cuadro = cuadro(lado);
                ImageView imagen = (ImageView) cuadro.getChildAt(0);
                // The thumbnail loads asynchronously, and the ImageView is filled only if a bitmap
                // arrives.
                Api.imagen(foto.optString("url"), 300, mapa -> {
                    if (mapa != null) imagen.setImageBitmap(mapa);
                });
                if (foto.optBoolean("principal")) cuadro.addView(etiqueta("Principal"));
                // Id and principal flag are held in locals so each click handler keeps its own
                // photo's values.
                int fotoId = foto.optInt("id");
                boolean principal = foto.optBoolean("principal");
                cuadro.setOnClickListener(v -> opciones(fotoId, principal));
                fotos.addView(cuadro);
            }
        }
        for (byte[] bytes : pendientes) {
            FrameLayout cuadro = cuadro(lado);
            Bitmap miniatura = Fotos.decodificar(bytes, 300);
            ((ImageView) cuadro.getChildAt(0)).setImageBitmap(miniatura);
            cuadro.addView(etiqueta("Por subir"));
            // Removing a queued photo redraws the strip so its thumbnail and the count disappear.
            cuadro.setOnClickListener(v -> {
                new AlertDialog.Builder(actividad).setMessage("¿Quitar esta foto?")
                        .setPositiveButton("Quitar", (dialogo, indice) -> { pendientes.remove(bytes); pintar(); })
                        .setNegativeButton("Cancelar", null).show();
            });
            fotos.addView(cuadro);
        }
        int total = (actuales != null ? actuales.length() : 0) + pendientes.size();
        // The hint is replaced only when the status is empty or already shows one of these hints,
        // so progress messages such as "Preparando" or "Subiendo" stay visible.
        if (estado.getText().length() == 0 || estado.getText().toString().startsWith("Sin fotos")
                || estado.getText().toString().startsWith("Toca") || estado.getText().toString().startsWith("Se subirán")) {
            estado.setText(total == 0
                    ? "Sin fotos. La primera será la principal."
                    : (id == 0 ? "Se subirán al guardar." : "Toca una foto para hacerla principal o borrarla."));
        }
    }

    private FrameLayout cuadro(int lado) {
        FrameLayout cuadro = new FrameLayout(actividad);
        LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(lado, lado);
        parametros.rightMargin = Ui.dp(actividad, 8);
        cuadro.setLayoutParams(parametros);
        cuadro.setBackground(Ui.fondo(actividad, Ui.FONDO, Ui.BORDE, 8));
        ImageView imagen = new ImageView(actividad);
        imagen.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cuadro.addView(imagen, new FrameLayout.LayoutParams(-1, -1));
        return cuadro;
    }

    private TextView etiqueta(String texto) {
        TextView etiqueta = Ui.texto(actividad, texto, 10, Color.WHITE, true);
        etiqueta.setBackgroundColor(Color.parseColor("#B30F1B3D"));
        etiqueta.setGravity(Gravity.CENTER);
        etiqueta.setPadding(0, Ui.dp(actividad, 2), 0, Ui.dp(actividad, 2));
        FrameLayout.LayoutParams parametros = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        etiqueta.setLayoutParams(parametros);
        return etiqueta;
    }

    private void opciones(int fotoId, boolean principal) {
        List<String> opciones = new ArrayList<>();
        if (!principal) opciones.add("Hacer principal");
        opciones.add("Borrar foto");
        new AlertDialog.Builder(actividad).setItems(opciones.toArray(new String[0]), (dialogo, opcion) -> {
            // The action is chosen by the tapped label rather than its position, since "Hacer
            // principal" is missing for the current principal photo and the indices shift.
            String accion = opciones.get(opcion).startsWith("Hacer") ? accionPrincipal : accionBorrar;
            Map<String, String> extra = new HashMap<>();
            // The entity id travels along with the photo id, and recargar runs after every reply,
            // success or not.
            extra.put("id", String.valueOf(id));
            extra.put("foto_id", String.valueOf(fotoId));
            Api.postForm(actividad, accion, extra, respuesta -> {
                if (!respuesta.optBoolean("ok")) Ui.mostrar(aviso, respuesta.optString("error"));
                recargar.run();
            });
        }).show();
    }
}
