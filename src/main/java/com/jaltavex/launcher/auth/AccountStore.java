/*
 * Persists the last account's name, creation time, auto-login flag and password in one JSON file
 * under the app's private files directory. save rewrites the whole file each time, and every
 * getter re-reads and re-parses it, so nothing is cached between calls. A missing, unreadable or
 * malformed file reads as defaults: false or empty strings.
 */
package com.jaltavex.launcher.auth;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;

/** Lokális fióknév, meghash és password tárolása. */
public final class AccountStore {
    private final File file;

    public AccountStore(Context context) {
        // The directory is created up front so save can open the file directly.
        File dir = new File(context.getFilesDir(), "JaltaVexLauncher");
        dir.mkdirs();
        this.file = new File(dir, "account.json");
    }

    public void save(String username, String password, String createdAt, boolean autoLogin) {
        try {
            JSONObject o = new JSONObject();
            o.put("username", username == null ? "" : username);
            o.put("createdAt", createdAt == null ? "" : createdAt);
            o.put("autoLogin", autoLogin);
            // steamLinked is always written as false.
            o.put("steamLinked", false);

            // With a null or empty password both password keys are omitted, so getStoredPassword
            // later returns an empty string; UserSession.logout passes an empty password to clear
            // it this way.
            if (password != null && !password.isEmpty()) {
                // Base64 of the UTF-8 bytes, matching the decoding in getStoredPassword; the hash
                // stored beside it is not read anywhere in this class.
                String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
                o.put("password", encodedPassword);
                o.put("passwordHash", sha256Hex(password));
            }

            // Opening the stream truncates the existing file before the new content is written.
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isAutoLoginEnabled() {
        JSONObject o = readRoot();
        return o != null && o.optBoolean("autoLogin", false);
    }

    public String getStoredUsername() {
        JSONObject o = readRoot();
        return o != null ? o.optString("username", "") : "";
    }

    public String getStoredCreatedAt() {
        JSONObject o = readRoot();
        return o != null ? o.optString("createdAt", "") : "";
    }

    public String getStoredPassword() {
        JSONObject o = readRoot();
        if (o == null || !o.has("password")) {
            return "";
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which is mapped to an empty
            // password below.
            byte[] decoded = Base64.getDecoder().decode(o.getString("password"));
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    private JSONObject readRoot() {
        // No file yet, as on first launch, gives null, and each getter falls back to its default.
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream is = new FileInputStream(file)) {
            String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64
                // characters; for example byte -1 becomes ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
