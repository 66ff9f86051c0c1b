/*
 * Writes a small snapshot of the current session (display name, creation time, guest flag) to its
 * own JSON file, replacing it on each call. No password is written, and any failure is silently
 * ignored.
 */
package com.jaltavex.launcher.auth;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LauncherSessionStore {
    private LauncherSessionStore() {}

    public static void write(Context context, UserSession session) {
        try {
            File dir = new File(context.getFilesDir(), "jaltavex");
            dir.mkdirs();
            File f = new File(dir, "launcher_session.json");
            JSONObject o = new JSONObject();
            // Guests are always stored under the name Guest, whatever the session's username
            // holds.
            o.put("username", session.isGuest() ? "Guest" : session.getDisplayName());
            o.put("createdAt", session.getCreatedAt() != null ? session.getCreatedAt() : "");
            o.put("guest", session.isGuest());
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }
}
