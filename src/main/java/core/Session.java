/*
 * Opens the Felica service from App on each init, and when open returns 0 reads the IDm and the
 * mode and key entries. These are kept as statics, with open's result kept as status. The STATUS
 * preference carries App.statusCode from logout to the next start and defaults to 1000.
 */
package core;

import android.content.Context;

import com.felicanetworks.mfc.Felica;

import waon.app.App;

/**
 * What was read from the chip, and the status that the last run ended with.
 */
public class Session
{
	public static String idm, mode, keyA, keyB;

	private static int status;

	public static void clearSession()
	{
		idm = null;
		mode = null;
		keyA = null;
		keyB = null;
	}

	public static void init(Context ctx)
	{
		Felica f = App.getFelica();
		if (f == null)
		{
			status = 1;
			return;
		}
		status = f.open();
		if (status == 0)
		{
			idm = f.getIDm();
			mode = f.read("mode");
			// keyA is the IDm itself, so both keys come from the chip.
			keyA = idm;
			keyB = f.read("key");
		}
		f.close();
	}

	/**
	 * 0 ready, 2 locked, 3 in use by another app, else unavailable.
	 */
	public static int checkStatus()
	{
		return status;
	}

	public static int sessionStatus()
	{
		return Settings.getInt("STATUS", 1000);
	}

	public static void reset()
	{
		Settings.put("STATUS", "1000");
	}

	/**
	 * Keeps how this run ended for the next start.
	 */
	public static void logout()
	{
		Settings.put("STATUS", App.statusCode);
		clearSession();
	}
}
