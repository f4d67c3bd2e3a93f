/*
 * Drives the quotes screens with Robolectric against the server that Prueba starts for each test.
 * It checks the section hub's links, a new quote built from a document lookup and product
 * searches, and that quote's detail and list row. It also checks sending a quote by WhatsApp and
 * the form's error messages. Tests either start from home or build a screen directly with the
 * extra it reads, seccion or id, after logging in so that a session is saved. Amounts are checked
 * as the screens show them, with IGV at 18 %.
 */
package com.jalrivio.cotizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The quotes: the section hubs, a new quote end to end, its detail and sending it. */
public class CotizacionesTest extends Prueba {

    @Test public void laSeccionAbreSusOpciones() {
        InicioActivity inicio = entrarVendedora();
        tocar(inicio, "Nueva y mis cotizaciones");
        SeccionActivity s = siguiente(inicio, SeccionActivity.class);
        // Both options are tapped on one hub; siguiente takes each started intent in turn, so each
        // check sees only its own tap.
        tocar(s, "Nueva cotización");
        siguiente(s, NuevaActivity.class);
        tocar(s, "Mis cotizaciones");
        siguiente(s, ListaActivity.class);

        // seccion 3 is the value home sends for the yard link, as EntrarTest checks.
        SeccionActivity v = Robolectric.buildActivity(SeccionActivity.class,
            new Intent().putExtra("seccion", 3)).setup().get();
        tocar(v, "Ingresar vehículo");
        Intent i = shadowOf(v).getNextStartedActivity();
        assertEquals(VehiculoActivity.class.getName(), i.getComponent().getClassName());
        // Entering a vehicle starts the form with no id extra.
        assertFalse(i.hasExtra("id"));
    }

    @Test public void unaCotizacionNuevaDeExtremoAExtremo() {
        entrarVendedora();
        NuevaActivity n = Robolectric.buildActivity(NuevaActivity.class).setup().get();
        verTexto(n, "Comisión por pago");
        // An 11-digit number is a RUC; the lookup fills the name field.
        campo(n, "8 u 11 dígitos").setText("20512345678");
        tocar(n, "Buscar");
        verTexto(n, "Datos de SUNAT / RENIEC.");
        assertEquals("Hotel Los Andes E.I.R.L.", campo(n, "Ej.: Hotel Los Andes").getText().toString());
        campo(n, "Para enviarle por WhatsApp").setText("987 111 222");

        campo(n, "Escribe el nombre o el código").setText("ca");
        // Runs 290 ms of looper time, sleeps 600 ms of real time so that work off the main thread
        // can end, then runs only the tasks already due. No result may show yet, so the search
        // must not show results within 290 ms of typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(290));
        try { Thread.sleep(600); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pantalla(n).contains("Casco"));
        verTexto(n, "S/ 177.00");               // 150 + 18 % IGV
        // Adds the helmet once; agregar on the next line searches again and adds it a second time,
        // for a quantity of 2.
        tocar(n, "CAS-100");
        agregar(n, "ca", "CAS-100");
        // The product found by ac is the 32.50 line checked below.
        agregar(n, "ac", "ACE-20W50");
        // (2 × 150 + 32.50) = 332.50; IGV 59.85; total 392.35.
        verTexto(n, "S/ 392.35");
        tocar(n, "Guardar cotización");
        esperar(n::isFinishing);

        // Saving finishes the form and opens the detail of the new quote.
        DetalleActivity d = siguiente(n, DetalleActivity.class);
        verTexto(d, "C-000102");
        String p = pantalla(d);
        assertTrue(p, p.contains("Cotización C-000102 creada.") && p.contains("Pendiente"));
        // Each line shows quantity × unit price, then the line total on the next line.
        assertTrue(p, p.contains("2 × S/ 150.00\nS/ 300.00") && p.contains("1 × S/ 32.50\nS/ 32.50"));
        assertTrue(p, p.contains("S/ 332.50") && p.contains("S/ 59.85") && p.contains("Total\nS/ 392.35"));

        ListaActivity l = Robolectric.buildActivity(ListaActivity.class).setup().get();
        // The list row shows number, total and client, each on its own line.
        verTexto(l, "C-000102\nS/ 392.35\nHotel Los Andes E.I.R.L.");

        // A second quote for the same RUC finds the client that the first quote saved, with the
        // phone entered there.
        NuevaActivity otra = Robolectric.buildActivity(NuevaActivity.class).setup().get();
        campo(otra, "8 u 11 dígitos").setText("20512345678");
        tocar(otra, "Buscar");
        verTexto(otra, "Cliente ya registrado.");
        assertEquals("987 111 222", campo(otra, "Para enviarle por WhatsApp").getText().toString());
    }

    @Test public void enviarPorWhatsAppLlevaElNumeroYElEnlace() throws Exception {
        entrarVendedora();
        // id 1 is the quote the server already holds, C-000101.
        DetalleActivity d = Robolectric.buildActivity(DetalleActivity.class,
            new Intent().putExtra("id", 1)).setup().get();
        verTexto(d, "Transportes El Sol S.A.C.");
        tocar(d, "Enviar por WhatsApp");
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        Uri u = i.getData();
        assertEquals("wa.me", u.getHost());
        // The path is the phone with country code 51 and no spaces.
        assertEquals("/51987654321", u.getPath());
        String enlace = Api.servidor + "c/1";
        // The message carries the quote number and its public link under c/ on the same server.
        assertTrue(u.getQueryParameter("text"), u.getQueryParameter("text").contains("C-000101: " + enlace));

        // Fetching that link returns a page with the quote's number, client and total.
        try (InputStream in = new URL(enlace).openStream()) {
            String t = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(t, t.contains("C-000101") && t.contains("Transportes El Sol") && t.contains("S/ 354.00"));
        }
    }

    @Test public void losMensajesDelDniDelNombreYDelCelular() {
        entrarVendedora();
        NuevaActivity n = Robolectric.buildActivity(NuevaActivity.class).setup().get();
        // Seven digits fit neither document length.
        campo(n, "8 u 11 dígitos").setText("1234567");
        tocar(n, "Buscar");
        assertTrue(pantalla(n).contains("El DNI tiene 8 dígitos y el RUC 11."));
        // With a product in the cart, saving still stops for the missing client name.
        agregar(n, "ll", "LLA-275");
        tocar(n, "Guardar cotización");
        assertTrue(pantalla(n).contains("Escribe el nombre del cliente."));

        // Only a name is given; saving succeeds without a document or a phone.
        escribir(n, "Ej.: Hotel Los Andes", "Rosa Mamani");
        tocar(n, "Guardar cotización");
        esperar(n::isFinishing);
        DetalleActivity d = siguiente(n, DetalleActivity.class);
        verTexto(d, "Rosa Mamani");
        tocar(d, "Enviar por WhatsApp");
        // With no phone saved, sending shows a message and starts no activity.
        assertTrue(pantalla(d).contains("Esta cotización no tiene el celular del cliente."));
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    /** Searches q and taps the result with that code. */
    private static void agregar(NuevaActivity n, String q, String codigo) {
        // escribir replaces the whole text of the field, so each call searches for q alone.
        escribir(n, "Escribe el nombre o el código", q);
        verTexto(n, codigo);
        tocar(n, codigo);
    }
}
