package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
			InputStream in = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			DalnoNix.LogException(e);
			return null;
		}
	}
}
