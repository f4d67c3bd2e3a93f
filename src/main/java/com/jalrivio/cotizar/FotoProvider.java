/*
 * Serves files from a "fotos" folder inside the app cache through content URIs, so a camera app
 * can write a capture there and the app can read it back. uri builds the address for a bare file
 * name, carpeta resolves that folder and openFile maps the URI's last segment back to a file in
 * it. getType guesses a MIME type from the extension, and the table methods do nothing.
 */
package com.jalrivio.cotizar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Sirve a la app de cámara las fotos temporales que ella escribe. Solo acepta
 * nombres simples de la carpeta interna, nunca rutas dadas por parámetro.
 */
public class FotoProvider extends ContentProvider {

    public static final String AUTORIDAD = "com.jalrivio.cotizar.fotos";

    /**
     * Creates the folder on first use so that openFile can create files inside it.
     */
    public static File carpeta(Context contexto) {
        File carpeta = new File(contexto.getCacheDir(), "fotos");
        if (!carpeta.exists()) carpeta.mkdirs();
        return carpeta;
    }

    public static Uri uri(String archivo) {
        return Uri.parse("content://" + AUTORIDAD + "/" + archivo);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        String archivo = uri.getLastPathSegment();
        // Only the last path segment counts; a missing one, or one with any character besides
        // letters, digits, underscore, dot or hyphen, is reported as not found.
        if (archivo == null || !archivo.matches("[A-Za-z0-9_.-]+")) {
            throw new FileNotFoundException();
        }
        File foto = new File(carpeta(getContext()), archivo);
        // Any mode containing "w", such as "w" or "rw", opens read-write and creates or empties
        // the file; every other mode opens read-only and fails if the file does not exist.
        boolean escritura = modo.contains("w");
        return ParcelFileDescriptor.open(foto, escritura
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String archivo = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase();
        String extension = archivo.contains(".") ? archivo.substring(archivo.lastIndexOf('.') + 1) : "";
        String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (tipo == null && "jpg".equals(extension)) tipo = "image/jpeg";
        return tipo != null ? tipo : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] argumentos, String orden) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        return 0;
    }
}
