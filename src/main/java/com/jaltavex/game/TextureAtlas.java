package com.jaltavex.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every block texture packed into one square bitmap of TILE-sized cells. Textures come from
 * textures/blocks/NAME.png through ContentRoot.open (ClassicHotbarView.load), so a file in the content root overrides the
 * bundled asset.
 */
public final class TextureAtlas {
    /** Texture rectangle inside the atlas, in 0..1 texture coordinates. */
    public static final class UV {
        public final float u0, v0, u1, v1;
        UV(float u0, float v0, float u1, float v1) { this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1; }
    }

    private static final int TILE = 16;

    private final Map<String, UV> uvs = new LinkedHashMap<>();
    private final Bitmap bitmap;

    public TextureAtlas(Context context) {
        for (BlockType type : BlockType.values()) {
            if (!type.solid()) continue;
            for (Direction d : Direction.ALL) uvs.put(type.textureName(d), null);
        }
        // Cells per side is a power of two, so the atlas stays a power-of-two square.
        int side = 1;
        while (side * side < uvs.size()) side *= 2;
        int size = side * TILE;
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[TILE * TILE];
        Context app = context.getApplicationContext();
        int i = 0;
        for (String name : uvs.keySet()) {
            int x = (i % side) * TILE, y = (i / side) * TILE;
            Bitmap texture = ClassicHotbarView.load(app, "textures/blocks/" + name + ".png");
            // A missing texture leaves its cell transparent, which the fragment shader discards.
            if (texture != null) {
                if (texture.getWidth() != TILE || texture.getHeight() != TILE) texture = Bitmap.createScaledBitmap(texture, TILE, TILE, false);
                texture.getPixels(pixels, 0, TILE, 0, 0, TILE, TILE);
                bitmap.setPixels(pixels, 0, TILE, x, y, TILE, TILE);
            }
            uvs.put(name, new UV((float) x / size, (float) y / size, (float) (x + TILE) / size, (float) (y + TILE) / size));
            i++;
        }
    }

    public UV uv(String name) { return uvs.get(name); }

    /** Uploads the atlas to the current GL context with nearest filtering; returns the texture id. */
    public int createGLTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }
}
