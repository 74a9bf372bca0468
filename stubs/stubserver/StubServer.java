/*
 * Stub server: a small stand-in for the PDC REST server, the block-storage nodes and the
 * statistics server, for the tests and the example. It is not those servers: it serves HTTPS on
 * 127.0.0.1 with a self-signed key that the JDK's keytool makes when missing, keeps all state in
 * memory and accepts one access token, TOKEN.
 *
 * Run alone: mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.args=PORT
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    /** The only access token the PDC part accepts. */
    public static final String TOKEN = "stub-token";
    static final String KEYSTORE_PASSWORD = "changeit";

    private static final String PDC_PREFIX = "/mic/open/pdc/apps/";
    private static final String STATS_UPLOAD = "/mistats/v1/upload";
    private static final String STATS_LIST = "/mistats/v1/uploads";

    private static StubServer sShared;

    private final HttpsServer mServer;
    private final Map<String, PdcSpace> mSpaces = new HashMap<String, PdcSpace>();
    private final AssetStore mAssets;
    private final List<JSONObject> mStatUploads = new ArrayList<JSONObject>();

    private StubServer(int port) throws Exception {
        // Without it small answers wait on delayed acknowledgements, about 40 ms a request.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mAssets = new AssetStore("https://" + getHost());
    }

    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    /** One server for the whole JVM, on a free port, started on first use. */
    public static synchronized StubServer shared() throws Exception {
        if (sShared == null) {
            sShared = start(0);
        }
        return sShared;
    }

    /** "localhost:PORT", the value for the host settings. */
    public String getHost() {
        return "localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** How many block uploads the nodes have taken. */
    public synchronized int getBlockPostCount() {
        return mAssets.getBlockPostCount();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server on https://" + server.getHost() + ", token " + TOKEN
                + ", key in " + keystoreFile());
    }

    static File keystoreFile() {
        return new File(System.getProperty("stub.keystore", "target/stub-keystore.p12"));
    }

    /** TLS from the keystore, made with keytool when missing. */
    public static SSLContext sslContext() throws Exception {
        File file = keystoreFile();
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext",
                    "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
                    file.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (path.startsWith(PDC_PREFIX)) {
                    reply = handlePdc(method, path.substring(PDC_PREFIX.length()).split("/"), query, body);
                } else if (path.startsWith(AssetStore.NODE_PATH)) {
                    reply = mAssets.handleNode(method, path, query, body);
                } else if (path.equals(STATS_UPLOAD) && method.equals("POST")) {
                    mStatUploads.add(new JSONObject(new String(body, "UTF-8")));
                    reply = Reply.json(200, new JSONObject().put("status", "ok"));
                } else if (path.equals(STATS_LIST) && method.equals("GET")) {
                    reply = Reply.json(200, new JSONObject().put("uploads", new JSONArray(mStatUploads)));
                } else {
                    reply = Reply.json(404, new JSONObject().put("status", "not found"));
                }
            }
        } catch (JSONException e) {
            reply = Reply.pdcError(400, 11000, "bad json: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** parts: APP, "spaces", SPACE, "records", then what the call names. */
    private Reply handlePdc(String method, String[] parts, Map<String, String> query, byte[] body)
            throws JSONException, IOException {
        if (!TOKEN.equals(query.get("token"))) {
            return Reply.pdcError(401, 96008, "token refused");
        }
        if (parts.length < 4 || !parts[1].equals("spaces") || !parts[3].equals("records")) {
            return Reply.pdcError(400, 11000, "unknown call");
        }
        String spaceKey = decode(parts[0]) + "/" + decode(parts[2]);
        PdcSpace space = mSpaces.get(spaceKey);
        if (space == null) {
            space = new PdcSpace();
            mSpaces.put(spaceKey, space);
        }
        JSONObject json = body.length == 0 ? null : new JSONObject(new String(body, "UTF-8"));
        String call = method + " " + (parts.length > 4 ? parts[4] : "")
                + (parts.length > 5 ? "/" + parts[5] : "");
        if (call.equals("GET ")) {
            return space.download(query.get("syncToken"), limit(query));
        } else if (call.equals("POST ")) {
            return space.create(json.getJSONObject("record"));
        } else if (call.equals("GET index")) {
            return space.index(query.get("indexName"), new JSONObject(query.get("beginKey")),
                    new JSONObject(query.get("endKey")), Boolean.parseBoolean(query.get("isReverse")),
                    limit(query));
        } else if (call.equals("POST assets/upload")) {
            return mAssets.requestUpload(json.getJSONObject("storage"));
        } else if (call.equals("POST assets/commit")) {
            return mAssets.commit(json.getJSONObject("storage"));
        } else if (call.startsWith("GET assets/")) {
            return mAssets.requestDownload(decode(parts[5]));
        } else if (parts.length == 6 && call.equals("GET " + parts[4] + "/children")) {
            return space.children(decode(parts[4]), query.get("type"), query.get("cursor"), limit(query));
        } else if (parts.length == 5 && method.equals("GET")) {
            return space.fetch(decode(parts[4]));
        } else if (parts.length == 5 && method.equals("PUT")) {
            return space.update(decode(parts[4]), json.getLong("eTag"), json.getJSONObject("record"));
        } else if (parts.length == 5 && method.equals("DELETE")) {
            return space.delete(decode(parts[4]), Long.parseLong(query.get("eTag")));
        }
        return Reply.pdcError(400, 11000, "unknown call " + call);
    }

    private static int limit(Map<String, String> query) {
        return query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 200;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** One answer: status, content type and body. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            try {
                return new Reply(status, "application/json", json.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The PDC envelope: {"result","description","code","retriable","data"}. */
        static Reply pdcOk(JSONObject data) throws JSONException {
            return json(200, new JSONObject().put("result", "ok").put("description", "")
                    .put("code", 0).put("retriable", false).put("data", data));
        }

        static Reply pdcError(int status, int code, String description) {
            try {
                return json(status, new JSONObject().put("result", "error")
                        .put("description", description).put("code", code).put("retriable", false));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
