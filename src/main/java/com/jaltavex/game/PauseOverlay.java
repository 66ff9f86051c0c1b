/*
 * Shows a full-screen pause layer made of a dim backdrop, which calls onResumeGame when tapped,
 * and a centred panel whose exit button calls onExitGame. It starts out GONE; show fades it in
 * over 120 ms and brings it to the front, and hide fades it out over 100 ms and only then sets it
 * GONE. Because the layer is clickable, touches on it do not reach the game controls underneath.
 */
package com.jaltavex.game;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Modal pause screen: backdrop dim (tap to resume) + panel with an exit button.
 */
public final class PauseOverlay extends FrameLayout {
    public interface Callbacks {
        void onResumeGame();
        void onExitGame();
    }

    private final View dim;
    private final LinearLayout panel;

    public PauseOverlay(Context context, Callbacks cb) {
        super(context);
        setVisibility(GONE);
        // Being clickable consumes touches that neither child handles, so nothing underneath
        // receives them.
        setClickable(true);

        dim = new View(context);
        dim.setBackgroundColor(0x8C000000);
        dim.setOnClickListener(v -> cb.onResumeGame());
        // A width and height of -1 mean MATCH_PARENT, so the backdrop covers the whole overlay.
        addView(dim, new FrameLayout.LayoutParams(-1, -1));

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(40), dp(28), dp(40), dp(28));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xEB1F1F1F);
        panel.setBackground(panelBg);
        panel.setClickable(true);
        // Swallow taps on the panel so they don't reach the dim backdrop.
        panel.setOnClickListener(v -> {
        });

        Button exit = new Button(context);
        exit.setAllCaps(false);
        exit.setText("Exit Game");
        exit.setTypeface(Typeface.DEFAULT_BOLD);
        exit.setTextColor(0xFFFFFFFF);
        exit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFF595959);
        exit.setBackground(btnBg);
        exit.setOnClickListener(v -> cb.onExitGame());
        // The button is 180 by 44 dp inside the 260 by 100 dp panel, which centres it.
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(dp(180), dp(44));
        panel.addView(exit, exitLp);

        addView(panel, new FrameLayout.LayoutParams(dp(260), dp(100), Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
        // Alpha is reset to 0 first, so every show starts its fade from fully transparent.
        setAlpha(0f);
        animate().alpha(1f).setDuration(120).start();
        bringToFront();
    }

    public void hide() {
        // The overlay stays visible, and keeps blocking touches, until the fade-out ends.
        animate().alpha(0f).setDuration(100).withEndAction(() -> setVisibility(GONE)).start();
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
