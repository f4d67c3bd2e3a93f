/*
 * The launcher. With a saved session it opens InicioActivity at once; otherwise it asks for the
 * email and the password and posts them to "entrar". A good reply saves the session token and the
 * user's name (Api.guardarSesion) and the profile (Perfil.recordar), then opens InicioActivity; a
 * refusal shows the server's error. Perfil.salir comes back here with the task cleared.
 */
package com.jalrivio.cotizar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/** Entrar con el correo y la contraseña de la empresa. */
public class EntrarActivity extends Activity {
    private EditText email, clave;
    private TextView aviso;
    private Button entrar;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        if (Api.haySesion(this)) { abrirInicio(); return; }
        Ui.barras(this);
        LinearLayout raiz = new LinearLayout(this);
        LinearLayout c = Ui.pantalla(this, raiz, false);
        setContentView(raiz);
        c.setGravity(Gravity.CENTER_HORIZONTAL);

        c.addView(new Icono(this, Icono.COTIZAR, Ui.AZUL), new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));
        TextView t = Ui.titulo(this, "Cotizar");
        t.setGravity(Gravity.CENTER);
        c.addView(t, Ui.ancho(this, 8));
        TextView sub = Ui.texto(this, "Entra con tu cuenta de la empresa", 14, Ui.SUAVE, false);
        sub.setGravity(Gravity.CENTER);
        c.addView(sub);

        LinearLayout tarjeta = Ui.tarjeta(this);
        tarjeta.addView(Ui.etiqueta(this, "Correo"));
        email = Ui.campo(this, "tu@empresa.pe", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        tarjeta.addView(email);
        tarjeta.addView(Ui.etiqueta(this, "Contraseña"));
        clave = Ui.campo(this, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tarjeta.addView(clave);
        aviso = Ui.aviso(this);
        tarjeta.addView(aviso, Ui.ancho(this, 8));
        entrar = Ui.boton(this, "Entrar", Ui.AZUL, true);
        entrar.setOnClickListener(v -> entrar());
        tarjeta.addView(entrar, Ui.ancho(this, 14));
        c.addView(tarjeta, Ui.ancho(this, 20));
    }

    private void entrar() {
        String correo = email.getText().toString().trim();
        String contrasena = clave.getText().toString();
        if (correo.isEmpty() || contrasena.isEmpty()) {
            Ui.mostrar(aviso, "Escribe tu correo y tu contraseña.");
            return;
        }
        Ui.mostrar(aviso, "");
        entrar.setEnabled(false);
        entrar.setText("Entrando…");
        Map<String, String> f = new HashMap<>();
        f.put("email", correo);
        f.put("clave", contrasena);
        Api.postForm(this, "entrar", f, r -> {
            entrar.setEnabled(true);
            entrar.setText("Entrar");
            if (!r.optBoolean("ok")) { Ui.mostrar(aviso, r.optString("error")); return; }
            Api.guardarSesion(this, r.optString("token"), r.optString("nombre"));
            Perfil.recordar(this, r);
            abrirInicio();
        });
    }

    private void abrirInicio() {
        startActivity(new Intent(this, InicioActivity.class));
        finish();
    }
}
