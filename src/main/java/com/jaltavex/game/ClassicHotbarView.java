/*
 * Draws a three-slot hotbar from its texture at a fixed 2x scale times screen density, with a
 * block icon inside each slot and a white outline around the selected one. Slot interiors are
 * given in texture pixels and mapped to view pixels by the ratio of view size to texture size,
 * both when drawing and when hit-testing taps. A tap released inside a slot, widened by a 2 dp
 * margin, goes through select(), which clamps the index, redraws and notifies the listener.
 */
package com.jaltavex.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.jaltavex.launcher.ContentRoot;

import java.io.InputStream;

/** Three-slot starter hotbar, drawn pixel-snapped from its textures. */
public final class ClassicHotbarView extends View {
    public interface OnSelectListener { void onSelect(int slot); }

    // Hotbar texture is 61x21 px; the three inner fields are each 16x16
    // with 4 px between them.
    private static final float TEX_W = 61f;
    private static final float TEX_H = 21f;
    /**
     * Interiors as left, top, right, bottom in texture pixels; onDraw and onTouchEvent scale them
     * by the same view-to-texture ratio, so drawn slots and tap targets agree.
     */
    private static final RectF[] INNERS = {
            new RectF(3, 2, 19, 18), new RectF(23, 2, 39, 18), new RectF(43, 2, 59, 18)
    };
    // The texture is drawn at a fixed 2x scale.
    private static final float DISPLAY_SCALE = 2f;

    private final Bitmap bar;
    private final Bitmap[] icons = new Bitmap[3];
    private final Paint nearest = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSelectListener listener;
    private int selected;

    public ClassicHotbarView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        // Nearest-neighbour sampling with no smoothing keeps the pixel art crisp when it is
        // upscaled.
        nearest.setFilterBitmap(false);
        nearest.setAntiAlias(false);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(dp(2));
        selectionPaint.setColor(Color.WHITE);

        Context app = context.getApplicationContext();
        // Each load may return null if the asset cannot be read; onDraw skips null bitmaps instead
        // of failing.
        bar = load(app, "textures/gui/hotbar_3slot.png");
        String[] names = {"grass_top", "dirt", "stone"};
        for (int i = 0; i < 3; i++) {
            icons[i] = load(app, "textures/blocks/" + names[i] + ".png");
        }
    }

    public void setOnSelectListener(OnSelectListener listener) { this.listener = listener; }
    public void select(int slot) {
        // Clamps to 0..2 so INNERS[selected] in onDraw stays in bounds; for example, select(5)
        // selects slot 2. The listener is told even when the slot does not change.
        selected = Math.max(0, Math.min(2, slot));
        invalidate();
        if (listener != null) listener.onSelect(selected);
    }
    public int getSelected() { return selected; }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Ignores the parent's measure specs; at density 2 the view is round(2*61*2) = 244 by
        // round(2*21*2) = 84 pixels.
        setMeasuredDimension(Math.round(density() * TEX_W * DISPLAY_SCALE),
                Math.round(density() * TEX_H * DISPLAY_SCALE));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Texture-to-view scale; in the 244x84 example both factors are 4, so slot 0 spans x 12 to
        // 76.
        float sx = getWidth() / TEX_W, sy = getHeight() / TEX_H;
        if (bar != null) {
            canvas.drawBitmap(bar, null, new RectF(0, 0, getWidth(), getHeight()), nearest);
        }
        for (int i = 0; i < 3; i++) {
            RectF src = INNERS[i];
            RectF dst = new RectF(src.left * sx, src.top * sy, src.right * sx, src.bottom * sy);
            if (icons[i] != null) canvas.drawBitmap(icons[i], null, dst, nearest);
        }
        RectF selSrc = INNERS[selected];
        // The outline rectangle is grown by 2 dp on every side, so the 2 dp stroke lies outside
        // the icon rather than over its edge.
        RectF selDst = new RectF(selSrc.left * sx - dp(2), selSrc.top * sy - dp(2),
                selSrc.right * sx + dp(2), selSrc.bottom * sy + dp(2));
        canvas.drawRect(selDst, selectionPaint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only the release selects; the widened rectangles match the drawn outline, and a tap in
        // the gap between slots selects nothing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float sx = getWidth() / TEX_W, sy = getHeight() / TEX_H;
            float x = event.getX(), y = event.getY();
            for (int i = 0; i < 3; i++) {
                RectF src = INNERS[i];
                RectF dst = new RectF(src.left * sx - dp(2), src.top * sy - dp(2),
                        src.right * sx + dp(2), src.bottom * sy + dp(2));
                if (dst.contains(x, y)) { select(i); performClick(); return true; }
            }
        }
        // Returns true for every event, including misses, so the view keeps receiving the gesture
        // through to ACTION_UP.
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    /**
     * Decodes an asset opened through ContentRoot.open at its native pixel size; any exception,
     * such as a missing file, yields null instead of propagating.
     */
    static Bitmap load(Context context, String path) {
        try (InputStream in = ContentRoot.open(context, context.getAssets(), path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; // Preserve 1 source pixel == 1 texture pixel.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception missingExtractedContent) {
            return null;
        }
    }
    private float density() { return getResources().getDisplayMetrics().density; }
    /**
     * Converts dp to whole pixels by rounding; dp(2) at density 2.625 gives round(5.25) = 5.
     */
    private int dp(float value) { return Math.round(value * density()); }
}
