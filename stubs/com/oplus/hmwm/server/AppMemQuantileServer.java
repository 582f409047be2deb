// Stand-in for the maker's high-memory-watermark server (<hmwm_server_url>/mem/appMemQuantile): it keeps
// the memory samples it is given per app and answers each query with the quantile of those samples.
package com.oplus.hmwm.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An https server on this machine (localhost, a free port). Its key pair is made by the JDK's
 * keytool into a PKCS12 store, which a client must trust (getKeyStore, getKeyStorePassword).
 * Request: {"type":n,"apps":[{"pkg":..,"version":..},..]}. Answer: {"code":0,"msg":"ok","data":
 * [{"pkg":..,"version":..,"mem":"<quantile MB>"},..]} for the apps it holds samples of.
 */
public class AppMemQuantileServer {
    public static final String PATH = "/mem/appMemQuantile";
    private static final String STORE_PASSWORD = "hmwm-stand-in";

    private final double quantile;
    private final Map<String, List<Integer>> samples = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpsServer server;
    private File keyStore;

    /** quantile in (0, 1], e.g. 0.9 serves the 90th percentile of each app's samples. */
    public AppMemQuantileServer(double quantile) {
        this.quantile = quantile;
    }

    public synchronized void addSample(String pkg, int memMb) {
        samples.computeIfAbsent(pkg, k -> new ArrayList<>()).add(memMb);
    }

    /** The bodies of the queries received so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Nearest-rank quantile: the smallest sample with at least q of the samples at or below it. */
    public static int quantileOf(List<Integer> values, double q) {
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int rank = (int) Math.ceil(q * sorted.size());
        return sorted.get(Math.max(rank, 1) - 1);
    }

    /** Starts the server and returns its base URL (https://localhost:port). */
    public String start() throws Exception {
        keyStore = makeKeyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (keyStore != null) {
            keyStore.delete();
            keyStore.getParentFile().delete();
        }
    }

    public File getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return STORE_PASSWORD;
    }

    private static File makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("hmwm").toFile();
        File store = new File(dir, "hmwm.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "hmwm", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !store.isFile()) {
            throw new IOException("keytool failed: " + new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            answer = "";
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            code = 200;
            answer = answer(body).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(String body) {
        requests.add(body);
        JsonObject result = new JsonObject();
        JsonArray data = new JsonArray();
        try {
            JsonArray apps = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("apps");
            for (JsonElement e : apps) {
                JsonObject app = e.getAsJsonObject();
                String pkg = app.has("pkg") ? app.get("pkg").getAsString() : null;
                List<Integer> held = pkg != null ? samples.get(pkg) : null;
                if (held == null || held.isEmpty()) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("pkg", pkg);
                if (app.has("version")) {
                    item.add("version", app.get("version"));
                }
                item.addProperty("mem", String.valueOf(quantileOf(held, quantile)));
                data.add(item);
            }
            result.addProperty("code", 0);
            result.addProperty("msg", "ok");
            result.add("data", data);
        } catch (RuntimeException e) {
            result.addProperty("code", 1);
            result.addProperty("msg", "bad request: " + e.getMessage());
        }
        return result;
    }
}
