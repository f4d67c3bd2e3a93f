/*
 * Shows the company's quotes as tappable cards, fetched from the "cotizaciones" endpoint each time
 * the screen comes to the front. onCreate builds the fixed frame once: an optional user name, a
 * message line, an empty container, and a bottom bar whose button opens NuevaActivity. cargar then
 * refills only that container through pintar. Each card shows number and total, client and short
 * date, and a status chip from chipDe, and tapping it opens DetalleActivity with the quote's id.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista de cotizaciones. Desde aquí se entra al detalle o a crear una nueva.
 * Cada fila muestra número, fecha, cliente, total y estado.
 */
public class ListaActivity extends Activity {

    /**
     * Card container; pintar empties and refills it on every load, so it never holds rows from an
     * earlier response.
     */
    private LinearLayout lista;
    /**
     * Message line for server errors, blanked again after a successful load.
     */
    private TextView aviso;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout cuerpo = Ui.pantalla(this, raiz, true, "Mis cotizaciones");
        setContentView(raiz);

        // The user name row is added only when Api.nombre returns a non-empty string.
        String nombre = Api.nombre(this);
        if (!nombre.isEmpty()) {
            cuerpo.addView(Ui.texto(this, nombre, 13, Ui.SUAVE, false));
        }
        aviso = Ui.aviso(this);
        cuerpo.addView(aviso, Ui.ancho(this, 8));

        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(lista, Ui.ancho(this, 10));

        // Barra blanca con el botón para crear una cotización.
        Button nueva = Ui.boton(this, "+ Nueva cotización", Ui.AZUL, true);
        // The new screen is started without finishing this one, so returning from it goes through
        // onResume and reloads the list.
        nueva.setOnClickListener(v -> startActivity(new Intent(this, NuevaActivity.class)));
        LinearLayout barra = new LinearLayout(this);
        barra.setBackgroundColor(0xFFFFFFFF);
        barra.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        barra.addView(nueva, new LinearLayout.LayoutParams(-1, -2));
        raiz.addView(barra, new LinearLayout.LayoutParams(-1, -2));
        Ui.barra(this, raiz, 1);
    }

    /**
     * Reloading here rather than in onCreate makes a quote created or changed on another screen
     * appear when the user comes back.
     */
    @Override protected void onResume() { super.onResume(); cargar(); }

    private void cargar() {
        Api.get(this, "cotizaciones", null, r -> {
            // A failed response either carries "salir", which hands off to Perfil.salir and stops,
            // or shows its "error" text; the list is left untouched in both cases.
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            Ui.mostrar(aviso, "");
            pintar(r.optJSONArray("cotizaciones"));
        });
    }

    private void pintar(JSONArray arr) {
        lista.removeAllViews();
        // A missing or empty array shows a centred hint instead of cards.
        if (arr == null || arr.length() == 0) {
            TextView v = Ui.texto(this,
                "Todavía no tienes cotizaciones.\nCrea la primera con el botón de abajo.",
                15, Ui.SUAVE, false);
            v.setGravity(Gravity.CENTER);
            v.setPadding(0, Ui.dp(this, 30), 0, 0);
            lista.addView(v);
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            LinearLayout fila = Ui.tarjeta(this);

            fila.addView(dos(c.optString("numero"), Ui.soles(c.optDouble("total")), true));
            fila.addView(dos(c.optString("cliente_razon_social"),
                             fecha(c.optString("fecha")), false));
            fila.addView(chip(c));

            // The id is copied into a final local so each row's listener opens its own quote.
            final int id = c.optInt("id");
            fila.setOnClickListener(v -> {
                Intent d = new Intent(this, DetalleActivity.class);
                d.putExtra("id", id);
                startActivity(d);
            });
            lista.addView(fila);
        }
    }

    /** Dos textos en una fila, el de la derecha alineado a la derecha. */
    private LinearLayout dos(String izq, String der, boolean negrita) {
        // The left text gets width 0 and weight 1, so it takes the space left after the right text
        // and is cut to one line. negrita picks size 16 with TINTA and bold, or size 13 with
        // SUAVE.
        LinearLayout ll = new LinearLayout(this);
        TextView a = Ui.texto(this, izq, negrita ? 16 : 13,
                          negrita ? Ui.TINTA : Ui.SUAVE, negrita);
        a.setSingleLine(true);
        ll.addView(a, new LinearLayout.LayoutParams(0, -2, 1));
        TextView b = Ui.texto(this, der, negrita ? 16 : 13,
                          negrita ? Ui.TINTA : Ui.SUAVE, negrita);
        ll.addView(b);
        return ll;
    }

    /** El chip de estado de una cotización. */
    static TextView chipDe(Activity a, String estado, boolean pagada) {
        // pagada wins over any estado. An unknown, empty or missing estado falls to "Pendiente";
        // "convertida" is labelled "Facturada". The method is static and takes the Activity
        // explicitly, so it needs nothing from this screen.
        int fondo, tinta; String txt;
        if (pagada) { fondo = Ui.VERDE; tinta = 0xFFFFFFFF; txt = "Pagada"; }
        else switch (estado) {
            case "aceptada":  fondo = 0xFFDCFCE7; tinta = 0xFF166534; txt = "Aceptada"; break;
            case "convertida":fondo = 0xFFDBEAFE; tinta = 0xFF1E40AF; txt = "Facturada"; break;
            case "rechazada": fondo = 0xFFFEE2E2; tinta = 0xFF991B1B; txt = "Rechazada"; break;
            case "anulada":   fondo = 0xFFFEE2E2; tinta = 0xFF991B1B; txt = "Anulada"; break;
            default:          fondo = 0xFFE2E8F0; tinta = 0xFF334155; txt = "Pendiente";
        }
        TextView t = Ui.texto(a, txt, 12, tinta, true);
        t.setBackground(Ui.fondo(a, fondo, 0, 99));
        t.setPadding(Ui.dp(a, 9), Ui.dp(a, 2), Ui.dp(a, 9), Ui.dp(a, 2));
        return t;
    }

    private LinearLayout chip(JSONObject c) {
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(0, Ui.dp(this, 6), 0, 0);
        ll.addView(chipDe(this, c.optString("estado"), c.optBoolean("pagada")));
        // A positive count adds a note beside the chip, e.g. 3 gives "  Vista 3×"; zero or a
        // missing value adds nothing.
        int vistas = c.optInt("vistas");
        if (vistas > 0)
            ll.addView(Ui.texto(this, "  Vista " + vistas + "×", 12, Ui.SUAVE, false));
        return ll;
    }

    /** "AAAA-MM-DD" → "DD/MM". */
    private static String fecha(String f) {
        // Takes characters 8–9 as day and 5–6 as month. null or anything shorter than 10
        // characters gives an empty string, so substring never goes out of range.
        return (f == null || f.length() < 10) ? ""
             : f.substring(8, 10) + "/" + f.substring(5, 7);
    }
}
