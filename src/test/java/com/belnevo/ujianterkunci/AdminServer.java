/*
 * Starts one local HTTP server when the class is first loaded and stands in for the admin website
 * in tests. Tests choose what each request under /ujian/ returns by setting `json`, while logo.png
 * is always served from a file. The base URL, including the port the system picked, is published
 * in the system property ujian.server. `open` sets the response body, launches MainActivity, and
 * waits until its status text leaves the loading message.
 */
package com.belnevo.ujianterkunci;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;

/** Website admin untuk tes: server HTTP di 127.0.0.1 yang melayani data.php dan logo. */
class AdminServer {

    /**
     * Volatile because the server thread reads it on every request while test threads write it;
     * null makes every non-logo request answer 503 with no body.
     */
    static volatile String json = null; // null → server gagal (HTTP 503)

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back when building
            // ujian.server.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/ujian/", ex -> {
                byte[] body = new byte[0];
                int code = 200;
                if (ex.getRequestURI().getPath().endsWith("/logo.png")) {
                    // The path is relative to the working directory, and the logo is served even
                    // when `json` is null.
                    body = Files.readAllBytes(Paths.get("stubs/ujian/logo.png"));
                } else if (json != null) {
                    body = json.getBytes(UTF_8);
                } else {
                    code = 503;
                }
                // Length -1 means no body, so a 503 response, or an empty `json` string with 200,
                // sends headers only.
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            System.setProperty("ujian.server",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/ujian/");
        } catch (IOException e) {
            // Failing here fails class initialization, so every test touching AdminServer errors
            // out.
            throw new UncheckedIOException(e);
        }
    }

    /** Buka layar utama dengan data.php berisi body, tunggu sampai data dimuat. */
    static MainActivity open(String body) throws InterruptedException {
        // Set before building the activity so the very first fetch already sees this body.
        json = body;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor stops after about 10 seconds without failing, so a screen that never loads
        // surfaces later as a failed assertion.
        StartApp.waitFor(() -> !StartApp.text(main, 3).equals("Memuat data ujian..."));
        return main;
    }
}
