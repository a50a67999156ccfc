/*
 * Lets the user pick a color for each saved list: the sorted list names from DataHelper.getFiles
 * fill a ListView, and a long-press context menu either opens a color picker or deletes the stored
 * color. The chosen list is kept in listName between onContextItemSelected and the picker's
 * onColorChanged callback, so a color can only be saved after a menu selection. Colors live in
 * preferences under the list name plus "_Color", and the adapter is refreshed after each change so
 * rows redraw.
 */
package com.solsazo.chorechecklist;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solsazo.colorpicker.ColorPickerDialog;
import com.solsazo.colorpicker.ColorPickerView;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.FileUtility;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("deprecation")
public class ListColorActivity extends AppCompatActivity implements
ColorPickerView.OnColorChangedListener {

	/**
	 * Menu item ids added in onCreateContextMenu and compared against the item id in
	 * onContextItemSelected.
	 */
	static final int ASSIGN_COLOR = 21;
	static final int REMOVE_COLOR = 22;

	private ApplicationUtility applicationUtility;

	private static DataHelper dataHelper = null;
	private FileUtility fileUtility;

	/**
	 * Set by onContextItemSelected and read later by onColorChanged, once the picker dialog
	 * reports a color.
	 */
	private  String listName;

	private ListAdapter listAdapter;
	private ArrayList<String> listNames;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		applicationUtility = new ApplicationUtility(this);

		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView inflates the layout.
		applicationUtility.setActivityTheme(this);

		setContentView(R.layout.list_color_selector);

		// Apply the configured window background.
		applicationUtility.setBackground(this);

		String selectedListsForWidgetKey = this.getIntent().getStringExtra("selectedListsForWidgetKey");

		// A missing or empty extra falls back to the widget-view selection key.
		if(selectedListsForWidgetKey == null || selectedListsForWidgetKey.equalsIgnoreCase("")){

			selectedListsForWidgetKey = PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW;

		}

		dataHelper  = new DataHelper(this);

		listView = (ListView)findViewById(R.id.list);

		fileUtility = new FileUtility(this);

		listNames = DataHelper.getFiles();

		// When getFiles returns null, no adapter is set and no context menu is registered, so the
		// list stays empty.
		if(listNames != null){

			// Sorted in place, so adapter positions match the indexes that onContextItemSelected
			// passes to listNames.get.
			Collections.sort(listNames);

			listAdapter = new ListAdapter(this, R.layout.list_item, listNames, selectedListsForWidgetKey);

			listView.setAdapter(listAdapter);

			listAdapter.notifyDataSetChanged();

			registerForContextMenu(listView);

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0,ASSIGN_COLOR,0,applicationUtility.getText(R.string.labelAssignColor));
		menu.add(0,REMOVE_COLOR,0,applicationUtility.getText(R.string.labelRemoveColor));


	}

	@Override
	public boolean onContextItemSelected(MenuItem item){

		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int index = info.position;


		// A negative position selects no list, so the item is reported as handled with no change.
		if(index < 0){
			return true;
		}

		listName = listNames.get(index);

		if(item.getItemId() == ASSIGN_COLOR){

			// The picker starts from the stored color, or black if this list has none.
			openColorPickerDialog(applicationUtility.getPreferences().getInt(listName + "_Color", Color.BLACK));

		}else if(item.getItemId() == REMOVE_COLOR){

			applicationUtility.deletePreferences(listName + "_Color");

			listAdapter.notifyDataSetChanged();

		}

		return true;
	}

	private void openColorPickerDialog(int initialColor){

		// The activity is both context and listener, so the picked color arrives in
		// onColorChanged.
		ColorPickerDialog dialog = new ColorPickerDialog(this, this, initialColor);

		dialog.setAlphaSliderVisible(true);

		dialog.show();

	}

	@Override
	public void onColorChanged(int color) {

		// A list named Kitchen gets the key "Kitchen_Color".
		applicationUtility.savePreferences(listName + "_Color", color);

		listAdapter.notifyDataSetChanged();

	}

}
