package gameserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.norvofen.shippingmanager3.utils.Statics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's server, which is not rebuilt here: a plain HTTP server on 127.0.0.1
 * that answers the app's login, user stats and purchase report from game-data.tsv beside this
 * file. It serves none of the game's web pages. Started by the tests and the README's start
 * command, at the port of the address that res/values/strings.xml names.
 */
public class GameServer {
    private final HttpServer server;
    private final Map<String, String[]> playersByEmail = new HashMap<>();
    private final Map<String, String[]> playersByUid = new HashMap<>();
    private final Map<String, Integer> credits = new HashMap<>();

    private GameServer(int port) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GameServer.class.getResourceAsStream("game-data.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f[0].equals("player")) {
                    // player, email, password, uid, company, share, fuel, points
                    playersByEmail.put(f[1], f);
                    playersByUid.put(f[3], f);
                } else if (f[0].equals("sku")) {
                    credits.put(f[1], Integer.parseInt(f[2]));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sm3/class/json/", this::answer);
        server.start();
    }

    /** Starts the server at the port of the given address, on this machine. */
    public static GameServer start(String url) throws IOException {
        return new GameServer(URI.create(url).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        JsonObject json = new JsonObject();
        if (path.endsWith("/login.php")) {
            String[] player = playersByEmail.get(params.get("email"));
            if (player == null) {
                json.addProperty("error", "Unknown email");
            } else if (!player[2].equals(params.get("password"))) {
                json.addProperty("error", "Wrong password");
            } else {
                json.addProperty("uid", player[3]);
            }
        } else if (path.endsWith("/user_stats.php")) {
            String[] player = player(params);
            if (player == null) {
                json.addProperty("error", "Not logged in");
            } else {
                json.addProperty("company", player[4]);
                json.addProperty("share", player[5]);
                json.addProperty("fuel", player[6]);
                json.addProperty("points", player[7]);
            }
        } else if (path.endsWith("/purchase.php")) {
            Integer credit = credits.get(params.get("sku"));
            boolean paid = player(params) != null && credit != null
                    && params.get("purchaseToken") != null && params.get("orderId") != null;
            json.addProperty("Success", paid);
            if (paid) {
                json.addProperty("plusaccount", credit);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The player whose uid is given with its token, or null. */
    private String[] player(Map<String, String> params) {
        String uid = params.get("uid");
        String[] player = playersByUid.get(uid);
        return player != null && Statics.getToken(uid).equals(params.get("token")) ? player : null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
