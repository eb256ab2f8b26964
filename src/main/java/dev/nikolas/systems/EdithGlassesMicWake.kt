/*
 * Listens to the glasses microphone through SpiderGlassesMicClient and fires a wake callback when
 * an owner-voice score or a speech-to-text transcript of recent audio matches a wake phrase.
 * start() resolves the glasses and mic URLs, loads the owner profile and spawns a daemon thread
 * that probes the mic up to three times, then fills a 19200-sample ring buffer from repeated
 * fetches. Each full window loud enough to pass the gate is scored by EdithOwnerWake when a
 * profile exists, and a near score may launch one background STT check; with no profile the loop
 * transcribes inline. A wake stores PCM for takeLastWakePcm() and calls onWake, and stop() clears
 * the session flag and callbacks.
 */
package dev.nikolas.systems

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/** Sense: wake dai mic degli occhiali (punteggio owner + STT). */
object EdithGlassesMicWake {
    private const val TAG = "EdithGlassesMicWake"
    /** The flag of the current start; each start makes its own, so threads of an earlier one stay stopped. */
    @Volatile private var running = AtomicBoolean(false)
    /**
     * True while a background STT thread runs, so at most one runs at a time; that thread resets
     * it in its finally block.
     */
    private val sttBusy = AtomicBoolean(false)
    /**
     * The loop and the STT thread both compare against this with COOLDOWN_MS, so one utterance
     * cannot wake twice within 3.2 s.
     */
    @Volatile private var lastWakeMs = 0L
    /**
     * Start time of the last background STT check; new checks wait STT_MIN_GAP_MS after it.
     */
    @Volatile private var lastSttMs = 0L
    private var thread: Thread? = null
    private var onWake: (() -> Unit)? = null
    private var onSenseDown: (() -> Unit)? = null

    /**
     * getAndSet hands the stored PCM over once; later calls get null until the next wake.
     */
    private val lastWakePcm = AtomicReference<ShortArray?>(null)
    /**
     * Set by start() from SkylexServerStt.hostOf and read by sttWav to build the transcription
     * URL.
     */
    @Volatile private var sttHost = ""

    @JvmStatic fun takeLastWakePcm(): ShortArray? = lastWakePcm.getAndSet(null)

    /**
     * Also the length of every snapshot sent to scoring and STT; at the 16000 Hz rate passed to
     * toWav, 19200 samples is 1.2 s.
     */
    private const val WINDOW = 19200 // 1.2s circa
    private const val COOLDOWN_MS = 3200L
    private const val STT_MIN_GAP_MS = 2800L
    /**
     * Floor of the adaptive loudness gate; windows under the gate are skipped before any scoring.
     */
    private const val RMS_GATE = 170

    private const val RMS_HIT_MIN = 200


    /**
     * Fallback matcher for isWakePhrase; \b keeps the variants from matching inside longer words,
     * and \s* accepts them split into two words.
     */
    private val WAKE_RE = Regex(
        "\\b(skylex|scilex|schilex|stylex|sky\\s*lex|schi\\s*lex|sky\\s*legs|hey\\s*skylex|ok\\s*skylex|salve\\s*skylex)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * isSttJunk rejects transcripts equal to one of these after lowercasing and dropping trailing
     * punctuation.
     */
    private val STT_JUNK = setOf(
        "grazie", "ok", "mm", "mmm", "ah", "eh", "e", "si", "sì", "si si", "sì sì",
        "no", "microfono", "thanks", "thank you",
    )

    @JvmStatic fun isRunning(): Boolean = running.get()

    @JvmStatic
    fun stop() {
        // Clearing the flag first lets the loop leave at its next while check, which the 900 ms
        // join waits for.
        running.set(false)
        // The join is bounded; the thread can outlive stop() until it next checks its flag, which a
        // later start() leaves false.
        try { thread?.join(900) } catch (_: Exception) {}
        thread = null
        // A background STT thread finishing after stop() reads onWake as null and fires nothing.
        onWake = null
        onSenseDown = null
    }

    @JvmStatic
    @JvmOverloads
    fun start(ctx: Context, wakeCallback: Runnable, senseDown: Runnable? = null): Boolean {
        // While a session runs, this returns true and ignores the callbacks passed in this call.
        if (running.get()) return true
        // The stored URL wins when non-empty; otherwise a fixed address is used only when
        // insecureLab allows it, else start fails.
        val glasses = SpiderGlassesTrust.getGlassesUrl(ctx).takeUnless { it.isNullOrEmpty() }
            ?: if (SpiderGlassesTrust.insecureLab(ctx)) "http://192.168.1.25:8080" else null
        if (glasses.isNullOrEmpty()) {
            Log.w(TAG, "no glasses url — Sense scollegati")
            return false
        }
        // resolveMicRoot combines the glasses URL with this optional override; root is used here
        // only for logging.
        var micOverride = SpiderGlassesTrust.prefs(ctx).getString("glasses_mic_url", null)
        if (micOverride.isNullOrEmpty() && SpiderGlassesTrust.insecureLab(ctx)) {
            micOverride = "http://192.168.1.14:5011"
        }
        val root = SpiderGlassesMicClient.resolveMicRoot(glasses, micOverride)
        val app = ctx.applicationContext
        // hasOwner selects the loop's path: owner scoring plus background STT, or inline STT on
        // every loud window.
        val hasOwner = EdithOwnerWake.loadProfile(app)
        sttHost = SkylexServerStt.hostOf(app)
        onWake = { wakeCallback.run() }
        onSenseDown = senseDown?.let { cb -> { cb.run() } }
        // The thread and its STT helpers check only this local session, never the field, so a
        // later start cannot revive them.
        val session = AtomicBoolean(true).also { running = it }
        // Reset so an earlier cooldown does not delay the first wake of the new session.
        lastWakeMs = 0L
        lastSttMs = 0L
        val gUrl = glasses
        val mOv = micOverride
        thread = Thread({
            // Probe con retry.
            var probe = SpiderGlassesMicClient.fetchMode(gUrl, mOv, 400, "isolate")
            if (probe == null) {
                try { Thread.sleep(220) } catch (_: Exception) {}
                probe = SpiderGlassesMicClient.fetchMode(gUrl, mOv, 500, "isolate")
            }
            if (probe == null) {
                try { Thread.sleep(350) } catch (_: Exception) {}
                probe = SpiderGlassesMicClient.fetchMode(gUrl, mOv, 600, "isolate")
            }
            if (probe == null) {
                // After stop() the callbacks belong to whatever start came next.
                if (!session.get()) return@Thread
                Log.w(TAG, "mic probe fail root=$root — Sense scollegati")
                // Ends the session and clears both callbacks before calling senseDown, so it fires
                // once and no wake follows.
                session.set(false)
                val cb = onSenseDown
                onSenseDown = null
                onWake = null
                try { cb?.invoke() } catch (e: Exception) { Log.w(TAG, "senseDown ${e.message}") }
                return@Thread
            }
            // pos is the next write slot and, once filled reaches WINDOW, also the oldest sample,
            // so reading forward from pos gives chronological order.
            val buf = ShortArray(WINDOW)
            var pos = 0
            var filled = 0
            // Running average of window rms, seeded at 120 and updated only once the buffer is
            // full.
            var emaRms = 120.0
            val floats = FloatArray(WINDOW)
            Log.i(TAG, "start glasses mic wake owner=$hasOwner mic=$root glasses=$gUrl mode=isolate+stt")
            while (session.get()) {
                try {
                    val win = SpiderGlassesMicClient.fetchMode(gUrl, mOv, 250, "isolate")
                    // A failed fetch pauses 180 ms and retries; it never ends the loop.
                    if (win == null) { Thread.sleep(180); continue }
                    val lastCam = win.dominantCam
                    for (s in win.pcm) {
                        buf[pos] = s
                        pos = (pos + 1) % WINDOW
                        if (filled < WINDOW) filled++
                    }
                    // Nothing is gated or scored until the first 19200 samples have arrived.
                    if (filled < WINDOW) continue

                    emaRms = 0.9 * emaRms + 0.1 * win.rms
                    // The average includes the current window; e.g. average 200 and rms 300 give
                    // 210, gate max(170, 247.8, 180) = 247.8, and 300 passes.
                    val gate = max(RMS_GATE.toDouble(), max(emaRms * 1.18, 180.0))
                    if (win.rms < gate) { Thread.sleep(35); continue }

                    for (i in 0 until WINDOW) {
                        val idx = (pos + i) % WINDOW
                        // Unrolls the ring oldest-first, scales to [-1, 1], amplifies 3x and
                        // clips; e.g. 16384 becomes 0.5, then 1.5, clipped to 1.
                        floats[i] = (buf[idx] / 32768f * 3.0f).coerceIn(-1f, 1f)
                    }
                    val now = System.currentTimeMillis()
                    // During cooldown the window is neither scored nor transcribed.
                    if (now - lastWakeMs < COOLDOWN_MS) continue

                    var owner = false
                    var score = -1f
                    if (hasOwner) {
                        score = EdithOwnerWake.scoreFloatWindow(app, floats)
                        val baseThr = EdithOwnerWake.getThreshold()
                        var thr = 0.55f
                        if (baseThr > 0f) thr = max(baseThr, 0.55f)
                        // The hit gate never drops below 0.72; e.g. base 0.8 gives thr 0.8 and
                        // gate 0.75, while base 0 gives thr 0.55 and gate 0.72.
                        val gateThr = max(thr - 0.05f, 0.72f)
                        if (score >= gateThr && win.rms >= 140) {
                            Log.i(TAG, "owner hit score=$score thr=$thr gate=$gateThr dominant=$lastCam rms=${win.rms}")
                            owner = true
                        } else if (score >= 0.45f) {
                            // Log anche se sotto soglia ma vicino
                            Log.i(TAG, "owner near score=$score thr=$thr (base=$baseThr) dominant=$lastCam rms=${win.rms} ema=${emaRms.toInt()}")
                        } else {
                            // Logs low scores only when the current millisecond modulo 2000 is
                            // under 280, limiting log volume.
                            if (now % 2000 < 280) {
                                Log.i(TAG, "owner low score=$score thr=$thr rms=${win.rms} dominant=$lastCam ema=${emaRms.toInt()}")
                            }
                        }
                    }

                    var hit = owner
                    // Runs even after an owner hit in this window; score stays -1 without a
                    // profile, so this path needs one.
                    if (hasOwner &&
                        now - lastSttMs >= STT_MIN_GAP_MS &&
                        score >= 0.40f &&
                        sttBusy.compareAndSet(false, true)
                    ) {
                        lastSttMs = now
                        // Copies the ring oldest-first because the loop keeps overwriting buf
                        // while the STT thread runs.
                        val snap = ShortArray(WINDOW)
                        var sp = pos
                        for (i in 0 until WINDOW) {
                            snap[i] = buf[sp]
                            sp = (sp + 1) % WINDOW
                        }
                        Thread({
                            try {
                                // Appends one more fetched window so a phrase cut at the end can
                                // be completed; a null fetch sends only the snapshot.
                                val fresh = SpiderGlassesMicClient.fetchMode(gUrl, mOv, 900, "isolate")
                                val merged = ArrayList<Short>(snap.size + (fresh?.pcm?.size ?: 0))
                                for (s in snap) merged.add(s)
                                if (fresh?.pcm != null) for (s in fresh.pcm) merged.add(s)
                                val arr = ShortArray(merged.size) { merged[it] }
                                // Guadagno 3.5x prima dello STT
                                val boosted = applyGain(arr, 3.5f)
                                val wav = SpiderGlassesMicClient.toWav(boosted, 16000)
                                val text = sttWav(wav)
                                Log.i(TAG, "stt probe text=${text ?: "-"} dominant=$lastCam rmsF=${fresh?.rms ?: -1}")
                                // The session check stops a wake from a thread whose session
                                // stop() already ended.
                                if (text != null && isWakePhrase(text) && session.get()) {
                                    val tnow = System.currentTimeMillis()
                                    // Rechecks the cooldown, since the loop may have woken while
                                    // STT was running.
                                    if (tnow - lastWakeMs >= COOLDOWN_MS) {
                                        Log.i(TAG, "stt hit text=$text dominant=$lastCam")
                                        lastWakeMs = tnow
                                        // Stores the 3.5x-boosted audio, unlike a loop wake, which
                                        // stores the raw window.
                                        lastWakePcm.set(boosted)
                                        onWake?.invoke()
                                    }
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "stt probe ${e.message}")
                            } finally {
                                sttBusy.set(false)
                            }
                        }).apply { isDaemon = true; name = "EdithSenseSttWake" }.start()
                    }

                    // Without a profile each loud window outside cooldown is transcribed on the
                    // loop thread, so fetching waits until sttWav returns.
                    if (!hasOwner && !hit) {
                        // Anche senza profilo owner, prova STT
                        val stt = sttWav(SpiderGlassesMicClient.toWav(applyGain(ringSnapCopy(buf, pos), 3.5f), 16000))
                        if (!stt.isNullOrEmpty() && isWakePhrase(stt)) {
                            Log.i(TAG, "stt hit text=$stt dominant=$lastCam")
                            hit = true
                        }
                    }

                    if (hit) {
                        // Uses now from the start of this iteration, so the cooldown counts from
                        // when the window was read.
                        lastWakeMs = now
                        val pcm = ShortArray(WINDOW)
                        var wp = pos
                        for (i in 0 until WINDOW) {
                            pcm[i] = buf[wp]
                            wp = (wp + 1) % WINDOW
                        }
                        lastWakePcm.set(pcm)
                        onWake?.invoke()
                    }
                } catch (e: Exception) {
                    // Any exception in one iteration is logged and followed by a 250 ms pause; the
                    // loop keeps going while session holds.
                    Log.w(TAG, "loop ${e.message}")
                    try { Thread.sleep(250) } catch (_: Exception) {}
                }
            }
        }, "EdithGlassesMicWake").apply { isDaemon = true }
        thread?.start()
        return true
    }

    /**
     * Returns a copy of the ring oldest-first, starting at the write position.
     */
    private fun ringSnapCopy(ring: ShortArray, pos: Int): ShortArray {
        val snap = ShortArray(WINDOW)
        var sp = pos
        for (i in 0 until WINDOW) {
            snap[i] = ring[sp]
            sp = (sp + 1) % WINDOW
        }
        return snap
    }

    private fun applyGain(pcm: ShortArray, gain: Float): ShortArray {
        // Returns the same array, not a copy, when empty or when gain is within 0.01 of 1.
        if (pcm.isEmpty() || kotlin.math.abs(gain - 1f) < 0.01f) return pcm
        val out = ShortArray(pcm.size)
        for (i in pcm.indices) {
            // Clamps instead of wrapping; e.g. 12000 × 3.5 = 42000 becomes 32767.
            var v = (pcm[i] * gain).toInt()
            if (v > 32767) v = 32767
            if (v < -32768) v = -32768
            out[i] = v.toShort()
        }
        return out
    }

    private fun isWakePhrase(text: String): Boolean {
        // E.g. "Ok, Skylex!" becomes "ok skylex": punctuation turns into spaces, runs of spaces
        // collapse, then trimmed.
        val low = text.lowercase()
            .replace(Regex("[^a-zàèéìòù0-9\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (low.isEmpty()) return false
        // Non trigger su "ed" / "edy" / "edi" / "edith" / "edit" soli.
        if (Regex("^(ed|edy|edi|edith|edit)$").matches(low)) return false
        // These leading words reject the phrase even when a wake word follows, e.g. "edith skylex"
        // returns false.
        if (low.startsWith("edi ") || low.startsWith("edith ") || low.startsWith("edit ")) return false
        // Wake esplicito, poi WAKE_RE come fallback.
        val explicit = low.contains("skylex") || low.contains("scilex") || low.contains("schilex") ||
            low.contains("sky lex") || low.contains("schi lex") || low.contains("stylex") ||
            low.contains("skylegs") || low.contains("sky legs")
        return explicit || WAKE_RE.containsMatchIn(low)
    }

    @JvmStatic
    private fun sttWav(wav: ByteArray): String? {
        // One base on port 3004; each tries the JSON endpoint, falls back to multipart on a
        // non-2xx code, and null results when nothing usable comes back.
        val bases = listOf("http://$sttHost:3004")
        for (base in bases) {
            try {
                val u = URL("${base.trimEnd('/')}/api/speech/transcribe-b64")
                val c = (u.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4000; readTimeout = 14000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                }
                val b64 = Base64.encodeToString(wav, Base64.NO_WRAP)
                // Base64 output holds no quote or backslash, so it embeds in the JSON string
                // without escaping.
                val payload = """{"audio":"$b64","mime":"audio/wav","language":"it"}"""
                val code: Int
                val resp: String
                try {
                    c.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload) }
                    code = c.responseCode
                    resp = (if (code in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                } finally {
                    c.disconnect()
                }
                if (code !in 200..299) {
                    val t2 = sttMultipart(base, wav)
                    if (!t2.isNullOrEmpty() && !isSttJunk(t2)) return t2
                    continue
                }
                // Takes the first "text" field's value with a regex, up to the next double quote,
                // without a JSON parser.
                val m = Regex("\"text\"\\s*:\\s*\"([^\"]*)\"").find(resp)
                val t = m?.groupValues?.getOrNull(1)?.trim().orEmpty()
                if (t.isNotEmpty() && !isSttJunk(t)) return t
            } catch (e: Exception) {
                Log.d(TAG, "stt $base ${e.message}")
            }
        }
        return null
    }

    private fun isSttJunk(text: String): Boolean {
        // E.g. "Grazie." becomes "grazie" and is junk; "sì, sì" is caught by the repeat pattern
        // below.
        val lo = text.lowercase().replace(Regex("[.!?…]+$"), "").trim()
        // Empty and single-character transcripts count as junk.
        if (lo.length < 2) return true
        if (lo in STT_JUNK) return true
        if (lo.startsWith("grazie")) return true
        if (Regex("^(sì|si)([,\\s]+(sì|si))*$").matches(lo)) return true
        return false
    }

    private fun sttMultipart(base: String, wav: ByteArray): String? = try {
        // The boundary is built from the current time so it changes per request.
        val boundary = "----SpiderMic${System.currentTimeMillis()}"
        val u = URL("${base.trimEnd('/')}/api/speech/transcribe")
        val c = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000; readTimeout = 14000
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        val code: Int
        val resp: String
        try {
            // The body is one part named file with the WAV bytes, then the closing boundary.
            DataOutputStream(c.outputStream).use { os ->
                os.writeBytes("--$boundary\r\n")
                os.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"mic.wav\"\r\n")
                os.writeBytes("Content-Type: audio/wav\r\n\r\n")
                os.write(wav)
                os.writeBytes("\r\n--$boundary--\r\n")
            }
            code = c.responseCode
            resp = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
        } finally {
            c.disconnect()
        }
        // Any exception, including a failed connection, yields null, which sttWav treats like an
        // empty result.
        if (code !in 200..299) null
        else Regex("\"text\"\\s*:\\s*\"([^\"]*)\"").find(resp)?.groupValues?.getOrNull(1)?.trim()
    } catch (_: Exception) { null }
}
