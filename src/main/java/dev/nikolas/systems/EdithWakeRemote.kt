/*
 * Streams the phone's microphone to a wake-word service over a hand-written websocket and fires a
 * callback when the service reports a wake. start checks the permission, then opens the socket and
 * the microphone. A daemon supervisor thread reopens whichever of the two is missing every two
 * seconds. The audio thread reads 16 kHz mono blocks, normalises their loudness and sends them as
 * binary frames. A separate reading thread parses the service's text frames, tracks the peak score
 * and calls scatta, which applies the cooldown before invoking onWake. stop clears the shared
 * flags so every loop ends.
 */
package dev.nikolas.systems

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Wake word "Edith" in REMOTO: il telefono usa il SUO microfono per la cattura, manda l'audio grezzo
 * via websocket al servizio OpenWakeWord sul server (:5011) e riceve gli eventi {"wake": bool, "score": x}.
 * Quando il servizio dice wake, scatta il callback onWake.
 *
 * Il protocollo websocket e' volutamente minimale (testo in JSON + binario raw, maschera ignorata in
 * ricezione): va bene in LAN, non inventarci sopra niente di serio.
 */
object EdithWakeRemote {

    private const val TAG = "EdithOww"

    /**
     * TCP port of the service; it is used both for the connection and in the Host header of the
     * handshake.
     */
    private const val PORTA = 5011
    private const val RATE = 16000
    private const val CHUNK = 1280            // 80 ms a 16 kHz i16: il telaio di openwakeword
    private const val COOLDOWN_MS = 3000L     // pausa minima tra due wake
    private const val TIMEOUT_CONN_MS = 2000
    private const val SOGLIA_PARLATO = 120.0  // RMS sotto cui c'è silenzio: non si amplifica quello
    private const val LIVELLO_TARGET = 1500.0 // RMS al quale il parlato viene portato
    private const val GUADAGNO_MAX = 8.0      // tetto: più di così amplificherebbe il fruscio di fondo
    private const val GUADAGNO_MIN = 0.25
    // Il telefono ASPETTA il servizio: il supervisore riprova a intervalli regolari.
    private const val ATTESA_SUPERVISORE_MS = 2_000L
    // Dimensione massima di un frame in ricezione: gli eventi del servizio sono JSON di poche decine di byte.
    private const val MAX_FRAME = 1 shl 20

    /**
     * Both worker loops (audio and reading) run only while this is true, so stop ends them by
     * clearing it.
     */
    private val running = AtomicBoolean(false)

    // stato cattura/connessione, vivo quanto il supervisore:
    @Volatile private var voluto = false          // start() chiamato e stop() non ancora
    /**
     * Set only after a successful handshake and cleared by chiudiSocket; isRunning also requires
     * it, so isRunning is false while the service is unreachable.
     */
    @Volatile private var connesso = false        // websocket col servizio aperto
    @Volatile private var audioAvviato = false    // sender che streamma il microfono già partito?
    /**
     * Counts the starts. The supervisor, audio and reading threads keep the value of their start and
     * end when it changes, so a stop followed at once by a start leaves none of the old ones running.
     */
    @Volatile private var sessione = 0
    /**
     * Kept only so that stop can drop it; the thread itself ends when voluto turns false or a
     * later start replaces it.
     */
    private var tSupervisore: Thread? = null
    private var rec: AudioRecord? = null
    private var sock: Socket? = null
    /**
     * Doubles as the "connected" marker: the supervisor and apriSocket test it for null to decide
     * whether to reconnect.
     */
    private var out: OutputStream? = null
    /**
     * Serialises whole frames written by the audio thread and by the reading thread (pong
     * replies), so their bytes never interleave on the socket.
     */
    private val scriviLock = Any()
    private var onWake: (() -> Unit)? = null
    /**
     * Overwritten by start with SkylexServerStt.hostOf before any connection attempt.
     */
    private var host = "192.168.1.13"
    private var lastWakeMs = 0L

    // diagnostica: picco del punteggio riportato dal servizio nell'ultima finestra di log (ogni 2 s).
    @Volatile private var scoreMax = 0.0
    // guadagno dell'ultimo blocco, per il log diagnostico
    @Volatile private var ultimoGuadagno = 1.0
    val isRunning: Boolean get() = running.get() && connesso

    /**
     * Start/stop idempotenti. Ritorna false se manca il permesso microfono: il dettaglio è nel logcat ("EdithOww").
     */
    fun start(ctx: Context, wake: () -> Unit): Boolean {
        // A second start while running keeps the first callback and host and still reports
        // success.
        if (running.get()) return true
        val app = ctx.applicationContext

        val haMic = ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!haMic) {
            Log.w(TAG, "permesso microfono assente: wake remota non avviata")
            return false
        }

        this.host = SkylexServerStt.hostOf(app)
        this.onWake = wake
        // Resetting the cooldown clock lets the first wake after a restart fire at once.
        lastWakeMs = 0L

        val mia = ++sessione
        voluto = true
        // running must be true before apriMicrofono starts cicloAudio, otherwise that loop would
        // exit on its first check.
        running.set(true)
        // Socket e microfono partono ciascuno quando possono: quel che manca lo riapre il supervisore.
        val socketOk = apriSocket()
        val micOk = apriMicrofono(app)
        if (socketOk && micOk) {
            Log.i(TAG, "wake remoto attivo: ws://$host:$PORTA (servizio OWW, 16k mono)")
        } else {
            Log.i(TAG, "wake remoto in attesa del servizio :$PORTA (riprovo ogni ${ATTESA_SUPERVISORE_MS / 1000} s)")
        }
        tSupervisore = thread(isDaemon = true, name = "wake-remoto-supervisore") { supervisore(app, mia) }
        return true
    }

    /**
     * Ordering: the flags are cleared first so the loops stop touching rec and out. Closing the
     * socket then makes the blocked read in cicloLettura fail, and that loop ends.
     */
    fun stop() {
        voluto = false
        running.set(false)
        connesso = false
        audioAvviato = false
        tSupervisore = null
        val r = rec
        rec = null
        r?.let {
            try { it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        val s = sock
        sock = null
        s?.let { try { it.close() } catch (_: Exception) {} }
        out = null
        onWake = null
    }

    /**
     * Ogni 2 s riapre microfono e websocket se mancano; ogni 15 giri senza servizio lo segnala nel log.
     */
    private fun supervisore(app: Context, mia: Int) {
        var giri = 0
        while (voluto && sessione == mia) {
            // The sleep comes first, so the first retry happens two seconds after start, which has
            // already made one attempt itself.
            try { Thread.sleep(ATTESA_SUPERVISORE_MS) } catch (_: Exception) {}
            if (!voluto || sessione != mia) break
            giri++
            if (rec == null) apriMicrofono(app)
            if (out == null && apriSocket()) {
                Log.i(TAG, "wake remoto: riconnesso al servizio :$PORTA (giro $giri)")
            }
            // With a 2 s period, 15 laps means one warning about every 30 seconds while the
            // service is missing.
            if (giri % 15 == 0 && out == null) {
                Log.w(TAG, "wake remoto: servizio :$PORTA ancora assente ($host:$PORTA)")
            }
        }
    }

    /**
     * Apre il websocket col servizio, con l'handshake minimale. true se è su (e prepara la lettura);
     * false se il servizio non c'è o rifiuta: si riprova al prossimo giro del supervisore.
     */
    private fun apriSocket(): Boolean {
        // Idempotent: a live socket counts as success, so the supervisor can call this every lap.
        if (out != null) return true
        val s = Socket()
        return try {
            s.connect(InetSocketAddress(host, PORTA), TIMEOUT_CONN_MS)
            s.tcpNoDelay = true
            val inp = s.getInputStream()
            val o = s.getOutputStream()
            if (!handshake(inp, o, host)) {
                try { s.close() } catch (_: Exception) {}
                return false
            }
            sock = s
            out = o
            connesso = true
            // Each successful connection gets its own reading thread, which owns inp and tears the
            // socket down when it ends.
            val mia = sessione
            thread(isDaemon = true, name = "wake-remoto-lettura") { cicloLettura(inp, mia) }
            true
        } catch (_: Throwable) {
            // Catches Throwable so that a timeout, a refused connection or a handshake I/O error
            // all just return false for the next lap.
            try { s.close() } catch (_: Exception) {}
            false
        }
    }

    /**
     * Accende il microfono (16 kHz mono, PCM 16 bit) e, la prima volta, il thread che lo streamma.
     *
     * @return true se il microfono registra
     */
    private fun apriMicrofono(app: Context): Boolean {
        // A non-null rec means the microphone is already recording. stop and failures leave rec
        // null, so the supervisor retries.
        if (rec != null) return true
        val minBuf = AudioRecord.getMinBufferSize(
            RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) {
            Log.w(TAG, "AudioRecord: dimensione buffer non valida ($minBuf)")
            return false
        }
        var r: AudioRecord? = null
        try {
            r = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, CHUNK * 4 * 2),
            )
            if (r.state != AudioRecord.STATE_INITIALIZED) {
                try { r.release() } catch (_: Exception) {}
                return false
            }
            r.startRecording()
            rec = r
        } catch (t: Throwable) {
            try { r?.release() } catch (_: Exception) {}
            return false
        }
        // Only one audio thread exists at a time. It reads rec anew on each loop, so a reopened
        // microphone needs no new thread.
        if (!audioAvviato) {
            audioAvviato = true
            val mia = sessione
            thread(isDaemon = true, name = "wake-remoto-audio") { cicloAudio(mia) }
        }
        return true
    }

    private fun cicloAudio(mia: Int) {
        val buf = ShortArray(CHUNK)
        var sum = 0.0
        var n = 0
        var ultimoLog = System.currentTimeMillis()
        while (running.get() && sessione == mia) {
            val current = rec
            // Before the microphone is ready, the thread polls every 100 ms instead of exiting.
            if (current == null) { try { Thread.sleep(100) } catch (_: Exception) {}; continue }
            val letti = try { current.read(buf, 0, buf.size) } catch (_: Throwable) { -1 }
            // An error code drops the recorder, so the supervisor opens the microphone again.
            if (letti < 0 && rec === current) {
                rec = null
                try { current.release() } catch (_: Exception) {}
            }
            if (letti <= 0) { try { Thread.sleep(20) } catch (_: Exception) {}; continue }

            // Each sample becomes two bytes, so a full 1280-sample block gives a 2560-byte
            // payload.
            val bytes = ByteArray(letti * 2)

            // guadagno calcolato sull'RMS GREZZO del blocco (non sul guadagnato, altrimenti si insegue
            // la propria amplificazione). Amplifico solo sopra la soglia: il fruscio di fondo resta com'è.
            var sq = 0.0
            for (j in 0 until letti) {
                val d = buf[j].toDouble()
                sq += d * d
            }
            val rmsGrezzo = Math.sqrt(sq / maxOf(letti, 1))
            // Worked numbers: raw RMS 300 gives 1500/300 = 5.0. Raw RMS 100 is below 120 and stays
            // at 1.0. Raw RMS 10000 gives 0.15, which is raised to the 0.25 floor.
            val guadagno = if (rmsGrezzo >= SOGLIA_PARLATO) {
                (LIVELLO_TARGET / rmsGrezzo).coerceIn(GUADAGNO_MIN, GUADAGNO_MAX)
            } else 1.0
            ultimoGuadagno = guadagno

            for (j in 0 until letti) {
                val v = buf[j].toDouble()
                // Clamping to ±32000 keeps the amplified value inside the 16-bit range before it
                // is split into bytes.
                val amplificato = Math.round(v * guadagno).toDouble().coerceIn(-32000.0, 32000.0).toInt()
                // Little-endian low byte first. For -1 the masks yield 0xFF, 0xFF, the
                // two's-complement 16-bit form the service reads as PCM.
                bytes[j * 2] = (amplificato and 0xff).toByte()
                bytes[j * 2 + 1] = ((amplificato ushr 8) and 0xff).toByte()
                sum += amplificato.toDouble() * amplificato.toDouble()
                n++
            }

            // With no socket the block is simply dropped, so the microphone keeps being drained
            // while the service is away.
            val o = out
            if (o != null) {
                try {
                    inviaBinario(o, bytes)
                } catch (e: Exception) {
                    // scrittura fallita: si chiude il websocket, il supervisore riconnette
                    Log.w(TAG, "wake remoto: invio fallito (${e.message})")
                    // Clearing out here is what lets the supervisor reconnect on its next lap.
                    chiudiSocket()
                }
            }

            // Diagnostica ogni 2 s: rms del microfono (con il guadagno applicato, è quello che
            // vede il modello) e il punteggio massimo che il servizio ha riportato nella finestra.
            val ora = System.currentTimeMillis()
            // n counts samples, so blocchi in the log is n / 1280. Every counter and the score
            // peak restart after each log line.
            if (ora - ultimoLog >= 2000L && n > 0) {
                val rms = Math.sqrt(sum / n).toInt()
                Log.i(
                    TAG, "wake remoto: rms=$rms guadagno=${"%.1f".format(ultimoGuadagno)}" +
                        " scoreMax=${"%.3f".format(scoreMax)} blocchi=${n / CHUNK} servizio=" +
                        if (out != null) "ok" else "assente"
                )
                sum = 0.0; n = 0; scoreMax = 0.0; ultimoLog = ora
            }
        }
        // Lets a later apriMicrofono start a fresh audio thread after stop; a later start has
        // already started its own.
        if (sessione == mia) audioAvviato = false
    }

    private fun cicloLettura(inp: InputStream, mia: Int) {
        try {
            while (running.get() && sessione == mia) {
                val b0 = inp.read(); if (b0 < 0) break
                // Only the opcode nibble is kept; the FIN and reserved bits are not examined.
                val op = b0 and 0x0F
                val b1 = inp.read(); if (b1 < 0) break
                val mascherato = (b1 and 0x80) != 0
                var lunghezza = (b1 and 0x7F).toLong()
                // A length of 126 means a 16-bit big-endian length follows. For example, bytes
                // 0x0A 0x00 give 2560.
                if (lunghezza == 126L) {
                    val a = inp.read(); val b = inp.read()
                    if (a < 0 || b < 0) break
                    lunghezza = (((a shl 8) or b) and 0xFFFF).toLong()
                } else if (lunghezza == 127L) {
                    // A length of 127 means a 64-bit length follows, built one byte at a time.
                    lunghezza = 0L
                    repeat(8) {
                        val c = inp.read(); if (c < 0) throw EOFException("stream chiuso")
                        lunghezza = (lunghezza shl 8) or c.toLong()
                    }
                }
                // Checked before allocating, so a huge declared length cannot force a large array;
                // anything above 1 MiB ends the connection.
                if (lunghezza < 0L || lunghezza > MAX_FRAME) {
                    Log.w(TAG, "wake remoto: frame troppo grande ($lunghezza byte)")
                    break
                }
                val maschera = ByteArray(4)
                if (mascherato) leggiPieno(inp, maschera)
                val dati = ByteArray(lunghezza.toInt())
                if (dati.isNotEmpty()) leggiPieno(inp, dati)

                when (op) {
                    // testo: eventi JSON del servizio {"wake": bool, "score": x}
                    0x1 -> {
                        val t = String(dati, Charsets.UTF_8)
                        // Takes the first unsigned decimal after "score". Each value raises
                        // scoreMax, which the audio thread resets every two seconds.
                        Regex("\"score\"\\s*:\\s*([0-9]*\\.?[0-9]+)").find(t)?.groupValues?.get(1)
                            ?.toDoubleOrNull()
                            ?.let { if (it > scoreMax) scoreMax = it }
                        if (t.contains("\"wake\"")) scatta(t)
                    }
                    0x8 -> { Log.i(TAG, "wake remoto: il servizio ha chiuso la connessione"); break }
                    // Answers a ping with a pong that carries the same payload. inviaFrame gets no
                    // stream here, so it writes to the current out.
                    0x9 -> try { inviaFrame(0xA, dati) } catch (_: Exception) {}
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "wake remoto: lettura interrotta (${t.message})")
        }
        // Reached on a close frame, end of stream or any error, so every exit of the loop marks
        // the link down, unless a later start already owns the link.
        if (sessione == mia) chiudiSocket()
    }

    /** Il servizio ha chiuso: il microfono continua a essere acquisito dal sender, il supervisore riconnette. */
    private fun chiudiSocket() {
        connesso = false
        out = null
        val s = sock
        sock = null
        s?.let { try { it.close() } catch (_: Exception) {} }
    }

    private fun scatta(testo: String) {
        // Any event that contains "wake" but not the text true is ignored here.
        if (!testo.contains("true")) return
        val ora = System.currentTimeMillis()
        // Cooldown example: after a wake at t=10000 ms, one at 12500 is dropped and one at 13000
        // fires.
        if (ora - lastWakeMs < COOLDOWN_MS) return
        lastWakeMs = ora
        Log.i(TAG, "Edith wake remoto (servizio): $testo")
        // Runs on the reading thread. An exception from the callback is logged and does not end
        // the connection.
        try { onWake?.invoke() } catch (t: Throwable) { Log.w(TAG, "onWake remoto: ${t.message}") }
    }

    // ── websocket minimale ─────────────────────────────────────────────

    private fun handshake(inp: InputStream, out: OutputStream, host: String): Boolean {
        // A fresh random 16-byte key is sent Base64-encoded, as the websocket upgrade request
        // requires.
        val chiave = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val b64 = Base64.encodeToString(chiave, Base64.NO_WRAP)
        val req = "GET / HTTP/1.1\r\n" +
            "Host: $host:$PORTA\r\n" +
            "Upgrade: websocket\r\n" +
            "Connection: Upgrade\r\n" +
            "Sec-WebSocket-Key: $b64\r\n" +
            "Sec-WebSocket-Version: 13\r\n\r\n"
        out.write(req.toByteArray(Charsets.UTF_8))
        out.flush()
        val sb = StringBuilder()
        // Reads the response headers one byte at a time up to the blank line, capped at 8192
        // characters.
        while (sb.length < 8192) {
            val c = inp.read(); if (c < 0) break
            sb.append(c.toChar())
            if (sb.endsWith("\r\n\r\n")) break
        }
        val prima = sb.lineSequence().firstOrNull().orEmpty()
        // Only the status line is checked: a 101 status means the upgrade was accepted.
        if (!prima.contains(" 101")) {
            Log.w(TAG, "wake remoto: handshake rifiutato (${prima.trim()})")
            return false
        }
        return true
    }

    private fun leggiPieno(inp: InputStream, dentro: ByteArray) {
        var l = 0
        while (l < dentro.size) {
            val n = inp.read(dentro, l, dentro.size - l)
            // A stream that ends mid-frame throws, and cicloLettura treats that as a lost
            // connection.
            if (n < 0) throw EOFException("stream chiuso")
            l += n
        }
    }

    private fun inviaBinario(out: OutputStream, dati: ByteArray) = inviaFrame(0x2, dati, out)

    /** Frame websocket client→server: in trasmissione SI MASCHERA sempre (RFC 6455). */
    @Throws(IOException::class)
    private fun inviaFrame(opcode: Int, dati: ByteArray, out: OutputStream? = null) {
        // An explicit stream wins. Otherwise the current out is used, and a closed socket shows up
        // as an IOException.
        val o = out ?: this.out ?: throw IOException("socket chiuso")
        synchronized(scriviLock) {
            // Capacity covers the worst-case header: 2 base bytes, 8 length bytes and 4 mask
            // bytes, which is 14.
            val buf = ByteArrayOutputStream(dati.size + 14)
            buf.write(0x80 or opcode)
            val n = dati.size
            when {
                // The 0x80 bit marks the payload as masked. Lengths under 126 fit in the same
                // byte.
                n < 126 -> buf.write(0x80 or n)
                n < 65536 -> {
                    buf.write(0x80 or 126)
                    buf.write((n ushr 8) and 0xFF)
                    buf.write(n and 0xFF)
                }
                else -> {
                    buf.write(0x80 or 127)
                    for (k in 7 downTo 0) buf.write(((n.toLong() ushr (8 * k)) and 0xFF).toInt())
                }
            }
            val m = ByteArray(4).also { SecureRandom().nextBytes(it) }
            buf.write(m)
            // Byte i is XORed with mask byte i mod 4.
            val masked = ByteArray(n) { i -> (dati[i].toInt() xor m[i and 3].toInt()).toByte() }
            buf.write(masked)
            // The whole frame goes out in one write inside the lock, so concurrent senders produce
            // complete frames only.
            o.write(buf.toByteArray())
            o.flush()
        }
    }
}
