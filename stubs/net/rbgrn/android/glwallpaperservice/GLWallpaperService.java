/*
 * Stand-in for the GLWallpaperService library, which no registry serves. The real one runs a GL
 * thread with EGL on the device's GPU and calls the renderer from it; this one only keeps the
 * renderer and render mode that the wallpaper hands it. The device, or a test playing the GL
 * thread, calls the Renderer's callbacks.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        public static final int RENDERMODE_CONTINUOUSLY = 1;

        public Renderer glRenderer;
        public int glRenderMode;

        public void setRenderer(Renderer renderer) {
            glRenderer = renderer;
        }

        public void setRenderMode(int renderMode) {
            glRenderMode = renderMode;
        }
    }
}
