/*
 * Builds the home screen in code and keeps it up to date on each resume. onCreate lays out the
 * greeting, a notice line, an exchange-rate card, a two-column grid and a bottom bar, and keeps
 * references to the parts that change later. onResume sets the greeting, then asks the server for
 * the "yo" profile. On a good reply it saves the profile, fills the rate card, rebuilds the
 * shortcut grid and refills the bar. Each shortcut opens a screen chosen by its section number.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** El inicio de la app: saludo, tipo de cambio en grande y una cuadrícula
 *  de accesos dibujados a mano. Los accesos salen según los permisos guardados. */
public class InicioActivity extends Activity {

  /**
   * Kept as fields so onResume and the server callback can update them after onCreate has built
   * them.
   */
  private TextView saludo, aviso, tcCompra, tcVenta, tcFecha;
  private LinearLayout cuerpo, barra;
  private GridLayout grilla;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Ui.barras(this);
    LinearLayout raiz = new LinearLayout(this);
    cuerpo = Ui.pantalla(this, raiz, false);
    setContentView(raiz);

    saludo = Ui.titulo(this, "Hola");
    cuerpo.addView(saludo);
    aviso = Ui.aviso(this);
    cuerpo.addView(aviso);

    // Tipo de cambio, en grande.
    LinearLayout tarjetaTc = Ui.tarjeta(this);
    tarjetaTc.setBackground(Ui.fondo(this, Ui.NOCHE, 0, 16));
    tarjetaTc.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    LinearLayout cabecera = new LinearLayout(this);
    cabecera.setGravity(Gravity.CENTER_VERTICAL);
    cabecera.addView(new Icono(this, Icono.MONEDA, Color.parseColor("#BFD3FF")),
        new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
    cabecera.addView(Ui.texto(this, "  Tipo de cambio del dólar", 13, Color.parseColor("#BFD3FF"), true));
    tarjetaTc.addView(cabecera);

    LinearLayout fila = new LinearLayout(this);
    fila.setPadding(0, Ui.dp(this, 8), 0, 0);
    tcCompra = celda(fila, "Compra");
    tcVenta = celda(fila, "Venta");
    tarjetaTc.addView(fila);
    tcFecha = Ui.texto(this, "Consultando…", 11, Color.parseColor("#BFD3FF"), false);
    tarjetaTc.addView(tcFecha);
    cuerpo.addView(tarjetaTc);

    grilla = new GridLayout(this);
    // Two columns; tarjeta gives each card weight 1 and width 0 so both columns share the width
    // equally.
    grilla.setColumnCount(2);
    cuerpo.addView(grilla, Ui.ancho(this, 4));

    barra = Ui.barra(this, raiz, 0);
  }

  /**
   * Adds an equal-width column, where -2 is wrap-content height, holding a label over a big value.
   * It returns the value view so the rate can be filled in later.
   */
  private TextView celda(LinearLayout f, String etiqueta) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(Ui.texto(this, etiqueta, 12, Color.parseColor("#BFD3FF"), false));
    TextView valor = Ui.texto(this, "—", 26, Color.WHITE, true);
    col.addView(valor);
    f.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
    return valor;
  }

  @Override
  protected void onResume() {
    super.onResume();
    String nombre = Api.nombre(this);
    // Uses the first space-separated word of the stored name, so "Ana María" shows "Hola, Ana".
    saludo.setText(nombre.isEmpty() ? "Hola" : "Hola, " + nombre.split(" ")[0]);

    // Traigo el perfil fresco y el tipo de cambio.
    Api.get(this, "yo", null, r -> {
      if (!r.optBoolean("ok")) {
        // A reply flagged "salir" hands off to Perfil.salir instead of showing the error.
        if (r.optBoolean("salir")) { Perfil.salir(this); return; }
        Ui.mostrar(aviso, r.optString("error")); return;
      }
      // Clears any error left from an earlier failed call.
      Ui.mostrar(aviso, "");
      Perfil.recordar(this, r);
      pintarTc(r.optJSONObject("tc"));
      // Rebuilt after Perfil.recordar has run on the new profile.
      pintarSecciones();
      Ui.llenarBarra(this, barra, 0);
    });
    // Draws the grid right away from the saved preferences, so shortcuts appear before the server
    // answers.
    pintarSecciones();
  }

  private void pintarTc(JSONObject tc) {
    // A reply without a "tc" object resets the card to dashes instead of leaving an older rate on
    // screen.
    if (tc == null) { tcCompra.setText("—"); tcVenta.setText("—"); tcFecha.setText("No disponible por ahora."); return; }
    // Three decimals with a US locale always gives a dot separator, e.g. 3.7 becomes "3.700"; a
    // missing key gives optDouble's NaN.
    tcCompra.setText(String.format(Locale.US, "%.3f", tc.optDouble("compra")));
    tcVenta.setText(String.format(Locale.US, "%.3f", tc.optDouble("venta")));
    String f = tc.optString("fecha");
    // Rewrites a date that starts with YYYY-MM-DD into DD/MM/YYYY; shorter strings are shown
    // unchanged.
    if (f.length() >= 10) f = f.substring(8, 10) + "/" + f.substring(5, 7) + "/" + f.substring(0, 4);
    tcFecha.setText(tc.optBoolean("es_hoy") ? "De hoy, " + f : "Último disponible: " + f + " (no se pudo leer el de hoy)");
  }

  /** Cuadrícula de accesos. "Perfil" siempre está; el resto depende de
   *  los permisos guardados de la cuenta. */
  private void pintarSecciones() {
    // Clearing first means repeated calls from onResume and the callback don't pile up duplicate
    // cards.
    grilla.removeAllViews();
    SharedPreferences p = getSharedPreferences("unexa", MODE_PRIVATE);
    // Quotes show unless turned off, but products, vehicles and messages stay hidden until their
    // flag is saved as true.
    if (p.getBoolean("p_cotizar", true))
      tarjeta(Icono.COTIZAR, "Cotizaciones", "Nueva y mis cotizaciones", 1);
    if (p.getBoolean("p_productos", false))
      tarjeta(Icono.PRODUCTO, "Productos", "Crear, editar y fotos", 2);
    if (p.getBoolean("p_vehiculos", false))
      tarjeta(Icono.VEHICULO, "Vehículos", "El patio y sus fotos", 3);
    if (p.getBoolean("p_mensajes", false))
      tarjeta(Icono.CHAT, "Centro Omnicanal", "Chats de WhatsApp y web", 5);
    // Always added last, so with an odd number of cards Perfil sits alone in the left column.
    tarjeta(Icono.PERFIL, "Perfil", "Tu cuenta y tu marca", 4);
  }

  /**
   * seccion decides what a tap opens; 1 to 3 go to SeccionActivity as the "seccion" extra.
   */
  private void tarjeta(int tipo, String nombre, String sub, int seccion) {
    LinearLayout t = new LinearLayout(this);
    t.setOrientation(LinearLayout.VERTICAL);
    t.setGravity(Gravity.CENTER);
    t.setBackground(Ui.fondo(this, Color.WHITE, Ui.BORDE, 16));
    t.setPadding(Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 16));
    t.addView(new Icono(this, tipo, Ui.AZUL), new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
    TextView nom = Ui.texto(this, nombre, 15, Ui.TINTA, true); nom.setGravity(Gravity.CENTER);
    nom.setPadding(0, Ui.dp(this, 8), 0, 0);
    t.addView(nom);
    TextView subT = Ui.texto(this, sub, 11, Ui.SUAVE, false); subT.setGravity(Gravity.CENTER);
    t.addView(subT);
    t.setOnClickListener(v -> {
      // 4 = perfil, 5 = chats; el resto abre su sección.
      if (seccion == 4) startActivity(new Intent(this, PerfilActivity.class));
      else if (seccion == 5) startActivity(new Intent(this, ChatsActivity.class));
      else { Intent i = new Intent(this, SeccionActivity.class); i.putExtra("seccion", seccion); startActivity(i); }
    });
    // Width 0 with column weight 1 splits the free space evenly between the two columns; the 5 dp
    // margins space the cards apart.
    GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
        GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
    lp.width = 0;
    int m = Ui.dp(this, 5);
    lp.setMargins(m, m, m, m);
    grilla.addView(t, lp);
  }
}
