/*
 * Robolectric tests of the background update path against a local stub server. Starting the app
 * schedules one prefetch and one auto-update worker thread, the prefetch downloads into
 * files/update only an APK newer than the installed one, and the install step opens an installer
 * session. The @Before points update_url at the stub, so every request stays local. Helpers find
 * the single session and its status PendingIntent, then play the system's part by sending status
 * extras and returning what the update receiver logged.
 */
package dev.nikolas.systems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import dev.nikolas.systems.stubs.UpdateStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Background update: plugin load schedules the workers; their scheduled pass downloads and installs. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    private UpdateStub stub;
    private Context app;

    @Before
    public void server() throws Exception {
        app = AppHost.app();
        stub = new UpdateStub(RuntimeEnvironment.getTempDirectory().create("update-server").toFile());
        // A synchronous commit, so the URL is stored before AppHost.start, which writes update_url
        // only when it is missing.
        app.getSharedPreferences("skylex", Context.MODE_PRIVATE).edit().putString("update_url", stub.manifestUrl()).commit();
    }

    @After
    public void stop() {
        stub.close();
    }

    static byte[] apk(int n) {
        byte[] b = new byte[n];
        // A repeatable byte pattern, so a download can be compared byte for byte with apk(n). For
        // example, byte 1 is 38.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + 7);
        return b;
    }

    static File updateFile(String name) {
        // updateFile("") gives the update folder itself.
        return new File(AppHost.app().getFilesDir(), "update/" + name);
    }

    static long threads(String name) {
        // Counts only threads with this name whose class loader matches the app classes. Threads
        // from other Robolectric sandboxes in the same JVM are therefore not counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals(name) && t.getContextClassLoader() == EdithPrefetchWorker.class.getClassLoader())
                .count();
    }

    /** The installer's session the app opened, and the status PendingIntent it handed over. */
    static PendingIntent statusIntent() {
        List<PackageInstaller.SessionInfo> s = AppHost.app().getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, s.size());
        assertEquals(AppHost.app().getPackageName(), s.get(0).getAppPackageName());
        // FLAG_NO_CREATE returns an existing PendingIntent or null. A non-null result proves the
        // app registered a broadcast to this receiver keyed by the session id.
        PendingIntent pi = PendingIntent.getBroadcast(AppHost.app(), s.get(0).getSessionId(),
                new Intent(AppHost.app(), EdithAutoUpdateReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(pi);
        assertEquals(EdithAutoUpdateReceiver.class.getName(), shadowOf(pi).getSavedIntent().getComponent().getClassName());
        return pi;
    }

    /** The system's part: the installer fills in its status and sends the PendingIntent; returns what the receiver logged. */
    static String deliver(PendingIntent pi, Integer status, String message) throws Exception {
        AppHost.idle();   // Robolectric's session already sent the PendingIntent bare at commit: not the system's status
        ShadowLog.clear();
        Intent fill = new Intent();
        // A null status sends an intent with no extras, which exercises the receiver's raw
        // fallback.
        if (status != null) fill.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        pi.send(AppHost.app(), 0, fill);
        AppHost.idle();
        // The receiver's log lines are joined with newlines. The result is empty when nothing was
        // logged.
        return ShadowLog.getLogsForTag("EdithUpdateRx").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void loadSchedulesOnceAndANewerApkIsDownloadedAndInstalled() throws Exception {
        // Two starts plus an explicit schedule still leave one thread of each name, so scheduling
        // does not duplicate workers.
        AppHost.start();
        AppHost.start();
        EdithPrefetchWorker.schedule(app);
        assertEquals(1, threads("edith-prefetch"));
        assertEquals(1, threads("edith-autoupdate"));

        stub.publish(2, apk(100_000));
        EdithPrefetchWorker.prefetch(app);
        // Exactly the manifest and then the APK are requested, in that order.
        assertEquals(Arrays.asList("/app/latest.json", "/app/app-2.apk"), stub.requests);
        assertArrayEquals(apk(100_000), Files.readAllBytes(updateFile("2.apk").toPath()));

        EdithAutoUpdateWorker.installIfNewer(app);
        assertTrue(deliver(statusIntent(), PackageInstaller.STATUS_SUCCESS, null).contains("completata"));
    }

    @Test
    public void onlyANewerVersionIsFetchedOrInstalledAndABrokenDownloadLeavesNothing() throws Exception {
        AppHost.start();
        File dir = updateFile("");
        for (long vc : new long[] { 1, 0 }) {      // the installed versionCode is 1
            stub.publish(vc, apk(5000));
            EdithPrefetchWorker.prefetch(app);
            assertFalse(stub.requests.contains("/app/app-" + vc + ".apk"));
        }
        stub.publish(3, apk(100_000));
        // The 100000-byte download is broken partway, after the APK has been requested.
        stub.dropAfter = 40_000;
        try { EdithPrefetchWorker.prefetch(app); } catch (Exception expected) {}
        assertTrue(stub.requests.contains("/app/app-3.apk"));
        // Neither a partial nor a finished file may remain after the broken download.
        assertEquals(0, dir.exists() ? dir.list().length : 0);
        stub.publish(4, null);                     // the manifest names an APK the server lacks
        try { EdithPrefetchWorker.prefetch(app); } catch (Exception expected) {}
        assertEquals(0, dir.exists() ? dir.list().length : 0);

        dir.mkdirs();
        // Versions not newer than the installed one, newer ones, a .part file and a non-numeric
        // name.
        for (String n : new String[] { "0.apk", "1.apk", "5.apk", "7.apk", "9.apk.part", "x.apk" }) {
            Files.write(new File(dir, n).toPath(), apk(3000));
        }
        ShadowLog.clear();
        EdithAutoUpdateWorker.installIfNewer(app);
        // Installing deletes 0.apk and 1.apk, which are not newer than the installed 1. The newer
        // APKs, the .part file and x.apk stay.
        assertEquals(Arrays.asList("5.apk", "7.apk", "9.apk.part", "x.apk"), Arrays.stream(dir.list()).sorted().collect(Collectors.toList()));
        // The log line ends with the chosen file, so 7.apk, the highest version, is the one
        // installed.
        assertTrue(ShadowLog.getLogsForTag("EdithAutoUpdate").stream().anyMatch(l -> l.msg.endsWith(" 7.apk")));
        statusIntent();
    }

    @Test
    public void receiverLogsSuccessBlockedAbortedOrTheRawStatus() throws Exception {
        AppHost.start();
        updateFile("").mkdirs();
        Files.write(updateFile("2.apk").toPath(), apk(3000));
        EdithAutoUpdateWorker.installIfNewer(app);
        PendingIntent pi = statusIntent();
        // Each status must map to its own receiver log line. With no extras at all the receiver
        // logs status=1 and msg=null.
        assertEquals("Installazione APK completata — riavvio app consigliato", deliver(pi, PackageInstaller.STATUS_SUCCESS, null));
        assertEquals("Installazione bloccata (permessi): policy", deliver(pi, PackageInstaller.STATUS_FAILURE_BLOCKED, "policy"));
        assertEquals("Installazione abortita: user", deliver(pi, PackageInstaller.STATUS_FAILURE_ABORTED, "user"));
        assertEquals("Installazione status=-1 msg=confirm", deliver(pi, PackageInstaller.STATUS_PENDING_USER_ACTION, "confirm"));
        assertEquals("Installazione status=1 msg=null", deliver(pi, null, null));
    }

    @Test
    public void pendingUserActionOpensTheInstallersConfirmation() throws Exception {
        AppHost.start();
        updateFile("").mkdirs();
        Files.write(updateFile("2.apk").toPath(), apk(3000));
        EdithAutoUpdateWorker.installIfNewer(app);
        PendingIntent pi = statusIntent();
        // Drains the bare broadcast sent at commit, as deliver does, before sending the real
        // status.
        AppHost.idle();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action carrying EXTRA_INTENT must make the receiver start that confirmation
        // activity.
        pi.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        AppHost.idle();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(AppHost.app()).getNextStartedActivity().getAction());
    }
}
