package dev.nikolas.systems;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (start.sh): launches the app in its host and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.debugBuild(true);   // the developer's start: a debug build, with its lab pairing
        AppHost h = AppHost.start();
        StringBuilder out = new StringBuilder("\n== dev.nikolas.systems started in its host ==\n");
        out.append("page: ").append(h.activity.getBridge().getLocalUrl()).append('\n');
        for (String p : new String[] { "EdithConsulting", "CocouOverlay", "SkylexLiveVision", "SkylexCamNet" }) {
            out.append("plugin ").append(p).append(": ")
                    .append(h.activity.getBridge().getPlugin(p) != null ? "registered" : "missing").append('\n');
        }
        Intent i;
        while ((i = AppHost.nextService()) != null) out.append("service started: ").append(i.getComponent().getShortClassName()).append('\n');
        out.append("glasses url: ").append(SpiderGlassesTrust.getGlassesUrl(h.activity)).append('\n');
        System.out.println(out);
    }
}
