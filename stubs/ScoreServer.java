import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server (a game's server is not rebuilt here): a small in-memory
 * HTTP server, JDK only, that answers ScoreClient on this machine.
 * Start: java -cp target/classes ScoreServer PORT
 *
 * gid=G&name=N&score=S&rows=R keeps N's best score in game G and answers "true|message", then
 * "highest|N's best", then R rows "name|score", best first ("-|0" where there are fewer players).
 * gid=G&email=E&password=P records an invitation: "true|message", or "false|message" when E has
 * no '@' or was invited before in game G.
 */
public final class ScoreServer {
    private final Map<String, Map<String, Integer>> bestScores = new HashMap<>();
    private final Map<String, Set<String>> invited = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", scores::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("score server on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(Map<String, String> query) {
        String gid = query.getOrDefault("gid", "");
        String email = query.get("email");
        if (email != null) {
            if (email.indexOf('@') < 0) {
                return "false|Not an e-mail address\n";
            }
            if (!invited.computeIfAbsent(gid, g -> new HashSet<>()).add(email.toLowerCase())) {
                return "false|Already invited\n";
            }
            return "true|Invitation sent\n";
        }
        String name = query.getOrDefault("name", "");
        int score = Integer.parseInt(query.getOrDefault("score", "0"));
        int rows = Integer.parseInt(query.getOrDefault("rows", "0"));
        Map<String, Integer> scores = bestScores.computeIfAbsent(gid, g -> new HashMap<>());
        scores.merge(name, score, Math::max);
        List<Map.Entry<String, Integer>> ranking = new ArrayList<>(scores.entrySet());
        ranking.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder out = new StringBuilder("true|Scores updated\n");
        out.append(ranking.get(0).getValue()).append('|').append(scores.get(name)).append('\n');
        for (int i = 0; i < rows; i++) {
            out.append(i < ranking.size() ? ranking.get(i).getKey() + "|" + ranking.get(i).getValue() : "-|0").append('\n');
        }
        return out.toString();
    }
}
