package com.solsazo.chorechecklist;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * Medium size. It passes its own class so updates and refreshes target only this provider's
 * widgets.
 */
public class ChoreChecklistMediumWidget extends ChoreChecklistWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context, appWidgetManager, appWidgetIds, ChoreChecklistMediumWidget.class, null, true);
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		// The base receiver handles the broadcast first, then this provider's widgets are
		// refreshed.
		super.onReceive(context, intent);
		refreshWidget(context, intent, ChoreChecklistMediumWidget.class);
	}
}
