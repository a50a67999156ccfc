/*
 * Turns widget taps into follow-up work. A row tap is rebroadcast as WIDGET_ACTION_AFTER, carrying
 * the row position and widget id. The save button sets WidgetListViewsFactory's static save flag
 * and broadcasts a forced refresh. The sync action syncs lists only when the application reports
 * this widget needs it and no activity is open.
 */
package com.solsazo.chorechecklist;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		if (intent.getAction().equalsIgnoreCase("com.solsazo.WIDGET_ACTION"))
		{
			// Stays -1 when the tapped row's fill-in intent carried no position.
			int currentPosition = intent.getIntExtra("currentPosition", -1);
			Intent afterIntent = new Intent("com.solsazo.WIDGET_ACTION_AFTER");
			afterIntent.putExtra("currentPosition", currentPosition);
			afterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.sendBroadcast(afterIntent);
		}
		else if (intent.getAction().equalsIgnoreCase("com.solsazo.WIDGET_SAVE"))
		{
			// The flag is already set when the refresh broadcast below goes out.
			WidgetListViewsFactory.saveChanges = true;
			context.sendBroadcast(new Intent("com.solsazo.FORCE_WIDGET_REFRESH"));
		}
		else if (intent.getAction().equalsIgnoreCase("com.solsazo.WIDGET_SYNC"))
		{
			ChoreChecklistApplication application = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
			
			// If a list sync is necessary proceed with it.
			if (application.needSyncList(appWidgetId))
			{
				// Sync if there are no open Activities.
				if (ChoreChecklistApplication.getActivityCounter() <= 0)
					application.syncLists(null, false, false, true);
			}
		}
	}
}
