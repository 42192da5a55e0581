package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * STAND-IN for an OpenAI-style vision API, an outside server that can't be had here. It serves
 * POST .../chat/completions on 127.0.0.1: 401 {"error": {"message": ...}} for any key but its own,
 * else a completion whose choices[0].message.content is LaTeX computed from the image of the
 * request's data URL (see PcCompanion.latexOf), so two drawings give two answers.
 * Start: {@code java -cp target/test-classes stubs.AiApi <port> <key>} after {@code mvn test-compile}.
 */
public class AiApi {

    private final HttpServer server;

    public AiApi(int port, String key) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                PcCompanion.answer(exchange, 404, "{\"error\": {\"message\": \"not found\"}}");
            } else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                PcCompanion.answer(exchange, 401, "{\"error\": {\"message\": \"Incorrect API key provided\"}}");
            } else {
                try {
                    String url = PcCompanion.jsonString(PcCompanion.body(exchange), "url");
                    String latex = PcCompanion.latexOf(url.substring(url.indexOf(',') + 1));
                    PcCompanion.answer(exchange, 200, "{\"choices\": [{\"index\": 0, \"message\": "
                            + "{\"role\": \"assistant\", \"content\": " + PcCompanion.quote(latex) + "}}]}");
                } catch (IOException | RuntimeException e) {
                    PcCompanion.answer(exchange, 400, "{\"error\": {\"message\": "
                            + PcCompanion.quote("invalid image: " + e.getMessage()) + "}}");
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AiApi api = new AiApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("AI API stand-in on http://127.0.0.1:" + api.port() + "/v1");
    }
}
