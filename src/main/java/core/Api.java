/*
 * Posts the fields of a Params as a URL-encoded form to the configured API_URL with the call id
 * appended, then parses the reply as a properties text. The parsed reply is kept for lastResponse
 * until resetApi clears it. The reply's status is copied to App.statusCode, and every outcome
 * other than status 1000 ends in the same error path.
 */
package core;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import waon.app.App;

/**
 * Calls to the app's server: a form POST answered with a properties text.
 */
public class Api
{
	/**
	 * Shared by all calls and replaced before each reply is read; Updater.downloadAll reads it
	 * after the version check.
	 */
	private static Properties response;

	/**
	 * 0 when the server answers status 1000, else 1 (MSG_API shown unless silent).
	 */
	public static int callApi(String id, Params p)
	{
		try
		{
			Uri.Builder form = new Uri.Builder();
			for (Map.Entry<String, String> e : p.entrySet())
			{
				form.appendQueryParameter(e.getKey(), e.getValue());
			}
			HttpURLConnection c = (HttpURLConnection)new URL(
				Storage.getString("API_URL") + id).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
			response = new Properties();
			response.load(new InputStreamReader(c.getInputStream(), "UTF-8"));
			App.statusCode = response.getProperty("status");
			// Comparing from the literal means a reply without a status line gives null here and
			// counts as a failure.
			if ("1000".equals(App.statusCode))
			{
				return 0;
			}
		}
		catch (IOException e)
		{
			/* reported below */
		}
		if (!p.silent)
		{
			new MessageDialog(16, Storage.getMessage("MSG_API")).show();
		}
		return 1;
	}

	public static Properties lastResponse()
	{
		return response;
	}

	public static void resetApi()
	{
		response = null;
	}
}
