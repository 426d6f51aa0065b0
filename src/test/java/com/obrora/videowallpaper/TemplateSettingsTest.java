/*
 * Checks that TemplateSettings, read from the application's resources under Robolectric, reports
 * the app type "video" and the three frame asset paths in their listed order.
 */
package com.obrora.videowallpaper;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateSettingsTest {

    @Test
    public void readsAppTypeAndFramesInOrder() throws Exception {
        // Built straight from the application context, with no service involved.
        TemplateSettings settings = new TemplateSettings(RuntimeEnvironment.getApplication());
        assertEquals("video", settings.getAppType());
        assertEquals(List.of("frames/frame0.png", "frames/frame1.png", "frames/frame2.png"),
                settings.getImagePathsArray());
    }
}
