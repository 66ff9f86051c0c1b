/*
 * Shows a modal login or registration form over the launcher, checks the input locally, then sends
 * it to AccountApi and reports the reply. show() clears the form and picks the mode, and submit()
 * validates and sends the request. handleResult() runs on the UI thread and either hands the
 * account to the Listener or shows an error. The busy flag and the request counter together make
 * sure only one request is active and only the latest reply is acted on.
 */
package com.jaltavex.launcher.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltavex.launcher.LauncherI18n;
import com.jaltavex.launcher.LauncherTheme;
import com.jaltavex.launcher.auth.AccountApi;

public final class AuthOverlayView extends FrameLayout {
    /**
     * onSuccess receives the result's username, or the typed one when the result has none, plus
     * the typed password and the result's createdAt. onCancel fires only from the cancel button.
     */
    public interface Listener {
        void onSuccess(String username, String password, String createdAt);
        void onCancel();
    }

    private final TextView status, title, userLabel, passLabel, emailLabel;
    private final EditText userField, passField, emailField;
    private final LinearLayout emailRow;
    private final Button loginTab, registerTab, submit, cancel;
    private Listener listener;
    /**
     * Picks both the AccountApi call and whether the email checks apply; it starts in login mode
     * to match the constructor's setLoginMode(true).
     */
    private boolean loginMode = true;
    /**
     * True from a sent request until its reply is handled or reset() runs; while true, submit()
     * does nothing.
     */
    private boolean busy;
    /** Numbers the requests; reset() moves it on, so a reply to a cancelled one is dropped. */
    private int request;

    public AuthOverlayView(Context c) {
        super(c);
        // Stays hidden until show() is called.
        setVisibility(GONE);
        // A clickable full-size view takes in touches on the dimmed backdrop, so they don't reach
        // the views underneath.
        setClickable(true);
        setBackgroundColor(Color.argb(115, 0, 0, 0));

        LinearLayout shell = new LinearLayout(c);
        shell.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shellBg = new GradientDrawable();
        shellBg.setColor(LauncherTheme.XP_FACE);
        shellBg.setStroke(dp(1), Color.parseColor("#A7A39E"));
        shell.setBackground(shellBg);
        int pad = dp(14);
        // The panel is a fixed 420dp wide (840px at density 2), as tall as its content, and
        // centred in the overlay.
        LayoutParams shellLp = new LayoutParams(dp(420), LayoutParams.WRAP_CONTENT);
        shellLp.gravity = Gravity.CENTER;
        addView(shell, shellLp);

        LinearLayout titleBar = new LinearLayout(c);
        titleBar.setBackgroundColor(LauncherTheme.XP_TITLE);
        titleBar.setPadding(dp(10), dp(8), dp(10), dp(8));
        title = new TextView(c);
        title.setTextColor(Color.WHITE);
        title.setTypeface(LauncherTheme.SANS_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleBar.addView(title);
        shell.addView(titleBar, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        shell.addView(body);

        LinearLayout tabs = new LinearLayout(c);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        loginTab = xpButton(c);
        registerTab = xpButton(c);
        loginTab.setOnClickListener(v -> setLoginMode(true));
        registerTab.setOnClickListener(v -> setLoginMode(false));
        tabs.addView(loginTab);
        tabs.addView(registerTab);
        body.addView(tabs);

        userLabel = label(c);
        passLabel = label(c);
        emailLabel = label(c);
        userField = field(c, false, false);
        passField = field(c, true, false);
        emailField = field(c, false, true);
        body.addView(row(userLabel, userField));
        body.addView(row(passLabel, passField));
        // The email row is kept as a field so setLoginMode() can hide or show the whole label and
        // input together.
        emailRow = row(emailLabel, emailField);
        body.addView(emailRow);

        status = new TextView(c);
        status.setTextColor(Color.parseColor("#880000"));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        status.setPadding(0, dp(6), 0, dp(6));
        body.addView(status);

        LinearLayout actions = new LinearLayout(c);
        actions.setGravity(Gravity.END);
        cancel = xpButton(c);
        submit = xpButton(c);
        // reset() runs before the view is hidden, so it bumps the request number and a reply that
        // is still on its way gets dropped in handleResult().
        cancel.setOnClickListener(v -> {
            reset();
            setVisibility(GONE);
            if (listener != null) listener.onCancel();
        });
        submit.setOnClickListener(v -> submit());
        actions.addView(cancel);
        actions.addView(submit);
        body.addView(actions);

        // applyLanguage() labels the submit button from loginMode, which is already true here.
        // setLoginMode() then dims the register tab and hides the email row.
        applyLanguage();
        setLoginMode(true);
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public void show(boolean register) {
        // Each opening starts with empty fields and invalidates any reply left over from an
        // earlier opening.
        reset();
        setLoginMode(!register);
        bringToFront();
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(150).start();
        // In register mode the email row is visible at this point, so it can take focus.
        if (register) emailField.requestFocus(); else userField.requestFocus();
    }

    /**
     * Can be called again after a language change to relabel every text. The status line keeps
     * whatever message it already shows.
     */
    public void applyLanguage() {
        title.setText(LauncherI18n.t("auth.title"));
        userLabel.setText(LauncherI18n.t("auth.username"));
        passLabel.setText(LauncherI18n.t("auth.password"));
        emailLabel.setText(LauncherI18n.t("auth.email"));
        loginTab.setText(LauncherI18n.t("auth.login"));
        registerTab.setText(LauncherI18n.t("auth.register"));
        cancel.setText(LauncherI18n.t("auth.cancel"));
        submit.setText(loginMode ? LauncherI18n.t("auth.login") : LauncherI18n.t("auth.create"));
    }

    private void reset() {
        userField.setText("");
        passField.setText("");
        emailField.setText("");
        status.setText(" ");
        status.setTextColor(Color.parseColor("#880000"));
        busy = false;
        // Moving the counter on means a pending request's captured number no longer matches. For
        // example, request 5 is sent, cancel makes it 6, and the reply for 5 is ignored.
        request++;
        submit.setEnabled(true);
    }

    /**
     * Switching tabs keeps the typed fields and the status message. Only the tab dimming, the
     * email row and the submit label change.
     */
    private void setLoginMode(boolean login) {
        loginMode = login;
        loginTab.setAlpha(login ? 1f : 0.55f);
        registerTab.setAlpha(login ? 0.55f : 1f);
        emailRow.setVisibility(login ? GONE : VISIBLE);
        submit.setText(LauncherI18n.t(login ? "auth.login" : "auth.create"));
    }

    /**
     * The checks run in order and stop at the first failure, each showing its own message: both
     * fields filled, length limits, username pattern, minimum password length, then email
     * (register mode only). The username and email are trimmed, but the password is used exactly
     * as typed.
     */
    private void submit() {
        if (busy) return;
        String user = userField.getText().toString().trim();
        String pass = passField.getText().toString();
        String email = emailField.getText().toString().trim();
        if (user.isEmpty() || pass.isEmpty()) { status.setText(LauncherI18n.t("auth.need_user_pass")); return; }
        // This runs before the pattern check, so a 40-character username gets the too-long message
        // rather than the invalid-username one.
        if (user.length() > 32 || pass.length() > 64) { status.setText(LauncherI18n.t("auth.too_long")); return; }
        // Allows 3 to 32 letters, digits or underscores. For example, "ab" fails on length and
        // "a-b" fails on the hyphen.
        if (!user.matches("^[a-zA-Z0-9_]{3,32}$")) { status.setText(LauncherI18n.t("auth.api.invalid_username")); return; }
        // With the check above, a password passes only if it is 6 to 64 characters long.
        if (pass.length() < 6) { status.setText(LauncherI18n.t("auth.api.password_too_short")); return; }
        if (!loginMode && email.isEmpty()) { status.setText(LauncherI18n.t("auth.need_email")); return; }
        // The only format check on the email is that it contains an "@", so "a@b" passes.
        if (!loginMode && !email.contains("@")) { status.setText(LauncherI18n.t("auth.need_email")); return; }
        busy = true;
        submit.setEnabled(false);
        status.setText(LauncherI18n.t("auth.connecting"));
        status.setTextColor(Color.parseColor("#003388"));
        // The number is captured before the async call so handleResult() can compare it with the
        // current value of request.
        int sent = ++request;
        if (loginMode) {
            // The callback may arrive on another thread, so post() moves handling onto this view's
            // UI thread before any widget is touched.
            AccountApi.loginAsync(user, pass, result -> post(() -> handleResult(result, user, pass, sent)));
        } else {
            AccountApi.registerAsync(user, pass, email, result -> post(() -> handleResult(result, user, pass, sent)));
        }
    }

    /**
     * Prefers the username returned in the result over the one typed. On failure the fields are
     * kept for a retry, and the server message is shown when there is one. A reply to a request
     * that was cancelled since is dropped.
     */
    private void handleResult(AccountApi.Result r, String fallbackUser, String pass, int sent) {
        // Anything sent before the latest reset() or submit() is dropped without changing the
        // form.
        if (sent != request) return;
        busy = false;
        submit.setEnabled(true);
        if (r.success) {
            String user = r.username != null ? r.username : fallbackUser;
            status.setText(LauncherI18n.t("auth.api.ok"));
            status.setTextColor(Color.parseColor("#006600"));
            // The overlay hides before the listener runs, and the fields still hold their values
            // until the next show().
            setVisibility(GONE);
            if (listener != null) listener.onSuccess(user, pass, r.createdAt);
        } else {
            status.setTextColor(Color.parseColor("#880000"));
            status.setText(r.message != null ? r.message : LauncherI18n.t("auth.api.fail"));
        }
    }

    private TextView label(Context c) { TextView t = new TextView(c); t.setTextColor(Color.BLACK); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); t.setMinWidth(dp(90)); return t; }
    /**
     * All three inputs are single-line with autofill turned off. The username uses the
     * visible-password variation, so it shows plain text. Width 0 with weight 1 lets the input
     * fill whatever the 90dp-minimum label leaves.
     */
    private EditText field(Context c, boolean password, boolean email) { EditText e = new EditText(c); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); e.setSingleLine(); e.setBackgroundColor(Color.WHITE); e.setTextColor(Color.BLACK); e.setPadding(dp(6), dp(4), dp(6), dp(4)); if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); else if (email) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); else e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); e.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1)); return e; }
    private LinearLayout row(TextView label, EditText field) { LinearLayout r = new LinearLayout(getContext()); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, dp(4), 0, dp(4)); r.addView(label); r.addView(field); return r; }
    private Button xpButton(Context c) { Button b = new Button(c); b.setAllCaps(false); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); b.setTextColor(Color.BLACK); b.setBackgroundColor(LauncherTheme.XP_WINDOW); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(dp(4), dp(4), dp(4), dp(4)); b.setLayoutParams(lp); return b; }
    /**
     * Turns dp into pixels by scaling with the display density and rounding, so at density 2.0,
     * dp(14) gives 28.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
