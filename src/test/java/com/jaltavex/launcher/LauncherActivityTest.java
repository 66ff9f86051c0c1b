/*
 * Starts LauncherActivity through Robolectric and checks what its view tree shows, reading private
 * views such as logView, slider and battery by reflection. The static helpers start, root, log and
 * tap are shared with AccountFlowTest. resetAppState runs before every test so session, language
 * and battery readings from an earlier test do not leak.
 */
package com.jaltavex.launcher;

import static com.jaltavex.launcher.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltavex.game.GameActivity;
import com.jaltavex.launcher.auth.UserSession;
import com.jaltavex.launcher.ui.AuthOverlayView;
import com.jaltavex.launcher.ui.AutoLoginSlider;
import com.jaltavex.launcher.ui.DirtBackgroundView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Start screen, Play, the auto-login slider, battery label and language through LauncherActivity,
 * and the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        resetAppState();
    }

    @Test
    public void startScreenShowsTabsPanesBottomBarAndStartLog() {
        LauncherActivity activity = start();
        ViewGroup root = root(activity);
        // The background is the first child and the overlay the last, so the overlay draws over
        // everything else.
        assertTrue(root.getChildAt(0) instanceof DirtBackgroundView);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AuthOverlayView);
        for (String text : new String[]{"JaltaVex News", "V Classic", "Android", "Account", "Welcome, Guest",
                "Ready — V Classic", "Play", "Switch User", "Auto-Login:", "Language:", "EN"}) {
            assertTrue(text, shows(root, text));
        }
        // The update pane stays hidden until its tab is chosen.
        assertFalse(shows(root, "JaltaVex Update"));

        click(root, "Launcher Log");
        assertFalse(shows(root, "JaltaVex News"));
        // With no launcher.json present, the first start writes a base file with
        // show_remaining_battery true, then logs ready and guest mode.
        assertEquals("wrote base launcher.json show_remaining_battery=true (Rem ON)\n"
                + "JaltaVex Launcher ready.\nGuest mode — V Classic (Android).", log(activity));
        assertTrue(ContentRoot.launcherJson(app).isFile());

        click(root, "Update");
        assertTrue(shows(root, "Platform: Android"));
        assertTrue(shows(root, "Installed content: 0.0.2"));
    }

    @Test
    public void playWritesSessionLogsAndStartsGame() throws Exception {
        // A login completed on the session before start makes the launcher open signed in.
        UserSession.get(app).completeLogin("alice", "secret1", "2026-01-02");
        LauncherActivity activity = start();
        assertTrue(shows(root(activity), "Welcome, alice"));
        assertTrue(log(activity).endsWith("Signed in as alice"));
        click(root(activity), "Play");
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "jaltavex/launcher_session.json").toPath()),
                StandardCharsets.UTF_8);
        // Play writes the session file with the user and guest false, logs the start line and
        // launches GameActivity.
        assertTrue(json, json.contains("\"username\": \"alice\"") && json.contains("\"guest\": false"));
        assertTrue(log(activity).endsWith("--- Starting V Classic as alice ---"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void sliderShowsAndSetsAutoLogin() {
        LauncherActivity activity = start();
        AutoLoginSlider slider = (AutoLoginSlider) field(activity, "slider");
        assertFalse(slider.isOn());
        tap(slider);
        // One tap turns the slider on and enables auto-login.
        assertTrue(UserSession.get(app).isAutoLoginEnabled());
        assertTrue(log(activity).endsWith("Auto-login enabled."));
        // A later start reads it back from the account file.
        resetAppState();
        slider = (AutoLoginSlider) field(start(), "slider");
        // After the singleton is reset, the new start reads the setting back from the account
        // file.
        assertTrue(slider.isOn());
        tap(slider);
        assertFalse(UserSession.get(app).isAutoLoginEnabled());
    }

    @Test
    public void batteryLabelFollowsStickyBroadcastWhileShown() {
        LauncherActivity activity = start();
        TextView label = (TextView) field(activity, "battery");
        // No battery broadcast yet, so there is no estimate.
        assertEquals("Rem —\n(n/a)", label.getText().toString());
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // idle(5000) runs the looper long enough for the label to pick up the broadcast; at 57 %
        // discharging it estimates hours and minutes down to 11 %.
        idle(5000);
        assertTrue(label.getText().toString(), label.getText().toString().matches("Rem \\d+h \\d{2}m\nto 11%"));
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        idle(5000);
        // A full battery counts as charging, with no estimate.
        assertEquals("Rem —\n(charging)", label.getText().toString());
        battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle(5000);
        // At 9 %, already under 11 %, the time left reads 0m.
        assertEquals("Rem 0m\nto 11%", label.getText().toString());
    }

    @Test
    public void launcherJsonPresentHidesBatteryUnreadableKeepsIt() throws Exception {
        File json = ContentRoot.launcherJson(app);
        battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A file turning the flag off is loaded and logged, and the battery label stays empty.
        Files.write(json.toPath(), "{\"show_remaining_battery\": false}".getBytes(StandardCharsets.UTF_8));
        LauncherActivity activity = start();
        assertTrue(log(activity).startsWith("launcher.json overwritten/loaded from " + json.getAbsolutePath()
                + " | show_remaining_battery=false → Rem OFF"));
        assertEquals("", ((TextView) field(activity, "battery")).getText().toString());

        // Unparseable JSON is logged as a failure and the label keeps showing, as with the
        // default.
        Files.write(json.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        activity = start();
        assertTrue(log(activity).startsWith("launcher.json parse failed"));
        assertTrue(((TextView) field(activity, "battery")).getText().toString().startsWith("Rem "));
    }

    @Test
    public void languageToggleRelabelsLauncherAndOverlay() {
        LauncherActivity activity = start();
        ViewGroup root = root(activity);
        // The language button shows the current language; clicking EN switches to DE and relabels
        // launcher and overlay, while the name Guest and the news tab title stay unchanged.
        click(root, "EN");
        assertEquals(LauncherI18n.Lang.DE, LauncherI18n.getLang());
        for (String text : new String[]{"DE", "Willkommen, Guest", "Bereit — V Classic", "JaltaVex News", "Konto"}) {
            assertTrue(text, shows(root, text));
        }
        AuthOverlayView overlay = (AuthOverlayView) field(activity, "overlay");
        assertNotNull(find(overlay, "Anmelden"));
        assertNotNull(find(overlay, "Benutzername:"));
        click(root, "Update");
        assertTrue(shows(root, "Plattform: Android"));
        assertTrue(shows(root, "Installierter Content: 0.0.2"));
        // Clicking DE switches back to English.
        click(root, "DE");
        assertTrue(shows(root, "Platform: Android"));
        assertNotNull(find(overlay, "Sign in"));
    }

    static LauncherActivity start() {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static ViewGroup root(LauncherActivity activity) {
        // The launcher's own root view, the first child of the content frame.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String log(LauncherActivity activity) {
        return ((TextView) field(activity, "logView")).getText().toString();
    }

    static void tap(View view) {
        // A lone ACTION_UP with no preceding down is enough to toggle the slider.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
    }

    private void battery(int level, int status) {
        // Sticky, so it reaches the activity whether it registers before or after; scale 100 makes
        // the level a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }
}
