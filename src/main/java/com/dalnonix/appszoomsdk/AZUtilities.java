package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Class AZUtilities.
 */
class AZUtilities {

	/**
	 * Gets the bitmap of an asset.
	 *
	 * @param context the context
	 * @param fileName the asset's file name
	 * @return the bitmap, or null when there is no such asset
	 */
	static Bitmap getBitmapFromAsset(Context context, String fileName) {
		try {
			// A missing asset throws IOException, which is logged and gives null. An asset that
			// won't decode also gives null.
			InputStream in = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			DalnoNix.LogException(e);
			return null;
		}
	}

	/**
	 * Reads a stream to its end and closes it.
	 *
	 * @param in the stream
	 * @return the bytes read
	 * @throws IOException if reading fails
	 */
	static ByteArrayOutputStream readStream(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// read returns -1 only at the end of the stream. Each pass adds 0 to 4096 bytes.
		while ((read = in.read(buffer)) != -1) {
			data.write(buffer, 0, read);
		}
		// The stream is closed here, so callers don't close it themselves.
		in.close();
		return data;
	}
}
