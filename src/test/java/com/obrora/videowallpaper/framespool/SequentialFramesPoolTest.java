/*
 * Exercises SequentialFramesPool on the three frame assets: init() decodes them in the background
 * and signals through the chunk-loaded listener, getFrame() hands out bitmaps, release() recycles
 * them, and getFrame() before init() is refused.
 */
package com.obrora.videowallpaper.framespool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SequentialFramesPoolTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> frames = List.of("frames/frame0.png", "frames/frame1.png", "frames/frame2.png");

    @Test
    public void decodesFramesInTheBackgroundAndReleaseRecyclesThem() throws InterruptedException {
        SequentialFramesPool pool = new SequentialFramesPool(context, frames);
        // The latch lets the test wait up to 5 s for the background decode to report its first
        // chunk.
        CountDownLatch loaded = new CountDownLatch(1);
        pool.setChunkLoadedListener(loaded::countDown);
        pool.init();
        assertTrue(loaded.await(5, TimeUnit.SECONDS));

        Bitmap frame = pool.getFrame(-1);
        // Packs the size as width*1000+height: 48048, 96048 and 48096 are 48x48, 96x48 and 48x96,
        // so any of the three frames passes for index -1.
        int size = frame.getWidth() * 1000 + frame.getHeight();
        assertTrue(List.of(48048, 96048, 48096).contains(size));
        pool.release();
        assertTrue(frame.isRecycled());
    }

    @Test
    public void getFrameBeforeInitThrows() {
        SequentialFramesPool pool = new SequentialFramesPool(context, frames);
        assertEquals("Call init() first!", assertThrows(IllegalStateException.class, () -> pool.getFrame(0)).getMessage());
    }
}
