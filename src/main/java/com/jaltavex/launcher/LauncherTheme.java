/*
 * Collects the launcher's colours as packed ARGB ints and its typefaces as shared constants. All
 * of them are created once, when the class is first loaded, and the UI code reads them directly.
 */
package com.jaltavex.launcher;

import android.graphics.Color;
import android.graphics.Typeface;

/** Launcher colors and typefaces. */
public final class LauncherTheme {
    /**
     * Holds constants only, so it is never instantiated.
     */
    private LauncherTheme() {}

    /**
     * Six-digit hex strings carry no alpha, so Color.parseColor returns fully opaque colours. An
     * unparsable string would throw during class initialization.
     */
    public static final int DIRT_DARK      = Color.parseColor("#2a2218");
    public static final int DIRT_LIGHT     = Color.parseColor("#3a3024");

    public static final int TAB_BAR          = Color.parseColor("#6e6e6e");
    public static final int TAB_SELECTED     = Color.parseColor("#9a9a9a");
    public static final int TAB_TEXT         = Color.parseColor("#f0f0f0");
    public static final int BOTTOM_BAR       = Color.parseColor("#c0c0c0");
    public static final int HEADING          = Color.parseColor("#b8a0d8");
    public static final int BODY             = Color.parseColor("#f2f2f2");
    public static final int LINK             = Color.parseColor("#6688ff");
    public static final int SIDEBAR_HEADING  = Color.parseColor("#e8e8e8");
    public static final int PLAY_TOP         = Color.parseColor("#9a9a9a");
    public static final int PLAY_BOTTOM      = Color.parseColor("#6e6e6e");
    public static final int PLAY_BORDER      = Color.parseColor("#4a4a4a");

    public static final int XP_FACE          = Color.parseColor("#ece9d8");
    public static final int XP_TITLE         = Color.parseColor("#0a246a");
    public static final int XP_WINDOW        = Color.parseColor("#d4d0c8");
    public static final int STATUS_TEXT      = Color.parseColor("#333333");
    public static final int LOG_BG           = Color.parseColor("#1a1a1a");
    public static final int LOG_FG           = Color.parseColor("#e8e8e8");
    public static final int BOTTOM_BAR_DARK  = Color.parseColor("#a8a8a8");

    /**
     * The sans-serif family in normal and bold weights; MONO reuses the platform's built-in
     * monospace typeface.
     */
    public static final Typeface SANS     = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface SANS_BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    public static final Typeface MONO     = Typeface.MONOSPACE;
}
