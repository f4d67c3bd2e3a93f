/*
 * Robolectric tests for the vehicle yard list and the vehicle editor, driven through helpers
 * inherited from Prueba that tap, type and wait for on-screen text. Photos are real JPEGs that
 * jpeg writes through FotoProvider URIs and then hands back as activity results. fotos finds them
 * on screen by sampling the centre pixel of each loaded thumbnail. Native graphics mode is needed
 * so that compression, decoding and getPixel give real colours. The first test keeps one list
 * controller and pauses and resumes it after each save before checking the yard again.
 */
package com.jalrivio.cotizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The yard: its search, and entering and editing a vehicle with its photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehiculosTest extends Prueba {

    /** Writes a one-colour JPEG through FotoProvider, as a camera or gallery app would. */
    private static Uri jpeg(Uri uri, int color) throws Exception {
        // A 64x48 bitmap filled with one colour. JPEG at quality 90 is lossy, so fotos compares
        // colours with a tolerance rather than exactly.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Try-with-resources closes the stream before returning, so the whole file is written
        // before the screen under test reads it.
        try (OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return uri;
    }

    /** The loaded thumbnails on screen that show about that colour. */
    private static List<ImageView> fotos(Activity a, int color) {
        List<ImageView> r = new ArrayList<>();
        for (ImageView i : vistas(a.getWindow().getDecorView(), ImageView.class)) {
            // Skips icons and any thumbnail whose bitmap has not loaded yet.
            if (!(i.getDrawable() instanceof BitmapDrawable)) continue;
            Bitmap b = ((BitmapDrawable) i.getDrawable()).getBitmap();
            int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            // The sum of absolute channel differences must stay under 60. A red JPEG decoding to
            // (250,2,0) gives 5+2+0=7 and counts. A green pixel checked against red gives
            // 255+255+0=510 and is rejected.
            if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                    + Math.abs(Color.blue(p) - Color.blue(color)) < 60) r.add(i);
        }
        return r;
    }

    private static ActivityController<VehiculosActivity> patio() {
        entrarVendedora();
        // setup() creates, starts and resumes the activity, after entrarVendedora has run.
        return Robolectric.buildActivity(VehiculosActivity.class).setup();
    }

    @Test public void unVehiculoNuevoConFotosSeEditaYSeVeEnElPatio() throws Exception {
        ActivityController<VehiculosActivity> lista = patio();
        VehiculosActivity patio = lista.get();
        verTexto(patio, "Toyota Hilux 2021");
        tocar(patio, "+ Ingresar vehículo");
        VehiculoActivity v = siguiente(patio, VehiculoActivity.class);
        verTexto(v, "Reservado");
        escribir(v, "Ej.: Honda", "Suzuki");
        escribir(v, "Ej.: CB190R", "Gixxer");
        campo(v, "Ej.: 2024").setText("2023");
        campo(v, "Ej.: 1234-AB").setText("XYZ-789");
        campo(v, "0.00").setText("9990");
        tocar(v, "US$");
        tocar(v, "Reservado");

        // Two photos picked before the first save wait for it.
        tocar(v, "Galería");
        // A raw-URI ClipData with two items stands in for a multi-selection from the gallery.
        ClipData clip = ClipData.newRawUri("", jpeg(FotoProvider.uri("rojo.jpg"), Color.RED));
        clip.addItem(new ClipData.Item(jpeg(FotoProvider.uri("verde.jpg"), Color.GREEN)));
        Intent elegidas = new Intent();
        elegidas.setClipData(clip);
        // Answers the very intent the editor started, so its result handler receives the picked
        // photos.
        shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivityForResult().intent, Activity.RESULT_OK, elegidas);
        // The vehicle has no record yet, so both photos are listed as pending.
        verTexto(v, "Se subirán al guardar.\nPor subir\nPor subir\n");
        tocar(v, "Guardar vehículo");
        esperar(v::isFinishing);
        lista.pause().resume();
        verTexto(patio, "Suzuki Gixxer 2023\nXYZ-789 · Reservado\nUS$ 9,990.00");
        // The yard shows the red photo, the first one picked, exactly once.
        esperar(() -> fotos(patio, Color.RED).size() == 1);

        // On the saved vehicle a camera capture goes up at once.
        tocar(patio, "Suzuki Gixxer");
        VehiculoActivity e = siguiente(patio, VehiculoActivity.class);
        esperar(() -> fotos(e, Color.GREEN).size() == 1);
        // The stored price comes back formatted with two decimals.
        assertEquals("9990.00", campo(e, "0.00").getText().toString());
        tocar(e, "Tomar foto");
        Intent camara = shadowOf(e).getNextStartedActivityForResult().intent;
        // Writes the blue photo to the EXTRA_OUTPUT URI the editor gave the camera. The result
        // data is null, as a camera app returns when it writes to that URI.
        jpeg(camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
        shadowOf(e).receiveResult(camara, Activity.RESULT_OK, null);
        esperar(() -> fotos(e, Color.BLUE).size() == 1);
        // No pending label appears, because the vehicle already exists and the capture is uploaded
        // straight away.
        assertFalse(pantalla(e).contains("Por subir"));

        // A new price and the camera photo made principal show back in the yard.
        campo(e, "0.00").setText("10500");
        ((View) fotos(e, Color.BLUE).get(0).getParent()).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The test treats a second child in the blue photo's container as the mark that it is now
        // principal.
        esperar(() -> fotos(e, Color.BLUE).stream().anyMatch(i -> ((ViewGroup) i.getParent()).getChildCount() == 2));
        tocar(e, "Guardar vehículo");
        esperar(e::isFinishing);
        lista.pause().resume();
        verTexto(patio, "US$ 10,500.00");
        esperar(() -> fotos(patio, Color.BLUE).size() == 1);
    }

    @Test public void laBusquedaHallaPorPlacaYAvisaCuandoNoHayNada() {
        VehiculosActivity patio = patio().get();
        verTexto(patio, "Toyota Hilux 2021\nSin placa · Reservado\nUS$ 28,500.00");
        // A lowercase plate still matches the stored "1234-AB".
        escribir(patio, "Placa, marca o modelo", "1234-ab");
        esperar(() -> !pantalla(patio).contains("Toyota"));
        assertTrue(pantalla(patio).contains("Honda CB190R 2024\n1234-AB · Disponible\nS/ 14,990.00"));
        escribir(patio, "Placa, marca o modelo", "ZZZ-000");
        verTexto(patio, "No hay vehículos con esa búsqueda.");
    }

    @Test public void sinMarcaOConUnPrecioQueElServidorRechazaNoSeGuarda() {
        entrarVendedora();
        VehiculoActivity v = Robolectric.buildActivity(VehiculoActivity.class).setup().get();
        verTexto(v, "Disponible");
        campo(v, "Ej.: CB190R").setText("Hilux");
        // Price 0 with no brand fails on the brand check first. Once the brand is filled in, only
        // the server's price rejection remains.
        campo(v, "0.00").setText("0");
        tocar(v, "Guardar vehículo");
        assertTrue(pantalla(v).contains("Escribe la marca."));
        campo(v, "Ej.: Honda").setText("Toyota");
        tocar(v, "Guardar vehículo");
        verTexto(v, "El precio debe ser mayor que cero.");
        assertFalse(v.isFinishing());
    }

    /**
     * A content URI whose path is an encoded "../" must not open, so the resolver is expected to
     * throw.
     */
    @Test(expected = FileNotFoundException.class) public void fotoProviderNoAbreRutas() throws Exception {
        RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(
            Uri.parse("content://" + FotoProvider.AUTORIDAD + "/..%2Ffuera.jpg"), "w");
    }
}
