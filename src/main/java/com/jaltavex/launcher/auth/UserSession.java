/*
 * Holds the launcher's single in-memory session, guest or account, and mirrors account changes
 * into AccountStore. On first get() the state is restored from disk without contacting the server;
 * tryAutoLoginAsync then checks the stored credentials with AccountApi and either confirms the
 * account, erases it, or drops to guest for the current run. Login, logout and auto-login changes
 * all rewrite the stored file through store.save.
 */
package com.jaltavex.launcher.auth;

import android.content.Context;

import java.util.function.Consumer;

/** Lokális launcher session — vendég vagy fiók mód. */
public final class UserSession {
    private static UserSession instance;

    private final AccountStore store;
    private SessionMode mode = SessionMode.GUEST;
    private String username = "Guest";
    private String createdAt = "";
    /**
     * Password of the current account session, kept so later API calls can reuse it; empty for
     * guests.
     */
    private String lastPassword = "";
    private boolean autoLogin;
    /**
     * volatile because it is cleared on the AccountApi worker thread and read on the calling
     * thread.
     */
    private volatile boolean refreshInProgress;

    private UserSession(Context context) {
        this.store = new AccountStore(context);
        this.autoLogin = store.isAutoLoginEnabled();
        initFromDisk();
    }

    public static synchronized UserSession get(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to the calling
            // component.
            instance = new UserSession(context.getApplicationContext());
        }
        return instance;
    }

    public String getDisplayName() {
        return username == null || username.isEmpty() ? "Guest" : username;
    }

    public String getCreatedAt() {
        return createdAt != null ? createdAt : "";
    }

    public boolean isGuest() {
        return mode == SessionMode.GUEST;
    }

    public boolean isLoggedIn() {
        return mode == SessionMode.ACCOUNT;
    }

    public boolean isAutoLoginEnabled() {
        return autoLogin;
    }

    public String getSessionPassword() {
        return lastPassword != null ? lastPassword : "";
    }

    /** Password API-hoz — session vagy mentett jelszó. */
    public String resolvePasswordForApi() {
        // loginAsGuest clears lastPassword, so after an offline fallback to guest the password
        // saved on disk is used instead.
        if (lastPassword != null && !lastPassword.isEmpty()) {
            return lastPassword;
        }
        String stored = store.getStoredPassword();
        return stored != null ? stored : "";
    }

    /**
     * Only resets memory; the stored account and the auto-login flag on disk are left unchanged.
     */
    public void loginAsGuest() {
        this.mode = SessionMode.GUEST;
        this.username = "Guest";
        this.createdAt = "";
        this.lastPassword = "";
    }

    public void completeLogin(String accountName, String password, String createdAt) {
        this.mode = SessionMode.ACCOUNT;
        // The name is trimmed before it is kept and saved, so the file holds the trimmed form.
        this.username = accountName != null ? accountName.trim() : "";
        this.createdAt = createdAt != null ? createdAt : "";
        this.lastPassword = password != null ? password : "";
        store.save(this.username, this.lastPassword, this.createdAt, autoLogin);
    }

    public void logout() {
        loginAsGuest();
        // Keeps the auto-login preference but blanks the stored credentials, so the next start
        // restores a guest session.
        store.save("", "", "", autoLogin);
    }

    public void clearAfterAccountDeleted() {
        loginAsGuest();
        autoLogin = false;
        store.save("", "", "", false);
    }

    public void setAutoLogin(boolean enabled) {
        autoLogin = enabled;
        if (isLoggedIn()) {
            store.save(username, lastPassword, createdAt, autoLogin);
        } else {
            // When not logged in, the stored account is written back unchanged with only the flag
            // updated, so toggling the option does not erase it.
            store.save(store.getStoredUsername(), store.getStoredPassword(), store.getStoredCreatedAt(), autoLogin);
        }
    }

    public void initFromDisk() {
        autoLogin = store.isAutoLoginEnabled();
        // An account is restored only when auto-login is on and a name is stored; the password is
        // not verified here.
        if (!autoLogin) {
            loginAsGuest();
            return;
        }
        String storedName = store.getStoredUsername();
        if (storedName == null || storedName.isEmpty()) {
            loginAsGuest();
            return;
        }
        mode = SessionMode.ACCOUNT;
        username = storedName;
        createdAt = store.getStoredCreatedAt();
        lastPassword = store.getStoredPassword();
    }

    public void tryAutoLoginAsync(Consumer<AccountApi.Result> onComplete) {
        // Runs only for a restored account session, and not while another check is in progress.
        if (!autoLogin || refreshInProgress || !isLoggedIn()) {
            return;
        }
        String storedUser = store.getStoredUsername();
        String storedPass = store.getStoredPassword();
        // Both must be on disk; a session whose password was never saved cannot be re-verified.
        if (storedUser.isEmpty() || storedPass.isEmpty()) {
            return;
        }
        refreshInProgress = true;
        // The callback runs on the AccountApi worker thread, so the state changes below happen
        // there.
        AccountApi.loginAsync(storedUser, storedPass, result -> {
            refreshInProgress = false;
            if (result.success) {
                // Server-supplied name and date take precedence; missing ones fall back to the
                // stored name and the current createdAt.
                completeLogin(result.username != null ? result.username : storedUser,
                        storedPass,
                        result.createdAt != null ? result.createdAt : createdAt);
            } else if ("invalid_credentials".equals(result.errorCode) || "account_not_found".equals(result.errorCode)) {
                // Only a definite rejection by the server erases the saved account.
                logout();
            } else {
                // Offline or a passing server fault: guest for now, the saved account stays.
                loginAsGuest();
            }
            if (onComplete != null) {
                // Receives the result whichever branch was taken, still on the worker thread.
                onComplete.accept(result);
            }
        });
    }
}
