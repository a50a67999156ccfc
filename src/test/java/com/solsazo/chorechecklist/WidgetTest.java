/*
 * Runs widgets the way a launcher does. placeAndConfigure creates a widget through
 * ShadowAppWidgetManager, keeps its view, registers its provider class and completes
 * WidgetConfigureActivity by choosing a list. factory builds MyRemoteViewsService's row factory
 * for a widget id and loads it. The first test reads row counts, taps a row through the list's
 * PendingIntent template, saves with the edit button, checks the finished date and the report
 * record, and then deletes the second widget. The second test checks that destroying a factory
 * leaves no extra registered receivers and that deletion clears the widget's list choice, which is
 * stored under SELECTED_LISTS_FOR_WIDGETVIEW plus "_" plus the widget id.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViewsService;

import com.solsazo.chorechecklist.Routine.FrequencyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A medium and a large widget as a launcher runs them: placed, configured, their rows read through
 * the RemoteViews factory, a row tapped, then saved.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
	/**
	 * The view each widget got at placement, by widget id; the tests later read the row template
	 * and the edit button from it.
	 */
	private final Map<Integer, View> launcherViews = new HashMap<Integer, View>();

	private int placeAndConfigure(Class<? extends AppWidgetProvider> size, String listName) {
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
		// Every size is created with the scrollable_widget layout; only the provider class
		// differs.
		int widgetId = launcher.createWidget(size, R.layout.scrollable_widget);
		launcherViews.put(widgetId, launcher.getViewFor(widgetId));
		// Registers the provider class for the id, so code that looks up the widget's provider by
		// id finds the right size.
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, size);
		launcher.putWidgetInfo(widgetId, info);
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The widget id extra is what a launcher passes to the configure activity; setup takes it
		// to resumed, so the list chooser is already showing.
		ActivityController<WidgetConfigureActivity> controller = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem takes a position, found by looking up listName among the chooser's items.
		shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(listName));
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The platform keeps a newly placed widget only when its configure activity returns
		// RESULT_OK.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		return widgetId;
	}

	private RemoteViewsService.RemoteViewsFactory factory(int widgetId) {
		Intent intent = new Intent(app, MyRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The service is never started by the system here, so the initializer attaches the
		// application as its base context before onGetViewFactory runs.
		RemoteViewsService.RemoteViewsFactory factory = new MyRemoteViewsService() {
			{ attachBaseContext(app); }
		}.onGetViewFactory(intent);
		// The same calls the system makes before it reads rows: onCreate once, then
		// onDataSetChanged to load the data.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	@Test
	public void widgetShowsChecksOffAndSavesItsOwnLists() throws Exception {
		Chore dishes = ChoreModelTest.chore("Dishes", ChoreModelTest.day(0));
		ChoreModelTest.saveList(app, "Home", ChoreModelTest.routine("Daily", FrequencyType.Weekly, 1, dishes));
		ChoreModelTest.saveList(app, "Garden", ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, ChoreModelTest.chore("Water", ChoreModelTest.day(1))));
		int homeWidget = placeAndConfigure(ChoreChecklistMediumWidget.class, "Home");
		int gardenWidget = placeAndConfigure(ChoreChecklistLargeWidget.class, "Garden");

		RemoteViewsService.RemoteViewsFactory home = factory(homeWidget);
		// Each widget shows two rows for its list of one chore.
		assertEquals(2, home.getCount());
		assertEquals(2, factory(gardenWidget).getCount());

		// the launcher fills the tapped row into the Home widget's template, then reloads the data
		View homeView = launcherViews.get(homeWidget);
		((PendingIntent) homeView.findViewById(R.id.widget_list_view).getTag()).send(app, 0, new Intent().putExtra("currentPosition", 1));
		ShadowLooper.idleMainLooper();
		home.onDataSetChanged();
		home.onDataSetChanged(); // reloaded again without a tap, as after a list was saved
		// A tap followed by reloads changes only the widget's state, so the saved list still shows
		// Dishes unfinished.
		assertTrue(ChoreModelTest.loadList(app, "Home").getRoutines().get(0).getChores().get(0).getFinishedDate() == null);

		homeView.findViewById(R.id.imageButtonEdit).performClick();
		ShadowLooper.idleMainLooper();
		home.onDataSetChanged();
		Chore saved = ChoreModelTest.loadList(app, "Home").getRoutines().get(0).getChores().get(0);
		assertTrue(saved.getFinishedDate() != null);
		ReportDBAdapter reports = new ReportDBAdapter(app);
		reports.open();
		// The save also writes one report record for the chore, found by its local id.
		Cursor cursor = reports.setCursorToRecord(dishes.getLocalId());
		assertEquals(1, cursor.getCount());
		cursor.close();
		reports.close();

		// the garden widget is removed (Robolectric has no call for it) and its provider told
		((Map<?, ?>) ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")).remove(gardenWidget);
		// AppWidgetProvider.onReceive hands ACTION_APPWIDGET_DELETED to onDeleted with the id from
		// the extra.
		new ChoreChecklistLargeWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gardenWidget));
		assertEquals(Arrays.asList("Home"), app.getSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + homeWidget));
		assertTrue(app.getSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + gardenWidget).isEmpty());
	}

	@Test
	public void placedWidgetIsStoredAndItsFactoryAndChoicesGo() {
		ChoreModelTest.saveList(app, "Home", ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, ChoreModelTest.chore("Dishes", ChoreModelTest.day(0))));
		int widget = placeAndConfigure(ScrollableWidget.class, "Home");
		// the launcher's update of the placed widget
		new ScrollableWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		// Counted before the factory exists, so an equal count afterwards means any receiver added
		// between onCreate and onDestroy has been removed.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		factory(widget).onDestroy(); // the list service lets the widget's factory go
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());

		((Map<?, ?>) ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")).remove(widget);
		new ScrollableWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		assertTrue(app.getSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + widget).isEmpty());
	}
}
