package com.obrora.videowallpaper.croptypes;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CropTypeCenterCropTest {

    private static float[] window(int screenWidth, int screenHeight, int bitmapWidth, int bitmapHeight) {
        UvQuad quad = new CropTypeCenterCrop(screenWidth, screenHeight).apply(bitmapWidth, bitmapHeight);
        return new float[] { quad.minU, quad.minV, quad.maxU, quad.maxV };
    }

    @Test
    public void cropsTheAxisThatOverflowsTheScreenAroundTheCentre() {
        // A square or wide frame on a portrait screen loses its sides.
        assertArrayEquals(new float[] { 0.21875f, 0, 0.78125f, 1 }, window(1080, 1920, 100, 100), 1e-5f);
        assertArrayEquals(new float[] { 0.359375f, 0, 0.640625f, 1 }, window(1080, 1920, 200, 100), 1e-5f);
        // A tall frame on a landscape screen loses its top and bottom.
        assertArrayEquals(new float[] { 0, 0.359375f, 1, 0.640625f }, window(1920, 1080, 100, 200), 1e-5f);
        // A frame wider than a landscape screen loses its sides, one narrower its top and bottom.
        assertArrayEquals(new float[] { 0.277778f, 0, 0.722222f, 1 }, window(1920, 1080, 400, 100), 1e-5f);
        assertArrayEquals(new float[] { 0, 0.05f, 1, 0.95f }, window(1600, 1200, 120, 100), 1e-5f);
    }
}
