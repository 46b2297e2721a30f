package core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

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
			images[i] = BitmapFactory.decodeFile(
				new File(ctx.getFilesDir(), "slot" + i).getPath());
		}
		return images[i];
	}

	public static void clearCache()
	{
		images = new Bitmap[7];
	}
}
