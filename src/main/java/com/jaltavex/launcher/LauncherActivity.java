/*
 * Builds the launcher screen in code during creation: three panes stacked in one frame with only
 * the selected one visible, a bottom bar, and the account overlay added last so it draws over
 * everything. Each text created through label or button with a key is recorded in texts, so
 * applyLanguage can relabel them all when the language button switches between EN and DE. Login,
 * auto-login, guest switching and account deletion all finish in refreshUser. Results that arrive
 * on worker threads go through runOnUiThread before they touch any view. Play writes the session
 * out before it starts the game activity.
 */
package com.jaltavex.launcher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jaltavex.game.GameActivity;
import com.jaltavex.launcher.auth.AccountApi;
import com.jaltavex.launcher.auth.LauncherSessionStore;
import com.jaltavex.launcher.auth.UserSession;
import com.jaltavex.launcher.ui.AuthOverlayView;
import com.jaltavex.launcher.ui.AutoLoginSlider;
import com.jaltavex.launcher.ui.DirtBackgroundView;
import com.jaltavex.launcher.ui.PlayButton;
import com.jaltavex.launcher.ui.SwitchUserDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's start: tabs for the update notes, the launcher log and the update pane over a dirt
 * background, and a bottom bar with the user, Play, Switch User, auto-login, language and the
 * battery estimate. The account overlay sits above everything.
 */
public final class LauncherActivity extends AppCompatActivity {
    /** The battery label is resampled this often while the launcher is shown. */
    private static final long BATTERY_REFRESH_MS = 5000;

    /** Every fixed text with its LauncherI18n key, relabelled at once on a language change. */
    private final Map<TextView, String> texts = new LinkedHashMap<>();
    /**
     * Tabs and panes share indices, so tab i shows pane i; selectTab expects both arrays to have
     * the same length.
     */
    private final TextView[] tabs = new TextView[3];
    private final View[] panes = new View[3];
    /**
     * Tied to the main looper, so batteryTick runs on the UI thread and can set the label
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private UserSession session;
    /**
     * These are assigned while onCreate builds the views; log, applyLanguage and refreshUser use
     * them, so none of those can run before the build.
     */
    private TextView logView, installed, welcome, battery;
    private Button language;
    private AutoLoginSlider slider;
    private AuthOverlayView overlay;

    /**
     * Each run samples both monitors, shows the estimate and posts itself again, so the label
     * refreshes every five seconds until onPause removes the pending run.
     */
    private final Runnable batteryTick = new Runnable() {
        @Override
        public void run() {
            SystemLoadMonitor.get().sample();
            BatteryRemainingMonitor.get().sample(LauncherActivity.this);
            battery.setText(BatteryRemainingMonitor.get().remainingText(LauncherActivity.this));
            handler.postDelayed(this, BATTERY_REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        session = UserSession.get(this);

        FrameLayout root = new FrameLayout(this);
        // Added first, so the background is drawn beneath the column.
        root.addView(new DirtBackgroundView(this), match());
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, match());

        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setBackgroundColor(LauncherTheme.TAB_BAR);
        FrameLayout paneHost = new FrameLayout(this);
        // The log view is created before the panes because pane 1 wraps it, and every later log
        // call appends to it.
        logView = label(null, LauncherTheme.LOG_FG, 12);
        logView.setTypeface(LauncherTheme.MONO);
        panes[0] = scroll(notesPane());
        panes[1] = scroll(logView);
        panes[1].setBackgroundColor(LauncherTheme.LOG_BG);
        panes[2] = scroll(updatePane());
        // The keys are in pane order, so the first tab opens the notes and the last opens the
        // update pane.
        String[] tabKeys = {"tab.notes", "tab.log", "tab.update"};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i] = label(tabKeys[i], LauncherTheme.TAB_TEXT, 14);
            tabs[i].setPadding(dp(16), dp(10), dp(16), dp(10));
            tabs[i].setOnClickListener(v -> selectTab(index));
            tabBar.addView(tabs[i]);
            paneHost.addView(panes[i], match());
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the pane host gets height 0 and weight 1,
        // so it fills whatever height the two bars leave.
        column.addView(tabBar, new LinearLayout.LayoutParams(-1, -2));
        column.addView(paneHost, new LinearLayout.LayoutParams(-1, 0, 1));
        column.addView(bottomBar(), new LinearLayout.LayoutParams(-1, -2));

        // Added after the column, so it draws above the launcher; a cancel leaves the session as
        // it was.
        overlay = new AuthOverlayView(this);
        overlay.setListener(new AuthOverlayView.Listener() {
            @Override public void onSuccess(String username, String password, String createdAt) {
                session.completeLogin(username, password, createdAt);
                log(LauncherI18n.t("log.logged_in", session.getDisplayName()));
                refreshUser();
            }
            @Override public void onCancel() { }
        });
        root.addView(overlay, match());
        setContentView(root);
        // applyLanguage must come after the whole build, because it writes to installed, language
        // and the overlay and calls refreshUser, which needs welcome and slider.
        selectTab(0);
        applyLanguage();

        // ensureBaseLauncherJson returns a status line, and it goes into the log like the others.
        log(ContentRoot.ensureBaseLauncherJson(this));
        log(LauncherI18n.t("log.ready"));
        log(session.isLoggedIn() ? LauncherI18n.t("log.logged_in", session.getDisplayName()) : LauncherI18n.t("log.guest"));
        // Runs only with auto-login on and an account saved; the result arrives on a worker thread.
        session.tryAutoLoginAsync(r -> runOnUiThread(() -> {
            log(r.success ? LauncherI18n.t("log.auto_ok", session.getDisplayName()) : LauncherI18n.t("log.auto_fail", r.message));
            refreshUser();
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting without delay updates the label as soon as the launcher comes back, and later
        // runs follow every five seconds.
        handler.post(batteryTick);
    }

    @Override
    protected void onPause() {
        // Removing the callback stops the self-reposting chain while the launcher is hidden.
        handler.removeCallbacks(batteryTick);
        super.onPause();
    }

    private View notesPane() {
        LinearLayout pane = pane("news.title");
        // Each item is a key prefix, so "news.v001" gives the keys "news.v001.title" and
        // "news.v001.body".
        for (String item : new String[]{"news.v001", "news.android", "news.account"}) {
            TextView title = label(item + ".title", LauncherTheme.SIDEBAR_HEADING, 15);
            title.setTypeface(LauncherTheme.SANS_BOLD);
            title.setPadding(0, dp(10), 0, dp(2));
            pane.addView(title);
            pane.addView(label(item + ".body", LauncherTheme.BODY, 13));
        }
        return pane;
    }

    private View updatePane() {
        LinearLayout pane = pane("update.title");
        pane.addView(label("update.platform", LauncherTheme.BODY, 13));
        // This label has no key because its text carries the installed version, which
        // applyLanguage formats separately.
        installed = label(null, LauncherTheme.BODY, 13);
        pane.addView(installed);
        pane.addView(label("update.hint", LauncherTheme.BODY, 13));
        return pane;
    }

    private View bottomBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(LauncherTheme.BOTTOM_BAR);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10), dp(6), dp(10), dp(6));

        LinearLayout user = new LinearLayout(this);
        user.setOrientation(LinearLayout.VERTICAL);
        // The welcome line has no key, because refreshUser fills it from the session.
        welcome = label(null, Color.BLACK, 13);
        welcome.setTypeface(LauncherTheme.SANS_BOLD);
        user.addView(welcome);
        user.addView(label("bottom.status_ready", LauncherTheme.STATUS_TEXT, 12));
        // A width of 0 with weight 1 makes the user column take the spare width, which pushes the
        // buttons to the right.
        bar.addView(user, new LinearLayout.LayoutParams(0, -2, 1));

        PlayButton play = new PlayButton(this);
        // PlayButton is not built through button(), so it is registered for relabelling here.
        texts.put(play, "bottom.play");
        play.setOnClickListener(v -> play());
        bar.addView(play);
        Button switchUser = button("bottom.switch_user");
        switchUser.setOnClickListener(v -> switchUser());
        bar.addView(switchUser);

        bar.addView(label("bottom.auto_login", Color.BLACK, 12));
        slider = new AutoLoginSlider(this);
        // Only the session and the log change here; refreshUser later sets the slider from the
        // session.
        slider.setOnToggleListener(on -> {
            session.setAutoLogin(on);
            log(LauncherI18n.t(on ? "log.auto_on" : "log.auto_off"));
        });
        bar.addView(slider);

        bar.addView(label("bottom.language", Color.BLACK, 12));
        // This button has no key because its text is the language constant's own name, such as
        // "EN".
        language = button(null);
        language.setOnClickListener(v -> {
            // EN goes to DE, and any other language goes back to EN.
            LauncherI18n.setLang(LauncherI18n.getLang() == LauncherI18n.Lang.EN ? LauncherI18n.Lang.DE : LauncherI18n.Lang.EN);
            applyLanguage();
        });
        bar.addView(language);

        battery = label(null, Color.BLACK, 11);
        battery.setTypeface(LauncherTheme.MONO);
        bar.addView(battery);
        return bar;
    }

    private void selectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundColor(i == index ? LauncherTheme.TAB_SELECTED : LauncherTheme.TAB_BAR);
            panes[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void applyLanguage() {
        for (Map.Entry<TextView, String> e : texts.entrySet()) e.getKey().setText(LauncherI18n.t(e.getValue()));
        installed.setText(LauncherI18n.t("update.installed", ContentRoot.installedVersion(this)));
        language.setText(LauncherI18n.getLang().name());
        overlay.applyLanguage();
        refreshUser();
    }

    /** The welcome line and the slider follow the session. */
    private void refreshUser() {
        welcome.setText(session.isLoggedIn() ? LauncherI18n.t("bottom.welcome", session.getDisplayName())
                : LauncherI18n.t("bottom.welcome_guest"));
        slider.setOn(session.isAutoLoginEnabled());
    }

    private void play() {
        // The session is written before startActivity, so the game starts with the current user.
        LauncherSessionStore.write(this, session);
        log(LauncherI18n.t("log.start", session.getDisplayName()));
        startActivity(new Intent(this, GameActivity.class));
    }

    private void switchUser() {
        new SwitchUserDialog(this, session.isLoggedIn(), choice -> {
            switch (choice) {
                case GUEST:
                    // A logged-in user is logged out; otherwise the session becomes a guest one.
                    // Both paths log the guest line.
                    if (session.isLoggedIn()) session.logout(); else session.loginAsGuest();
                    log(LauncherI18n.t("log.guest"));
                    refreshUser();
                    break;
                // show(false) opens the login form and show(true) opens the registration form.
                case LOGIN: overlay.show(false); break;
                case REGISTER: overlay.show(true); break;
                case DELETE_ACCOUNT: confirmDelete(); break;
                default: break;
            }
        }).show();
    }

    /** Two confirmations, then the password prompt only where the session has none to send. */
    private void confirmDelete() {
        String name = session.getDisplayName();
        // The second confirmation opens only from the first one's yes, and only the second one's
        // yes goes on to the deletion.
        ask(LauncherI18n.t("switch.delete_confirm", name), null, () -> ask(LauncherI18n.t("switch.delete_confirm2", name), null, () -> {
            String password = session.resolvePasswordForApi();
            // A non-empty password from the session is sent straight away; an empty one means
            // asking the user.
            if (!password.isEmpty()) {
                deleteAccount(name, password);
                return;
            }
            EditText field = new EditText(this);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The field is read when yes is pressed, not when the dialog is built.
            ask(LauncherI18n.t("switch.delete_password", name), field, () -> deleteAccount(name, field.getText().toString()));
        }));
    }

    private void deleteAccount(String name, String password) {
        // The result arrives off the UI thread, so it is handed to runOnUiThread before any view
        // or session update.
        AccountApi.deleteAsync(name, password, r -> runOnUiThread(() -> {
            if (r.success) {
                session.clearAfterAccountDeleted();
                log(LauncherI18n.t("switch.delete_ok"));
                refreshUser();
            } else {
                log(LauncherI18n.t("switch.delete_fail", r.message));
            }
        }));
    }

    private void ask(String message, View view, Runnable onYes) {
        // All three deletion dialogs share this layout: yes runs onYes, and cancel only closes the
        // dialog.
        new AlertDialog.Builder(this).setMessage(message).setView(view)
                .setPositiveButton(LauncherI18n.t("switch.delete_account"), (d, w) -> onYes.run())
                .setNegativeButton(LauncherI18n.t("switch.cancel"), null)
                .show();
    }

    private void log(String line) {
        // The newline goes only between entries, so the log never starts with a blank line.
        logView.append(logView.length() == 0 ? line : "\n" + line);
    }

    private LinearLayout pane(String titleKey) {
        LinearLayout pane = new LinearLayout(this);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = label(titleKey, LauncherTheme.HEADING, 18);
        title.setTypeface(LauncherTheme.SANS_BOLD);
        pane.addView(title);
        return pane;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        return scroll;
    }

    /** A text in the launcher's face; a non-null key registers it for relabelling. */
    private TextView label(String key, int color, int sp) {
        TextView v = new TextView(this);
        v.setTypeface(LauncherTheme.SANS);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // A null key means the caller sets the text itself, so the label stays out of relabelling.
        if (key != null) texts.put(v, key);
        return v;
    }

    private Button button(String key) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextColor(Color.BLACK);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setBackgroundColor(LauncherTheme.XP_WINDOW);
        if (key != null) texts.put(b, key);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(6), 0, dp(6), 0);
        b.setLayoutParams(lp);
        return b;
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private int dp(int v) {
        // Converts dp to pixels with the screen density, so 16 dp at density 2.0 becomes 32 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
