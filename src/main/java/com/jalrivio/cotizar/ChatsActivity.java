/*
 * The omnichannel centre: the WhatsApp and web chats, fetched from "chats" each time the screen
 * comes to the front. Each card shows the client, the channel, the last message and its time, and
 * tapping it opens ChatActivity with the chat's id and the client's name.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Centro Omnicanal: los chats de WhatsApp y de la web. */
public class ChatsActivity extends Activity {

    private LinearLayout lista;
    private TextView aviso;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout cuerpo = Ui.pantalla(this, raiz, true, "Centro Omnicanal");
        setContentView(raiz);
        aviso = Ui.aviso(this);
        cuerpo.addView(aviso, Ui.ancho(this, 4));
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lista);
    }

    /** Un chat que avanzó mientras se leía otro sube con su último mensaje al volver. */
    @Override protected void onResume() { super.onResume(); cargar(); }

    private void cargar() {
        Api.get(this, "chats", null, r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            Ui.mostrar(aviso, "");
            pintar(r.optJSONArray("chats"));
        });
    }

    private void pintar(JSONArray arr) {
        lista.removeAllViews();
        if (arr == null || arr.length() == 0) {
            TextView v = Ui.texto(this, "Todavía no hay chats.\nAquí llegan los de WhatsApp y los de la web.",
                15, Ui.SUAVE, false);
            v.setGravity(Gravity.CENTER);
            v.setPadding(0, Ui.dp(this, 30), 0, 0);
            lista.addView(v);
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            LinearLayout fila = Ui.tarjeta(this);

            LinearLayout arriba = new LinearLayout(this);
            TextView cliente = Ui.texto(this, c.optString("cliente"), 16, Ui.TINTA, true);
            cliente.setSingleLine(true);
            arriba.addView(cliente, new LinearLayout.LayoutParams(0, -2, 1));
            arriba.addView(Ui.texto(this, hora(c.optString("hora")), 12, Ui.SUAVE, false));
            fila.addView(arriba);

            boolean whatsapp = "whatsapp".equals(c.optString("canal"));
            fila.addView(Ui.texto(this, whatsapp ? "WhatsApp" : "Web", 12, whatsapp ? Ui.VERDE : Ui.AZUL, true));
            TextView ultimo = Ui.texto(this, c.optString("ultimo"), 14, Ui.SUAVE, false);
            ultimo.setSingleLine(true);
            fila.addView(ultimo);

            final int id = c.optInt("id");
            final String nombre = c.optString("cliente");
            fila.setOnClickListener(v -> {
                Intent chat = new Intent(this, ChatActivity.class);
                chat.putExtra("id", id);
                chat.putExtra("nombre", nombre);
                startActivity(chat);
            });
            lista.addView(fila);
        }
    }

    /** "AAAA-MM-DDTHH:MM:SS" → "HH:MM" si es de hoy, si no "DD/MM"; lo que no llega a eso, "". */
    static String hora(String iso) {
        if (iso == null || iso.length() < 16) return "";
        return iso.startsWith(LocalDate.now().toString()) ? iso.substring(11, 16)
             : iso.substring(8, 10) + "/" + iso.substring(5, 7);
    }
}
