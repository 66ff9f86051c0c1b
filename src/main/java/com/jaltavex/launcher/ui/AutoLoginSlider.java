/*
 * Draws an on/off switch as a grey-bordered track with a white round knob. A tap flips the state
 * and notifies an optional listener. setOn() changes the state from code without calling the
 * listener.
 */
package com.jaltavex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.jaltavex.launcher.LauncherTheme;

public final class AutoLoginSlider extends View {

    public interface OnToggleListener {
        void onToggle(boolean on);
    }

    private boolean on = false;
    private OnToggleListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AutoLoginSlider(Context ctx) {
        super(ctx);
        setWillNotDraw(false);
        setClickable(true);
    }

    public boolean isOn() { return on; }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setOnToggleListener(OnToggleListener l) { this.listener = l; }

    @Override
    protected void onMeasure(int w, int h) {
        // The size is always 92dp by 22dp, whatever the parent offers.
        setMeasuredDimension(dp(92), dp(22));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float trackY = getHeight() * 0.5f - dp(4);
        paint.setColor(0xFF888888);
        canvas.drawRoundRect(dp(4), trackY, getWidth() - dp(4), trackY + dp(8), dp(4), dp(4), paint);

        // The track is filled green when on and grey when off.
        int activeColor = on ? 0xFF3D9E3D : 0xFFABABAB;
        paint.setColor(activeColor);
        canvas.drawRoundRect(dp(4), trackY, getWidth() - dp(4), trackY + dp(8), dp(4), dp(4), paint);

        // At 92dp wide, the on knob sits from 72dp to 88dp and so ends at the track's right edge.
        // The off knob sits from 6dp to 22dp.
        float knobX = on ? (getWidth() - dp(20)) : dp(6);
        paint.setColor(Color.WHITE);
        canvas.drawOval(knobX, dp(3), knobX + dp(16), dp(19), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(LauncherTheme.XP_WINDOW);
        canvas.drawOval(knobX, dp(3), knobX + dp(16), dp(19), paint);
        // The paint is shared between draws, so it goes back to FILL here or the next draw's track
        // would come out as an outline.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true for every event keeps the gesture coming to this view, so the state flips
        // once per finger lift, even after a drag.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            on = !on;
            invalidate();
            if (listener != null) listener.onToggle(on);
            performClick();
        }
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }
}
