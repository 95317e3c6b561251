/*
 * Server stand-in. It stands in for the app's own backend, the server behind
 * MBConst.MBLURB_WEBSERVICE_URL (https://api.reader-app.example/, also api.shelfreader.example),
 * which can't be had here. It answers every call of com.dradato.sociallayer.SocialLayer, the book
 * zips, signed audio files and covers, over HTTPS on 127.0.0.1:443, from state kept in memory that
 * starts from stubs/catalog.xml and the book folders of stubs/books/.
 *
 * The app reaches it through JVM settings only: -Djdk.net.hosts.file=stubs/hosts (its host names to
 * 127.0.0.1) and -Djavax.net.ssl.trustStore=target/stubs-keystore.jks
 * -Djavax.net.ssl.trustStorePassword=changeit (the key store the build makes with keytool, alias
 * "stubs", which also holds the server's key). Paths are relative to the project folder.
 */
package stubs.server;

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
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Starts the stand-in; tests and the app's start command both call {@link #start()}. */
public final class StubServer {

    public static final int PORT = 443;
    static final String STUBS_DIR = "stubs";
    static final String KEY_STORE = "target/stubs-keystore.jks";
    static final String KEY_STORE_PASSWORD = "changeit";

    private static HttpsServer server;
    private static ExecutorService executor;

    private StubServer() {
    }

    /**
     * Starts the stand-in in a JVM of its own (as a server runs on a machine of its own; inside
     * Robolectric's sandbox its TLS can't start), unless 127.0.0.1:443 answers already, and waits
     * until it answers. The process ends with the JVM that started it, before that JVM exits.
     */
    public static synchronized void start() {
        if (answers()) {
            return;
        }
        try {
            File java = new File(System.getProperty("java.home"), "bin/java");
            // Its page of titles holds stubs.pageSize titles (20 when unset).
            final Process process = new ProcessBuilder(java.getPath(), "-Dstubs.pageSize=" + Integer.getInteger("stubs.pageSize", 20),
                    "-cp", "target/test-classes", StubServer.class.getName())
                    .redirectErrorStream(true).redirectOutput(new File("target/stubs-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }));
            for (int i = 0; i < 200 && process.isAlive() && !answers(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("The server stand-in can't start: " + e, e);
        }
        if (!answers()) {
            throw new IllegalStateException("The server stand-in did not start: see target/stubs-server.log");
        }
    }

    /** Records on the running stand-in that the account bought the title; only tests call this. */
    public static void recordPurchase(String email, String titleId) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("https://api.reader-app.example/tests/purchase").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("UserName=" + java.net.URLEncoder.encode(email, "UTF-8") + "&TitleId=" + titleId)
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException("tests/purchase: HTTP " + connection.getResponseCode());
        }
    }

    private static boolean answers() {
        try (java.net.Socket socket = new java.net.Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Serves in this JVM until it ends. When port 443 is taken it leaves that one serving. */
    static synchronized void serve() {
        if (server != null) {
            return;
        }
        try {
            final Backend backend = new Backend(Catalog.load(new File(STUBS_DIR)));
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}),
                        PORT), 64);
            } catch (BindException e) {
                System.out.println("stubs.server: 127.0.0.1:" + PORT + " is in use, taken as the running stand-in");
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange, backend);
                }
            });
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stubs-server");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(executor);
            https.start();
            server = https;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("The server stand-in can't start: " + e, e);
        }
    }

    /** Runs the stand-in on its own, until the process is ended. */
    public static void main(String[] args) {
        serve();
        System.out.println("stubs.server: serving https://api.reader-app.example/ on 127.0.0.1:" + PORT);
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File file = new File(KEY_STORE);
        if (!file.isFile()) {
            throw new IOException(KEY_STORE + " is missing; the build makes it with keytool (alias stubs)");
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(HttpExchange exchange, Backend backend) {
        try {
            Reply reply;
            try {
                reply = backend.handle(Request.read(exchange));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.error(500, "The server failed: " + e);
            }
            reply.send(exchange);
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close();
        }
    }

    /** One request: method, path without its leading "/", parameters of the query and the body. */
    static final class Request {
        String method;
        String path;
        String host;
        String range;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        /** A parameter's value, "" when absent. */
        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        boolean isPost() {
            return "POST".equals(method);
        }

        /** The server's base URL as the client addressed it. */
        String baseUrl() {
            return "https://" + host + "/";
        }

        static Request read(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = decode(exchange.getRequestURI().getRawPath().replaceFirst("^/+", ""));
            String host = exchange.getRequestHeaders().getFirst("Host");
            request.host = host == null || host.isEmpty() ? "api.reader-app.example" : host;
            request.range = exchange.getRequestHeaders().getFirst("Range");
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), request.params);
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), request);
            }
            return request;
        }

        private static void parseForm(String form, Map<String, String> params) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(decodeForm(name), decodeForm(value));
            }
        }

        private static void parseMultipart(byte[] body, String boundary, Request request) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length;
                if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;
                }
                partStart += 2;
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = headers.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    request.files.put(name, content);
                    request.fileNames.put(name, headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
                } else {
                    request.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static String decode(String path) {
            try {
                return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String decodeForm(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One reply: status, content type, body and further headers. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply xml(int status, Xml xml) {
            return new Reply(status, "application/xml; charset=utf-8", xml.bytes());
        }

        /** A status reply with StatusCode failed, Status Fail and the message. */
        static Reply error(int status, String message) {
            return xml(status, new Xml().open("Response").status(false, message).close("Response"));
        }

        /**
         * A file, or the part of it that a "Range: bytes=start-[end]" header asks for (206 with
         * Content-Range; 416 when the start lies past the end).
         */
        static Reply file(byte[] data, String contentType, String range) {
            Reply reply;
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                long first = Long.parseLong(bounds[0]);
                long last = bounds[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(bounds[1]), data.length - 1);
                if (first >= data.length || first > last) {
                    reply = new Reply(416, contentType, new byte[0]);
                    reply.headers.put("Content-Range", "bytes */" + data.length);
                } else {
                    reply = new Reply(206, contentType, Arrays.copyOfRange(data, (int) first, (int) last + 1));
                    reply.headers.put("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
                }
            } else {
                reply = new Reply(200, contentType, data);
            }
            reply.headers.put("Accept-Ranges", "bytes");
            return reply;
        }

        void send(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (body.length == 0 || "HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
