/*
 * Each setter writes its value at the value's own length through Storage.putPref, so no padding is
 * added. getInt parses the trimmed text, so values padded elsewhere still read. FLAGS holds a bit
 * set as decimal text.
 */
package core;

import waon.app.App;

/**
 * App state kept in the preferences through Storage.putPref and getPref.
 */
public class Settings
{
	public static String emmFileType;

	public static void clearAll()
	{
		emmFileType = null;
	}

	static void put(String key, String value)
	{
		Storage.putPref(App.getAppContext(), key, value, value.length());
	}

	static int getInt(String key, int none)
	{
		String v = Storage.getPref(App.getAppContext(), key);
		return (v == null) ? none : Integer.parseInt(v.trim());
	}

	public static void setStartTime(String t)
	{
		put("START_TIME", t);
	}

	public static void saveCode(String c)
	{
		put("TRADE_AUTH_CODE", c);
	}

	public static void recordCode(String c)
	{
		put("RECORD_CODE", c);
	}

	public static boolean isValidCode(String c)
	{
		return c != null && c.matches("[0-9A-Za-z]+");
	}

	public static boolean hasFlag(int n)
	{
		// For example, FLAGS "5" with n 2 gives (5 >> 2) & 1 = 1, so the result is true.
		return ((getInt("FLAGS", 0) >> n) & 1) != 0;
	}

	public static void clearFlags()
	{
		put("FLAGS", "0");
	}

	public static void setFlag(boolean b)
	{
		int flags = getInt("FLAGS", 0);
		// Only bit 0 changes: flags 6 with true becomes 7, and 7 with false becomes 6.
		put("FLAGS", Integer.toString(b ? (flags | 1) : (flags & ~1)));
	}

	/**
	 * The chip holds the service when its mode could be read.
	 */
	public static boolean isRegistered()
	{
		return Session.mode != null;
	}

	public static boolean isReady()
	{
		// Every slot from 0 to 6 must exist and be non-empty.
		for (int i = 0; i <= 6; i++)
		{
			if (!Storage.hasSlot(App.getAppContext(), i) ||
				!Storage.isValid(App.getAppContext(), i))
			{
				return false;
			}
		}
		return true;
	}
}
