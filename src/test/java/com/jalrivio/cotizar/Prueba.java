package com.jalrivio.cotizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Base of the screen tests: a fresh stand-in server for each test, and ways to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
    private Process servidor;

    @Before public void arrancarServidor() throws Exception {
        servidor = new ProcessBuilder("python3", "stubs/servidor.py", "0").redirectErrorStream(true).start();
        String linea = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        assertNotNull("the stand-in server did not start", linea);
        Api.servidor = linea.substring(linea.indexOf("http"));
    }

    @After public void pararServidor() { servidor.destroy(); }

    /** Runs the main looper, delayed tasks included, until the condition holds (10 s at most). */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condicion.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting");
    }

    /** Every visible text under v, one per line. */
    protected static String textos(View v) {
        StringBuilder s = new StringBuilder();
        juntar(v, s);
        return s.toString();
    }

    private static void juntar(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), s);
    }

    protected static String pantalla(Activity a) { return textos(a.getWindow().getDecorView()); }

    /** Waits until the screen shows the text. */
    protected static void verTexto(Activity a, String texto) {
        try { esperar(() -> pantalla(a).contains(texto)); }
        catch (AssertionError e) { throw new AssertionError("no \"" + texto + "\" in:\n" + pantalla(a)); }
    }

    /** The views of the given class under v, in order. */
    protected static <T extends View> List<T> vistas(View v, Class<T> tipo) {
        List<T> r = new ArrayList<>();
        if (tipo.isInstance(v)) r.add(tipo.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(vistas(((ViewGroup) v).getChildAt(i), tipo));
        return r;
    }

    /** The field whose hint is the given one. */
    protected static EditText campo(Activity a, String hint) {
        for (EditText e : vistas(a.getWindow().getDecorView(), EditText.class))
            if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no field " + hint);
    }

    /** Types texto over the field's text through the connection that a soft keyboard gets. */
    protected static void escribir(Activity a, String hint, String texto) {
        EditText e = campo(a, hint);
        e.selectAll();
        e.onCreateInputConnection(new EditorInfo()).commitText(texto, 1);
    }

    /** Taps the nearest clickable view that holds the text. */
    protected static void tocar(Activity a, String texto) {
        for (TextView t : vistas(a.getWindow().getDecorView(), TextView.class)) {
            if (t.getVisibility() == View.VISIBLE && t.getText().toString().contains(texto)) {
                View v = t;
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + texto);
    }

    /** Opens the screen that a started, checking its class. */
    protected static <T extends Activity> T siguiente(Activity a, Class<T> tipo) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen was started", i);
        assertEquals(tipo.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(tipo, i).setup().get();
    }

    /** Logs in through the launcher as a user does and returns the home screen. */
    protected static InicioActivity entrar(String email, String clave) {
        EntrarActivity e = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        campo(e, "tu@empresa.pe").setText(email);
        campo(e, "").setText(clave);
        tocar(e, "Entrar");
        esperar(e::isFinishing);
        InicioActivity inicio = siguiente(e, InicioActivity.class);
        esperar(() -> pantalla(inicio).contains("Tipo de cambio") && !pantalla(inicio).contains("Consultando"));
        return inicio;
    }

    protected static InicioActivity entrarVendedora() { return entrar("ana@jalrivio.pe", "ana123"); }
}
