/*
 * Runs a JDK HttpServer on a free localhost port and answers every path with whatever the given
 * function returns, so a test chooses the status, ETag and body. Each request's If-None-Match
 * header is appended to validators first, as the string "null" when absent, so a test can see what
 * its client sent. uri builds addresses on the bound port, and close stops the server without
 * delay.
 */
package dbs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A plain HTTP host in the test, for replies the stand-in server never gives (old readings, a chosen ETag). */
final class LocalHost implements AutoCloseable {
    record Answer(int status, String etag, String body) {}
    private final HttpServer server;
    final List<String> validators = new ArrayList<>();

    LocalHost(Function<HttpExchange, Answer> answers) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // try-with-resources closes every exchange, even when the answer function throws.
            try (exchange) {
                validators.add(String.valueOf(exchange.getRequestHeaders().getFirst("If-None-Match")));
                var answer = answers.apply(exchange);
                if (answer.etag() != null) exchange.getResponseHeaders().set("ETag", answer.etag());
                byte[] body = answer.body() == null ? new byte[0] : answer.body().getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, so a null or empty body sends
                // none.
                exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
                if (body.length > 0) exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    URI uri(String path) {
        return URI.create("http://localhost:" + server.getAddress().getPort() + path);
    }

    @Override public void close() {
        server.stop(0);
    }
}
