/*
 * Hosts the Capacitor bridge WebView, registers four plugins, then sets up edge-to-edge drawing,
 * cookies, viewport, sizing and a startup service. System bar insets are caught by a decor-view
 * listener into pixel fields, converted to dp and pushed into the page as JS globals, CSS
 * properties, an optional callback and a 'skylex:inset' event, only when they change. WebView size
 * is re-forced on creation, configuration or multi-window changes and real layout size changes,
 * with a delayed JS resize and an optional reload. Page microphone/camera requests are granted
 * directly when the app already holds the OS permission; otherwise a runtime request is made and
 * resolved later in onRequestPermissionsResult.
 */
package dev.nikolas.systems;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Arrays;

public class MainActivity extends BridgeActivity {

	/**
	 * Request code that tells the WebView microphone request apart from the plugin codes checked
	 * in onRequestPermissionsResult.
	 */
	private static final int REQ_MIC_WEBVIEW = 4311;

	/**
	 * Set once in onStart, so the chrome client is replaced only once even though onStart runs on
	 * every return to the foreground.
	 */
	private boolean webChromeHooked = false;
	/**
	 * Last positive WebView size seen by the layout listener; -1 means none yet, so the first real
	 * size always triggers fixWebViewSize(false).
	 */
	private int lastLayoutW = -1;
	private int lastLayoutH = -1;
	private boolean layoutListenerAttached = false;

	// ═══ INSET BARRE SISTEMA ═══
	/** Ultimi inset barre pubblicati nella WebView (dp). */
	private int ultimoInsetBasso = -1;
	/**
	 * The -1 sentinel differs from any published dp value (always >= 0), so the first publish
	 * always goes through; onStart resets both to -1 to force a republish.
	 */
	private int ultimoInsetAlto = -1;
	/**
	 * Latest insets in px, written by the insets listener and read by the delayed republish
	 * runnables.
	 */
	private int insetBassoPx = 0;
	private int insetAltoPx = 0;

	/**
	 * The page request waiting for the RECORD_AUDIO dialog; cleared in onRequestPermissionsResult
	 * or when requestPermissions throws.
	 */
	private PermissionRequest micInAttesa = null;

	/**
	 * Static and volatile so the static accessors can be read from other classes and threads
	 * without an activity reference.
	 */
	private static volatile boolean inPrimoPiano = false;
	private static volatile boolean micWebViewInAttesa = false;

	/** True tra onResume e onPause. */
	public static boolean inPrimoPiano() {
		return inPrimoPiano;
	}

	/** False in background o mentre la richiesta microfono della WebView aspetta risposta. */
	public static boolean puoChiederePermessi(android.content.Context ctx) {
		// Example: app in foreground but page mic dialog open → true && !true → false, so callers
		// hold back their own permission prompts.
		return inPrimoPiano && !micWebViewInAttesa;
	}

	@Override
	public void onResume() {
		super.onResume();
		inPrimoPiano = true;
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause so no caller sees the foreground flag during the pause.
		inPrimoPiano = false;
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, which builds the bridge that the
		// getBridge() calls below depend on.
		registerPlugin(EdithConsultingPlugin.class);
		registerPlugin(CocouOverlayPlugin.class);
		registerPlugin(SkylexLiveVisionPlugin.class);
		registerPlugin(SkylexCamNetPlugin.class);
		super.onCreate(savedInstanceState);
		// — Pairing occhiali (solo build di debug): endpoint di rete locale se assente o sull'access point predefinito —
		try {
			// Release builds have FLAG_DEBUGGABLE unset, so they pass false and skip the pairing
			// override below.
			boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			SpiderGlassesTrust.setInsecureLab(this, debug);
			if (debug && (SpiderGlassesTrust.getGlassesUrl(this).isEmpty()
					|| SpiderGlassesTrust.getGlassesUrl(this).contains("192.168.4.1"))) {
				SpiderGlassesTrust.savePairing(this, "SPIDER-GL-DEV", "", "", "http://192.168.1.28:8080");
				SpiderGlassesTrust.setInsecureLab(this, true);
			}
		} catch (Exception ignored) {}
		// — Gestione inset barre sistema: app disegna da edge a edge —
		try {
			// With decor fitting disabled the content runs under the system bars, which is why
			// insets must be handed to the page by hand.
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			applicaInsetsBarreSistema();
		} catch (Exception ignored) {}
		// Cookie della WebView, anche di terze parti
		try {
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			// Third-party cookie acceptance is set per WebView, so it needs an existing WebView;
			// general acceptance is global.
			if (getBridge() != null && getBridge().getWebView() != null) {
				cm.setAcceptThirdPartyCookies(getBridge().getWebView(), true);
			}
			// Flushes the cookie store to persistent storage.
			cm.flush();
		} catch (Exception ignored) {}
		// Order: viewport settings, then the layout listener, then a forced size pass that may
		// reload the page on a width mismatch.
		configureWebViewViewport();
		attachLayoutListener();
		fixWebViewSize(true);
		// ═══ Profilo owner incluso nell'app ═══
		try {
			EdithOwnerWake.seedBundledProfile(this);
		} catch (Exception ignored) {}
		// ═══ Avvia il servizio di reception se non è già attivo ═══
		try {
			// The running check keeps a recreated activity from starting the service a second
			// time.
			if (!SkylexReceptionService.isRunning()) {
				SkylexReceptionService.start(this, "wss://reception.example/ws/casa");
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Estende il layout dietro la barra di navigazione e replica gli inset nel DecorView + WebView (custom props CSS).
	 */
	private void applicaInsetsBarreSistema() {
		try {
			View decor = null;
			if (getWindow() != null) {
				decor = getWindow().getDecorView();
			}
			if (decor == null) return;
			// Bottom is the larger of the nav-bar/cutout inset and the resource height, e.g. inset
			// 0px and resource 126px → 126px; top comes from status bar and cutout. Insets are
			// returned unconsumed so children still get them.
			ViewCompat.setOnApplyWindowInsetsListener(decor, (v, windowInsets) -> {
				Insets barre = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()
						| WindowInsetsCompat.Type.displayCutout());
				Insets statusSolo = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
				insetBassoPx = Math.max(barre.bottom, altezzaBarraNavigazionePx());
				insetAltoPx = statusSolo.top;
				pubblicaInsets(insetBassoPx, insetAltoPx);
				return windowInsets;
			});
			// Seeds the bottom value before the first inset callback; top stays 0 until then.
			insetBassoPx = altezzaBarraNavigazionePx();
			// Ripubblica più volte nel tempo, finché bridge/WebView non sono pronti.
			ripubblicaInsets(12);
			ViewCompat.requestApplyInsets(decor);
			if (getBridge() != null && getBridge().getWebView() != null) {
				final View df = decor;
				// A second inset request 800 ms later, only when the WebView already exists.
				getBridge().getWebView().postDelayed(new Runnable() {
					@Override
					public void run() {
						ViewCompat.requestApplyInsets(df);
					}
				}, 800);
			}
		} catch (Exception ignored) {}
	}

	/** Altezza barra navigazione in px (fallback senza primo inset-ready). */
	private int altezzaBarraNavigazionePx() {
		try {
			// getIdentifier returns 0 when the dimension is missing, so this returns 0 and the
			// listener relies on the real inset.
			int resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resId > 0) {
				return getResources().getDimensionPixelSize(resId);
			}
		} catch (Exception ignored) {}
		return 0;
	}

	/** Rilancia la pubblicazione JS nel tempo (startup WebView). */
	private void ripubblicaInsets(int tentativi) {
		Handler h = new Handler(getMainLooper());
		// Twelve attempts at 900 ms steps, the last at 10.8 s; once a value has been published the
		// rest are no-ops unless the insets changed.
		for (int i = 1; i <= tentativi; i++) {
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					pubblicaInsets(insetBassoPx, insetAltoPx);
				}
			}, i * 900L);
		}
	}

	/**
	 * Espone in JS: --skylex-nav-inset (bottom, barra nav) e --skylex-nav-inset-top (top, status/cutout).
	 */
	private void pubblicaInsets(int bassoPx, int altoPx) {
		try {
			if (getBridge() == null) return;
			WebView wv = getBridge().getWebView();
			if (wv == null) return;
			float density = getResources().getDisplayMetrics().density;
			// Guards against division by a non-positive density. Example: 126px at density 2.625 →
			// 48dp.
			if (density <= 0) density = 1f;
			int bassoDp = Math.max(0, Math.round(bassoPx / density));
			int altoDp = Math.max(0, Math.round(altoPx / density));
			// Evita rumore: pubblica solo se i valori sono cambiati.
			if (bassoDp == ultimoInsetBasso && altoDp == ultimoInsetAlto) return;
			ultimoInsetBasso = bassoDp;
			ultimoInsetAlto = altoDp;
			// Values are inlined as integers, so no escaping is needed; the page may omit
			// SkylexNavInset, and the try/catch hides any page-side error.
			String js =
				"(function(){try{" +
				"window.__SKYLEX_NAV_INSET=" + bassoDp + ";" +
				"window.__SKYLEX_NAV_INSET_TOP=" + altoDp + ";" +
				"document.documentElement.style.setProperty('--skylex-nav-inset','" + bassoDp + "px');" +
				"document.documentElement.style.setProperty('--skylex-nav-inset-top','" + altoDp + "px');" +
				"if(window.SkylexNavInset&&window.SkylexNavInset.applica){window.SkylexNavInset.applica(" + bassoDp + "," + altoDp + ");}" +
				"window.dispatchEvent(new CustomEvent('skylex:inset',{detail:{bottom:" + bassoDp + ",top:" + altoDp + "}}));" +
				"}catch(e){}})()";
			wv.evaluateJavascript(js, null);
		} catch (Exception ignored) {}
	}

	/**
	 * Una sola viewport Android-nativa (wide viewport), senza overview mode né zoom.
	 */
	private void configureWebViewViewport() {
		try {
			WebView wv = getBridge().getWebView();
			if (wv == null) return;
			WebSettings s = wv.getSettings();
			s.setUseWideViewPort(true);
			s.setLoadWithOverviewMode(false);
			// zoom disabilitato
			s.setSupportZoom(false);
			s.setBuiltInZoomControls(false);
			s.setDisplayZoomControls(false);
			wv.setInitialScale(100);
			wv.setHorizontalScrollBarEnabled(false);
		} catch (Exception ignored) {}
	}

	/**
	 * Attaches the size listener at most once; the flag is set only after a WebView is found, so
	 * an early call with no WebView lets a later call attach.
	 */
	private void attachLayoutListener() {
		if (layoutListenerAttached) return;
		try {
			WebView wv = getBridge() != null ? getBridge().getWebView() : null;
			if (wv == null) return;
			layoutListenerAttached = true;
			wv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int w = right - left;
					int h = bottom - top;
					// Zero and unchanged sizes are ignored, and this path passes false so
					// layout-driven resizes never reload the page.
					if (w > 0 && h > 0 && (w != lastLayoutW || h != lastLayoutH)) {
						lastLayoutW = w;
						lastLayoutH = h;
						fixWebViewSize(false);
					}
				}
			});
		} catch (Exception ignored) {}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Resetting the sentinels makes the next inset dispatch republish even unchanged
			// values.
			ultimoInsetBasso = -1;
			ultimoInsetAlto = -1;
			if (getWindow() != null) {
				ViewCompat.requestApplyInsets(getWindow().getDecorView());
			}
		} catch (Exception ignored) {}
		if (webChromeHooked) return;
		if (getBridge() == null || getBridge().getWebView() == null) return;
		webChromeHooked = true;
		// Extends Capacitor's chrome client so any case not handled here falls through to
		// super.onPermissionRequest.
		getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				String[] res = request.getResources();
				boolean chiedeAudio = Arrays.asList(res).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
				boolean videoSenzaCamera = Arrays.asList(res).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
						&& ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
				int i = 0;
				// The first resource that decides wins. Example: [VIDEO, AUDIO] with camera
				// denied: VIDEO is skipped since audio is asked, then AUDIO hits videoSenzaCamera
				// and breaks to super.
				while (i < res.length) {
					String r = res[i];
					if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
						// Anche la camera senza permesso: microfono e camera li chiede Capacitor, insieme.
						if (videoSenzaCamera) break;
						if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
								== PackageManager.PERMISSION_GRANTED) {
							// Grants every requested resource; any video in it already has the
							// camera permission, since videoSenzaCamera was false.
							request.grant(request.getResources());
							return;
						}
						// Set before the dialog opens, so puoChiederePermessi returns false while
						// it is showing.
						micInAttesa = request;
						micWebViewInAttesa = true;
						try {
							MainActivity.this.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC_WEBVIEW);
						} catch (Exception e) {
							micInAttesa = null;
							micWebViewInAttesa = false;
							request.deny();
						}
						return;
					}
					// Con l'audio richiesto decide il ramo del microfono, che concede tutto.
					if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && !chiedeAudio) {
						if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
								== PackageManager.PERMISSION_GRANTED) {
							request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
							return;
						}
					}
					i++;
				}
				super.onPermissionRequest(request);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// super runs first so Capacitor handles its own codes before the specific routing below.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Capacitor hands results only to legacy plugins: the assistant plugin's own request (REQ_ALL) goes to it here.
		if (requestCode == EdithConsultingPlugin.REQ_ALL && getBridge() != null && getBridge().getPlugin("EdithConsulting") != null)
			((EdithConsultingPlugin) getBridge().getPlugin("EdithConsulting").getInstance()).handleRequestPermissionsResult(requestCode, permissions, grantResults);
		// CocouOverlay's requestMic (REQ_MIC) waits for its answer the same way.
		if (requestCode == CocouOverlayPlugin.REQ_MIC && getBridge() != null && getBridge().getPlugin("CocouOverlay") != null)
			((CocouOverlayPlugin) getBridge().getPlugin("CocouOverlay").getInstance()).handleRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQ_MIC_WEBVIEW) return;
		// An empty result array, as from a dismissed dialog, counts as denied.
		boolean ok = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// Pending state is cleared before resolving, so the flags reset even if grant or deny
		// throws.
		PermissionRequest r = micInAttesa;
		micInAttesa = null;
		micWebViewInAttesa = false;
		if (r == null) return;
		try {
			if (ok) {
				r.grant(r.getResources());
			} else {
				r.deny();
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes pass true, so a page width mismatch can trigger a reload.
		fixWebViewSize(true);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		fixWebViewSize(true);
	}

	/**
	 * Software layer solo in multi-window o finestra stretta; altrimenti hardware.
	 */
	private boolean needsSoftwareLayer() {
		try {
			// Software layer if any test holds: multi-window, a width of 1–699 dp, or a decor view
			// narrower than 85% of the display (e.g. 900px < 1080×0.85 = 918).
			if (isInMultiWindowMode()) return true;
			Configuration c = getResources().getConfiguration();
			// larghezza dp < 700 → finestra stretta
			if (c.screenWidthDp > 0 && c.screenWidthDp < 700) return true;
			DisplayMetrics dm = getResources().getDisplayMetrics();
			View decor = (getWindow() != null) ? getWindow().getDecorView() : null;
			if (decor != null && dm.widthPixels > 0) {
				int dw = decor.getWidth();
				if (dw > 0 && dw < dm.widthPixels * 0.85f) return true;
			}
		} catch (Exception ignored) {}
		return false;
	}

	private void fixWebViewSize(boolean forceReloadIfMismatch) {
		try {
			// WebView occupa tutta l'activity
			WebView wv = getBridge() != null ? getBridge().getWebView() : null;
			if (wv == null) return;
			// Reapplies viewport settings on each pass, as this runs on every size change.
			configureWebViewViewport();
			ViewGroup.LayoutParams lp = wv.getLayoutParams();
			if (lp != null) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				wv.setLayoutParams(lp);
			}
			// Layer type is re-chosen on each pass, so leaving a narrow or multi-window state
			// restores hardware rendering.
			wv.setLayerType(needsSoftwareLayer() ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
			wv.requestLayout();
			wv.invalidate();
			final WebView wvRef = wv;
			// After 350 ms the JS resets html/body width and height, clears body zoom and
			// transform, and fires resize events.
			wv.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						wvRef.requestLayout();
						wvRef.invalidate();
						String js = "(function(){try{document.documentElement.style.width='100%';document.documentElement.style.height='100%';"
							+ "document.body&&(document.body.style.width='100%');"
							+ "if(document.body){document.body.style.zoom='';document.body.style.transform='';}"
							+ "window.dispatchEvent(new Event('resize'));"
							+ "if(window.visualViewport){window.dispatchEvent(new Event('resize'));}}catch(e){}})()";
						wvRef.evaluateJavascript(js, null);
						if (forceReloadIfMismatch) {
							// View width is captured now, so the comparison uses the width at the
							// moment the page is asked.
							final int realW = wvRef.getWidth();
							// Ricarica se la larghezza vista dalla pagina diverge troppo da quella reale
							wvRef.evaluateJavascript(
								"Math.round((window.innerWidth||0)*(window.devicePixelRatio||1))",
								new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String val) {
										try {
											// evaluateJavascript delivers "null" when the
											// expression yields nothing; those values are skipped.
											if (val == null || val.isEmpty() || "null".equals(val)) return;
											int webCssW = Integer.parseInt(val.trim().replace("\"", ""));
											// Threshold is the larger of 16px and 5%: realW 1080 →
											// 54px, so a page width of 980 (diff 100) reloads.
											if (realW > 0 && Math.abs(webCssW - realW) > Math.max(16, realW * 0.05)) {
												wvRef.reload();
											}
										} catch (Exception ignored) {}
									}
								});
						}
					} catch (Exception ignored) {}
				}
			}, 350);
		} catch (Exception ignored) {}
	}
}
