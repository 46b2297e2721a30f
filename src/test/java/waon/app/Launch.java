/*
 * Sets up the fake phone that AppTest shares. phone starts the stub API server, installs the
 * Felica package, binds fake Felica and FSC services, and resets the static state of the app and
 * the chip. start builds, sets up and settles App, while settle and screen are how tests wait for
 * the worker and read what it shows. The launch test starts the app once, from the link in the url
 * property if one is given, prints the screen and saves a screenshot to target/screen.png.
 */
package waon.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.felicanetworks.mfc.*;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import core.Screen;
import server.ApiServer;

/**
 * The host part: does what the phone does around the app, starts it and shows its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	/**
	 * A fresh phone with the server, the FeliCa package and chip. Frames wait for the clock, so
	 * that a held first frame does not spin the looper.
	 */
	public static Application phone() throws Exception
	{
		ApiServer.start();
		ShadowChoreographer.setPaused(true);
		// Statics outlive each test in the same JVM, so every phone resets them.
		App.statusCode = "1000";
		App.tradeAuthCode = null;
		Screen.current = null;
		MainScreen.instance = null;
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo felicaPackage = new PackageInfo();
		felicaPackage.packageName = "com.felicanetworks.mfc";
		shadowOf(app.getPackageManager()).installPackage(felicaPackage);
		Felica.status = 0;
		Felica.idm = "0123456789ABCDEF";
		Felica.data.clear();
		// These are the entries that Session.init reads for keyB and mode.
		Felica.data.put("key", "k");
		Felica.data.put("mode", "01");
		bind(Felica.class, new Felica());
		bind(FSC.class, new FSC());
		return app;
	}

	public static void bind(Class<?> type, Service service)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		// Robolectric then answers a bindService for this component with the given service's
		// binder, so App receives the fake.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
			intent.getComponent(), service.onBind(null));
	}

	public static ActivityController<App> start(Intent intent) throws Exception
	{
		ActivityController<App> app = Robolectric.buildActivity(App.class, intent).setup();
		settle();
		return app;
	}

	/**
	 * Runs the main looper, frames included, until the worker waits for input or ends.
	 */
	public static void settle() throws Exception
	{
		// worker is a private static of App and is read by reflection.
		Field field = App.class.getDeclaredField("worker");
		field.setAccessible(true);
		// Each round idles 50 ms of looper time, then counts the worker as settled if it is
		// WAITING or gone. Three settled rounds in a row end the loop, and any other state resets
		// the count. The 10 ms sleep gives the worker real time to run.
		for (int stable = 0; stable < 3; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread worker = (Thread)field.get(null);
			// TIMED_WAITING does not count as settled, so a worker in a timed wait keeps settle
			// looping.
			Thread.State state = (worker == null) ? Thread.State.TERMINATED : worker.getState();
			stable = (state == Thread.State.WAITING || state == Thread.State.TERMINATED)
				? stable + 1 : 0;
		}
	}

	/**
	 * The screen id, the texts on screen and the open dialog's text.
	 */
	public static String screen()
	{
		StringBuilder text = new StringBuilder(
			(Screen.current == null) ? "-" : Screen.current.screenId);
		texts(App.getRootLayout(), text);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
		{
			text.append(" / ").append(shadowOf(dialog).getMessage());
		}
		return text.toString();
	}

	private static void texts(View view, StringBuilder text)
	{
		if (view instanceof TextView)
		{
			// Texts are collected depth-first, so for MainScreen the string holds the id followed
			// by the message.
			text.append(' ').append(((TextView)view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			texts(((ViewGroup)view).getChildAt(i), text);
		}
	}

	@Test
	public void launch() throws Exception
	{
		Intent intent = new Intent(phone(), App.class);
		String url = System.getProperty("url");
		if (url != null)
		{
			// The link goes through BrowserHook first, and App is started with the intent that the
			// hook would start.
			intent = shadowOf(Robolectric.buildActivity(BrowserHook.class, new Intent(
				Intent.ACTION_VIEW, Uri.parse(url))).setup().get()).getNextStartedActivity();
		}
		View decor = start(intent).get().getWindow().getDecorView();
		System.out.println(screen());
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
			Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
