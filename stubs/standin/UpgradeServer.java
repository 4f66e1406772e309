/*
 * Nothing is served until start or startSecure runs, and stop shuts every server either one
 * started. startSecure also points this JVM's javax.net.ssl trust-store properties at the key
 * store it generates. The query sets needUpdate to 1 only for an APK whose version
 * UtilTool.compareVersion ranks above the posted versionName. It then gives a plain-http download
 * address built from the request's Host header.
 */
package standin;

import com.nornetia.shelter.UtilTool;
import com.ralbelio.gameplus.upgrade.CommonUtility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the upgrade server and the report server (not rebuilt here), on this machine. From
 * its folder it serves the version-control JSON and the APK files (GET with range requests, and
 * HEAD); it answers the V1 query (POST /update/query, over TLS only) from the newest APK it holds
 * under apk/&lt;gameid&gt;/&lt;channel&gt;/, whose file names end in _&lt;version&gt;.apk; it keeps every
 * other POST as a report.
 */
public class UpgradeServer {
    private final File root;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /** Each report posted, as {code, info}. */
    public final List<String[]> reports = Collections.synchronizedList(new ArrayList<String[]>());

    public UpgradeServer(File root) {
        this.root = root;
    }

    /** Listens on each port of this machine. */
    public void start(int... ports) throws IOException {
        for (int port : ports) {
            serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        }
    }

    /**
     * Also listens with TLS on port, under a new certificate for host made by the JDK's keytool;
     * this JVM is set to trust that certificate, as a device trusts the real server's.
     */
    public void startSecure(int port, String host) throws IOException, GeneralSecurityException, InterruptedException {
        char[] password = "standin".toCharArray();
        File store = new File(Files.createTempDirectory("upgrade-tls").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(server);
    }

    private void serve(HttpServer server) {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            serveFile(exchange, new File(root, path));
            return;
        }
        Map<String, String> fields = Exchanges.fields(exchange);
        if (path.equals("/update/query") && !(exchange instanceof HttpsExchange)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (path.equals("/update/query")) {
            try {
                Exchanges.send(exchange, 200, "application/json", query(exchange, fields).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            reports.add(new String[]{fields.get("code"), fields.get("info")});
            Exchanges.send(exchange, 200, "application/json", "{\"code\":0}");
        }
    }

    private JSONObject query(HttpExchange exchange, Map<String, String> fields) throws IOException, JSONException {
        String current = fields.get("versionName");
        String apkDir = "apk/" + fields.get("gameid") + "/" + fields.get("channel");
        File newest = null;
        String newestVersion = current;
        File[] apks = new File(root, apkDir).listFiles();
        for (File apk : apks == null ? new File[0] : apks) {
            String name = apk.getName();
            if (name.endsWith(".apk") && name.contains("_")) {
                String version = name.substring(name.lastIndexOf('_') + 1, name.length() - 4);
                if (UtilTool.compareVersion(version, newestVersion) > 0) {
                    newest = apk;
                    newestVersion = version;
                }
            }
        }
        JSONObject data = new JSONObject().put("latestVersion", newestVersion).put("isForce", 1);
        if (newest == null) {
            data.put("needUpdate", 0).put("downloadUrl", "").put("md5", "").put("size", 0);
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            data.put("needUpdate", 1).put("downloadUrl", "http://" + host + "/" + apkDir + "/" + newest.getName())
                    .put("md5", CommonUtility.fileMD5(newest.getPath())).put("size", newest.length());
        }
        return new JSONObject().put("rcode", 0).put("rdesc", "ok").put("data", data);
    }

    /** GET (whole, or from "Range: bytes=N-") and HEAD of a file of the folder. */
    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || exchange.getRequestURI().getPath().contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        long length = file.length() - start;
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        int status = start > 0 ? 206 : 200;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        try {
            in.skip(start);
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
