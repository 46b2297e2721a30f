/*
 * display records the screen as current, arms a fresh latch and posts a view swap to the main
 * thread. show then blocks the calling thread on that latch until close, onBack or clear counts it
 * down. Subclasses supply their view through createView, which by default shows the message keyed
 * MSG_ plus the screen id. runPending and await let the worker wait for the main thread.
 */
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import waon.app.App;

/**
 * A screen that the worker shows and waits on until it is closed; views change on the main thread.
 */
public class Screen
{
	public static Screen current;
	/**
	 * True only while show is blocked waiting for close.
	 */
	public static boolean waitingForInput;

	public String screenId;

	private CountDownLatch closed;

	public Screen(String screenId)
	{
		this.screenId = screenId;
	}

	protected static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	protected View createView(Context ctx)
	{
		TextView text = new TextView(ctx);
		text.setText(Storage.getMessage("MSG_" + screenId));
		return text;
	}

	protected void display()
	{
		current = this;
		closed = new CountDownLatch(1);
		post(new Runnable()
		{
			public void run()
			{
				FrameLayout root = App.getRootLayout();
				root.removeAllViews();
				root.addView(createView(root.getContext()));
			}
		});
	}

	public void show()
	{
		display();
		waitingForInput = true;
		await(closed);
		waitingForInput = false;
	}

	public void close()
	{
		// Requires display to have run first, since the latch is only created there.
		closed.countDown();
	}

	public void onBack()
	{
		close();
	}

	public static void clear()
	{
		Screen s = current;
		current = null;
		if (s != null)
		{
			s.close();
		}
		post(new Runnable()
		{
			public void run()
			{
				App.getRootLayout().removeAllViews();
			}
		});
	}

	/**
	 * Waits until the main thread has run what was posted before.
	 */
	public static void runPending()
	{
		final CountDownLatch done = new CountDownLatch(1);
		post(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		await(done);
	}

	/**
	 * Waits on the worker; an interrupt ends the flow.
	 */
	static void await(CountDownLatch latch)
	{
		try
		{
			latch.await();
		}
		catch (InterruptedException e)
		{
			// An interrupted wait becomes App.AbortException, which unwinds the worker's flow.
			throw new App.AbortException();
		}
	}
}
