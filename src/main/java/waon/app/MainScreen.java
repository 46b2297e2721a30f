/*
 * start records the screen in instance before showing it, and canExit is true only while that
 * instance is Screen.current. Each view build asks Cache for slots 1 to 6, so the images are
 * decoded once until the cache is cleared.
 */
package waon.app;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import core.Cache;
import core.Screen;
import screens.ResumableScreen;

/**
 * The home screen: its message and the images of slots 1 to 6.
 */
public class MainScreen extends ResumableScreen
{
	public static MainScreen instance;

	public MainScreen()
	{
		super("KMGZ00");
	}

	public void start()
	{
		instance = this;
		show();
	}

	protected View createView(Context ctx)
	{
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.createView(ctx));
		for (int i = 1; i <= 6; i++)
		{
			ImageView image = new ImageView(ctx);
			// A slot that cannot be decoded gives a null bitmap and so an empty image.
			image.setImageBitmap(Cache.getImage(ctx, i));
			layout.addView(image);
		}
		return layout;
	}

	public static boolean canExit()
	{
		return instance != null && Screen.current == instance;
	}

	public static void resetState()
	{
		instance = null;
	}
}
