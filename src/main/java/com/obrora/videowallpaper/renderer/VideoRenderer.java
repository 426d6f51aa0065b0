/*
 * Draws frames from a sequential pool as a fullscreen GL texture, advancing one frame per interval
 * read from shared preferences. The constructor starts the pool loading; only a clear is drawn
 * until the pool reports its first load. Each advance re-reads interval and crop type, fetches the
 * frame, sets quad coordinates for the crop type, uploads the bitmap and recycles it in the pool.
 */
package com.obrora.videowallpaper.renderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obrora.videowallpaper.FullscreenQuad;
import com.obrora.videowallpaper.croptypes.CropTypeCenterCrop;
import com.obrora.videowallpaper.croptypes.UvQuad;
import com.obrora.videowallpaper.framespool.SequentialFramesPool;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class VideoRenderer implements GLWallpaperService.Renderer, SequentialFramesPool.ChunkLoadedListener {
	public final static int CROP_TYPE_CENTER_CROP = 1;
	public final static int CROP_TYPE_FIT = 2;

	private int _cropType = CROP_TYPE_CENTER_CROP;

	private final String DEFAULT_IMAGE_INTERVAL = "4000";
	private final String DEFAULT_VIDEO_INTERVAL = "42";

	/**
	 * The "timeout" default for the app type, chosen in the constructor.
	 */
	private final String _defaultInterval;

	private long _oneFrameInterval = 1000 / 24;

	/**
	 * Starts at -1 so the first advance shows frame 0.
	 */
	private int _frameIndex = -1;

	/**
	 * Zero makes the first draw after loading advance at once, since the gap from the epoch
	 * exceeds any interval.
	 */
	private long _lastFrameTime = 0;

	private FullscreenQuad _quad;

	private int _screenWidth, _screenHeight;

	private final SequentialFramesPool _framePool;

	private final Context _context;

	private boolean _firstChunkLoaded = false;

	private boolean _autoPlay = true;

	public VideoRenderer(Context ctx, String appType, SequentialFramesPool framePool) {

		_context = ctx;

		_framePool = framePool;
		_framePool.setChunkLoadedListener(this);

		_framePool.init();

		// restore settings

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Preferences hold numbers as strings; a non-numeric value makes parseLong or parseInt
		// throw.
		_defaultInterval = appType.equals("video") ? DEFAULT_VIDEO_INTERVAL : DEFAULT_IMAGE_INTERVAL;
		_oneFrameInterval = Long.parseLong(prefs.getString("timeout", _defaultInterval));
		_cropType = Integer.parseInt(prefs.getString("cropType", String.valueOf(CROP_TYPE_CENTER_CROP)));
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		if (_firstChunkLoaded) {

			long now = System.currentTimeMillis();

			long frameInterval = now - _lastFrameTime;

			Log.d("Call interval", Long.toString(frameInterval));

			// A negative gap, from the clock moving back, is treated as overdue.
			if (frameInterval < 0)
				frameInterval = _oneFrameInterval + 1;

			// Example: with a 42 ms interval and the last frame at 1000, a draw at 1030 redraws
			// the current texture and one at 1043 advances.
			if (_autoPlay && frameInterval <= _oneFrameInterval) {
				// Not yet time for the next frame; redraw the current texture
				_quad.render(gl);
				return;
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			_oneFrameInterval = Long.parseLong(prefs.getString("timeout", _defaultInterval));
			_cropType = Integer.parseInt(prefs.getString("cropType", String.valueOf(CROP_TYPE_CENTER_CROP)));

			if (_autoPlay)
				++_frameIndex;

			if (_frameIndex >= _framePool.getFramesCount())
				_frameIndex = 0;

			Log.d("Frame index", Integer.toString(_frameIndex));

			_lastFrameTime = now;

			Bitmap bmp = _framePool.getFrame(_frameIndex);

			setTextureDimensions(bmp.getWidth(), bmp.getHeight());

			// glTexImage2D copies the pixels into the bound texture, so the bitmap can be recycled
			// right after.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

			_framePool.recycleFrame(_frameIndex);

			_quad.render(gl);
		}
	}

	public void setTextureDimensions(int bmpWidth, int bmpHeight) {

		// Any other crop type changes no coordinates, leaving the quad's previous ones.
		switch (_cropType) {
		case CROP_TYPE_CENTER_CROP:
			_applyCenterCrop(bmpWidth, bmpHeight);
			break;

		case CROP_TYPE_FIT:
			_applyFitInScreen(bmpWidth, bmpHeight);
			break;
		}
	}

	private void _applyCenterCrop(int bmpWidth, int bmpHeight) {
		CropTypeCenterCrop calculator = new CropTypeCenterCrop(_screenWidth, _screenHeight);
		UvQuad quad = calculator.apply(bmpWidth, bmpHeight);

		_quad.setTextureCoords(quad.minU, quad.minV, quad.maxU, quad.maxV);
	}

	private void _applyFitInScreen(int bmpWidth, int bmpHeight) {
		CropTypeCenterCrop calculator = new CropTypeCenterCrop(_screenWidth, _screenHeight);
		UvQuad quad = calculator.apply(bmpWidth, bmpHeight);

		// Reuses the center-crop window but maps each bound from 0..1 to -1..1 with 2v - 1, so
		// 0.342 becomes -0.316.
		_quad.setCoords(quad.minV * 2 - 1, quad.minU * 2 - 1, quad.maxV * 2 - 1, quad.maxU * 2 - 1);
	}

	public void setScreenSize(int width, int height) {
		_screenWidth = width;
		_screenHeight = height;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Raising a zero height to 1 keeps CropTypeCenterCrop from dividing by zero height.
		if (height == 0)
			height = 1;

		setScreenSize(width, height);

		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glClearColor(0.f, 0.f, 0.f, 0.5f);
		gl.glClearDepthf(1f);

		// Built here because it needs the GL object; each new surface gets a new quad.
		_quad = new FullscreenQuad(gl);
	}

	public void release() {
		_framePool.release();
	}

	@Override
	public void onChunkLoaded() {
		// Called from the pool's loader thread; from then on onDrawFrame advances frames.
		_firstChunkLoaded = true;
	}
}
