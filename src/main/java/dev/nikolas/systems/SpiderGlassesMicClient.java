/*
 * Fetches short audio clips from the glasses microphone over HTTP and converts them for use.
 * fetchMode picks the mic root and requests ms milliseconds in the given mode. It decodes the
 * little-endian 16-bit body into samples, computes RMS loudness and reads the dominant-camera
 * header. Any failure returns null. toWav wraps the samples in a 44-byte RIFF header.
 */
package dev.nikolas.systems;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Microfono degli occhiali: GET <root>/mic?ms=..&mode=.. → PCM16 LE mono 16 kHz. */
public final class SpiderGlassesMicClient {

    private SpiderGlassesMicClient() {}

    /**
     * One clip: the samples, their RMS in raw sample units, and the dominant camera, or -1 when
     * the header is absent.
     */
    public static final class Chunk {
        public short[] pcm;
        public int rms;
        public int dominantCam = -1;
    }

    /** L'override del mic se impostato, altrimenti l'URL degli occhiali. */
    public static String resolveMicRoot(String glassesUrl, String micOverride) {
        // A blank or whitespace-only override counts as unset.
        String r = (micOverride != null && !micOverride.trim().isEmpty()) ? micOverride : glassesUrl;
        return SpiderGlassesTrust.senzaSlash(r);
    }

    public static Chunk fetch(String glassesUrl, String micOverride, int ms) {
        // Uses the "beam" mode.
        return fetchMode(glassesUrl, micOverride, ms, "beam");
    }

    public static Chunk fetchMode(String glassesUrl, String micOverride, int ms, String mode) {
        String root = resolveMicRoot(glassesUrl, micOverride);
        if (root.isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(root + "/mic?ms=" + ms + "&mode=" + mode).openConnection();
            c.setConnectTimeout(1500);
            // The read timeout covers the clip length plus 2.5 s, e.g. a 3000 ms clip waits up to
            // 5500 ms.
            c.setReadTimeout(ms + 2500);
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            }
            byte[] b = bos.toByteArray();
            // Fewer than 2 bytes can't form a sample, and this also avoids dividing by zero in the
            // RMS below.
            if (b.length < 2) return null;
            Chunk ch = new Chunk();
            // An odd trailing byte is dropped, e.g. 9 bytes give 4 samples.
            ch.pcm = new short[b.length / 2];
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ch.pcm);
            double sum = 0;
            for (short s : ch.pcm) sum += (double) s * s;
            // RMS is the square root of the mean square, e.g. samples 3 and -4 give sqrt(12.5),
            // truncated to 3.
            ch.rms = (int) Math.sqrt(sum / ch.pcm.length);
            try {
                String h = c.getHeaderField("X-Dominant-Cam");
                // A missing or unparsable header keeps dominantCam at -1.
                if (h != null) ch.dominantCam = Integer.parseInt(h.trim());
            } catch (Exception ignored) {}
            return ch;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** WAV PCM16 mono: intestazione di 44 byte e campioni. */
    public static byte[] toWav(short[] pcm, int rate) {
        int dataLen = pcm.length * 2;
        ByteBuffer bb = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field is 36 + data bytes, i.e. the total length minus 8.
        bb.put(new byte[] { 'R', 'I', 'F', 'F' }).putInt(36 + dataLen);
        // fmt chunk of 16 bytes, format 1 (PCM), 1 channel.
        bb.put(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' }).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is rate*2 and block align 2 because each mono sample takes 2 bytes, e.g. 16000
        // Hz gives 32000 bytes/s.
        bb.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        bb.put(new byte[] { 'd', 'a', 't', 'a' }).putInt(dataLen);
        for (short s : pcm) bb.putShort(s);
        return bb.array();
    }
}
