/*
 * Draws a block world with GLES 2, using ClassicWorld for chunk meshes, Player for movement and
 * TextureAtlas for the one texture. Each frame on the GL thread clamps dt, advances the player,
 * applies a queued placement, lets the world load and remesh around the player's feet, deletes
 * retired buffers, uploads pending chunk meshes, then builds a view from yaw and pitch and draws
 * every uploaded chunk. The input setters are called from the UI thread and forward to Player,
 * except place, which only sets a volatile flag so that placeBlock runs on the GL thread.
 * onSurfaceCreated compiles the program and marks all chunks for upload, so it must run before any
 * frame is drawn.
 */
package com.jaltavex.game;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 2 renderer for chunk terrain and player movement.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Interleaved vertex layout of position (3 floats), UV (2) and normal (3), giving a 32-byte
     * stride and byte offsets 0, 12 and 20.
     */
    private static final int FLOATS_PER_VERTEX = 8;
    private static final int STRIDE = FLOATS_PER_VERTEX * Float.BYTES;

    /**
     * Light is 0.55 + 0.45 * max(n·l, 0): a face turned away from the light gets 0.55, and a face
     * pointing straight at the normalised direction gets 1.0.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n"
                    + "attribute vec3 aPosition;\n"
                    + "attribute vec2 aUv;\n"
                    + "attribute vec3 aNormal;\n"
                    + "varying vec2 vUv;\n"
                    + "varying float vLight;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMvp * vec4(aPosition, 1.0);\n"
                    + "  vUv = aUv;\n"
                    + "  vec3 lightDir = normalize(vec3(0.35, 0.9, 0.25));\n"
                    + "  vLight = 0.55 + 0.45 * max(dot(aNormal, lightDir), 0.0);\n"
                    + "}\n";

    /**
     * Texels with alpha below 0.35 are discarded for cut-out leaves and similar blocks, and
     * everything drawn is fully opaque.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "varying vec2 vUv;\n"
                    + "varying float vLight;\n"
                    + "void main() {\n"
                    + "  vec4 color = texture2D(uTexture, vUv);\n"
                    + "  if (color.a < 0.35) discard;\n"
                    + "  gl_FragColor = vec4(color.rgb * vLight, 1.0);\n"
                    + "}\n";

    private final TextureAtlas atlas;
    private final ClassicWorld world = new ClassicWorld();
    private final Player player;

    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] mvp = new float[16];

    private int program;
    private int aPosition;
    private int aUv;
    private int aNormal;
    private int uMvp;
    private int uTexture;
    private int textureId;

    private long lastFrameNanos;
    /**
     * Average frame rate over windows of at least 0.25 s of accumulated dt, starting at 60 before
     * the first window closes.
     */
    private float fps = 60f;
    private int fpsFrames;
    private float fpsTime;

    /**
     * Written by GameActivity on the main thread and read in onDrawFrame on the GL thread, which
     * is why it is volatile.
     */
    public volatile boolean pauseRendering;
    private volatile boolean pendingPlace;

    public GameRenderer(Context context) {
        atlas = new TextureAtlas(context);
        player = new Player(world);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glClearColor(0.55f, 0.75f, 0.95f, 1f);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        // Culling is off, so faces draw whatever their winding order.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aUv = GLES20.glGetAttribLocation(program, "aUv");
        aNormal = GLES20.glGetAttribLocation(program, "aNormal");
        uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");

        // This runs for each new GL context. Buffer ids from an earlier context are not valid
        // here, so every chunk is reset to vbo 0 and gets a fresh buffer in uploadChangedChunks.
        textureId = atlas.createGLTexture();
        for (ClassicWorld.Chunk chunk : world.chunksSnapshot()) {
            chunk.vbo = 0;
            chunk.uploadPending = true;
        }
        // Resetting here keeps the first dt from spanning the time since construction.
        lastFrameNanos = SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Math.max guards a zero height; for example 1920 x 1080 gives an aspect of 1.78, with a
        // 70 degree vertical field of view and depth range 0.1 to 900.
        float aspect = (float) width / Math.max(1, height);
        Matrix.perspectiveM(projection, 0, 70f, aspect, 0.1f, 900.0f);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        long now = SystemClock.elapsedRealtimeNanos();
        // Clamps the step to between 0.0001 s and 0.05 s, so a 200 ms stall advances the player by
        // only 0.05 s. The timestamp is updated before the pause check, so resuming starts with a
        // small dt.
        float dt = Math.min(0.05f, Math.max(0.0001f, (now - lastFrameNanos) / 1_000_000_000f));
        lastFrameNanos = now;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // While paused the screen still clears to the sky colour, but nothing is simulated or
        // drawn.
        if (pauseRendering) return;

        player.update(dt);
        // Placement runs here on the GL thread, and several place calls within one frame result in
        // a single placement.
        if (pendingPlace) {
            pendingPlace = false;
            player.placeBlock();
        }

        float[] feet = player.getFeet();
        // World loading, remeshing, buffer deletion and uploads all finish before the draw loop,
        // so it reads this frame's vbo and vertexCount values.
        world.ensureAround(feet[0], feet[2]);
        world.remeshDirty(atlas);
        deleteRetiredBuffers();
        uploadChangedChunks();

        float eyeY = feet[1] + player.getEyeHeight();
        // Direction from yaw and pitch: yaw 0 and pitch 0 give (0, 0, -1); yaw π/2 gives (1, 0,
        // 0); positive pitch tilts the view downward because ly is -sin(pitch).
        float cosPitch = (float) Math.cos(player.getPitch());
        float lx = (float) Math.sin(player.getYaw()) * cosPitch;
        float ly = -(float) Math.sin(player.getPitch());
        float lz = -(float) Math.cos(player.getYaw()) * cosPitch;
        Matrix.setLookAtM(view, 0, feet[0], eyeY, feet[2], feet[0] + lx, eyeY + ly, feet[2] + lz, 0f, 1f, 0f);
        // No model matrix is applied, so chunk vertices are drawn as given, in world coordinates.
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uTexture, 0);

        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glEnableVertexAttribArray(aUv);
        GLES20.glEnableVertexAttribArray(aNormal);

        for (ClassicWorld.Chunk chunk : world.chunksSnapshot()) {
            // Skips chunks that have not been uploaded yet or whose mesh has no vertices.
            if (chunk.vbo == 0 || chunk.vertexCount == 0) continue;
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, chunk.vbo);
            GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
            GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, STRIDE, 12);
            GLES20.glVertexAttribPointer(aNormal, 3, GLES20.GL_FLOAT, false, STRIDE, 20);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, chunk.vertexCount);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        fpsFrames++;
        fpsTime += dt;
        // For example, 15 frames whose dt adds up to 0.25 s give 15 / 0.25 = 60 fps.
        if (fpsTime >= 0.25f) {
            fps = fpsFrames / fpsTime;
            fpsFrames = 0;
            fpsTime = 0f;
        }
    }

    public void setMove(float fx, float fz) { player.setMove(fx, fz); }

    public void addLook(float dx, float dy) { player.addLook(dx, dy); }

    public void setJump(boolean held) { player.setJump(held); }

    public void setBreaking(boolean breaking) { player.setBreaking(breaking); }

    public void place() { pendingPlace = true; }

    public void selectHotbar(int index) { player.selectHotbar(index); }

    public float[] getFeet() { return player.getFeet(); }

    public int getRenderDistance() { return ClassicWorld.RENDER_DISTANCE; }

    public float getFps() { return fps; }

    public boolean isFlying() { return player.isFlying(); }

    /**
     * Counts the world's current chunk snapshot, which is the figure the stats panel shows as
     * Chunks.
     */
    public int getLoadedChunks() { return world.chunksSnapshot().size(); }

    private void uploadChangedChunks() {
        for (ClassicWorld.Chunk chunk : world.chunksSnapshot()) {
            if (!chunk.uploadPending) continue;
            if (chunk.vbo == 0) {
                int[] out = new int[1];
                GLES20.glGenBuffers(1, out, 0);
                chunk.vbo = out[0];
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, chunk.vbo);
            // A new direct, native-order buffer is built for each upload because glBufferData
            // reads native memory. Its position is reset to 0 so GL reads from the first float.
            FloatBuffer wrapped = ByteBuffer.allocateDirect(chunk.vertices.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) wrapped.put(chunk.vertices)).position(0);
            // Replaces the whole buffer store, with size in bytes; for example 36 vertices of 8
            // floats are 288 floats, or 1152 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, chunk.vertices.length * Float.BYTES, wrapped, GLES20.GL_STATIC_DRAW);
            chunk.uploadPending = false;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void deleteRetiredBuffers() {
        // Buffer ids the world has retired are deleted here because GL calls must run on the GL
        // thread.
        int[] ids = world.drainRetiredVbos();
        if (ids.length > 0) {
            GLES20.glDeleteBuffers(ids.length, ids, 0);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A link failure deletes the program and throws with the driver's log, which stops the GL
        // thread's setup.
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("OpenGL program link failed: " + log);
        }
        // The shaders stay attached to the linked program, so deleting them here only frees them
        // once the program itself is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("OpenGL shader compile failed: " + log);
        }
        return shader;
    }
}
