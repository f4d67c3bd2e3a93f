/*
 * Drives the profile screen with Robolectric after logging in: switching brand, setting and
 * removing a profile photo, and logging out. perfil returns the ActivityController rather than the
 * activity, because a choice may recreate the screen and only c.get() gives the current instance.
 * ver waits on that instance. Dialog choices are made by item index on the latest dialog shown.
 */
package com.jalrivio.cotizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the profile, its photo, the brand and logging out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfilTest extends Prueba {

    private ActivityController<PerfilActivity> perfil() {
        entrarVendedora();
        ActivityController<PerfilActivity> c = Robolectric.buildActivity(PerfilActivity.class).setup();
        // Waits for the version row, which the tests take as the screen being ready.
        verTexto(c.get(), "Versión de la app");
        return c;
    }

    /** Waits for the text on the controller's current instance, which recreate replaces. */
    private static void ver(ActivityController<PerfilActivity> c, String texto) {
        try { esperar(() -> pantalla(c.get()).contains(texto)); }
        catch (AssertionError e) { throw new AssertionError("no \"" + texto + "\" in:\n" + pantalla(c.get())); }
    }

    private static void elegir(int opcion) {
        // Picks by index; the tests use 1 for the second brand and for the gallery, and 2 for
        // removing the photo.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(opcion);
    }

    @Test public void cambiarDeMarcaSobreviveAlRecrearYAlVolver() {
        ActivityController<PerfilActivity> c = perfil();
        assertTrue(pantalla(c.get()).contains("Jalrivio Motos\nToca para cambiarla"));
        tocar(c.get(), "Toca para cambiarla");
        elegir(1);
        // Uses ver rather than verTexto, since the choice may recreate the activity.
        ver(c, "Jalrivio Autos\nToca para cambiarla");
        PerfilActivity otra = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        verTexto(otra, "Jalrivio Autos\nToca para cambiarla");
        // A new profile screen shows the same brand, read from the unexa preferences, where unidad
        // holds 2 after item 1 is picked.
        assertEquals(2, otra.getSharedPreferences("unexa", Activity.MODE_PRIVATE).getInt("unidad", 0));
    }

    @Test public void unaFotoElegidaSeSubeYSeQuita() throws Exception {
        ActivityController<PerfilActivity> c = perfil();
        // With no photo, the initials and the offer to add one are shown.
        assertTrue(pantalla(c.get()).contains("AM\nPoner foto"));
        Bitmap rojo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        rojo.eraseColor(0xFFFF0000);
        // Written first, so the URI returned as the picker's result has an image behind it.
        try (OutputStream o = c.get().getContentResolver().openOutputStream(FotoProvider.uri("elegida.jpg"))) {
            rojo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        tocar(c.get(), "Poner foto");
        elegir(1);
        Intent pedido = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(FotoProvider.uri("elegida.jpg")));
        ver(c, "Cambiar foto");
        // The photo counts as shown once a visible ImageView has a drawable.
        esperar(() -> vistas(c.get().getWindow().getDecorView(), ImageView.class).stream()
            .anyMatch(i -> i.getVisibility() == View.VISIBLE && i.getDrawable() != null));

        tocar(c.get(), "Cambiar foto");
        // Item 2 removes the photo, and the initials come back.
        elegir(2);
        ver(c, "AM\nPoner foto");
    }

    @Test public void cerrarSesionVuelveAEntrarYElTokenViejoYaNoSirve() throws Exception {
        ActivityController<PerfilActivity> c = perfil();
        // Read before logging out, so the token can be tried against the server afterwards.
        String token = c.get().getSharedPreferences("unexa", Activity.MODE_PRIVATE).getString("token", "");
        // Logging out asks for confirmation, given through the dialog's positive button.
        tocar(c.get(), "Cerrar sesión");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(c.get()::isFinishing);
        Intent entrar = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(EntrarActivity.class.getName(), entrar.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so no earlier screen stays under the login
        // screen.
        assertTrue((entrar.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The old token sent as X-Token to yo must get an answer with salir set to true.
        HttpURLConnection yo = (HttpURLConnection) new URL(Api.servidor + "yo").openConnection();
        yo.setRequestProperty("X-Token", token);
        JSONObject r = new JSONObject(new String(yo.getInputStream().readAllBytes(), "UTF-8"));
        assertTrue(r.toString(), r.optBoolean("salir"));
    }
}
