/*
 * Shows one chore list at a time: the spinner picks a list file, loadList reads it into a fresh
 * Checklist and resets due progress, and refreshChores builds shownChores, which the expandable
 * adapter reads as routine groups and chore rows. Menus send a routine or chore to a detail
 * screen, and onActivityResult merges the returned object into the loaded checklist before
 * saveList writes the file, flags it for syncing and reloads. selectedRoutine and selectedChore
 * are shared state: the context menu sets them, and dialogs, the date picker and results read
 * them. They survive recreation as positions. onStop syncs saved changes once the app's activity
 * counter drops to zero.
 */
package com.solsazo.chorechecklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;
import com.solsazo.common.OnListSavedListener;
import com.solsazo.common.OnListsSyncedListener;
import com.solsazo.services.OnAfterLoginListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The routine view: one list, its routines as groups and their chores as rows.
 */
public class ChoreChecklistActivity extends AppCompatActivity {
	private ApplicationUtility applicationUtility;
	private ChoreChecklistApplication choreChecklistApplication;
	private DataHelper dataHelper;

	private Spinner listSpinner;
	private ArrayAdapter<CharSequence> listSpinnerArrayAdapter;
	private ExpandableListView routineListView;
	private RoutineListAdapter routineListAdapter;

	/**
	 * With no list files this stays null; loadList then only refreshes the spinner, and addRoutine
	 * is hidden.
	 */
	private String listName; // null while there is no list
	private Checklist checklist;
	/**
	 * Rebuilt on every load and bound to that load's Checklist, so a check-off in a row writes the
	 * list currently shown.
	 */
	private ChoreChecklistHelper choreChecklistHelper;
	// The shown chores of each routine, in display order
	private ArrayList<ArrayList<Chore>> shownChores = new ArrayList<ArrayList<Chore>>();

	/**
	 * Set by the context menu and read later by dialogs, the vacation picker and onActivityResult;
	 * onCreate restores them from saved positions.
	 */
	private Routine selectedRoutine;
	private Chore selectedChore;
	/**
	 * Set by showNewListDialog, then read and cleared by the ROUTINE_DETAIL result; kept in the
	 * saved state so a rotation does not lose the pending list.
	 */
	private String newListName; // a new list waits for its first routine
	/**
	 * Holds the first picked day until the second picker returns.
	 */
	private DateTime vacationStartDate;
	/**
	 * 0 means the screen was not opened from a widget; the due-date view only gets the id when it
	 * is non-zero.
	 */
	private int appWidgetId = 0;
	/**
	 * True only between onRestart and onResume, so the reload happens on return from the stopped
	 * state and not on first start, where onCreate has already loaded.
	 */
	private boolean isRestarting = false;

	/**
	 * Request codes that onActivityResult uses to tell apart the results of the detail, settings
	 * and colour screens.
	 */
	private static final int CHORE_DETAIL = 1;
	private static final int ROUTINE_DETAIL = 2;
	private static final int SETTINGS = 8;
	private static final int ASSIGN_LIST_COLOR = 23;

	// The reminder's Done action changes the list file; reload it.
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applicationUtility = new ApplicationUtility(this);
		choreChecklistApplication = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
		super.onCreate(savedInstanceState);
		applicationUtility.setActivityTheme(this);
		setContentView(R.layout.routine_view);
		applicationUtility.loadAds(this);
		choreChecklistApplication.setAlarms();
		dataHelper = new DataHelper(this);
		appWidgetId = getIntent().getIntExtra("appWidgetId", 0);

		// The list spinner takes its text colour from the preferences.
		listSpinnerArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView)super.getView(position, convertView, parent);
				// The colour is read from the preferences each time the row is drawn, so a changed
				// setting shows without rebuilding the adapter.
				view.setTextColor(applicationUtility.getColor(PreferencesActivity.LIST_SPINNER_TEXT_COLOR, R.color.normal_text));
				return view;
			}
		};
		listSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listSpinner = (Spinner)findViewById(R.id.routineViewListSpinner);
		listSpinner.setAdapter(listSpinnerArrayAdapter);
		findViewById(R.id.routineViewListLayout).setBackgroundColor(
				applicationUtility.getColor(PreferencesActivity.LIST_SPINNER_COLOR, R.color.separator_background));
		listSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				String selectedList = listSpinnerArrayAdapter.getItem(position).toString();
				// loadList's own setSelection can fire this callback; the name check stops it from
				// loading the same list a second time.
				if(!selectedList.equalsIgnoreCase(listName)) {
					listName = selectedList;
					loadList();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		routineListAdapter = new RoutineListAdapter();
		routineListView = (ExpandableListView)findViewById(R.id.routineViewList);
		routineListView.setAdapter(routineListAdapter);
		registerForContextMenu(routineListView);
		// Called once the list view and context menu are set up; what it changes is not shown
		// here.
		applicationUtility.getOverflowMenu();

		// One picker listener serves both vacation steps; getCallingFrom tells which tag the
		// picker was opened with.
		applicationUtility.onDateSetListener(new OnDateSetListener() {
			@Override
			public void onDateSet(DateTime date) {
				// The vacation asks its first day, then its last day.
				if(applicationUtility.getCallingFrom().equalsIgnoreCase("vacationStart")) {
					vacationStartDate = date;
					applicationUtility.showDatePicker(date, "vacationEnd");
				} else if(applicationUtility.getCallingFrom().equalsIgnoreCase("vacationEnd")) {
					// An end day before the start day (compared by day only) saves nothing; the
					// routine keeps its old vacation.
					if(date.before(vacationStartDate, true)) {
						applicationUtility.showAlertDialog(applicationUtility.getText(R.string.routineViewVacationEndBeforeStart));
						return;
					}
					selectedRoutine.setVacationStartDate(vacationStartDate);
					selectedRoutine.setVacationEndDate(date);
					if(selectedRoutine.getChores() != null) {
						// Due dates are recalculated for the vacation before saving, and alarms
						// for this list are then rebuilt from the saved values.
						for(Chore chore : selectedRoutine.getChores()) chore.calculateDueDateForVacation();
					}
					saveList();
					choreChecklistApplication.setAlarms(listName);
				}
			}
		});

		// The list: the "listName" extra, else the last selected one, else the first list file.
		listName = getIntent().getStringExtra("listName");
		if(listName == null || listName.equalsIgnoreCase(""))
			listName = applicationUtility.getPreferences().getString(PreferencesActivity.LAST_SELECTED_LIST, "");
		ArrayList<String> files = DataHelper.getFiles();
		// No list files: listName becomes null and loadList loads nothing.
		if(files == null || files.size() == 0) listName = null;
		else if(!files.contains(listName)) {
			// Fallback to the first name in sorted order, for example files b and a with a missing
			// stored name give a; String sorting is case-sensitive.
			Collections.sort(files);
			listName = files.get(0);
		}
		// Loading happens before the selection is restored, so the saved positions index the fresh
		// checklist.
		loadList();

		if(savedInstanceState != null) newListName = savedInstanceState.getString("newListName");
		if(savedInstanceState != null && checklist != null) {
			int routinePosition = savedInstanceState.getInt("selectedRoutinePosition", -1);
			// Positions are range-checked because the file may have changed since the state was
			// saved; -1 from a failed indexOf is skipped too.
			if(routinePosition >= 0 && routinePosition < checklist.getRoutines().size()) {
				selectedRoutine = checklist.getRoutines().get(routinePosition);
				int chorePosition = savedInstanceState.getInt("selectedChorePosition", -1);
				if(chorePosition >= 0 && selectedRoutine.getChores() != null && chorePosition < selectedRoutine.getChores().size())
					selectedChore = selectedRoutine.getChores().get(chorePosition);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		choreChecklistApplication.cancelSyncNotification();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reminder notification opens its list.
		setIntent(intent);
		String name = intent.getStringExtra("listName");
		// An intent without a list name keeps the list already shown.
		if(name != null && !name.equalsIgnoreCase("")) {
			listName = name;
			loadList();
		}
	}

	@Override
	protected void onStart() {
		// The application keeps one listener; take it over while this screen is shown.
		choreChecklistApplication.setOnListsSyncedListener(new OnListsSyncedListener() {
			@Override
			public void onListsSynced() {
				loadList();
			}
		});
		// Counted here and uncounted by stopActivity in onStop; that counter decides which
		// activity's stop runs the sync.
		ChoreChecklistApplication.startActivity();
		super.onStart();
	}

	@Override
	protected void onRestart() {
		isRestarting = true;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		choreChecklistApplication.checkForChangesInWidget(applicationUtility, this);
		choreChecklistApplication.setDisplayTitleAndIcon(this, applicationUtility.getText(R.string.appDisplayName),
				applicationUtility.getText(R.string.labelRoutineView), R.mipmap.chorechecklist, false);
		// Other screens may have changed the list while this one was stopped.
		if(isRestarting) loadList();
		// Cleared at once, so a later resume without a restart, such as after a dialog, does not
		// reload.
		isRestarting = false;
		// Only while shown: a reload under an open editor would lose the edited routine or chore.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(ChoreChecklistApplication.FORCE_WIDGET_REFRESH));
	}

	@Override
	protected void onPause() {
		// Unregistered on pause to match the register in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Only the last activity to stop syncs the saved changes.
		ChoreChecklistApplication.stopActivity();
		// listSaved is static and set by saveList and the row listener; it is cleared after the
		// sync so the next stop does not sync again.
		if(ChoreChecklistApplication.listSaved && ChoreChecklistApplication.getActivityCounter() <= 0) {
			choreChecklistApplication.syncLists(this, false, false, false);
			ChoreChecklistApplication.listSaved = false;
		}
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("newListName", newListName);
		if(checklist != null && selectedRoutine != null) {
			// Stored as positions because the objects are not kept; onCreate maps them back onto
			// the reloaded checklist.
			outState.putInt("selectedRoutinePosition", checklist.getRoutines().indexOf(selectedRoutine));
			if(selectedChore != null && selectedRoutine.getChores() != null)
				outState.putInt("selectedChorePosition", selectedRoutine.getChores().indexOf(selectedChore));
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the list file (recording it as the last selected list), resets progress that is due
	 * to reset, and refreshes the spinner and the rows.
	 */
	private void loadList() {
		// When listName is null the previous checklist, possibly null, is kept.
		if(listName != null) {
			checklist = new Checklist(listName);
			choreChecklistHelper = new ChoreChecklistHelper(this, checklist);
			dataHelper.loadList(true, checklist);
			// Progress is reset before the helpers are attached, so rows start from the reset
			// state.
			checklist.resetProgress();
			for(Routine routine : checklist.getRoutines()) {
				if(routine.getChores() != null) {
					for(Chore chore : routine.getChores()) chore.setHelper(choreChecklistHelper);
				}
			}
		}
		listSpinnerArrayAdapter.clear();
		ArrayList<String> files = DataHelper.getFiles();
		if(files != null) {
			Collections.sort(files);
			for(String file : files) listSpinnerArrayAdapter.add(file);
			if(listName != null) listSpinner.setSelection(files.indexOf(listName));
		}
		// Refreshing before the expand loop makes shownChores match the routines just loaded.
		refreshChores();
		// alwaysExpand routines are shown open
		for(int i = 0; i < shownChores.size(); i++) {
			// shownChores index i is routine i of the checklist; with no checklist shownChores is
			// empty, so this loop never touches it.
			if(checklist.getRoutines().get(i).isAlwaysExpand()) routineListView.expandGroup(i);
		}
	}

	/**
	 * Builds the shown chores of each routine: done ones left out with HIDE_COMPLETED_CHORES,
	 * file order with ENABLE_MANUAL_SORTING, else by due date (none last).
	 */
	private void refreshChores() {
		// Returns an empty set of groups when no list is loaded.
		shownChores.clear();
		boolean hideCompleted = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_COMPLETED_CHORES, false);
		boolean manualSorting = applicationUtility.getPreferences().getBoolean(PreferencesActivity.ENABLE_MANUAL_SORTING, false);
		if(checklist != null) {
			for(Routine routine : checklist.getRoutines()) {
				ArrayList<Chore> chores = new ArrayList<Chore>();
				if(routine.getChores() != null) {
					for(Chore chore : routine.getChores()) {
						// A chore is left out only when it is done and hiding completed chores is
						// on.
						if(!(hideCompleted && chore.isDone())) chores.add(chore);
					}
				}
				// With manual sorting the file order is kept, so move up and down swap rows the
				// way the user sees them.
				if(!manualSorting) Collections.sort(chores, new Comparator<Chore>() {
					@Override
					public int compare(Chore first, Chore second) {
						// Chores without a due date go last; due days none, 5, 3 give 3, 5, none.
						// The sort is stable, so equal dates keep file order.
						if(first.getDueDate() == null) return second.getDueDate() == null ? 0 : 1;
						if(second.getDueDate() == null) return -1;
						return first.getDueDate().getDate().compareTo(second.getDueDate().getDate());
					}
				});
				shownChores.add(chores);
			}
		}
		routineListAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the list, reloads it and flags the change for syncing in onStop.
	 */
	private void saveList() {
		// loadList then replaces checklist with a fresh read, so rows show what was written and
		// chores get a new helper.
		dataHelper.saveList(checklist);
		ChoreChecklistApplication.listSaved = true;
		loadList();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// The group position indexes the checklist routines directly, since shownChores keeps
			// one entry per routine in the same order.
			selectedRoutine = checklist.getRoutines().get(group);
			getMenuInflater().inflate(R.menu.routine_context, menu);
			menu.setHeaderTitle(selectedRoutine.getName());
			// Reports are kept for repeating routines only; a list keeps at least one routine,
			// because a list without routines is not written.
			menu.findItem(R.id.routineReport).setVisible(selectedRoutine.getFrequencyNumber() > 0);
			menu.findItem(R.id.routineDelete).setVisible(checklist.getRoutines().size() > 1);
		} else if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			selectedRoutine = checklist.getRoutines().get(group);
			// The child position counts shown rows, which may be sorted or missing done chores, so
			// it indexes shownChores and not the routine's own chore list.
			selectedChore = shownChores.get(group).get(ExpandableListView.getPackedPositionChild(info.packedPosition));
			getMenuInflater().inflate(R.menu.chore_context, menu);
			menu.setHeaderTitle(selectedChore.getName());
			// skip applies only to repeating chores
			menu.findItem(R.id.choreSkip).setVisible(!selectedChore.isOneTimeChore());
			boolean manualSorting = applicationUtility.getPreferences().getBoolean(PreferencesActivity.ENABLE_MANUAL_SORTING, false);
			// Move entries only make sense in file order; under due-date sorting a swap would not
			// change what is shown.
			menu.findItem(R.id.choreMoveUp).setVisible(manualSorting);
			menu.findItem(R.id.choreMoveDown).setVisible(manualSorting);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		if(item.getItemId() == R.id.routineEdit) {
			startRoutineDetail(selectedRoutine, false);
		} else
		if(item.getItemId() == R.id.routineAddChore) {
			// The new chore starts due today and is added on the result.
			Chore chore = new Chore();
			chore.setDueDate(DateTime.today());
			chore.setRoutine(selectedRoutine);
			chore.setHelper(choreChecklistHelper);
			startChoreDetail(chore, true);
		} else
		if(item.getItemId() == R.id.routineReport) {
			// Daily routines open the daily report; both screens get the routine and its chores as
			// parcels.
			Intent intent = new Intent(this, selectedRoutine.isDaily() ? ReportDailyActivity.class : ReportActivity.class);
			intent.putExtra("routine", selectedRoutine);
			intent.putParcelableArrayListExtra("chores", selectedRoutine.getChores());
			startActivity(intent);
		} else
		if(item.getItemId() == R.id.routineVacation) {
			// Starts the two-step vacation picker handled by the listener set in onCreate.
			applicationUtility.showDatePicker(DateTime.today(), "vacationStart");
		} else
		if(item.getItemId() == R.id.routineDelete) {
			applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelRoutine), selectedRoutine.getName(), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Notifications are cleared for chores with an alarm time; alarms for the list
					// are rebuilt only if a removed chore had its reminder on.
					boolean hasAlarm = false;
					if(selectedRoutine.getChores() != null) {
						for(Chore chore : selectedRoutine.getChores()) {
							if(chore.getAlarmTime() != null) applicationUtility.clearNotification(chore.getAlarmId());
							hasAlarm |= chore.isReminderEnabled();
						}
					}
					checklist.getRoutines().remove(selectedRoutine);
					saveList();
					// hasAlarm was computed before the removal, because the routine is gone from
					// the checklist once saved.
					if(hasAlarm) choreChecklistApplication.setAlarms(listName);
				}
			});
		} else
		if(item.getItemId() == R.id.choreEdit) {
			startChoreDetail(selectedChore, false);
		} else
		if(item.getItemId() == R.id.choreSkip) {
			// The current due date is recorded as skipped before the next one is calculated from it.
			selectedChore.setSkippedDueDate(selectedChore.getDueDate());
			selectedChore.calculateDueDate();
			saveList();
		} else
		if(item.getItemId() == R.id.choreDelete) {
			applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelChore), selectedChore.getName(), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The notification is cleared while the chore is still known, before it leaves
					// the routine.
					if(selectedChore.getAlarmTime() != null) applicationUtility.clearNotification(selectedChore.getAlarmId());
					selectedRoutine.getChores().remove(selectedChore);
					saveList();
					// The removed chore object is still held, so its reminder flag can decide
					// whether alarms are rebuilt.
					if(selectedChore.isReminderEnabled()) choreChecklistApplication.setAlarms(listName);
				}
			});
		} else
		if(item.getItemId() == R.id.choreMoveUp || item.getItemId() == R.id.choreMoveDown) {
			// Swaps the chore with its shown neighbour in the file order.
			ArrayList<Chore> shown = shownChores.get(checklist.getRoutines().indexOf(selectedRoutine));
			// Hidden chores are skipped: file order A, B (done, hidden), C shows A, C; moving C up
			// swaps it with A in the file, giving C, B, A.
			int neighbour = shown.indexOf(selectedChore) + (item.getItemId() == R.id.choreMoveUp ? -1 : 1);
			// At the top or bottom of the shown rows there is no neighbour and nothing changes.
			if(neighbour >= 0 && neighbour < shown.size()) {
				ArrayList<Chore> chores = selectedRoutine.getChores();
				Collections.swap(chores, chores.indexOf(selectedChore), chores.indexOf(shown.get(neighbour)));
				saveList();
			}
		}
		// Every item is reported as handled.
		return true;
	}

	private void startRoutineDetail(Routine routine, boolean isNew) {
		Intent intent = new Intent(this, RoutineDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("routine", routine);
		// The detail screen always gets a list, empty for a routine without chores.
		bundle.putParcelableArrayList("chores", routine.getChores() != null ? routine.getChores() : new ArrayList<Chore>());
		bundle.putBoolean("isNew", isNew);
		intent.putExtras(bundle);
		startActivityForResult(intent, ROUTINE_DETAIL);
	}

	private void startChoreDetail(Chore chore, boolean isNew) {
		Intent intent = new Intent(this, ChoreDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("chore", chore);
		bundle.putParcelableArrayList("chores", selectedRoutine.getChores());
		bundle.putBoolean("isNew", isNew);
		// The list name goes along with the chore's routine and its sibling chores.
		bundle.putString("currentFileName", listName);
		intent.putExtras(bundle);
		startActivityForResult(intent, CHORE_DETAIL);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.routine_view_options, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Without a loaded list there is no checklist to add a routine to.
		menu.findItem(R.id.addRoutine).setVisible(checklist != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.newList) {
			showNewListDialog();
		} else
		if(item.getItemId() == R.id.addRoutine) {
			startRoutineDetail(new Routine(), true);
		} else
		if(item.getItemId() == R.id.dueDateView) {
			Intent intent = new Intent(this, ChoreChecklistWidgetActivity.class);
			// CLEAR_TOP reuses an existing due-date view in the task rather than stacking a new
			// one.
			if(appWidgetId != 0) intent.putExtra("appWidgetId", appWidgetId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else
		if(item.getItemId() == R.id.chooseListsForDueDateView) {
			choreChecklistApplication.chooseListsFor(this, PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, R.string.labelChooseListsForDueDateView);
		} else
		if(item.getItemId() == R.id.chooseListsForReminder) {
			choreChecklistApplication.chooseListsFor(this, PreferencesActivity.SELECTED_LISTS_FOR_REMINDER, R.string.routineViewChooseListsForReminder);
		} else
		if(item.getItemId() == R.id.chooseListsForAutoSync) {
			choreChecklistApplication.chooseListsFor(this, PreferencesActivity.SELECTED_LISTS_FOR_AUTOSYNC, R.string.routineViewChooseListsForAutoSync);
		} else
		if(item.getItemId() == R.id.syncLists) {
			// The sync runs only after the login check calls back.
			choreChecklistApplication.checkForLogin(this, new OnAfterLoginListener() {
				@Override
				public void onAfterLogin() {
					choreChecklistApplication.syncLists(ChoreChecklistActivity.this, true, true, false);
				}
			});
		} else
		if(item.getItemId() == R.id.listColors) {
			startActivityForResult(new Intent(this, ListColorActivity.class), ASSIGN_LIST_COLOR);
		} else
		if(item.getItemId() == R.id.routineViewSettings) {
			startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), SETTINGS);
		} else
		if(item.getItemId() == R.id.routineViewHelp) applicationUtility.showHTMLView(R.raw.help);
		else
		if(item.getItemId() == R.id.routineViewAbout) applicationUtility.showAbout();
		// The super call's result is returned for every item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the name of a new list; the file is written when its first routine comes back.
	 */
	private void showNewListDialog() {
		final EditText editText = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.routineViewNewList);
		builder.setView(editText);
		builder.setPositiveButton(R.string.labelOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = editText.getText().toString().trim();
				// A blank name closes the dialog without a message.
				if(name.equalsIgnoreCase("")) return;
				ArrayList<String> files = DataHelper.getFiles();
				if(files != null) {
					for(String file : files) {
						// Names are compared ignoring case, so a list differing only in case is
						// refused.
						if(file.equalsIgnoreCase(name)) {
							applicationUtility.showAlertDialog(R.string.messageDuplicateListName);
							return;
						}
					}
				}
				// Nothing is written yet; if the routine screen is cancelled, the new list is
				// dropped.
				newListName = name;
				startRoutineDetail(new Routine(), true);
			}
		});
		builder.setNegativeButton(R.string.labelCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case ASSIGN_LIST_COLOR: {
				// check for widget update if applicable
				sendBroadcast(new Intent(ChoreChecklistApplication.FORCE_WIDGET_REFRESH));
				break;
			}
			case SETTINGS: {
				// Recreating re-applies the theme and colours that the settings may have changed.
				recreate();
				sendBroadcast(new Intent(ChoreChecklistApplication.FORCE_WIDGET_REFRESH));
				break;
			}
			case ROUTINE_DETAIL: {
				// The pending name is taken and cleared before the result code is checked, so a
				// cancelled routine also drops the new list.
				String newList = newListName;
				newListName = null;
				if(resultCode == Activity.RESULT_OK) {
					Bundle bundle = intent.getExtras();
					Routine routine = bundle.getParcelable("routine");
					ArrayList<Chore> chores = bundle.getParcelableArrayList("chores");
					// Chores come back as a separate list and are attached to the returned routine
					// here.
					routine.setChores(chores);
					if(bundle.getBoolean("isNew")) {
						if(newList != null) {
							// the new list's file is written with this first routine
							listName = newList;
							checklist = new Checklist(listName);
							// The new list replaces the loaded one with an empty routine list, so
							// its first routine becomes its only one.
							checklist.setRoutines(new ArrayList<Routine>());
						}
						checklist.getRoutines().add(routine);
					} else {
						// An edited routine takes the place of the selected one in the checklist.
						checklist.getRoutines().set(checklist.getRoutines().indexOf(selectedRoutine), routine);
					}
					saveList();
					if(bundle.getBoolean("hasAlarmChange")) choreChecklistApplication.setAlarms(listName);
				}
				break;
			}
			case CHORE_DETAIL: {
				// A result without a chore is ignored, as is any cancel.
				if(resultCode == Activity.RESULT_OK && intent.hasExtra("chore")) {
					Bundle bundle = intent.getExtras();
					Chore updatedChore = bundle.getParcelable("chore");
					boolean hasAlarmChange;
					if(!bundle.getBoolean("isNew")) {
						// The alarm comparison needs the old values, so it runs before the clone.
						hasAlarmChange = choreChecklistApplication.hasAlarmChange(selectedChore, updatedChore);
						selectedChore.clone(updatedChore);
					} else {
						hasAlarmChange = choreChecklistApplication.hasAlarmChange(null, updatedChore);
						// A new chore joins the selected routine, whose chore list is created if
						// it had none.
						updatedChore.setRoutine(selectedRoutine);
						if(selectedRoutine.getChores() == null) selectedRoutine.setChores(new ArrayList<Chore>());
						selectedRoutine.getChores().add(updatedChore);
					}
					saveList();
					if(hasAlarmChange) choreChecklistApplication.setAlarms(listName);
				}
				break;
			}
		}
	}

	/**
	 * Routines as groups, their shown chores as children made like the due-date view's rows.
	 */
	private class RoutineListAdapter extends BaseExpandableListAdapter {
		/**
		 * A check-off in a row saves through the helper; refreshing here re-hides or re-sorts the
		 * changed chore, and the flag marks the list for syncing.
		 */
		private OnListSavedListener onListSavedListener = new OnListSavedListener() {
			@Override
			public void onListSaved() {
				// a checked-off chore may be hidden or move
				refreshChores();
				ChoreChecklistApplication.listSaved = true;
			}
		};

		@Override
		public int getGroupCount() {
			// One group per routine; shownChores holds one entry per routine in the checklist's
			// order.
			return shownChores.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return shownChores.get(groupPosition).size();
		}

		@Override
		public Routine getGroup(int groupPosition) {
			// Groups come from the checklist by the same index that shownChores uses.
			return checklist.getRoutines().get(groupPosition);
		}

		@Override
		public Chore getChild(int groupPosition, int childPosition) {
			return shownChores.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions, which is why hasStableIds reports false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled group view is reused and only its text and colours are set again.
			if(v == null) v = LayoutInflater.from(ChoreChecklistActivity.this).inflate(R.layout.routine_row, parent, false);
			TextView routineTextView = (TextView)v.findViewById(R.id.routineTextView);
			routineTextView.setText(getGroup(groupPosition).getName());
			// The list text size defaults to 18 when unset.
			routineTextView.setTextSize(applicationUtility.getPreferences().getFloat(PreferencesActivity.LIST_TEXT_SIZE, 18));
			// Routine colours are customised under the custom theme only.
			if(applicationUtility.isCustomTheme()) {
				v.setBackgroundColor(applicationUtility.getColor(PreferencesActivity.ROUTINE_COLOR, R.color.group_background));
				routineTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.ROUTINE_TEXT_COLOR, R.color.normal_text));
			}
			return v;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				// The row is a LinearLayout holding the chore_widget layout, the same row layout
				// the due-date view fills.
				v = new LinearLayout(ChoreChecklistActivity.this);
				LayoutInflater.from(ChoreChecklistActivity.this).inflate(R.layout.chore_widget, (LinearLayout)v, true);
			}
			Chore chore = getChild(groupPosition, childPosition);
			TextView choreTextView = (TextView)v.findViewById(R.id.choreTextView);
			choreTextView.setTextSize(applicationUtility.getPreferences().getFloat(PreferencesActivity.LIST_TEXT_SIZE, 18));
			// The alarm time text goes before the chore name.
			choreTextView.setText(chore.getAlarmTimeString() + chore.getName());
			// false selects the routine-view mode: list colour hidden, location and note filled by
			// the helper.
			choreChecklistHelper.getChoreView(v, chore, false, onListSavedListener);
			return v;
		}
	}
}
