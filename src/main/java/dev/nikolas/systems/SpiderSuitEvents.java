/*
 * Keeps a short-lived log of detection events as one JSON array in shared preferences and answers
 * spoken Italian questions with sentences built from it. push drops entries older than two
 * minutes, appends the new event and keeps the newest 40. The speech builders re-read the same
 * array and apply the same age cutoff, so stale entries are ignored even before the next push
 * removes them. Bearings run clockwise from forward: 0 is ahead, 90 right, 180 behind, 270 left.
 * replyForVoice tries the mirror check first, then the brief, then the situation report, and
 * returns null when none matches.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ring buffer JSON di eventi (direzione, etichetta, distanza) — senza video.
 * Brief tattico vocale ("riassumi il pericolo") — solo metadati.
 */
public final class SpiderSuitEvents {
    /**
     * Preferences file shared by push and every speech builder; all of them read and write the
     * single array stored under KEY.
     */
    private static final String PREFS = "spider_suit_events";
    private static final String KEY = "ring";
    private static final int MAX = 40;
    /**
     * Two minutes; an entry whose ts is older than this is removed on push and skipped by every
     * reader.
     */
    private static final long TTL_MS = 120_000L;

    private SpiderSuitEvents() {}

    public static void push(
            Context context,
            String label,
            double bearingDeg,
            Double distMeters,
            String cam,
            String kind) {
        // A null context or a blank label stores nothing; every failure below is also swallowed
        // silently.
        if (context == null || label == null || label.trim().isEmpty()) return;
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // If the stored string is not a valid JSON array, parsing throws and the new event is
            // lost in the catch.
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            long now = System.currentTimeMillis();
            JSONArray fresh = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // An entry without ts reads as 0, so its age is huge and it is dropped.
                if (o != null && (now - o.optLong("ts", 0)) <= TTL_MS) {
                    fresh.put(o);
                }
            }
            JSONObject item = new JSONObject();
            item.put("ts", now);
            // The label is trimmed and cut to 120 characters; a 150-character label keeps its
            // first 120.
            item.put("label", label.trim().substring(0, Math.min(120, label.trim().length())));
            item.put("bearing_deg", bearingDeg);
            // dist_m is left out entirely when no distance is given.
            if (distMeters != null) item.put("dist_m", distMeters);
            item.put("cam", cam != null ? cam : "unk");
            item.put("kind", kind != null ? kind : "alert");
            fresh.put(item);
            // Entries stay in append order, so the last MAX are the newest; with 41 entries the
            // copy starts at index 1 and drops the oldest, and one pass already brings the length
            // down to MAX.
            while (fresh.length() > MAX) {
                JSONArray trimmed = new JSONArray();
                for (int i = fresh.length() - MAX; i < fresh.length(); i++) {
                    trimmed.put(fresh.get(i));
                }
                fresh = trimmed;
            }
            sp.edit().putString(KEY, fresh.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unknown camera ids fall back to 0, the same bearing as camera 0.
     */
    public static double bearingForCam(int camId) {
        switch (camId) {
            case 0:
                return 0.0;
            case 1:
                return 90.0;
            case 2:
                return 180.0;
            case 3:
                return 270.0;
            default:
                return 0.0;
        }
    }

    public static double composeBearing(int camId, double offsetDeg) {
        // Java's % keeps the sign of the dividend, so negatives are lifted: camera 0 with offset
        // -30 gives -30, then 330; camera 3 with offset 120 gives 390 % 360 = 30.
        double b = (bearingForCam(camId) + offsetDeg) % 360.0;
        return b < 0 ? b + 360.0 : b;
    }

    public static int parseCamId(String cam) {
        if (cam == null || cam.isEmpty()) return -1;
        // "CAM 3" becomes " 3" and then "3" below; text with no digits leaves an empty string,
        // parseInt throws and -1 is returned, and "12" parses but falls outside 0–3.
        String c = cam.trim().toLowerCase().replace("cam", "");
        try {
            int id = Integer.parseInt(c.replaceAll("[^0-9]", ""));
            if (id >= 0 && id <= 3) return id;
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Lowercases the text, folds six accented vowels to plain ones, removes apostrophes and
     * backticks, strips the wake words with trailing punctuation, and collapses spaces: "Edith,
     * c'è qualcuno dietro?" becomes "ce qualcuno dietro?".
     */
    private static String normVoice(String s) {
        if (s == null) return "";
        return s.toLowerCase()
                .replace('\u00e0', 'a')
                .replace('\u00e8', 'e')
                .replace('\u00e9', 'e')
                .replace('\u00ec', 'i')
                .replace('\u00f2', 'o')
                .replace('\u00f9', 'u')
                .replace("'", "")
                .replace("`", "")
                .replaceAll("\\b(skylex|edith)\\b[,:\\s]*", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    public static boolean isBriefQuery(String raw) {
        String c = normVoice(raw);
        if (c.isEmpty()) return false;
        // "c.?era" accepts "cera" once the apostrophe is gone, or "c era"; the second pattern
        // accepts a bare one-word command.
        return c.matches(
                        ".*\\b(brief\\s+tattico|riassumi\\s+(il\\s+)?pericolo|cosa\\s+c.?era\\s+dietro|ultimi?\\s+allarmi|memoria\\s+tattica)\\b.*")
                || c.matches("^(brief|briefing|tattico)$");
    }

    public static boolean isMirrorCheck(String raw) {
        String c = normVoice(raw);
        if (c.isEmpty()) return false;
        return c.matches(
                ".*\\b(c.?e\\s+qualcuno\\s+dietro|qualcuno\\s+dietro|check\\s+dietro|mirror\\s+check)\\b.*");
    }

    /** Domanda quadro tattico — esclude i comandi ON/OFF radar. */
    public static boolean isSituationQuery(String raw) {
        if (raw == null) return false;
        String c = normVoice(raw);
        // Radar on/off commands are rejected first, because the broad pattern below would
        // otherwise match them on the word "radar".
        if (c.matches(".*\\bradar\\s+(on|off|acceso|spento|attiva|disattiva)\\b.*")) {
            return false;
        }
        if (c.matches(".*\\b(attiva|disattiva|accendi|spegni)\\s+radar\\b.*")) return false;
        // An exact single keyword counts as a query; otherwise a keyword anywhere in the phrase
        // does.
        if (c.matches("^(quadro|situazione|scansione|radar|sweep|status|panorama|tactical|tattico)$")) {
            return true;
        }
        return c.matches(
                ".*\\b(quadro|situazione|scansione|scansiona|radar|sweep|panorama|report tattico|che c.?e intorno|dammi (il )?quadro|dammi (la )?situazione|fai (una )?scansione|lancia radar)\\b.*");
    }

    public static String mirrorCheckSpeech(Context context) {
        try {
            // A null context throws here and is caught, so the caller gets the fallback sentence.
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            long now = System.currentTimeMillis();
            JSONObject best = null;
            // Scans newest first and stops at the first fresh event that is behind by bearing
            // (strictly between 100 and 260) or tagged camera 2 or 3.
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || (now - o.optLong("ts", 0)) > TTL_MS) continue;
                double brg = o.optDouble("bearing_deg", 0);
                if (brg > 100 && brg < 260) {
                    best = o;
                    break;
                }
                int cam = parseCamId(o.optString("cam"));
                if (cam == 2 || cam == 3) {
                    best = o;
                    break;
                }
            }
            if (best == null) {
                return "No. Nessun contatto dietro. Zero video.";
            }
            // 135–180 reads as right-behind and 180–225 as left-behind; anything else, including a
            // camera-matched event at bearing 110 or 300, is just "dietro".
            double b = best.optDouble("bearing_deg", 180);
            String arc =
                    b >= 135 && b < 180
                            ? "destra dietro"
                            : b >= 180 && b < 225 ? "sinistra dietro" : "dietro";
            return "Si, lato " + arc + ". Solo direzione, niente volto.";
        } catch (Exception ignored) {
        }
        return "Check dietro non disponibile.";
    }

    public static String situationSpeech(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            long now = System.currentTimeMillis();
            int fwd = 0;
            int right = 0;
            int back = 0;
            int left = 0;
            String lastLabel = null;
            String lastArc = null;
            // Going oldest to newest leaves lastLabel and lastArc on the most recent fresh event.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || (now - o.optLong("ts", 0)) > TTL_MS) continue;
                double b = o.optDouble("bearing_deg", 0);
                // Four 90-degree sectors centred on the axes: 44 counts as forward, 45 as right,
                // 315 as forward again.
                if (b >= 315 || b < 45) {
                    fwd++;
                    lastArc = "avanti";
                } else if (b < 135) {
                    right++;
                    lastArc = "destra";
                } else if (b < 225) {
                    back++;
                    lastArc = "dietro";
                } else {
                    left++;
                    lastArc = "sinistra";
                }
                lastLabel = o.optString("label");
            }
            StringBuilder sb = new StringBuilder();
            if (fwd > 0) sb.append("avanti ").append(fwd).append(", ");
            if (right > 0) sb.append("destra ").append(right).append(", ");
            if (back > 0) sb.append("dietro ").append(back).append(", ");
            if (left > 0) sb.append("sinistra ").append(left).append(", ");
            // The trailing ", " becomes a full stop: one forward and two behind give "Contatti:
            // avanti 1, dietro 2.".
            String zones =
                    sb.length() == 0
                            ? "Quattro settori liberi."
                            : "Contatti: " + sb.toString().replaceAll(", $", ".");
            StringBuilder out = new StringBuilder("Quadro. ").append(zones);
            if (lastLabel != null) {
                out.append(" Ultimo contatto: ").append(lastArc).append(", ").append(lastLabel)
                        .append(".");
            } else {
                out.append(" Nessun contatto recente.");
            }
            out.append(" Zero registrazione.");
            return out.toString();
        } catch (Exception ignored) {
        }
        return "Quadro non disponibile.";
    }

    public static String briefSpeech(Context context, boolean behindOnly) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            long now = System.currentTimeMillis();
            StringBuilder parts = new StringBuilder();
            int n = 0;
            // Newest first, at most four fresh events; with behindOnly, events outside the back
            // band are skipped and do not count toward the four.
            for (int i = arr.length() - 1; i >= 0 && n < 4; i--) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                long age = now - o.optLong("ts", 0);
                if (age > TTL_MS) continue;
                double b = o.optDouble("bearing_deg", 0);
                // The back band (100–260) is tested before the other arcs, so 110 is "dietro", 95
                // is "a destra" and 300 is "a sinistra".
                boolean back = b > 100 && b < 260;
                if (behindOnly && !back) continue;
                // Ages under one second are reported as 1; 2500 ms gives 2.
                long sec = Math.max(1, age / 1000);
                String arc =
                        back
                                ? "dietro"
                                : b < 45 || b > 315
                                        ? "avanti"
                                        : b < 180 ? "a destra" : "a sinistra";
                parts
                        .append(sec)
                        .append(" secondi fa, ")
                        .append(arc)
                        .append(": ")
                        .append(o.optString("label"))
                        .append(". ");
                n++;
            }
            if (n == 0) {
                return behindOnly
                        ? "Nessun evento dietro in memoria. Non registro video."
                        : "Nessun allarme recente. Non tengo clip, solo fatti vocali.";
            }
            return "Brief tattico, zero video. " + parts;
        } catch (Exception ignored) {
        }
        return "Memoria tattica non disponibile.";
    }

    /** Risposta vocale locale. Null = nessuna domanda riconosciuta. */
    public static String replyForVoice(Context context, String raw) {
        if (raw == null) return null;
        // The first matching recogniser wins, so a phrase that fits several gets the mirror check
        // answer.
        if (isMirrorCheck(raw)) return mirrorCheckSpeech(context);
        // The brief is limited to events behind when the normalised phrase contains "dietro", as
        // in "cosa c'era dietro".
        if (isBriefQuery(raw)) return briefSpeech(context, normVoice(raw).contains("dietro"));
        if (isSituationQuery(raw)) return situationSpeech(context);
        return null;
    }
}
