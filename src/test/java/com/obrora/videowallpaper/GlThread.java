package com.obrora.videowallpaper;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Plays the device's GL thread: calls the renderer's callbacks with a GL10 that records the calls
 * made on it, with the vertex and texture coordinates given at the last draw.
 */
class GlThread {
    final List<String> calls = new ArrayList<>();
    final List<List<Object>> args = new ArrayList<>();
    float[] vertices;
    float[] texCoords;

    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, arguments) -> {
                calls.add(method.getName());
                args.add(arguments == null ? List.of() : Arrays.asList(arguments));
                if (method.getName().equals("glVertexPointer"))
                    vertices = floats((FloatBuffer) arguments[3]);
                if (method.getName().equals("glTexCoordPointer"))
                    texCoords = floats((FloatBuffer) arguments[3]);
                return null;
            });

    private final GLWallpaperService.Renderer renderer;

    GlThread(GLWallpaperService.Renderer renderer, int width, int height) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
    }

    private static float[] floats(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        buffer.duplicate().get(values);
        return values;
    }

    List<Object> lastArgs(String call) {
        return args.get(calls.lastIndexOf(call));
    }

    /** Draws once and returns whether the quad was drawn. */
    boolean draw() {
        int before = calls.size();
        renderer.onDrawFrame(gl);
        return calls.subList(before, calls.size()).contains("glDrawArrays");
    }

    /** Draws every 10 ms until the first chunk of frames is loaded and the quad is drawn. */
    void drawUntilLoaded() throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            if (draw())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("no frame drawn");
    }
}
