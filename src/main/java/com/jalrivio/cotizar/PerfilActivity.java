/*
 * Shows the user's profile. On creation it asks the server for "yo", stores the answer through
 * Perfil.recordar and draws it in pintar; a failed answer either logs out, when it carries salir,
 * or shows its error. The photo can be taken with the camera, picked from the gallery or removed.
 * A camera shot goes to a file named in fotoCamara, which survives recreation through the saved
 * state, and onActivityResult prepares the image off the main thread and uploads it. Each
 * successful change ends in recreate, which fetches the profile again and redraws it.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** El perfil del usuario (foto, datos, cerrar sesión). */
public class PerfilActivity extends Activity {
    private LinearLayout contenido;
    /**
     * aviso stays out of the layout until an error needs it.
     */
    private TextView aviso, textoIniciales;
    private ImageView foto;
    /**
     * Name of the file the camera writes into; it stays null until a capture is started.
     */
    private String fotoCamara;
    private static final int CAMARA = 8001, GALERIA = 8002;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        contenido = Ui.pantalla(this, raiz, true, "Perfil");
        setContentView(raiz);
        aviso = Ui.aviso(this);
        Ui.barra(this, raiz, 4);

        Api.get(this, "yo", null, resp -> {
            if (!resp.optBoolean("ok")) {
                if (resp.optBoolean("salir")) {
                    Perfil.salir(this);
                    return;
                }
                // On failure the content is still empty, so the notice is simply appended.
                contenido.addView(aviso);
                Ui.mostrar(aviso, resp.optString("error"));
                return;
            }
            Perfil.recordar(this, resp);
            pintar(resp);
        });
    }

    private void pintar(JSONObject u) {
        // Clearing also detaches aviso, which is why avisar checks its parent before adding it
        // again.
        contenido.removeAllViews();
        String nombre = u.optString("nombre");

        LinearLayout tarjeta = Ui.tarjeta(this);
        tarjeta.setGravity(Gravity.CENTER_HORIZONTAL);
        tarjeta.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 18));

        // Foto (o iniciales si no tiene): tocarla elige tomar/galería/quitar.
        FrameLayout toca = new FrameLayout(this);
        // The initials sit under the ImageView in the same frame. The image stays GONE until
        // mostrarFoto hides the initials, so a failed download leaves the initials showing.
        textoIniciales = Ui.texto(this, iniciales(nombre), 30, Color.WHITE, true);
        textoIniciales.setGravity(Gravity.CENTER);
        textoIniciales.setBackground(Ui.fondo(this, Ui.AZUL, 0, 99));
        toca.addView(textoIniciales, new FrameLayout.LayoutParams(-1, -1));
        foto = new ImageView(this);
        foto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        foto.setVisibility(View.GONE);
        toca.addView(foto, new FrameLayout.LayoutParams(-1, -1));
        // Whether the server sent a photo URL decides if "Quitar foto" is offered.
        toca.setOnClickListener(v -> opcionesFoto(!u.optString("foto").isEmpty()));
        tarjeta.addView(toca, new LinearLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92)));

        TextView cambiar = Ui.texto(this, u.optString("foto").isEmpty() ? "Poner foto" : "Cambiar foto", 13, Ui.AZUL, true);
        cambiar.setPadding(0, Ui.dp(this, 6), 0, 0);
        cambiar.setOnClickListener(v -> opcionesFoto(!u.optString("foto").isEmpty()));
        tarjeta.addView(cambiar);
        if (!u.optString("foto").isEmpty()) {
            // The bitmap arrives later; a null one keeps the initials.
            Api.imagen(u.optString("foto"), 300, bmp -> {
                if (bmp != null) mostrarFoto(bmp);
            });
        }

        TextView n = Ui.texto(this, nombre, 19, Ui.TINTA, true);
        n.setGravity(Gravity.CENTER);
        n.setPadding(0, Ui.dp(this, 10), 0, 0);
        tarjeta.addView(n);
        TextView correo = Ui.texto(this, u.optString("email"), 13, Ui.SUAVE, false);
        correo.setGravity(Gravity.CENTER);
        tarjeta.addView(correo);
        contenido.addView(tarjeta);

        LinearLayout ficha = Ui.tarjeta(this);
        ficha.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        fila(ficha, "Empresa", u.optString("empresa") + (u.optString("empresa_ruc").isEmpty() ? "" : "\nRUC " + u.optString("empresa_ruc")), null);
        JSONArray unidades = u.optJSONArray("unidades");
        int unidadId = u.optInt("unidad_id");
        String marca = "";
        if (unidades != null) {
            // Same lookup as Perfil.recordar: the last unit whose id matches supplies the brand,
            // or an empty string if none matches.
            for (int i = 0; i < unidades.length(); i++)
                if (unidades.optJSONObject(i).optInt("id") == unidadId)
                    marca = unidades.optJSONObject(i).optString("nombre");
        }
        boolean varias = unidades != null && unidades.length() > 1;
        // Only with more than one unit is the row tappable and given a chevron.
        fila(ficha, "Marca con la que trabajas", marca + (varias ? "\nToca para cambiarla" : ""), varias ? (() -> elegirMarca(unidades, unidadId)) : null);
        fila(ficha, "Versión de la app", "9.3", null);
        contenido.addView(ficha);

        TextView salir = Ui.texto(this, "Cerrar sesión", 16, Ui.ROJO, true);
        salir.setGravity(Gravity.CENTER);
        salir.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        salir.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("¿Cerrar sesión en este celular?")
                .setPositiveButton("Salir", (d, i) -> Api.postForm(this, "salir", null, resp -> Perfil.salir(this)))
                .setNegativeButton("Cancelar", null).show());
        contenido.addView(salir);
    }

    /**
     * Adds a label and value row to ficha, with a 1dp divider before every row except the first; a
     * chevron and a click handler are added only when alTocar is given.
     */
    private void fila(LinearLayout ficha, String arriba, String abajo, Runnable alTocar) {
        LinearLayout f = new LinearLayout(this);
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(Ui.texto(this, arriba, 12, Ui.SUAVE, false));
        txt.addView(Ui.texto(this, abajo, 15, Ui.TINTA, true));
        f.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        if (alTocar != null) {
            f.addView(Ui.texto(this, "›", 24, Ui.SUAVE, false));
            f.setOnClickListener(v -> alTocar.run());
        }
        if (ficha.getChildCount() > 0) {
            View linea = new View(this);
            linea.setBackgroundColor(Ui.BORDE);
            ficha.addView(linea, new LinearLayout.LayoutParams(-1, Ui.dp(this, 1)));
        }
        ficha.addView(f);
    }

    private void elegirMarca(JSONArray unidades, int actual) {
        String[] nombres = new String[unidades.length()];
        // If no unit matches actual, the first one is preselected.
        int sel = 0;
        for (int i = 0; i < unidades.length(); i++) {
            nombres[i] = unidades.optJSONObject(i).optString("nombre");
            if (unidades.optJSONObject(i).optInt("id") == actual) sel = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("¿Con qué marca trabajas?")
                .setSingleChoiceItems(nombres, sel, (d, i) -> {
                    // Saving the choice and then recreating rebuilds the screen from a fresh
                    // profile request.
                    Api.guardarUnidad(this, unidades.optJSONObject(i).optInt("id"), nombres[i]);
                    d.dismiss();
                    recreate();
                }).show();
    }

    private void mostrarFoto(Bitmap bmp) {
        // Recorte circular para que se vea la foto final, ya centrada, en un círculo.
        int lado = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap redonda = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(redonda);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader sh = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate(-(bmp.getWidth() - lado) / 2f, -(bmp.getHeight() - lado) / 2f);
        sh.setLocalMatrix(m);
        p.setShader(sh);
        c.drawCircle(lado / 2f, lado / 2f, lado / 2f, p);
        foto.setImageBitmap(redonda);
        foto.setVisibility(View.VISIBLE);
        textoIniciales.setVisibility(View.GONE);
    }

    private void opcionesFoto(boolean tieneFoto) {
        List<String> ops = new ArrayList<>();
        ops.add("Tomar foto"); ops.add("Elegir de la galería");
        if (tieneFoto) ops.add("Quitar foto");
        new AlertDialog.Builder(this).setTitle("Foto de perfil")
                .setItems(ops.toArray(new String[0]), (d, which) -> {
                    // The chosen label decides the action by its prefix; any entry that is neither
                    // Tomar nor Elegir is the removal entry.
                    String op = ops.get(which);
                    if (op.startsWith("Tomar")) {
                        // El nombre del archivo queda en fotoCamara (y en el Bundle)
                        // para leerlo y borrarlo al volver de la cámara.
                        fotoCamara = "perfil_" + System.currentTimeMillis() + ".jpg";
                        // FotoProvider.uri gives the URI for that file; the clip data and both
                        // grant flags pass it to the camera app so the app can write there.
                        Uri destino = FotoProvider.uri(fotoCamara);
                        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, destino);
                        in.setClipData(ClipData.newRawUri("foto", destino));
                        in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // startActivityForResult throws when no app handles the intent, and
                        // catching it turns that into a notice.
                        try { startActivityForResult(in, CAMARA); } catch (Exception e) { avisar("No se encontró una app de cámara."); }
                    } else if (op.startsWith("Elegir")) {
                        Intent in = new Intent(Intent.ACTION_GET_CONTENT); in.setType("image/*");
                        try { startActivityForResult(Intent.createChooser(in, "Elegir foto"), GALERIA); } catch (Exception e) { avisar("No se encontró la galería."); }
                    } else {
                        // The screen is recreated once the removal succeeds; a refusal stays as a notice.
                        Api.postForm(this, "perfil_foto_quitar", null, resp -> { if (!resp.optBoolean("ok")) avisar(resp.optString("error")); else recreate(); });
                    }
                }).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle salida) {
        super.onSaveInstanceState(salida);
        // The camera app may stay open long enough for this activity to be destroyed; keeping the
        // name in the Bundle lets onActivityResult still find the file.
        salida.putString("fotoCamara", fotoCamara);
    }

    @Override
    protected void onRestoreInstanceState(Bundle guardado) {
        super.onRestoreInstanceState(guardado);
        fotoCamara = guardado.getString("fotoCamara");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        // For the camera, the image is the file it was told to write, since the result may carry
        // no data; for the gallery, it is the URI in the result. If fotoCamara is null, the camera
        // case also falls back to the result's data.
        Uri fuente = (requestCode == CAMARA && fotoCamara != null) ? FotoProvider.uri(fotoCamara) : (data != null ? data.getData() : null);
        if (fuente == null) return;
        // The name is copied before the thread starts, so the file deleted is the one this result
        // belongs to even if fotoCamara changes meanwhile.
        final String refCamara = (requestCode == CAMARA) ? fotoCamara : null;
        new Thread(() -> {
            // The image is prepared on this worker thread, and a null result is reported as
            // unreadable.
            byte[] bytes = Fotos.preparar(this, fuente);
            // Se borra SIEMPRE, aunque la preparación haya fallado.
            if (refCamara != null) new File(FotoProvider.carpeta(this), refCamara).delete();
            // The notice and the upload run back on the main thread.
            runOnUiThread(() -> {
                if (bytes == null) { avisar("No se pudo leer la foto."); return; }
                Api.subirFoto(this, "perfil_foto", new HashMap<>(), bytes, resp -> {
                    if (!resp.optBoolean("ok")) { avisar(resp.optString("error")); return; }
                    // Recreating reloads the profile, which then carries the new photo.
                    recreate();
                });
            });
        }).start();
    }

    private void avisar(String t) {
        // A view can have only one parent, so aviso is inserted at the top only when it is not
        // already attached.
        if (aviso.getParent() == null) contenido.addView(aviso, 0);
        Ui.mostrar(aviso, t);
    }

    /**
     * Takes the first letters of the first two whitespace-separated words, upper-cased: "  ana
     * maria lopez" gives "AM", and a blank name gives "?".
     */
    private static String iniciales(String nombre) {
        StringBuilder r = new StringBuilder();
        for (String p : nombre.trim().split("\\s+"))
            if (!p.isEmpty() && r.length() < 2) r.append(Character.toUpperCase(p.charAt(0)));
        return r.length() == 0 ? "?" : r.toString();
    }
}
