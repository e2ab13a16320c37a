package com.misarel.testutil;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * Plays the servers in tests: a local HTTP server that the code reaches through the proxy setting
 * (http.proxyHost/http.proxyPort), so a request for any host lands here. Answers are set by path,
 * or by scheme, host and path (such as "https://host/path") for one address alone.
 */
public class LocalServer implements AutoCloseable {

    /** One request as it arrived. */
    public static class Request {
        public String method;
        public String uri;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String path() {
            int q = uri.indexOf('?');
            String p = q < 0 ? uri : uri.substring(0, q);
            return p.startsWith("http") ? p.substring(p.indexOf('/', p.indexOf("//") + 2)) : p;
        }

        public String bodyText() {
            return new String(body);
        }
    }

    /** An answer: status, body and headers. */
    public static class Answer {
        public int status;
        public byte[] body;
        public Map<String, String> headers = new ConcurrentHashMap<>();
        /** When set, the second half of the body follows the first after this pause. */
        public long pauseMillis;

        public Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        this(null);
    }

    /**
     * With a TLS context, it answers https itself: a client that trusts the context reaches it at
     * https://localhost:port/ (https has no proxy setting here).
     */
    public LocalServer(SSLContext tls) throws IOException {
        if (tls == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } else {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = secure;
        }
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                r.body = out.toByteArray();
            }
            requests.add(r);
            Answer a = answers.getOrDefault(r.uri.split("\\?")[0],
                    answers.getOrDefault(r.path(), new Answer(404, "not found".getBytes())));
            a.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            exchange.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = a.pauseMillis > 0 ? a.body.length / 2 : a.body.length;
                out.write(a.body, 0, half);
                out.flush();
                try {
                    Thread.sleep(a.pauseMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(a.body, half, a.body.length - half);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Answer answer(String path, int status, String body) {
        return answer(path, status, body.getBytes());
    }

    public Answer answer(String path, int status, byte[] body) {
        Answer a = new Answer(status, body);
        answers.put(path, a);
        return a;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
