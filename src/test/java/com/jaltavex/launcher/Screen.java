package com.jaltavex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltavex.launcher.auth.UserSession;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helpers: the app's static state, private fields, and reading what a view tree shows. */
public final class Screen {
    private Screen() { }

    /** Robolectric may keep one class loader across tests, and with it the app's singletons. */
    public static void resetAppState() {
        setField(UserSession.class, null, "instance", null);
        LauncherI18n.setLang(LauncherI18n.Lang.EN);
        BatteryRemainingMonitor battery = BatteryRemainingMonitor.get();
        setField(BatteryRemainingMonitor.class, battery, "socPercent", 0.0);
        setField(BatteryRemainingMonitor.class, battery, "charging", false);
        setField(BatteryRemainingMonitor.class, battery, "secondsTo11", null);
    }

    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setField(Class<?> type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view under root, root included, that matches, or null. */
    public static View first(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView under root whose text is exactly text, or null. */
    public static TextView find(View root, String text) {
        return (TextView) first(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    public static boolean shows(View root, String text) {
        TextView view = find(root, text);
        return view != null && view.isShown();
    }

    public static void click(View root, String text) {
        find(root, text).performClick();
        idle(0);
    }

    /** Runs the main looper until condition holds; replies from worker threads arrive as posts. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
