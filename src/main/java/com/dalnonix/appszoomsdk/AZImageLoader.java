package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * The Class AZImageLoader: loads creatives off the main thread through a memory cache and a file cache
 * in the app's external cache folder.
 */
class AZImageLoader {

	/** Callbacks of a load, called on the main thread. */
	interface ImageLoaderCallbacks {

		/**
		 * On loaded.
		 */
		void onLoaded();

		/**
		 * On image error.
		 *
		 * @param url the url that failed
		 */
		void onImageError(String url);
	}

	/** The memory cache, an eighth of the heap. */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// Entries are weighed in bytes, so the limit of an eighth of the max heap is in bytes
			// too: a 256 MB heap gives 32 MB.
			return bitmap.getByteCount();
		}
	};

	/** The file cache folder, null when there is no external storage. */
	private final File cacheDir;

	/** The main thread's handler. */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Constructor
	 *
	 * @param context the context
	 */
	AZImageLoader(Context context) {
		cacheDir = context.getExternalCacheDir();
	}

	/**
	 * Loads an image and shows it in the view, if there is one.
	 *
	 * @param url the image url
	 * @param imageView the view, or null to load into the caches only
	 * @param callbacks the callbacks
	 */
	void DisplayImage(final String url, final ImageView imageView, final ImageLoaderCallbacks callbacks) {
		// Each call gets its own thread. The result is handed to the main thread, where views may
		// be touched.
		new Thread() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						// Every call ends in exactly one callback: onImageError with the url, or
						// onLoaded after the view is set.
						if (bitmap == null) {
							callbacks.onImageError(url);
						} else {
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
							}
							callbacks.onLoaded();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Gets the bitmap from the memory cache, the file cache or the network, in that order.
	 *
	 * @param url the image url
	 * @return the bitmap, or null when it cannot be loaded
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		// Without an external cache folder there is no file cache, and every memory miss goes to
		// the network.
		File file = cacheDir == null ? null : new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (file != null && file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
			} else {
				ByteArrayOutputStream data = AZUtilities.readStream(new URL(url).openStream());
				bitmap = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
				// Only bytes that decode are written, so a cached file holds an image that decoded
				// once.
				if (bitmap != null && file != null) {
					FileOutputStream out = new FileOutputStream(file);
					data.writeTo(out);
					out.close();
				}
			}
		} catch (IOException e) {
			DalnoNix.LogException(e);
		}
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}
}
