/*
 * Sends login, register and delete requests as JSON POSTs on a background daemon thread and hands
 * a Result to the caller's callback. runAsync builds the body, postJsonWithFallback tries each
 * base URL in order until one answers, postJson performs one request and rejects HTML replies, and
 * parse turns the server's ok/error JSON into a Result with a localized message. Any exception on
 * that path becomes a generic connection-failure Result, so the callback gets a Result whether the
 * request worked or not, and it runs on the worker thread, not the caller's.
 */
package com.jaltavex.launcher.auth;

import com.jaltavex.launcher.LauncherI18n;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AccountApi {
    /**
     * Applied to the connect and the read phase separately, so one unresponsive base can take up
     * to 15 s per phase before the next one is tried.
     */
    private static final int TIMEOUT_MS = 15000;
    /** Sorban kipróbált végpontok: elsődleges és tartalék, mindkettő HTTPS. */
    private static final String[] API_BASES = {
            "https://203.0.113.34:3502/api/blockworld/account/",
            "https://account-api.example/api/blockworld/account/",
    };
    /** When this system property is set, its value is the only base URL tried. */
    public static final String BASE_URL_PROPERTY = "jaltavex.account.api";

    static {
        // Set once as a process-wide system property when the class is initialised, before any
        // request is made.
        System.setProperty("https.protocols", "TLSv1.2");
    }

    private AccountApi() {
    }

    /**
     * On success username and createdAt come from the server and either may be null, with
     * errorCode null; on a server-reported failure errorCode holds the raw error string; on a
     * connection failure all three are null.
     */
    public static final class Result {
        public final boolean success;
        public final String message;
        public final String username;
        public final String createdAt;
        public final String errorCode;

        public Result(boolean success, String message, String username, String createdAt, String errorCode) {
            this.success = success;
            this.message = message;
            this.username = username;
            this.createdAt = createdAt;
            this.errorCode = errorCode;
        }
    }

    public static void loginAsync(String username, String password, Consumer<Result> callback) {
        runAsync("login", username, password, null, callback);
    }

    public static void registerAsync(String username, String password, String email, Consumer<Result> callback) {
        runAsync("register", username, password, email, callback);
    }

    public static void deleteAsync(String username, String password, Consumer<Result> callback) {
        runAsync("delete", username, password, null, callback);
    }

    private static void runAsync(String path, String username, String password, String email,
             Consumer<Result> callback) {
        // The thread name carries the operation, for example JaltaVexAccount-login.
        Thread worker = new Thread(() -> {
            try {
                String body = buildBody(username, password, email);
                String json = postJsonWithFallback(path, body);
                // A malformed reply makes parse throw, which also ends in the connection-failure
                // branch below.
                callback.accept(parse(json));
            } catch (Exception e) {
                callback.accept(new Result(false, LauncherI18n.t("auth.api.connection"), null, null, null));
            }
        }, "JaltaVexAccount-" + path);
        // Daemon, so a request still in flight does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    private static String buildBody(String username, String password, String email) throws Exception {
        JSONObject o = new JSONObject();
        o.put("username", username);
        o.put("password", password);
        // A null or empty email is left out of the JSON instead of being sent as an empty string;
        // login and delete always pass null.
        if (email != null && !email.isEmpty()) {
            o.put("email", email);
        }
        return o.toString();
    }

    private static String postJsonWithFallback(String path, String body) throws Exception {
        Exception last = null;
        // When the property is set, the built-in bases are not tried at all, even if the override
        // fails.
        String override = System.getProperty(BASE_URL_PROPERTY);
        for (String base : override != null ? new String[]{override} : API_BASES) {
            try {
                return postJson(base + path, body);
            } catch (Exception e) {
                last = e;
            }
        }
        // Only the exception from the last base tried reaches the caller; earlier ones are
        // dropped.
        throw last != null ? last : new Exception("no_api_endpoint");
    }

    private static String postJson(String apiUrl, String body) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiUrl);
            // Proxy.NO_PROXY connects directly to the host, bypassing any configured proxy.
            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "JaltaVexLauncher/0.0.1");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            if (conn instanceof HttpsURLConnection) {
                conn.setRequestProperty("Connection", "close");
            }

            byte[] payload = body.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, not the string, so non-ASCII characters are
            // counted by their encoded size.
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }

            int code = conn.getResponseCode();
            // Non-2xx answers are still read from the error stream because the server reports
            // failures such as invalid_credentials as a JSON body; parse then decides from the ok
            // field.
            InputStream stream = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can return null when there is no body, which is reported as a failure
            // carrying the status code.
            if (stream == null) {
                throw new Exception("HTTP " + code);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the body is joined without separators; JSON
                    // parsing does not depend on them.
                    sb.append(line);
                }
                String text = sb.toString();
                // A 403 whose body contains 1010 gets its own exception; like the HTML check
                // below, it fails this attempt so the next base is tried.
                if (code == 403 && text.contains("1010")) {
                    throw new Exception("cloudflare_blocked");
                }
                // An HTML page is not JSON, so it is treated as a failed endpoint instead of being
                // passed to parse.
                if (text.startsWith("<") || text.contains("<!DOCTYPE")) {
                    throw new Exception("html_response");
                }
                return text;
            }
        } finally {
            if (conn != null) {
                // Disconnects after every attempt, whether it returned or threw.
                conn.disconnect();
            }
        }
    }

    private static Result parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // A missing ok field counts as failure.
        boolean ok = o.optBoolean("ok", false);
        if (ok) {
            // Absent fields stay null in the Result; callers substitute their own values.
            String username = o.has("username") ? o.getString("username") : null;
            String createdAt = o.has("createdAt") ? o.getString("createdAt") : null;
            return new Result(true, LauncherI18n.t("auth.api.ok"), username, createdAt, null);
        }
        // The raw code is kept in errorCode so callers can branch on it; an absent error becomes
        // unknown, which maps to the generic failure text.
        String err = o.optString("error", "unknown");
        return new Result(false, mapError(err), null, null, err);
    }

    private static String mapError(String err) {
        switch (err) {
            case "username_or_password_missing":
                return LauncherI18n.t("auth.api.missing");
            case "username_taken":
                return LauncherI18n.t("auth.api.username_taken");
            case "invalid_username":
                return LauncherI18n.t("auth.api.invalid_username");
            case "password_too_short":
            // code_too_short shares the short-password message.
            case "code_too_short":
                return LauncherI18n.t("auth.api.password_too_short");
            case "invalid_credentials":
                return LauncherI18n.t("auth.api.invalid_credentials");
            case "account_not_found":
                return LauncherI18n.t("auth.api.account_not_found");
            case "delete_failed":
                return LauncherI18n.t("auth.api.delete_failed");
            case "storage_not_configured":
                return LauncherI18n.t("auth.api.storage");
            // Any unlisted code, including unknown, gets the generic failure text.
            default:
                return LauncherI18n.t("auth.api.fail");
        }
    }
}
