/*
 * Runs the app's only shown activity: it binds two services, waits briefly in its getters for
 * their instances, and runs startup on a background worker thread. Each worker pass resets the
 * shared static state, runs pending screen work, then calls initialize, which checks the stored
 * slots, package and session before runStartupFlow picks the first screen. Control leaves the
 * worker through two unchecked exceptions: retry makes the loop log out and run again, and exitApp
 * finishes the activity and ends the loop. Most fields are static and shared between the UI thread
 * and the worker.
 */
package waon.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.util.Hashtable;

import screens.Notice;
import screens.ResumableScreen;
import screens.Task;

import core.Api;
import core.Cache;
import core.Crypto;
import core.Lifecycle;
import core.LegacyWidget;
import core.MessageDialog;
import core.Params;
import core.Screen;
import core.Session;
import core.Settings;
import core.Storage;
import core.Updater;
import core.WidgetLauncher;

public class App extends Activity
{
	/**
	 * Set true in onPause, and false in onResume and resetState.
	 */
	public static boolean paused;
	public static final boolean debugBuild = false;

	public static String statusCode = "1000";

	/**
	 * Guarded by fscLock; the connection callback fills it once, and onCreate and onDestroy clear
	 * it.
	 */
	private static FSC fscService;
	private static Object fscLock = new Object();
	private static Context appContext;
	private ServiceConnection fscConnection;
	private static FrameLayout rootLayout;
	private static Felica felica;
	private static Object felicaLock = new Object();
	private ServiceConnection felicaConnection;

	/**
	 * Filled from BrowserHook's URL; retry and exitApp clear it, onCreate clears it when Settings
	 * rejects it, and runStartupFlow may save it.
	 */
	public static String tradeAuthCode;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appContext = this;

		rootLayout = new FrameLayout(appContext);
		rootLayout.setLayoutParams(
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(rootLayout);

		// FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			final View content = findViewById(android.R.id.content);

			// Widget launches skip the hold, so their first frame draws at once.
			if (!"widget".equals(getIntent().getStringExtra("extra")))
			{
				// hold the first frame until a screen is available
				ViewTreeObserver.OnPreDrawListener listener = 
					new ViewTreeObserver.OnPreDrawListener()
				{
					public boolean onPreDraw()
					{
						// Returning false cancels this frame; once a screen exists the listener
						// removes itself, so later frames draw normally.
						boolean ok = (MainScreen.instance != null ||
							Screen.current != null);

						if (ok)
						{
							content.getViewTreeObserver(
								).removeOnPreDrawListener(this);
						}
						return ok;
					}
				};
				content.getViewTreeObserver(
					).addOnPreDrawListener(listener);
			}
		}

		try
		{
			Settings.setStartTime(Long.toString(
				System.currentTimeMillis() / 1000));

			if (!(Settings.isValidCode(tradeAuthCode)))
			{
				tradeAuthCode = null;
			}

			felica = null;
			// Both bindings are asynchronous; getFelica and getFscService wait briefly for the
			// callbacks that fill the fields cleared here.
			felicaConnection = createFelicaConnection();
			bindService(new Intent(this, Felica.class), felicaConnection,
				BIND_AUTO_CREATE);

			fscService = null;
			fscConnection = createFscConnection();
			bindService(new Intent(appContext, FSC.class), fscConnection,
				BIND_AUTO_CREATE);

			// Waits for any previous worker to wait for input or end before replacing it.
			stopWorker(true);

			worker = new Thread(new Runnable()
			{
				public void run()
				{
					// A RetryException restarts the whole pass after logout, while an
					// AbortException or a normal return ends the thread.
					for (;;)
					{
						try
						{
							resetState();
							Screen.runPending();
							initialize();
						}
						catch (AbortException e)
						{
							/* finish */
						}
						catch (RetryException e)
						{
							Session.logout();
							continue;
						}
						break;
					}
				}
			});
			worker.start();
		}
		catch (Exception e)
		{
			new MessageDialog(16,
				"予期しないエラーが発生しました。アプリケーションを終了しま" +
				"す。(KMMZZZ)").show();
		}
	}

	public void onDestroy()
	{
		// Both services are unbound and their fields nulled, so a later onCreate binds fresh
		// instances.
		Session.logout();
		unbindService(fscConnection);
		fscService = null;
		unbindService(felicaConnection);
		felica = null;
		super.onDestroy();
	}	

	public static void runStartupFlow()
	{
		// The status is read before Session.reset. 8002 resumes the one-time password step; 8001
		// and an unregistered install both exit.
		int sessionStatus = Session.sessionStatus();
		Session.reset();

		if (8002 == sessionStatus)
		{
			resumeOneTimePassword();
		}
		else if (8001 == sessionStatus)
		{
			exitApp();
		}
		else if (!(Settings.isRegistered()))
		{
			exitApp();
		}
		else
		{
			boolean dlc0 = Settings.hasFlag(1);
			boolean dlc56 = Settings.hasFlag(2);
			String idm = Session.idm;

			// Either flag or an all-zero IDm forces a full version check that redirects to the
			// start task.
			if ((dlc0 || dlc56) || idm.equals("0000000000000000"))
			{
				checkVersions(true, false);
			}
			else
			{
				String wantedType;
				// Mode "01" expects file type "02" and any other mode "03"; a mismatch clears the
				// stored settings.
				if (Session.mode.equals("01"))
				{
					wantedType = "02";
				}
				else
				{
					wantedType = "03";
				}

				if (!(Settings.emmFileType.equals(wantedType)))
				{
					Storage.clearSettings(appContext);
				}

				// The first version in slots 0 to 5 that equals the "30000" default, or whose
				// characters 1 and 2 are neither "02" nor "03", triggers one non-redirecting
				// version check and ends the scan. Example: "30005" gives prefix "00", so the
				// check runs.
				for (int i = 0; i <= 5; i++)
				{
					String ver = Storage.getVersion(appContext, i);
					if (ver == null)
						{ continue; }

					String prefix = ver.substring(1, 3);

					if (("30000".equals(ver)) ||
						(!("02".equals(prefix)) && !("03".equals(prefix))))
					{
						checkVersions(false, false);
						break;
					}
				}

				if (!(Settings.isReady()))
				{
					new Notice("LEAVE").show();
				}
				else
				{
					// The nine-space value is the blank marker that resumeOneTimePassword treats
					// as nothing stored.
					Settings.clearFlags();
					Settings.setFlag(false);
					Storage.putPref(appContext, "KISHUHEN_ONETIMEPWD",
						"         ", 9);

					MainScreen nextScreen;
					// Every branch starts MainScreen; the code is saved only when it is non-empty
					// and flag 0 is unset.
					if ((tradeAuthCode == null) ||
						(tradeAuthCode.length() == 0))
					{
						nextScreen = new MainScreen();
					}
					else
					{
						if (Settings.hasFlag(0))
						{
							nextScreen = new MainScreen();
						}
						else
						{
							Settings.saveCode(tradeAuthCode);
							nextScreen = new MainScreen();
						}
					}
					nextScreen.start();
				}
			}
		}
	}

	/**
	 * Sends the stored ini and image versions to API "21110", validates the reply, then either
	 * updates the app or downloads images. With redirect it then shows the START task until the
	 * file type is "02" or "03", and starts MainScreen. force goes to both the request and
	 * downloadAll.
	 */
	public static void checkVersions(boolean redirect, boolean force)
	{
		if (redirect && (tradeAuthCode != null && tradeAuthCode.length() != 0))
		{
			Settings.recordCode("KMMZ57");
		}

		String[] versions = new String[7];
		for (int i = 0; i < 7; i++)
		{
			versions[i] = Storage.getVersion(appContext, i);
			// Slots with no stored version are sent as "30000".
			if (versions[i] == null)
				{ versions[i] = "30000"; }
		}

		Params p = new Params();
		p.put("ini_ver", versions[0]);
		p.put("image_ver1", versions[1]);
		p.put("image_ver2", versions[2]);
		p.put("image_ver3", versions[3]);
		p.put("image_ver4", versions[4]);
		p.put("image_ver5", versions[5]);
		p.put("image_ver6", versions[6]);
		p.setMode(0);
		p.setForce(force);
		p.setSilent(false);

		// On a nonzero result exitApp runs; on the worker thread it throws, so the rest of this
		// method does not run there.
		if (Api.callApi("21110", p) != 0)
		{
			exitApp();
		}
		else
		{
			Hashtable response = Api.lastResponse();
			String iniHash, appVersion;
			String[] imageUrls = new String[5];

			appVersion = (String)response.get("soft_ver_result");
			iniHash = (String)response.get("ini_file_inf");

			for (int i = 0; i < 5; i++)
			{
				imageUrls[i] = (String)response.get("image" + (i + 1) +
					"_dl_url");
			}

			// A missing app version, or an ini file that fails the returned hash, shows MSG_KMMZ33
			// and exits; a missing hash skips the ini check.
			if (appVersion == null)
			{
				new MessageDialog(10,
					Storage.getMessage("MSG_KMMZ33")).show();
				exitApp();
			}
			else if ((iniHash != null) &&
				!(Storage.verifyIni(appContext, iniHash)))
			{
				new MessageDialog(10,
					Storage.getMessage("MSG_KMMZ33")).show();
				exitApp();
			}
			else
			{
				// An outdated app is updated instead of downloading images; a failed download
				// exits.
				if (!Updater.isUpToDate(appVersion))
				{
					Updater.applyUpdate();
				}
				else if (!Updater.downloadAll(imageUrls, force))
				{
					exitApp();
				}
			}
		}

		Storage.putPref(appContext, "KISHUHEN_ONETIMEPWD",
			"         ", 9);

		if (redirect)
		{
			// The START task repeats until it leaves a usable file type; waitingForInput is
			// cleared after each showing.
			for (;;)
			{
				new Task("START").show();
				Screen.waitingForInput = false;

				if ("02".equals(Settings.emmFileType) ||
					"03".equals(Settings.emmFileType))
				{
					break;
				}
			}

			new MainScreen().start();
		}
	}

	/**
	 * Runs on the worker after resetState and hands off to runStartupFlow only if every check
	 * passes.
	 */
	public static void initialize()
	{
		Storage.prepare(appContext);

		// Missing slots 0 and 6 are reset, and other missing slots are downloaded. Slot 0, or any
		// valid present slot, is compared with its latest version by the number after the first
		// character. Example: "30005" against "30007" gives 5 < 7, so slot 0 resets the ini, slot
		// 6 resets its image, and the other slots download. An up-to-date slot other than 0 is
		// marked updated, and an invalid slot downloads.
		for (int i = 0; i <= 6; ++i)
		{
			if (!(Storage.hasSlot(appContext, i)))
			{
				if (i == 0)
				{
					Storage.resetIni(appContext);
					continue;
				}
				else if (i == 6)
				{
					Storage.resetImage(appContext, i);
					continue;
				}
			}
			else if ((i == 0) || Storage.isValid(appContext, i))
			{
				String currentVer = Storage.getVersion(appContext, i);
				String latestVer = Storage.getLatest(appContext, i);

				long currentNum = Integer.parseInt(
					currentVer.substring(1));
				long latestNum = Integer.parseInt(
					latestVer.substring(1));
				if (currentNum >= latestNum)
				{
					if (i != 0)
					{
						Storage.markUpdated(appContext, i);
					}
					continue;
				}
				else
				{
					if (i == 0)
					{
						Storage.resetIni(appContext);
						continue;
					}
					else if (i == 6)
					{
						Storage.resetImage(appContext, i);
						continue;
					}
				}
			}
			Storage.downloadImage(appContext, i);
		}

		Settings.emmFileType = Storage.getString("EMM_FILE_TYPE");

		// If either check fails for the loaded file type, the ini is reset again.
		if (Storage.needsReset(appContext, Settings.emmFileType) ||
			Storage.needsMigration(appContext, Settings.emmFileType))
		{
			Storage.resetIni(appContext);
		}

		// Below API 31 the legacy widget always launches; from 31 on it launches only when the
		// intent extra is "widget".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		{
			new LegacyWidget().launch();
		}
		else
		{
			String extra = ((Activity)appContext).getIntent(
				).getStringExtra("extra");
			if ("widget".equals(extra))
			{
				new WidgetLauncher().launch();
			}
		}

		// Outside debug builds, a missing required package shows MSG_KMMZ3G and exits.
		if (!debugBuild)
		{
			try
			{
				getAppContext().getPackageManager(
					).getPackageInfo("com.felicanetworks.mfc", 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				new MessageDialog(16,
					Storage.getMessage("MSG_KMMZ3G")).show();
				exitApp();
			}
		}

		Session.init(appContext);

		int status = Session.checkStatus();
		// Status 2 and status 3 get their own messages, and any other nonzero status gets
		// MSG_KMMZ32; all of them exit.
		if (status != 0)
		{
			MessageDialog dialog;

			switch (status)
			{
			case 2:
				dialog = new MessageDialog(16,
					Storage.getMessage("MSG_KMMZ3E"));
				break;
			case 3:
				dialog = new MessageDialog(16,
					Storage.getMessage("MSG_KMMZ2O"));
				break;
			default:
				dialog = new MessageDialog(16,
					Storage.getMessage("MSG_KMMZ32"));
				break;
			}
			dialog.show();
			exitApp();
		}

		runStartupFlow();
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	/**
	 * Waits up to 500 ms for the binding callback's notify, so it can still return null if the
	 * service has not connected by then. An interrupt shows the error dialog and exits.
	 */
	public static FSC getFscService()
	{
		synchronized (fscLock)
		{
			if (fscService == null)
			{
				try
				{
					fscLock.wait(500);
				}
				catch (InterruptedException e)
				{
					new MessageDialog(16,
						"予期しないエラーが発生しました。アプリケーションを終" +
						"了します。(KMMZZZ)").show();
					exitApp();
				}
			}

			return fscService;
		}
	}

	public static ServiceConnection createFscConnection()
	{
		return new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className,
				IBinder binder)
			{
				synchronized (fscLock)
				{
					// Only the first connection is kept; notify wakes a getter blocked in wait.
					if (fscService == null)
					{
						fscService = ((FSC.LocalBinder)binder).getInstance();
						fscLock.notify();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				// nothing
			}
		};
	}

	/**
	 * Uses the same 500 ms wait as getFscService, on felicaLock, and may also return null.
	 */
	public static Felica getFelica()
	{
		synchronized (felicaLock)
		{
			if (felica == null)
			{
				try
				{
					felicaLock.wait(500);
				}
				catch (InterruptedException e)
				{
					new MessageDialog(16,
						"予期しないエラーが発生しました。アプリケーションを終" +
						"了します。(KMMZZZ)").show();
					exitApp();
				}
			}

			return felica;
		}
	}

	public static ServiceConnection createFelicaConnection()
	{
		return new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className,
				IBinder binder)
			{
				synchronized (felicaLock)
				{
					if (felica == null)
					{
						felica = ((Felica.LocalBinder)binder).getInstance();
						felicaLock.notify();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				// nothing
			}
		};
	}

	public static FrameLayout getRootLayout()
	{
		return rootLayout;
	}

	private static Thread worker;

	/**
	 * True while the worker is blocked in WAITING or TIMED_WAITING, which onBackPressed takes to
	 * mean the worker is waiting for input.
	 */
	private boolean isWorkerBusy()
	{
		return (worker != null && (worker.getState(
			) == Thread.State.WAITING ||
			worker.getState() == Thread.State.TIMED_WAITING));
	}

	/**
	 * A non-blank stored value is decrypted with the session keys, passed to Crypto and then
	 * blanked, so it is used only once. A pending Crypto state shows notice KMG412; otherwise a
	 * redirecting version check runs.
	 */
	public static void resumeOneTimePassword()
	{
		String blob = Storage.getPref(appContext, "KISHUHEN_ONETIMEPWD");
		String decrypted;

		if (!("         ".equals(blob)))
		{
			decrypted = Crypto.decrypt(blob, Session.keyA, Session.keyB);
			Crypto.store(decrypted);
			Storage.putPref(appContext, "KISHUHEN_ONETIMEPWD",
				"         ", 9);
		}

		if (Crypto.isPending())
		{
			new Notice("KMG412").show();
		}
		else
		{
			checkVersions(true, false);
		}
	}

	/**
	 * Type 1 opens params[0] as a URL, type 2 opens the stored update URL, and type 3 dials
	 * params[0]. Each shows its own type-11 dialog and returns when no activity can handle the
	 * intent; any other type does nothing.
	 */
	public static void launchIntent(int type, String[] params)
	{
		Uri uri;
		Intent intent;
		MessageDialog dialog;

		switch (type)
		{
		case 1:
			uri = Uri.parse(params[0]);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			if (intent.resolveActivity(getAppContext(
				).getPackageManager()) == null)
			{
				dialog = new MessageDialog(11,
					Storage.getMessage("MSG_KMMZ3R"));
				dialog.show();
				return;
			}
			break;
		case 2:
			uri = Uri.parse(Storage.getString("UPDATE_URL_ANDROID"));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			if (intent.resolveActivity(getAppContext(
				).getPackageManager()) == null)
			{
				dialog = new MessageDialog(11,
					Storage.getMessage("MSG_KMMZ3T"));
				dialog.show();
				return;
			}
			break;
		case 3:
			uri = Uri.parse("tel:" + params[0]);
			intent = new Intent(Intent.ACTION_DIAL, uri);
			if (intent.resolveActivity(getAppContext(
				).getPackageManager()) == null)
			{
				dialog = new MessageDialog(11,
					Storage.getMessage("MSG_KMMZ3S"));
				dialog.show();
				return;
			}
			break;
		default:
			return;
		}

		getAppContext().startActivity(intent);
	}

	/**
	 * Back is handled only while the worker waits. From API 31, screens KMGZ00, VerUp and KMGZ08
	 * use the system back and other screens use their own onBack. Then, if MainScreen allows exit,
	 * API 31 and later use the system back and older versions call exitApp.
	 */
	public void onBackPressed()
	{
		if (isWorkerBusy())
		{
			if (Screen.current != null)
			{
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (
					"KMGZ00".equals(Screen.current.screenId) ||
					"VerUp".equals(Screen.current.screenId) ||
					"KMGZ08".equals(Screen.current.screenId)))
				{
					super.onBackPressed();
				}
				else
				{
					Screen.current.onBack();
				}
			}
			if (MainScreen.canExit())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					super.onBackPressed();
				}
				else
				{
					exitApp();
				}
			}
		}
	}

	public void onPause()
	{
		super.onPause();
		paused = true;

		// Only resumable screens are paused, together with Lifecycle.
		if (Screen.current instanceof ResumableScreen)
		{
			((ResumableScreen)Screen.current).pauseScreen();
			Lifecycle.pause();
		}
	}

	public void onResume()
	{
		super.onResume();
		paused = false;
	}

	protected void onRestart()
	{
		super.onRestart();

		// BrowserHook sets this flag before starting this activity, and the worker restarts so the
		// flow reads the new code; resetState clears the flag.
		if (BrowserHook.browserHookActive)
		{
			stopWorker(true);

			worker = new Thread(new Runnable()
			{
				public void run()
				{
					for (;;)
					{
						try
						{
							resetState();
							Screen.runPending();
							initialize();
						}
						catch (AbortException e)
						{
							/* finish */
						}
						catch (RetryException e)
						{
							Session.logout();
							continue;
						}
						break;
					}
				}
			});
			worker.start();
		}
	}

	/**
	 * Clears shared static state before each worker pass, so a retry starts from the same point as
	 * a fresh launch.
	 */
	private static void resetState()
	{
		BrowserHook.resetHook();
		Api.resetApi();
		MessageDialog.resetDialogs();
		Screen.clear();
		Settings.clearAll();
		Cache.clearCache();
		Storage.clearCache();
		MainScreen.resetState();

		Session.clearSession();
		Lifecycle.reset();

		paused = false;
	}

	/**
	 * Caught by the worker loop, which logs out and restarts.
	 */
	public static void retry()
	{
		tradeAuthCode = null;
		throw new RetryException();
	}

	/**
	 * Finishes the activity. On the worker thread it throws AbortException to unwind to the worker
	 * loop; on any other thread it stops the worker without waiting for it to go idle.
	 */
	public static void exitApp()
	{
		tradeAuthCode = null;
		((Activity)getAppContext()).finish();

		if (Thread.currentThread() == worker)
		{
			throw new AbortException();
		}
		else
		{
			stopWorker(false);
		}
	}

	/**
	 * With waitForIdle, it first polls until the worker waits or ends. Only a WAITING worker is
	 * interrupted and joined; in any other state the reference is dropped and the thread keeps
	 * running. The field is null afterwards.
	 */
	public static void stopWorker(boolean waitForIdle)
	{
		if (worker != null)
		{
			if (waitForIdle)
			{
				waitForWorkerIdle();
			}

			if (worker.getState() == Thread.State.WAITING)
			{
				worker.interrupt();

				try
				{
					worker.join();
				}
				catch (InterruptedException e)
				{
					/* nothing */
				}
			}

			worker = null;
		}
	}

	private static void waitForWorkerIdle()
	{
		if (worker != null)
		{
			// Polls every 100 ms and returns once the worker waits for input or ends.
			while (worker.isAlive() && worker.getState() != Thread.State.WAITING)
			{
				try
				{
					// An interrupt of the calling thread is swallowed, so polling continues.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					/* nothing */
				}
			}
		}
	}

	/**
	 * Unchecked, so it can unwind through any call on the worker thread.
	 */
	public static class RetryException extends RuntimeException
	{

	}

	/**
	 * Thrown by exitApp on the worker thread; the loop ends on it without logging out.
	 */
	public static class AbortException extends RuntimeException
	{

	}
}
