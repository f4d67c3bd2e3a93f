/*
 * Shows one quote, by the int extra "id", as the "cotizacion" call returns it: number, date and
 * status chip, the client, the lines, and subtotal, IGV and total. The String extra "aviso", set by
 * NuevaActivity after saving, shows in the notice line. "Enviar por WhatsApp" opens wa.me at the
 * client's number with a message carrying the quote's link; without a number it only says so.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** El detalle de una cotización y el envío al cliente por WhatsApp. */
public class DetalleActivity extends Activity {

    /** Filled by pintar once the server answers; the notice line is above it. */
    private LinearLayout contenido;
    private TextView aviso;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout cuerpo = Ui.pantalla(this, raiz, true, "Cotización");
        setContentView(raiz);

        aviso = Ui.aviso(this);
        cuerpo.addView(aviso);
        String dicho = getIntent().getStringExtra("aviso");
        if (dicho != null && !dicho.isEmpty()) {
            aviso.setTextColor(Ui.VERDE);
            Ui.mostrar(aviso, dicho);
        }
        contenido = new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        cuerpo.addView(contenido);
        Ui.barra(this, raiz, 1);

        Map<String, String> q = new HashMap<>();
        q.put("id", String.valueOf(getIntent().getIntExtra("id", 0)));
        Api.get(this, "cotizacion", q, r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                aviso.setTextColor(Ui.ROJO);
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            pintar(r);
        });
    }

    private void pintar(JSONObject c) {
        contenido.addView(Ui.titulo(this, c.optString("numero")));
        String f = c.optString("fecha");
        // "AAAA-MM-DD" → "DD/MM/AAAA"; anything shorter shows as it came.
        if (f.length() >= 10) f = f.substring(8, 10) + "/" + f.substring(5, 7) + "/" + f.substring(0, 4);
        LinearLayout fila = new LinearLayout(this);
        fila.addView(Ui.texto(this, f + "   ", 14, Ui.SUAVE, false));
        fila.addView(ListaActivity.chipDe(this, c.optString("estado"), c.optBoolean("pagada")));
        contenido.addView(fila);

        JSONObject cli = c.optJSONObject("cliente") == null ? new JSONObject() : c.optJSONObject("cliente");
        LinearLayout tCli = Ui.tarjeta(this);
        tCli.addView(Ui.texto(this, "Cliente", 13, Ui.SUAVE, true));
        tCli.addView(Ui.texto(this, cli.optString("razon_social"), 16, Ui.TINTA, true));
        // Doc and phone lines appear only when the server has them.
        if (!cli.optString("doc").isEmpty())
            tCli.addView(Ui.texto(this, (cli.optString("doc").length() == 11 ? "RUC " : "DNI ") + cli.optString("doc"), 13, Ui.SUAVE, false));
        String tel = cli.optString("telefono");
        if (!tel.isEmpty()) tCli.addView(Ui.texto(this, "Cel. " + tel, 13, Ui.SUAVE, false));
        contenido.addView(tCli);

        LinearLayout tLin = Ui.tarjeta(this);
        JSONArray lineas = c.optJSONArray("lineas");
        for (int i = 0; lineas != null && i < lineas.length(); i++) {
            JSONObject l = lineas.optJSONObject(i);
            tLin.addView(Ui.texto(this, l.optString("descripcion"), 14, Ui.TINTA, false));
            tLin.addView(dos(cantidad(l.optDouble("cantidad")) + " × " + Ui.soles(l.optDouble("precio")),
                Ui.soles(l.optDouble("importe")), false));
        }
        tLin.addView(dos("Subtotal", Ui.soles(c.optDouble("subtotal")), false), Ui.ancho(this, 10));
        tLin.addView(dos("IGV", Ui.soles(c.optDouble("igv")), false));
        tLin.addView(dos("Total", Ui.soles(c.optDouble("total")), true));
        contenido.addView(tLin);

        Button enviar = Ui.boton(this, "Enviar por WhatsApp", Ui.VERDE, true);
        enviar.setOnClickListener(v -> enviar(tel, cli.optString("razon_social"), c));
        contenido.addView(enviar, Ui.ancho(this, 14));
    }

    /** Abre WhatsApp con el mensaje y el enlace de la cotización. */
    private void enviar(String telefono, String nombre, JSONObject c) {
        String numero = telefono.replaceAll("\\D", "");
        if (numero.isEmpty()) {
            aviso.setTextColor(Ui.ROJO);
            Ui.mostrar(aviso, "Esta cotización no tiene el celular del cliente.");
            return;
        }
        // A 9-digit number is a Peruvian mobile without its country code.
        if (numero.length() == 9) numero = "51" + numero;
        String mensaje = "Hola " + nombre + ", le envío la cotización " + c.optString("numero")
            + ": " + c.optString("enlace");
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://wa.me/" + numero + "?text=" + Uri.encode(mensaje))));
    }

    /** Un texto a la izquierda y un importe a la derecha. */
    private LinearLayout dos(String izq, String der, boolean negrita) {
        LinearLayout ll = new LinearLayout(this);
        int tam = negrita ? 17 : 14;
        ll.addView(Ui.texto(this, izq, tam, negrita ? Ui.TINTA : Ui.SUAVE, negrita), new LinearLayout.LayoutParams(0, -2, 1));
        ll.addView(Ui.texto(this, der, tam, Ui.TINTA, negrita));
        return ll;
    }

    /** 2.0 → "2", 2.5 → "2.5". */
    private static String cantidad(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
