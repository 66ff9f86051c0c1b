package com.jaltavex.game;

/**
 * First-person player: an upright 0.6 x 1.8 box that walks, jumps, flies, breaks and places
 * blocks in a ClassicWorld. Input setters run on the UI thread; update and placeBlock run on the
 * GL thread. Yaw 0 faces -Z and a positive pitch looks down, as in GameRenderer's look vector.
 */
public final class Player {
    private static final float HALF_WIDTH = 0.3f;
    private static final float HEIGHT = 1.8f;
    private static final float EYE_HEIGHT = 1.62f;
    private static final float WALK_SPEED = 4.3f;
    private static final float GRAVITY = 24f;
    private static final float MAX_FALL_SPEED = 40f;
    private static final float JUMP_SPEED = 8f;
    private static final float FLY_RISE_SPEED = 6f;
    /** Holding jump this long toggles flying, once per hold. */
    private static final float FLY_TOGGLE_HOLD = 3f;
    private static final float REACH = 5f;
    /** A held break removes one block, then waits this long before the next. */
    private static final float BREAK_INTERVAL = 0.3f;
    /** Pitch stays this far short of straight up or down. */
    private static final float MAX_PITCH = (float) Math.toRadians(89);
    /** Gap kept between the box and a block it was pushed out of. */
    private static final float SKIN = 0.001f;
    private static final BlockType[] HOTBAR = {BlockType.GRASS, BlockType.DIRT, BlockType.STONE};

    private final ClassicWorld world;
    private float x, y, z;
    private float yaw, pitch;
    private float velocityY;
    private boolean onGround;
    private volatile boolean flying;

    private volatile float moveX, moveZ;
    private volatile boolean jumpHeld;
    private volatile boolean breaking;
    private volatile int selectedSlot;
    private float pendingYaw, pendingPitch;
    private float jumpHoldTime;
    private boolean flyToggledThisHold;
    private float breakCooldown;

    public Player(ClassicWorld world) {
        this.world = world;
        x = 0.5f;
        z = 0.5f;
        world.ensureAround(x, z);
        y = world.surfaceY((int) Math.floor(x), (int) Math.floor(z)) + 1;
    }

    public void setMove(float fx, float fz) { moveX = fx; moveZ = fz; }

    public synchronized void addLook(float dx, float dy) { pendingYaw += dx; pendingPitch += dy; }

    public void setJump(boolean held) { jumpHeld = held; }

    public void setBreaking(boolean breaking) { this.breaking = breaking; }

    public void selectHotbar(int index) { selectedSlot = index; }

    public float[] getFeet() { return new float[]{x, y, z}; }

    public float getEyeHeight() { return EYE_HEIGHT; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public boolean isFlying() { return flying; }

    public void update(float dt) {
        synchronized (this) {
            yaw += pendingYaw;
            pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch + pendingPitch));
            pendingYaw = 0f;
            pendingPitch = 0f;
        }

        boolean jump = jumpHeld;
        if (jump) {
            jumpHoldTime += dt;
            if (jumpHoldTime >= FLY_TOGGLE_HOLD && !flyToggledThisHold) {
                flying = !flying;
                flyToggledThisHold = true;
                velocityY = 0f;
            }
        } else {
            jumpHoldTime = 0f;
            flyToggledThisHold = false;
        }

        if (flying) {
            velocityY = jump ? FLY_RISE_SPEED : 0f;
        } else {
            if (jump && onGround) velocityY = JUMP_SPEED;
            velocityY = Math.max(-MAX_FALL_SPEED, velocityY - GRAVITY * dt);
        }

        // fx strafes to the right of the view, fz walks along it.
        float sin = (float) Math.sin(yaw), cos = (float) Math.cos(yaw);
        float fx = moveX, fz = moveZ;
        float dx = (cos * fx + sin * fz) * WALK_SPEED * dt;
        float dz = (sin * fx - cos * fz) * WALK_SPEED * dt;
        float dy = velocityY * dt;

        // Sub-steps under half a block, so a push-out only ever meets the block the box entered.
        int steps = (int) Math.ceil(Math.max(Math.abs(dy), Math.max(Math.abs(dx), Math.abs(dz))) / 0.45f);
        for (int i = 0; i < steps; i++) {
            moveAxis(0, dx / steps);
            moveAxis(2, dz / steps);
            moveAxis(1, dy / steps);
        }

        if (breaking) {
            breakCooldown -= dt;
            if (breakCooldown <= 0f) {
                int[] hit = target();
                if (hit != null) {
                    world.set(hit[0], hit[1], hit[2], BlockType.AIR);
                    breakCooldown = BREAK_INTERVAL;
                }
            }
        } else {
            breakCooldown = 0f;
        }
    }

    /** Places the selected hotbar block against the targeted face, unless it would overlap the player. */
    public void placeBlock() {
        int[] hit = target();
        if (hit == null) return;
        int bx = hit[0] + hit[3], by = hit[1] + hit[4], bz = hit[2] + hit[5];
        if (overlaps(bx, by, bz, x, y, z)) return;
        world.set(bx, by, bz, HOTBAR[selectedSlot]);
    }

    /**
     * Walks the block grid from the eye along the look vector up to REACH. Returns the first
     * non-air block and the normal of the face the ray entered by {x, y, z, nx, ny, nz}, or null.
     */
    private int[] target() {
        float cosPitch = (float) Math.cos(pitch);
        float[] dir = {(float) Math.sin(yaw) * cosPitch, -(float) Math.sin(pitch), -(float) Math.cos(yaw) * cosPitch};
        float[] pos = {x, y + EYE_HEIGHT, z};
        int[] cell = new int[3], step = new int[3], normal = new int[3];
        float[] tMax = new float[3], tDelta = new float[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(pos[a]);
            step[a] = dir[a] > 0 ? 1 : -1;
            tDelta[a] = dir[a] == 0 ? Float.POSITIVE_INFINITY : Math.abs(1f / dir[a]);
            float edge = dir[a] > 0 ? cell[a] + 1 - pos[a] : pos[a] - cell[a];
            tMax[a] = dir[a] == 0 ? Float.POSITIVE_INFINITY : edge * tDelta[a];
        }
        float t = 0f;
        while (t <= REACH) {
            if (world.get(cell[0], cell[1], cell[2]).solid()) {
                return new int[]{cell[0], cell[1], cell[2], normal[0], normal[1], normal[2]};
            }
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            tMax[a] += tDelta[a];
            cell[a] += step[a];
            normal[0] = normal[1] = normal[2] = 0;
            normal[a] = -step[a];
        }
        return null;
    }

    /** Moves along one axis (0 x, 1 y, 2 z); on a collision the box is pushed back against the block. */
    private void moveAxis(int axis, float d) {
        if (d == 0f) return;
        float nx = x + (axis == 0 ? d : 0), ny = y + (axis == 1 ? d : 0), nz = z + (axis == 2 ? d : 0);
        if (axis == 1) onGround = false;
        if (!collides(nx, ny, nz)) {
            x = nx; y = ny; z = nz;
            return;
        }
        if (axis == 0) {
            x = d > 0 ? (float) Math.floor(nx + HALF_WIDTH) - HALF_WIDTH - SKIN : (float) Math.floor(nx - HALF_WIDTH) + 1 + HALF_WIDTH + SKIN;
        } else if (axis == 2) {
            z = d > 0 ? (float) Math.floor(nz + HALF_WIDTH) - HALF_WIDTH - SKIN : (float) Math.floor(nz - HALF_WIDTH) + 1 + HALF_WIDTH + SKIN;
        } else {
            y = d > 0 ? (float) Math.floor(ny + HEIGHT) - HEIGHT - SKIN : (float) Math.floor(ny) + 1 + SKIN;
            onGround = d < 0;
            velocityY = 0f;
        }
    }

    private boolean collides(float px, float py, float pz) {
        for (int bx = (int) Math.floor(px - HALF_WIDTH); bx <= (int) Math.floor(px + HALF_WIDTH); bx++)
            for (int by = (int) Math.floor(py); by <= (int) Math.floor(py + HEIGHT); by++)
                for (int bz = (int) Math.floor(pz - HALF_WIDTH); bz <= (int) Math.floor(pz + HALF_WIDTH); bz++)
                    if (world.isSolid(bx, by, bz) && overlaps(bx, by, bz, px, py, pz)) return true;
        return false;
    }

    /** True when block (bx, by, bz) and the player's box with feet at (px, py, pz) share volume. */
    private static boolean overlaps(int bx, int by, int bz, float px, float py, float pz) {
        return px + HALF_WIDTH > bx && px - HALF_WIDTH < bx + 1
                && py + HEIGHT > by && py < by + 1
                && pz + HALF_WIDTH > bz && pz - HALF_WIDTH < bz + 1;
    }
}
