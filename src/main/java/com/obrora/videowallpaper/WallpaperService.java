/*
 * Supplies a live wallpaper engine that draws with GL. Each engine reads the template settings and
 * builds a VideoRenderer fed by a SequentialFramesPool over the listed image paths. It then hands
 * the renderer to the GL engine to redraw continuously. If the settings cannot be read or parsed,
 * the error is only printed, no renderer is set, and onDestroy skips the release.
 */
package com.obrora.videowallpaper;

import android.util.DisplayMetrics;

import com.obrora.videowallpaper.framespool.SequentialFramesPool;
import com.obrora.videowallpaper.renderer.VideoRenderer;

import java.io.IOException;
import java.util.ArrayList;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.json.JSONException;

public class WallpaperService extends GLWallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    class WallpaperEngine extends GLWallpaperService.GLEngine
    {
        VideoRenderer renderer;

        public WallpaperEngine()
        {
            super();

            try {
                TemplateSettings settings = new TemplateSettings(getBaseContext());
                ArrayList<String> images = settings.getImagePathsArray();
                String appType = settings.getAppType();
                renderer = new VideoRenderer(
                        getBaseContext(), appType, new SequentialFramesPool(getBaseContext(), images));
                DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
                // The display size in pixels until the surface gives its own in onSurfaceChanged.
                renderer.setScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
                setRenderer(renderer);
                // The renderer is drawn over and over rather than only when a redraw is requested.
                setRenderMode(RENDERMODE_CONTINUOUSLY);
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The renderer is null when construction failed, and it is cleared after release so a
            // repeated destroy does not release it twice.
            if (renderer != null)
                renderer.release();
            renderer = null;
        }
    }
}
