/*
 * Fills the view with a checkerboard of square tiles 8dp on a side, in two alternating dirt
 * colours.
 */
package com.jaltavex.launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.jaltavex.launcher.LauncherTheme;

public final class DirtBackgroundView extends View {
    private final float tile;
    private final Paint p = new Paint();

    public DirtBackgroundView(Context c) {
        super(c);
        tile = 8f * getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
    }

    @Override protected void onDraw(Canvas g) {
        // One extra column and row cover the partial tile at the edge. For example, a 100px width
        // with 16px tiles gives ceil(6.25)+1 = 8 columns, covering 128px.
        int cols = (int) Math.ceil(getWidth() / tile) + 1;
        int rows = (int) Math.ceil(getHeight() / tile) + 1;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Even values of x+y get the dark colour, so neighbouring tiles always differ.
                p.setColor(((x + y) & 1) == 0 ? LauncherTheme.DIRT_DARK : LauncherTheme.DIRT_LIGHT);
                g.drawRect(x * tile, y * tile, (x + 1) * tile, (y + 1) * tile, p);
            }
        }
    }
}
