/*
 * Stand-in for the JaltaVex account server, which can't be had here; not the real server. It
 * answers AccountApi's POST <base>register, login and delete with the JSON that AccountApi parses,
 * and keeps accounts in memory only. Start it on a port with
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubs.AccountServer -Dexec.classpathScope=test -Dexec.arguments=3502
 * and point the launcher at the printed base URL through the jaltavex.account.api system property.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer {
    public static final String PATH = "/api/blockworld/account/";

    private record Account(String password, String createdAt) { }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts on the given port, or on a free one for 0. */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Account server stand-in at " + start(Integer.parseInt(args[0])).baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath().substring(PATH.length()),
                    body.optString("username"), body.optString("password")).toString();
        } catch (Exception e) {
            answer = "{\"ok\":false,\"error\":\"bad_request\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String action, String username, String password) throws Exception {
        Account account = accounts.get(username);
        switch (action) {
            case "register":
                Account created = new Account(password, Instant.now().toString());
                if (accounts.putIfAbsent(username, created) != null) return error("username_taken");
                return ok(username, created);
            case "login":
                if (account == null || !account.password.equals(password)) return error("invalid_credentials");
                return ok(username, account);
            case "delete":
                if (account == null) return error("account_not_found");
                if (!account.password.equals(password)) return error("invalid_credentials");
                accounts.remove(username);
                return ok(username, account);
            default:
                return error("unknown_action");
        }
    }

    private static JSONObject ok(String username, Account account) throws Exception {
        return new JSONObject().put("ok", true).put("username", username).put("createdAt", account.createdAt);
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ok", false).put("error", code);
    }
}
