// Stand-in for the widget API: answers POST /widgets/{tenantId}/{appId}/initialize with stubs/widgets/{tenantId}/{appId}.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WidgetApiServer {
    private static final Pattern ROUTE = Pattern.compile("/widgets/([\\w-]+)/([\\w-]+)/initialize");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, Path.of("stubs/widgets"));
        System.out.println("Widget API stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        Matcher route = ROUTE.matcher(path);
        Path file = route.matches() ? folder.resolve(route.group(1)).resolve(route.group(2) + ".json") : null;
        int status = 200;
        byte[] answer;
        if ("POST".equals(exchange.getRequestMethod()) && file != null && Files.isRegularFile(file)) {
            answer = Files.readAllBytes(file);
        } else {
            status = 404;
            answer = ("{\"error\":\"No widget at " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
