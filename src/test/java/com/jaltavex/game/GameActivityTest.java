/*
 * Runs GameActivity end to end under Robolectric. Setup builds the activity and looks up its
 * renderer, touch controls and world by field name. Each test sends MotionEvents straight to the
 * controls view and moves the game forward with frames. frames waits 50 ms on the main looper and
 * then draws one frame, so twenty frames are about one second of play. The assertions then check
 * the feet position, the world's blocks and which views are visible.
 */
package com.jaltavex.game;

import static com.jaltavex.launcher.Screen.field;
import static com.jaltavex.launcher.Screen.idle;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The game through GameActivity, started from the Intent that the launcher's Play sends. The GL
 * thread's part is done here: onSurfaceCreated, onSurfaceChanged, then one onDrawFrame per 50 ms.
 * On the default 320x470 screen the joystick centre is (80, 340), the jump button (232, 374), the
 * pause and info buttons (54, 22) and (94, 22), hotbar slot 1 (161, 438).
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity activity;
    private GameRenderer renderer;
    private TouchControlsView controls;
    private ClassicWorld world;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(GameActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)).setup().get();
        renderer = (GameRenderer) field(activity, "renderer");
        controls = (TouchControlsView) field(activity, "controls");
        world = (ClassicWorld) field(renderer, "world");
        // The surface is sized to 1280x720 for the renderer alone, and one frame gives the player
        // a first update before any test runs.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        frames(1);
    }

    @Test
    public void startGeneratesWorldAroundPlayerStandingOnTerrain() {
        // 81 is a 9 by 9 grid of chunks, the same grid the info panel reports.
        assertEquals(81, renderer.getLoadedChunks());
        float[] feet = renderer.getFeet();
        // heightAt(0, 0) is 20, so the player stands on the grass at y = 21.
        assertEquals(21f, feet[1], 0.01f);
        assertEquals(BlockType.GRASS, world.get(0, 20, 0));
        // Every chunk must be meshed by now, with no pending rebuild and some vertices.
        assertTrue(world.chunksSnapshot().stream().allMatch(c -> !c.dirty && c.vertexCount > 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        ClassicHotbarView hotbar = (ClassicHotbarView) controls.getChildAt(5);
        assertTrue(hotbar.getWidth() > 0 && hotbar.getSelected() == 0);
        // Ten frames standing still leave the feet where they were, which shows the spawn rests on
        // the terrain.
        frames(10);
        assertArrayEquals(feet, renderer.getFeet(), 0.01f);
    }

    @Test
    public void joystickWalksAndRightHalfDragTurns() {
        touch(MotionEvent.ACTION_DOWN, 80, 340);
        // Dragging 48 px up from the joystick centre pushes it fully forward.
        touch(MotionEvent.ACTION_MOVE, 80, 292);
        frames(6);
        touch(MotionEvent.ACTION_UP, 80, 292);
        float[] feet = renderer.getFeet();
        // Forward at yaw 0 is -Z.
        assertEquals(0.5f, feet[0], 0.01f);
        assertTrue(feet[2] < -0.5f);

        // 349 px * 0.0045 turns about 90 degrees left, so forward becomes -X.
        touch(MotionEvent.ACTION_DOWN, 300, 100);
        // The drag from x 300 to x -49 covers 349 px and may leave the screen.
        touch(MotionEvent.ACTION_MOVE, -49, 100);
        touch(MotionEvent.ACTION_UP, -49, 100);
        touch(MotionEvent.ACTION_DOWN, 80, 340);
        touch(MotionEvent.ACTION_MOVE, 80, 292);
        frames(6);
        touch(MotionEvent.ACTION_UP, 80, 292);
        assertTrue(renderer.getFeet()[0] < -0.5f);
        // Z staying within 0.02 shows the second walk went purely along -X.
        assertEquals(feet[2], renderer.getFeet()[2], 0.02f);
    }

    @Test
    public void jumpAndHoldThreeSecondsToFly() {
        touch(MotionEvent.ACTION_DOWN, 232, 374);
        frames(4);
        touch(MotionEvent.ACTION_UP, 232, 374);
        // Four frames of holding jump, about 0.2 s, lift the player more than half a block.
        assertTrue(renderer.getFeet()[1] > 21.5f);
        frames(20);
        assertEquals(21f, renderer.getFeet()[1], 0.01f);
        Button jump = (Button) controls.getChildAt(2);
        assertEquals("JUMP", jump.getText().toString());

        touch(MotionEvent.ACTION_DOWN, 232, 374);
        // 61 frames is just over 3 s, which passes the three-second hold needed to toggle flying.
        frames(61);
        assertTrue(renderer.isFlying());
        // The idle gives the jump button time to relabel for flying.
        idle(250);
        assertEquals("FLY \u2191\n3s", jump.getText().toString());
        float rising = renderer.getFeet()[1];
        frames(5);
        // Rising at 6 blocks per second, five frames (0.25 s) climb about 1.5 blocks.
        assertTrue(renderer.getFeet()[1] > rising + 1f);
        touch(MotionEvent.ACTION_UP, 232, 374);
        float hover = renderer.getFeet()[1];
        frames(10);
        // Releasing jump while flying sets the vertical speed to zero, so the height holds.
        assertEquals(hover, renderer.getFeet()[1], 0.001f);
    }

    @Test
    public void holdingLeftHalfBreaksOneBlockAtATime() {
        lookStraightDown();
        touch(MotionEvent.ACTION_DOWN, 80, 150);
        // With frames 50 ms apart and a 0.3 s break interval, the first frame breaks a block and
        // the seventh breaks the next; frames eight to ten fall short of a third.
        frames(10);
        touch(MotionEvent.ACTION_UP, 80, 150);
        // Half a second of holding breaks two blocks of the column below, not ten.
        assertEquals(BlockType.AIR, world.get(0, 20, 0));
        assertEquals(BlockType.AIR, world.get(0, 19, 0));
        assertEquals(BlockType.DIRT, world.get(0, 18, 0));
        frames(20);
        assertEquals(BlockType.DIRT, world.get(0, 18, 0));
        // With both blocks gone the player falls onto the dirt at y 18, so the feet rest at 19.
        assertEquals(19f, renderer.getFeet()[1], 0.01f);

        // Lifted over the pause button, the finger still stops breaking.
        touch(MotionEvent.ACTION_DOWN, 80, 150);
        touch(MotionEvent.ACTION_MOVE, 54, 22);
        touch(MotionEvent.ACTION_UP, 54, 22);
        frames(20);
        assertEquals(BlockType.DIRT, world.get(0, 18, 0));
    }

    @Test
    public void tapPlacesSelectedHotbarBlockButNeverInsidePlayer() {
        // The eye is at 22.62 and looks along -Z, so the ray meets this stone first.
        world.set(0, 22, -2, BlockType.STONE);
        // Slot 1 holds DIRT.
        tap(161, 438);
        assertEquals(1, ((ClassicHotbarView) controls.getChildAt(5)).getSelected());
        tap(240, 100);
        frames(1);
        // Against the +Z face of the targeted stone.
        assertEquals(BlockType.DIRT, world.get(0, 22, -1));

        lookStraightDown();
        tap(240, 100);
        frames(1);
        // Looking down targets the grass at y 20, and its top face would put the block inside the
        // player, so nothing is placed.
        assertEquals(BlockType.AIR, world.get(0, 21, 0));
    }

    @Test
    public void pauseResumeAndExit() {
        ViewGroup pause = (ViewGroup) field(activity, "pauseOverlay");
        tap(54, 22);
        idle(200);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, controls.getVisibility());
        // Feet that stay put while a move is set show that the player does not update while
        // paused.
        renderer.setMove(0f, 1f);
        frames(5);
        assertEquals(0.5f, renderer.getFeet()[2], 0.001f);

        // Back while paused resumes the game.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(200);
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(200);
        pause.getChildAt(0).performClick();
        idle(200);
        assertEquals(View.GONE, pause.getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ((ViewGroup) pause.getChildAt(1)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoButtonShowsFpsCpuPositionAndChunks() {
        TextView info = (TextView) field(activity, "infoPanel");
        tap(94, 22);
        idle(200);
        assertEquals(View.VISIBLE, info.getVisibility());
        String text = info.getText().toString();
        assertTrue(text, text.contains("FPS") && text.contains("CPU") && text.contains("XYZ 0.5  21.0  0.5")
                && text.contains("Heatmap 9x9  Chunks 81"));
        tap(94, 22);
        idle(50);
        assertEquals(View.GONE, info.getVisibility());
    }

    private void lookStraightDown() {
        touch(MotionEvent.ACTION_DOWN, 240, 100);
        touch(MotionEvent.ACTION_MOVE, 240, 300);
        // Two moves cover 360 px downward, and at 0.0045 rad per px that passes the 89-degree
        // pitch limit, so the pitch clamps.
        touch(MotionEvent.ACTION_MOVE, 240, 460);
        touch(MotionEvent.ACTION_UP, 240, 460);
        frames(1);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; the controls only read the action and
        // the coordinates.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        controls.dispatchTouchEvent(e);
        e.recycle();
        // idle(0) runs the main-looper tasks already due, so posted view changes take effect
        // before the next step.
        idle(0);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            idle(50);
            renderer.onDrawFrame(null);
        }
    }
}
