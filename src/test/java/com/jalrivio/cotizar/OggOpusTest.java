package com.jalrivio.cotizar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The voice note's repaging: what OggOpus.arreglar writes back, and what it refuses. */
public class OggOpusTest {

    /** A recorder's Ogg Opus stream, its packets added to escritos: the two headers, with tags of
     *  the given length (none when 0), then audio pages of several packets, one of 300 bytes
     *  spanning two lacing values. */
    static byte[] flujo(int etiquetas, List<byte[]> escritos) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        if (etiquetas > 0) {
            pagina(s, escritos, "OpusHead\1\1\u0038\1\u0080\u00bb\0\0\0\0\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            pagina(s, escritos, Arrays.copyOf("OpusTags".getBytes(), etiquetas));
        }
        byte[] tres = paquete(0x03, 10);
        tres[1] = 3;
        pagina(s, escritos, paquete(0xF8, 20), paquete(0xF9, 300), tres);
        byte[][] cortos = new byte[260][];
        for (int i = 0; i < cortos.length; i++) cortos[i] = paquete(0xF8, 2 + i % 5);
        pagina(s, escritos, Arrays.copyOfRange(cortos, 0, 250));
        pagina(s, escritos, Arrays.copyOfRange(cortos, 250, 260));
        return s.toByteArray();
    }

    private static byte[] paquete(int toc, int largo) {
        byte[] p = new byte[largo];
        p[0] = (byte) toc;
        return p;
    }

    private static void pagina(ByteArrayOutputStream s, List<byte[]> escritos, byte[]... paquetes) {
        ByteArrayOutputStream tabla = new ByteArrayOutputStream(), carga = new ByteArrayOutputStream();
        for (byte[] p : paquetes) {
            for (int n = p.length; ; n -= 255) { tabla.write(Math.min(n, 255)); if (n < 255) break; }
            carga.writeBytes(p);
            escritos.add(p);
        }
        byte[] t = tabla.toByteArray(), c = carga.toByteArray();
        // Past 255 lacing values the packets go on over further pages.
        for (int i = 0, pos = 0; i < t.length; i += 255) {
            int n = Math.min(255, t.length - i), largo = 0;
            for (int k = i; k < i + n; k++) largo += t[k] & 0xff;
            s.writeBytes("OggS".getBytes());
            s.writeBytes(new byte[22]);
            s.write(n);
            s.write(t, i, n);
            s.write(c, pos, largo);
            pos += largo;
        }
    }

    /** Reads arreglar's output d back, checks each page's fields and that the packets are those of
     *  entrada, and gives each page's granule. */
    private static List<Long> comprobar(List<byte[]> entrada, byte[] d) {
        List<byte[]> salida = new ArrayList<>();
        List<Long> granulos = new ArrayList<>();
        ByteArrayOutputStream cola = new ByteArrayOutputStream();
        long muestras = 0;
        int n = 0;
        for (int i = 0; i < d.length; n++) {
            boolean sigue = cola.size() > 0, termina = false;
            int pos = i + 27 + (d[i + 26] & 0xff);
            for (int k = i + 27; k < i + 27 + (d[i + 26] & 0xff); k++) {
                int largo = d[k] & 0xff;
                cola.write(d, pos, largo);
                pos += largo;
                if (largo == 255) continue;
                termina = true;
                byte[] p = cola.toByteArray();
                cola.reset();
                if (salida.size() >= 2)
                    muestras += p[0] == (byte) 0xF9 ? 1920 : p[0] == 3 ? 480 * p[1] : 960;
                salida.add(p);
            }
            byte[] pag = Arrays.copyOfRange(d, i, pos);
            ByteBuffer b = ByteBuffer.wrap(pag).order(ByteOrder.LITTLE_ENDIAN);
            int crc = b.getInt(22);
            b.putInt(22, 0);
            assertEquals("OggS", new String(pag, 0, 4));
            assertEquals(crc, OggOpus.crc(pag));
            assertEquals(n, b.getInt(18));
            assertEquals(termina ? muestras : -1, b.getLong(6));
            assertEquals((n == 0 ? 2 : pos == d.length ? 4 : 0) | (sigue ? 1 : 0), pag[5]);
            granulos.add(b.getLong(6));
            i = pos;
        }
        assertEquals(entrada.size(), salida.size());
        for (int i = 0; i < entrada.size(); i++) assertArrayEquals(entrada.get(i), salida.get(i));
        return granulos;
    }

    @Test public void arreglarRehaceLasPaginasConSusCamposYLosMismosPaquetes() {
        List<byte[]> entrada = new ArrayList<>();
        // Headers alone, then 255 lacing values of audio, then the rest.
        assertEquals(Arrays.asList(0L, 0L, 960 + 1920 + 1440 + 251 * 960L, 960 + 1920 + 1440 + 260 * 960L),
                comprobar(entrada, OggOpus.arreglar(flujo(16, entrada))));
    }

    @Test public void unasEtiquetasDeMasDe255SegmentosSiguenEnOtraPagina() {
        List<byte[]> entrada = new ArrayList<>();
        // 70,000 bytes take 275 lacing values: 255 on a page where no packet ends, then 20.
        assertEquals(Arrays.asList(0L, -1L, 0L, 960 + 1920 + 1440 + 251 * 960L, 960 + 1920 + 1440 + 260 * 960L),
                comprobar(entrada, OggOpus.arreglar(flujo(70000, entrada))));
    }

    @Test public void loQueNoEsOggOpusDaNull() {
        assertNull(OggOpus.arreglar(new byte[64]));
        assertNull(OggOpus.arreglar(flujo(0, new ArrayList<>())));
    }
}
