package com.solsazo.chorechecklist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the sized widget providers. The views and refreshes are those of ScrollableWidget; each
 * size passes its own class so only its widgets are touched.
 */
public class ChoreChecklistWidget extends AppWidgetProvider {

	private final ScrollableWidget scrollableWidget = new ScrollableWidget();

	/**
	 * With saveWidgetIds the ids are stored, so that a widget's list selection can be removed once
	 * the widget is deleted.
	 */
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Class<?> cls, ComponentName thisWidget, boolean saveWidgetIds) {
		scrollableWidget.updateWidget(context, appWidgetManager, appWidgetIds, cls, thisWidget);
		if (saveWidgetIds)
			((ChoreChecklistApplication) ChoreChecklistApplication.getInstance()).saveWidgetId(appWidgetIds);
	}

	protected void refreshWidget(Context context, Intent intent, Class<?> cls) {
		scrollableWidget.refreshWidget(context, intent, cls);
	}
}
