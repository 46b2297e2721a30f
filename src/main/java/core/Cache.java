/*
 * Keeps one decoded Bitmap per slot index 0 to 6, decoding the slot's file through Storage on the
 * first request; clearCache drops them all, so the next request reads the files again.
 */
package core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Images of the data slots, each decoded once.
 */
public class Cache
{
	private static Bitmap[] images = new Bitmap[7];

	public static Bitmap getImage(Context ctx, int i)
	{
		if (images[i] == null)
		{
			images[i] = BitmapFactory.decodeFile(Storage.slot(ctx, i).getPath());
		}
		return images[i];
	}

	public static void clearCache()
	{
		images = new Bitmap[7];
	}
}
