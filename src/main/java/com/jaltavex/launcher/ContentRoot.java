/*
 * Sets the app's storage layout under the files directory: a content root holding worlds and saves
 * folders, plus a separate updates root. It records the installed content version in preferences
 * and in a marker file. It opens content by preferring a file on disk over the bundled asset. It
 * also manages launcher.json, whose show_remaining_battery flag controls the battery text.
 * showRemainingBattery reads that file directly on each call, while reloadLauncherFlags stores the
 * parsed flag in preferences.
 */
package com.jaltavex.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

public final class ContentRoot {

    public static final String BASE_VERSION = "0.0.2";

    private static final String PREFS = "jaltavex";
    private static final String KEY_VERSION = "content_version";
    private static final String KEY_REMAINING = "show_remaining_battery";
    private static final String LAUNCHER_JSON = "launcher.json";

    private ContentRoot() {
    }

    public static File contentRoot(Context context) {
        // Each call recreates the root and both subfolders when they are missing and ignores
        // whether mkdirs succeeded, so every path accessor here also makes the tree.
        File root = new File(context.getFilesDir(), "jaltavex/content");
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        new File(root, "worlds").mkdirs();
        //noinspection ResultOfMethodCallIgnored
        new File(root, "saves").mkdirs();
        return root;
    }

    public static File worldsDir(Context context) {
        return new File(contentRoot(context), "worlds");
    }

    public static File savesDir(Context context) {
        return new File(contentRoot(context), "saves");
    }

    public static File launcherJson(Context context) {
        return new File(contentRoot(context), LAUNCHER_JSON);
    }

    public static String installedVersion(Context context) {
        String version = prefs(context).getString(KEY_VERSION, BASE_VERSION);
        // A missing or blank stored version falls back to the base version; any other value is
        // trimmed.
        return version == null || version.isBlank() ? BASE_VERSION : version.trim();
    }

    public static void setInstalledVersion(Context context, String version) {
        prefs(context).edit().putString(KEY_VERSION, version).apply();
        File marker = new File(contentRoot(context), "content_version.txt");
        // The marker file is overwritten, and a failed write is dropped silently, so preferences
        // can hold a version that the marker lacks.
        try (FileWriter writer = new FileWriter(marker, false)) {
            writer.write(version);
        } catch (IOException ignored) {
        }
    }

    /** Same as contentRoot(). */
    public static File activeDir(Context context) {
        return contentRoot(context);
    }

    public static File versionDir(Context context, String version) {
        return contentRoot(context);
    }

    public static File updatesRoot(Context context) {
        // Unlike contentRoot, nothing is created here.
        return new File(context.getFilesDir(), "jaltavex/updates");
    }

    public static InputStream open(Context context, AssetManager assets, String relativePath) throws IOException {
        // Backslashes become slashes, so "a\\b.json" looks for "a/b.json". A file at that path
        // under the content root wins over the packaged asset.
        String rel = relativePath.replace('\\', '/');
        File overlay = new File(activeDir(context), rel);
        if (overlay.isFile()) {
            return new FileInputStream(overlay);
        }
        return assets.open(rel);
    }

    public static boolean isPreservedUserData(String relativePath) {
        // One leading "./" and every leading slash are removed, and the test ignores case.
        // "./Worlds/x" is preserved, but "worldsx" is not.
        String rel = relativePath.replace('\\', '/').replaceFirst("^\\./", "");
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        String lower = rel.toLowerCase(Locale.ROOT);
        return lower.equals("worlds") || lower.startsWith("worlds/")
                || lower.equals("saves") || lower.startsWith("saves/");
    }

    public static boolean showRemainingBattery(Context context) {
        Boolean fromDisk = readRemainingFlag(context);
        if (fromDisk != null) {
            return fromDisk;
        }
        // Missing file, missing key or unreadable JSON all count as on.
        return true;
    }

    /** Writes a base launcher.json with Rem ON, or reloads the existing one. */
    public static String ensureBaseLauncherJson(Context context) {
        File json = launcherJson(context);
        if (json.isFile()) {
            return reloadLauncherFlags(context);
        }
        try (FileWriter writer = new FileWriter(json, false)) {
            writer.write("{\n  \"show_remaining_battery\": true\n}\n");
            // The preference is set only after the write succeeds, because a failed write jumps to
            // the catch block.
            prefs(context).edit().putBoolean(KEY_REMAINING, true).apply();
        } catch (IOException e) {
            return "failed to write base launcher.json: " + e.getMessage();
        }
        return "wrote base launcher.json show_remaining_battery=true (Rem ON)";
    }

    /** Re-read launcher.json from internal storage and update cached flags (Rem ON/OFF). */
    public static String reloadLauncherFlags(Context context) {
        File json = launcherJson(context);
        if (!json.isFile()) {
            // Without the file, the cached flag is removed rather than set to a default.
            prefs(context).edit().remove(KEY_REMAINING).apply();
            return "launcher.json missing";
        }
        try {
            byte[] bytes = Files.readAllBytes(json.toPath());
            String raw = new String(bytes, StandardCharsets.UTF_8).trim();
            JSONObject obj = new JSONObject(raw);
            // A file that lacks the key is treated as on.
            boolean showRem = obj.optBoolean("show_remaining_battery", true);
            prefs(context).edit().putBoolean(KEY_REMAINING, showRem).apply();
            return "launcher.json overwritten/loaded from " + json.getAbsolutePath()
                    + " | show_remaining_battery=" + showRem
                    + " → Rem " + (showRem ? "ON" : "OFF")
                    + " | raw=" + raw.replace('\n', ' ');
        } catch (Exception e) {
            // Any read or parse error returns the message and leaves the cached preference as it
            // was.
            return "launcher.json parse failed: " + e.getMessage();
        }
    }

    private static Boolean readRemainingFlag(Context context) {
        File json = launcherJson(context);
        if (!json.isFile()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(json.toPath());
            String raw = new String(bytes, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(raw);
            if (!obj.has(KEY_REMAINING)) {
                return null;
            }
            // getBoolean throws for values it cannot turn into a boolean, and the catch below then
            // returns null.
            return obj.getBoolean(KEY_REMAINING);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context means every caller reaches the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
