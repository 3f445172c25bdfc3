/*
 * Stand-in for every server the app reaches, in one small HTTP server on a free loopback port:
 * - the app's API (hosts api.example and api.live.example, path /video/?service=..., see AppApi),
 * - the Qiniu file storage (multipart form upload to the upload host, a second loopback port, see
 *   UploadHost and FileStore) and the hosts that serve files, pictures and pages (file.example,
 *   img.example, www.example, download.example),
 * - the recorder SDK's licence server (auth.sdk.example/auth: always refuses) and tracking server
 *   (log.sdk.example/logger/events and /logger/clientinfo: keeps what it gets).
 * The app's URLs stay as written: requests reach this server as proxy requests through the JVM's
 * proxy settings (pointJvmAtMe), and the Qiniu SDK through the upload host property.
 * State lives in memory, starting from backend-seed.json on the class path.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

    /** The system property the app's AppContext reads for the Qiniu upload host. */
    public static final String QINIU_UPLOAD_HOST_PROPERTY = "qiniu.upload.host";

    private final Store mStore;
    private final FileStore mFiles;
    private final AppApi mApi;
    private final UploadHost mUploadHost;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private BackendServer(Store store) {
        mStore = store;
        mFiles = new FileStore(store);
        mApi = new AppApi(store, mFiles);
        mUploadHost = new UploadHost(store, mFiles);
    }

    /** Loads the seed and starts serving on 127.0.0.1 at a free port. */
    public static BackendServer start() {
        try {
            BackendServer server = new BackendServer(Store.loadSeed());
            server.listen();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void listen() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=utf-8",
                            String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
        mUploadHost.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The Qiniu upload host: http://127.0.0.1:PORT of the upload listener. */
    public String uploadHost() {
        return "http://127.0.0.1:" + mUploadHost.port();
    }

    public void stop() {
        mUploadHost.stop();
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Points this JVM's HTTP traffic at the server: the standard proxy properties (with no host
     * exempt, loopback included) for OkHttp and HttpURLConnection, and the Qiniu upload host.
     */
    public void pointJvmAtMe() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty(QINIU_UPLOAD_HOST_PROPERTY, uploadHost());
    }

    // ---- read-only views for tests ----

    /** The last SMS code sent to a phone (what the user would read on the phone), or null. */
    public String smsCode(String phone) {
        synchronized (mStore) {
            Store.SmsRecord record = mStore.mSms.get(phone);
            return record == null ? null : record.mCode;
        }
    }

    /** Every tracking event posted to /logger/events, each as its JSON text. */
    public List<String> trackEvents() {
        synchronized (mStore) {
            return new ArrayList<String>(mStore.mTrackEvents);
        }
    }

    /** Every multipart form posted to the licence server (auth.sdk.example/auth), part name -> bytes. */
    public List<Map<String, byte[]>> authForms() {
        synchronized (mStore) {
            return new ArrayList<Map<String, byte[]>>(mStore.mAuthForms);
        }
    }

    /** Every device-info body posted to /logger/clientinfo. */
    public List<String> clientInfos() {
        synchronized (mStore) {
            return new ArrayList<String>(mStore.mClientInfos);
        }
    }

    /** Stored files (uploads and portraits) by key; each is served at http://file.example/KEY. */
    public Map<String, byte[]> storedFiles() {
        synchronized (mStore) {
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            for (Store.StoredFile f : mStore.mFiles.values()) {
                files.put(f.mKey, f.mData.clone());
            }
            return files;
        }
    }

    // ---- dispatch ----

    private void dispatch(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "";
            }
            int colon = host.indexOf(':');
            if (colon >= 0) {
                host = host.substring(0, colon);
            }
        }
        String method = exchange.getRequestMethod();
        String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
        Map<String, String> query = HttpForms.parseUrlEncoded(uri.getRawQuery());
        byte[] body = HttpForms.readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");

        // Routing goes by query and path alone, never by host, so a service query reaches the API
        // and /auth reaches the licence server whatever host the request names.
        if (query.containsKey("service")) {
            handleApi(exchange, query, body, contentType);
        } else if (path.equals("/auth")) {
            handleAuth(exchange, body, contentType);
        } else if (path.equals("/logger/events") || path.equals("/logger/clientinfo")) {
            handleTrack(exchange, path, body);
        } else {
            FileStore.Answer answer = null;
            if ("GET".equals(method) || "HEAD".equals(method)) {
                synchronized (mStore) {
                    answer = mFiles.serve(host, path);
                }
            }
            if (answer == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, answer.mStatus, answer.mContentType,
                        "HEAD".equals(method) ? null : answer.mBody);
            }
        }
    }

    private void handleApi(HttpExchange exchange, Map<String, String> query, byte[] body, String contentType)
            throws IOException {
        String service = query.get("service");
        Map<String, String> params = new HashMap<String, String>();
        if (contentType == null || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            params.putAll(HttpForms.parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
        }
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("service") && !params.containsKey(e.getKey())) {
                params.put(e.getKey(), e.getValue());
            }
        }
        JsonObject data;
        synchronized (mStore) {
            data = mApi.call(service, params);
        }
        JsonObject envelope = new JsonObject();
        if (data == null) {
            envelope.addProperty("ret", 400);
            envelope.add("data", new JsonObject());
            envelope.addProperty("msg", "非法请求：接口服务" + service + "不存在");
        } else {
            envelope.addProperty("ret", 200);
            envelope.add("data", data);
            envelope.addProperty("msg", "");
        }
        sendJson(exchange, 200, envelope);
    }

    /** The licence server: no key is licensed here, so every request is refused (its form is kept). */
    private void handleAuth(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        String boundary = HttpForms.boundaryOf(contentType);
        if (boundary != null) {
            Map<String, byte[]> form = new LinkedHashMap<String, byte[]>();
            for (Map.Entry<String, HttpForms.Part> e : HttpForms.parseMultipart(body, boundary).entrySet()) {
                form.put(e.getKey(), e.getValue().mData);
            }
            synchronized (mStore) {
                mStore.mAuthForms.add(form);
            }
        }
        sendJson(exchange, 403, codeAndMessage(403, "appKey is not licensed"));
    }

    private void handleTrack(HttpExchange exchange, String path, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        synchronized (mStore) {
            if (path.equals("/logger/clientinfo")) {
                mStore.mClientInfos.add(text);
            } else {
                JsonElement parsed = null;
                try {
                    parsed = new Gson().fromJson(text, JsonElement.class);
                } catch (RuntimeException e) {
                    // not JSON: kept whole below
                }
                if (parsed != null && parsed.isJsonObject() && parsed.getAsJsonObject().has("events")
                        && parsed.getAsJsonObject().get("events").isJsonArray()) {
                    for (JsonElement event : parsed.getAsJsonObject().getAsJsonArray("events")) {
                        mStore.mTrackEvents.add(event.toString());
                    }
                } else {
                    mStore.mTrackEvents.add(text);
                }
            }
        }
        sendJson(exchange, 200, codeAndMessage(0, "ok"));
    }

    /** The SDK servers' answer: {"code":N,"message":"..."}. */
    private static JsonObject codeAndMessage(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
