/*
 * Rebuilds an Ogg Opus stream from scratch. arreglar walks every input page, joins the lacing
 * segments back into whole packets and checks that the first two are the OpusHead and OpusTags
 * headers. It then writes everything out again through pagina: each header starts a page of its own,
 * and the audio packets are packed greedily into pages of at most 255 segments. Each audio page is
 * stamped with the running sample count from muestras. One serial number and one sequence counter
 * are shared by all pages of a call, and crc fills in the checksum last, once the page bytes are
 * final.
 */
package com.jalrivio.cotizar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reempaqueta un OGG/Opus: junta los paquetes Opus completos de todas las
 * páginas y los vuelve a repartir en páginas nuevas, con granule position,
 * número de serie, secuencia y CRC calculados de nuevo.
 */
final class OggOpus {
    private OggOpus() {
    }

    /** Devuelve el OGG/Opus vuelto a paginar, o null si los datos no son un OGG/Opus válido. */
    static byte[] arreglar(byte[] datos) {
        // Malformed input that reads past the array, such as a lacing table cut short, throws into
        // the catch below and becomes null.
        try {
            List<byte[]> paquetes = new ArrayList<>();
            // cola holds the segments of a packet still in progress, so a packet may span several
            // pages; only a lacing value below 255 ends it.
            ByteArrayOutputStream cola = new ByteArrayOutputStream();
            int inicio = 0;
            // 27 is the fixed Ogg header size before the lacing table, so leftover bytes shorter
            // than that are ignored.
            while (inicio + 27 <= datos.length) {
                if (datos[inicio] != 'O' || datos[inicio + 1] != 'g' || datos[inicio + 2] != 'g' || datos[inicio + 3] != 'S') {
                    return null;
                }
                // Byte 26 is the lacing count, so the payload starts after the 27-byte header and
                // that many lacing bytes; for example, 3 segments put it at inicio + 30.
                int segmentos = datos[inicio + 26] & 0xff;
                int longitudPagina = 27 + segmentos;
                int pos = inicio + longitudPagina;
                for (int i = 0; i < segmentos; i++) {
                    int largo = datos[inicio + 26 + 1 + i] & 0xff;
                    if (pos + largo > datos.length) {
                        return null;
                    }
                    cola.write(datos, pos, largo);
                    pos += largo;
                    // A value of 255 means the packet continues, so 255 followed by 10 gives one
                    // 265-byte packet; a packet still open when the data ends is never added.
                    if (largo < 255) {
                        paquetes.add(cola.toByteArray());
                        cola.reset();
                    }
                }
                inicio = pos;
            }
            // Fewer than three packets means there is no audio after the two headers.
            if (paquetes.size() < 3) {
                return null;
            }
            byte[] idCabecera = paquetes.get(0);
            byte[] etiquetas = paquetes.get(1);
            if (!empieza(idCabecera, "OpusHead") || !empieza(etiquetas, "OpusTags")) {
                return null;
            }

            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            int serie = (int) (Math.random() * Integer.MAX_VALUE);
            // A one-element array lets pagina advance the page sequence in place, so pages come
            // out numbered 0, 1, 2 in call order.
            int[] secuencia = new int[]{0};
            List<byte[]> grupo = new ArrayList<>();
            grupo.add(idCabecera);
            // Flag 0x02 marks the first page of the stream; both header pages carry granule 0.
            pagina(salida, grupo, 0L, 0x02, serie, secuencia);
            grupo.clear();
            grupo.add(etiquetas);
            pagina(salida, grupo, 0L, 0x00, serie, secuencia);
            grupo.clear();

            long muestras = 0;
            int segmentosAcum = 0;
            for (int i = 2; i < paquetes.size(); i++) {
                byte[] paquete = paquetes.get(i);
                // This matches the lacing that pagina writes, one 255 per full block plus a final
                // value: 300 bytes take 2 segments, and exactly 510 take 3, the last being 0.
                int segmentosNecesarios = (paquete.length / 255) + 1;
                // A page holds at most 255 lacing values because the count is one byte. When the
                // next packet would overflow that limit, the pending packets are flushed first,
                // while muestras still counts only them. The isEmpty check keeps an empty page
                // from being written.
                if (!grupo.isEmpty() && segmentosAcum + segmentosNecesarios > 255) {
                    pagina(salida, grupo, muestras, 0x00, serie, secuencia);
                    grupo.clear();
                    segmentosAcum = 0;
                }
                grupo.add(paquete);
                segmentosAcum += segmentosNecesarios;
                muestras += muestras(paquete);
                // The last packet always closes a page flagged 0x04, the end-of-stream mark, so no
                // packet is left unwritten.
                if (i == paquetes.size() - 1) {
                    pagina(salida, grupo, muestras, 0x04, serie, secuencia);
                }
            }
            return salida.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares the leading bytes of buffer with an ASCII tag and is false when buffer is shorter
     * than the tag.
     */
    private static boolean empieza(byte[] buffer, String texto) {
        if (buffer.length < texto.length()) {
            return false;
        }
        for (int i = 0; i < texto.length(); i++) {
            if (buffer[i] != texto.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Muestras a 48 kHz que sostiene un paquete Opus, leyendo su TOC. */
    static long muestras(byte[] paquete) {
        if (paquete.length == 0) {
            return 0;
        }
        int toc = paquete[0] & 0xff;
        // The top five bits of the TOC byte pick a configuration; each range maps its low bits to
        // a frame length in milliseconds.
        int config = toc >> 3;
        double duracionMs;
        if (config < 12) {
            duracionMs = new double[]{10.0, 20.0, 40.0, 60.0}[config & 3];
        } else if (config < 16) {
            duracionMs = new double[]{10.0, 20.0}[config & 1];
        } else {
            duracionMs = new double[]{2.5, 5.0, 10.0, 20.0}[config & 3];
        }
        // The low two bits give the frame count: one for code 0, two for codes 1 and 2, and for
        // code 3 the low six bits of the next byte.
        int codigo = toc & 3;
        int cuadros;
        switch (codigo) {
            case 0:
                cuadros = 1;
                break;
            case 1:
            case 2:
                cuadros = 2;
                break;
            default:
                cuadros = paquete.length > 1 ? (paquete[1] & 0x3f) : 1;
                break;
        }
        // At 48 samples per millisecond, TOC 0xF8 gives config 31 (20 ms) and code 0 (one frame),
        // so 960 samples.
        return Math.round(cuadros * duracionMs * 48.0);
    }

    /**
     * Writes one page for the given packets (more past 255 lacing values): builds the lacing
     * table, the 27-byte header with granule muestras, the flag, the serial and the next sequence
     * number, copies the payloads in order, then checksums the page.
     */
    private static void pagina(ByteArrayOutputStream salida, List<byte[]> paquetes, long muestras, int bandera, int serie, int[] secuencia) {
        ByteArrayOutputStream tabla = new ByteArrayOutputStream();
        for (byte[] paquete : paquetes) {
            int largo = paquete.length;
            while (largo >= 255) {
                tabla.write(255);
                largo -= 255;
            }
            tabla.write(largo);
        }
        byte[] valores = tabla.toByteArray();
        ByteArrayOutputStream carga = new ByteArrayOutputStream();
        for (byte[] paquete : paquetes) {
            carga.write(paquete, 0, paquete.length);
        }
        byte[] datos = carga.toByteArray();
        // A page holds at most 255 lacing values, the count being one byte, so a longer table (a
        // tags packet over 65,024 bytes) goes on over further pages: each one that continues a
        // packet is flagged 0x01, only the last keeps the end-of-stream flag, and a page on which
        // no packet ends carries granule -1.
        for (int desde = 0, enDatos = 0; desde < valores.length; desde += 255) {
            byte[] listaSegmentos = Arrays.copyOfRange(valores, desde, Math.min(desde + 255, valores.length));
            int cargaUtil = 0;
            long granulo = -1;
            for (byte largo : listaSegmentos) {
                cargaUtil += largo & 0xff;
                if ((largo & 0xff) < 255) granulo = muestras;
            }
            int longitudCabecera = 27 + listaSegmentos.length;
            byte[] pagina = new byte[longitudCabecera + cargaUtil];
            pagina[0] = 'O';
            pagina[1] = 'g';
            pagina[2] = 'g';
            pagina[3] = 'S';
            pagina[4] = 0;
            pagina[5] = (byte) ((desde == 0 ? bandera & ~0x04 : (valores[desde - 1] & 0xff) == 255 ? 0x01 : 0)
                    | (desde + 255 >= valores.length ? bandera & 0x04 : 0));
            for (int i = 0; i < 8; i++) {
                pagina[6 + i] = (byte) (granulo >>> (8 * i));
            }
            le32(pagina, 14, serie);
            le32(pagina, 18, secuencia[0]++);
            // El CRC queda en 0 mientras se calcula.
            pagina[26] = (byte) listaSegmentos.length;
            System.arraycopy(listaSegmentos, 0, pagina, 27, listaSegmentos.length);
            System.arraycopy(datos, enDatos, pagina, longitudCabecera, cargaUtil);
            enDatos += cargaUtil;
            // The checksum is taken over header and payload while its own field is still zero from
            // the new array, and is then written into that field.
            le32(pagina, 22, crc(pagina));
            salida.write(pagina, 0, pagina.length);
        }
    }

    private static void le32(byte[] buffer, int pos, int valor) {
        buffer[pos] = (byte) valor;
        buffer[pos + 1] = (byte) (valor >>> 8);
        buffer[pos + 2] = (byte) (valor >>> 16);
        buffer[pos + 3] = (byte) (valor >>> 24);
    }

    /** CRC-32 del OGG (polinomio 0x04C11DB7, sin inversión). */
    static int crc(byte[] buffer) {
        // The 256-entry table is built on the first call and kept in TABLA; each entry is its
        // index shifted to the top byte and run through 8 polynomial steps.
        if (TABLA == null) {
            int[] t = new int[256];
            for (int i = 0; i < 256; i++) {
                int r = i << 24;
                for (int j = 0; j < 8; j++) {
                    r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : (r << 1);
                }
                t[i] = r;
            }
            TABLA = t;
        }
        // Starts at 0 and feeds bytes most significant bit first, with no final inversion.
        int crc = 0;
        for (byte b : buffer) {
            crc = (crc << 8) ^ TABLA[((crc >>> 24) ^ (b & 0xff)) & 0xff];
        }
        return crc;
    }

    private static int[] TABLA;
}
