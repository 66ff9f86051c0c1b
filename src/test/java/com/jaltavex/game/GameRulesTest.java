/*
 * Checks the game rules directly on ClassicWorld, TextureAtlas and Player, without rendering.
 * Player tests stand on arena() and advance with run(), whose fixed 0.05 s frames turn frame
 * counts into seconds (20 frames = 1 s). pixel() reads colours from the atlas's private bitmap.
 */
package com.jaltavex.game;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jaltavex.launcher.ContentRoot;
import com.jaltavex.launcher.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The rules the game rests on: terrain, meshing, the atlas, collision, targeting and flying. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void terrainIsLayeredDeterministicAndUnloadsOutsideRenderDistance() {
        ClassicWorld world = new ClassicWorld();
        world.ensureAround(0, 0);
        // Loading around the origin yields exactly 81 chunks.
        assertEquals(81, world.chunksSnapshot().size());
        // Bottom-up the column is bedrock at y 0, stone through 15, dirt from 16, grass at 20,
        // then air, so surfaceY gives 20, the highest solid block.
        assertEquals(BlockType.BEDROCK, world.get(0, 0, 0));
        assertEquals(BlockType.STONE, world.get(0, 15, 0));
        assertEquals(BlockType.DIRT, world.get(0, 16, 0));
        assertEquals(BlockType.GRASS, world.get(0, 20, 0));
        assertEquals(BlockType.AIR, world.get(0, 21, 0));
        assertEquals(20, world.surfaceY(0, 0));

        // With a buffer id on all 81 chunks, moving to x = 1000 unloads every one, hands back 81
        // ids to free and reads the old spot as AIR; coming back regenerates the grass, so the
        // edit is not kept after unload.
        world.set(0, 20, 0, BlockType.AIR);
        world.chunksSnapshot().forEach(c -> c.vbo = 7);
        world.ensureAround(1000, 0);
        assertEquals(81, world.drainRetiredVbos().length);
        assertEquals(BlockType.AIR, world.get(0, 0, 0));
        world.ensureAround(0, 0);
        assertEquals(BlockType.GRASS, world.get(0, 20, 0));
    }

    @Test
    public void meshingCullsHiddenFacesButShowsFacesBehindLeaves() {
        ClassicWorld world = new ClassicWorld();
        TextureAtlas atlas = new TextureAtlas(context);
        world.set(8, 60, 8, BlockType.AIR);
        world.remeshDirty(atlas);
        ClassicWorld.Chunk chunk = world.chunksSnapshot().get(0);
        // Vertex count with the cell at y 60 empty.
        int base = chunk.vertexCount;
        world.set(8, 60, 8, BlockType.STONE);
        world.remeshDirty(atlas);
        // A lone cube shows 6 faces of 6 vertices each.
        assertEquals(base + 36, chunk.vertexCount);
        world.set(9, 60, 8, BlockType.STONE);
        world.remeshDirty(atlas);
        // The neighbour adds 36 but hides one face of each cube: 36 − 12 = 24 more.
        assertEquals(base + 60, chunk.vertexCount);
        // Leaves on the stone: the stone keeps its top face, the leaves lose their bottom one.
        world.set(8, 61, 8, BlockType.LEAVES);
        world.remeshDirty(atlas);
        // The leaves add 5 faces with the bottom hidden, and the stone top stays: 60 + 30 = 90.
        assertEquals(base + 90, chunk.vertexCount);
        assertEquals(chunk.vertexCount * 8, chunk.vertices.length);
    }

    @Test
    public void atlasPacksEachTextureOnceAndContentRootOverridesAssets() throws Exception {
        TextureAtlas bundled = new TextureAtlas(context);
        Set<String> corners = new HashSet<>();
        // No two textures may share a top-left corner, and each region must be square in UV units.
        for (String name : new String[]{"grass_top", "grass_side", "dirt", "stone", "sand", "wood_top",
                "wood_side", "leaves", "leaves_2", "leaves_3", "leaves_4", "bedrock"}) {
            TextureAtlas.UV uv = bundled.uv(name);
            assertTrue(corners.add(uv.u0 + "," + uv.v0));
            assertEquals(uv.u1 - uv.u0, uv.v1 - uv.v0, 1e-6f);
        }
        assertEquals(Color.rgb(128, 128, 128), pixel(bundled, "stone"));

        // A solid red PNG at the content root's textures/blocks/stone.png replaces the bundled
        // stone in a newly built atlas; dirt, with no file there, keeps its bundled colour.
        File overlay = new File(ContentRoot.contentRoot(context), "textures/blocks/stone.png");
        overlay.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(overlay)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Color.RED, pixel(new TextureAtlas(context), "stone"));
        assertEquals(Color.rgb(134, 96, 67), pixel(new TextureAtlas(context), "dirt"));
    }

    @Test
    public void collisionStopsAtWallsFloorAndCeiling() {
        ClassicWorld world = arena();
        Player player = new Player(world);
        assertEquals(46f, player.getFeet()[1], 0.01f);
        for (int z = -1; z <= 1; z++) {
            world.set(2, 46, z, BlockType.STONE);
            world.set(2, 47, z, BlockType.STONE);
        }
        player.setMove(1f, 0f);
        run(player, 20);
        // The wall spans y 46–47 and z −1..1; one second of walking +X stops the feet at 2 − 0.3,
        // the collision box's half width.
        assertEquals(2f - 0.3f, player.getFeet()[0], 0.01f);
        assertEquals(46f, player.getFeet()[1], 0.01f);

        player.setMove(0f, 0f);
        player.setJump(true);
        run(player, 2);
        player.setJump(false);
        run(player, 4);
        // The feet clear the wall's lower block, then land back on 46.
        assertTrue(player.getFeet()[1] > 47f);
        run(player, 20);
        assertEquals(46f, player.getFeet()[1], 0.01f);

        // A block above column x = 1, where the player stands at 1.7, caps the jump: feet stay
        // below 48 − 1.8 = 46.2, so a 1.8-high body never enters it.
        world.set(1, 48, 0, BlockType.STONE);
        player.setJump(true);
        run(player, 10);
        assertTrue(player.getFeet()[1] < 48f - 1.8f);
    }

    @Test
    public void breakingStaysWithinReachAndPlacingAvoidsThePlayer() {
        ClassicWorld world = arena();
        Player player = new Player(world);
        for (int z : new int[]{-1, -2, -3, -6}) world.set(0, 47, z, BlockType.STONE);
        player.setBreaking(true);
        // Breaking toward −Z: 10 frames clear through z = −2, 20 more clear −3, and −6 stays out
        // of reach.
        run(player, 10);
        assertEquals(BlockType.AIR, world.get(0, 47, -2));
        assertEquals(BlockType.STONE, world.get(0, 47, -3));
        run(player, 20);
        assertEquals(BlockType.AIR, world.get(0, 47, -3));
        assertEquals(BlockType.STONE, world.get(0, 47, -6));
        player.setBreaking(false);

        // Against the +Z face of the target, unless that cell is inside the player.
        player.selectHotbar(2);
        world.set(0, 47, -1, BlockType.DIRT);
        // Slot 2 holds stone, as the second placement shows; this first one would land in the
        // player's own cell, so nothing is placed.
        player.placeBlock();
        assertEquals(BlockType.AIR, world.get(0, 47, 0));
        world.set(0, 47, -1, BlockType.AIR);
        world.set(0, 47, -3, BlockType.DIRT);
        player.placeBlock();
        assertEquals(BlockType.STONE, world.get(0, 47, -2));

        player.addLook(0f, 10f);
        run(player, 1);
        // The pitch clamps just short of ±π/2 (about 1.571), however large the look delta.
        assertTrue(player.getPitch() < Math.PI / 2 && player.getPitch() > 1.5f);
        player.addLook(0f, -20f);
        run(player, 1);
        assertTrue(player.getPitch() > -Math.PI / 2 && player.getPitch() < -1.5f);
    }

    @Test
    public void holdingJumpThreeSecondsTogglesFlyingOncePerHold() {
        Player player = new Player(arena());
        player.setJump(true);
        // 59 frames is 2.95 s, short of the 3 s hold; 61 frames (3.05 s) turns flying on, and 80
        // more held frames climb past 55 without toggling back.
        run(player, 59);
        assertFalse(player.isFlying());
        run(player, 2);
        assertTrue(player.isFlying());
        run(player, 80);
        assertTrue(player.isFlying());
        float risen = player.getFeet()[1];
        assertTrue(risen > 55f);
        player.setJump(false);
        run(player, 20);
        // No gravity in flight: the height holds for a second after release.
        assertEquals(risen, player.getFeet()[1], 0.001f);
        player.setJump(true);
        // A second 3 s hold turns flying off, and the player falls back to the floor.
        run(player, 61);
        player.setJump(false);
        assertFalse(player.isFlying());
        run(player, 60);
        assertEquals(46f, player.getFeet()[1], 0.01f);
    }

    /** A one-block stone floor at y = 45, above every tree, so the player spawns at y = 46. */
    private static ClassicWorld arena() {
        ClassicWorld world = new ClassicWorld();
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) world.set(x, 45, z, BlockType.STONE);
        return world;
    }

    private static void run(Player player, int frames) {
        for (int i = 0; i < frames; i++) player.update(0.05f);
    }

    private static int pixel(TextureAtlas atlas, String name) {
        Bitmap bitmap = (Bitmap) Screen.field(atlas, "bitmap");
        TextureAtlas.UV uv = atlas.uv(name);
        // Samples 8 pixels right and down from the tile's top-left UV corner, scaled to the bitmap
        // size.
        return bitmap.getPixel((int) (uv.u0 * bitmap.getWidth()) + 8, (int) (uv.v0 * bitmap.getHeight()) + 8);
    }
}
