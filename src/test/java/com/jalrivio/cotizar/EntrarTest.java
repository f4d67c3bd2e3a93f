/*
 * Checks logging in through the launcher against the server that Prueba starts for each test. It
 * covers what home shows for a full user and for one who only quotes, and the messages for a
 * missing field or a wrong password. It also checks that a saved session skips the login screen
 * until Perfil.salir clears it.
 */
package com.jalrivio.cotizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: logging in, the saved session, and home. */
public class EntrarTest extends Prueba {

    @Test public void laVendedoraEntraYVeElInicioCompleto() {
        InicioActivity inicio = entrarVendedora();
        String p = pantalla(inicio);
        assertTrue(p, p.contains("Hola, Ana\n"));
        // entrar has already waited for the exchange-rate request to finish, so both figures are
        // on screen.
        assertTrue(p, p.contains("3.745\n") && p.contains("3.757\n"));
        // Home's date is the device's current day, in dd/MM/yyyy form.
        assertTrue(p, p.contains("De hoy, " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        for (String acceso : new String[] {"Nueva y mis cotizaciones", "Crear, editar y fotos", "El patio y sus fotos",
                                           "Chats de WhatsApp y web", "Tu cuenta y tu marca"})
            assertTrue(acceso, p.contains(acceso));
        assertTrue(p, p.contains("Inicio\n") && p.contains("Vehículos\n") && p.contains("Productos\n"));

        tocar(inicio, "Chats de WhatsApp y web");
        assertEquals(ChatsActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
        tocar(inicio, "El patio y sus fotos");
        // The yard link opens the section screen with seccion 3.
        assertEquals(3, shadowOf(inicio).getNextStartedActivity().getIntExtra("seccion", 0));
    }

    @Test public void quienSoloCotizaVeSoloCotizacionesYPerfil() {
        String p = pantalla(entrar("luis@jalrivio.pe", "luis123"));
        assertTrue(p, p.contains("Hola, Luis") && p.contains("Cotizaciones") && p.contains("Perfil"));
        // This user sees none of the other sections' entries.
        assertFalse(p, p.contains("Productos") || p.contains("Vehículos") || p.contains("Centro Omnicanal"));
    }

    @Test public void unaClaveErradaOUnCampoVacioDanSuMensaje() {
        EntrarActivity e = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        campo(e, "tu@empresa.pe").setText("ana@jalrivio.pe");
        tocar(e, "Entrar");
        assertTrue(pantalla(e).contains("Escribe tu correo y tu contraseña."));
        // The password field is the one whose hint is empty.
        campo(e, "").setText("otra");
        tocar(e, "Entrar");
        verTexto(e, "Correo o contraseña incorrectos.");
        assertFalse(e.isFinishing());
    }

    @Test public void unaSesionGuardadaAbreElInicioYSalirVuelveAEntrar() {
        InicioActivity inicio = entrarVendedora();
        EntrarActivity otra = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        // With a session saved, the launcher finishes at once and starts home.
        assertTrue(otra.isFinishing());
        assertEquals(InicioActivity.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());

        Perfil.salir(inicio);
        assertEquals(EntrarActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
        // After logging out, the launcher stays open again.
        assertFalse(Robolectric.buildActivity(EntrarActivity.class).setup().get().isFinishing());
    }
}
