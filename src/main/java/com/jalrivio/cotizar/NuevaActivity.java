/*
 * Builds a new quote from a client block, a product search that fills a cart, and an optional
 * commission choice, then posts it to "crear". onCreate lays out the screen and calls
 * cargarDatosEmpresa, which sets the IGV rate and, when the company has a commission, builds the
 * radio group. Typing in the search field is debounced through espera before querying "productos".
 * Tapping a result goes through agregar and listo into pintarCarrito, the only place that
 * recomputes the total and enables guardar. guardar sends the cliente fields, the lineas and the
 * commission mode, then replaces this screen with DetalleActivity.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crear una cotización. El cliente entra con el número de documento (se completa
 * con SUNAT/RENIEC) o a mano. Los productos salen del catálogo.
 */
public class NuevaActivity extends Activity {

    /**
     * One cart entry. precio is the catalogue price before IGV, cant is a double to match the JSON
     * it is sent as, and a line is identified by id together with pack.
     */
    private static class Linea { int id; String desc; double precio; double cant; boolean pack; }

    private final List<Linea> lineas = new ArrayList<>();
    private EditText doc, nombre, tel, email, buscar;
    private TextView aviso, total, docInfo, sinLineas;
    private LinearLayout resultados, carrito, cajaComision;
    private RadioGroup comision;
    private Button guardar;
    /**
     * Tax rate as a fraction; it keeps 0.18 until the "yo" response supplies another value.
     */
    private double igv = 0.18;
    /**
     * Address parts are filled only by a successful document lookup and are never shown; guardar
     * sends them inside the cliente object.
     */
    private String dir = "", dis = "", pro = "", dep = "";
    /**
     * Handler on the main thread plus the last scheduled search, so each keystroke can cancel the
     * pending query before posting a new one.
     */
    private final Handler espera = new Handler(Looper.getMainLooper());
    private Runnable busqueda;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout c = Ui.pantalla(this, raiz, true, "Nueva cotización");
        setContentView(raiz);

        // ── Cliente ─────────────────────────────────────────────────────────
        LinearLayout tCli = Ui.tarjeta(this);
        tCli.addView(Ui.etiqueta(this, "DNI o RUC del cliente (opcional)"));
        LinearLayout filaDoc = new LinearLayout(this);
        doc = Ui.campo(this, "8 u 11 dígitos", InputType.TYPE_CLASS_NUMBER);
        filaDoc.addView(doc, new LinearLayout.LayoutParams(0, -2, 1));
        Button buscarCli = Ui.boton(this, "Buscar", Ui.AZUL, true);
        LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(-2, -2);
        pb.leftMargin = Ui.dp(this, 8); filaDoc.addView(buscarCli, pb);
        tCli.addView(filaDoc);
        docInfo = Ui.texto(this, "", 12, Ui.SUAVE, false);
        tCli.addView(docInfo);

        tCli.addView(Ui.etiqueta(this, "Nombre o razón social"));
        nombre = Ui.campo(this, "Ej.: Hotel Los Andes", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        tCli.addView(nombre);
        tCli.addView(Ui.etiqueta(this, "Celular"));
        tel = Ui.campo(this, "Para enviarle por WhatsApp", InputType.TYPE_CLASS_PHONE);
        tCli.addView(tel);
        tCli.addView(Ui.etiqueta(this, "Correo (opcional)"));
        email = Ui.campo(this, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        tCli.addView(email);
        c.addView(tCli);

        buscarCli.setOnClickListener(v -> buscarCliente());

        // ── Productos ───────────────────────────────────────────────────────
        LinearLayout tPro = Ui.tarjeta(this);
        tPro.addView(Ui.etiqueta(this, "Agregar producto"));
        buscar = Ui.campo(this, "Escribe el nombre o el código", InputType.TYPE_CLASS_TEXT);
        tPro.addView(buscar);
        resultados = new LinearLayout(this);
        resultados.setOrientation(LinearLayout.VERTICAL);
        tPro.addView(resultados);

        carrito = new LinearLayout(this);
        carrito.setOrientation(LinearLayout.VERTICAL);
        tPro.addView(carrito, Ui.ancho(this, 10));
        sinLineas = Ui.texto(this, "Aún no agregaste productos.", 14, Ui.SUAVE, false);
        sinLineas.setGravity(Gravity.CENTER);
        sinLineas.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 6));
        tPro.addView(sinLineas);
        c.addView(tPro);

        buscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int d, int e) {}
            public void onTextChanged(CharSequence a, int b, int d, int e) {}
            public void afterTextChanged(Editable e) { programarBusqueda(e.toString().trim()); }
        });

        // ── Comisión (solo si la empresa la tiene) ──────────────────────────
        cajaComision = Ui.tarjeta(this);
        // Kept hidden so a company without commission never sees the card; cargarDatosEmpresa
        // fills it and makes it visible.
        cajaComision.setVisibility(View.GONE);     // aparece tras cargar los datos de la empresa
        c.addView(cajaComision);

        aviso = Ui.aviso(this);
        c.addView(aviso, Ui.ancho(this, 4));

        // ── Pie fijo con total y guardar ─────────────────────────────────────
        LinearLayout pie = new LinearLayout(this);
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setBackgroundColor(0xFFFFFFFF);
        pie.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 10));
        LinearLayout totRow = new LinearLayout(this);
        totRow.setGravity(Gravity.CENTER_VERTICAL);
        totRow.addView(Ui.texto(this, "Total con IGV (estimado)", 13, Ui.SUAVE, false),
            new LinearLayout.LayoutParams(0, -2, 1));
        total = Ui.texto(this, Ui.soles(0), 20, Ui.TINTA, true);
        totRow.addView(total);
        pie.addView(totRow);

        guardar = Ui.boton(this, "Guardar cotización", Ui.AZUL, true);
        // Starts disabled and dimmed because the cart is empty; pintarCarrito switches both as
        // lines come and go.
        guardar.setEnabled(false);
        guardar.setAlpha(0.5f);
        guardar.setOnClickListener(v -> guardar());
        pie.addView(guardar, Ui.ancho(this, 6));
        raiz.addView(pie, new LinearLayout.LayoutParams(-1, -2));

        cargarDatosEmpresa();
    }

    // ── Datos de la empresa: IGV y comisión ────────────────────────────────
    private void cargarDatosEmpresa() {
        Api.get(this, "yo", null, r -> {
            if (!r.optBoolean("ok")) { Ui.mostrar(aviso, r.optString("error")); return; }
            // A missing "igv" keeps 0.18. A missing "comision" object returns before the card is
            // built, so comision stays null and guardar falls back to "incluida".
            igv = r.optDouble("igv", 0.18);
            JSONObject m = r.optJSONObject("comision");
            if (m == null) return;                // sin comisión: no hay nada que mostrar

            cajaComision.removeAllViews();
            cajaComision.addView(Ui.etiqueta(this, "Comisión por pago con tarjeta o Yape"));

            comision = new RadioGroup(this);
            RadioButton incluida = new RadioButton(this);
            incluida.setText("Incluida en el precio");
            incluida.setId(View.generateViewId());
            RadioButton aparte = new RadioButton(this);
            aparte.setText("Cobrarla aparte al cliente (" + m.optDouble("pct") + " %)");
            aparte.setId(View.generateViewId());
            // The tag is how guardar recognises this option, since both buttons get generated ids.
            aparte.setTag("aparte");
            comision.addView(incluida);
            comision.addView(aparte);
            // "Incluida" is checked by default, so a user who never touches the group sends
            // "incluida".
            comision.check(incluida.getId());
            cajaComision.addView(comision);
            cajaComision.addView(Ui.texto(this,
                "No sale en la cotización. Si es aparte, al pagar en línea se le avisa y se suma.",
                12, Ui.SUAVE, false));
            cajaComision.setVisibility(View.VISIBLE);
        });
    }

    // ── Cliente por documento ───────────────────────────────────────────────
    private void buscarCliente() {
        // Non-digits are stripped first, so spaces or dashes typed in the field don't count toward
        // the 8 or 11 digit check.
        String dig = doc.getText().toString().replaceAll("\\D", "");
        if (dig.length() != 8 && dig.length() != 11) {
            docInfo.setText("El DNI tiene 8 dígitos y el RUC 11.");
            return;
        }
        docInfo.setText("Buscando…");
        Map<String, String> q = new HashMap<>();
        q.put("doc", dig);
        Api.get(this, "cliente", q, r -> {
            if (!r.optBoolean("ok")) { docInfo.setText(r.optString("error")); return; }
            JSONObject cl = r.optJSONObject("cliente");
            if (cl == null) return;
            nombre.setText(cl.optString("razon_social"));
            // Phone and email overwrite the fields only when the server gives a non-empty value
            // other than the literal text "null"; otherwise whatever the user typed stays.
            if (!cl.optString("telefono").isEmpty() && !"null".equals(cl.optString("telefono")))
                tel.setText(cl.optString("telefono"));
            if (!cl.optString("email").isEmpty() && !"null".equals(cl.optString("email")))
                email.setText(cl.optString("email"));
            dir = limpio(cl, "direccion"); dis = limpio(cl, "distrito");
            pro = limpio(cl, "provincia"); dep = limpio(cl, "departamento");
            // An origen of "registrado" means the client already exists; any other value is
            // reported as coming from SUNAT / RENIEC.
            docInfo.setText("registrado".equals(cl.optString("origen"))
                ? "Cliente ya registrado." : "Datos de SUNAT / RENIEC.");
        });
    }

    /**
     * Returns "" for a missing key and maps the literal text "null" to "", so JSON nulls are never
     * sent back as a word.
     */
    private static String limpio(JSONObject o, String k) {
        String s = o.optString(k, "");
        return "null".equals(s) ? "" : s;
    }

    // ── Búsqueda de productos ───────────────────────────────────────────────
    private void programarBusqueda(String q) {
        // Any pending search is cancelled first. A query under 2 characters only clears the
        // results; this is also the path taken when listo empties the field after an item is
        // added.
        if (busqueda != null) espera.removeCallbacks(busqueda);
        if (q.length() < 2) { resultados.removeAllViews(); return; }
        busqueda = () -> {
            Map<String, String> params = new HashMap<>();
            params.put("q", q);
            Api.get(this, "productos", params, r -> {
                resultados.removeAllViews();
                if (!r.optBoolean("ok")) {
                    resultados.addView(Ui.texto(this, r.optString("error"), 13, Ui.ROJO, false));
                    return;
                }
                pintarResultados(r.optJSONArray("productos"));
            });
        };
        // The request fires only after 300 ms without another keystroke; each new keystroke
        // removes the runnable before it runs.
        espera.postDelayed(busqueda, 300);              // espera a que termine de escribir
    }

    private void pintarResultados(JSONArray arr) {
        if (arr == null || arr.length() == 0) {
            resultados.addView(Ui.texto(this, "Sin resultados.", 13, Ui.SUAVE, false));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            LinearLayout fila = new LinearLayout(this);
            fila.setOrientation(LinearLayout.VERTICAL);
            fila.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
            fila.setBackground(Ui.fondo(this, 0xFFFFFFFF, Ui.BORDE, 8));

            LinearLayout a = new LinearLayout(this);
            a.addView(Ui.texto(this, p.optString("descripcion"), 14, Ui.TINTA, false),
                new LinearLayout.LayoutParams(0, -2, 1));
            // The price shown includes IGV, e.g. precio 100 with igv 0.18 shows 118; the stored
            // line keeps the net price.
            a.addView(Ui.texto(this, Ui.soles(p.optDouble("precio") * (1 + igv)), 14, Ui.TINTA, true));
            fila.addView(a);
            fila.addView(Ui.texto(this,
                p.optString("codigo") + (p.optBoolean("es_pack") ? " · Pack"
                    : " · Stock " + fmt(p.optDouble("stock"))),
                12, Ui.SUAVE, false));

            fila.setOnClickListener(v -> agregar(p));
            resultados.addView(fila, Ui.ancho(this, 6));
        }
    }

    private void agregar(JSONObject p) {
        int id = p.optInt("id");
        boolean pack = p.optBoolean("es_pack");
        for (Linea l : lineas) {
            // Picking the same product again adds 1 to its existing line. The same id as pack and
            // as non-pack makes two separate lines.
            if (l.id == id && l.pack == pack) { l.cant += 1; listo(); return; }
        }
        Linea l = new Linea();
        l.id = id; l.pack = pack; l.desc = p.optString("descripcion");
        l.precio = p.optDouble("precio"); l.cant = 1;
        lineas.add(l);
        listo();
    }

    /**
     * Clearing the search text triggers the watcher, which cancels any pending search before the
     * cart is redrawn.
     */
    private void listo() { buscar.setText(""); resultados.removeAllViews(); pintarCarrito(); }

    private void pintarCarrito() {
        carrito.removeAllViews();
        double subtotal = 0;
        // Every line is rounded to cents before being added, e.g. 2 × 12.50 = 25.00 and 3 × 3.333
        // = 9.999 → 10.00, giving a subtotal of 35.00.
        for (final Linea l : new ArrayList<>(lineas)) {
            subtotal += Math.round(l.cant * l.precio * 100.0) / 100.0;

            LinearLayout fila = new LinearLayout(this);
            fila.setGravity(Gravity.CENTER_VERTICAL);
            fila.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));

            LinearLayout textos = new LinearLayout(this);
            textos.setOrientation(LinearLayout.VERTICAL);
            textos.addView(Ui.texto(this, l.desc, 14, Ui.TINTA, false));
            textos.addView(Ui.texto(this, Ui.soles(l.precio * (1 + igv)) + " c/u", 12, Ui.SUAVE, false));
            fila.addView(textos, new LinearLayout.LayoutParams(0, -2, 1));

            Button menos = chico("−");
            TextView q = Ui.texto(this, fmt(l.cant), 16, Ui.TINTA, true);
            q.setGravity(Gravity.CENTER);
            q.setMinWidth(Ui.dp(this, 40));
            Button mas = chico("+");
            // Each redraw rebuilds every row, so the listeners change the captured Linea directly.
            // Reaching 0 removes the line, which can disable guardar again.
            menos.setOnClickListener(v -> {
                l.cant -= 1; if (l.cant <= 0) lineas.remove(l); pintarCarrito();
            });
            mas.setOnClickListener(v -> { l.cant += 1; pintarCarrito(); });

            fila.addView(menos); fila.addView(q); fila.addView(mas);
            carrito.addView(fila);
        }
        // Total = subtotal + IGV, redondeado.
        double totalFinal = Math.round((subtotal + Math.round(igv * subtotal * 100.0) / 100.0) * 100.0) / 100.0;
        total.setText(Ui.soles(totalFinal));

        sinLineas.setVisibility(lineas.isEmpty() ? View.VISIBLE : View.GONE);
        guardar.setEnabled(!lineas.isEmpty());
        guardar.setAlpha(lineas.isEmpty() ? 0.5f : 1f);
    }

    private Button chico(String t) {
        Button b = Ui.boton(this, t, Ui.TINTA, false);
        b.setPadding(0, 0, 0, 0);
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        return b;
    }

    /**
     * Whole quantities print without a decimal, e.g. 2.0 → "2"; fractions print in full, e.g. 2.5
     * → "2.5".
     */
    private static String fmt(double d) { return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d); }

    // ── Guardar ─────────────────────────────────────────────────────────────
    private void guardar() {
        String nom = nombre.getText().toString().trim();
        // Only the name is required; document, phone and email may be empty and are sent as empty
        // strings.
        if (nom.isEmpty()) {
            Ui.mostrar(aviso, "Escribe el nombre del cliente.");
            nombre.requestFocus();
            return;
        }
        if (lineas.isEmpty()) return;

        Ui.mostrar(aviso, "");
        // The button is disabled and relabelled while the request runs, and both are restored when
        // any response arrives.
        guardar.setEnabled(false);
        guardar.setText("Guardando…");
        try {
            JSONObject cliente = new JSONObject()
                .put("doc", doc.getText().toString().replaceAll("\\D", ""))
                .put("nombre", nom)
                .put("telefono", tel.getText().toString().trim())
                .put("email", email.getText().toString().trim())
                .put("direccion", dir).put("distrito", dis)
                .put("provincia", pro).put("departamento", dep);

            JSONArray items = new JSONArray();
            for (Linea l : lineas) {
                items.put(new JSONObject().put("id", l.id)
                    .put("es_pack", l.pack).put("cantidad", l.cant));
            }
            // Sin opción "aparte" marcada (o sin grupo de comisión) se manda "incluida".
            String modoCom = "incluida";
            if (comision != null) {
                // getCheckedRadioButtonId has no matching view when nothing is checked, so sel is
                // null and the mode stays "incluida".
                View sel = comision.findViewById(comision.getCheckedRadioButtonId());
                if (sel != null && "aparte".equals(sel.getTag())) modoCom = "aparte";
            }

            JSONObject body = new JSONObject()
                .put("cliente", cliente)
                .put("items", items)
                .put("comision_modo", modoCom);

            Api.postJson(this, "crear", body, r -> {
                guardar.setEnabled(true); guardar.setText("Guardar cotización");
                if (!r.optBoolean("ok")) {
                    Ui.mostrar(aviso, r.optString("error", "No se pudo guardar."));
                    return;
                }
                // On success the detail screen gets the new id and the server's "aviso" text, and
                // finish() keeps this form out of the back stack.
                Intent d = new Intent(this, DetalleActivity.class);
                d.putExtra("id", r.optInt("id"));
                d.putExtra("aviso", r.optString("aviso"));
                startActivity(d);
                finish();
            });
        } catch (Exception e) {
            // JSONObject.put can throw, for example on a non-finite number; the button is restored
            // so the user can try again.
            guardar.setEnabled(true); guardar.setText("Guardar cotización");
            Ui.mostrar(aviso, "No se pudo preparar la cotización.");
        }
    }
}
