package com.solsazo.chorechecklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.chorechecklist.Routine.FrequencyType;
import com.solsazo.common.ApplicationUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchModelTest {
	@Test
	public void scratch() {
		ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
		Chore weekly = ChoreModelTest.chore("Weekly chore", ChoreModelTest.day(-1));
		weekly.setProgress(50);
		weekly.setPriority(1);
		Chore errand = ChoreModelTest.chore("Errand", null);
		errand.setNote("milk");
		Chore daily = ChoreModelTest.chore("Daily", ChoreModelTest.day(0));
		daily.setDayPattern("1111100");
		ChoreModelTest.saveList(app, "Home", ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, weekly),
				ChoreModelTest.routine("Errands", null, 0, errand), ChoreModelTest.routine("Daily", FrequencyType.Daily, 1, daily));
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, "Home");
		new ApplicationUtility(app).savePreferences(PreferencesActivity.SHOW_HISTORY_VIEW, true);
		ChoreChecklistWidgetActivity activity = Robolectric.buildActivity(ChoreChecklistWidgetActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.widgetList);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			Chore c = (Chore) listView.getAdapter().getItem(i);
			System.out.println("ROW " + i + " " + c.getName() + " / " + c.getNote());
		}
		View row = listView.getAdapter().getView(1, null, listView);
		System.out.println("bg=" + Integer.toHexString(((ColorDrawable) row.getBackground()).getColor()) + " text=" + Integer.toHexString(((TextView) row.findViewById(R.id.choreTextView)).getCurrentTextColor()));
		assertEquals(View.VISIBLE, row.findViewById(R.id.choreProgressBar).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.highPriorityIndicator).getVisibility());
		row.findViewById(R.id.choreProgressBar).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("dialog " + dialog + " showing " + dialog.isShowing());
		View dailyRow = listView.getAdapter().getView(3, null, listView);
		LinearLayout history = (LinearLayout) dailyRow.findViewById(R.id.historyLayout);
		System.out.println("history children " + history.getChildCount() + " vis " + history.getVisibility());
		// routine view row
		View v = new LinearLayout(activity);
		LayoutInflater.from(activity).inflate(R.layout.chore_widget, (LinearLayout) v, true);
		Chore errandChore = (Chore) listView.getAdapter().getItem(listView.getAdapter().getCount() - 1);
		errandChore.setLocation(app.getLocations().get(0));
		new ChoreChecklistHelper(activity, null).getChoreView(v, errandChore, false, null);
		System.out.println("note=" + ((TextView) v.findViewById(R.id.noteTextView)).getText() + " color vis " + v.findViewById(R.id.colorImageView).getVisibility());
		// delete
		errandChore.getHelper().deleteChore(errandChore);
		assertEquals(0, ChoreModelTest.loadList(app, "Home").getRoutines().get(1).getChores().size());
		// quick add through a parcel
		Checklist temp = new Checklist("Home");
		ChoreChecklistHelper helper = new ChoreChecklistHelper(activity, temp);
		new DataHelper(activity).loadList(true, temp);
		Chore quick = new Chore("Quick", "");
		quick.setRoutine(temp.getRoutines().get(1));
		Parcel p = Parcel.obtain();
		quick.writeToParcel(p, 0);
		p.setDataPosition(0);
		Chore back = Chore.CREATOR.createFromParcel(p);
		helper.addNewOneTimeChoreToList(back);
		assertEquals("Quick", ChoreModelTest.loadList(app, "Home").getRoutines().get(1).getChores().get(0).getName());
		// reports adapter
		activity.finish();
	}
}
