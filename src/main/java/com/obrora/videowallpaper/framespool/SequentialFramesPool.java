/*
 * Keeps two fixed-size buffers of decoded asset frames: the front one serves frames to the caller
 * while the background one is filled on a cached thread pool. A request outside the front range
 * swaps the buffers and queues a load of the next range, which wraps to the list start past the
 * end. Swaps and loads share one lock, so a swap waits for a running load. The listener is told
 * after each successful load; the first load fills both buffers before telling it.
 */
package com.obrora.videowallpaper.framespool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class SequentialFramesPool {

	public static final int POOL_SIZE = 1;

	private Bitmap[] _frontFramePool = new Bitmap[POOL_SIZE];
	private Bitmap[] _backgroundFramePool = new Bitmap[POOL_SIZE];

	private int _frontPoolSize = 0;
	private int _backgroundPoolSize = 0;
	/**
	 * List index of the frame in front slot 0; getFrame subtracts it to find a slot.
	 */
	private int _frontPoolFrameStart = 0;
	private int _backgroundPoolFrameStart = 0;

	ExecutorService _executorService;

	private Context _context;
	private List<String> _frames;
	private int _framesCount;

	private ChunkLoadedListener _listener;

	/**
	 * Guards the pool arrays, sizes and start indices shared by the caller's thread and the loader
	 * task.
	 */
	private Object _lockObject = new Object();

	public SequentialFramesPool(Context context, List<String> frames) {
		_context = context;
		_frames = frames;
		_framesCount = frames.size();
	}

	public int getFramesCount() {
		return _framesCount;
	}

	public void setChunkLoadedListener(ChunkLoadedListener listener) {
		this._listener = listener;
	}

	/**
	 * A load waits on its chunk tasks in the same pool, so the pool adds threads as needed; idle
	 * ones end after a minute. Queues the first load straight away.
	 */
	public void init() {

		_executorService = Executors.newCachedThreadPool(new ProcessPriorityThreadFactory());

		_loadFrames();
	}

	public Bitmap getFrame(int frameNum) {

		if (_executorService == null)
			throw new IllegalStateException("Call init() first!");

		int poolIndex = frameNum - _frontPoolFrameStart;

		// Out of range: the swap blocks while a load holds the lock, the next range is queued, and
		// the caller gets slot 0 of the new front pool.
		if (poolIndex >= _frontPoolSize || poolIndex < 0) {
			_swapPools();
			_loadFrames();
			poolIndex = 0;
		}

		return _frontFramePool[poolIndex];
	}

	public void recycleFrame(int frameNum) {
		int poolIndex = frameNum - _frontPoolFrameStart;
		// Only slots after the first inside the front range are recycled; nulling the slot makes a
		// later getFrame return null instead of a recycled bitmap.
		if (poolIndex < _frontPoolSize && poolIndex > 0 && _frontFramePool[poolIndex] != null) {
			_frontFramePool[poolIndex].recycle();
			_frontFramePool[poolIndex] = null;
		}
	}

	private void _swapPools() {
		synchronized (_lockObject) {
			_syncSwapPools();
		}
	}

	private void _syncSwapPools() {

		Bitmap[] tmp = _backgroundFramePool;
		_backgroundFramePool = _frontFramePool;
		_frontFramePool = tmp;

		// Both starts advance by the size just loaded; once the front start passes the last frame
		// it wraps to 0 and the background start follows the new front range.
		_frontPoolFrameStart += _backgroundPoolSize;
		_backgroundPoolFrameStart += _backgroundPoolSize;

		int s = _backgroundPoolSize;
		_backgroundPoolSize = _frontPoolSize;
		_frontPoolSize = s;

		if (_frontPoolFrameStart >= _framesCount) {
			_frontPoolFrameStart = 0;
			_backgroundPoolFrameStart = _backgroundPoolSize;
		}
	}

	private void _loadFrames() {

		_executorService.execute(new Runnable() {

			@Override
			public void run() {

				synchronized (_lockObject) {
					boolean result = _loadBackgroundPool(_backgroundPoolFrameStart);
					boolean resultFirst = true;

					// On the first load the front pool is still empty, so the loaded range moves
					// to the front and the following range is loaded before the listener runs.
					if (_frontPoolSize == 0) {
						_backgroundPoolFrameStart += _backgroundPoolSize;
						_syncSwapPools();

						resultFirst = _loadBackgroundPool(_backgroundPoolFrameStart);
					}

					if (_listener != null && result && resultFirst) {
						_listener.onChunkLoaded();
					}
				}
			}
		});
	}

	private boolean _loadBackgroundPool(int poolStartIndex) {

		long now = System.currentTimeMillis();

		if (poolStartIndex >= _framesCount)
			poolStartIndex = 0;

		_backgroundPoolSize = 0;

		// Split list to shards
		int numberOfProcessors = Runtime.getRuntime().availableProcessors();
		if (numberOfProcessors <= 0)
			numberOfProcessors = 1;

		// Example: with POOL_SIZE 1 and four processors the chunk size rounds to 0 and is raised
		// to 1, so the loop makes one task for slot 0 and stops at i = 1.
		int chunkSize = POOL_SIZE / numberOfProcessors;

		if (chunkSize == 0)
			chunkSize = 1;

		ArrayList<LoadImageCallable> taskList = new ArrayList<LoadImageCallable>();

		// chunks must fit inside POOL_SIZE
		for (int i = 0; i < numberOfProcessors && (i + 1) * chunkSize <= POOL_SIZE; ++i) {

			// chunk borders inside POOL
			int from = i * chunkSize;
			int to = (i + 1) * chunkSize;

			// chunk end is past the total frames count
			if (poolStartIndex + to > _framesCount)
				to = _framesCount - (poolStartIndex);

			// add new task to pool
			if (to > from)
				taskList.add(new LoadImageCallable(from, to, poolStartIndex));

			// The background size ends as the largest chunk end, so a range clipped at the list
			// end reports fewer filled slots.
			_backgroundPoolSize = Math.max(_backgroundPoolSize, to);
		}
		
		try {
			// Blocks until every chunk task is done; a failed chunk fails the load.
			for (Future<Boolean> loaded : _executorService.invokeAll(taskList))
				if (!loaded.get())
					return false;

		} catch (InterruptedException | ExecutionException e) {
			// An interrupt or a chunk that threw counts as a failed load, so the listener is not
			// called.
			e.printStackTrace();
			return false;
		}

		Log.d("Load time", Long.toString(System.currentTimeMillis() - now));

		return true;
	}

	/**
	 * Recycles all bitmaps held by both pools.
	 */
	public void release() {
		_releasePool(_backgroundFramePool);
		_releasePool(_frontFramePool);
	}

	private void _releasePool(Bitmap[] pool) {
		for (int i = 0; i < pool.length; ++i)
			if (pool[i] != null) {
				pool[i].recycle();
				pool[i] = null;
			}
	}

	private static final class ProcessPriorityThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	}

	/**
	 * Decodes the asset at list index poolFrameOffset + i into background slot i for each i from
	 * from up to to; an asset that fails to open fails the chunk.
	 */
	private class LoadImageCallable implements Callable<Boolean> {

		private int from;
		private int to;
		private int poolFrameOffset;

		public LoadImageCallable(int from, int to, int poolFrameOffset) {
			this.from = from;
			this.to = to;
			this.poolFrameOffset = poolFrameOffset;
		}

		@Override
		public Boolean call() {

			try {
				for (int i = from; i < to; ++i) {

					int index = poolFrameOffset + i;

					String fileName = _frames.get(index);
					InputStream s = _context.getAssets().open(fileName);
					_backgroundFramePool[i] = BitmapFactory.decodeStream(s);
					s.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	};

	public interface ChunkLoadedListener {
		void onChunkLoaded();
	}
}
