/*
 * Compares a server version code with the installed versionCode. On an update it shows the VerUp
 * notice, calls App.launchIntent(2, null) and exits. downloadAll fetches the image slots in order,
 * taking each version from the last API reply.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Hashtable;

import screens.Notice;
import waon.app.App;

/**
 * The app's own version and the images that the version check lists.
 */
public class Updater
{
	public static boolean isUpToDate(String v)
	{
		Context ctx = App.getAppContext();
		try
		{
			// For example, v "2" against versionCode 1 gives false.
			return Integer.parseInt(v) <= ctx.getPackageManager().getPackageInfo(
				ctx.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void applyUpdate()
	{
		new Notice("VerUp").show();
		App.launchIntent(2, null);
		App.exitApp();
	}

	/**
	 * urls[k] goes to slot k + 1 at the reply's version, unless the slot has it and not force.
	 */
	public static boolean downloadAll(String[] urls, boolean force)
	{
		Context ctx = App.getAppContext();
		Hashtable response = Api.lastResponse();
		for (int k = 0; k < urls.length; k++)
		{
			String ver = (String)response.get("image" + (k + 1) + "_ver");
			if (urls[k] == null ||
				(!force && ver != null && ver.equals(Storage.getVersion(ctx, k + 1))))
			{
				continue;
			}
			if (!Storage.download(ctx, k + 1, urls[k], ver))
			{
				// The first failed download stops the loop, and earlier slots keep their new
				// files.
				return false;
			}
		}
		return true;
	}
}
