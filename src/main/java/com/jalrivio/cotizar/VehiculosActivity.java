/*
 * Shows a searchable list of vehicles with a fixed bottom button for adding one. onCreate builds
 * the search field, the list container and the footer. Every text change and every return to the
 * screen calls programar, which replaces any pending search with a new one against the "vehiculos"
 * endpoint using the trimmed field text. The response goes to pintar, which rebuilds the whole
 * list as cards. Tapping a card opens VehiculoActivity with that vehicle's id; the bottom button
 * opens it with no id.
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista de vehículos con búsqueda por placa, marca o modelo, y un botón
 * para ingresar uno nuevo.
 */
public class VehiculosActivity extends Activity {

  private EditText q;
  private LinearLayout lista;
  /**
   * Bound to the main looper so the delayed search runs on the UI thread, where it reads q and
   * later touches the views.
   */
  private final Handler espera = new Handler(Looper.getMainLooper());
  /**
   * The last scheduled search, kept only so the next call to programar can cancel it.
   */
  private Runnable busqueda;

  @Override
  protected void onCreate(Bundle sb) {
    super.onCreate(sb);
    Ui.barras(this);

    LinearLayout raiz = new LinearLayout(this);
    LinearLayout cuerpo = Ui.pantalla(this, raiz, true, "Vehículos");
    setContentView(raiz);

    q = Ui.campo(this, "Placa, marca o modelo", InputType.TYPE_CLASS_TEXT);
    cuerpo.addView(q);

    lista = new LinearLayout(this);
    lista.setOrientation(LinearLayout.VERTICAL);
    cuerpo.addView(lista, Ui.ancho(this, 10));

    // No pedir a la red por cada letra: se espera a que pare de teclear.
    q.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
      // A 300 ms debounce: typing "ABC" quickly cancels the searches for "A" and "AB", so only one
      // request, for "ABC", goes out.
      @Override public void afterTextChanged(Editable s) { programar(300); }
    });

    Button ingresar = Ui.boton(this, "+ Ingresar vehículo", Ui.AZUL, true);
    ingresar.setOnClickListener(v ->
        startActivity(new Intent(this, VehiculoActivity.class)));

    // Fijo abajo, fuera del cuerpo de la pantalla.
    LinearLayout pie = new LinearLayout(this);
    pie.setBackgroundColor(Color.WHITE);
    pie.setPadding(Ui.dp(this, 16), Ui.dp(this, 10),
                   Ui.dp(this, 16), Ui.dp(this, 10));
    pie.addView(ingresar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    raiz.addView(pie, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    Ui.barra(this, raiz, 3);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A zero delay reloads the list at once whenever the screen comes back to the front, for
    // example after returning from VehiculoActivity.
    programar(0);
  }

  private void programar(int ms) {
    // Removing the previous runnable keeps at most one search pending; without it, every keystroke
    // would send its own request.
    if (busqueda != null) espera.removeCallbacks(busqueda);
    busqueda = () -> {
      Map<String, String> p = new HashMap<>();
      // The text is read when the runnable runs, not when it is scheduled, so the request always
      // carries the latest input.
      p.put("q", q.getText().toString().trim());
      Api.get(this, "vehiculos", p, this::pintar);
    };
    espera.postDelayed(busqueda, ms);
  }

  private void pintar(JSONObject resp) {
    // Cleared first so every response, success or error, fully replaces what was shown.
    lista.removeAllViews();

    if (!resp.optBoolean("ok")) {
      lista.addView(Ui.texto(this, resp.optString("error"), 14, Ui.ROJO, false));
      return;
    }
    JSONArray vehiculos = resp.optJSONArray("vehiculos");
    if (vehiculos == null || vehiculos.length() == 0) {
      lista.addView(Ui.texto(this, "No hay vehículos con esa búsqueda.",
          14, Ui.SUAVE, false));
      return;
    }

    // The 64 dp square side for every thumbnail, converted to pixels once outside the loop.
    int lado = Ui.dp(this, 64);
    for (int i = 0; i < vehiculos.length(); i++) {
      JSONObject v = vehiculos.optJSONObject(i);

      LinearLayout tarjeta = Ui.tarjeta(this);
      tarjeta.setOrientation(LinearLayout.HORIZONTAL);

      // La foto se recorta al cuadrado.
      ImageView img = new ImageView(this);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setBackground(Ui.fondo(this, Ui.FONDO, 0, 8));
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(lado, lado);
      lp.rightMargin = Ui.dp(this, 10);
      tarjeta.addView(img, lp);
      // The image is requested only when "foto" is non-empty; a null bitmap leaves just the
      // background.
      if (!v.optString("foto").isEmpty()) {
        Api.imagen(v.optString("foto"), 200, bmp -> {
          if (bmp != null) img.setImageBitmap(bmp);
        });
      }

      LinearLayout texto = new LinearLayout(this);
      texto.setOrientation(LinearLayout.VERTICAL);

      String titulo = v.optString("titulo");
      // A missing or zero "anio" appends nothing to the title.
      if (v.optInt("anio") > 0) titulo += " " + v.optInt("anio");
      texto.addView(Ui.texto(this, titulo, 15, Ui.TINTA, true));

      String detalle = v.optString("placa");
      // optString turns a JSON null into the text "null", so both that and an empty value show as
      // "Sin placa".
      if (detalle.isEmpty() || "null".equals(detalle)) detalle = "Sin placa";
      detalle += " · " + v.optString("estado_nombre");
      texto.addView(Ui.texto(this, detalle, 13, Ui.SUAVE, false));

      // A missing "precio" gives NaN, which fails this test, so no price line is drawn. For
      // example, 12500 with "USD" shows "US$ 12,500.00", and any other currency gets "S/ ".
      if (v.optDouble("precio") > 0) {
        String moneda = "USD".equals(v.optString("moneda"))
            ? "US$ " : "S/ ";
        texto.addView(Ui.texto(this, moneda + String.format(Locale.US,
            "%,.2f", v.optDouble("precio")), 13, Ui.TINTA, false));
      }

      tarjeta.addView(texto, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

      // The id is copied into a local so the click lambda keeps this card's value.
      int id = v.optInt("id");
      tarjeta.setOnClickListener(view -> {
        Intent ficha = new Intent(this, VehiculoActivity.class);
        ficha.putExtra("id", id);
        startActivity(ficha);
      });
      lista.addView(tarjeta);
    }
  }
}
