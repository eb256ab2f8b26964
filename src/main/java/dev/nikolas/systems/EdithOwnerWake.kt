/*
 * Recognises one speaker's wake phrase on the device. It turns 16 kHz mono audio into a 22-value
 * spectral embedding and compares that embedding by cosine similarity with a stored template.
 * Calibration reads the positive and negative WAV clips in the wakeword folder. It averages the
 * positive embeddings into the template, chooses a threshold and a silence RMS ceiling, and writes
 * them as JSON. loadProfile and seedBundledProfile fill the shared template, threshold and
 * silenceCeil fields from that file, or from a bundled asset copy. start runs a daemon thread that
 * scores a sliding 1.2 s microphone window and fires the callback; stop ends it, and wipeClips
 * deletes the clips and the profile.
 */
package dev.nikolas.systems

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Secondo canale wake word: profilo proprietario su-device.
 *
 * Usa embedding MFCC-like (FFT 512 senza librerie esterne),
 * soglie da clip registrati dall'utente.
 *
 * Enrollment dedicato OPPURE seme preinstallato dagli asset
 * (`assets/owner_profile.json`). Se il profilo manca, il wake vocale resta off
 * finché non si rifà l'enrollment.
 *
 * Usa il proprio AudioRecord quando attivo.
 */
object EdithOwnerWake {

    private const val TAG = "EdithOwnerWake"
    private const val SAMPLE_RATE = 16_000
    /**
     * Frame length for the FFT: 512 samples, 32 ms at 16 kHz. It must stay a power of two for fft.
     */
    private const val FRAME = 512
    private const val BANDS = 20
    /**
     * Step between frames: 160 samples, 10 ms. Frames therefore overlap by 352 samples.
     */
    private const val HOP = 160
    /**
     * Twenty mel-band log energies plus one RMS-like value and one zero-crossing value.
     */
    private const val EMB_DIM = BANDS + 2

    /** Finestra inferenza ~1.2s. */
    private const val WINDOW_SAMPLES = SAMPLE_RATE * 12 / 10
    /**
     * Minimum gap between two wake callbacks from the live loop.
     */
    private const val COOLDOWN_MS = 2_800L
    /**
     * Gap by which minPos must exceed maxNeg before calibration uses the plain midpoint threshold.
     */
    private const val SAFETY = 0.06

    /** Clip positivi usati per la calibrazione. */
    const val POS_COUNT = 8

    /** Clip negativi usati per la calibrazione. */
    const val NEG_COUNT = 4

    /** Frazione dell'RMS mediano dei positivi usata come soglia di silenzio. */
    private const val SILENCE_FRAC = 0.32f

    /**
     * L2-normalised centroid, or null when no profile is loaded. The recording thread reads it,
     * and loadProfile, calibrateFromClips and wipeClips write it.
     */
    @Volatile private var template: FloatArray? = null
    /**
     * Score the live loop must reach. wipeClips resets it to 1.0.
     */
    @Volatile private var threshold: Float = 1.0f
    /**
     * Set by start and cleared by stop. It is invoked on the recording thread.
     */
    private var onWake: (() -> Unit)? = null
    /**
     * Stops start from opening a second loop. It is cleared by stop, or by the loop's finally when
     * the loop ends on its own.
     */
    private val running = AtomicBoolean(false)
    private var recThread: Thread? = null
    private var audioRec: AudioRecord? = null
    /**
     * Written only by the recording thread. start resets it to 0.
     */
    private var lastWakeMs = 0L
    /**
     * Limits asset seeding to one attempt per process. A full wipeClips sets it so the seed is not
     * restored.
     */
    @Volatile private var seedTried = false

    @JvmStatic
    fun wakeDir(ctx: Context): File = File(ctx.filesDir, "wakeword")

    @JvmStatic
    fun profileFile(ctx: Context): File = File(wakeDir(ctx), "owner_profile.json")

    /** Backup preinstallato: copia solo se manca il profilo runtime e l'utente non ha rifatto l'enrollment. */
    const val ASSET_PROFILE = "owner_profile.json"

    /**
     * Se non c'e' un profilo calibrato ma c'e' un backup in assets/owner_profile.json,
     * lo copia in filesDir/wakeword/ (+ marcatori SharedPreferences). Tentato una sola volta.
     * Errori ignorati.
     */
    @JvmStatic
    fun seedBundledProfile(ctx: Context): Boolean {
        // A profile of at least 40 bytes counts as present, so the asset never overwrites it.
        // hasCalibratedProfile uses the same size test.
        profileFile(ctx).takeIf { it.isFile && it.length() >= 40L }?.let { return false }
        if (seedTried) return false
        // Set before any reading, so a failed seed is not retried in this process.
        seedTried = true
        val prefs = ctx.getSharedPreferences("skylex_wake", Context.MODE_PRIVATE)
        // no_seed is written by a full wipeClips.
        if (prefs.getBoolean("no_seed", false)) {
            Log.i(TAG, "seme profilo disattivato (no_seed): enrollment rifatto a mano")
            return false
        }
        val raw = try {
            ctx.assets.open(ASSET_PROFILE).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "seedBundledProfile: ${e.message}")
            return false
        }
        try {
            val obj = JSONObject(raw)
            // Only the presence of these keys is checked here. loadProfile parses the values
            // later.
            if (!obj.optBoolean("calibrated", false) || !obj.has("template") || !obj.has("threshold")) {
                Log.w(TAG, "seme profilo non valido: manca calibrated/template/threshold")
                return false
            }
            val dir = wakeDir(ctx)
            if (!dir.isDirectory) dir.mkdirs()
            profileFile(ctx).writeText(raw)
            // Records the clip counts as if a full enrollment had run. A missing threshold falls
            // back to 1.0.
            prefs.edit()
                .putInt("clips", POS_COUNT)
                .putInt("neg_clips", NEG_COUNT)
                .putLong("enrolled_at", obj.optLong("enrolledAt", System.currentTimeMillis()))
                .putFloat("threshold", obj.optDouble("threshold", 1.0).toFloat())
                .putBoolean("seeded", true)
                .apply()
            // Fills the in-memory fields. The nested seed call inside loadProfile returns at once,
            // because the file now exists and seedTried is set.
            loadProfile(ctx)
            Log.i(TAG, "profilo voce preinstallato dagli asset: enrollment non richiesto " +
                "(thr=${obj.optDouble("threshold", 0.0)})")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "seedBundledProfile: ${e.message}")
            return false
        }
    }

    /** Almeno un profilo proprietario calibrato — enrollment completato. */
    @JvmStatic
    fun hasCalibratedProfile(ctx: Context): Boolean {
        // Seeding is tried only when the file is missing or shorter than 40 bytes.
        profileFile(ctx).takeIf { !it.isFile || it.length() < 40L }?.let { seedBundledProfile(ctx) }
        val pf = profileFile(ctx)
        if (!pf.isFile || pf.length() < 40L) return false
        return try {
            val obj = JSONObject(pf.readText())
            obj.optBoolean("calibrated", false) &&
                obj.has("template") &&
                obj.has("threshold")
        } catch (_: Exception) {
            false
        }
    }

    /** Clip trovati per prefisso, in ordine numerico se possibile. */
    @JvmStatic
    fun clipsOf(ctx: Context, prefix: String): List<File> {
        val dir = wakeDir(ctx)
        if (!dir.isDirectory) return emptyList()
        return (dir.listFiles() ?: emptyArray())
            .filter { f ->
                val n = f.name.lowercase()
                // Names are lowercased, so the prefix must be lowercase. The size limit requires a
                // 44-byte header plus 3200 bytes, which is 0.1 s of 16-bit mono at 16 kHz.
                f.isFile && n.startsWith(prefix) && n.endsWith(".wav") && f.length() > 44L + 3200
            }
            .sortedWith(compareBy { f ->
                f.name.let { n ->
                    Regex("(\\d+)").find(n)?.groupValues?.get(1)?.toIntOrNull() ?: 999
                }
            })
    }

    /** Positivi `skylex_*.wav`. */
    @JvmStatic
    fun countPosClips(ctx: Context): Int = clipsOf(ctx, "skylex_").size

    /**
     * The sort key is the first run of digits, so skylex_2.wav comes before skylex_10.wav. Names
     * without digits get key 999 and sort last.
     */
    @JvmStatic
    fun countNegClips(ctx: Context): Int = clipsOf(ctx, "neg_").size

    @JvmStatic
    fun loadProfile(ctx: Context): Boolean {
        val pf = profileFile(ctx)
        // A missing file triggers one seed attempt before giving up.
        if (!pf.isFile) {
            seedBundledProfile(ctx)
            if (!pf.isFile) {
                template = null
                return false
            }
        }
        return try {
            val obj = JSONObject(pf.readText())
            if (!obj.optBoolean("calibrated", false)) return false
            val arr = obj.getJSONArray("template")
            val t = FloatArray(arr.length())
            for (i in t.indices) t[i] = arr.getDouble(i).toFloat()
            template = t
            threshold = obj.getDouble("threshold").toFloat()
            // Profiles written without silenceCeil fall back to 0.008.
            silenceCeil = obj.optDouble("silenceCeil", 0.008).toFloat()
            true
        } catch (e: Exception) {
            Log.e(TAG, "loadProfile", e)
            template = null
            false
        }
    }

    /** Soglia RMS sotto cui una finestra è considerata silenzio (salvata col profilo). */
    @Volatile private var silenceCeil: Float = 0.008f

    /**
     * On failure, error is "missing_clips" or "low_pos" and threshold stays 0.
     */
    data class CalibResult(
        val ok: Boolean,
        val error: String? = null,
        val threshold: Float = 0f,
        val minPos: Float = 0f,
        val maxNeg: Float = 0f,
        val posCount: Int = 0,
        val negCount: Int = 0,
        val negRejected: Boolean = false,
    )

    /**
     * Score di un file WAV contro il template del profilo.
     * Ritorna -1 se non c'è profilo o il file non è leggibile.
     */
    @JvmStatic
    fun scoreFile(ctx: Context, file: File): Float {
        /**
         * The profile is reloaded from disk on every call.
         */
        if (!loadProfile(ctx)) return -1f
        val pcm = readWavPcm16(file) ?: return -1f
        return cosine(template!!, embed(pcm))
    }

    /**
     * Score di una finestra PCM float a 16 kHz contro il template.
     * Ritorna -1 se non c'è profilo, se la finestra è vuota o quasi muta.
     * Score >= threshold_proprietario = proprietario, altrimenti skip.
     */
    @JvmStatic
    fun scoreFloatWindow(ctx: Context, floatWin: FloatArray): Float {
        // The profile is loaded lazily on first use. A local copy then keeps one template for the
        // whole call even if another thread replaces the field.
        template ?: run {
            if (!loadProfile(ctx)) return -1f
        }
        val tpl = template ?: return -1f
        if (floatWin.isEmpty()) return -1f
        // Finestra quasi muta: niente score.
        val rms = rmsOf(floatWin)
        // Uses the same silence ceiling as the live loop, but not its fixed floor or its burst
        // test.
        if (rms < silenceCeil) return -1f
        return cosine(tpl, embed(floatWin))
    }

    /**
     * Calibra da clip `skylex_*.wav` (positivi) + `neg_*.wav` (negativi).
     */
    @JvmStatic
    fun calibrateFromClips(ctx: Context): CalibResult {
        val dir = wakeDir(ctx)
        if (!dir.exists()) dir.mkdirs()

        val posPcms = ArrayList<FloatArray>()
        val allPos = ArrayList<FloatArray>()
        // Takes up to POS_COUNT usable positives in clipsOf order. Unreadable clips and clips
        // under 0.5 s (8000 samples) are skipped, so later files can fill the count.
        for (f in clipsOf(ctx, "skylex_")) {
            if (allPos.size >= POS_COUNT) break
            val pcm = readWavPcm16(f) ?: continue
            if (pcm.size < SAMPLE_RATE / 2) continue
            posPcms.add(pcm)
            allPos.add(embed(pcm))
        }
        // Exactly POS_COUNT usable positives are required. Nothing is written or changed on
        // failure.
        if (allPos.size < POS_COUNT) {
            return CalibResult(false, "missing_clips",
                posCount = allPos.size, negCount = countNegClips(ctx))
        }

        val allNegCap = ArrayList<FloatArray>()
        val allNegRaw = ArrayList<FloatArray>()
        // Negatives need only 0.1 s of audio. Up to NEG_COUNT are taken, and at least one is
        // required.
        for (f in clipsOf(ctx, "neg_")) {
            if (allNegRaw.size >= NEG_COUNT) break
            val pcm = readWavPcm16(f) ?: continue
            if (pcm.size < SAMPLE_RATE / 10) continue
            allNegRaw.add(pcm)
            allNegCap.add(embed(pcm))
        }
        if (allNegCap.isEmpty()) {
            return CalibResult(false, "missing_clips", posCount = allPos.size)
        }

        // Centroide dei positivi, normalizzato L2.
        val posN = POS_COUNT.coerceAtMost(allPos.size)
        val posPicked = allPos.subList(0, posN)
        val centroid = FloatArray(EMB_DIM)
        // The mean of unit vectors is renormalised, so only its direction is compared afterwards.
        for (e in posPicked) for (i in e.indices) centroid[i] += e[i]
        for (i in centroid.indices) centroid[i] /= posPicked.size.toFloat()
        l2Normalize(centroid)

        // Score di ogni positivo contro il centroide.
        val posScores = posPicked.map { cosine(centroid, it) }.toMutableList()
        // RMS mediano dei positivi -> soglia di silenzio.
        val posRms = posPcms.map { rmsOf(it) }.sorted()
        // Upper median: with 8 values this is the one at index 4.
        val medPosRms = posRms[posRms.size / 2]
        // Example: a median RMS of 0.05 gives a ceiling of 0.016. The ceiling never drops below
        // 0.004.
        val newSilenceCeil = (medPosRms * SILENCE_FRAC).coerceAtLeast(0.004f)

        // Negativi a bassa energia o rumore stazionario valgono 0:
        // non devono diventare il "peggiore negativo".
        val negScores = ArrayList<Float>()
        for (j in allNegCap.indices) {
            val raw = allNegRaw[j]
            val nRms = rmsOf(raw)
            val burst = burstRatio(raw)
            // Quiet or steady negatives score 0 instead of their cosine, so they cannot raise
            // maxNeg.
            if (nRms < newSilenceCeil || burst < NEG_STEADY_MAX) {
                negScores.add(0f)
                Log.i(TAG, "neg_$j fermo rms=$nRms raffica=$burst < $NEG_STEADY_MAX → 0")
                continue
            }
            val score = cosine(centroid, allNegCap[j])
            negScores.add(score)
            Log.i(TAG, "neg_$j parlato/eco rms=$nRms raffica=$burst score=$score")
        }

        // Scarta fino a 2 positivi anomali (sotto mediana - 0.12), tenendone almeno 4.
        val posKept = posScores.toMutableList()
        // Example: scores with median 0.93 and minimum 0.78 drop 0.78, because 0.78 < 0.81. The
        // check then repeats once. remove takes out the first equal value only.
        for (k in 0 until 2) {
            if (posKept.size <= 4) break
            val median = posKept.sorted()[posKept.size / 2]
            val lo = posKept.minOrNull() ?: break
            if (lo < median - 0.12f) {
                posKept.remove(lo)
                Log.w(TAG, "drop pos outlier score=$lo med=$median")
            } else break
        }
        // Scarta fino a 2 negativi più alti finché il pos minimo non li supera di 0.06.
        val negKept = negScores.toMutableList()
        var droppedNeg = 0
        for (k in 0 until 2) {
            // Example: if loPos is 0.85 and hiNeg is 0.82, the gap is not above 0.06, so 0.82 is
            // dropped and the check repeats. At least one negative always remains.
            if (negKept.size <= 1) break
            val loPos = posKept.minOrNull() ?: 0f
            val hiNeg = negKept.maxOrNull() ?: 1f
            // When this breaks, the pruning stops.
            if (loPos > hiNeg + 0.06) break
            negKept.maxOrNull()?.let { negKept.remove(it) }
            droppedNeg++
        }

        var minPos = posKept.minOrNull() ?: 0f
        var maxNeg = negKept.maxOrNull() ?: 0f

        // Positives that agree this poorly with their own centroid end calibration. Nothing is
        // saved and the loaded profile is kept.
        if (minPos < 0.7f) {
            Log.w(TAG, "calib low_pos minPos=$minPos maxNeg=$maxNeg")
            return CalibResult(false, "low_pos", 0f, minPos, maxNeg, allPos.size, allNegCap.size, false)
        }

        val thr: Float
        val negRejected: Boolean
        when {
            // Example: all negatives zeroed with minPos 0.92 gives 0.89. maxNeg is then stored as
            // 0.
            maxNeg < 0.05f -> {
                thr = (minPos - 0.03f).coerceIn(0.80f, 0.95f)
                maxNeg = 0f
                negRejected = false
            }
            // Example: minPos 0.90 and maxNeg 0.70 give midpoint 0.80, which lies inside the
            // 0.80–0.98 range.
            minPos > maxNeg + SAFETY -> {
                thr = ((minPos + maxNeg) / 2f).coerceIn(0.80f, 0.98f)
                negRejected = false
            }
            // A gap between 0.008 and 0.06 still uses the midpoint, with a narrower range.
            minPos > maxNeg + 0.008f -> {
                Log.w(TAG, "soft-calib tiny gap minPos=$minPos maxNeg=$maxNeg")
                thr = ((minPos + maxNeg) / 2f).coerceIn(0.82f, 0.97f)
                negRejected = false
            }
            else -> {
                // Negativi inaffidabili: soglia dal solo minPos.
                Log.w(TAG, "soft-calib neg inaffidabili — thr da minPos=$minPos")
                // In this branch the negatives do not count: maxNeg is stored as 0 and negRejected
                // is set.
                thr = (minPos - 0.03f).coerceIn(0.86f, 0.97f)
                maxNeg = 0f
                negRejected = true
            }
        }
        // La soglia resta almeno 0.02 sotto minPos.
        val thrFinal = thr.coerceAtMost(minPos - 0.02f)

        // The stored threshold is first clamped, then capped at minPos - 0.02. Example: minPos
        // 0.81 in the first branch gives 0.78, clamped to 0.80, then capped to 0.79. Of these
        // keys, loadProfile reads only calibrated, template, threshold and silenceCeil.
        val root = JSONObject()
        root.put("v", 2)
        root.put("calibrated", true)
        root.put("threshold", thrFinal.toDouble())
        root.put("minPos", minPos.toDouble())
        root.put("maxNeg", maxNeg.toDouble())
        root.put("medPosRms", medPosRms.toDouble())
        root.put("silenceCeil", newSilenceCeil.toDouble())
        root.put("enrolledAt", System.currentTimeMillis())
        root.put("posCount", allPos.size)
        root.put("negCount", allNegCap.size)
        root.put("droppedNeg", droppedNeg)
        root.put("negRejected", negRejected)
        root.put("template", JSONArray().apply { for (v in centroid) put(v.toDouble()) })
        root.put("posScores", JSONArray().apply { for (s in posKept) put(s.toDouble()) })
        root.put("negScores", JSONArray().apply { for (s in negScores) put(s.toDouble()) })

        // The file is written before the fields change. A running loop picks up the new template
        // and threshold on its next window.
        profileFile(ctx).writeText(root.toString())
        template = centroid
        threshold = thrFinal
        silenceCeil = newSilenceCeil
        Log.i(TAG, "calibrated thr=$thrFinal minPos=$minPos maxNeg=$maxNeg silenceCeil=$newSilenceCeil")
        return CalibResult(
            true,
            threshold = thrFinal,
            minPos = minPos,
            maxNeg = maxNeg,
            posCount = allPos.size,
            negCount = allNegCap.size,
            negRejected = negRejected,
        )
    }

    @JvmStatic
    fun start(ctx: Context, wakeCallback: Runnable): Boolean {
        // If already running, it returns true and keeps the earlier callback.
        if (running.get()) return true
        if (!loadProfile(ctx)) {
            Log.w(TAG, "no calibrated profile")
            return false
        }
        onWake = { wakeCallback.run() }
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Sizes the buffer for at least 1.2 s of 16-bit samples: 19200 samples at 2 bytes each.
        val buf = maxOf(min, WINDOW_SAMPLES * 2) // ~1.2s di PCM16
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buf)
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord create", e)
            return false
        }
        // An uninitialised recorder is released and start reports false.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            try { rec.release() } catch (_: Exception) {}
            return false
        }
        audioRec = rec
        running.set(true)
        lastWakeMs = 0L
        recThread = Thread({
            // pcm is a ring buffer of 19200 samples. Each read brings at most 640 samples.
            val pcm = ShortArray(WINDOW_SAMPLES)
            val chunk = ShortArray(640) // 40 ms
            val windowFloat = FloatArray(WINDOW_SAMPLES)
            try {
                rec.startRecording()
                var ringPos = 0
                var filled = 0
                while (running.get()) {
                    val n = rec.read(chunk, 0, chunk.size)
                    // Zero is skipped and the loop reads again while running stays true; an error
                    // code (negative) ends the loop, since the recorder will not recover.
                    if (n < 0) break
                    if (n == 0) continue
                    // Once the buffer is full, ringPos points at the oldest sample.
                    for (i in 0 until n) {
                        pcm[ringPos] = chunk[i]
                        ringPos = (ringPos + 1) % WINDOW_SAMPLES
                        if (filled < WINDOW_SAMPLES) filled++
                    }
                    // Scoring starts only after the first 1.2 s has been captured.
                    if (filled < WINDOW_SAMPLES) continue
                    // Unrolls the ring from oldest to newest into floats in [-1, 1).
                    var p = ringPos
                    for (i in 0 until WINDOW_SAMPLES) {
                        windowFloat[i] = pcm[p] / 32768f
                        p = (p + 1) % WINDOW_SAMPLES
                    }
                    // The template is read once per window, so a wipe that sets it to null stops
                    // scoring without stopping the loop.
                    val snap = template ?: continue
                    val rms = rmsOf(windowFloat)
                    // Three gates must all pass before embed runs: the profile's silence ceiling,
                    // the fixed 0.010 floor, and the burst ratio. Each embed costs 117 FFT frames.
                    if (rms < silenceCeil) continue
                    if (rms < SPEECH_RMS_FLOOR) continue
                    if (burstRatio(windowFloat) < NEG_STEADY_MAX) continue
                    val score = cosine(snap, embed(windowFloat))
                    val now = System.currentTimeMillis()
                    val thr = threshold
                    // The window slides every read, so the cooldown keeps one utterance from
                    // firing on several overlapping windows.
                    if (score >= thr && now - lastWakeMs > COOLDOWN_MS) {
                        lastWakeMs = now
                        Log.i(TAG, "Gate A hit score=$score thr=$thr rms=$rms")
                        onWake?.invoke()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "loop", e)
            } finally {
                try { rec.stop() } catch (_: Exception) {}
                try { rec.release() } catch (_: Exception) {}
                // Clear the field and running only if it still holds this recorder, so a later
                // start is left alone; a loop that failed on its own then reports it stopped.
                if (audioRec === rec) { audioRec = null; running.set(false) }
            }
        }, "EdithOwnerWake").apply { isDaemon = true; start() }
        return true
    }

    @JvmStatic
    fun stop() {
        // The loop sees the flag at its next read. The join waits up to 800 ms.
        running.set(false)
        try { recThread?.join(800) } catch (_: Exception) {}
        recThread = null
        // Both calls are wrapped, because the thread's finally may already have stopped and
        // released this recorder.
        try { audioRec?.stop() } catch (_: Exception) {}
        try { audioRec?.release() } catch (_: Exception) {}
        audioRec = null
        onWake = null
    }

    @JvmStatic fun isRunning() = running.get()
    @JvmStatic fun getThreshold() = threshold

    private fun rmsOf(pcm: FloatArray): Float {
        var s = 0.0
        for (x in pcm) s += x * x
        // An empty array gives 0 instead of dividing by zero.
        return sqrt(s / max(1, pcm.size)).toFloat()
    }

    /**
     * Rumore stazionario (traffico/vento/telone/inverter) ha RMS alto MA energia costante nel
     * tempo — niente varianza frame-to-frame. La parlata no.
     *
     * Ritorna rapporto P90/P20 frame RMS. Stazionario -> <~1.8; parlato -> >1.8.
     */
    private fun burstRatio(pcm: FloatArray): Float {
        // Frames are 800 samples (50 ms), so at least 3200 samples (0.2 s) are needed. Samples
        // after the last full frame are ignored.
        val win = 800 // 50ms
        if (pcm.size < win * 4) return 1.0f   // troppo corto per giudicare: trattato come stazionario
        val rms = ArrayList<Float>()
        var o = 0
        while (o + win <= pcm.size) {
            var s = 0.0
            for (i in 0 until win) { val v = pcm[o + i]; s += v * v }
            rms.add(sqrt(s / win).toFloat())
            o += win
        }
        rms.sort()
        val n = rms.size
        // Example: a 1.2 s window has 24 frames, so P20 is index 4 and P90 is index 21 of the
        // sorted list.
        val p20 = rms[n * 2 / 10]
        val p90 = rms[n * 9 / 10]
        // Silent frames at the 20th percentile give 99, which counts as bursty.
        return if (p20 <= 0f) 99f else p90 / p20
    }
    /**
     * Applied only in the live loop. NEG_STEADY_MAX is used both there and in calibration.
     */
    private const val SPEECH_RMS_FLOOR = 0.010f
    private const val NEG_STEADY_MAX = 1.8f

    /**
     * Cancella i clip del profilo: negOnly = solo neg_*, altrimenti
     * TUTTI i clip (skylex_* + neg_*) + ogni .wav residuo e azzera il profilo -> wake off.
     * Cancella solo cio' che esiste. Ritorna quanti file rimossi.
     */
    @JvmStatic
    fun wipeClips(ctx: Context, negOnly: Boolean): Int {
        val dir = wakeDir(ctx)
        var n = 0
        // negOnly leaves the profile and the in-memory template as they are.
        if (negOnly) {
            for (f in clipsOf(ctx, "neg_")) if (f.delete()) n++
        } else {
            for (f in (clipsOf(ctx, "skylex_") + clipsOf(ctx, "neg_"))) {
                if (f.delete()) n++
            }
            // Qualunque .wav residuo nella cartella.
            // Cancella SOLO clip audio, NON owner_profile.json (quello lo azzera il blocco sotto).
            (dir.listFiles() ?: emptyArray()).forEach { f ->
                if (f.isFile) {
                    // The second pass removes any other .wav in the folder and counts it too. The
                    // profile is not a .wav, so it is untouched here.
                    val nm = f.name.lowercase()
                    if (nm.endsWith(".wav") && f.delete()) n++
                }
            }
            // Deleting the profile is not counted in the returned total. A running loop keeps
            // going but skips scoring while the template is null.
            profileFile(ctx).delete()
            template = null
            threshold = 1.0f
            // Cancellazione esplicita -> NON rigenerare il seme preinstallato al prossimo avvio:
            // si rifà l'enrollment.
            ctx.getSharedPreferences("skylex_wake", Context.MODE_PRIVATE).edit()
                .putBoolean("no_seed", true).putBoolean("seeded", false).apply()
            // Makes loadProfile in this process skip seeding as well.
            seedTried = true
        }
        Log.i(TAG, "wipeClips negOnly=$negOnly cancellati=$n")
        return n
    }

    // ── Embedding ──
    private fun embed(pcm: FloatArray): FloatArray {
        // For each frame: apply a Hann window, run the FFT, sum the power in 20 mel bands up to
        // mel 2595 (6300 Hz), and average log(e+1) over the frames. Input shorter than 512 samples
        // has no frames, so all band values are 0.
        val acc = FloatArray(BANDS)
        var frames = 0
        var sumEnergy = 0.0
        var zcr = 0
        var offset = 0
        while (offset + FRAME <= pcm.size) {
            val re = DoubleArray(FRAME) { 0.0 }
            val im = DoubleArray(FRAME) { 0.0 }
            for (i in 0 until FRAME) {
                val w = 0.5 - 0.5 * cos(2.0 * Math.PI * i / (FRAME - 1))
                val s = pcm[offset + i]
                re[i] = s * w
                sumEnergy += s * s
                // Energy and zero crossings are summed per frame. Overlapping samples therefore
                // count several times before the division by pcm.size, but template and window are
                // computed the same way.
                if (i > 0 && (s >= 0f) != (pcm[offset + i - 1] >= 0f)) zcr++
            }
            fft(re, im)
            for (b in 0 until BANDS) {
                val lo = mel2f(2595.0 * b / BANDS)
                val hi = mel2f(2595.0 * (b + 1) / BANDS)
                // Example for band 0: lo is 0 Hz and hi is about 85.4 Hz, or bin 2.73, truncated
                // to 2. bin0 is 1 and bin1 is 2, so only bin 1 is summed. Narrow bands always get
                // at least one bin.
                val bin0 = max(1, (lo * FRAME / SAMPLE_RATE).toInt())
                val bin1 = min(FRAME / 2 - 1, (hi * FRAME / SAMPLE_RATE).toInt().coerceAtLeast(bin0 + 1))
                var e = 0.0
                for (k in bin0 until bin1) e += re[k] * re[k] + im[k] * im[k]
                acc[b] += ln(e + 1.0).toFloat()
            }
            frames++
            offset += HOP
        }
        val out = FloatArray(EMB_DIM)
        val nf = max(1, frames).toFloat()
        for (i in 0 until BANDS) out[i] = acc[i] / nf
        out[BANDS] = sqrt(sumEnergy / max(1, pcm.size)).toFloat()
        out[BANDS + 1] = zcr.toFloat() / max(1, pcm.size)
        // After normalisation, cosine compares the shape of the features, not overall loudness.
        l2Normalize(out)
        return out
    }

    /**
     * Inverse of mel = 2595·log10(1 + f/700).
     */
    private fun mel2f(m: Double) = 700.0 * (10.0.pow(m / 2595.0) - 1.0)

    private fun l2Normalize(v: FloatArray) {
        var n = 0f
        for (x in v) n += x * x
        // The floor keeps an all-zero vector from dividing by zero; it stays all zero.
        n = sqrt(n).coerceAtLeast(1e-9f)
        for (i in v.indices) v[i] /= n
    }

    private fun cosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0f; var na = 0f; var nb = 0f
        // Only the common length is compared, so a template of another length from JSON matches a
        // prefix.
        val n = minOf(a.size, b.size)
        for (i in 0 until n) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        // The 1e-9 term makes a zero vector score 0.
        return (dot / (sqrt(na.toDouble()) * sqrt(nb.toDouble()) + 1e-9)).toFloat()
    }

    /** FFT radix-2 (n deve essere potenza di 2 — FRAME=512). */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        // In-place iterative radix-2 transform. First a bit-reversal permutation, then butterflies
        // whose twiddle factor is advanced by complex multiplication. The negative exponent makes
        // it the forward transform.
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var m = 2
        while (m <= n) {
            val half = m / 2
            val t = -2.0 * Math.PI / m
            val wr = cos(t); val wi = sin(t)
            for (k in 0 until n step m) {
                var cr = 1.0; var ci = 0.0
                for (jj in 0 until half) {
                    val i1 = k + jj; val i2 = i1 + half
                    val ur = re[i1]; val ui = im[i1]
                    val vr = re[i2] * cr - im[i2] * ci
                    val vi = re[i2] * ci + im[i2] * cr
                    re[i1] = ur + vr; im[i1] = ui + vi
                    re[i2] = ur - vr; im[i2] = ui - vi
                    val ncr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr
                    cr = ncr
                }
            }
            m = m shl 1
        }
    }

    // ── WAV: PCM16, canali mediati in mono, ricampionato a 16 kHz ──
    private fun readWavPcm16(file: File): FloatArray? {
        // 44 bytes is the size of a canonical WAV header.
        if (!file.isFile || file.length() < 44) return null
        return try {
            RandomAccessFile(file, "r").use { raf -> readPcm(raf) }
        } catch (e: Exception) {
            Log.e(TAG, "readWav " + file.name, e)
            null
        }
    }

    private fun readPcm(f: RandomAccessFile): FloatArray? {
        val riff = ByteArray(12); f.readFully(riff)
        // Only the first byte of the RIFF header is checked.
        if (riff[0] != 'R'.code.toByte()) return null
        var channels = 1; var sampleRate = SAMPLE_RATE; var bits = 16
        var dataPos = -1; var dataLen = 0
        // Walks chunks until fewer than 8 bytes remain for a chunk header. Sizes are
        // little-endian, hence reverseBytes.
        while (f.filePointer < f.length() - 8) {
            val tag = ByteArray(4); f.readFully(tag)
            val sz = Integer.reverseBytes(f.readInt())
            when (String(tag, Charsets.UTF_8)) {
                "fmt " -> {
                    val b = ByteArray(sz); f.readFully(b)
                    // In the fmt chunk, channels are at offset 2, the sample rate at 4, and bits
                    // per sample at 14, all little-endian.
                    channels = (b[2].toInt() and 0xff) or ((b[3].toInt() and 0xff) shl 8)
                    sampleRate = (b[4].toInt() and 0xff) or ((b[5].toInt() and 0xff) shl 8) or
                        ((b[6].toInt() and 0xff) shl 16) or ((b[7].toInt() and 0xff) shl 24)
                    bits = (b[14].toInt() and 0xff) or ((b[15].toInt() and 0xff) shl 8)
                }
                "data" -> { dataPos = f.filePointer.toInt(); dataLen = sz; break }
                else -> f.seek(f.filePointer + sz)
            }
        }
        if (dataPos < 0 || bits != 16) return null
        f.seek(dataPos.toLong())
        // A data size larger than the rest of the file is cut to what remains.
        val nBytes = dataLen.coerceAtMost((f.length() - f.filePointer).toInt())
        val bytes = ByteArray(nBytes); f.readFully(bytes)
        val nSamp = nBytes / 2 / max(1, channels)
        val out = FloatArray(nSamp)
        var bi = 0
        var oi = 0
        while (oi < nSamp && bi + 1 < nBytes) {
            var sum = 0
            for (c in 0 until channels) {
                if (bi + 1 >= nBytes) break
                val lo = bytes[bi++].toInt() and 0xff
                val hi = bytes[bi++].toInt()
                sum += ((hi shl 8) or lo).toShort().toInt()
            }
            // Channels are averaged with integer division. Example: stereo 1000 and -3000 give
            // -1000, which is about -0.0305.
            out[oi++] = (sum / channels) / 32768f
        }
        // Other rates are converted to 16 kHz. A rate of 0 or less leaves the samples as they are.
        return if (sampleRate != SAMPLE_RATE && sampleRate > 0) resample(out, sampleRate, SAMPLE_RATE) else out
    }

    private fun resample(src: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to) return src
        // Example: 48 kHz to 16 kHz gives a third of the samples. Each output i reads src[3i] with
        // frac 0.
        val n = (src.size.toLong() * to / from).toInt().coerceAtLeast(1)
        val out = FloatArray(n)
        for (i in 0 until n) {
            // Linear interpolation between the two nearest source samples. The last index is
            // repeated at the end.
            val pos = i.toDouble() * from / to
            val i0 = pos.toInt().coerceIn(0, src.size - 1)
            val i1 = (i0 + 1).coerceAtMost(src.size - 1)
            val frac = (pos - i0).toFloat()
            out[i] = src[i0] * (1f - frac) + src[i1] * frac
        }
        return out
    }
}
