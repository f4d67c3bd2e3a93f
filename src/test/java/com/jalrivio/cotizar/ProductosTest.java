/*
 * Takes one product through its life. It appears on the list, is created with a photo chosen
 * before saving, and then shows on the list and in a new quote's search. An edit of its price then
 * shows in both places. The list's controller is kept so that pause().resume() can bring the list
 * back after the product screen finishes. verCotizable checks the price a quote shows: the price
 * before tax plus 18 % IGV.
 */
package com.jalrivio.cotizar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Products: list, search, create, edit and photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductosTest extends Prueba {

    @Test public void unProductoNuevoConFotoSaleEnLaListaYEnLaCotizacionYSeEdita() throws Exception {
        entrarVendedora();
        ActivityController<ProductosActivity> control = Robolectric.buildActivity(ProductosActivity.class).setup();
        ProductosActivity lista = control.get();
        verTexto(lista, "Casco integral certificado");
        assertTrue(pantalla(lista).contains("S/ 150.00 sin IGV"));

        tocar(lista, "+ Nuevo producto");
        ProductoActivity nuevo = siguiente(lista, ProductoActivity.class);
        campo(nuevo, "Ej.: CAS-100").setText("GUA-01");
        campo(nuevo, "0.00").setText("45.5");
        tocar(nuevo, "Guardar producto");
        // Saving without a description is refused with a message, and the screen stays open.
        verTexto(nuevo, "Escribe la descripción.");

        // Una foto elegida antes de guardar queda por subir.
        Uri foto = FotoProvider.uri("elegida.jpg");
        try (OutputStream salida = nuevo.getContentResolver().openOutputStream(foto)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, salida);
        }
        tocar(nuevo, "Galería");
        // The gallery request is answered directly with the URI of the JPEG written above.
        shadowOf(nuevo).receiveResult(shadowOf(nuevo).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(foto));
        // Before saving, the photo shows as waiting to be uploaded.
        verTexto(nuevo, "Por subir");

        escribir(nuevo, "Ej.: Casco integral certificado", "Guantes de cuero");
        // The stock field, found by its hint 0.
        campo(nuevo, "0").setText("3");
        tocar(nuevo, "Guardar producto");
        esperar(nuevo::isFinishing);

        // Pausing and resuming the list lets it show the product just saved.
        control.pause().resume();
        verTexto(lista, "Guantes de cuero");
        assertTrue(pantalla(lista).contains("GUA-01 · Stock 3\nS/ 45.50 sin IGV"));
        esperar(() -> vistas(lista.getWindow().getDecorView(), ImageView.class).stream().anyMatch(i -> i.getDrawable() != null));
        // 45.50 × 1.18 = 53.69.
        verCotizable("S/ 53.69");

        tocar(lista, "Guantes de cuero");
        ProductoActivity editar = siguiente(lista, ProductoActivity.class);
        // The edit form's price fills in after the screen opens, so the test waits for it before
        // changing it.
        esperar(() -> campo(editar, "0.00").getText().toString().equals("45.5"));
        verTexto(editar, "Principal");
        campo(editar, "0.00").setText("50");
        tocar(editar, "Guardar producto");
        esperar(editar::isFinishing);

        control.pause().resume();
        verTexto(lista, "S/ 50.00 sin IGV");
        // 50 × 1.18 = 59.00.
        verCotizable("S/ 59.00");
    }

    /** A new quote's search finds the product at the price given, with IGV. */
    private static void verCotizable(String precio) {
        NuevaActivity cotizacion = Robolectric.buildActivity(NuevaActivity.class).setup().get();
        campo(cotizacion, "Escribe el nombre o el código").setText("guantes");
        // Name and price with IGV appear on consecutive lines of one result.
        verTexto(cotizacion, "Guantes de cuero\n" + precio);
    }
}
