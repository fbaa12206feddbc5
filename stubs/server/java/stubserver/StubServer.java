/*
 * Stand-in for the app's web service (php/auth.php, php/upload.php, php/getimage.php, api/browse,
 * api/vote, api/details, api/edit), which can't be had here: a small working replacement that the
 * app reaches through its own URLs once a hosts file (-Djdk.net.hosts.file) points their host
 * names at this machine. JDK only: HTTPS on 127.0.0.1:443 and plain HTTP on 127.0.0.1:80, both
 * serving the same handlers; the state (accounts, sessions, panoramas, votes, favourites, follows,
 * reports, feeds) lives in memory, starting from a seed file.
 *
 * A minimal HTTP/1.1 server on JDK sockets (one request per connection) rather than
 * com.sun.net.httpserver: that one sends header names as "Set-cookie", and the JDK's
 * HttpURLConnection (the app's client under Robolectric) looks headers up case-sensitively, so the
 * app's getHeaderFields().get("Set-Cookie") would find no cookie.
 *
 * Start alone:  java -cp <out> stubserver.StubServer <keystore.p12> <password> <seed.txt>
 * or with system properties -Dstubserver.keystore=... -Dstubserver.password=... -Dstubserver.seed=...
 * (arguments win over properties). In a test JVM stubserver.ServerListener starts it from the same
 * properties. start(...) binds once per JVM; later calls do nothing.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {
    static final String COOKIE = "dmdsess";
    private static final String STARTED = "stubserver.started";
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : System.getProperty("stubserver.keystore"),
                args.length > 1 ? args[1] : System.getProperty("stubserver.password"),
                args.length > 2 ? args[2] : System.getProperty("stubserver.seed"));
        System.out.println("stubserver: listening on :443 (https) and :80 (http)");
        Thread.currentThread().join();
    }

    /** Binds both ports once per JVM (also across class loaders, through a system property). */
    public static synchronized void start(String keystore, String password, String seed) throws Exception {
        if (started || System.getProperty(STARTED) != null) return;
        if (keystore == null || password == null || seed == null)
            throw new IllegalArgumentException("stubserver: keystore, password and seed are required");
        // TLS is set up here, on the JDK's own provider, before anything else installs one. Its
        // handshakes still look key-exchange algorithms up among all installed providers, and the
        // Conscrypt provider Robolectric installs later fails the JDK's x25519 call: keep to NIST curves.
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        Service service = new Service();
        service.load(seed);
        InetAddress lo = InetAddress.getLoopbackAddress();
        ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        for (ServerSocket ss : new ServerSocket[] {ssl.getServerSocketFactory().createServerSocket(443, 50, lo), new ServerSocket(80, 50, lo)}) {
            pool.execute(() -> {
                while (true) {
                    try {
                        Socket s = ss.accept();
                        pool.execute(() -> serve(service, s));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        started = true;
        System.setProperty(STARTED, "true");
        // One handshake now, so the server's TLS classes are initialised before any test runs.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(ks);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(lo, 443)) {
            socket.startHandshake();
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private static void serve(Service service, Socket socket) {
        try (socket) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] line = readLine(in).split(" ");
            if (line.length < 3) return;
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.computeIfAbsent(h.substring(0, i).trim(), k -> new ArrayList<>()).add(h.substring(i + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(first(headers, "Expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body;
            if ("chunked".equalsIgnoreCase(first(headers, "Transfer-Encoding"))) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                    bos.write(in.readNBytes(n));
                while (!readLine(in).isEmpty()) { }
                body = bos.toByteArray();
            } else {
                String len = first(headers, "Content-Length");
                body = in.readNBytes(len == null ? 0 : Integer.parseInt(len));
            }
            Req r = new Req(line[0], line[1], headers, body);
            try {
                service.handle(r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r.json(500, Json.obj("error", "SERVER_ERROR"));
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : r.status == 404 ? " Not Found" : " Error") + "\r\n");
            head.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\nConnection: close\r\n");
            if (r.setCookie != null) head.append("Set-Cookie: ").append(r.setCookie).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(r.method)) out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a client that went away or spoke no HTTP: nothing to answer
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static String first(Map<String, List<String>> headers, String name) {
        List<String> v = headers.get(name);
        return v == null ? null : v.get(0);
    }

    /** One request: path segments, query and body fields, uploaded files, session token. */
    static final class Req {
        final String method, host;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> p = new HashMap<>();
        final Map<String, List<byte[]>> files = new HashMap<>();
        String token, setCookie, type;
        int status = 200;
        byte[] body;

        Req(String method, String target, Map<String, List<String>> headers, byte[] in) {
            this.method = method;
            String h = first(headers, "Host");
            host = h == null ? "localhost" : h.replaceFirst(":\\d+$", "");
            int q = target.indexOf('?');
            for (String s : (q < 0 ? target : target.substring(0, q)).split("/"))
                if (!s.isEmpty()) seg.add(dec(s));
            form(q < 0 ? null : target.substring(q + 1));
            String ct = first(headers, "Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data") && ct.contains("boundary="))
                multipart(in, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
            else if (in.length > 0)
                form(new String(in, StandardCharsets.ISO_8859_1));
            List<String> cookies = headers.get("Cookie");
            if (cookies != null)
                for (String c : cookies)
                    for (String part : c.split(";")) {
                        part = part.trim();
                        if (part.startsWith(COOKIE + "=")) token = part.substring(COOKIE.length() + 1);
                    }
        }

        String get(String k) { return p.get(k); }
        String seg(int i) { return i < seg.size() ? seg.get(i) : null; }

        private void form(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
        }

        private void multipart(byte[] in, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(in, delim, 0);
            while (at >= 0) {
                int start = at + delim.length;
                if (start + 1 < in.length && in[start] == '-' && in[start + 1] == '-') break;
                int headEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(in, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || next < 0 || headEnd > next) break;
                String head = new String(in, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(in, headEnd + 4, next);
                String name = attr(head, "name"), file = attr(head, "filename");
                if (name != null) {
                    if (file != null) files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                    else p.put(name, new String(content, StandardCharsets.UTF_8).replaceAll("[\r\n]+$", ""));
                }
                at = next + 2;
            }
        }

        private static String attr(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        static String dec(String s) {
            try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
        }

        void json(Object o) { json(200, o); }
        void json(int code, Object o) {
            status = code;
            type = "application/json; charset=ISO-8859-1";
            body = Json.write(o).getBytes(StandardCharsets.ISO_8859_1);
        }
        void jpeg(byte[] b) { type = "image/jpeg"; body = b; }
        void notFound() { status = 404; type = "text/plain"; body = "not found\n".getBytes(StandardCharsets.ISO_8859_1); }
    }

    /** A small JSON writer; everything above 0x7e is escaped, so the text reads the same in ISO-8859-1. */
    static final class Json {
        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static String write(Object o) { StringBuilder sb = new StringBuilder(); write(sb, o); return sb.toString(); }

        private static void write(StringBuilder sb, Object o) {
            if (o == null) sb.append("null");
            else if (o instanceof Number || o instanceof Boolean) sb.append(o);
            else if (o instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (o instanceof Collection<?> c) {
                sb.append('[');
                boolean first = true;
                for (Object v : c) { if (!first) sb.append(','); first = false; write(sb, v); }
                sb.append(']');
            } else {
                sb.append('"');
                for (char ch : o.toString().toCharArray()) {
                    switch (ch) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
                            else sb.append(ch);
                    }
                }
                sb.append('"');
            }
        }
    }

    private StubServer() {
    }
}
