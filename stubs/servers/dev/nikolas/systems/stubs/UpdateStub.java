/*
 * Stand-in for the app update server (http://<server_host>:8120/app/ in the app): a small HTTP server on 127.0.0.1
 * that serves the files of a folder under /app/ (latest.json and the APKs it names), streamed chunked; a file not in
 * the folder answers 404. publish(versionCode, apk) puts app-<versionCode>.apk in the folder and points latest.json
 * at it ({versionCode, url}, url relative to the manifest). A link that drops mid-download is played by dropAfter:
 * an APK is cut after that many bytes and the connection closed.
 */
package dev.nikolas.systems.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateStub implements AutoCloseable {

    private final HttpServer server;
    public final File folder;
    /** Every request path, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When 0 or more, an APK is cut after this many bytes. */
    public volatile long dropAfter = -1;

    public UpdateStub(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", this::serve);
        server.start();
    }

    /** The manifest's URL, the value of the app's "update_url" preference. */
    public String manifestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/latest.json";
    }

    /** Publishes an APK as the newest release. */
    public void publish(long versionCode, byte[] apk) throws IOException {
        String name = "app-" + versionCode + ".apk";
        if (apk != null) Files.write(new File(folder, name).toPath(), apk);
        String json = "{\"versionCode\":" + versionCode + ",\"url\":\"" + name + "\"}";
        Files.write(new File(folder, "latest.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        File f = new File(folder, path.substring("/app/".length()));
        if (!f.isFile() || !f.getParentFile().equals(folder)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        long cut = f.getName().endsWith(".apk") ? dropAfter : -1;
        ex.getResponseHeaders().add("Content-Type", f.getName().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        if (cut >= 0 && cut < body.length) {
            os.write(body, 0, (int) cut);
            os.flush();
            throw new IOException("link dropped"); // the server closes the connection mid-file
        }
        os.write(body);
        os.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
