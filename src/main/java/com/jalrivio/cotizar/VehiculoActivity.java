/*
 * Enters a new vehicle (no "id" extra) or edits one (int extra "id"). onCreate builds the form,
 * the photo gallery and the fixed save button, then cargar asks "vehiculo" for the vehicle and the
 * list of states. The form and the state choices are filled on the first answer only; later
 * answers, which Galeria asks for after every photo change, only redraw the photos, so unsaved
 * edits stay. guardar checks the required fields, posts "vehiculo_guardar", gives the gallery the
 * vehicle's id, sends up the photos that were waiting and closes the screen.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ingresar o editar un vehículo del patio, con sus fotos. */
public class VehiculoActivity extends Activity {

    /**
     * 0 until the vehicle is saved for the first time.
     */
    private int id;
    private EditText marca, modelo, anio, placa, precio;
    /**
     * Each option carries its value as a tag: "PEN" or "USD", and the state's id as text.
     */
    private RadioGroup moneda, estado;
    private TextView aviso;
    private Button guardar;
    private Galeria galeria;
    /**
     * Set once the first answer has filled the form.
     */
    private boolean lleno;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.barras(this);
        id = getIntent().getIntExtra("id", 0);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout c = Ui.pantalla(this, raiz, true, id == 0 ? "Ingresar vehículo" : "Editar vehículo");
        setContentView(raiz);

        LinearLayout t = Ui.tarjeta(this);
        marca = campo(t, "Marca", "Ej.: Honda", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        modelo = campo(t, "Modelo", "Ej.: CB190R", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        anio = campo(t, "Año", "Ej.: 2024", InputType.TYPE_CLASS_NUMBER);
        placa = campo(t, "Placa (opcional)", "Ej.: 1234-AB",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        precio = campo(t, "Precio", "0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        t.addView(Ui.etiqueta(this, "Moneda"));
        moneda = new RadioGroup(this);
        moneda.setOrientation(LinearLayout.HORIZONTAL);
        opcion(moneda, "S/", "PEN");
        opcion(moneda, "US$", "USD");
        marcar(moneda, "PEN");
        t.addView(moneda);
        t.addView(Ui.etiqueta(this, "Estado"));
        // Its options arrive with the first answer from the server.
        estado = new RadioGroup(this);
        t.addView(estado);
        c.addView(t);

        aviso = Ui.aviso(this);
        galeria = new Galeria(this, "Fotos del vehículo", "vehiculo_foto", "vehiculo_foto_borrar",
            "vehiculo_foto_principal", aviso, this::cargar);
        galeria.setId(id);
        galeria.restaurar(s);
        c.addView(galeria.vista());
        c.addView(aviso, Ui.ancho(this, 10));

        // Fijo abajo, fuera del cuerpo de la pantalla.
        LinearLayout pie = new LinearLayout(this);
        pie.setBackgroundColor(0xFFFFFFFF);
        pie.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        guardar = Ui.boton(this, "Guardar vehículo", Ui.AZUL, true);
        guardar.setOnClickListener(v -> guardar());
        pie.addView(guardar, new LinearLayout.LayoutParams(-1, -2));
        raiz.addView(pie, new LinearLayout.LayoutParams(-1, -2));

        cargar();
    }

    private EditText campo(LinearLayout t, String etiqueta, String hint, int tipo) {
        t.addView(Ui.etiqueta(this, etiqueta));
        EditText e = Ui.campo(this, hint, tipo);
        t.addView(e);
        return e;
    }

    private void opcion(RadioGroup g, String texto, String valor) {
        RadioButton r = new RadioButton(this);
        r.setText(texto);
        r.setId(View.generateViewId());
        r.setTag(valor);
        g.addView(r);
    }

    /** Marca la opción con ese valor; un valor que no está deja el grupo como estaba. */
    private void marcar(RadioGroup g, String valor) {
        View r = g.findViewWithTag(valor);
        if (r != null) g.check(r.getId());
    }

    /** El valor de la opción marcada, o "" si no hay ninguna. */
    private static String elegido(RadioGroup g) {
        View r = g.findViewById(g.getCheckedRadioButtonId());
        return r == null ? "" : (String) r.getTag();
    }

    private void cargar() {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        Api.get(this, "vehiculo", p, r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            // A new vehicle has no "vehiculo" yet, so its gallery starts empty.
            JSONObject v = r.optJSONObject("vehiculo");
            galeria.mostrar(v == null ? new JSONArray() : v.optJSONArray("fotos"));
            if (lleno) return;
            lleno = true;
            JSONArray estados = r.optJSONArray("estados");
            for (int i = 0; estados != null && i < estados.length(); i++) {
                opcion(estado, estados.optJSONObject(i).optString("nombre"),
                    String.valueOf(estados.optJSONObject(i).optInt("id")));
            }
            // A new vehicle starts in the first state of the list.
            if (v == null) {
                if (estado.getChildCount() > 0) estado.check(estado.getChildAt(0).getId());
                return;
            }
            marca.setText(v.optString("marca"));
            modelo.setText(v.optString("modelo"));
            anio.setText(v.optInt("anio") > 0 ? String.valueOf(v.optInt("anio")) : "");
            placa.setText(v.optString("placa"));
            precio.setText(String.format(Locale.US, "%.2f", v.optDouble("precio")));
            marcar(moneda, v.optString("moneda"));
            marcar(estado, String.valueOf(v.optInt("estado_id")));
        });
    }

    private void guardar() {
        // The server checks the same fields; asking here spares a round trip.
        String falta = texto(marca).isEmpty() ? "Escribe la marca."
            : texto(modelo).isEmpty() ? "Escribe el modelo."
            : texto(precio).isEmpty() ? "Escribe el precio." : "";
        Ui.mostrar(aviso, falta);
        if (!falta.isEmpty()) return;

        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        p.put("marca", texto(marca));
        p.put("modelo", texto(modelo));
        p.put("anio", texto(anio));
        p.put("placa", texto(placa));
        p.put("precio", texto(precio));
        p.put("moneda", elegido(moneda));
        p.put("estado_id", elegido(estado));
        guardar.setEnabled(false);
        guardar.setText("Guardando…");
        Api.postForm(this, "vehiculo_guardar", p, r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                guardar.setEnabled(true);
                guardar.setText("Guardar vehículo");
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            // Photos taken before the first save waited for this id; the screen closes once they
            // are up (at once when none wait), and the list reloads on its return.
            id = r.optInt("id");
            galeria.setId(id);
            galeria.subirPendientes(this::finish);
        });
    }

    private static String texto(EditText e) {
        return e.getText().toString().trim();
    }

    @Override protected void onActivityResult(int codigo, int resultado, Intent datos) {
        super.onActivityResult(codigo, resultado, datos);
        galeria.resultado(codigo, resultado, datos);
    }

    @Override protected void onSaveInstanceState(Bundle salida) {
        super.onSaveInstanceState(salida);
        galeria.guardarEstado(salida);
    }
}
