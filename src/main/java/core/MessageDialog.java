/*
 * Builds the alert on the main thread through Screen.post and keeps it in a shared list until it
 * is dismissed, so resetDialogs can dismiss every open alert at once. A caller on another thread
 * blocks on a latch that the dismiss listener releases. On the main thread show returns at once,
 * because waiting there would keep the posted builder from ever running.
 */
package core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import waon.app.App;

/**
 * An alert with an OK button. Shown from the worker, it waits until the alert is dismissed.
 */
public class MessageDialog
{
	private static Vector<AlertDialog> open = new Vector<AlertDialog>();

	private int type;
	private String text;

	public MessageDialog(int type, String text)
	{
		this.type = type;
		this.text = text;
	}

	public void show()
	{
		final CountDownLatch dismissed = new CountDownLatch(1);
		Screen.post(new Runnable()
		{
			public void run()
			{
				final AlertDialog dialog = new AlertDialog.Builder(
					App.getAppContext()).setMessage(text).setPositiveButton(
					"OK", null).setIcon((type == 11) ?
					android.R.drawable.ic_dialog_info :
					android.R.drawable.ic_dialog_alert).create();
				dialog.setOnDismissListener(
					new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface d)
					{
						open.remove(dialog);
						dismissed.countDown();
					}
				});
				open.add(dialog);
				dialog.show();
			}
		});
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			Screen.await(dismissed);
		}
	}

	public static void resetDialogs()
	{
		Screen.post(new Runnable()
		{
			public void run()
			{
				for (AlertDialog dialog : open.toArray(new AlertDialog[0]))
				{
					dialog.dismiss();
				}
			}
		});
	}
}
