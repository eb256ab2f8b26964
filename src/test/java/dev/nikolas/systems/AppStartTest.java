/*
 * Robolectric tests that launch the app through the test host and check its start-up. The plugins
 * must answer over the bridge, a debug start must store a lab pairing and start the reception
 * service, and an existing pairing must survive. The page's WebView camera and microphone requests
 * must be granted when held or settled after the permission dialog.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and WebView microphone permission, through the launcher activity and the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesBridgeWithFourPluginsStoresLabPairingAndStartsReception() throws Exception {
        // Debug is set before start because the lab pairing checked below depends on it.
        AppHost.debugBuild(true);
        AppHost h = AppHost.start();
        // Each call goes through the bridge as page JavaScript would, so a plugin that is not
        // registered is rejected and fails the test.
        assertTrue(h.ok("EdithConsulting", "getPermissionsStatus", null).getJSONObject("status").has("microphone"));
        // The default of true makes a missing field fail the assertion just as a true value would.
        assertFalse(h.ok("CocouOverlay", "isShown", null).optBoolean("shown", true));
        assertFalse(h.ok("SkylexLiveVision", "isRunning", null).optBoolean("running", true));
        assertNotNull(h.ok("SkylexCamNet", "status", null));
        // The device id the debug start stores when no pairing exists.
        assertEquals("SPIDER-GL-DEV", SpiderGlassesTrust.prefs(h.activity).getString("device_id", ""));
        assertTrue(SpiderGlassesTrust.isPaired(h.activity));
        // The first service the app started must be the reception service.
        Intent svc = AppHost.nextService();
        assertEquals(SkylexReceptionService.class.getName(), svc.getComponent().getClassName());
        // The app must have evaluated a page script that names the nav inset CSS variable.
        assertTrue(AppHost.scripts().stream().anyMatch(s -> s.contains("--skylex-nav-inset")));
    }

    @Test
    public void startKeepsAPairingAlreadySet() throws Exception {
        // The pairing URL is saved with a trailing slash. The later check expects it back without
        // one.
        SpiderGlassesTrust.savePairing(AppHost.app(), "GL-7", "", "", "http://127.0.0.1:9/");
        AppHost.start();
        assertEquals("GL-7", SpiderGlassesTrust.prefs(AppHost.app()).getString("device_id", ""));
        assertEquals("http://127.0.0.1:9", SpiderGlassesTrust.getGlassesUrl(AppHost.app()));
    }

    @Test
    public void aReleaseStartLeavesLabModeOffAndTheUsersPairing() throws Exception {
        SpiderGlassesTrust.savePairing(AppHost.app(), "GL-AP", "", "", "http://192.168.4.1");
        AppHost h = AppHost.start();
        // This test never calls debugBuild, and an existing pairing must leave lab mode off and be
        // kept unchanged.
        assertFalse(SpiderGlassesTrust.insecureLab(h.activity));
        assertEquals("GL-AP http://192.168.4.1", SpiderGlassesTrust.prefs(h.activity).getString("device_id", "") + " " + SpiderGlassesTrust.getGlassesUrl(h.activity));
    }

    @Test
    public void pageCameraAndMicrophoneRequestIsGrantedWholeWhenBothAreHeld() throws Exception {
        AppHost.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MicRequest both = new MicRequest();
        // The page asks for both video and audio capture. assertArrayEquals checks that grant
        // received exactly these resources.
        both.asked = new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE };
        shadowOf(AppHost.start().webView).getWebChromeClient().onPermissionRequest(both);
        assertArrayEquals(both.asked, both.given);
    }

    @Test
    public void pageMicrophoneRequestIsGrantedWhenHeldOrAfterTheDialog() throws Exception {
        AppHost.grant(Manifest.permission.RECORD_AUDIO);
        MicRequest held = new MicRequest();
        shadowOf(AppHost.start().webView).getWebChromeClient().onPermissionRequest(held);
        // With the permission already held, the request is granted at once, without a dialog.
        assertEquals(Boolean.TRUE, held.granted);

        // With the permission denied, each loop pass starts a new app and answers the dialog once
        // as granted and once as denied.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        for (int answer : new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }) {
            AppHost h = AppHost.start();
            MicRequest asked = new MicRequest();
            shadowOf(h.webView).getWebChromeClient().onPermissionRequest(asked);
            // Null means neither grant nor deny was called, so the request is waiting for the
            // dialog.
            assertEquals(null, asked.granted);
            // While the dialog is open the activity reports that it cannot ask again. After the
            // result it can.
            assertFalse(MainActivity.puoChiederePermessi(h.activity));
            // Delivers the dialog's answer as the system would, which must settle the waiting
            // request.
            h.activity.onRequestPermissionsResult(4311, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { answer });
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, asked.granted);
            assertTrue(MainActivity.puoChiederePermessi(h.activity));
        }
    }

    /** A page's getUserMedia request for the microphone, as the WebView hands it over. */
    static final class MicRequest extends PermissionRequest {
        /**
         * Null until grant or deny is called.
         */
        Boolean granted;
        /**
         * By default only audio capture is requested. given keeps what grant received.
         */
        String[] asked = { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, given;
        @Override public android.net.Uri getOrigin() { return android.net.Uri.parse("https://localhost"); }
        @Override public String[] getResources() { return asked; }
        @Override public void grant(String[] resources) { granted = true; given = resources; }
        @Override public void deny() { granted = false; }
    }
}
