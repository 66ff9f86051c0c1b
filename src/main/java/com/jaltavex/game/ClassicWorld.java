/*
 * Holds a generated block world split into 16x64x16 chunks kept in a map, creating chunks on
 * demand within a square around a position and unloading the rest. Terrain height comes from a sum
 * of sine and cosine waves over world coordinates, topped by grass or sand, with trees planted on
 * a sparse grid. A block change marks its chunk dirty, and also marks adjacent chunks when it lies
 * on a border. remeshDirty then rebuilds dirty chunks into flat triangle arrays and flags them for
 * upload. Buffer ids of unloaded chunks wait in a queue until drainRetiredVbos hands them out.
 */
package com.jaltavex.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClassicWorld {
    public static final int CHUNK_SIZE = 16;
    public static final int HEIGHT = 64;
    /**
     * Chunks kept loaded in each direction from the centre chunk, giving a 9x9 square of 81
     * chunks.
     */
    public static final int RENDER_DISTANCE = 4;

    public static final class ChunkCoord {
        public final int x, z;
        public ChunkCoord(int x, int z) { this.x = x; this.z = z; }
        @Override public boolean equals(Object o) {
            if (!(o instanceof ChunkCoord)) return false;
            ChunkCoord other = (ChunkCoord) o; return x == other.x && z == other.z;
        }
        /**
         * Mixes both axes so (1,0) and (0,1) hash to 31 and 1; together with equals this lets
         * ChunkCoord serve as a map and set key.
         */
        @Override public int hashCode() { return x * 31 + z; }
    }

    public static final class Chunk {
        public final ChunkCoord coord;
        /**
         * One byte per block holding BlockType.id, laid out by index(); 16*64*16 = 16384 bytes per
         * chunk.
         */
        private final byte[] blocks = new byte[CHUNK_SIZE * HEIGHT * CHUNK_SIZE];
        public float[] vertices = new float[0];
        public int vertexCount;
        /**
         * Buffer id set by the caller; 0 means none, and a nonzero id is queued in retiredVbos
         * when the chunk unloads.
         */
        public int vbo;
        /**
         * Starts true so a fresh chunk is meshed on the next remeshDirty; setLocal and
         * neighbouring changes set it again.
         */
        public boolean dirty = true;
        /**
         * Set by remeshDirty whenever vertices are replaced, to signal that they still need
         * uploading.
         */
        public boolean uploadPending;

        private Chunk(ChunkCoord coord) { this.coord = coord; }

        /**
         * Out-of-range local coordinates read as AIR; the & 0xFF turns the signed byte back into
         * 0..255 before the lookup.
         */
        public BlockType getLocal(int x, int y, int z) {
            if (x < 0 || y < 0 || z < 0 || x >= CHUNK_SIZE || y >= HEIGHT || z >= CHUNK_SIZE) return BlockType.AIR;
            return BlockType.fromId(blocks[index(x, y, z)] & 0xFF);
        }

        /**
         * Out-of-range writes are dropped, which clips trunks and leaves that reach past the top
         * of the chunk.
         */
        private void setLocal(int x, int y, int z, BlockType type) {
            if (x < 0 || y < 0 || z < 0 || x >= CHUNK_SIZE || y >= HEIGHT || z >= CHUNK_SIZE) return;
            blocks[index(x, y, z)] = type.id;
            dirty = true;
        }

        /**
         * x varies fastest, then z, then y; for example, (x 1, y 2, z 3) maps to (2*16+3)*16+1 =
         * 561.
         */
        private static int index(int x, int y, int z) { return (y * CHUNK_SIZE + z) * CHUNK_SIZE + x; }
    }

    private final Map<ChunkCoord, Chunk> chunks = new HashMap<>();
    private final List<Integer> retiredVbos = new ArrayList<>();

    public synchronized List<Chunk> chunksSnapshot() { return new ArrayList<>(chunks.values()); }
    /**
     * Copies and empties the queue in one locked step, so each id is handed out once.
     */
    public int[] drainRetiredVbos() {
        synchronized (this) {
            int[] out = new int[retiredVbos.size()];
            for (int i = 0; i < out.length; i++) out[i] = retiredVbos.get(i);
            retiredVbos.clear();
            return out;
        }
    }

    /**
     * floorDiv picks the chunk and floorMod the local cell, so x = -1 lands in chunk -1 at local
     * 15. Heights outside 0..63 and chunks not loaded read as AIR; nothing is generated here.
     */
    public BlockType get(int x, int y, int z) {
        if (y < 0 || y >= HEIGHT) return BlockType.AIR;
        Chunk chunk = chunks.get(chunkCoord(x, z));
        return chunk == null ? BlockType.AIR : chunk.getLocal(Math.floorMod(x, CHUNK_SIZE), y, Math.floorMod(z, CHUNK_SIZE));
    }

    /**
     * Creates the chunk first if it is absent, so writing outside the loaded area generates
     * terrain there before the block is placed.
     */
    public synchronized void set(int x, int y, int z, BlockType type) {
        if (y < 0 || y >= HEIGHT) return;
        ChunkCoord coord = chunkCoord(x, z);
        ensureChunk(coord);
        Chunk chunk = chunks.get(coord);
        int local_x = Math.floorMod(x, CHUNK_SIZE), local_z = Math.floorMod(z, CHUNK_SIZE);
        chunk.setLocal(local_x, y, local_z, type);
        // A block on a chunk edge decides which faces the neighbouring chunk shows, so that chunk
        // must remesh too; local_x 0, for example, dirties the chunk at lower x.
        if (local_x == 0) markDirty(new ChunkCoord(coord.x - 1, coord.z));
        if (local_x == CHUNK_SIZE - 1) markDirty(new ChunkCoord(coord.x + 1, coord.z));
        if (local_z == 0) markDirty(new ChunkCoord(coord.x, coord.z - 1));
        if (local_z == CHUNK_SIZE - 1) markDirty(new ChunkCoord(coord.x, coord.z + 1));
    }

    public boolean isSolid(int x, int y, int z) { return get(x, y, z).collidable(); }

    /**
     * Recentres the 9x9 square on the chunk containing the position, generating missing chunks and
     * unloading the rest; worldX 35.5 gives chunk 2, so chunks -2 to 6 stay on that axis.
     */
    public synchronized void ensureAround(float worldX, float worldZ) {
        int center_x = floorDivWorld(worldX), center_z = floorDivWorld(worldZ);
        Set<ChunkCoord> wanted = new HashSet<>();
        for (int z = -RENDER_DISTANCE; z <= RENDER_DISTANCE; z++)
            for (int x = -RENDER_DISTANCE; x <= RENDER_DISTANCE; x++) {
                ChunkCoord coord = new ChunkCoord(center_x + x, center_z + z);
                wanted.add(coord); ensureChunk(coord);
            }
        List<ChunkCoord> unload = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its entrySet throws ConcurrentModificationException.
        for (Map.Entry<ChunkCoord, Chunk> entry : chunks.entrySet()) {
            if (!wanted.contains(entry.getKey())) {
                // The buffer id is queued before the chunk is dropped, so the buffer can still be
                // released after the chunk is gone.
                if (entry.getValue().vbo != 0) retiredVbos.add(entry.getValue().vbo);
                unload.add(entry.getKey());
            }
        }
        for (ChunkCoord coord : unload) chunks.remove(coord);
    }

    /**
     * Rebuilds only dirty chunks; meshing reads neighbours through get, so adjacent loaded chunks
     * decide which border faces appear.
     */
    public synchronized void remeshDirty(TextureAtlas atlas) {
        for (Chunk chunk : chunks.values()) {
            if (!chunk.dirty) continue;
            chunk.vertices = buildMesh(chunk, atlas);
            // Each vertex is eight floats: position xyz, texture uv and face normal xyz.
            chunk.vertexCount = chunk.vertices.length / 8;
            chunk.dirty = false;
            chunk.uploadPending = true;
        }
    }

    /**
     * Scans down from the top for the highest collidable block; returns 0 when the column is empty
     * or not loaded.
     */
    public int surfaceY(int x, int z) {
        for (int y = HEIGHT - 1; y >= 0; y--) if (isSolid(x, y, z)) return y;
        return 0;
    }

    /**
     * Floors before converting so negative positions round down; -0.5 / 16 gives chunk -1, not 0.
     */
    private static int floorDivWorld(float value) { return (int) Math.floor(value / CHUNK_SIZE); }
    private static ChunkCoord chunkCoord(int x, int z) { return new ChunkCoord(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE)); }
    private void markDirty(ChunkCoord coord) { Chunk chunk = chunks.get(coord); if (chunk != null) chunk.dirty = true; }

    private void ensureChunk(ChunkCoord coord) {
        if (chunks.containsKey(coord)) return;
        // Dirties the four loaded neighbours, whose border faces were built while this chunk read
        // as AIR.
        Chunk chunk = new Chunk(coord); generate(chunk); chunks.put(coord, chunk);
        markDirty(new ChunkCoord(coord.x - 1, coord.z));
        markDirty(new ChunkCoord(coord.x + 1, coord.z));
        markDirty(new ChunkCoord(coord.x, coord.z - 1));
        markDirty(new ChunkCoord(coord.x, coord.z + 1));
    }

    /**
     * Sums three waves with amplitudes 5, 3 and 2 around a base of 18, then truncates and clamps
     * to 6..52. At x 0, z 0 the terms are 0, 0 and 2, giving height 20.
     */
    private static int heightAt(int x, int z) {
        double base = Math.sin(x * 0.11) * Math.cos(z * 0.09) * 5.0;
        base = base + Math.sin((x + z) * 0.05) * 3.0 + Math.cos(x * 0.03 - z * 0.04) * 2.0;
        return Math.max(6, Math.min(52, (int) ((float) base + 18.0F)));
    }

    /**
     * Fills every column: bedrock at y 0, stone up to five below the surface, four dirt layers
     * below it, then a top block at the surface height.
     */
    private static void generate(Chunk chunk) {
        int origin_x = chunk.coord.x * CHUNK_SIZE, origin_z = chunk.coord.z * CHUNK_SIZE;
        for (int z = 0; z < CHUNK_SIZE; z++) for (int x = 0; x < CHUNK_SIZE; x++) {
            int world_x = origin_x + x, world_z = origin_z + z, height = heightAt(world_x, world_z);
            chunk.setLocal(x, 0, z, BlockType.BEDROCK);
            for (int y = 1; y < height; y++) chunk.setLocal(x, y, z, y < height - 4 ? BlockType.STONE : BlockType.DIRT);
            // Low columns become beach where |sin(0.2 * x)| exceeds 0.55; this depends on x alone,
            // so sand forms bands along z, and the top two blocks turn to sand.
            if (height <= 12 && Math.abs(Math.sin(world_x * 0.2)) > 0.55) {
                chunk.setLocal(x, height, z, BlockType.SAND);
                if (height > 1) chunk.setLocal(x, height - 1, z, BlockType.SAND);
            } else chunk.setLocal(x, height, z, BlockType.GRASS);
        }
        // Candidates sit at local 2, 7 and 12 on each axis, so a radius-2 canopy stays inside the
        // chunk. A candidate grows only when the weighted world position has its low three bits
        // zero.
        for (int z = 2; z < CHUNK_SIZE - 2; z += 5) for (int x = 2; x < CHUNK_SIZE - 2; x += 5) {
            int world_x = origin_x + x, world_z = origin_z + z;
            if (((world_x * 7481 + world_z * 9973) & 7) == 0) {
                int y = heightAt(world_x, world_z);
                // Requires grass on top, so sand columns never get trees; the trunk starts one
                // block above the surface.
                if (chunk.getLocal(x, y, z) == BlockType.GRASS) plantTree(chunk, x, y + 1, z, world_x, world_z);
            }
        }
        chunk.dirty = true;
    }

    private static void plantTree(Chunk chunk, int x, int y, int z, int world_x, int world_z) {
        // Trunk height is 4 to 7, from the low two bits of world_x + world_z; the grass under the
        // trunk becomes dirt.
        int h = 4 + ((world_x + world_z) & 3);
        chunk.setLocal(x, y - 1, z, BlockType.DIRT);
        for (int i = 0; i < h; i++) chunk.setLocal(x, y + i, z, BlockType.WOOD);
        int top = y + h;
        BlockType[] variants = {BlockType.LEAVES, BlockType.LEAVES2, BlockType.LEAVES3, BlockType.LEAVES4};
        BlockType leaves = variants[Math.floorMod(world_x + world_z, variants.length)];
        // Four leaf layers: two of radius 2 just below the trunk top, then two of radius 1. For y
        // 20 and h 5, the trunk is 20 to 24, top is 25, and the layers are 23 to 26.
        for (int yy = top - 2; yy <= top + 1; yy++) {
            int radius = yy >= top ? 1 : 2;
            for (int zz = -radius; zz <= radius; zz++) for (int xx = -radius; xx <= radius; xx++) {
                // Corners of each layer are skipped on an alternating pattern.
                if (Math.abs(xx) == radius && Math.abs(zz) == radius && ((xx + zz + yy) & 1) == 0) continue;
                int tx = x + xx, tz = z + zz;
                // Leaves go only into AIR cells inside this chunk, so the trunk survives the lower
                // layers and no leaf crosses the border.
                if (tx >= 0 && tx < CHUNK_SIZE && tz >= 0 && tz < CHUNK_SIZE && chunk.getLocal(tx, yy, tz) == BlockType.AIR)
                    chunk.setLocal(tx, yy, tz, leaves);
            }
        }
    }

    /**
     * Growable float buffer: capacity doubles, or jumps straight to the needed size if that is
     * larger, and toArray trims to the used length.
     */
    private static final class FloatBuilder {
        private float[] data = new float[32 * 1024]; private int size;
        void add(float... values) {
            int needed = size + values.length;
            if (needed > data.length) {
                float[] bigger = new float[Math.max(data.length * 2, needed)];
                System.arraycopy(data, 0, bigger, 0, size); data = bigger;
            }
            System.arraycopy(values, 0, data, size, values.length); size += values.length;
        }
        float[] toArray() { float[] out = new float[size]; System.arraycopy(data, 0, out, 0, size); return out; }
    }

    /**
     * Visits every cell and, for each solid block, adds a face toward each side whose neighbour is
     * empty or leaves. Neighbours come from get in world coordinates, so border faces depend on
     * the adjacent chunk being loaded.
     */
    private float[] buildMesh(Chunk chunk, TextureAtlas atlas) {
        FloatBuilder builder = new FloatBuilder(); int origin_x = chunk.coord.x * CHUNK_SIZE, origin_z = chunk.coord.z * CHUNK_SIZE;
        for (int z = 0; z < CHUNK_SIZE; z++) for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < CHUNK_SIZE; x++) {
            BlockType block = chunk.getLocal(x, y, z); if (!block.solid()) continue;
            for (Direction d : Direction.ALL) {
                int wx = origin_x + x, wy = y, wz = origin_z + z;
                BlockType neighbor = get(wx + d.dx, wy + d.dy, wz + d.dz);
                // Cull hidden faces, but reveal opaque blocks through transparent
                // leaves while adjacent leaves continue to share/cull faces.
                if (block.transparent() && neighbor.transparent()) continue;
                // Stone beside leaves draws that face, while stone beside stone and leaves beside
                // leaves draw none.
                if (!neighbor.solid() || neighbor.transparent()) addFace(builder, atlas.uv(block.textureName(d)), wx, wy, wz, d);
            }
        }
        return builder.toArray();
    }

    /**
     * Each face is two triangles sharing a diagonal, six vertices in all; on side faces v0 sits at
     * the top edge and v1 at the bottom.
     */
    private static void addFace(FloatBuilder builder, TextureAtlas.UV uv, float x, float y, float z, Direction d) {
        switch (d) {
            case POS_X: vertex(builder, x + 1, y, z, uv.u1, uv.v1, d); vertex(builder, x + 1, y + 1, z, uv.u1, uv.v0, d); vertex(builder, x + 1, y + 1, z + 1, uv.u0, uv.v0, d); vertex(builder, x + 1, y, z, uv.u1, uv.v1, d); vertex(builder, x + 1, y + 1, z + 1, uv.u0, uv.v0, d); vertex(builder, x + 1, y, z + 1, uv.u0, uv.v1, d); break;
            case NEG_X: vertex(builder, x, y, z + 1, uv.u1, uv.v1, d); vertex(builder, x, y + 1, z + 1, uv.u1, uv.v0, d); vertex(builder, x, y + 1, z, uv.u0, uv.v0, d); vertex(builder, x, y, z + 1, uv.u1, uv.v1, d); vertex(builder, x, y + 1, z, uv.u0, uv.v0, d); vertex(builder, x, y, z, uv.u0, uv.v1, d); break;
            case POS_Y: vertex(builder, x, y + 1, z, uv.u0, uv.v1, d); vertex(builder, x + 1, y + 1, z, uv.u1, uv.v1, d); vertex(builder, x + 1, y + 1, z + 1, uv.u1, uv.v0, d); vertex(builder, x, y + 1, z, uv.u0, uv.v1, d); vertex(builder, x + 1, y + 1, z + 1, uv.u1, uv.v0, d); vertex(builder, x, y + 1, z + 1, uv.u0, uv.v0, d); break;
            case NEG_Y: vertex(builder, x, y, z + 1, uv.u0, uv.v0, d); vertex(builder, x + 1, y, z + 1, uv.u1, uv.v0, d); vertex(builder, x + 1, y, z, uv.u1, uv.v1, d); vertex(builder, x, y, z + 1, uv.u0, uv.v0, d); vertex(builder, x + 1, y, z, uv.u1, uv.v1, d); vertex(builder, x, y, z, uv.u0, uv.v1, d); break;
            case POS_Z: vertex(builder, x + 1, y, z + 1, uv.u1, uv.v1, d); vertex(builder, x + 1, y + 1, z + 1, uv.u1, uv.v0, d); vertex(builder, x, y + 1, z + 1, uv.u0, uv.v0, d); vertex(builder, x + 1, y, z + 1, uv.u1, uv.v1, d); vertex(builder, x, y + 1, z + 1, uv.u0, uv.v0, d); vertex(builder, x, y, z + 1, uv.u0, uv.v1, d); break;
            case NEG_Z: vertex(builder, x, y, z, uv.u0, uv.v1, d); vertex(builder, x, y + 1, z, uv.u0, uv.v0, d); vertex(builder, x + 1, y + 1, z, uv.u1, uv.v0, d); vertex(builder, x, y, z, uv.u0, uv.v1, d); vertex(builder, x + 1, y + 1, z, uv.u1, uv.v0, d); vertex(builder, x + 1, y, z, uv.u1, uv.v1, d); break;
        }
    }

    private static void vertex(FloatBuilder builder, float x, float y, float z, float u, float v, Direction d) {
        builder.add(x, y, z, u, v, d.dx, d.dy, d.dz);
    }
}
