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

    /** A recorder's Ogg Opus stream, its packets added to escritos: the two headers (or not), then
     *  audio pages of several packets, one of 300 bytes spanning two lacing values. */
    static byte[] flujo(boolean cabeceras, List<byte[]> escritos) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        if (cabeceras) {
            pagina(s, escritos, "OpusHead\1\1\u0038\1\u0080\u00bb\0\0\0\0\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            pagina(s, escritos, "OpusTags\0\0\0\0\0\0\0\0".getBytes());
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
        s.writeBytes("OggS".getBytes());
        s.writeBytes(new byte[22]);
        s.write(tabla.size());
        s.writeBytes(tabla.toByteArray());
        s.writeBytes(carga.toByteArray());
    }

    @Test public void arreglarRehaceLasPaginasConSusCamposYLosMismosPaquetes() {
        List<byte[]> entrada = new ArrayList<>(), salida = new ArrayList<>();
        byte[] d = OggOpus.arreglar(flujo(true, entrada));
        ByteArrayOutputStream cola = new ByteArrayOutputStream();
        long muestras = 0;
        int n = 0;
        for (int i = 0; i < d.length; n++) {
            int pos = i + 27 + (d[i + 26] & 0xff);
            for (int k = i + 27; k < i + 27 + (d[i + 26] & 0xff); k++) {
                int largo = d[k] & 0xff;
                cola.write(d, pos, largo);
                pos += largo;
                if (largo == 255) continue;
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
            assertEquals(muestras, b.getLong(6));
            assertEquals(n == 0 ? 2 : pos == d.length ? 4 : 0, pag[5]);
            i = pos;
        }
        // Headers alone, then 255 lacing values of audio, then the rest.
        assertEquals(4, n);
        assertEquals(960 + 1920 + 1440 + 260 * 960, muestras);
        assertEquals(entrada.size(), salida.size());
        for (int i = 0; i < entrada.size(); i++) assertArrayEquals(entrada.get(i), salida.get(i));
    }

    @Test public void loQueNoEsOggOpusDaNull() {
        assertNull(OggOpus.arreglar(new byte[64]));
        assertNull(OggOpus.arreglar(flujo(false, new ArrayList<>())));
    }
}
