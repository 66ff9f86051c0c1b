/*
 * A button with a fixed size that paints its own rounded vertical gradient and a 1dp border, then
 * lets the normal button drawing put the white bold label on top. The gradient is built from the
 * view's height each time the size changes, so it always runs from the top edge to the bottom
 * edge.
 */
package com.jaltavex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.jaltavex.launcher.LauncherTheme;

public final class PlayButton extends AppCompatButton {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient grad;

    public PlayButton(Context c) {
        super(c);
        setAllCaps(false);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTypeface(LauncherTheme.SANS_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setBackground(null); // custom draw
        setPadding(dp(12), 0, dp(12), 0);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dp(1));
        border.setColor(LauncherTheme.PLAY_BORDER);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The gradient runs from y=0 to the new height, so it has to be rebuilt whenever the
        // height changes.
        grad = new LinearGradient(0, 0, 0, h, LauncherTheme.PLAY_TOP, LauncherTheme.PLAY_BOTTOM, Shader.TileMode.CLAMP);
        fill.setShader(grad);
    }

    @Override protected void onDraw(Canvas g) {
        float r = dp(6);
        g.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, fill);
        // The outline is inset by half a pixel, so the border stroke, which is centred on the
        // path, is not cut off at the view's edges.
        g.drawRoundRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, r, r, border);
        // Called last so the text is painted over the fill and border.
        super.onDraw(g);
    }

    @Override protected void onMeasure(int ww, int hh) {
        // The size is always 180dp by 40dp, ignoring the parent's measure spec.
        setMeasuredDimension(dp(180), dp(40));
    }

    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }
}
