/*
 * Drives WallpaperService engines and VideoRenderer under Robolectric, with GlThread acting as the
 * device's GL thread, and checks what reaches GL: the viewport, the clear colour, the drawn quad
 * and the texture window. Which frame is on screen is read back from the texture coordinates by
 * matching them to the centre-crop window each frame gets on a 320x470 surface. Settings go into
 * the default shared preferences through save() before an engine is started.
 */
package com.obrora.videowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.obrora.videowallpaper.framespool.SequentialFramesPool;
import com.obrora.videowallpaper.renderer.VideoRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {

    /** Centre-crop minU and minV of frame0 (square), frame1 (2:1) and frame2 (1:2) on 320x470. */
    private static final float[][] CROP = { { 0.159574f, 0 }, { 0.329787f, 0 }, { 0, 0.132813f } };

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Robolectric builds and creates the service, and the engine it returns is cast to the app's
     * own engine type so the test can read its renderer and GL fields.
     */
    private static WallpaperService.WallpaperEngine start() {
        return (WallpaperService.WallpaperEngine) Robolectric.setupService(WallpaperService.class).onCreateEngine();
    }

    /**
     * Matches entries 4 and 5 of the last texture coordinates against each CROP row within 1e-4
     * and returns the first matching row index. For example, 0.3298 and 0 give 1, the 2:1 frame,
     * and any other window fails the test.
     */
    private static int frameShown(GlThread thread) {
        for (int i = 0; i < CROP.length; ++i)
            if (Math.abs(thread.texCoords[4] - CROP[i][0]) < 1e-4 && Math.abs(thread.texCoords[5] - CROP[i][1]) < 1e-4)
                return i;
        throw new AssertionError("unknown texture window " + Arrays.toString(thread.texCoords));
    }

    /**
     * commit() writes synchronously, so the value is stored before a later start() builds an
     * engine that reads it.
     */
    private void save(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    @Test
    public void startPlaysFramesInCyclicOrder() throws InterruptedException {
        WallpaperService.WallpaperEngine engine = start();
        // The renderer the engine keeps is the same object it handed to setRenderer.
        assertSame(engine.renderer, engine.glRenderer);
        assertEquals(GLWallpaperService.GLEngine.RENDERMODE_CONTINUOUSLY, engine.glRenderMode);

        // Building the thread runs surface creation and a 320x470 surface change before any draw.
        GlThread thread = new GlThread(engine.renderer, 320, 470);
        assertTrue(thread.calls.containsAll(List.of("glGenTextures", "glBindTexture", "glEnable")));
        assertEquals(List.of(0, 0, 320, 470), thread.lastArgs("glViewport"));

        // Frames decode in the background, so the first draws may not reach glDrawArrays;
        // drawUntilLoaded keeps drawing until one does.
        thread.drawUntilLoaded();
        assertEquals(List.of(GL10.GL_TRIANGLE_STRIP, 0, 4), thread.lastArgs("glDrawArrays"));
        // A video with no saved "timeout" changes frame every 42 ms, in the listed order, looping.
        int frame = frameShown(thread);
        // Each pass waits 100 ms, longer than one 42 ms interval, then draws once and expects
        // exactly the next frame, wrapping from 2 to 0.
        for (int i = 0; i < 4; ++i) {
            Thread.sleep(100);
            thread.draw();
            assertEquals((frame + 1) % CROP.length, frame = frameShown(thread));
        }
    }

    @Test
    public void clearsToBlackUntilLoadedThenAsksForFramesInOrder() throws Exception {
        List<String> frames = new TemplateSettings(context).getImagePathsArray();
        // A one-element array lets the anonymous pool read a flag the test flips later; while it
        // is true, init() does nothing and no chunk loads.
        boolean[] held = { true };
        // Records each frame index the renderer asks the pool for, in order.
        List<Integer> asked = new ArrayList<>();
        SequentialFramesPool pool = new SequentialFramesPool(context, frames) {
            @Override
            public void init() {
                if (!held[0])
                    super.init();
            }

            @Override
            public Bitmap getFrame(int frameNum) {
                asked.add(frameNum);
                return super.getFrame(frameNum);
            }
        };
        VideoRenderer renderer = new VideoRenderer(context, "video", pool);
        GlThread thread = new GlThread(renderer, 320, 0);
        // A surface height of 0 is taken as 1.
        assertEquals(List.of(0, 0, 320, 1), thread.lastArgs("glViewport"));

        // With nothing loaded, the draw clears to opaque black and issues no glDrawArrays.
        assertFalse(thread.draw());
        assertEquals(List.of(0f, 0f, 0f, 1f), thread.lastArgs("glClearColor"));
        assertTrue(thread.calls.contains("glClear"));

        // Releasing the hold and calling init() starts the real loading.
        held[0] = false;
        pool.init();
        thread.drawUntilLoaded();
        Thread.sleep(100);
        thread.draw();
        // Only two requests are expected: frame 0 for the first loaded draw and frame 1 for the
        // draw after the 100 ms pause, with none during the black draw before loading.
        assertEquals(List.of(0, 1), asked);
        // This renderer was built directly rather than by an engine, so the test releases it
        // itself.
        renderer.release();
    }

    @Test
    public void appTypeOrSavedTimeoutDecidesTheInterval() throws Exception {
        // A slideshow with no saved "timeout" keeps a frame for 4 s; a saved one wins for a video.
        VideoRenderer slideshow = new VideoRenderer(context, "slideshow",
                new SequentialFramesPool(context, new TemplateSettings(context).getImagePathsArray()));
        assertFrameKept(new GlThread(slideshow, 320, 470));
        // Saved before start() so that the video engine built next reads it in place of its 42 ms
        // default.
        save("timeout", "100000");
        assertFrameKept(new GlThread(start().renderer, 320, 470));
    }

    /**
     * Passes only if the frame shown after the first loaded draw is still shown after a 100 ms
     * pause and one more draw.
     */
    private static void assertFrameKept(GlThread thread) throws InterruptedException {
        thread.drawUntilLoaded();
        int frame = frameShown(thread);
        Thread.sleep(100);
        thread.draw();
        assertEquals(frame, frameShown(thread));
    }

    @Test
    public void fitModeShowsEachWholeFrame() throws InterruptedException {
        // cropType "2" selects fit mode for the engine started next.
        save("cropType", "2");
        GlThread thread = new GlThread(start().renderer, 320, 470);
        thread.drawUntilLoaded();
        // Three draws 100 ms apart cover the three frames; the set ignores which frame came first.
        Set<List<Float>> quads = new HashSet<>();
        for (int i = 0; i < 3; ++i) {
            Thread.sleep(100);
            thread.draw();
            // Keeps entries 0, 1, 9 and 10 of the vertices, the two opposite corners in the
            // expected values, rounded so that float noise cannot split equal quads.
            float[] v = thread.vertices;
            quads.add(List.of(round(v[0]), round(v[1]), round(v[9]), round(v[10])));
        }
        // The square fills the width, the 2:1 frame half as much height, the 1:2 frame all the height.
        assertEquals(Set.of(List.of(-1f, -0.681f, 1f, 0.681f), List.of(-1f, -0.340f, 1f, 0.340f),
                List.of(-0.734f, -1f, 0.734f, 1f)), quads);
    }

    /**
     * Rounds to three decimals: 320/470 = 0.680851 becomes 680.851, which rounds to 681 and gives
     * 0.681.
     */
    private static float round(float value) {
        return Math.round(value * 1000) / 1000f;
    }

    @Test
    public void stopReleasesTheRendererAndIsSafeTwice() throws InterruptedException {
        WallpaperService.WallpaperEngine engine = start();
        new GlThread(engine.renderer, 320, 470).drawUntilLoaded();
        // onDestroy drops the renderer, and the second call checks that destroying with no
        // renderer does not throw.
        engine.onDestroy();
        assertNull(engine.renderer);
        engine.onDestroy();
    }

    /** A wallpaper whose settings asset is missing. */
    public static class MissingSettingsService extends WallpaperService {
        /**
         * Keeps the real assets, metrics and configuration but answers every string lookup with
         * "missing.json", so the settings name points to an asset that does not exist.
         */
        @Override
        public Context getBaseContext() {
            Resources resources = super.getBaseContext().getResources();
            return new ContextWrapper(super.getBaseContext()) {
                @Override
                public Resources getResources() {
                    return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                        @Override
                        public String getString(int id) {
                            return "missing.json";
                        }
                    };
                }
            };
        }
    }

    @Test
    public void unreadableSettingsLeaveNoRendererAndStopIsSafe() {
        WallpaperService.WallpaperEngine engine = (WallpaperService.WallpaperEngine) Robolectric
                .setupService(MissingSettingsService.class).onCreateEngine();
        // With unreadable settings, neither the engine nor its GL side holds a renderer, and
        // onDestroy still returns normally.
        assertNull(engine.renderer);
        assertNull(engine.glRenderer);
        engine.onDestroy();
    }
}
