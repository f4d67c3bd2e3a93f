/*
 * Creates or edits one product: code, description, price without IGV and stock, plus its photos
 * through a Galeria. With an int extra "id" the screen reads "producto" and fills the form; without
 * one it starts empty and the Galeria keeps picked photos pending. guardar checks description and
 * price, posts the form to "producto_guardar" (id 0 creates), hands the returned id to the Galeria,
 * uploads the pending photos and then closes, so ProductosActivity reloads the list. Activity
 * results and saved state go through the Galeria, as it asks.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Crear o editar un producto del catálogo y sus fotos. */
public class ProductoActivity extends Activity {

    private EditText codigo, descripcion, precio, stock;
    private TextView aviso;
    private Button guardar;
    private Galeria galeria;
    /**
     * 0 while the product is new; guardar sets it from the server's reply.
     */
    private int id;

    @Override
    protected void onCreate(Bundle sb) {
        super.onCreate(sb);
        Ui.barras(this);
        id = getIntent().getIntExtra("id", 0);

        LinearLayout raiz = new LinearLayout(this);
        LinearLayout cuerpo = Ui.pantalla(this, raiz, true, id == 0 ? "Nuevo producto" : "Editar producto");
        setContentView(raiz);

        LinearLayout datos = Ui.tarjeta(this);
        datos.addView(Ui.etiqueta(this, "Código"));
        codigo = Ui.campo(this, "Ej.: CAS-100", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        datos.addView(codigo);
        datos.addView(Ui.etiqueta(this, "Descripción"));
        descripcion = Ui.campo(this, "Ej.: Casco integral certificado", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        datos.addView(descripcion);
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        datos.addView(Ui.etiqueta(this, "Precio sin IGV (S/)"));
        precio = Ui.campo(this, "0.00", decimal);
        datos.addView(precio);
        datos.addView(Ui.etiqueta(this, "Stock"));
        stock = Ui.campo(this, "0", decimal);
        datos.addView(stock);
        cuerpo.addView(datos);

        aviso = Ui.aviso(this);
        // Photo changes on a saved product reload only the photos, so typed edits stay.
        galeria = new Galeria(this, "Fotos del producto", "producto_foto", "producto_foto_borrar",
                "producto_foto_principal", aviso, () -> cargar(false));
        galeria.setId(id);
        galeria.restaurar(sb);
        cuerpo.addView(galeria.vista());

        // Aviso y guardar, fijos abajo.
        LinearLayout pie = new LinearLayout(this);
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setBackgroundColor(Color.WHITE);
        pie.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 10));
        pie.addView(aviso);
        guardar = Ui.boton(this, "Guardar producto", Ui.AZUL, true);
        guardar.setOnClickListener(v -> guardar());
        pie.addView(guardar, Ui.ancho(this, 6));
        raiz.addView(pie, new LinearLayout.LayoutParams(-1, -2));

        if (id != 0) cargar(true);
        else galeria.mostrar(null);
    }

    /** Reads the product; campos says whether the form is filled too, or only the photos. */
    private void cargar(boolean campos) {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(id));
        Api.get(this, "producto", p, r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            JSONObject pr = r.optJSONObject("producto");
            if (campos) {
                codigo.setText(pr.optString("codigo"));
                descripcion.setText(pr.optString("descripcion"));
                precio.setText(ProductosActivity.cantidad(pr.optDouble("precio", 0)));
                stock.setText(ProductosActivity.cantidad(pr.optDouble("stock", 0)));
            }
            galeria.mostrar(pr.optJSONArray("fotos"));
        });
    }

    private void guardar() {
        if (descripcion.getText().toString().trim().isEmpty()) {
            Ui.mostrar(aviso, "Escribe la descripción.");
            descripcion.requestFocus();
            return;
        }
        if (precio.getText().toString().trim().isEmpty()) {
            Ui.mostrar(aviso, "Escribe el precio.");
            precio.requestFocus();
            return;
        }
        Ui.mostrar(aviso, "");
        guardar.setEnabled(false);
        guardar.setText("Guardando…");
        Map<String, String> f = new HashMap<>();
        f.put("id", String.valueOf(id));
        f.put("codigo", codigo.getText().toString().trim());
        f.put("descripcion", descripcion.getText().toString().trim());
        f.put("precio", precio.getText().toString().trim());
        f.put("stock", stock.getText().toString().trim());
        Api.postForm(this, "producto_guardar", f, r -> {
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("salir")) { Perfil.salir(this); return; }
                guardar.setEnabled(true);
                guardar.setText("Guardar producto");
                Ui.mostrar(aviso, r.optString("error"));
                return;
            }
            // A new product now has its id: the photos picked before saving go up, then it closes.
            id = r.optInt("id");
            galeria.setId(id);
            galeria.subirPendientes(this::finish);
        });
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent datos) {
        super.onActivityResult(codigo, resultado, datos);
        galeria.resultado(codigo, resultado, datos);
    }

    @Override
    protected void onSaveInstanceState(Bundle salida) {
        super.onSaveInstanceState(salida);
        galeria.guardarEstado(salida);
    }
}
