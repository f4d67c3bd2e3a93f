package com.jalrivio.cotizar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric hosts it: starts the stand-in server (through Prueba),
 * opens the launcher, prints the texts on its screen and saves a screenshot as target/arranque.png.
 * Not part of the plain test run; README says how to run it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends Prueba {
    @Test public void abrir() throws Exception {
        EntrarActivity entrar = Robolectric.buildActivity(EntrarActivity.class).setup().get();
        System.out.println("Servidor: " + Api.servidor + "\n--- Pantalla ---\n" + pantalla(entrar));
        View v = entrar.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream("target/arranque.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("Captura: target/arranque.png");
    }
}
