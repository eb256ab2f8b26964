package dev.nikolas.systems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The test host: starts MainActivity as the launcher does and talks to its plugins the way the page's JavaScript does,
 * through the bridge's "androidBridge" handler, reading answers and events back from window.Capacitor.fromNative(...).
 * Its host part does what the system would: runs started services and gives activity results.
 */
public final class AppHost {

    /** Records every script the app evaluates in its WebView (Robolectric keeps only the last one). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The device's WebView provider is absent under Robolectric; the host gives a service-worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final Object handler;
    private final Method postMessage;
    private final AtomicInteger ids = new AtomicInteger(1000);

    private AppHost(ActivityController<MainActivity> c) throws Exception {
        controller = c;
        activity = c.get();
        webView = activity.getBridge().getWebView();
        handler = ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("androidBridge");
        postMessage = handler.getClass().getMethod("postMessage", String.class);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A debug build, as the installed debug APK has it. */
    public static void debugBuild(boolean debug) {
        ApplicationInfo ai = app().getApplicationInfo();
        ai.flags = debug ? (ai.flags | ApplicationInfo.FLAG_DEBUGGABLE) : (ai.flags & ~ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Starts the app from its launcher activity. */
    public static AppHost start() throws Exception {
        RecordingWebView.scripts.clear();
        // Plugin load schedules the update workers, whose passes run later in this JVM with this context: unless a
        // test set it, their server is a closed 127.0.0.1 port, never the default address the code names.
        android.content.SharedPreferences sk = app().getSharedPreferences("skylex", 0);
        if (!sk.contains("update_url")) sk.edit().putString("update_url", "http://127.0.0.1:9/app/latest.json").commit();
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        AppHost h = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        idle();
        return h;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one message as the page's JavaScript does; returns its callbackId. */
    public String send(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(ids.incrementAndGet());
        JSONObject msg = new JSONObject()
                .put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options != null ? options : new JSONObject());
        postMessage.invoke(handler, msg.toString());
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success:false, error:{message}}. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return await(send(plugin, method, options), 10_000);
    }

    public JSONObject call(String plugin, String method) throws Exception {
        return call(plugin, method, null);
    }

    /** The answer's data; fails the test with the rejection's message when the call was rejected. */
    public JSONObject ok(String plugin, String method, JSONObject options) throws Exception {
        JSONObject r = call(plugin, method, options);
        if (!r.optBoolean("success")) throw new AssertionError(method + " rejected: " + r);
        return r.optJSONObject("data") != null ? r.optJSONObject("data") : new JSONObject();
    }

    /** The rejection message of a call that is expected to fail. */
    public String rejected(String plugin, String method, JSONObject options) throws Exception {
        JSONObject r = call(plugin, method, options);
        if (r.optBoolean("success")) throw new AssertionError(method + " resolved: " + r);
        return r.getJSONObject("error").optString("message");
    }

    public JSONObject await(String callbackId, long timeoutMs) {
        long wallEnd = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < wallEnd) {
            idle();
            List<JSONObject> r = messages(callbackId);
            if (!r.isEmpty()) return r.get(0);
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        throw new AssertionError("no answer for callback " + callbackId + " in " + timeoutMs + " ms");
    }

    /** Registers a listener as Capacitor's JavaScript does; returns its callbackId. */
    public String listen(String plugin, String event) throws Exception {
        String id = send(plugin, "addListener", new JSONObject().put("eventName", event));
        idle();
        return id;
    }

    /** The data of every message received so far for a callbackId (answers and events). */
    public List<JSONObject> events(String callbackId) {
        idle();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages(callbackId)) out.add(m.optJSONObject("data") != null ? m.optJSONObject("data") : new JSONObject());
        return out;
    }

    /** Waits until at least n messages arrived for a callbackId. */
    public List<JSONObject> awaitEvents(String callbackId, int n, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        List<JSONObject> e = events(callbackId);
        while (e.size() < n && System.currentTimeMillis() < end) {
            try { Thread.sleep(10); } catch (InterruptedException ex) { break; }
            e = events(callbackId);
        }
        return e;
    }

    private static List<JSONObject> messages(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        String head = "window.Capacitor.fromNative(";
        for (String s : RecordingWebView.scripts) {
            if (!s.startsWith(head)) continue;
            try {
                JSONObject o = new JSONObject(s.substring(head.length(), s.length() - 1));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Every script the app evaluated in the page. */
    public static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    /** The system's part: the next service the app started, or null. */
    public static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    /** The system's part: runs a started service (create + onStartCommand) and returns it. */
    public static <T extends android.app.Service> T runService(Class<T> cls, Intent intent) {
        T s = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        idle();
        return s;
    }

    /** Takes started services until one of the class is found, and runs it. */
    public static <T extends android.app.Service> T runStarted(Class<T> cls) {
        Intent i;
        while ((i = nextService()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return runService(cls, i);
        }
        throw new AssertionError("the app started no " + cls.getSimpleName());
    }

    /** The system's part: the next activity the app started, or null. */
    public Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The system's part: gives the result of the activity the app started for a result. */
    public void giveResult(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }
}
