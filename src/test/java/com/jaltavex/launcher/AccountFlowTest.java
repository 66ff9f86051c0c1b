/*
 * Drives register, sign-in, sign-out, delete and auto-login through LauncherActivity's Switch User
 * dialog and auth overlay against an in-process HTTP account server on a free port. Each test
 * resets the app's singletons, points AccountApi at the server through a system property and
 * starts a fresh activity. Requests run on worker threads whose replies are posted to the main
 * looper, so results are awaited by spinning it; overlay fields are reached by reflection.
 */
package com.jaltavex.launcher;

import static com.jaltavex.launcher.LauncherActivityTest.log;
import static com.jaltavex.launcher.LauncherActivityTest.root;
import static com.jaltavex.launcher.LauncherActivityTest.start;
import static com.jaltavex.launcher.Screen.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltavex.launcher.auth.AccountApi;
import com.jaltavex.launcher.auth.UserSession;
import com.jaltavex.launcher.ui.AuthOverlayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.AccountServer;

/**
 * Register, sign-in, sign-out, delete and auto-login from LauncherActivity's dialogs and overlay
 * against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    private AccountServer server;
    private LauncherActivity activity;

    @Before
    public void startServer() throws Exception {
        // Clears the session singleton and language first, or a previous test's signed-in user
        // would carry into this start.
        resetAppState();
        server = AccountServer.start(0);
        // Set before start() so the new activity sends its requests to this server.
        System.setProperty(AccountApi.BASE_URL_PROPERTY, server.baseUrl());
        activity = start();
    }

    @After
    public void stopServer() {
        System.clearProperty(AccountApi.BASE_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void registerSignsInAndTakenNameShowsServerMessage() {
        submit("Register", "alice", "secret1", "alice@example.org", "Create account");
        await(() -> shows(root(activity), "Welcome, alice"));
        assertEquals(View.GONE, overlay().getVisibility());
        assertTrue(log(activity).endsWith("Signed in as alice"));

        chooseInSwitchUser("Sign out");
        // The server keeps accounts for its lifetime, so the same name now comes back as
        // username_taken, shown as its message, while the launcher stays on Guest.
        submit("Register", "alice", "other12", "a@b.c", "Create account");
        await(() -> status().equals("Username is already taken."));
        assertTrue(shows(root(activity), "Welcome, Guest"));
    }

    @Test
    public void signInChecksFieldsAndCredentials() throws Exception {
        register("bob", "secret1");
        chooseInSwitchUser("Sign out");
        // An empty password is refused after only 200 ms of looper time, without awaiting any
        // server reply.
        submit("Login", "bob", "", null, "Sign in");
        idle(200);
        assertEquals("Username and password required.", status());

        submit("Login", "bob", "wrong12", null, "Sign in");
        await(() -> status().equals("Invalid credentials."));
        // Cancelled while the request is pending: its late success signs nobody in.
        submit("Login", "bob", "secret1", null, "Sign in");
        click(overlay(), "Cancel");
        // Joining every account worker lets the cancelled request finish; idle(0) then runs its
        // posted result, which must leave the launcher on Guest.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("JaltaVexAccount-")) t.join();
        idle(0);
        assertTrue(shows(root(activity), "Welcome, Guest"));
        submit("Login", "bob", "secret1", null, "Sign in");
        await(() -> shows(root(activity), "Welcome, bob"));
        assertTrue(UserSession.get(activity).isLoggedIn());
    }

    @Test
    public void signOutReturnsToGuest() throws Exception {
        register("carol", "secret1");
        chooseInSwitchUser("Sign out");
        assertTrue(shows(root(activity), "Welcome, Guest"));
        assertTrue(log(activity).endsWith("Guest mode — V Classic (Android)."));
        String account = new String(Files.readAllBytes(new File(activity.getFilesDir(), "JaltaVexLauncher/account.json").toPath()),
                StandardCharsets.UTF_8);
        // Sign-out keeps the account file, but with an empty username.
        assertTrue(account, account.contains("\"username\": \"\""));
    }

    @Test
    public void deleteConfirmsTwiceThenAsksPasswordOnlyWhenNoneIsKnown() throws Exception {
        register("dave", "secret1");
        // No password prompt here: the password from registration is still known to the session.
        delete("dave", null);
        await(() -> log(activity).endsWith("Account deleted."));
        assertTrue(shows(root(activity), "Welcome, Guest"));
        submit("Login", "dave", "secret1", null, "Sign in");
        // The server dropped the account, so the same credentials now fail.
        await(() -> status().equals("Invalid credentials."));

        // Signed in from disk with no password saved: the password is asked for.
        click(overlay(), "Cancel");
        register("erin", "secret1");
        // An account file with a name and autoLogin but no password makes the next start show the
        // user signed in, asserted right after start() with no await, yet deleting must then ask
        // for the password.
        Files.write(new File(activity.getFilesDir(), "JaltaVexLauncher/account.json").toPath(),
                "{\"username\":\"erin\",\"autoLogin\":true}".getBytes(StandardCharsets.UTF_8));
        resetAppState();
        activity = start();
        assertTrue(shows(root(activity), "Welcome, erin"));
        delete("erin", "wrong12");
        await(() -> log(activity).endsWith("Could not delete account: Invalid credentials."));
        delete("erin", "secret1");
        await(() -> log(activity).endsWith("Account deleted."));
    }

    @Test
    public void autoLoginOnLaterStartSucceedsOrFallsBackToGuest() throws Exception {
        register("fay", "secret1");
        // The slider turns auto-login on, saved to the account file the next start reads.
        LauncherActivityTest.tap((View) field(activity, "slider"));
        resetAppState();
        activity = start();
        await(() -> log(activity).endsWith("Auto-login successful: fay"));
        assertTrue(shows(root(activity), "Welcome, fay"));

        // Offline: this start falls back to guest and the saved account stays for the next one.
        server.stop();
        resetAppState();
        activity = start();
        await(() -> log(activity).endsWith("Auto-login failed: Could not connect to server."));
        assertTrue(UserSession.get(activity).isGuest());

        // A new server has no accounts, so auto-login reaches it but fails on credentials; its new
        // port means the property must be set again.
        server = AccountServer.start(0);
        System.setProperty(AccountApi.BASE_URL_PROPERTY, server.baseUrl());
        resetAppState();
        activity = start();
        await(() -> log(activity).endsWith("Auto-login failed: Invalid credentials."));
        assertTrue(shows(root(activity), "Welcome, Guest"));
        assertTrue(UserSession.get(activity).isGuest());
    }

    /** Switch User, Delete account, both confirmations, and the password prompt when one is given. */
    private void delete(String name, String promptPassword) {
        chooseInSwitchUser("Delete account");
        confirm("Really delete account \"" + name + "\"? The server username.db will be removed.");
        confirm("Last warning: delete \"" + name + "\" permanently? This cannot be undone.");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText password = (EditText) first(dialog, v -> v instanceof EditText);
        // A password field must appear exactly when a password is passed; with null the helper
        // stops after the two confirmations.
        assertEquals(promptPassword != null, password != null);
        if (password == null) return;
        password.setText(promptPassword);
        // The password dialog's confirm button is also labelled Delete account.
        confirm("Enter the account password to delete \"" + name + "\":");
    }

    private void register(String name, String password) {
        submit("Register", name, password, name + "@example.org", "Create account");
        await(() -> shows(root(activity), "Welcome, " + name));
    }

    private void submit(String choice, String user, String password, String email, String button) {
        // Opens the overlay through Switch User only when it is hidden, so a retry after a failure
        // reuses the open form.
        if (!overlay().isShown()) chooseInSwitchUser(choice);
        ((EditText) field(overlay(), "userField")).setText(user);
        ((EditText) field(overlay(), "passField")).setText(password);
        if (email != null) ((EditText) field(overlay(), "emailField")).setText(email);
        TextView submit = (TextView) field(overlay(), "submit");
        // The button label proves the overlay is in the intended mode before submitting.
        assertEquals(button, submit.getText().toString());
        submit.performClick();
    }

    private void chooseInSwitchUser(String choice) {
        click(root(activity), "Switch User");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
    }

    private void confirm(String message) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Fails with the expected text if the dialog shows another message, then confirms with its
        // Delete account button.
        assertNotNull(message, find(dialog, message));
        click(dialog, "Delete account");
    }

    private AuthOverlayView overlay() {
        return (AuthOverlayView) field(activity, "overlay");
    }

    private String status() {
        return ((TextView) field(overlay(), "status")).getText().toString();
    }
}
