/*
 * Lets the seller send catalogue products to a client, working in one of two modes chosen by the
 * "modo" extra. The search field waits 350 ms after typing stops before buscarYa queries
 * "chat_productos"; each result is drawn by fila. In send mode, tapping a row asks for
 * confirmation and posts "chat_producto". In quote mode, tapping adds to lineas, pintarCarrito
 * redraws the cart with buttons that call cambiar, and crear posts only ids, pack flags and
 * quantities to "chat_cotizar". The ocupado flag is shared by both posts, so each one is blocked
 * while a request is pending.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El producto que el vendedor le manda al cliente, desde el chat.
 *
 * <p>Tiene dos modos. Con {@code cotizar} false se busca, se toca el
 * producto y, tras confirmar, se le envía al cliente.
 *
 * <p>El otro modo arma una cotización con los productos elegidos y la
 * crea y envía.
 *
 * <p>El servidor vuelve a calcular todo desde su catálogo. De aquí
 * solo sale qué y cuántos.
 */
public class VentaActivity extends Activity {

  /**
   * The "id" extra, sent as "id" with every request; a value of zero or less closes the screen
   * before any view is built.
   */
  private int id;
  /**
   * True only when the "modo" extra is exactly "cotizar"; it decides whether the cart box exists
   * and what tapping a row does.
   */
  private boolean cotizar;
  /**
   * nombre and doc, like carrito, total and crear, are created only in quote mode and stay null
   * otherwise. pintarCarrito and crear must therefore run only when cotizar is true.
   */
  private EditText buscar, nombre, doc;
  private LinearLayout resultados, carrito;
  private TextView total, aviso;
  private Button crear;
  /**
   * Cart lines, each holding id, es_pack, descripcion, precio and cantidad. A line is identified
   * by its id together with its es_pack value.
   */
  private final List<JSONObject> lineas = new ArrayList<>();
  private final Handler espera = new Handler(Looper.getMainLooper());
  /**
   * The pending search, kept so the next keystroke can cancel it.
   */
  private Runnable pendiente;
  // Se bloquea mientras viaja, o el doble toque duplica el mensaje.
  private boolean ocupado = false;

  @Override
  protected void onCreate(Bundle sb) {
    super.onCreate(sb);
    id = getIntent().getIntExtra("id", 0);
    cotizar = "cotizar".equals(getIntent().getStringExtra("modo"));
    String cliente = getIntent().getStringExtra("nombre");
    if (id <= 0) { finish(); return; }

    Ui.barras(this);
    LinearLayout raiz = new LinearLayout(this);
    LinearLayout cuerpo = Ui.pantalla(this, raiz, true,
        cotizar ? "Cotizar y enviar" : "Enviar un producto");
    setContentView(raiz);

    cuerpo.addView(Ui.texto(this,
        "Para " + (cliente != null ? cliente : "el cliente"),
        14, Ui.SUAVE, false));
    aviso = Ui.aviso(this);
    cuerpo.addView(aviso, Ui.ancho(this, 6));

    if (cotizar) {
      // Arriba de la búsqueda.
      LinearLayout caja = Ui.tarjeta(this);
      caja.addView(Ui.texto(this, "La cotización", 15, Ui.TINTA, true));
      carrito = new LinearLayout(this);
      carrito.setOrientation(LinearLayout.VERTICAL);
      caja.addView(carrito);

      total = Ui.texto(this, "", 14, Ui.SUAVE, false);
      total.setPadding(0, Ui.dp(this, 8), 0, 0);
      caja.addView(total);

      caja.addView(Ui.etiqueta(this, "A nombre de (vacío = el de la ficha o el del chat)"));
      nombre = Ui.campo(this, "", InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
      caja.addView(nombre);
      caja.addView(Ui.etiqueta(this, "DNI o RUC (opcional)"));
      doc = Ui.campo(this, "", InputType.TYPE_CLASS_NUMBER);
      caja.addView(doc);

      crear = Ui.boton(this, "Crear y enviar cotización", Ui.VERDE, true);
      crear.setOnClickListener(v -> crear());
      caja.addView(crear, Ui.ancho(this, 12));
      cuerpo.addView(caja, Ui.ancho(this, 8));
      // The first call draws the empty-cart hint, clears the total and disables the create button.
      pintarCarrito();
    }

    // La búsqueda al final, debajo del carrito.
    cuerpo.addView(Ui.etiqueta(this, "Buscar en el catálogo"));
    buscar = Ui.campo(this, "Código o descripción", InputType.TYPE_CLASS_TEXT);
    buscar.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
      // No pega una llamada por cada letra: espera que pare de escribir.
      @Override
      public void afterTextChanged(Editable s) {
        if (pendiente != null) espera.removeCallbacks(pendiente);
        // The lambda reads the live Editable when it runs, so it searches the text as it is after
        // the delay.
        pendiente = () -> buscarYa(s.toString().trim());
        espera.postDelayed(pendiente, 350);
      }
    });
    cuerpo.addView(buscar);

    resultados = new LinearLayout(this);
    resultados.setOrientation(LinearLayout.VERTICAL);
    cuerpo.addView(resultados, Ui.ancho(this, 8));
  }

  private void buscarYa(String q) {
    resultados.removeAllViews();
    // Fewer than two characters only clear the results; "a" sends nothing.
    if (q.length() < 2) return;
    resultados.addView(Ui.texto(this, "Buscando…", 14, Ui.SUAVE, false));
    Map<String, String> p = new HashMap<>();
    p.put("id", String.valueOf(id));
    p.put("q", q);
    Api.get(this, "chat_productos", p, d -> {
      // Si cambió lo tecleado, esta respuesta llegó tarde.
      if (!q.equals(buscar.getText().toString().trim())) return;
      resultados.removeAllViews();
      if (!d.optBoolean("ok")) {
        Ui.mostrar(aviso, d.optString("error"));
        return;
      }
      JSONArray lista = d.optJSONArray("productos");
      if (lista == null || lista.length() == 0) {
        resultados.addView(Ui.texto(this,
            "No se encontró nada con «" + q + "».", 14, Ui.SUAVE, false));
        return;
      }
      for (int i = 0; i < lista.length(); i++)
        resultados.addView(fila(lista.optJSONObject(i)));
    });
  }

  /** Un resultado de la búsqueda. */
  private LinearLayout fila(JSONObject p) {
    LinearLayout caja = Ui.tarjeta(this);

    caja.addView(Ui.texto(this, p.optString("descripcion"), 15, Ui.TINTA, true));

    // Packs show the word "Pack" in place of a stock figure.
    String stock = p.optBoolean("es_pack") ? "Pack"
        : "Stock " + fmt(p.optDouble("stock"));
    caja.addView(Ui.texto(this,
        p.optString("codigo") + " · " + stock, 12, Ui.SUAVE, false));

    TextView precio = Ui.texto(this,
        Ui.soles(p.optDouble("precio")) + " con IGV"
            + (cotizar ? "   + Agregar" : "   Enviar ›"),
        15, Ui.AZUL, true);
    precio.setPadding(0, Ui.dp(this, 4), 0, 0);
    caja.addView(precio);

    // The same row serves both modes; cotizar picks between adding to the cart and sending right
    // away.
    caja.setOnClickListener(v -> {
      if (cotizar) agregar(p);
      else enviarProducto(p);
    });
    return caja;
  }

  /**
   * Whole numbers drop the decimal part: 5.0 prints "5", while 2.5 prints "2.5".
   */
  private static String fmt(double n) {
    return n == Math.floor(n)
        ? String.valueOf((long) n) : String.valueOf(n);
  }

  /** Le manda un producto al cliente, tras confirmar. */
  private void enviarProducto(JSONObject p) {
    new AlertDialog.Builder(this)
        .setTitle("¿Enviar al cliente?")
        .setMessage(p.optString("descripcion")
            + "\n" + Ui.soles(p.optDouble("precio")) + " con IGV"
            + "\n\nLe llega con su foto, si tiene.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Enviar", (d, w) -> {
          // Blocks a second "Enviar" while a send is pending; the flag is cleared when the reply
          // arrives, whatever it says.
          if (ocupado) return;
          ocupado = true;
          Map<String, String> f = new HashMap<>();
          f.put("id", String.valueOf(id));
          f.put("producto", String.valueOf(p.optInt("id")));
          // The pack flag is sent only when true; otherwise the field is left out.
          if (p.optBoolean("es_pack")) f.put("es_pack", "1");
          Api.postForm(this, "chat_producto", f, res -> {
            ocupado = false;
            if (!res.optBoolean("ok")) {
              Ui.mostrar(aviso, res.optString("error"));
              return;
            }
            Toast.makeText(this, "Producto enviado", Toast.LENGTH_SHORT).show();
            // On success the screen closes; on error it stays open with the message shown, so the
            // user can try again.
            finish();
          });
        }).show();
  }

  private void agregar(JSONObject p) {
    // Repetido: sumar otra, sin duplicar la fila.
    for (JSONObject l : lineas) {
      // The same id as a pack and as a single product gives two separate lines.
      if (l.optInt("id") == p.optInt("id")
          && l.optBoolean("es_pack") == p.optBoolean("es_pack")) {
        try { l.put("cantidad", l.optInt("cantidad") + 1); }
        catch (Exception ignored) { }
        pintarCarrito();
        return;
      }
    }
    try {
      JSONObject l = new JSONObject();
      l.put("id", p.optInt("id"));
      l.put("es_pack", p.optBoolean("es_pack"));
      l.put("descripcion", p.optString("descripcion"));
      l.put("precio", p.optDouble("precio"));   // orientativo, solo se ve
      l.put("cantidad", 1);
      lineas.add(l);
    } catch (Exception ignored) { }
    // The toast appears only for a new line; a repeat returns earlier after raising the quantity.
    Toast.makeText(this, "Agregado", Toast.LENGTH_SHORT).show();
    pintarCarrito();
  }

  private void pintarCarrito() {
    carrito.removeAllViews();
    double sumado = 0;
    for (final JSONObject l : new ArrayList<>(lineas)) {
      int cant = l.optInt("cantidad");
      // The running total: 2 × 10.50 plus 1 × 3.00 gives 24.00, shown only as an estimate.
      sumado += cant * l.optDouble("precio");

      LinearLayout fila = new LinearLayout(this);
      fila.setGravity(Gravity.CENTER_VERTICAL);
      fila.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));

      TextView desc = Ui.texto(this, l.optString("descripcion"),
          14, Ui.TINTA, false);
      desc.setMaxLines(2);
      fila.addView(desc, new LinearLayout.LayoutParams(0,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

      // Each button captures its own line object, so cambiar edits exactly the line that was
      // tapped.
      fila.addView(boton("−", () -> cambiar(l, -1)));
      TextView n = Ui.texto(this, String.valueOf(cant), 15, Ui.TINTA, true);
      n.setGravity(Gravity.CENTER);
      fila.addView(n, new LinearLayout.LayoutParams(
          Ui.dp(this, 34), LinearLayout.LayoutParams.WRAP_CONTENT));
      fila.addView(boton("+", () -> cambiar(l, 1)));
      carrito.addView(fila);
    }
    if (lineas.isEmpty()) {
      carrito.addView(Ui.texto(this,
          "Busca abajo y toca los productos para agregarlos.",
          14, Ui.SUAVE, false));
      total.setText("");
    } else {
      total.setText("Total aproximado: " + Ui.soles(sumado) + " con IGV. "
          + "El servidor vuelve a calcularlo del catálogo al crearla.");
    }
    // An empty cart disables creation, and crear checks the same condition again.
    crear.setEnabled(!lineas.isEmpty());
  }

  private TextView boton(String texto, Runnable accion) {
    TextView t = Ui.texto(this, texto, 18, Ui.AZUL, true);
    t.setGravity(Gravity.CENTER);
    t.setBackground(Ui.fondo(this, Color.WHITE, Ui.BORDE, 99));
    t.setOnClickListener(v -> accion.run());
    int lado = Ui.dp(this, 36);
    t.setLayoutParams(new LinearLayout.LayoutParams(lado, lado));
    return t;
  }

  private void cambiar(JSONObject l, int delta) {
    int cant = l.optInt("cantidad") + delta;
    // Pressing "−" on a quantity of 1 gives 0, which removes the line instead of keeping a zero.
    if (cant <= 0) {
      lineas.remove(l);
    } else {
      try { l.put("cantidad", cant); } catch (Exception ignored) { }
    }
    pintarCarrito();
  }

  private void crear() {
    // Returns early on an empty cart or while a request is pending, so a double tap cannot create
    // two quotes.
    if (lineas.isEmpty() || ocupado) return;
    // Solo id, es_pack y cantidad: el precio lo calcula el servidor.
    JSONArray pedido = new JSONArray();
    for (JSONObject l : lineas) {
      try {
        JSONObject o = new JSONObject();
        o.put("id", l.optInt("id"));
        o.put("es_pack", l.optBoolean("es_pack"));
        o.put("cantidad", l.optInt("cantidad"));
        pedido.put(o);
      } catch (Exception ignored) { }
    }
    // Locked before posting; the button shows "Creando…" until the reply arrives.
    ocupado = true;
    crear.setEnabled(false);
    crear.setText("Creando…");
    Map<String, String> f = new HashMap<>();
    f.put("id", String.valueOf(id));
    // The lines travel as one JSON array string inside a form field. Empty nombre and doc are
    // still sent.
    f.put("lineas", pedido.toString());
    f.put("nombre", nombre.getText().toString().trim());
    f.put("doc", doc.getText().toString().trim());
    Api.postForm(this, "chat_cotizar", f, d -> {
      // The lock and the button are restored before the result is read, so a failed attempt can be
      // retried.
      ocupado = false;
      crear.setText("Crear y enviar cotización");
      crear.setEnabled(true);
      if (!d.optBoolean("ok")) {
        // ok false with "creada" true means the quote exists but was not delivered. The dialog
        // cannot be dismissed, and its only button closes the screen rather than leaving the form
        // ready to submit again.
        if (d.optBoolean("creada")) {
          // Se creó pero no se pudo enviar: se avisa y se cierra.
          new AlertDialog.Builder(this)
              .setTitle("Cotización creada, sin enviar")
              .setMessage(d.optString("error")
                  + "\n\nPuedes mandarla desde la ficha del cliente.")
              .setPositiveButton("Entendido", (dl, w) -> finish())
              .setCancelable(false).show();
          return;
        }
        Ui.mostrar(aviso, d.optString("error"));
        return;
      }
      // The toast shows the quote number taken from the server's reply.
      Toast.makeText(this,
          "Cotización " + d.optString("numero") + " enviada",
          Toast.LENGTH_LONG).show();
      finish();
    });
  }
}
