/*
 * Runs the app under Robolectric on the fake phone from Launch, with one scenario per test. Each
 * test builds App, lets settle drive the main looper and the worker, then checks screens,
 * preferences, slot files and started intents. Slot 0 and the preferences are edited directly to
 * steer startup, and Felica statics and system properties steer the fake chip and server.
 */
package waon.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static waon.app.Launch.*;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import com.felicanetworks.mfc.Felica;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import core.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	private Application app;

	@Before
	public void phone() throws Exception
	{
		app = Launch.phone();
	}

	@After
	public void stop()
	{
		App.stopWorker(false);
		// image_ver is the only property cleared here; tests that set soft_ver clear it
		// themselves.
		System.clearProperty("image_ver");
	}

	private String pref(String key)
	{
		return Storage.getPref(app, key);
	}

	private File slot(int i)
	{
		return new File(app.getFilesDir(), "slot" + i);
	}

	private static byte[] bytes(File f) throws Exception
	{
		return Files.readAllBytes(f.toPath());
	}

	private void storeIni(String from, String to, String ver) throws Exception
	{
		// Writes slot 0 as the bundled ini with one text replaced and records it at version ver,
		// so startup finds a stored ini that differs from the asset.
		Files.write(slot(0).toPath(), new String(bytes(new File("src/main/assets/ini")),
			"UTF-8").replace(from, to).getBytes("UTF-8"));
		app.getSharedPreferences("slots", 0).edit().putString("VER0", ver).commit();
	}

	private ActivityController<App> run() throws Exception
	{
		return start(new Intent(app, App.class));
	}

	/** Presses OK until the app finishes. */
	private String exit(ActivityController<App> c) throws Exception
	{
		String seen = "";
		while (!c.get().isFinishing())
		{
			seen += screen();
			// Presses the showing dialog's positive button (-1) if there is one, else the second
			// child of the current view, which is the Notice's OK button.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			(dialog != null && dialog.isShowing() ? dialog.getButton(-1) : ((ViewGroup)App
				.getRootLayout().getChildAt(0)).getChildAt(1)).performClick();
			settle();
		}
		return seen;
	}

	@Test
	public void launchHoldsTheFirstFrameUntilMainScreenShows() throws Exception
	{
		App.tradeAuthCode = "A-B";
		ActivityController<App> c = Robolectric.buildActivity(App.class,
			new Intent(app, App.class)).create();
		ViewTreeObserver frame = c.get().findViewById(android.R.id.content).getViewTreeObserver();
		// dispatchOnPreDraw returns true when the draw is to be cancelled, so the first frame is
		// held while the worker starts and released once MainScreen shows.
		assertTrue(frame.dispatchOnPreDraw());
		assertNull(App.tradeAuthCode);
		settle();
		assertFalse(frame.dispatchOnPreDraw());
		assertEquals("KMGZ00 ホーム(KMGZ00)", screen());
		assertNotEquals(0, c.get().getWindow().getAttributes().flags &
			WindowManager.LayoutParams.FLAG_SECURE);
		assertNotNull(pref("START_TIME"));
		for (int i = 1; i <= 6; i++)
		{
			// Child 0 is the message text; children 1 to 6 are the slot images, and each must have
			// a drawable.
			assertNotNull(((ImageView)((ViewGroup)App.getRootLayout().getChildAt(0)
				).getChildAt(i)).getDrawable());
		}
	}

	@Test
	public void startupDataCheckFillsSlotsAndResetsAStoredIni() throws Exception
	{
		// The first start has a stored ini of another type at the current version; the second has
		// a changed ini at an older version. After both, slot 0 must equal the asset and every
		// slot must carry 30201.
		storeIni("TYPE=02", "TYPE=03", "30201");
		run();
		storeIni("Z00)", "", "30101");
		run();
		assertArrayEquals(bytes(new File("src/main/assets/ini")), bytes(slot(0)));
		for (int i = 0; i <= 6; i++)
		{
			assertEquals("30201", Storage.getVersion(app, i));
		}
		assertArrayEquals(bytes(new File("stubs/image.png")), bytes(slot(5)));
	}

	@Test
	public void widgetIsRefreshedAndOpensAppFromTheWidget() throws Exception
	{
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Binds widget id 7 to WidgetLauncher so that the start has a widget to refresh.
		shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, WidgetLauncher.class));
		ActivityController<App> c = Robolectric.buildActivity(App.class,
			new Intent(app, App.class).putExtra("extra", "widget")).create();
		assertFalse(c.get().findViewById(android.R.id.content).getViewTreeObserver(
			).dispatchOnPreDraw());
		settle();
		TextView widget = shadowOf(widgets).getViewFor(7).findViewById(android.R.id.text1);
		assertEquals("App", widget.getText().toString());
		widget.performClick();
		assertEquals("widget", shadowOf(app).getNextStartedActivity().getStringExtra("extra"));
	}

	@Test
	public void felicaChecksExitWithTheirMessage() throws Exception
	{
		// The first round runs without the Felica package. Later rounds reinstall it through
		// Launch.phone and set open's status to 1, 2 and 3, and each must show its own message in
		// this order.
		shadowOf(app.getPackageManager()).removePackage("com.felicanetworks.mfc");
		String seen = exit(run());
		for (int status = 1; status <= 3; status++)
		{
			Launch.phone();
			Felica.status = status;
			seen += exit(run());
		}
		assertTrue(seen.matches(".*KMMZ3G.*KMMZ32.*KMMZ3E.*KMMZ2O.*"));
	}

	@Test
	public void startupRoutingExitsLeavesClearsAndChecks() throws Exception
	{
		// Points the ini's URLs at port 1 instead of 18110; the run must stop on LEAVE before slot
		// 1 is downloaded.
		storeIni("localhost:18110", "localhost:1", "30201");
		run();
		assertEquals("LEAVE", Screen.current.screenId);
		assertFalse(slot(1).exists());

		// Three more starts follow: no slot 0 with STATUS 8001, then no mode on the chip, then
		// mode 02, and only the last must reach MainScreen without START_TIME.
		slot(0).delete();
		Storage.putPref(app, "STATUS", "8001", 4);
		exit(run());
		Felica.data.remove("mode");
		exit(run());

		Felica.data.put("mode", "02");
		run();
		assertNull(pref("START_TIME"));
		assertTrue(MainScreen.canExit());
	}

	@Test
	public void versionCheckDownloadsNewerImagesOrExits() throws Exception
	{
		// With image_ver 30205, slot 5 must be updated to that version before MainScreen.
		Felica.idm = "0000000000000000";
		System.setProperty("image_ver", "30205");
		run();
		assertEquals("30205", Storage.getVersion(app, 5));
		assertTrue(MainScreen.canExit());

		// soft_ver 2 is above the installed version and must end on VerUp; a changed ini and then
		// a changed API URL must each exit with their own message, in that order.
		System.setProperty("soft_ver", "2");
		String seen = exit(run());
		System.clearProperty("soft_ver");
		storeIni("Z00)", "", "30201");
		seen += exit(run());
		storeIni("18110/\n", "1/\n", "30201");
		assertTrue((seen + exit(run())).matches("VerUp.*KMMZ3T.*KMMZ33.*API.*"));
	}

	@Test
	public void oneTimePasswordIsResumedOrTheVersionCheckRuns() throws Exception
	{
		// STATUS 8002 with a stored encrypted password must resume on KMG412 and overwrite the
		// password with spaces.
		Storage.putPref(app, "STATUS", "8002", 4);
		// "1234" encrypted for the chip's keys "0123456789ABCDEF" + "k"
		Storage.putPref(app, "KISHUHEN_ONETIMEPWD", "V18RRC/BpZiReYOz/GgJog==", 24);
		run();
		assertEquals("KMG412", Screen.current.screenId);
		assertEquals("         ", pref("KISHUHEN_ONETIMEPWD"));

		// Without a password, STATUS 8002 goes on to the version check and updates slot 1.
		Storage.clearSettings(app);
		Storage.putPref(app, "STATUS", "8002", 4);
		System.setProperty("image_ver", "30205");
		run();
		assertTrue(MainScreen.canExit());
		assertEquals("30205", Storage.getVersion(app, 1));
	}

	@Test
	public void browserHookHandsTheCodeToApp() throws Exception
	{
		// The fake chip calls App.retry on its second open, so the flow starts over partway
		// through the run.
		bind(Felica.class, new Felica()
		{
			int opens;

			public int open()
			{
				if (++opens == 2)
				{
					App.retry();
				}
				return 0;
			}
		});
		ActivityController<BrowserHook> hook = Robolectric.buildActivity(BrowserHook.class,
			new Intent(Intent.ACTION_VIEW, Uri.parse("waon.app://x?trade_auth_code=AB12"))).setup();
		ActivityController<App> c = start(shadowOf(hook.get()).getNextStartedActivity());
		assertEquals("AB12", pref("TRADE_AUTH_CODE"));
		shadowOf(hook.get()).receiveResult(new Intent(app, App.class), 0, null);
		assertTrue(hook.get().isFinishing());

		MainScreen first = MainScreen.instance;
		// With browserHookActive set, a restart must build a new MainScreen and clear the flag.
		BrowserHook.browserHookActive = true;
		c.stop().restart();
		settle();
		assertNotSame(first, MainScreen.instance);
		assertTrue(MainScreen.canExit());
		assertFalse(BrowserHook.browserHookActive);
	}

	@Test
	public void launchIntentStartsTheAppForItOrSaysThereIsNone() throws Exception
	{
		run();
		// Kinds 1 to 3 expect a view of the bare number, a market link and a dial. With no
		// activity to resolve them, the app shows KMMZ3R, KMMZ3T or KMMZ3S; once one is
		// registered, the intent itself is started.
		String[] uris = {"0120", "market://details?id=waon.app", "tel:0120"};
		for (int k = 0; k < 3; k++)
		{
			App.launchIntent(k + 1, new String[] {"0120"});
			settle();
			assertTrue(screen().endsWith("(KMMZ3" + "RTS".charAt(k) + ")"));
			Intent intent = new Intent((k == 2) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
				Uri.parse(uris[k]));
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, app
				.getPackageManager().resolveActivity(new Intent(app, App.class), 0));
			App.launchIntent(k + 1, new String[] {"0120"});
			assertTrue(intent.filterEquals(shadowOf(app).getNextStartedActivity()));
		}
	}

	@Test
	public void backClosesANoticeAndLeavesMainScreen() throws Exception
	{
		storeIni("localhost:18110", "localhost:1", "30201");
		ActivityController<App> c = run();
		// Back on the first screen must close it and leave the app running with nothing waiting;
		// after slot 0 is deleted, back must finish the activity.
		c.get().onBackPressed();
		settle();
		assertFalse(c.get().isFinishing());
		assertFalse(Screen.waitingForInput);

		slot(0).delete();
		c = run();
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void pauseShowsMainScreenAgainFresh() throws Exception
	{
		ActivityController<App> c = run();
		View before = App.getRootLayout().getChildAt(0);
		// Pausing must rebuild MainScreen's view and record lastPause, and resuming must clear
		// App.paused.
		c.pause();
		settle();
		assertNotSame(before, App.getRootLayout().getChildAt(0));
		assertTrue(MainScreen.canExit());
		assertNotEquals(0, Lifecycle.lastPause);
		c.resume();
		assertFalse(App.paused);
	}

	@Test
	public void retryAndDestroyLogOutAndTheServiceGettersWaitAtMost500ms() throws Exception
	{
		// On the first open, the fake chip sets status 8001 and retries. The run must finish, and
		// destroy must then store the status set at that moment.
		bind(Felica.class, new Felica()
		{
			public int open()
			{
				if (App.statusCode.equals("1000"))
				{
					App.statusCode = "8001";
					App.retry();
				}
				return 0;
			}
		});
		ActivityController<App> c = run();
		assertTrue(c.get().isFinishing());
		App.statusCode = "1234";
		c.destroy();
		assertEquals("1234", pref("STATUS"));
		// Both service bindings must be released; afterwards each getter waits its 500 ms before
		// returning null, so the two together take 1 to 2 seconds.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		long t = System.currentTimeMillis();
		assertNull(App.getFelica());
		assertNull(App.getFscService());
		t = System.currentTimeMillis() - t;
		assertTrue(t >= 1000 && t < 2000);
	}
}
