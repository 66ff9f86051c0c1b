/*
 * Builds a small untitled dialog that offers account actions and reports the picked one through
 * Listener as a Choice. The buttons depend on loggedIn: Guest always appears; a logged-in user
 * also gets logout and delete account, and anyone else gets login and register. Every button
 * closes the dialog before calling the listener. Back or a tap outside reports CANCEL through the
 * cancel listener.
 */
package com.jaltavex.launcher.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltavex.launcher.LauncherI18n;
import com.jaltavex.launcher.LauncherTheme;

public final class SwitchUserDialog extends Dialog {

    public enum Choice { GUEST, LOGIN, REGISTER, DELETE_ACCOUNT, CANCEL }

    public interface Listener { void onChoice(Choice choice); }

    /**
     * The listener is called without a null check, so it must be non-null.
     */
    public SwitchUserDialog(Context ctx, boolean loggedIn, Listener listener) {
        super(ctx);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(LauncherTheme.XP_WINDOW);
        root.setPadding(dp(ctx,12), dp(ctx,12), dp(ctx,12), dp(ctx,12));

        TextView title = new TextView(ctx);
        title.setText(LauncherI18n.t("switch.title"));
        title.setTypeface(LauncherTheme.SANS_BOLD);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setPadding(0,0,0,dp(ctx,8));
        root.addView(title);

        TextView msg = new TextView(ctx);
        msg.setText(LauncherI18n.t(loggedIn ? "switch.logged_in" : "switch.choose"));
        msg.setTextColor(Color.BLACK);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        msg.setPadding(0,0,0,dp(ctx,10));
        root.addView(msg);

        LinearLayout btns = new LinearLayout(ctx);
        btns.setOrientation(LinearLayout.VERTICAL);
        root.addView(btns);

        btns.addView(xpBtn(ctx, LauncherI18n.t("switch.guest"), () -> { dismiss(); listener.onChoice(Choice.GUEST); }));
        if (loggedIn) {
            // Logout reports the same GUEST choice as the guest button.
            btns.addView(xpBtn(ctx, LauncherI18n.t("switch.logout"), () -> { dismiss(); listener.onChoice(Choice.GUEST); }));
            btns.addView(xpBtn(ctx, LauncherI18n.t("switch.delete_account"), () -> { dismiss(); listener.onChoice(Choice.DELETE_ACCOUNT); }));
        } else {
            btns.addView(xpBtn(ctx, LauncherI18n.t("switch.login"), () -> { dismiss(); listener.onChoice(Choice.LOGIN); }));
            btns.addView(xpBtn(ctx, LauncherI18n.t("switch.register"), () -> { dismiss(); listener.onChoice(Choice.REGISTER); }));
        }

        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.END);
        row.setPadding(0, dp(ctx,10), 0, 0);
        // dismiss() does not fire the cancel listener, so this button reports CANCEL just once.
        row.addView(xpBtn(ctx, LauncherI18n.t("switch.cancel"), () -> { dismiss(); listener.onChoice(Choice.CANCEL); }));
        root.addView(row);

        // The content is 320dp wide (640px at density 2) and as tall as its buttons.
        setContentView(root, new ViewGroup.LayoutParams(dp(ctx, 320), ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent window background lets only the root's colour and padding show around the
        // content.
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This runs only on a real cancel, such as back or a tap outside, which setCancelable and
        // setCanceledOnTouchOutside allow.
        setOnCancelListener(d -> listener.onChoice(Choice.CANCEL));
    }

    /**
     * Each button fills the width, is 40dp tall with a 6dp gap below, and has a 1dp grey border.
     * The Runnable runs on click.
     */
    private static Button xpBtn(Context ctx, String text, Runnable onClick) {
        Button b = new Button(ctx);
        b.setAllCaps(false);
        b.setText(text);
        b.setTextColor(Color.BLACK);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(LauncherTheme.XP_WINDOW);
        bg.setStroke(dp(ctx, 1), Color.parseColor("#808080"));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(ctx,40));
        lp.bottomMargin = dp(ctx, 6);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    private static int dp(Context ctx, int v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }
}
