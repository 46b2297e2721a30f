/*
 * Takes any trade_auth_code value from the opening URL for App, sets the hook flag, launches App
 * and finishes itself when App returns.
 */
package waon.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BrowserHook extends Activity
{
	public static boolean browserHookActive = false;

	private final String tradeAuthPrefix = "trade_auth_code=";

    public static void resetHook()
    {
		browserHookActive = false;
    }

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String url = getIntent().getDataString();

		if (url != null)
		{
			int idx = url.indexOf(tradeAuthPrefix);

			// A match at index 0 is ignored; the value runs to the end of the URL, so
			// "a?trade_auth_code=X1&b=2" yields "X1&b=2".
			if (idx > 0)
			{
				idx += tradeAuthPrefix.length();
				App.tradeAuthCode = url.substring(idx);
			}
		}

		browserHookActive = true;
		startActivityForResult(new Intent(this, App.class), 0);
	}

	protected void onActivityResult(int req, int res, Intent data)
	{
		super.onActivityResult(req, res, data);
		finish();
	}
}
