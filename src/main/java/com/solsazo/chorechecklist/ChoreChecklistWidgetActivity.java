/*
 * Shows the chores of the lists chosen for a home-screen widget as one flat list, grouped under
 * header rows by due date, and lets the user edit, reschedule, skip, delete, time or quick-add
 * chores. onStart reads the widget id from the intent and picks the per-widget preference keys.
 * refresh, which onResume and the sync and list-selected listeners reach, reloads the routines,
 * rebuilds the chores list and redraws the adapter. Every change is saved through the chore's own
 * helper and sets the static listSaved flag, which onStop turns into a sync once the shared
 * activity counter reaches zero. The static selectedChore carries one chore from the context menu
 * or quick-add into the dialogs and onActivityResult.
 */
package com.solsazo.chorechecklist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.DateTime.DateTimeFormatType;
import com.solsazo.common.OnDateSetListener;
import com.solsazo.common.OnListSavedListener;
import com.solsazo.common.OnListSelectedListener;
import com.solsazo.common.OnListsSyncedListener;
import com.solsazo.services.OnAfterLoginListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ChoreChecklistWidgetActivity extends AppCompatActivity {
	private ApplicationUtility applicationUtility;
	
	private ListView widgetListView;
	private WidgetListAdapter widgetListAdapter;
	
	private ArrayList<Routine> routines = new ArrayList<Routine>();
	/**
	 * The adapter is built around this exact instance in onCreate, so refreshChores keeps it and
	 * only clears and refills it. Context menu positions index straight into it, header rows
	 * included.
	 */
	private ArrayList<Chore> chores = new ArrayList<Chore>();
	
	/**
	 * Static, so one value is shared by the context menu, the timer dialog, quick-add and
	 * onActivityResult. It is set before each of those paths runs and is read later, when the
	 * dialog or result comes back.
	 */
	public static Chore selectedChore;
	
	/**
	 * Item ids for the context menu, compared with item.getItemId() in onContextItemSelected.
	 */
	private static final int TIMER = 1;
	private static final int EDIT = 2;
	private static final int DELETE = 3;
	private static final int SKIP = 4;
	private static final int SETDUEDATETODAY = 5;
	private static final int CLEARDUEDATE = 6;
	private static final int SETDUEDATETOMORROW = 7;
	/**
	 * Used as the request code when PreferencesActivity is started, and matched again in
	 * onActivityResult.
	 */
	private static final int SETTINGS = 8;
	private static final int CHECKOFFFORYESTERDAY = 8;
	/**
	 * Request code for ListColorActivity; its result triggers a refresh and a widget broadcast.
	 */
	private static final int ASSIGN_LIST_COLOR = 23;
	/**
	 * Dialog id passed to showDialog; onCreateDialog and onPrepareDialog build the progress timer
	 * dialog from it.
	 */
	static final int PROGRESS_TIMER = 21;
	/**
	 * Dialog id for the list and routine selector that quick-add uses.
	 */
	private static final int LIST_ROUTINE = 22;
	/**
	 * Request code for ChoreDetailActivity, used both when an existing chore is edited and when a
	 * new one-time chore is added.
	 */
	private static final int CHORE_DETAIL = 1;
	
	/**
	 * Index into chores of the row chosen last in the context menu; it is kept across recreation
	 * through onSaveInstanceState.
	 */
	private int selectedChorePosition;
	ArrayList<String> selectedLists;
	ChoreChecklistApplication choreChecklistApplication;
	/**
	 * Set by startUpCheck. While it is true, quick-add from the intent is suppressed and onResume
	 * skips its own change check.
	 */
	private boolean hasChange = false;
	/**
	 * Set in onRestart and cleared at the end of onStart, so a restart does not run the start-up
	 * sync.
	 */
	private boolean isRestarting = false;
	/**
	 * 0 stands for the default due-date view; any other value makes onStart use preference keys
	 * suffixed with this id.
	 */
	private int appWidgetId = 0; // widget id
	private String selectedListsForWidgetKey; // set in onCreate, updated in onStart based on id
	private String quickAddListKey = PreferencesActivity.QUICK_ADD_LIST; // set in onStart based on id
	private String quickAddRoutineKey = PreferencesActivity.QUICK_ADD_ROUTINE; // set in onStart based on id
	/**
	 * Holds the selected list names. onStart fills it, and both the selector dialog's list spinner
	 * and onPrepareDialog read it.
	 */
	private ArrayAdapter<CharSequence> listSpinnerArrayAdapter;
	/**
	 * Rebuilt each time a list is picked in the selector dialog. It stays null until the first
	 * pick, which is why onPrepareDialog checks it.
	 */
	private ArrayAdapter<CharSequence> routineSpinnerArrayAdapter;
	private MediaPlayer timerSound; // the timer dialog's chime, released in onDestroy

	@Override
    public void onCreate(Bundle savedInstanceState) {
		applicationUtility = new ApplicationUtility(this);
		choreChecklistApplication = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
		super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout picks it up.
        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.widget_list);
		selectedListsForWidgetKey = PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW;
		applicationUtility.loadAds(this);
        choreChecklistApplication.setAlarms();
        
		// Initialize widgetListAdapter
		widgetListAdapter = new WidgetListAdapter(this, R.layout.chore_widget, chores);
		
		widgetListView = (ListView)findViewById(R.id.widgetList);
		widgetListView.setAdapter(widgetListAdapter);
		
		// Fires when the adapter itself saves a list, for example when a row is checked off; the
		// redraw and the listSaved flag then match what saveList does.
		widgetListAdapter.setOnListSavedListener(new OnListSavedListener() {
			@Override
			public void onListSaved() {
				widgetListAdapter.notifyDataSetChanged();
				ChoreChecklistApplication.listSaved = true;
			}
		});
        
        // Set listener for when lists are synced
        choreChecklistApplication.setOnListsSyncedListener(new OnListsSyncedListener() {
			@Override
			public void onListsSynced() {
				// A finished sync can change any list, so the whole view is reloaded.
				refresh();
			}
		});
        
		// Set listener for when a list is selected from the choose list dialog
        choreChecklistApplication.setOnListSelectedListener(new OnListSelectedListener() {

			@Override
			public void onListSelected() {
				// The chosen lists may have changed, so the routines are reloaded from them before
				// the chore rows are rebuilt.
				loadRoutines();
				refreshChores();
				widgetListAdapter.notifyDataSetChanged();
			}
		});
        
        if(savedInstanceState!= null) {
        	selectedChorePosition = savedInstanceState.getInt("selectedChorePosition");
        	if(chores!= null && chores.size()>0) selectedChore = chores.get(selectedChorePosition);
        }
	
        // Long-pressing a row now opens onCreateContextMenu, with the row position in its
        // AdapterContextMenuInfo.
        registerForContextMenu(widgetListView);
        
        applicationUtility.getOverflowMenu();
		
        // Change the list spinner's layout
        listSpinnerArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		listSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		// One date-picker listener serves every caller. getCallingFrom returns the tag given to
		// showDatePicker, and only the "sendChoresDueBefore" tag is acted on here.
		applicationUtility.onDateSetListener(new OnDateSetListener() {
			
			@Override
			public void onDateSet(DateTime date) {
				if(applicationUtility.getCallingFrom().equalsIgnoreCase("sendChoresDueBefore")) {
					// send the chores due before the picked date by e-mail
					boolean hasChores = false;
					if(chores != null && chores.size() > 0) {
						StringBuilder sb = new StringBuilder();
						String body;
						String subject;
						// The subject is the localized label followed by the picked date in long
						// form.
						subject = applicationUtility.getText(R.string.labelChoresDueBefore) + DateTime.format(DateTimeFormatType.LongDate, date) + "\n";
						// Iterate and add to the message with separators.
						String separator = "";
						for(Chore chore : chores) {
							if(!chore.isDone()) {
								// Header rows keep their text in the note. It is stored as pending
								// text and written only before the first due chore under it.
								// Example: the rows are [Overdue header, A], [a later date's
								// header, B], A is due before the picked date and B is not. The
								// body is then "\nOverdue\n    A\n", and B's header never appears.
								if(chore.getName().equalsIgnoreCase("[SEPARATOR]")) {
									separator = "\n" + chore.getNote() + "\n";
									continue; // don't output separator until we know there's at least one chore on the due date
								}
								// Rows without a due date or not due before the picked date are
								// skipped: the settings may put them above due chores.
								if(chore.getDueDate() != null && chore.getDueDate().before(date, true)) {
									if(!hasChores) hasChores = true;
									// The pending header is cleared once written, so the following
									// chores of the same group do not repeat it.
									if(!separator.isEmpty()) {
										sb.append(separator);
										separator = "";
									}
									sb.append("    " + chore.getName() + "\n");
									// A notes line is added, indented deeper than the chore name,
									// only when the note is non-empty.
									if(chore.getNote() != null && !chore.getNote().isEmpty()) {
										sb.append("        " + applicationUtility.getText(R.string.labelNotes) + ":" + chore.getNote()+"\n");
									}
								}
							}
						}
						// If no undone chore met the date test, an alert naming the date is shown
						// instead of an email.
						if(hasChores) {
							body = sb.toString();
							applicationUtility.sendEmail(null, subject, body, "");
						} else
							applicationUtility.showAlertDialog(applicationUtility.getText(R.string.labelThereIsNoChoresDueBefore) + DateTime.format(DateTimeFormatType.LongDate, date));
					}
				}
			}
		});
    }
    
    /**
     * When checkForChangesInWidget reports a change, the result is kept in hasChange and quick-add
     * waits. Otherwise a "quickChore" extra of true opens quick-add at once.
     */
    private void startUpCheck() {
    	hasChange = choreChecklistApplication.checkForChangesInWidget(applicationUtility, this);
    	boolean quickAdd = getIntent().getBooleanExtra("quickChore", false);
    	if(!hasChange && quickAdd) quickAddOneTimeChore();
    }
    
    @Override
    protected void onDestroy() {
    	// The chime created by the timer dialog is released here. Setting it to null makes the
    	// timer's null check skip any later chime.
    	super.onDestroy();
    	choreChecklistApplication.cancelSyncNotification();
    	if(timerSound != null) {
    		timerSound.release();
    		timerSound = null;
    	}
    }
    
    // Load all the routines from all selected files
 	private void loadRoutines() {
 		// The cleared list is then replaced by the list the helper returns for the lists stored
 		// under selectedListsForWidgetKey.
 		routines.clear();
 		routines = ChoreChecklistHelper.loadRoutines(this, selectedListsForWidgetKey, true);
 	}
	 	
 	/**
 	 * Builds the flat list in this order: an Overdue header and its chores, a Due Today header and
 	 * its chores, the upcoming chores with a header whenever the date changes, then the
 	 * no-due-date group at the end or at the top.
 	 */
 	private void refreshChores() {
 		// separate chores into Overdue, Due Today, Upcoming, No Due Date
 		ArrayList<Chore> overdueChores = new ArrayList<Chore>();
 		ArrayList<Chore> dueTodayChores = new ArrayList<Chore>();
 		ArrayList<Chore> upcomingChores = new ArrayList<Chore>();
 		ArrayList<Chore> noDueDateChores = new ArrayList<Chore>();
 		ChoreChecklistHelper.groupChores(routines, overdueChores, dueTodayChores, upcomingChores, noDueDateChores, applicationUtility);
 		
 		chores.clear();
 		// Starting from today means the first upcoming chore due on another day gets a header.
 		// Example: upcoming dates tomorrow, tomorrow, and the day after give a "due tomorrow"
 		// header over the first two, then a long-date header over the third.
 		DateTime lastDueDate = DateTime.today();
 		if(overdueChores.size() > 0) {
 			chores.add(new Chore("[SEPARATOR]", applicationUtility.getText(R.string.labelOverdue)));
 			chores.addAll(overdueChores);
 		}
 		if(dueTodayChores.size() > 0) {
 			chores.add(new Chore("[SEPARATOR]", applicationUtility.getText(R.string.labelDueToday)));
 			chores.addAll(dueTodayChores);
 		}
 		for(Chore chore : upcomingChores) {
 			if(!lastDueDate.isSame(chore.getDueDate(), true)) {
 				lastDueDate = chore.getDueDate();
 				String header;
 				// Tomorrow gets the localized label; any other date is written in long date
 				// format.
 				if(!DateTime.tomorrow().isSame(lastDueDate, true))
 					header = DateTime.format(DateTimeFormatType.LongDate, lastDueDate);
 				else
 					header = applicationUtility.getText(R.string.labelDueTomorrow);
 				chores.add(new Chore("[SEPARATOR]", header));
 			}
 			chores.add(chore);
 		}
 		if(noDueDateChores.size() > 0) {
	 		SharedPreferences preference = applicationUtility.getPreferences();
	 		boolean showNoDueDateChoresOnTop = preference.getBoolean(PreferencesActivity.SHOW_NO_DUE_DATE_CHORES_ON_TOP, false);
	 		if(showNoDueDateChoresOnTop) {
		 		// The chores go in at index 0 first, and the header is then inserted at 0 above
		 		// them. In the reverse order the header would end up below the group.
		 		chores.addAll(0, noDueDateChores);
		 		chores.add(0, new Chore("[SEPARATOR]", applicationUtility.getText(R.string.labelNoDueDate)));
	 		} else {
	 			chores.add(new Chore("[SEPARATOR]", applicationUtility.getText(R.string.labelNoDueDate)));
		 		chores.addAll(noDueDateChores);
	 		}
 		}
 	}
    
    @Override
    protected void onResume() {
		super.onResume();
		
    	// Runs the change check again on each resume, unless startUpCheck already reported a
    	// change, then rebuilds the list so that edits made elsewhere show.
    	if(!hasChange) choreChecklistApplication.checkForChangesInWidget(applicationUtility, this);
		
		refresh();
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Uses the "listName" extra to work out which widget shows that list. If the default view
    	// does not hold it, the ids stored under WIDGET_IDS are scanned, and the first widget
    	// whose lists hold it has its id written into getIntent(), where onStart reads it.
    	Bundle bundle = intent.getExtras();
		String listName = null;
		if(bundle != null && bundle.containsKey("listName")) {
			listName = bundle.getString("listName");
		}
    	if(listName != null && !listName.equalsIgnoreCase("")) {
			// check whether the list belongs to the default widget view
			if(!checkListName(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, listName)) {
				// For dueDateWidget lets get all those keys and find one that matches.    
				ArrayList<String> ids = choreChecklistApplication.getSelectedListNames(PreferencesActivity.WIDGET_IDS, false);
				if(ids != null && ids.size() > 0) {
					for(String id : ids) {
						if(checkListName(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + id, listName)) {
							// Integer.parseInt throws NumberFormatException if a stored id is not
							// a decimal number.
							getIntent().putExtra("appWidgetId", Integer.parseInt(id));
							break;
						}
					}
				}
			}
			
		}
    }
    
    /**
     * Checks case-insensitively whether listName is among the names stored under key. It returns
     * false when the names are null or empty.
     */
    private boolean checkListName(String key, String listName) {
    	ArrayList<String> listNames = choreChecklistApplication.getSelectedListNames(key, true);
		if(listNames != null && listNames.size() > 0) {
			for(String name : listNames) {
				if(name.equalsIgnoreCase(listName))
					return true;
			}
		}
		return false;
    }
    
    @Override
	protected void onStart() {
		// With no extra the id is 0, the default view, and the quick-add keys keep their existing
		// values.
		appWidgetId = getIntent().getIntExtra("appWidgetId", 0);
		if(appWidgetId != 0) {
			// Example: for widget id 7 the keys become QUICK_ADD_LIST + "_7" and QUICK_ADD_ROUTINE
			// + "_7", so each widget remembers its own quick-add list and routine.
			quickAddListKey = PreferencesActivity.QUICK_ADD_LIST + "_" + appWidgetId;
			quickAddRoutineKey = PreferencesActivity.QUICK_ADD_ROUTINE + "_" + appWidgetId;
		}
		selectedListsForWidgetKey = choreChecklistApplication.getSelectedListsForWidgetKey(appWidgetId);
		ArrayList<String> selectedLists = choreChecklistApplication.getSelectedListNames(selectedListsForWidgetKey); 
		// The list spinner shown in the quick-add dialog mirrors the lists this view uses. With no
		// lists, the user is prompted to choose some instead.
		if(selectedLists != null && selectedLists.size() > 0) {
			// refresh listSpinnerArrayAdapter
			listSpinnerArrayAdapter.clear();
			for(String listName: selectedLists)
				listSpinnerArrayAdapter.add(listName);
		} else {
			// Prompt user to choose list
        	choreChecklistApplication.chooseListsFor(this, PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, R.string.labelChooseListsForDueDateView);
		}
		// Syncs on start only when this is not a restart, the shared activity counter is zero or
		// below, and needSyncList reports true for this widget.
		if(!isRestarting && ChoreChecklistApplication.getActivityCounter() <= 0 && choreChecklistApplication.needSyncList(appWidgetId)) {
			choreChecklistApplication.syncLists(this, false, true, true);
		}
		startUpCheck();
		// Cleared here so that a later onStart not preceded by onRestart may sync again.
		isRestarting = false;
		// Paired with stopActivity in onStop, so the shared counter tracks this activity between
		// start and stop.
		ChoreChecklistApplication.startActivity();
		super.onStart();
	}
    
    @Override
	protected void onRestart() {
		// onRestart runs just before onStart, so onStart sees this flag and skips its sync.
		isRestarting = true;
		super.onRestart();
	}
    
    @Override
	protected void onStop() {
    	// stopActivity runs first, so the counter check below already counts this activity as
    	// stopped. Saved changes are synced only when no other activity is counted. The flag is
    	// then reset, and the intent's id goes back to the default view.
    	ChoreChecklistApplication.stopActivity();
    	if(ChoreChecklistApplication.listSaved && ChoreChecklistApplication.getActivityCounter() <= 0) {
    		// sync the saved changes and reset the intent's appWidgetId to 0
    		choreChecklistApplication.syncLists(this, false, false, false);
    		ChoreChecklistApplication.listSaved = false;
    		getIntent().putExtra("appWidgetId", 0);
    	}
		super.onStop();
	}
    
    private void refresh() {
    	// The title shows today's date without the year. The routines and chore rows are then
    	// rebuilt from the currently selected lists.
    	choreChecklistApplication.setDisplayTitleAndIcon(this, DateTime.format(DateTimeFormatType.LongDateNoYear, DateTime.today()), 
				applicationUtility.getText(R.string.labelDueDateView), R.mipmap.chorechecklist, false);
    	loadRoutines();
		refreshChores();
		widgetListAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the index is saved; the chore is looked up again from chores when the state is
        // restored.
        outState.putInt("selectedChorePosition", selectedChorePosition);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);    	
    	// The position indexes chores directly because chores is the adapter's own list.
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
    	if(info.position >= 0)
    		selectedChore = chores.get(info.position);
    	if(selectedChore != null) {
    		// Header rows get no menu items.
    		if(selectedChore.getName().equalsIgnoreCase("[SEPARATOR]")) {
    			return;
    		}
    		menu.setHeaderTitle(selectedChore.getName());
    		menu.add(0, TIMER, 0, applicationUtility.getText(R.string.labelProgressTimer));
    		menu.add(0, EDIT, 0, applicationUtility.getText(R.string.labelEditChore));
    		menu.add(0, SETDUEDATETODAY, 0, applicationUtility.getText(R.string.labelSetDueDateToToday));
    		menu.add(0, SETDUEDATETOMORROW, 0, applicationUtility.getText(R.string.labelSetDueDateToTomorrow));
            // Clear due date and delete chore apply only for ad-hoc chore
            if(selectedChore.isOneTimeChore()) {
        		menu.add(0, CLEARDUEDATE, 0, applicationUtility.getText(R.string.labelClearDueDate));
            	menu.add(0, DELETE, 0, applicationUtility.getText(R.string.labelDeleteChore));
            }
            if(selectedChore.getRoutine().isDaily())
                menu.add(0, CHECKOFFFORYESTERDAY, 0, applicationUtility.getText(R.string.labelCheckOffForYesterday));
    		if(!selectedChore.isOneTimeChore()) // skip chore applies only for regular chore
    			menu.add(0, SKIP, 0, applicationUtility.getText(R.string.labelSkip));
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	super.onContextItemSelected(item);
    	// The chore is looked up again from the position and the index is stored for
    	// onSaveInstanceState. Every branch returns true, unknown ids included.
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
    	if(info.position >= 0) {
	    	selectedChore = chores.get(info.position);
	    	selectedChorePosition = info.position;
	        switch (item.getItemId()) {
		        case TIMER :{
		        	if(selectedChore!=null)showDialog(PROGRESS_TIMER);
		        	return true;
		        }
		        case EDIT: {
		            Intent intent = new Intent(this, ChoreDetailActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putParcelable("chore", selectedChore);
		            bundle.putParcelableArrayList("chores", selectedChore.getRoutine().getChores());
		            bundle.putBoolean("isNew", false);
		            bundle.putString("currentFileName", selectedChore.getHelper().getFileName());
		            intent.putExtras(bundle);
		            startActivityForResult(intent, CHORE_DETAIL);
			        return true;
			    } 
		        case DELETE: {
		        	// Nothing changes until the delete is confirmed. On confirmation the chore's
		        	// alarm notification is cleared first if it has an alarm time, then the chore
		        	// is deleted through its helper and the rows are rebuilt.
		        	applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelChore), selectedChore.getName(), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// clear any reminders/alarms
				    		if(selectedChore.getAlarmTime() != null) applicationUtility.clearNotification(selectedChore.getAlarmId());
				            selectedChore.getHelper().deleteChore(selectedChore);
				            refreshChores();
				    		widgetListAdapter.notifyDataSetChanged();
				    		ChoreChecklistApplication.listSaved =  true;
						}
					});
		            return true;
		        }
		        case SKIP: {
		        	// The current due date is kept as the skipped one before calculateDueDate
		        	// moves the chore on to its next due date.
		        	selectedChore.setSkippedDueDate(selectedChore.getDueDate());
		        	selectedChore.calculateDueDate();
		        	saveList();
		    		return true;
		        }
		        case SETDUEDATETODAY: {
		        	selectedChore.setDueDate(DateTime.today());
		        	saveList();
		    		return true;
		        }
		        case CLEARDUEDATE: {
		        	selectedChore.setDueDate(null);
		        	saveList();
		    		return true;
		        }
		        case SETDUEDATETOMORROW: {
		        	selectedChore.setDueDate(DateTime.tomorrow());
		        	saveList();
		    		return true;
		        }
                case CHECKOFFFORYESTERDAY: {
                    // Records the check-off with yesterday's date and then saves it like the other
                    // actions.
                    selectedChore.checkChore(true, DateTime.yesterday(), true);
                    saveList();
                    return true;
                }
	        }
    	}
        return true;
    }
    
    /**
     * Saves the selected chore's list through its own helper, rebuilds the rows and sets listSaved
     * so onStop syncs the change.
     */
    private void saveList() {
    	selectedChore.getHelper().saveList(selectedChore);
		refreshChores();
		widgetListAdapter.notifyDataSetChanged();
		ChoreChecklistApplication.listSaved = true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.widgetview_options, menu);
        return true;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each title shows the opposite of the current preference. The defaults used here (notes
		// and location shown, list name and routine hidden) must match the defaults used by the
		// toggles in onOptionsItemSelected.
		updateMenuTitleNotes(menu.findItem(R.id.hideNotes));
		updateMenuTitleListName(menu.findItem(R.id.hideListName));
		updateMenuTitleLocation(menu.findItem(R.id.hideLocation));
		updateMenuTitleRoutine(menu.findItem(R.id.hideRoutine));
		MenuItem menuItem = menu.findItem(R.id.syncWithGoogleTasks);
		// In the lite version the Google Tasks item is hidden.
		if(applicationUtility.isLiteVersion()) menuItem.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void updateMenuTitleNotes(MenuItem menuItem) {
		SharedPreferences preference = applicationUtility.getPreferences();
		if(preference.getBoolean(PreferencesActivity.HIDE_NOTES, false))
			menuItem.setTitle(applicationUtility.getText(R.string.labelShowNotes));
		else
			menuItem.setTitle(applicationUtility.getText(R.string.labelHideNotes));
	}
	
	private void updateMenuTitleListName(MenuItem menuItem) {
		SharedPreferences preference = applicationUtility.getPreferences();
		if(preference.getBoolean(PreferencesActivity.HIDE_LIST_NAME, true))
			menuItem.setTitle(applicationUtility.getText(R.string.labelShowListName));
		else
			menuItem.setTitle(applicationUtility.getText(R.string.labelHideListName));
	}
	
	private void updateMenuTitleLocation(MenuItem menuItem) {
		SharedPreferences preference = applicationUtility.getPreferences();
		if(preference.getBoolean(PreferencesActivity.HIDE_LOCATION, false))
			menuItem.setTitle(applicationUtility.getText(R.string.labelShowLocation));
		else
			menuItem.setTitle(applicationUtility.getText(R.string.labelHideLocation));
	}
	
	private void updateMenuTitleRoutine(MenuItem menuItem) {
		SharedPreferences preference = applicationUtility.getPreferences();
		if(preference.getBoolean(PreferencesActivity.HIDE_ROUTINE, true))
			menuItem.setTitle(applicationUtility.getText(R.string.labelShowRoutine));
		else
			menuItem.setTitle(applicationUtility.getText(R.string.labelHideRoutine));
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A chain of id checks. Whatever matches, super.onOptionsItemSelected still runs and its
    	// value is returned.
    	if(item.getItemId() == R.id.editView) {
    		Intent intent = new Intent(this, ChoreChecklistActivity.class);
        // passing appWidgetId.
    		if(appWidgetId != 0) intent.putExtra("appWidgetId", appWidgetId);
    		// FLAG_ACTIVITY_CLEAR_TOP brings back an existing ChoreChecklistActivity, closing
    		// anything above it, instead of stacking a new one.
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	} else 
    	if(item.getItemId() == R.id.chooseList) {
    		Intent intent = new Intent(this, ListColorActivity.class);
    		// ListColorActivity gets the key of this view's lists, and its result lands in the
    		// ASSIGN_LIST_COLOR case of onActivityResult.
    		intent.putExtra("selectedListsForWidgetKey", selectedListsForWidgetKey);
    		startActivityForResult(intent, ASSIGN_LIST_COLOR);
    	} else 
    	if(item.getItemId() == R.id.refresh) {
    		refresh();
    	} else
    	if (item.getItemId() == R.id.syncList) {
    		// Syncing needs a login. Once logged in, only the lists under
    		// selectedListsForWidgetKey are synced, and then the view is rebuilt.
    		choreChecklistApplication.checkForLogin(this, new OnAfterLoginListener() {
    			@Override
    			public void onAfterLogin() {
    				choreChecklistApplication.syncLists(ChoreChecklistWidgetActivity.this, true, true, false, null, selectedListsForWidgetKey);
    				refresh();
    			}
    		});
    	} else
    	if (item.getItemId() == R.id.syncWithGoogleTasks) {
			if(ChoreChecklistApplication.isLiteVersion) {
				applicationUtility.showHTMLView(R.raw.purchaseprompt);
			} else {
				Intent intent = new Intent(this, GoogleTasksActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(intent);
			}
    	} else
    	if(item.getItemId() == R.id.sendChoresDueBefore) {
			// The "sendChoresDueBefore" tag sends the picked date to the email handler set up in
			// onCreate.
			applicationUtility.showDatePicker(DateTime.today(), "sendChoresDueBefore");
    	} else
    	if (item.getItemId() == R.id.quickOneTimeChore) quickAddOneTimeChore();
    	else
    	if (item.getItemId() == R.id.changeQuickOneTimeRoutine) {
    		showDialog(LIST_ROUTINE);
    	} else
		if(item.getItemId() == R.id.hideNotes) {
			// toggle pref and refresh
			applicationUtility.savePreferences(PreferencesActivity.HIDE_NOTES, !applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_NOTES, false));
			widgetListAdapter.notifyDataSetChanged();
    		
			// Change the title
    		updateMenuTitleNotes(item);
		} else
		
		if(item.getItemId() == R.id.hideListName) {
			// toggle pref and refresh
			applicationUtility.savePreferences(PreferencesActivity.HIDE_LIST_NAME, !applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_LIST_NAME, true));
			widgetListAdapter.notifyDataSetChanged();
    		
			// Change the title
    		updateMenuTitleListName(item);
		} else
		
		if(item.getItemId() == R.id.hideLocation) {
			// toggle pref and refresh
			applicationUtility.savePreferences(PreferencesActivity.HIDE_LOCATION, !applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_LOCATION, false));
			widgetListAdapter.notifyDataSetChanged();
    		
			// Change the title
    		updateMenuTitleLocation(item);
		} else
		
		if(item.getItemId() == R.id.hideRoutine) {
			// toggle pref and refresh
			applicationUtility.savePreferences(PreferencesActivity.HIDE_ROUTINE, !applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_ROUTINE, true));
			widgetListAdapter.notifyDataSetChanged();
    		
			// Change the title
    		updateMenuTitleRoutine(item);
		} else
        if(item.getItemId() == R.id.settings) {
			startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), SETTINGS);
		} else
		if(item.getItemId() == R.id.about) applicationUtility.showAbout();
		else
		if(item.getItemId() == R.id.releaseNotes) applicationUtility.showHTMLView(R.raw.releasenotes);
		else
		if(item.getItemId() == R.id.help) applicationUtility.showHTMLView(R.raw.help);
    	return super.onOptionsItemSelected(item);
    }
    
    private void quickAddOneTimeChore() {
    	// Both the saved list and the saved routine must be non-empty; if either is missing, the
    	// selector dialog asks for them.
    	String preSavedList = applicationUtility.getPreferences().getString(quickAddListKey, "");
    	String preSavedRoutine = applicationUtility.getPreferences().getString(quickAddRoutineKey, "");
    	
    	if(preSavedList == null || preSavedList.equalsIgnoreCase("") || preSavedRoutine == null || preSavedRoutine.equalsIgnoreCase("")) {
    		showDialog(LIST_ROUTINE);
    	} else
    		quickAddOneTimeChore(preSavedList, preSavedRoutine);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs opened with showDialog are created here once per id and reused, while
        // onPrepareDialog refreshes them before each show. With no selected chore the timer id
        // yields null.
        Dialog result = null;
    	if(id == PROGRESS_TIMER) {
        	if (selectedChore != null) {
				result = showProgressTimerDialog();
            }
        } else if(id == LIST_ROUTINE) {
        	result = showListRoutineSelectorDialog();
        }
        return result;
    }
    
    /**
     * The list spinner shares listSpinnerArrayAdapter. Each list pick loads that checklist,
     * rebuilds the routine spinner and preselects the saved routine.
     */
    private Dialog showListRoutineSelectorDialog() {
    	LayoutInflater factory = LayoutInflater.from(this);
    	View view = factory.inflate(R.layout.list_routine_selector, null);
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.labelQuickOneTimeChore);
    	builder.setView(view);
    	
    	// Set list spinner array adapter and its onItem listener
    	final Spinner listSpinner = (Spinner)view.findViewById(R.id.listSpinner);
    	final Spinner routineSpinner = (Spinner)view.findViewById(R.id.routineSpinner);
		
    	final ArrayList<Routine> routinesToAdd = new ArrayList<Routine>();
		listSpinner.setAdapter(listSpinnerArrayAdapter);
		listSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				String selectedList = listSpinnerArrayAdapter.getItem(position).toString();
				Checklist checklist = new Checklist(selectedList);
				DataHelper helper = new DataHelper(ChoreChecklistWidgetActivity.this);
	    		helper.loadList(true, checklist);
	    		
	    		// Create routine spinner based on selected list
		    	routineSpinnerArrayAdapter = new ArrayAdapter<CharSequence>(ChoreChecklistWidgetActivity.this, android.R.layout.simple_spinner_item);
		    	if(checklist.getRoutines() != null && checklist.getRoutines().size() > 0) {
		    		for(Routine routine : checklist.getRoutines()) {
		    			// Only routines with a frequency number of zero or less are offered, the
		    			// same filter quickAddOneTimeChore uses to find the routine by name.
		    			if(routine.getFrequencyNumber() <= 0) {
		    				routineSpinnerArrayAdapter.add(routine.getName());
		    				routinesToAdd.add(routine);
		    			}
		    		}
		    	}
		    	routineSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				routineSpinner.setAdapter(routineSpinnerArrayAdapter);
				// Without a name match, the first routine stays selected.
				int selectedRoutine = 0;
	    		String preSavedRoutine = applicationUtility.getPreferences().getString(quickAddRoutineKey, "");
	    		for(int i =0; i < routineSpinnerArrayAdapter.getCount(); i++) {
	    			if(routineSpinnerArrayAdapter.getItem(i).toString().equalsIgnoreCase(preSavedRoutine)) {
	    				selectedRoutine = i;
	    				break;
	    			}
	    		}
	    		routineSpinner.setSelection(selectedRoutine);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
    	
    	builder.setPositiveButton(R.string.labelOK, new DialogInterface.OnClickListener()
    	{
    		@Override
        	public void onClick(DialogInterface dialog, int whichButton) {
    			// Save the list and routine
    			if(listSpinner.getSelectedItem() == null || listSpinner.getSelectedItem().toString().equalsIgnoreCase("")) return;
    			applicationUtility.savePreferences(quickAddListKey, listSpinner.getSelectedItem().toString());
    			if(routineSpinner.getSelectedItem() == null || routineSpinner.getSelectedItem().toString().equalsIgnoreCase("")) return;
    			applicationUtility.savePreferences(quickAddRoutineKey, routineSpinner.getSelectedItem().toString());
    			quickAddOneTimeChore(listSpinner.getSelectedItem().toString(), routineSpinner.getSelectedItem().toString());
        	}
    	});
    	builder.setNegativeButton(R.string.labelCancel, new DialogInterface.OnClickListener()
    	{
    		@Override
        	public void onClick(DialogInterface dialog, int whichButton) {}
    	});
    	
    	return builder.create();
    }
    
    /**
     * Loads the list and looks for a routine with a frequency number of zero or less whose name
     * matches case-insensitively. If none matches, the selector opens again. Otherwise a new chore
     * due today opens in ChoreDetailActivity as new, and its result is added in onActivityResult.
     */
    private void quickAddOneTimeChore(String listName, String routineName) {
    	Checklist checklist = new Checklist(listName);
    	DataHelper helper = new DataHelper(ChoreChecklistWidgetActivity.this);
    	ChoreChecklistHelper choreChecklistHelper = new ChoreChecklistHelper(ChoreChecklistWidgetActivity.this, checklist);
    	helper.loadList(true, checklist);
		
		Routine routine = null;
	    if(checklist.getRoutines() != null && checklist.getRoutines().size() > 0) {
	    	for(Routine tempRoutine : checklist.getRoutines()) { // Get the routine selected
	    		if(tempRoutine.getFrequencyNumber() <= 0) {
	    			if(tempRoutine.getName().equalsIgnoreCase(routineName)) {
	    				routine = tempRoutine;
	    				break;
	    			}
	    		}
	    	}
		}
		if(routine == null) showDialog(LIST_ROUTINE);
		else {
		    Intent intent = new Intent(ChoreChecklistWidgetActivity.this, ChoreDetailActivity.class);
		    Bundle bundle = new Bundle();
		    selectedChore = new Chore();
		    selectedChore.setDueDate(DateTime.today());
		    selectedChore.setRoutine(routine);
		    selectedChore.setHelper(choreChecklistHelper);
		    bundle.putParcelable("chore", selectedChore);
		    bundle.putParcelableArrayList("chores", selectedChore.getRoutine().getChores());
		    bundle.putBoolean("isNew", true);
		    bundle.putString("currentFileName", selectedChore.getHelper().getFileName());
		    intent.putExtras(bundle);
	    	startActivityForResult(intent, CHORE_DETAIL);
	    }
		// The extra is cleared so that a later onStart does not open quick-add again.
		getIntent().putExtra("quickChore", false);
    }
    
    /**
     * A mutable holder for the timer state that the final-capturing listeners share. startTime
     * marks the start of the current run and totalTime adds up earlier runs, both in milliseconds.
     */
    private class TimerObject {
    	public Timer timer;
    	public boolean timerStarted=false;
    	public Long startTime= (long) 0;
    	public Long totalTime = (long) 0;
    }
    
    private Dialog showProgressTimerDialog() {
    	final TimerObject timerObject = new TimerObject();
    	// The chime is loaded again each time the dialog is created; onDestroy releases the one
    	// held last.
    	timerSound = MediaPlayer.create(this, R.raw.wood);
    	
    	LayoutInflater factory = LayoutInflater.from(this);
    	View view = factory.inflate(R.layout.progress_timer, null);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(selectedChore.getName());
    	builder.setView(view);
    	final TextView progressText = (TextView)view.findViewById(R.id.TextViewProgress);
    	final SeekBar progressBar = (SeekBar)view.findViewById(R.id.ProgressBar);
    	final TextView textViewTimer = (TextView)view.findViewById(R.id.textViewTimer);
        final ImageButton buttonStart = (ImageButton)view.findViewById(R.id.imageButtonStart);
        final ImageButton buttonReset = (ImageButton)view.findViewById(R.id.imageButtonReset);
        final CheckBox checkBoxPlaySound = (CheckBox)view.findViewById(R.id.checkBoxPlaySound);
    	
    	builder.setPositiveButton("Close", new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Progress is saved only if the seek bar value differs from the chore's stored
        		// value. The timer is stopped by the dismiss listener below, which every close reaches.
        		if(selectedChore.getProgress() != progressBar.getProgress()) {
        			selectedChore.setProgress(progressBar.getProgress());
        			selectedChore.getHelper().saveList(selectedChore);
        			widgetListAdapter.notifyDataSetChanged();
        		}
        	}
    	});
    	// The seek bar runs from 0 to 100 and is shown as a percentage.
    	progressBar.setMax(100);
    	progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user update the text here; onPrepareDialog sets both the bar
				// and the text when the dialog opens.
				if(fromUser)
					progressText.setText(Integer.toString(progress) + " %");
			}
		});
    	checkBoxPlaySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checkbox state is saved at once; onPrepareDialog reads it back with a
				// default of true.
				applicationUtility.savePreferences(PreferencesActivity.PLAY_SOUND_ON_MINUTE, isChecked);
			}
		});
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pausing cancels the timer and adds the finished run to totalTime. Example: a run
                // from 10:00:00 to 10:00:45 adds 45000 ms.
                if (timerObject.timerStarted) {
            		buttonStart.setImageResource(R.drawable.ic_media_play);
                    timerObject.timer.cancel();
                    timerObject.timer.purge();
                    timerObject.totalTime += (System.currentTimeMillis() - timerObject.startTime);
                }else{
                	buttonStart.setImageResource(R.drawable.ic_media_pause);
                    timerObject.startTime = System.currentTimeMillis(); 
                    timerObject.timer = new Timer();
                    // Ticks start at once and repeat every 1000 ms on the Timer's own thread, so
                    // the text update is posted through runOnUiThread, because views may only be
                    // touched on the UI thread.
                    timerObject.timer.schedule(new TimerTask() {
                        private Runnable updateTimerText = new Runnable() {  
                            public void run() {  
                                // The elapsed time is the current run plus totalTime. Example:
                                // 3725000 ms gives 3725 s, so hours 1, minutes (3725 - 3600) / 60
                                // = 2 and seconds 5, shown as "01:02:05".
                                Long spentTime = System.currentTimeMillis() - timerObject.startTime;  
                                spentTime += timerObject.totalTime;
                                int seconds = (int) (spentTime / 1000);  
                                int hours = seconds / 3600;
                                int minutes = (seconds - (hours*3600)) / 60;
                                seconds = seconds % 60;  
                                textViewTimer.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                                // The chime plays on ticks where the seconds field is 0, about
                                // once a minute. That includes the first tick of a fresh start,
                                // when less than a second has passed.
                                if(checkBoxPlaySound.isChecked() && seconds == 0)
                                	chimeOnMinute();
                            }  
                        };  
                        public void run() {  
                           postTimerUpdate();  
                        }  
                        private void postTimerUpdate() {  
                           runOnUiThread(updateTimerText);  
                        }
                        private void chimeOnMinute() {
                        	if(timerSound != null) timerSound.start();
                        }
                    }, 0, 1000);  

                }
                // The flag flips after either branch, so the next click does the opposite.
                timerObject.timerStarted=!timerObject.timerStarted;
            }
        });
        buttonReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Reset zeroes the display and totalTime and cancels any timer.
            	textViewTimer.setText("00:00:00");
            	timerObject.totalTime=(long) 0;
            	if(timerObject.timer!=null)
            	{
            		timerObject.timer.cancel();
            		timerObject.timer.purge();
            	}
            	// The timer is stopped, so the next start starts it again.
            	timerObject.timerStarted = false;
            	buttonStart.setImageResource(R.drawable.ic_media_play);
            }
        });
    	AlertDialog dialog = builder.create();
    	// Every close ends here, also by back or at the activity's end: a running timer stops,
    	// and the total, of a paused timer too, is discarded.
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		public void onDismiss(DialogInterface dialog) {
    			if (timerObject.timerStarted) {
    				timerObject.timerStarted = false;
    				buttonStart.setImageResource(R.drawable.ic_media_play);
    				timerObject.timer.cancel();
    				timerObject.timer.purge();
    			}
    			timerObject.totalTime=(long) 0;
    		}
    	});
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if(id == PROGRESS_TIMER) {
        	dialog.setTitle(selectedChore.getName());
        	final TextView progressText = (TextView)dialog.findViewById(R.id.TextViewProgress);
	        final SeekBar progressBar = (SeekBar)dialog.findViewById(R.id.ProgressBar);
	        final CheckBox checkBoxPlaySound = (CheckBox)dialog.findViewById(R.id.checkBoxPlaySound);
	        progressBar.setProgress(selectedChore.getProgress());
	        progressText.setText(Integer.toString(selectedChore.getProgress()) + " %");
	        TextView textViewTimer = (TextView)dialog.findViewById(R.id.textViewTimer);
	        textViewTimer.setText("00:00:00");
	        checkBoxPlaySound.setChecked(applicationUtility.getPreferences().getBoolean(PreferencesActivity.PLAY_SOUND_ON_MINUTE, true));
        } else {
        	// Set the selected list and routine
	        Spinner listSpinner = (Spinner)dialog.findViewById(R.id.listSpinner);
	        // The saved quick-add list is used first, falling back to LAST_SELECTED_LIST. If
	        // neither is set, nothing is preselected.
	        String preSavedList = applicationUtility.getPreferences().getString(quickAddListKey, 
	        		applicationUtility.getPreferences().getString(PreferencesActivity.LAST_SELECTED_LIST, ""));
	        if(preSavedList == null || preSavedList.equalsIgnoreCase("")) return;
        	int selectedList = 0;
    		for(int i =0; i < listSpinnerArrayAdapter.getCount(); i++) {
    			if(listSpinnerArrayAdapter.getItem(i).toString().equalsIgnoreCase(preSavedList)) {
    				selectedList = i;
    				break;
    			}
    		}
    		// Without a name match the first list is selected. The list spinner's listener also
    		// preselects the saved routine when it rebuilds the routine adapter.
    		listSpinner.setSelection(selectedList);
        	
    		// Set routine spinner based on saved preference
    		Spinner routineSpinner = (Spinner)dialog.findViewById(R.id.routineSpinner);
        	String preSavedRoutine = applicationUtility.getPreferences().getString(quickAddRoutineKey, "");
        	// The routine is preselected only when a routine adapter already exists from an
        	// earlier list pick.
        	if(preSavedRoutine == null || preSavedRoutine.equalsIgnoreCase("") || routineSpinnerArrayAdapter == null) return;
        	int selectedRoutine = 0;
    		for(int i =0; i < routineSpinnerArrayAdapter.getCount(); i++) {
    			if(routineSpinnerArrayAdapter.getItem(i).toString().equalsIgnoreCase(preSavedRoutine)) {
    				selectedRoutine = i;
    				break;
    			}
    		}
    		routineSpinner.setSelection(selectedRoutine);
        }
    }
 
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
	        // After colors or lists are assigned, the view is rebuilt and a FORCE_WIDGET_REFRESH
	        // broadcast is sent.
	        case ASSIGN_LIST_COLOR: {
				refresh();
				// check for widget update if applicable
				sendBroadcast(new Intent("com.solsazo.FORCE_WIDGET_REFRESH"));
	        	break;
	        }
	        case SETTINGS: {
	        	// recreate only on Honeycomb and above
	        	if(ApplicationUtility.isAndroidHoneyCombAndAbove()) recreate(); 
	        	sendBroadcast(new Intent("com.solsazo.FORCE_WIDGET_REFRESH"));
	        	break;
	        }
            case CHORE_DETAIL: {
                // Only a RESULT_OK that carries a "chore" extra changes anything; a cancel leaves
                // the lists as they were.
                if (resultCode==Activity.RESULT_OK) {
                	Bundle bundle = intent.getExtras();
                	if(intent.hasExtra("chore")) {
                        Chore updatedChore = (Chore)bundle.getParcelable("chore");
                        Boolean isNew = bundle.getBoolean("isNew");
                        // This has to run before the clone below, because the clone makes
                        // selectedChore match updatedChore and the comparison would then see no
                        // alarm change.
                        choreChecklistApplication.hasAlarmChange(selectedChore, updatedChore);
                        // An edited chore is copied into selectedChore and saved through its
                        // helper. A new one-time chore is appended to its list by the helper that
                        // quick-add attached.
                        if(!isNew) {
                            selectedChore.clone(updatedChore);
                            selectedChore.getHelper().saveList(selectedChore);
                        } else selectedChore.getHelper().addNewOneTimeChoreToList(updatedChore);
                        
                		// forcing an update to the alarms in order for it to be updated with the next due alarm
			             choreChecklistApplication.setAlarms(selectedChore.getHelper().getFileName());
                        
                		widgetListAdapter.notifyDataSetChanged();
                		// Flagged so that onStop syncs this change.
                		ChoreChecklistApplication.listSaved = true;
                	}
                }
                break;
            }
		}
    }
}
