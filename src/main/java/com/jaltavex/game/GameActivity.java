/*
 * Builds a full-screen landscape game screen by stacking, in one FrameLayout, a GL surface drawn
 * by GameRenderer, a touch-controls layer, a centred crosshair, a stats panel and a PauseOverlay.
 * Touch callbacks are forwarded to the renderer only while the game is not paused. Pausing, from
 * Back or the controls, clears held inputs and sets renderer.pauseRendering, and resuming reverses
 * both. Two main-thread runnables, flyTick and infoTick, are posted in onResume and removed in
 * onPause, so they never run while the activity is paused.
 */
package com.jaltavex.game;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jaltavex.launcher.SystemLoadMonitor;

/**
 * Full-screen immersive GLES2 game.
 */
public final class GameActivity extends AppCompatActivity
        implements TouchControlsView.Callbacks, PauseOverlay.Callbacks {

    private GLSurfaceView glView;
    private TouchControlsView controls;
    private TextView infoPanel;
    private PauseOverlay pauseOverlay;
    /**
     * Runs its GL callbacks on the GLSurfaceView's render thread, while the input methods below
     * call it from the main thread.
     */
    private GameRenderer renderer;

    /**
     * Records that the user wants the stats panel, and survives a pause even though the panel view
     * itself is hidden then.
     */
    private boolean infoVisible;
    /**
     * Gates every input callback and stops infoTick from rescheduling.
     */
    private boolean gamePaused;

    /**
     * Bound to the main looper so that posted runnables can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the info panel every 200 ms. It stops rescheduling itself once the panel is hidden
     * or the game is paused, and onInfoToggle, onResume and onResumeGame start it again.
     */
    private final Runnable infoTick = new Runnable() {
        @Override
        public void run() {
            refreshInfo();
            if (infoVisible && !gamePaused) {
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Copies renderer.isFlying() into the controls every 250 ms until the activity finishes, so
     * the controls' flying state lags by at most one tick.
     */
    private final Runnable flyTick = new Runnable() {
        @Override
        public void run() {
            if (renderer != null && controls != null) {
                controls.setFlying(renderer.isFlying());
            }
            if (!isFinishing()) {
                handler.postDelayed(this, 250);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Window features have to be requested before setContentView, which comes later in this
        // method.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        // RGBA 8-bit colour with a 24-bit depth buffer for the depth test GameRenderer enables,
        // and no stencil.
        glView.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        // Asks to keep the EGL context across onPause, so textures and chunk buffers can survive a
        // pause; if the context is still lost, GameRenderer.onSurfaceCreated recreates them.
        glView.setPreserveEGLContextOnPause(true);
        renderer = new GameRenderer(this);
        glView.setRenderer(renderer);
        // Frames keep coming while paused, and GameRenderer then only clears the screen.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        root.addView(glView, match());

        controls = new TouchControlsView(this, this);
        root.addView(controls, match());
        // Only the controls layer is inset by the system bars, so buttons stay clear of them while
        // the GL view still fills the whole screen.
        ViewCompat.setOnApplyWindowInsetsListener(controls, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Crosshair made of two centred bars, 22 by 2 dp and 2 by 22 dp.
        View reticleH = new View(this);
        reticleH.setBackgroundColor(0xF2FFFFFF);
        root.addView(reticleH, new FrameLayout.LayoutParams(dp(22), dp(2), Gravity.CENTER));
        View reticleV = new View(this);
        reticleV.setBackgroundColor(0xF2FFFFFF);
        root.addView(reticleV, new FrameLayout.LayoutParams(dp(2), dp(22), Gravity.CENTER));

        infoPanel = new TextView(this);
        infoPanel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        infoPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        infoPanel.setTextColor(0xF2FFFFFF);
        infoPanel.setBackgroundColor(0x8C000000);
        infoPanel.setPadding(dp(8), dp(6), dp(8), dp(6));
        infoPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        ip.topMargin = dp(48); ip.rightMargin = dp(12);
        root.addView(infoPanel, ip);

        // Added last so that it draws above every other layer.
        pauseOverlay = new PauseOverlay(this, this);
        root.addView(pauseOverlay, match());

        setContentView(root);

        // Back toggles the pause screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (gamePaused) onResumeGame(); else openPause();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (glView != null) glView.onResume();
        // onPause removes both runnables, so each resume starts exactly one new chain of each.
        handler.post(flyTick);
        // If the game is paused here, infoTick refreshes once and then stops rescheduling.
        if (infoVisible) handler.post(infoTick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(flyTick);
        handler.removeCallbacks(infoTick);
        if (glView != null) glView.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time the window regains focus.
        if (hasFocus) hideSystemUi();
    }

    @Override
    public void onMove(float fx, float fz) { if (!gamePaused) renderer.setMove(fx, fz); }

    @Override
    public void onLook(float dx, float dy) { if (!gamePaused) renderer.addLook(dx, dy); }

    @Override
    public void onJump(boolean held) { if (!gamePaused) renderer.setJump(held); }

    @Override
    public void onBreaking(boolean held) { if (!gamePaused) renderer.setBreaking(held); }

    @Override
    public void onPlace() { if (!gamePaused) renderer.place(); }

    @Override
    public void onSelectHotbar(int index) { if (!gamePaused) renderer.selectHotbar(index); }

    @Override
    public void onPauseRequested() {
        if (gamePaused) onResumeGame(); else openPause();
    }

    @Override
    public void onInfoToggle() {
        // Ignored while paused, since the panel is hidden then.
        if (gamePaused) return;
        infoVisible = !infoVisible;
        infoPanel.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
        // Removing first keeps at most one infoTick chain running.
        handler.removeCallbacks(infoTick);
        if (infoVisible) {
            refreshInfo();
            handler.post(infoTick);
        }
    }

    @Override
    public void onResumeGame() {
        gamePaused = false;
        // The renderer refreshes its frame timestamp even while paused, so the first frame after
        // this gets a small dt rather than the length of the pause.
        renderer.pauseRendering = false;
        pauseOverlay.hide();
        controls.setControlsVisible(true);
        if (infoVisible) {
            infoPanel.setVisibility(View.VISIBLE);
            handler.removeCallbacks(infoTick);
            handler.post(infoTick);
        }
        hideSystemUi();
    }

    @Override
    public void onExitGame() {
        finish();
    }

    private void openPause() {
        gamePaused = true;
        // Input callbacks drop events while paused, so without these resets a held move, break or
        // jump would still be active after resume.
        renderer.setMove(0f, 0f);
        renderer.setBreaking(false);
        renderer.setJump(false);
        renderer.pauseRendering = true;
        controls.setControlsVisible(false);
        // infoVisible is left unchanged, so onResumeGame shows the panel again. infoTick stops
        // rescheduling because gamePaused is now true.
        infoPanel.setVisibility(View.GONE);
        pauseOverlay.show();
    }

    private void refreshInfo() {
        if (renderer == null) return;
        // Samples the monitor on each refresh, that is every 200 ms while the panel shows, before
        // reading its CPU values.
        SystemLoadMonitor.get().sample();
        SystemLoadMonitor monitor = SystemLoadMonitor.get();
        float[] feet = renderer.getFeet();
        int viewDist = renderer.getRenderDistance();
        int loaded = renderer.getLoadedChunks();
        // Width of the square of chunks around the player, e.g. a render distance of 4 gives 4 * 2
        // + 1 = 9, shown as 9x9.
        int heatmapSide = viewDist * 2 + 1;
        // String.format uses the default locale, so decimal separators follow the device setting.
        infoPanel.setText(String.format("  %.0f FPS\n  CPU %.0f%%  Frei %.0f%%\n  GPU \u2014  Frei \u2014\n  XYZ %.1f  %.1f  %.1f\n  Heatmap %dx%d  Chunks %d  ",
                renderer.getFps(),
                monitor.getCpuLoad(),
                monitor.getCpuFree(),
                feet[0], feet[1], feet[2],
                heatmapSide, heatmapSide, loaded));
    }

    private void hideSystemUi() {
        // Hides the status and navigation bars and lays content out behind them; the sticky flag
        // lets a swipe show the bars briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private int dp(float v) {
        // Converts dp to whole pixels, e.g. at density 2.75, dp(22) = 60.5, which rounds to 61.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
