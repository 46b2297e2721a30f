/*
 * Slot files named slot0 to slot6 live in the app's files directory, and the version each was
 * saved at is kept in the slots preferences under VER plus the index. Slot 0 is a properties text,
 * parsed once into ini for getString. The bundled ini asset, also parsed once, gives the latest
 * versions and the expected EMM_FILE_TYPE. Every slot write goes through save, and settings are
 * fixed-length strings in the settings preferences.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Data slots 0 (the ini) to 6 (images), their versions, and the preferences.
 */
public class Storage
{
	/**
	 * Set by prepare and used by getString, which takes no context, so prepare must run before the
	 * first getString.
	 */
	private static Context context;
	private static Properties ini, bundled;

	public static void prepare(Context ctx)
	{
		context = ctx;
	}

	static File slot(Context ctx, int i)
	{
		return new File(ctx.getFilesDir(), "slot" + i);
	}

	private static SharedPreferences prefs(Context ctx, String name)
	{
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static boolean hasSlot(Context ctx, int i)
	{
		return slot(ctx, i).exists();
	}

	public static boolean isValid(Context ctx, int i)
	{
		// A missing file and an empty one both give length 0, and so false.
		return slot(ctx, i).length() > 0;
	}

	public static String getVersion(Context ctx, int i)
	{
		return prefs(ctx, "slots").getString("VER" + i, null);
	}

	public static String getLatest(Context ctx, int i)
	{
		return bundledIni(ctx).getProperty("VER" + i);
	}

	public static void markUpdated(Context ctx, int i)
	{
		slot(ctx, i).setLastModified(System.currentTimeMillis());
	}

	public static void resetIni(Context ctx)
	{
		copyAsset(ctx, "ini", 0);
		// Drops the parsed ini so that getString rereads the new slot 0.
		clearCache();
	}

	public static void resetImage(Context ctx, int i)
	{
		copyAsset(ctx, "image" + i, i);
	}

	private static void copyAsset(Context ctx, String name, int i)
	{
		try
		{
			// The copy is recorded at the version that the bundled ini gives for this slot.
			save(ctx, i, ctx.getAssets().open(name), getLatest(ctx, i));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetches url into slot i at version ver; on failure the slot and its version stay.
	 */
	public static boolean download(Context ctx, int i, String url, String ver)
	{
		try
		{
			save(ctx, i, new URL(url).openStream(), ver);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static void downloadImage(Context ctx, int i)
	{
		// The URL is IMAGE_URL from slot 0's ini with the index appended, so slot 3 gives
		// IMAGE_URL followed by "3"; the version comes from the bundled ini.
		download(ctx, i, getString("IMAGE_URL") + i, getLatest(ctx, i));
	}

	public static String getString(String key)
	{
		try
		{
			// Parsed once; a failed read leaves ini null, so the next call tries again.
			if (ini == null)
			{
				ini = parse(read(new FileInputStream(slot(context, 0))));
			}
			return ini.getProperty(key);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static String getMessage(String id)
	{
		return getString(id);
	}

	public static void clearCache()
	{
		ini = null;
	}

	public static boolean verifyIni(Context ctx, String hash)
	{
		try
		{
			// %064x prints the digest as 64 lowercase hex digits and restores leading zeros that
			// BigInteger drops, so hash must be lowercase to match.
			return String.format("%064x", new BigInteger(1, MessageDigest.getInstance(
				"SHA-256").digest(read(new FileInputStream(slot(ctx, 0)))))).equals(hash);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean needsReset(Context ctx, String type)
	{
		return type == null;
	}

	public static boolean needsMigration(Context ctx, String type)
	{
		// True whenever type differs from the bundled EMM_FILE_TYPE, including when type is null.
		return !(bundledIni(ctx).getProperty("EMM_FILE_TYPE").equals(type));
	}

	/**
	 * Stores value cut or padded with spaces to len characters.
	 */
	public static void putPref(Context ctx, String key, String value, int len)
	{
		StringBuilder fixed = new StringBuilder(value);
		while (fixed.length() < len)
		{
			fixed.append(' ');
		}
		fixed.setLength(len);
		prefs(ctx, "settings").edit().putString(key, fixed.toString()).commit();
	}

	public static String getPref(Context ctx, String key)
	{
		return prefs(ctx, "settings").getString(key, null);
	}

	public static void clearSettings(Context ctx)
	{
		prefs(ctx, "settings").edit().clear().commit();
	}

	private static Properties bundledIni(Context ctx)
	{
		try
		{
			if (bundled == null)
			{
				bundled = parse(read(ctx.getAssets().open("ini")));
			}
			return bundled;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Properties parse(byte[] text) throws IOException
	{
		Properties p = new Properties();
		p.load(new StringReader(new String(text, "UTF-8")));
		return p;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// With a non-empty buffer, read returns at least one byte or -1, so the loop ends only at
		// the end of the stream.
		for (int n; (n = in.read(buf)) > 0;)
		{
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * Reads in fully before the slot is replaced.
	 */
	private static void save(Context ctx, int i, InputStream in, String ver)
		throws IOException
	{
		byte[] data = read(in);
		FileOutputStream out = new FileOutputStream(slot(ctx, i));
		out.write(data);
		out.close();
		// Recorded after the file is closed, so an exception before this point leaves the previous
		// version.
		prefs(ctx, "slots").edit().putString("VER" + i, ver).commit();
	}
}
