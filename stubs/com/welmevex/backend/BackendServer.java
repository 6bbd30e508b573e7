// Stand-in for the app maker's backend server (not available here): an HTTP server on this
// machine that answers every path of Constants (BASE_URL + "api/..."), from seed.json held in
// memory. start() runs it and points Constants.BASE_URL at it (system property welmevex.base.url).
package com.welmevex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class BackendServer {

    private static String baseUrl;
    private static Data data;
    private static List<Api> apis;

    /**
     * Starts the server once, on a free port of this machine, and sets the system property
     * welmevex.base.url to its address, which Constants reads when it is first loaded.
     *
     * @return the base address, "http://localhost:PORT/"
     */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                HttpServer server = bind();
                baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
                reset();
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        Api.Reply reply;
                        try {
                            synchronized (BackendServer.class) {
                                reply = answer(ex, data, apis);
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            reply = Api.code(100);
                        }
                        ex.getResponseHeaders().set("Content-Type", reply.type);
                        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(reply.body);
                        }
                    }
                });
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("welmevex.base.url", baseUrl);
        return baseUrl;
    }

    /** Takes the server's data back to the seed. */
    public static synchronized void reset() {
        data = Data.load();
        apis = Arrays.asList(new AccountApi(data, baseUrl), new SchoolApi(data, baseUrl),
                new SocialApi(data, baseUrl), new PayApi(data, baseUrl));
    }

    /**
     * A free local port whose number holds none of the status codes, since some screens look for
     * a code anywhere in a reply's text.
     */
    private static HttpServer bind() throws IOException {
        while (true) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String port = String.valueOf(server.getAddress().getPort());
            boolean clash = false;
            for (String code : new String[]{"100", "200", "210", "300", "401", "406", "407", "500", "501", "505"}) {
                clash |= port.contains(code);
            }
            if (!clash) {
                return server;
            }
            server.stop(0);
        }
    }

    private static Api.Reply answer(HttpExchange ex, Data data, List<Api> apis) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Api.Req q = new Api.Req(path);
        readParams(q, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(q, body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (body.length > 0) {
            readParams(q, new String(body, StandardCharsets.UTF_8));
        }
        String lower = path.toLowerCase();
        if (lower.startsWith("files/")) {
            byte[] file = data.file(path.substring(6));
            return file == null ? new Api.Reply(404, "text/plain", new byte[0]) : new Api.Reply(200, mime(path), file);
        }
        if (lower.startsWith("api/")) {
            for (Api api : apis) {
                Api.Reply r = api.handle(lower.substring(4), q);
                if (r != null) {
                    return r;
                }
            }
        } else {
            for (Api api : apis) {
                Api.Reply r = api.handle(lower, q);
                if (r != null) {
                    return r;
                }
            }
        }
        return new Api.Reply(404, "text/plain", new byte[0]);
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    private static void readParams(Api.Req q, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.params.put(k, v);
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a malformed pair is skipped
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** multipart/form-data: plain parts become parameters, parts with a file name files. */
    private static void readMultipart(Api.Req q, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                q.files.put(name, content);
                q.fileNames.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                q.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
