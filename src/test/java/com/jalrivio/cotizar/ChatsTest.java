/*
 * Drives the chat screens through Robolectric against the server that Prueba starts for each test.
 * It covers listing chats and sending text, a picked photo and a voice note. It also covers
 * sending a product or a quote from a chat, and the refusal to reply once 24 hours have passed.
 * Each test logs in as the seller, opens the chat list from home and taps a client. abrir keeps
 * the chat's ActivityController in control, so a test can pause and resume the chat after the
 * sales screen finishes. Helpers find the chat's bottom icons by position and reach the sales
 * screen through the chat's menu dialog.
 */
package com.jalrivio.cotizar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 to 14: the chats, one chat and what is sent from it, and WhatsApp's 24-hour window. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatsTest extends Prueba {
    /**
     * Set by abrir; tests call pause().resume() on it after the sales screen finishes, so the chat
     * passes through onResume before the test waits for the new message.
     */
    private ActivityController<ChatActivity> control;

    /** Home → Centro Omnicanal (checking it shows lista) → the client's chat, once loaded. */
    private ChatActivity abrir(String cliente, String... lista) {
        InicioActivity inicio = entrarVendedora();
        tocar(inicio, "Chats de WhatsApp y web");
        ChatsActivity chats = siguiente(inicio, ChatsActivity.class);
        verTexto(chats, cliente);
        // Checked without waiting, because verTexto above has already waited for the client's name
        // to appear on the list.
        for (String t : lista) assertTrue(t, pantalla(chats).contains(t));
        tocar(chats, cliente);
        // Built from the intent the list started rather than through siguiente, so that the chat's
        // controller can be kept in control.
        control = Robolectric.buildActivity(ChatActivity.class, shadowOf(chats).getNextStartedActivity()).setup();
        return control.get();
    }

    /** The chat's bottom icons: 0 clip, 1 send, 2 mic, 3 menu. */
    private static void icono(Activity a, int n) {
        // Picks the n-th Icono in view-tree order, so the indices follow the order in which the
        // chat lays out its icons.
        vistas(a.getWindow().getDecorView(), Icono.class).get(n).performClick();
    }

    private VentaActivity venta(ChatActivity chat, int opcion) {
        icono(chat, 3);
        // Chooses an item of the menu dialog by index; the tests use 0 for sending one product and
        // 1 for quote mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
        return siguiente(chat, VentaActivity.class);
    }

    /** Quote mode: each product found by its description's start and added to the cart. */
    private VentaActivity cotizar(ChatActivity chat, String... productos) {
        VentaActivity v = venta(chat, 1);
        for (String p : productos) {
            // Typed in lower case, so the search has to match regardless of case; verTexto then
            // waits for the result in its shown case before tapping it.
            campo(v, "Código o descripción").setText(p.toLowerCase());
            verTexto(v, p);
            tocar(v, p);
        }
        tocar(v, "Crear y enviar cotización");
        return v;
    }

    @Test public void losChatsSeListanYEnUnoVanTextoFotoYNotaDeVoz() throws Exception {
        // The date the list is expected to show, in dd/MM form, for a message 3000 minutes (50
        // hours) old.
        String hace3000 = LocalDateTime.now().minusMinutes(3000).format(DateTimeFormatter.ofPattern("dd/MM"));
        ChatActivity chat = abrir("Carlos Huamán", "María Torres", "Visitante web", "WhatsApp", "Web",
                                  "Quisiera una cotización de aceite.", hace3000);
        verTexto(chat, "¡Sí! Le paso opciones.");
        campo(chat, "Escribe un mensaje").setText("Le mando la foto");
        icono(chat, 1);
        verTexto(chat, "Le mando la foto\n");

        // Writes a small JPEG through FotoProvider, so the URI handed back as the picker's result
        // has image data behind it.
        Uri uri = FotoProvider.uri("x.jpg");
        try (OutputStream o = chat.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        icono(chat, 0);
        ShadowActivity.IntentForResult pedido = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("image/*", pedido.intent.getType());
        shadowOf(chat).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The photo counts as shown once any ImageView in the chat has a drawable.
        esperar(() -> vistas(chat.getWindow().getDecorView(), ImageView.class).stream().anyMatch(i -> i.getDrawable() != null));

        // 64 zero bytes are not an Ogg Opus stream (OggOpusTest checks that OggOpus.arreglar gives
        // null for them), so the note is refused with a message.
        chat.enviarNota(new byte[64]);
        assertTrue(pantalla(chat).contains("No se pudo preparar la nota de voz."));
        // A recorder-like stream with 16 bytes of tags is accepted and shows as a note.
        chat.enviarNota(OggOpusTest.flujo(16, new ArrayList<>()));
        verTexto(chat, "▶ Nota de voz");
    }

    @Test public void unProductoVaAlChatTrasConfirmarlo() {
        ChatActivity chat = abrir("Visitante web");
        // Menu item 0 opens the sales screen in the mode that sends one product.
        VentaActivity v = venta(chat, 0);
        campo(v, "Código o descripción").setText("pack");
        verTexto(v, "Pack mantenimiento");
        // Sending asks for confirmation, which is given through the positive button of the latest
        // dialog.
        tocar(v, "Enviar ›");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(v::isFinishing);
        control.pause().resume();
        verTexto(chat, "Pack mantenimiento: aceite y filtro\nS/ 64.90 con IGV");
    }

    @Test public void unaCotizacionArmadaEnElChatSeCreaYLlegaAlChatYALaLista() {
        ChatActivity chat = abrir("Carlos Huamán");
        VentaActivity v = cotizar(chat, "Casco integral", "Aceite de motor");
        esperar(v::isFinishing);
        control.pause().resume();
        // The server already holds C-000101, so the first quote a test creates gets C-000102.
        verTexto(chat, "Cotización C-000102 por S/ 215.35");
        // The new quote also appears in the quotes list, under the client's name.
        ListaActivity lista = Robolectric.buildActivity(ListaActivity.class).setup().get();
        verTexto(lista, "C-000102");
        assertTrue(pantalla(lista).contains("Carlos Huamán"));
    }

    @Test public void pasadas24HorasNadaLlegaPeroLaCotizacionQuedaCreada() {
        ChatActivity chat = abrir("María Torres");
        // This client's last message is more than 24 hours old, so the chat shows the notice
        // before anything is typed.
        verTexto(chat, "WhatsApp no deja responderle");
        escribir(chat, "Escribe un mensaje", "Hola María");
        icono(chat, 1);
        // The send is refused with this reason instead of adding the text to the chat.
        verTexto(chat, "Pasaron más de 24 horas desde el último mensaje del cliente");
        cotizar(chat, "Llanta");
        // The quote is still created: a dialog with this title reports that it was not sent, and
        // the list shows its number.
        esperar(() -> "Cotización creada, sin enviar".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        verTexto(Robolectric.buildActivity(ListaActivity.class).setup().get(), "C-000102");
    }
}
