/*
 * Holds two fixed string tables, English and German, which the static initializer fills once when
 * the class is first used, plus one static current-language setting that every lookup reads.
 * Callers choose the language with setLang and fetch text with t. The lookup searches the current
 * table, then the English table, and finally returns the key itself. The varargs t passes the
 * found template through String.format to fill its %s placeholders. Only the private put writes to
 * the tables, and only during initialization.
 */
package com.jaltavex.launcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Simple DE/EN launcher strings; missing DE keys fall back to EN, then to the key itself.
 */
public final class LauncherI18n {
    /**
     * Only DE selects the German table in t; EN uses the English one.
     */
    public enum Lang { EN, DE }

    /**
     * English table, the last source tried before the key itself; it is filled in the static
     * initializer and only read afterwards.
     */
    private static final Map<String, String> EN = new HashMap<>();
    /**
     * German table, searched first while lang is DE; a key missing here falls through to EN.
     */
    private static final Map<String, String> DE = new HashMap<>();
    /**
     * Process-wide current language shared by every caller of t; it starts as EN, and setLang
     * turns null into EN, so getLang never returns null.
     */
    private static Lang lang = Lang.EN;

    static {
        // Runs once when the class initializes, so both tables are full before any t call can read
        // them. Values containing %s are templates meant for t(key, args). A repeated key would
        // replace the earlier value in its table.
        put(EN, "window.title", "JaltaVex Launcher 0.0.2");
        put(EN, "tab.notes", "Update Notes");
        put(EN, "tab.log", "Launcher Log");
        put(EN, "tab.update", "Update");
        put(EN, "news.title", "JaltaVex News");
        put(EN, "news.v001.title", "V Classic");
        put(EN, "news.v001.body",
            "V Classic for Windows, macOS, Linux, iOS and Android. Guest play without login.");
        put(EN, "news.android.title", "Android");
        put(EN, "news.android.body",
            "Native Java launcher (JRE 17). Account login matches desktop.");
        put(EN, "news.account.title", "Account");
        put(EN, "news.account.body",
            "Login/Register with your JaltaVex account (optional). "
                + "V Classic is always available as Guest.");
        put(EN, "sidebar.versions", "Versions");
        put(EN, "sidebar.support", "Support");
        put(EN, "sidebar.java", "Java 17 · Android");
        put(EN, "sidebar.powered", "Powered by MaxBauer");
        put(EN, "sidebar.copyright", "Copyright by MaxBecker");
        put(EN, "bottom.profile", "Profile:");
        put(EN, "bottom.play", "Play");
        put(EN, "bottom.language", "Language:");
        put(EN, "bottom.switch_user", "Switch User");
        // t(key, args) fills the %s; the plain t(key) returns this text with the %s still in it.
        put(EN, "bottom.welcome", "Welcome, %s");
        put(EN, "bottom.welcome_guest", "Welcome, Guest");
        put(EN, "bottom.status_ready", "Ready — V Classic");
        put(EN, "bottom.auto_login", "Auto-Login:");
        put(EN, "log.ready", "JaltaVex Launcher ready.");
        put(EN, "log.guest", "Guest mode — V Classic (Android).");
        put(EN, "log.start", "--- Starting V Classic as %s ---");
        put(EN, "log.logged_in", "Signed in as %s");
        put(EN, "log.auto_on", "Auto-login enabled.");
        put(EN, "log.auto_off", "Auto-login disabled.");
        put(EN, "log.auto_ok", "Auto-login successful: %s");
        put(EN, "log.auto_fail", "Auto-login failed: %s");
        put(EN, "update.title", "JaltaVex Update");
        put(EN, "update.platform", "Platform: Android");
        put(EN, "update.installed", "Installed content: %s");
        put(EN, "update.check", "Check Update");
        put(EN, "update.hint",
            "Full content update (launcher UI, game assets). "
                + "End-user worlds/saves are never overwritten.");
        put(EN, "update.no_new", "no new Version");
        put(EN, "update.no_package", "No update package found for this platform.");
        put(EN, "update.checking", "Checking for updates...");
        put(EN, "update.downloading", "Downloading update…");
        put(EN, "update.extracting", "Extracting package…");
        put(EN, "update.done", "Update ready");
        put(EN, "update.found", "New content version %s applied");
        put(EN, "update.restarting", "Restarting…");
        put(EN, "update.failed", "Update failed: %s");
        put(EN, "update.busy", "Update check already running…");

        put(EN, "auth.title", "JaltaVex Account");
        put(EN, "auth.login", "Sign in");
        put(EN, "auth.register", "Register");
        put(EN, "auth.create", "Create account");
        put(EN, "auth.cancel", "Cancel");
        put(EN, "auth.username", "Username:");
        put(EN, "auth.password", "Password:");
        put(EN, "auth.email", "Email:");
        put(EN, "auth.need_user_pass", "Username and password required.");
        put(EN, "auth.too_long", "Input too long.");
        put(EN, "auth.need_email", "Email required.");
        put(EN, "auth.connecting", "Connecting to server...");
        put(EN, "auth.welcome", "Welcome, %s!");
        put(EN, "auth.api.ok", "Signed in successfully.");
        put(EN, "auth.api.username_taken", "Username is already taken.");
        put(EN, "auth.api.invalid_credentials", "Invalid credentials.");
        put(EN, "auth.api.account_not_found", "Account not found on server.");
        put(EN, "auth.api.password_too_short", "Password is too short (min. 6 characters).");
        put(EN, "auth.api.invalid_username", "Invalid username (3-32 chars, a-z, 0-9, _).");
        put(EN, "auth.api.storage", "Server storage not configured.");
        put(EN, "auth.api.missing", "Username and password required.");
        put(EN, "auth.api.fail", "Sign-in failed.");
        put(EN, "auth.api.connection", "Could not connect to server.");
        put(EN, "auth.api.delete_failed", "Account deletion failed.");

        put(EN, "switch.title", "Switch User");
        put(EN, "switch.logged_in", "Switch user or sign out:");
        put(EN, "switch.choose", "Choose a user mode:");
        put(EN, "switch.guest", "Guest");
        put(EN, "switch.logout", "Sign out");
        put(EN, "switch.delete_account", "Delete account");
        // The quoted %s takes the account name passed to t(key, args).
        put(EN, "switch.delete_confirm", "Really delete account \"%s\"? The server username.db will be removed.");
        put(EN, "switch.delete_confirm2", "Last warning: delete \"%s\" permanently? This cannot be undone.");
        put(EN, "switch.delete_password", "Enter the account password to delete \"%s\":");
        put(EN, "switch.delete_ok", "Account deleted.");
        put(EN, "switch.delete_fail", "Could not delete account: %s");
        put(EN, "switch.login", "Login");
        put(EN, "switch.register", "Register");
        put(EN, "switch.cancel", "Cancel");

        // German entries start here. Several of them repeat the English text unchanged, for
        // example tab.notes and bottom.play. Because they are present in DE, the EN fallback is
        // never reached for them.
        put(DE, "window.title", "JaltaVex Launcher 0.0.2");
        put(DE, "tab.notes", "Update Notes");
        put(DE, "tab.log", "Launcher Log");
        put(DE, "tab.update", "Update");
        put(DE, "news.title", "JaltaVex News");
        put(DE, "news.v001.title", "V Classic");
        put(DE, "news.v001.body",
            "V Classic für Windows, macOS, Linux, iOS und Android. Gastspiel ohne Login.");
        put(DE, "news.android.title", "Android");
        put(DE, "news.android.body",
            "Nativer Java-Launcher (JRE 17). Account-Login wie Desktop.");
        put(DE, "news.account.title", "Konto");
        put(DE, "news.account.body",
            "Login/Registrieren über dein JaltaVex-Konto (optional). "
                + "V Classic ist immer als Guest verfügbar.");
        put(DE, "sidebar.versions", "Versions");
        put(DE, "sidebar.support", "Support");
        put(DE, "sidebar.java", "Java 17 · Android");
        put(DE, "sidebar.powered", "Powered by MaxBauer");
        put(DE, "sidebar.copyright", "Copyright by MaxBecker");
        put(DE, "bottom.profile", "Profile:");
        put(DE, "bottom.play", "Play");
        put(DE, "bottom.language", "Language:");
        put(DE, "bottom.switch_user", "Switch User");
        put(DE, "bottom.welcome", "Willkommen, %s");
        put(DE, "bottom.welcome_guest", "Willkommen, Guest");
        put(DE, "bottom.status_ready", "Bereit — V Classic");
        put(DE, "bottom.auto_login", "Auto-Login:");
        put(DE, "log.ready", "JaltaVex Launcher bereit.");
        put(DE, "log.guest", "Gastmodus — V Classic (Android).");
        put(DE, "log.start", "--- Starte V Classic als %s ---");
        put(DE, "log.logged_in", "Angemeldet als %s");
        put(DE, "log.auto_on", "Auto-Login aktiviert.");
        put(DE, "log.auto_off", "Auto-Login deaktiviert.");
        put(DE, "log.auto_ok", "Auto-Login erfolgreich: %s");
        put(DE, "log.auto_fail", "Auto-Login fehlgeschlagen: %s");
        put(DE, "update.title", "JaltaVex Update");
        put(DE, "update.platform", "Plattform: Android");
        put(DE, "update.installed", "Installierter Content: %s");
        put(DE, "update.check", "Check Update");
        put(DE, "update.hint",
            "Voll-Update (Launcher-UI, Game-Assets). Enduser-Worlds/Saves werden nie überschrieben.");
        put(DE, "update.no_new", "no new Version");
        put(DE, "update.no_package", "Kein Update-Paket für diese Plattform gefunden.");
        put(DE, "update.checking", "Prüfe auf Updates...");
        put(DE, "update.downloading", "Lade Update…");
        put(DE, "update.extracting", "Entpacke Paket…");
        put(DE, "update.done", "Update bereit");
        put(DE, "update.found", "Neuer Content %s angewendet");
        put(DE, "update.restarting", "Neustart…");
        put(DE, "update.failed", "Update fehlgeschlagen: %s");
        put(DE, "update.busy", "Update-Prüfung läuft bereits…");

        put(DE, "auth.title", "JaltaVex Account");
        put(DE, "auth.login", "Anmelden");
        put(DE, "auth.register", "Registrieren");
        put(DE, "auth.create", "Konto erstellen");
        put(DE, "auth.cancel", "Abbrechen");
        put(DE, "auth.username", "Benutzername:");
        put(DE, "auth.password", "Passwort:");
        put(DE, "auth.email", "E-Mail:");
        put(DE, "auth.need_user_pass", "Benutzername und Passwort erforderlich.");
        put(DE, "auth.too_long", "Eingabe zu lang.");
        put(DE, "auth.need_email", "E-Mail erforderlich.");
        put(DE, "auth.connecting", "Verbinde mit Server...");
        put(DE, "auth.welcome", "Willkommen, %s!");
        put(DE, "auth.api.ok", "Erfolgreich angemeldet.");
        put(DE, "auth.api.username_taken", "Benutzername ist bereits vergeben.");
        put(DE, "auth.api.invalid_credentials", "Ungültige Zugangsdaten.");
        put(DE, "auth.api.account_not_found", "Konto auf dem Server nicht gefunden.");
        put(DE, "auth.api.password_too_short", "Passwort zu kurz (min. 6 Zeichen).");
        put(DE, "auth.api.invalid_username", "Ungültiger Benutzername (3-32 Zeichen, a-z, 0-9, _).");
        put(DE, "auth.api.storage", "Server-Speicher nicht konfiguriert.");
        put(DE, "auth.api.missing", "Benutzername und Passwort erforderlich.");
        put(DE, "auth.api.fail", "Anmeldung fehlgeschlagen.");
        put(DE, "auth.api.connection", "Verbindung zum Server fehlgeschlagen.");
        put(DE, "auth.api.delete_failed", "Konto konnte nicht gelöscht werden.");

        put(DE, "switch.title", "Benutzer wechseln");
        put(DE, "switch.logged_in", "Benutzer wechseln oder abmelden:");
        put(DE, "switch.choose", "Benutzermodus wählen:");
        put(DE, "switch.guest", "Guest");
        put(DE, "switch.logout", "Abmelden");
        put(DE, "switch.delete_account", "Konto löschen");
        put(DE, "switch.delete_confirm", "Konto „%s“ wirklich löschen? Die username.db auf dem Server wird entfernt.");
        put(DE, "switch.delete_confirm2", "Letzte Warnung: „%s“ endgültig löschen? Das kann nicht rückgängig gemacht werden.");
        put(DE, "switch.delete_password", "Passwort für „%s“ eingeben, um das Konto zu löschen:");
        put(DE, "switch.delete_ok", "Konto gelöscht.");
        put(DE, "switch.delete_fail", "Konto konnte nicht gelöscht werden: %s");
        put(DE, "switch.login", "Login");
        put(DE, "switch.register", "Registrieren");
        put(DE, "switch.cancel", "Abbrechen");
    }

    /**
     * The class offers only static members and cannot be instantiated.
     */
    private LauncherI18n() {}

    public static Lang getLang() { return lang; }

    /**
     * Changes the language for every later t call in the process. Passing null stores EN instead
     * of null.
     */
    public static void setLang(Lang l) {
        lang = l == null ? Lang.EN : l;
    }

    /**
     * Finds text in three steps: the current language's table, then the English table, then the
     * key itself. Example: with lang DE, t("switch.title") returns the German value. An unknown
     * key such as "foo.bar" is missing from both tables and comes back as "foo.bar". So for a
     * non-null key the result is never null, and a null key comes back as null.
     */
    public static String t(String key) {
        Map<String, String> map = lang == Lang.DE ? DE : EN;
        String value = map.get(key);
        // Runs only when the current table lacks the key. When lang is EN this repeats the same
        // lookup and again finds nothing.
        if (value == null) {
            value = EN.get(key);
        }
        // A missing translation shows up as its raw key instead of as null.
        return value != null ? value : key;
    }

    /**
     * Formats the template that t(key) finds, using args. Java chooses the single-argument t when
     * a call passes only a key, so this overload handles calls that supply arguments. If the key
     * has no entry, the key text itself becomes the format string.
     */
    public static String t(String key, Object... args) {
        // Locale.US keeps number formatting the same whatever the device locale: %.1f of 1.5 gives
        // "1.5", not "1,5". String.format throws if the template has more specifiers than args;
        // extra args are ignored.
        return String.format(Locale.US, t(key), args);
    }

    /**
     * Plain map insert, called only from the static initializer; a second put with the same key
     * replaces the first value.
     */
    private static void put(Map<String, String> map, String key, String value) {
        map.put(key, value);
    }
}
