/*
 * The hub that the home shortcuts 1 to 3 open, chosen by the int extra "seccion": 1 quotes,
 * 2 products, 3 vehicles. It shows that section's name in the header and one card per choice,
 * each opening its screen with no extras (a new item, or the list), over the bottom bar with the
 * section marked.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

/** Las opciones de una sección: crear algo nuevo o ver la lista. */
public class SeccionActivity extends Activity {

    private static final String[] NOMBRES = {"", "Cotizaciones", "Productos", "Vehículos"};

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.barras(this);
        int seccion = getIntent().getIntExtra("seccion", 1);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout cuerpo = Ui.pantalla(this, raiz, true, NOMBRES[seccion]);
        setContentView(raiz);

        switch (seccion) {
            case 1:
                opcion(cuerpo, Icono.MAS, "Nueva cotización", "Cliente, productos y total", NuevaActivity.class);
                opcion(cuerpo, Icono.LISTA, "Mis cotizaciones", "Verlas, su estado y enviarlas", ListaActivity.class);
                break;
            case 2:
                opcion(cuerpo, Icono.MAS, "Nuevo producto", "Código, precio, stock y fotos", ProductoActivity.class);
                opcion(cuerpo, Icono.LISTA, "Mis productos", "Buscar y editar el catálogo", ProductosActivity.class);
                break;
            default:
                opcion(cuerpo, Icono.MAS, "Ingresar vehículo", "Datos, precio y fotos", VehiculoActivity.class);
                opcion(cuerpo, Icono.LISTA, "Ver el patio", "Los vehículos y su estado", VehiculosActivity.class);
        }
        Ui.barra(this, raiz, seccion);
    }

    /** Una tarjeta con ícono, nombre y una línea de ayuda que abre destino. */
    private void opcion(LinearLayout cuerpo, int icono, String nombre, String sub, Class<?> destino) {
        LinearLayout t = Ui.tarjeta(this);
        t.setOrientation(LinearLayout.HORIZONTAL);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.addView(new Icono(this, icono, Ui.AZUL), new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        LinearLayout textos = new LinearLayout(this);
        textos.setOrientation(LinearLayout.VERTICAL);
        textos.setPadding(Ui.dp(this, 14), 0, 0, 0);
        textos.addView(Ui.texto(this, nombre, 16, Ui.TINTA, true));
        textos.addView(Ui.texto(this, sub, 12, Ui.SUAVE, false));
        t.addView(textos);
        t.setOnClickListener(v -> startActivity(new Intent(this, destino)));
        cuerpo.addView(t);
    }
}
