package com.solsazo.chorechecklist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;
import com.solsazo.common.OnListSavedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Works on the chores of one list (its Checklist as loaded): saves them, and fills and colours the
 * chore rows of the due-date and routine views. Chores loaded through loadRoutines carry the
 * helper of their own list.
 */
public class ChoreChecklistHelper {
	private Context context;
	private Checklist checklist;
	private ApplicationUtility applicationUtility;
	private DataHelper dataHelper;

	public ChoreChecklistHelper(Context context, Checklist checklist) {
		this.context = context;
		this.checklist = checklist;
		this.applicationUtility = new ApplicationUtility(context);
		this.dataHelper = new DataHelper(context);
	}

	/**
	 * Loads every list selected under selectedListsKey, resets progress that is due to reset, and
	 * returns all their routines (empty, never null). showAlert lets a list that fails to load
	 * show the alert, which needs an activity.
	 */
	public static ArrayList<Routine> loadRoutines(Context context, String selectedListsKey, boolean showAlert) {
		ArrayList<Routine> routines = new ArrayList<Routine>();
		ChoreChecklistApplication application = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
		ArrayList<String> listNames = application.getSelectedListNames(selectedListsKey);
		DataHelper dataHelper = new DataHelper(context);
		for (String listName : listNames) {
			Checklist checklist = new Checklist(listName);
			dataHelper.loadList(listName, !showAlert, checklist);
			checklist.resetProgress();
			ChoreChecklistHelper helper = new ChoreChecklistHelper(context, checklist);
			for (Routine routine : checklist.getRoutines()) {
				if (routine.getChores() != null) {
					for (Chore chore : routine.getChores()) {
						chore.setHelper(helper);
					}
				}
				routines.add(routine);
			}
		}
		return routines;
	}

	public static void groupChores(ArrayList<Routine> routines, ArrayList<Chore> overdueChores, ArrayList<Chore> dueTodayChores,
			ArrayList<Chore> upcomingChores, ArrayList<Chore> noDueDateChores, ApplicationUtility applicationUtility) {
		groupChores(routines, overdueChores, dueTodayChores, upcomingChores, noDueDateChores, applicationUtility, true);
	}

	/**
	 * Splits the chores of the routines shown in widgets into overdue, due today, due later and no
	 * due date. Done one-time chores are left out, and with HIDE_COMPLETED_CHORES every done chore.
	 * Due later is always sorted by due date; overdue and due today only with WIDGET_SORTING.
	 * isDueDateView (false for the home-screen widgets) adds SHOW_FUTURE_DAILY_CHORES and the
	 * one-time / non-daily on top settings, which order chores within the same due date.
	 */
	public static void groupChores(ArrayList<Routine> routines, ArrayList<Chore> overdueChores, ArrayList<Chore> dueTodayChores,
			ArrayList<Chore> upcomingChores, ArrayList<Chore> noDueDateChores, ApplicationUtility applicationUtility, boolean isDueDateView) {
		SharedPreferences preferences = applicationUtility.getPreferences();
		boolean hideCompleted = preferences.getBoolean(PreferencesActivity.HIDE_COMPLETED_CHORES, false);
		boolean showFutureDaily = !isDueDateView || preferences.getBoolean(PreferencesActivity.SHOW_FUTURE_DAILY_CHORES, true);
		DateTime today = DateTime.today();

		for (Routine routine : routines) {
			if (!routine.isShowInWidget() || routine.getChores() == null) {
				continue;
			}
			for (Chore chore : routine.getChores()) {
				if (chore.isDone() && (hideCompleted || chore.isOneTimeChore())) {
					continue;
				}
				if (chore.getDueDate() == null) {
					noDueDateChores.add(chore);
				} else if (chore.getDueDate().before(today, true)) {
					overdueChores.add(chore);
				} else if (chore.getDueDate().isSame(today, true)) {
					dueTodayChores.add(chore);
				} else if (showFutureDaily || !routine.isDaily()) {
					upcomingChores.add(chore);
				}
			}
		}

		boolean sortByDueDate = preferences.getBoolean(PreferencesActivity.WIDGET_SORTING, true);
		boolean oneTimeOnTop = isDueDateView && preferences.getBoolean(PreferencesActivity.SHOW_ONE_TIME_CHORES_ON_TOP, false);
		boolean nonDailyOnTop = isDueDateView && preferences.getBoolean(PreferencesActivity.SHOW_NON_DAILY_CHORES_ON_TOP, false);
		Collections.sort(overdueChores, new ChoreComparator(sortByDueDate, oneTimeOnTop, nonDailyOnTop));
		Collections.sort(dueTodayChores, new ChoreComparator(sortByDueDate, oneTimeOnTop, nonDailyOnTop));
		Collections.sort(upcomingChores, new ChoreComparator(true, oneTimeOnTop, nonDailyOnTop));
		Collections.sort(noDueDateChores, new ChoreComparator(false, oneTimeOnTop, nonDailyOnTop));
	}

	/**
	 * Orders by due day, then one-time / non-daily chores first when asked, then by due time. The
	 * sort is stable, so equal chores keep their list order.
	 */
	private static class ChoreComparator implements Comparator<Chore> {
		private boolean byDueDate;
		private boolean oneTimeOnTop;
		private boolean nonDailyOnTop;

		ChoreComparator(boolean byDueDate, boolean oneTimeOnTop, boolean nonDailyOnTop) {
			this.byDueDate = byDueDate;
			this.oneTimeOnTop = oneTimeOnTop;
			this.nonDailyOnTop = nonDailyOnTop;
		}

		@Override
		public int compare(Chore first, Chore second) {
			if (this.byDueDate) {
				int result = compareDates(first.getDueDate(), second.getDueDate(), true);
				if (result != 0) {
					return result;
				}
			}
			if (this.oneTimeOnTop && first.isOneTimeChore() != second.isOneTimeChore()) {
				return first.isOneTimeChore() ? -1 : 1;
			}
			if (this.nonDailyOnTop && first.getRoutine().isDaily() != second.getRoutine().isDaily()) {
				return first.getRoutine().isDaily() ? 1 : -1;
			}
			return this.byDueDate ? compareDates(first.getDueDate(), second.getDueDate(), false) : 0;
		}

		private int compareDates(DateTime first, DateTime second, boolean dayOnly) {
			return first.before(second, dayOnly) ? -1 : (first.after(second, dayOnly) ? 1 : 0);
		}
	}

	/**
	 * The list name, as in the selected lists and the "<name>_Color" keys.
	 */
	public String getFileName() {
		return this.checklist.getName();
	}

	/**
	 * Writes the list the chore belongs to, as held by this helper.
	 */
	public void saveList(Chore chore) {
		this.dataHelper.saveList(this.checklist);
	}

	/**
	 * The chores all belong to this helper's list, which is written once.
	 */
	public void saveList(ArrayList<Chore> chores) {
		this.dataHelper.saveList(this.checklist);
	}

	public void deleteChore(Chore chore) {
		for (Routine routine : this.checklist.getRoutines()) {
			if (routine.getChores() != null && routine.getChores().remove(chore)) {
				break;
			}
		}
		this.dataHelper.saveList(this.checklist);
	}

	/**
	 * Adds a chore made by quick add to the one-time routine of the same name in this list (the
	 * chore's routine is a parcelled copy), then writes the list.
	 */
	public void addNewOneTimeChoreToList(Chore chore) {
		for (Routine routine : this.checklist.getRoutines()) {
			if (routine.getFrequencyNumber() <= 0 && routine.getName().equalsIgnoreCase(chore.getRoutine().getName())) {
				chore.setRoutine(routine);
				chore.setHelper(this);
				if (routine.getChores() == null) {
					routine.setChores(new ArrayList<Chore>());
				}
				routine.getChores().add(chore);
				this.dataHelper.saveList(this.checklist);
				return;
			}
		}
	}

	/**
	 * With SAME_TEXT_COLOR (the default) the text follows the chore text colour, else the colour
	 * stored under prefKey.
	 */
	public int getTextColor(int currentTextColor, String prefKey) {
		if (this.applicationUtility.getPreferences().getBoolean(PreferencesActivity.SAME_TEXT_COLOR, true)) {
			return currentTextColor;
		}
		return this.applicationUtility.getColor(prefKey, R.color.normal_text);
	}

	/**
	 * Fills a chore_widget row: check box, dates, colours, progress, priority and the day pattern /
	 * history strip. isWidgetView is true in the due-date view, whose adapter fills the note and the
	 * list colour itself; the routine view (false) shows one list, so the list colour is hidden and
	 * the location and note are filled here.
	 */
	public View getChoreView(View view, final Chore chore, boolean isWidgetView, final OnListSavedListener onListSavedListener) {
		SharedPreferences preferences = this.applicationUtility.getPreferences();
		TextView choreTextView = (TextView) view.findViewById(R.id.choreTextView);
		TextView noteTextView = (TextView) view.findViewById(R.id.noteTextView);
		TextView finishedDateTextView = (TextView) view.findViewById(R.id.finishedDateTextView);
		TextView dueDateTextView = (TextView) view.findViewById(R.id.dueDateTextView);
		ProgressBar choreProgressBar = (ProgressBar) view.findViewById(R.id.choreProgressBar);
		ImageView finishedImageView = (ImageView) view.findViewById(R.id.finishedImageView);
		View highPriorityIndicator = view.findViewById(R.id.highPriorityIndicator);
		LinearLayout historyLayout = (LinearLayout) view.findViewById(R.id.historyLayout);

		if (!isWidgetView) {
			view.findViewById(R.id.colorImageView).setVisibility(View.GONE);
			String note = chore.getLocation() != null && chore.getLocation().getName() != null ? chore.getLocation().getName() : "";
			if (chore.getNote() != null && !chore.getNote().equals("")) {
				note += (note.equals("") ? "" : " - ") + chore.getNote();
			}
			noteTextView.setText(note);
			noteTextView.setVisibility(note.equals("") ? View.GONE : View.VISIBLE);
		}

		// Check box, and with CHECKOFF_PRESS_TEXT the chore text too, checks off or unchecks.
		finishedImageView.setImageResource(chore.isDone() ? R.drawable.new_checkbox_on_background : R.drawable.new_checkbox_off_background);
		View.OnClickListener checkListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleChore(chore, onListSavedListener);
			}
		};
		finishedImageView.setOnClickListener(checkListener);
		if (preferences.getBoolean(PreferencesActivity.CHECKOFF_PRESS_TEXT, true)) {
			choreTextView.setOnClickListener(checkListener);
		} else {
			choreTextView.setOnClickListener(null);
			choreTextView.setClickable(false);
		}
		if (chore.isDone()) {
			choreTextView.setPaintFlags(choreTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			choreTextView.setPaintFlags(choreTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		String dueDateText = "";
		if (chore.getDueDate() != null && preferences.getBoolean(PreferencesActivity.SHOW_DUEDATE, true)) {
			dueDateText = this.applicationUtility.getText(R.string.labelDueOn) + DateTime.format(DateTime.DateTimeFormatType.LongDate, chore.getDueDate());
		}
		dueDateTextView.setText(dueDateText);
		dueDateTextView.setVisibility(dueDateText.equals("") ? View.GONE : View.VISIBLE);

		String finishedDateText = "";
		if (chore.getFinishedDate() != null && preferences.getBoolean(PreferencesActivity.SHOW_COMPLETION_DATE, true)
				&& (!chore.getRoutine().isDaily() || preferences.getBoolean(PreferencesActivity.SHOW_COMPLETION_DATE_DAILY, false))) {
			finishedDateText = this.applicationUtility.getText(R.string.labelCompletedOn) + DateTime.format(DateTime.DateTimeFormatType.LongDate, chore.getFinishedDate());
		}
		finishedDateTextView.setText(finishedDateText);
		// The due-date view's adapter decides whether completion dates show at all.
		if (finishedDateText.equals("")) {
			finishedDateTextView.setVisibility(View.GONE);
		} else if (!isWidgetView) {
			finishedDateTextView.setVisibility(View.VISIBLE);
		}

		// Colours: done, inactive, skipped more than once, overdue, due today, due tomorrow, else
		// the chore colours (set by the custom theme only).
		boolean customTheme = this.applicationUtility.isCustomTheme();
		int backgroundColor = Color.TRANSPARENT;
		int textColor;
		if (customTheme) {
			backgroundColor = this.applicationUtility.getColor(PreferencesActivity.REGULAR_COLOR, R.color.child_background);
			textColor = this.applicationUtility.getColor(PreferencesActivity.TEXT_COLOR, R.color.normal_text);
		} else {
			textColor = this.context.getResources().getColor(this.applicationUtility.isLightTheme() ? android.R.color.primary_text_light : android.R.color.primary_text_dark);
		}
		DateTime today = DateTime.today();
		if (chore.isDone()) {
			textColor = this.applicationUtility.getColor(PreferencesActivity.COMPLETED_TEXT_COLOR, customTheme ? R.color.normal_text : R.color.inactive_text);
		} else if (chore.isInactiveChore()) {
			textColor = this.applicationUtility.getColor(PreferencesActivity.INACTIVE_ITEM_TEXT_COLOR, customTheme ? R.color.normal_text : R.color.inactive_text);
		} else if (chore.skippedMultipleTimes()) {
			backgroundColor = this.applicationUtility.getColor(PreferencesActivity.SKIPPED_COLOR, R.color.skipped_text);
			textColor = this.applicationUtility.getColor(PreferencesActivity.SKIPPED_TEXT_COLOR, R.color.normal_text);
		} else if (chore.getDueDate() != null && chore.getDueDate().before(today, true)) {
			backgroundColor = this.applicationUtility.getColor(PreferencesActivity.OVERDUE_COLOR, R.color.overdue_text);
			textColor = this.applicationUtility.getColor(PreferencesActivity.OVERDUE_TEXT_COLOR, R.color.normal_text);
		} else if (chore.getDueDate() != null && chore.getDueDate().isSame(today, true)) {
			backgroundColor = this.applicationUtility.getColor(PreferencesActivity.DUE_TODAY_COLOR, R.color.duesoon_text);
			textColor = this.applicationUtility.getColor(PreferencesActivity.DUE_TODAY_TEXT_COLOR, R.color.normal_text);
		} else if (chore.getDueDate() != null && chore.getDueDate().isSame(DateTime.tomorrow(), true)) {
			backgroundColor = this.applicationUtility.getColor(PreferencesActivity.DUE_SOON_COLOR, R.color.duesoon_text);
			textColor = this.applicationUtility.getColor(PreferencesActivity.DUE_SOON_TEXT_COLOR, R.color.normal_text);
		}
		view.setBackgroundColor(backgroundColor);
		choreTextView.setTextColor(textColor);
		dueDateTextView.setTextColor(this.getTextColor(textColor, PreferencesActivity.DUEDATE_TEXT_COLOR));
		finishedDateTextView.setTextColor(this.getTextColor(textColor, PreferencesActivity.COMPLETION_DATE_TEXT_COLOR));
		if (!isWidgetView) {
			noteTextView.setTextColor(this.getTextColor(textColor, PreferencesActivity.NOTE_TEXT_COLOR));
		}

		// A started chore shows its progress; tapping the bar opens the progress timer.
		if (chore.getProgress() > 0 && chore.getProgress() < 100) {
			choreProgressBar.setMax(100);
			choreProgressBar.setProgress(chore.getProgress());
			choreProgressBar.setVisibility(View.VISIBLE);
		} else {
			choreProgressBar.setVisibility(View.GONE);
		}

		highPriorityIndicator.setVisibility(chore.getPriority() > 0 ? View.VISIBLE : View.GONE);

		// SHOW_HISTORY_VIEW adds the day pattern circles and, for daily chores, the last 30 days.
		historyLayout.removeAllViews();
		if (preferences.getBoolean(PreferencesActivity.SHOW_HISTORY_VIEW, false)) {
			float scale = this.context.getResources().getDimensionPixelSize(R.dimen.dayCircleFontSize) / 10f;
			if (chore.getDayPattern() != null && !chore.getDayPattern().equals("")) {
				historyLayout.addView(new DayCircle(this.context, chore.getDayPattern(), chore.getName()),
						new LinearLayout.LayoutParams((int) (scale * 18 * 7), (int) (scale * 15) + 1));
			}
			if (chore.getRoutine().isDaily()) {
				historyLayout.addView(new HistoryView(this.context, chore),
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (scale * 10) + 4));
			}
		}
		historyLayout.setVisibility(historyLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * Checks off an open chore (with PROMPT_COMPLETION_DATE a non-daily chore asks its completion
	 * date first, then an overdue one the previous cycle question) or unchecks a done one
	 * (confirmed first with PROMPT_UNCHECK_CHORES).
	 */
	private void toggleChore(final Chore chore, final OnListSavedListener onListSavedListener) {
		SharedPreferences preferences = this.applicationUtility.getPreferences();
		if (!chore.isDone()) {
			if (preferences.getBoolean(PreferencesActivity.PROMPT_COMPLETION_DATE, true) && !chore.getRoutine().isDaily()) {
				this.applicationUtility.onDateSetListener(new OnDateSetListener() {
					@Override
					public void onDateSet(DateTime date) {
						if (date.after(DateTime.today(), true)) {
							applicationUtility.showAlertDialog(R.string.messageFinishedDateWarning);
						} else {
							checkOffChore(chore, date.isSame(DateTime.today(), true) ? DateTime.now() : date, onListSavedListener);
						}
					}
				});
				this.applicationUtility.showDatePicker(DateTime.today());
			} else {
				checkOffChore(chore, DateTime.now(), onListSavedListener);
			}
		} else if (preferences.getBoolean(PreferencesActivity.PROMPT_UNCHECK_CHORES, true)) {
			new AlertDialog.Builder(this.context)
					.setTitle(chore.getName())
					.setMessage(R.string.messageUncheckChore)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uncheckChore(chore, onListSavedListener);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		} else {
			uncheckChore(chore, onListSavedListener);
		}
	}

	/**
	 * A repeating chore done after its due day counts for that cycle, as in the widgets, so its
	 * next due date is one interval on; with PROMPT_PREVIOUS_CYCLE the user is asked whether it does.
	 */
	private void checkOffChore(final Chore chore, final DateTime completionDate, final OnListSavedListener onListSavedListener) {
		boolean overdue = !chore.isOneTimeChore() && chore.getDueDate() != null && chore.getDueDate().before(completionDate, true);
		if (overdue && this.applicationUtility.getPreferences().getBoolean(PreferencesActivity.PROMPT_PREVIOUS_CYCLE, true)) {
			new AlertDialog.Builder(this.context)
					.setTitle(chore.getName())
					.setMessage(R.string.messagePreviousCycle)
					.setPositiveButton(R.string.common2Yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkOffChore(chore, completionDate, true, onListSavedListener);
						}
					})
					.setNegativeButton(R.string.common2No, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkOffChore(chore, completionDate, false, onListSavedListener);
						}
					})
					.show();
		} else {
			checkOffChore(chore, completionDate, overdue, onListSavedListener);
		}
	}

	private void checkOffChore(Chore chore, DateTime completionDate, boolean previousCycle, OnListSavedListener onListSavedListener) {
		// Its reminder notification goes with it.
		if (chore.getAlarmTime() != null) {
			this.applicationUtility.clearNotification(chore.getAlarmId());
		}
		chore.checkChore(true, completionDate);
		chore.calculateDueDate(previousCycle);
		saveCheckedChore(chore, onListSavedListener);
	}

	/**
	 * The report row goes and the state before the check comes back; a daily chore's due date
	 * follows its completion date.
	 */
	private void uncheckChore(Chore chore, OnListSavedListener onListSavedListener) {
		chore.checkChore(false, DateTime.now());
		if (chore.getRoutine().isDaily()) {
			chore.calculateDueDate();
		}
		saveCheckedChore(chore, onListSavedListener);
	}

	private void saveCheckedChore(Chore chore, OnListSavedListener onListSavedListener) {
		chore.getHelper().saveList(chore);
		((ChoreChecklistApplication) ChoreChecklistApplication.getInstance()).setAlarms(chore.getHelper().getFileName());
		if (onListSavedListener != null) {
			onListSavedListener.onListSaved();
		}
	}
}
