/*
 * launch looks up every widget id bound to this provider and runs onUpdate on them. onUpdate gives
 * each widget the app's label and a tap that starts App with extra "widget".
 */
package core;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import waon.app.App;

/**
 * The home-screen widget: the app's label, which opens App with extra "widget".
 */
public class WidgetLauncher extends AppWidgetProvider
{
	public void launch()
	{
		Context ctx = App.getAppContext();
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		// The component is always WidgetLauncher, so a call on a LegacyWidget also refreshes the
		// ids bound to WidgetLauncher.
		onUpdate(ctx, manager, manager.getAppWidgetIds(
			new ComponentName(ctx, WidgetLauncher.class)));
	}

	public void onUpdate(Context ctx, AppWidgetManager manager, int[] ids)
	{
		Intent intent = new Intent(ctx, App.class).putExtra("extra", "widget");
		RemoteViews views = new RemoteViews(ctx.getPackageName(),
			android.R.layout.simple_list_item_1);
		views.setTextViewText(android.R.id.text1,
			ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
		// Request code 0 and the same intent mean that every widget shares one PendingIntent.
		views.setOnClickPendingIntent(android.R.id.text1, PendingIntent.getActivity(
			ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		manager.updateAppWidget(ids, views);
	}
}
