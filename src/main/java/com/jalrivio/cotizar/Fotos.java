/*
 * Reads an image from a content URI, decodes it at reduced resolution, turns it upright according
 * to its EXIF orientation, scales its longer side to at most LADO pixels and re-encodes it as JPEG
 * at quality 84. decodificar does the memory-saving decode with a power-of-two sample size and
 * also serves for thumbnails. Any failure in preparar yields null instead of an exception.
 */
package com.jalrivio.cotizar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Prepara las imágenes del dispositivo antes de enviarlas para conservar la
 * orientación indicada por los metadatos y evitar cargas excesivamente pesadas.
 */
public final class Fotos {

    public static final int LADO = 1600;

    private Fotos() {}

    public static byte[] preparar(Context contexto, Uri uri) {
        try {
            byte[] original;
            // The stream is buffered whole because the bytes are read twice: once for pixels and
            // once for EXIF metadata, which the decoded Bitmap does not carry.
            try (InputStream entrada = contexto.getContentResolver().openInputStream(uri)) {
                if (entrada == null) return null;
                ByteArrayOutputStream memoria = new ByteArrayOutputStream();
                byte[] bloque = new byte[16384];
                for (int leidos; (leidos = entrada.read(bloque)) > 0; ) {
                    memoria.write(bloque, 0, leidos);
                }
                original = memoria.toByteArray();
            }

            Bitmap imagen = decodificar(original, LADO);
            if (imagen == null) return null;

            int grados = 0;
            try (ByteArrayInputStream flujo = new ByteArrayInputStream(original)) {
                ExifInterface exif = new ExifInterface(flujo);
                int orientacion = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientacion == ExifInterface.ORIENTATION_ROTATE_90) grados = 90;
                else if (orientacion == ExifInterface.ORIENTATION_ROTATE_180) grados = 180;
                else if (orientacion == ExifInterface.ORIENTATION_ROTATE_270) grados = 270;
            } catch (Exception ignorado) {}

            // Example: a 4000x3000 photo is sampled by 2 to 2000x1500, so escala is 1600/2000 =
            // 0.8 and the output is 1600x1200; an unrotated image already within LADO skips the
            // copy entirely.
            float escala = Math.min(1f, LADO / (float) Math.max(imagen.getWidth(), imagen.getHeight()));
            if (grados != 0 || escala < 1f) {
                Matrix matriz = new Matrix();
                matriz.postScale(escala, escala);
                matriz.postRotate(grados);
                imagen = Bitmap.createBitmap(imagen, 0, 0, imagen.getWidth(), imagen.getHeight(), matriz, true);
            }

            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            imagen.compress(Bitmap.CompressFormat.JPEG, 84, salida);
            return salida.toByteArray();
        } catch (Exception error) {
            return null;
        }
    }

    public static Bitmap decodificar(byte[] datos, int lado) {
        BitmapFactory.Options limites = new BitmapFactory.Options();
        limites.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(datos, 0, datos.length, limites);
        limites.inSampleSize = muestra(limites.outWidth, limites.outHeight, lado);
        limites.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(datos, 0, datos.length, limites);
    }

    private static int muestra(int ancho, int alto, int meta) {
        int factor = 1;
        while (Math.max(ancho, alto) / (factor * 2) >= meta) factor *= 2;
        return factor;
    }
}
