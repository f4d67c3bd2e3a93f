/*
 * Shows a searchable list of the catalogue's products with a fixed bottom button for adding one,
 * as VehiculosActivity does for vehicles. Every text change and every return to the screen calls
 * programar, which replaces any pending search with a new one against the "productos" endpoint;
 * pintar rebuilds the list as cards with photo, code, description, price without IGV and stock.
 * Tapping a product opens ProductoActivity with its id; packs are not edited here, so their cards
 * only show "Pack". The bottom button opens ProductoActivity with no id.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lista de productos con búsqueda por código o descripción, y un botón para crear uno. */
public class ProductosActivity extends Activity {

  private EditText q;
  private LinearLayout lista;
  /**
   * Main-looper handler and the last scheduled search, so each keystroke cancels the pending one.
   */
  private final Handler espera = new Handler(Looper.getMainLooper());
  private Runnable busqueda;

  @Override
  protected void onCreate(Bundle sb) {
    super.onCreate(sb);
    Ui.barras(this);

    LinearLayout raiz = new LinearLayout(this);
    LinearLayout cuerpo = Ui.pantalla(this, raiz, true, "Productos");
    setContentView(raiz);

    q = Ui.campo(this, "Código o descripción", InputType.TYPE_CLASS_TEXT);
    cuerpo.addView(q);

    lista = new LinearLayout(this);
    lista.setOrientation(LinearLayout.VERTICAL);
    cuerpo.addView(lista, Ui.ancho(this, 10));

    // Se espera 300 ms a que pare de teclear antes de pedir a la red.
    q.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
      @Override public void afterTextChanged(Editable s) { programar(300); }
    });

    Button nuevo = Ui.boton(this, "+ Nuevo producto", Ui.AZUL, true);
    nuevo.setOnClickListener(v -> startActivity(new Intent(this, ProductoActivity.class)));

    // Fijo abajo, fuera del cuerpo de la pantalla.
    LinearLayout pie = new LinearLayout(this);
    pie.setBackgroundColor(Color.WHITE);
    pie.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
    pie.addView(nuevo, new LinearLayout.LayoutParams(-1, -2));
    raiz.addView(pie, new LinearLayout.LayoutParams(-1, -2));
    Ui.barra(this, raiz, 2);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Back from ProductoActivity the list reloads at once, with what was saved there.
    programar(0);
  }

  private void programar(int ms) {
    if (busqueda != null) espera.removeCallbacks(busqueda);
    busqueda = () -> {
      Map<String, String> p = new HashMap<>();
      // Read when the runnable runs, so the request carries the latest input.
      p.put("q", q.getText().toString().trim());
      Api.get(this, "productos", p, this::pintar);
    };
    espera.postDelayed(busqueda, ms);
  }

  private void pintar(JSONObject resp) {
    lista.removeAllViews();
    if (!resp.optBoolean("ok")) {
      if (resp.optBoolean("salir")) { Perfil.salir(this); return; }
      lista.addView(Ui.texto(this, resp.optString("error"), 14, Ui.ROJO, false));
      return;
    }
    JSONArray productos = resp.optJSONArray("productos");
    if (productos == null || productos.length() == 0) {
      lista.addView(Ui.texto(this, "No hay productos con esa búsqueda.", 14, Ui.SUAVE, false));
      return;
    }

    int lado = Ui.dp(this, 64);
    for (int i = 0; i < productos.length(); i++) {
      JSONObject p = productos.optJSONObject(i);

      LinearLayout tarjeta = Ui.tarjeta(this);
      tarjeta.setOrientation(LinearLayout.HORIZONTAL);

      // La foto principal, recortada al cuadrado; sin foto queda solo el fondo.
      ImageView img = new ImageView(this);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setBackground(Ui.fondo(this, Ui.FONDO, 0, 8));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
      lp.rightMargin = Ui.dp(this, 10);
      tarjeta.addView(img, lp);
      if (!p.optString("foto").isEmpty()) {
        Api.imagen(p.optString("foto"), 200, bmp -> {
          if (bmp != null) img.setImageBitmap(bmp);
        });
      }

      LinearLayout texto = new LinearLayout(this);
      texto.setOrientation(LinearLayout.VERTICAL);
      texto.addView(Ui.texto(this, p.optString("descripcion"), 15, Ui.TINTA, true));
      boolean pack = p.optBoolean("es_pack");
      // For example "CAS-100 · Stock 12"; a pack has no stock of its own and shows "Pack".
      texto.addView(Ui.texto(this, p.optString("codigo") + " · "
          + (pack ? "Pack" : "Stock " + cantidad(p.optDouble("stock", 0))), 13, Ui.SUAVE, false));
      texto.addView(Ui.texto(this, Ui.soles(p.optDouble("precio", 0)) + " sin IGV", 13, Ui.TINTA, false));
      tarjeta.addView(texto, new LinearLayout.LayoutParams(0, -2, 1f));

      if (!pack) {
        // The id goes into a local so the click keeps this card's value.
        int id = p.optInt("id");
        tarjeta.setOnClickListener(v -> {
          Intent abrir = new Intent(this, ProductoActivity.class);
          abrir.putExtra("id", id);
          startActivity(abrir);
        });
      }
      lista.addView(tarjeta);
    }
  }

  /** Whole amounts without decimals: 12.0 → "12", 2.5 → "2.5". */
  static String cantidad(double d) {
    return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
  }
}
