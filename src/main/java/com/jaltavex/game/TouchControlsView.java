/*
 * Turns multi-touch input into game controls drawn over the game view. There is a joystick zone, a
 * break zone on the left half and a look zone on the right half, plus jump, pause, info and hotbar
 * widgets. onLayout fixes the joystick centre that the touch code reads, so a layout pass must run
 * before touches give the right result. beginPointer gives a new pointer id to one free role.
 * movePointer and endPointer then act on that role and report to Callbacks. A cancel clears every
 * role at once.
 */
package com.jaltavex.game;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class TouchControlsView extends FrameLayout {

    /**
     * Receives every output of the view: movement, look deltas, and matched true/false pairs for
     * jump and breaking.
     */
    public interface Callbacks {
        void onMove(float x, float y);
        void onJump(boolean pressed);
        void onBreaking(boolean breaking);
        void onPlace();
        void onLook(float dx, float dy);
        void onSelectHotbar(int slot);
        void onPauseRequested();
        void onInfoToggle();
    }

    private final Callbacks callbacks;
    private final View joystickBase;
    private final View joystickKnob;
    private final Button jumpButton;
    private final Button pauseButton;
    private final Button infoButton;
    private final ClassicHotbarView hotbar;
    private final float joystickRadius;

    private float joystickCenterX;
    private float joystickCenterY;

    /**
     * The three pointer ids start at -1, meaning the role is free, and each role holds at most one
     * pointer id at a time.
     */
    private int movePointer = -1;
    private int lookPointer = -1;
    private int breakPointer = -1;
    private float lookLastX;
    private float lookLastY;
    private float lookStartX;
    private float lookStartY;
    /**
     * Becomes true once the look pointer strays more than 12dp from where it went down, and then
     * stays true; a release that is still false counts as a tap.
     */
    private boolean lookMoved;

    public TouchControlsView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        setWillNotDraw(false);
        setClickable(true);

        joystickRadius = dp(56f);

        joystickBase = new View(context);
        joystickBase.setBackground(circle(0x2effffff, 0x73ffffff, dp(2f)));
        joystickBase.setClickable(false);
        addView(joystickBase, new FrameLayout.LayoutParams((int) (joystickRadius * 2), (int) (joystickRadius * 2)));

        joystickKnob = new View(context);
        joystickKnob.setBackground(circle(0x8cffffff, 0, 0));
        joystickKnob.setClickable(false);
        addView(joystickKnob, new FrameLayout.LayoutParams(dp(44f), dp(44f)));

        jumpButton = new Button(context);
        jumpButton.setAllCaps(false);
        jumpButton.setText("JUMP");
        jumpButton.setTypeface(Typeface.DEFAULT_BOLD);
        jumpButton.setTextColor(0xffffffff);
        jumpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        jumpButton.setGravity(Gravity.CENTER);
        jumpButton.setBackground(circle(0x38ffffff, 0x80ffffff, dp(2f)));
        // The button consumes every action of its own gesture; disallowing intercept on down keeps
        // ancestors from taking the touch while jump is held, and up or cancel always releases
        // jump.
        jumpButton.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                callbacks.onJump(true);
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                callbacks.onJump(false);
                return true;
            }
            return true;
        });
        addView(jumpButton, new FrameLayout.LayoutParams(dp(72f), dp(72f)));

        pauseButton = chromeButton(context, "\u23f8", 22f);
        pauseButton.setOnClickListener(v -> callbacks.onPauseRequested());
        addView(pauseButton, new FrameLayout.LayoutParams(dp(40f), dp(40f)));

        infoButton = chromeButton(context, "i", 18f);
        infoButton.setOnClickListener(v -> callbacks.onInfoToggle());
        addView(infoButton, new FrameLayout.LayoutParams(dp(28f), dp(40f)));

        hotbar = new ClassicHotbarView(context);
        // Slot selection goes straight from the hotbar view to the callback and does not pass
        // through this view's touch logic.
        hotbar.setOnSelectListener(callbacks::onSelectHotbar);
        addView(hotbar);
    }

    /**
     * Only the jump button's label and fill change here; its touch behaviour is the same for both
     * states.
     */
    public void setFlying(boolean flying) {
        if (flying) {
            jumpButton.setText("FLY \u2191\n3s");
            jumpButton.setBackground(circle(0x7340e0d0, 0xd900ffff, dp(2f)));
        } else {
            jumpButton.setText("JUMP");
            jumpButton.setBackground(circle(0x38ffffff, 0x80ffffff, dp(2f)));
        }
    }

    public void setControlsVisible(boolean visible) {
        // GONE also removes the view from layout, not just from drawing.
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int padding = dp(24f) + getPaddingLeft();
        int bottomPadding = getPaddingBottom();
        int innerBottom = height - bottomPadding;

        // For example, with density 2, zero padding and a height of 1080, the radius is 112, so
        // the centre is at x=160 and y=1032-112-100=820.
        joystickCenterX = padding + joystickRadius;
        int bottomEdge = innerBottom - dp(24f);
        joystickCenterY = bottomEdge - joystickRadius - dp(50f);
        layoutCentered(joystickBase, joystickCenterX, joystickCenterY);
        // The knob is recentred only while no finger drives it, so a relayout during a drag does
        // not snap it back.
        if (movePointer == -1) {
            layoutCentered(joystickKnob, joystickCenterX, joystickCenterY);
        }

        float jumpCx = width - getPaddingRight() - dp(24f) - 36 - dp(28f);
        float jumpCy = bottomEdge - 36f - dp(36f);
        layoutCentered(jumpButton, jumpCx, jumpCy);

        int chromeLeft = dp(34f);
        int chromeTop = getPaddingTop() + dp(2f);
        // Pause sits at a fixed 34dp from the left edge, and info follows 6dp to its right, both
        // at their measured sizes.
        pauseButton.layout(chromeLeft, chromeTop, chromeLeft + pauseButton.getMeasuredWidth(), chromeTop + pauseButton.getMeasuredHeight());
        infoButton.layout(
            chromeLeft + pauseButton.getMeasuredWidth() + dp(6f),
            chromeTop,
            chromeLeft + pauseButton.getMeasuredWidth() + dp(6f) + infoButton.getMeasuredWidth(),
            chromeTop + infoButton.getMeasuredHeight());

        int hotbarWidth = hotbar.getMeasuredWidth();
        int hotbarHeight = hotbar.getMeasuredHeight();
        int hotbarLeft = (width - hotbarWidth) / 2;
        // The hotbar is centred horizontally and sits 10dp above the inner bottom edge.
        int hotbarTop = innerBottom - hotbarHeight - dp(10f);
        hotbar.layout(hotbarLeft, hotbarTop, hotbarLeft + hotbarWidth, hotbarTop + hotbarHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting lets the child buttons and hotbar see their touches before this view
        // does.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointerId = event.getPointerId(index);
        final float x = event.getX(index);
        final float y = event.getY(index);

        // A down inside the bounds of pause, info, jump or hotbar is left unclaimed, so it never
        // becomes a joystick, break or look pointer.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && (hitsChrome(x, y) || hits(jumpButton, x, y) || hits(hotbar, x, y))) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                beginPointer(pointerId, x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event carries every active pointer and has no meaningful action index, so
                // each pointer is routed by its id.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    movePointer(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                endPointer(pointerId);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends every role at once and does not fire onPlace.
                cancelAll();
                return true;
            default:
                return true;
        }
    }

    private boolean hitsChrome(float x, float y) {
        return hits(pauseButton, x, y) || hits(infoButton, x, y);
    }

    private boolean hits(View view, float x, float y) {
        // The test is inclusive on all four edges and uses the child's position in this view's
        // coordinates.
        return x >= view.getLeft() && x <= view.getRight() && y >= view.getTop() && y <= view.getBottom();
    }

    private void beginPointer(int pointerId, float x, float y) {
        float dx = x - joystickCenterX;
        float dy = y - joystickCenterY;
        // The catch area is 20dp wider than the drawn base; at density 2 that is within 152px of
        // the centre.
        if (movePointer == -1 && Math.hypot(dx, dy) <= joystickRadius + dp(20f)) {
            movePointer = pointerId;
            updateJoystick(x, y);
            return;
        }
        // A pointer gets no role when its zone is already taken, and later move and up events for
        // it match nothing.
        if (x < getWidth() * 0.5f && breakPointer == -1) {
            breakPointer = pointerId;
            callbacks.onBreaking(true);
            return;
        }
        if (x >= getWidth() * 0.5f && lookPointer == -1) {
            lookPointer = pointerId;
            lookStartX = x;
            lookStartY = y;
            lookLastX = x;
            lookLastY = y;
            lookMoved = false;
        }
    }

    private void movePointer(int pointerId, float x, float y) {
        if (pointerId == movePointer) {
            updateJoystick(x, y);
        } else if (pointerId == lookPointer) {
            float dx = x - lookLastX;
            float dy = y - lookLastY;
            // The look deltas are still sent below the 12dp threshold; the threshold only decides
            // whether the release counts as a place tap.
            if (Math.hypot(x - lookStartX, y - lookStartY) > dp(12f)) {
                lookMoved = true;
            }
            lookLastX = x;
            lookLastY = y;
            // The deltas are scaled per pixel, so a 100px drag gives 0.45.
            callbacks.onLook(dx * 0.0045f, dy * 0.0045f);
        }
    }

    private void endPointer(int pointerId) {
        // The roles are checked one after another, so each release can clear whichever role it
        // held.
        if (pointerId == movePointer) {
            movePointer = -1;
            callbacks.onMove(0f, 0f);
            // The callback first receives a zero move, and then the knob goes back to the centre.
            layoutCentered(joystickKnob, joystickCenterX, joystickCenterY);
        }
        if (pointerId == breakPointer) {
            breakPointer = -1;
            callbacks.onBreaking(false);
        }
        if (pointerId == lookPointer) {
            if (!lookMoved) {
                // A tap on the right half that never passed the threshold places a block and sends
                // no look event.
                callbacks.onPlace();
            }
            lookPointer = -1;
            lookMoved = false;
        }
    }

    private void cancelAll() {
        // Zero-move and stop-breaking are sent only for roles that were active, so nothing is
        // released twice.
        if (movePointer != -1) {
            callbacks.onMove(0f, 0f);
        }
        if (breakPointer != -1) {
            callbacks.onBreaking(false);
        }
        movePointer = -1;
        lookPointer = -1;
        breakPointer = -1;
        layoutCentered(joystickKnob, joystickCenterX, joystickCenterY);
    }

    private void updateJoystick(float x, float y) {
        float dx = x - joystickCenterX;
        float dy = y - joystickCenterY;
        float len = (float) Math.hypot(dx, dy);
        // Travel is clamped to a circle 8dp smaller than the base; at density 2 maxDist is 96, so
        // a touch 192px to the right is pulled back to dx=96.
        float maxDist = joystickRadius - dp(8f);
        if (len > maxDist) {
            dx = dx / len * maxDist;
            dy = dy / len * maxDist;
        }
        layoutCentered(joystickKnob, joystickCenterX + dx, joystickCenterY + dy);

        float nx = dx / maxDist;
        // Y is negated because screen y grows downward, which makes pushing up give a positive ny.
        float ny = -dy / maxDist;
        // Each axis has a 0.12 dead zone; dx=10 with maxDist 96 gives 0.104, which is sent as 0.
        if (Math.abs(nx) < 0.12f) nx = 0f;
        if (Math.abs(ny) < 0.12f) ny = 0f;
        float mag = (float) Math.hypot(nx, ny);
        if (mag > 1f) {
            nx /= mag;
            ny /= mag;
        }
        callbacks.onMove(nx, ny);
    }

    private void layoutCentered(View view, float cx, float cy) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        // The layout-param size is used when the view has not been measured yet, so the first
        // placement before a measure pass still has a size.
        if (w == 0) {
            w = view.getLayoutParams().width;
        }
        if (h == 0) {
            h = view.getLayoutParams().height;
        }
        // For example, a 88px-wide view centred at x=100 gets left=56 and right=144.
        int left = Math.round(cx - w / 2f);
        int top = Math.round(cy - h / 2f);
        view.layout(left, top, left + w, top + h);
    }

    private Button chromeButton(Context context, String label, float spSize) {
        Button b = new Button(context);
        b.setAllCaps(false);
        b.setText(label);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(0xffffffff);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        // Background, padding, both kinds of minimum size, the state animator and elevation are
        // removed, so the button shows only its glyph at the size its layout params give.
        b.setBackgroundColor(0);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setStateListAnimator(null);
        b.setElevation(0f);
        return b;
    }

    private GradientDrawable circle(int fill, int stroke, int strokeWidthPx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        // A zero stroke width skips the outline, as with the knob.
        if (strokeWidthPx > 0) {
            d.setStroke(strokeWidthPx, stroke);
        }
        return d;
    }

    private int dp(float value) {
        // Rounds to whole pixels; 56dp at density 2.75 gives 154px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
