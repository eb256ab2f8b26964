/*
 * Draws detection boxes and labels over a camera preview. A producer calls one of the dati
 * overloads, which store a flat [x,y,w,h,type] array, optional labels and the frame size in
 * volatile fields and then call postInvalidate. onDraw later reads a snapshot of that state, maps
 * frame coordinates to view pixels by the chosen mode and paints one outlined box and one
 * captioned label per group. pulisci empties the state so the next draw paints nothing.
 */
package dev.nikolas.systems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Riquadri disegnati sopra il video, ciascuno con la sua etichetta.
 *  I dati arrivano a gruppi di cinque [x,y,w,h,tipo] in coordinate del
 *  fotogramma, con tipo 1 = arma, altrimenti oggetto generico. */
public class RiquadriCam extends View {

    /**
     * The view only replaces this reference, so onDraw copies it once into a local and iterates
     * that snapshot even if a new array is published meanwhile.
     */
    private volatile int[] dati = new int[0];
    private volatile String[] testi = new String[0];
    private volatile int fw = 0, fh = 0;
    private volatile boolean css = false;
    private volatile boolean copertura = false;
    private volatile int modo = 1;
    private final Paint contorno = new Paint();
    private final Paint etichetta = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fondo = new Paint();

    public RiquadriCam(Context c) {
        super(c);
        setWillNotDraw(false);
        setBackgroundColor(0x00000000);
        contorno.setStyle(Paint.Style.STROKE);
        contorno.setStrokeWidth(4f);
        contorno.setAntiAlias(true);
        etichetta.setTextSize(26f);
        etichetta.setFakeBoldText(true);
        fondo.setColor(0x99000000);
    }

    /** d={x,y,w,h,tipo,...}; largFotogramma/altFotogramma sono le dimensioni del fotogramma analizzato. */
    public void dati(int[] d, int largFotogramma, int altFotogramma) {
        dati(d, largFotogramma, altFotogramma, null);
    }

    public void dati(int[] d, int largFotogramma, int altFotogramma, String[] t) {
        dati(d, largFotogramma, altFotogramma, t, false);
    }

    public void dati(int[] d, int largFotogramma, int altFotogramma, String[] t, boolean giaCss) {
        dati(d, largFotogramma, altFotogramma, t, giaCss, false);
    }

    public void dati(int[] d, int largFotogramma, int altFotogramma, String[] t, boolean giaCss, boolean copertura) {
        dati(d, largFotogramma, altFotogramma, t, giaCss, copertura ? 1 : 0);
    }

    /**
     * Every shorter overload ends here. A null array or label list becomes empty, and copertura is
     * derived from modo (1 means fill), not set separately.
     */
    public void dati(int[] d, int largFotogramma, int altFotogramma, String[] t, boolean giaCss, int modo) {
        dati = d == null ? new int[0] : d;
        testi = t == null ? new String[0] : t;
        fw = largFotogramma;
        fh = altFotogramma;
        css = giaCss;
        this.modo = modo;
        copertura = modo == 1;
        postInvalidate();
    }

    /** Rimuove riquadri, etichette e dimensioni del fotogramma. */
    public void pulisci() {
        dati = new int[0];
        testi = new String[0];
        fw = 0;
        fh = 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] d = dati;
        int w = getWidth(), h = getHeight();
        // Needs at least one full group of five and positive frame and view sizes, since both
        // sizes are divisors below; zero sizes after pulisci land here.
        if (d == null || d.length < 5 || fw <= 0 || fh <= 0 || w <= 0 || h <= 0) return;
        String[] t = testi;

        // css: coordinate già in dp; modo 1 = riempimento, 2 = adattamento, altro = stiramento.
        float sc = Math.max(w / (float) fw, h / (float) fh);
        float ox = (w - fw * sc) / 2f, oy = (h - fh * sc) / 2f;
        float sx, sy;
        if (css) { sc = getResources().getDisplayMetrics().density; ox = 0f; oy = 0f; }
        if (css) {
            sx = sy = sc;
        } else if (modo == 1) { sx = sy = sc; }
        else if (modo == 2) {
            // Fit takes the smaller ratio. In the same example 1.6875 gives a drawn size of
            // 1080x810 with oy=555.
            sx = sy = Math.min(w / (float) fw, h / (float) fh);
            ox = (w - fw * sx) / 2f;
            oy = (h - fh * sx) / 2f;
        } else {
            sx = w / (float) fw;
            sy = h / (float) fh;
            ox = 0f;
            oy = 0f;
        }
        // The r+4 bound drops a trailing partial group, so 12 values draw two boxes.
        for (int r = 0; r + 4 < d.length; r += 5) {
            float x = ox + d[r] * sx, y = oy + d[r + 1] * sy;
            float rw = d[r + 2] * sx, rh = d[r + 3] * sy;
            if (rw < 2 || rh < 2) continue;
            boolean arma = d[r + 4] == 1;
            int col = arma ? 0xFFFF2B2B : 0xFF37FF8B;
            contorno.setColor(col);
            contorno.setStrokeWidth(arma ? 5f : 4f);
            canvas.drawRect(x, y, x + rw, y + rh, contorno);

            // Etichetta sopra il riquadro, spostata dentro la vista se esce dai bordi.
            String testo = null;
            // Labels match by group index. A missing, null or blank entry falls back to a default
            // chosen by type.
            int idx = r / 5;
            if (t != null && idx < t.length) testo = t[idx];
            if (testo == null || testo.trim().isEmpty()) testo = arma ? "ARMA" : "oggetto";
            float tw = etichetta.measureText(testo) + 16f;
            if (tw > w - 4f) tw = w - 4f;
            float th = 34f;
            float tx = x;
            if (tx + tw > w - 2f) tx = Math.max(2f, w - 2f - tw);
            float ty = y - th;
            // With no room above the box the label moves just inside its top edge, capped at
            // h-th-2. The last clamp keeps it on screen in views shorter than the label.
            if (ty < 2f) ty = Math.min(h - th - 2f, y + 2f);
            if (ty < 0f) ty = 0f;
            fondo.setColor(0xAA000000);
            float fx = Math.max(1f, tx - 1f);
            canvas.drawRect(fx, ty, fx + tw, ty + th, fondo);
            etichetta.setColor(col);
            canvas.drawText(testo, tx + 7f, ty + 25f, etichetta);
        }
    }

    public String fwPubblico() { return fw + "x" + fh; }
    public int modoPubblico() { return modo; }
}
