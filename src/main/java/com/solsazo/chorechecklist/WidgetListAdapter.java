/*
 * ArrayAdapter that draws chores for the widget activity. Rows named "[SEPARATOR]" use the
 * separator layout and show their note as a heading. Other rows use the given layout and show
 * alarm time and name, a joined note line, an optional list colour and optional finished date,
 * then pass to ChoreChecklistHelper.getChoreView for the rest. Each row's wrapper is tagged with
 * its kind so a recycled view is reused only for the same kind. Tapping a progress bar stores the
 * chore statically and opens the timer dialog on the host, so the context must be an Activity.
 */
package com.solsazo.chorechecklist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.OnListSavedListener;

import java.util.ArrayList;

public class WidgetListAdapter extends ArrayAdapter<Chore> {
	/**
	 * The same list given to the base class; getCount and getItem read it directly.
	 */
	private ArrayList<Chore> chores;
	private Context context;
	private ChoreChecklistHelper choreChecklistHelper;
	private OnListSavedListener onListSavedListener = null;
	int resource;
	private ApplicationUtility applicationUtility;

	public WidgetListAdapter(Context context, int resource,
			ArrayList<Chore> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.applicationUtility = new ApplicationUtility(context);

		this.chores = objects;
		this.choreChecklistHelper = new ChoreChecklistHelper(context, null);
	}

	public void setOnListSavedListener(OnListSavedListener onListSavedListener) {
		this.onListSavedListener = onListSavedListener;
	}

	@Override
	public int getCount() {
		return chores.size();
	}

	@Override
	public Chore getItem(int position) {
		return chores.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;
		final Chore chore = this.getItem(position);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Tag "[SEPARATOR]" marks a separator layout and "" a chore layout; a fresh row is built
		// when there is none or its kind differs from this chore's.
		if (v == null || 
				(v.getTag().toString().equalsIgnoreCase("[SEPARATOR]") && 
						!chore.getName().equalsIgnoreCase("[SEPARATOR]")) ||
				(v.getTag().toString().equalsIgnoreCase("") && 
						chore.getName().equalsIgnoreCase("[SEPARATOR]")) 
						)
		{
			// The layout is inflated into a new LinearLayout wrapper, so the kind tag lives on the
			// wrapper that is recycled.
			v = new LinearLayout(getContext());
			if (chore.getName().equalsIgnoreCase("[SEPARATOR]"))
			{
				v.setTag(chore.getName());
				inflater.inflate(R.layout.separator, (LinearLayout)v, true);
			}
			else
			{
				v.setTag("");
				inflater.inflate(resource, (LinearLayout)v, true);
			}
		}
		
		// The default is 18; due and finished dates use 5 less, so 18 gives 13.
		float fontSize = applicationUtility.getPreferences().getFloat(PreferencesActivity.LIST_TEXT_SIZE, 18);
		
		if (chore.getName().equalsIgnoreCase("[SEPARATOR]"))
		{
			TextView separatorTextView = (TextView)v.findViewById(R.id.separatorTextView);
			separatorTextView.setText(chore.getNote());
			separatorTextView.setTextSize(fontSize);
			separatorTextView.setBackgroundColor(
					applicationUtility.getColor(PreferencesActivity.SEPARATOR_COLOR, R.color.separator_background)
					);

			separatorTextView.setTextColor(
					applicationUtility.getColor(PreferencesActivity.SEPARATOR_TEXT_COLOR, R.color.normal_text)
					);

			return v;
		}
		
		TextView choreTextView = (TextView)v.findViewById(R.id.choreTextView);		
		final TextView noteTextView = (TextView)v.findViewById(R.id.noteTextView);
		TextView finishedDateTextView = (TextView)v.findViewById(R.id.finishedDateTextView);
		TextView dueDateTextView = (TextView)v.findViewById(R.id.dueDateTextView);
		ProgressBar choreProgressBar = (ProgressBar)v.findViewById(R.id.choreProgressBar);
		ImageView finishedImageView = (ImageView)v.findViewById(R.id.finishedImageView);
		ImageView colorImageView = (ImageView)v.findViewById(R.id.colorImageView);

		// WIDGET_CUSTOMIZATION, on by default, shows or hides the finished date and its icon
		// together.
		boolean showFinishedDate = applicationUtility.getPreferences().getBoolean(PreferencesActivity.WIDGET_CUSTOMIZATION, true);

		if (showFinishedDate)
		{
			finishedDateTextView.setVisibility(View.VISIBLE);
			finishedImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			finishedDateTextView.setVisibility(View.GONE);
			finishedImageView.setVisibility(View.GONE);
		}
		
		choreTextView.setTextSize(fontSize);
		dueDateTextView.setTextSize(fontSize - 5);
		finishedDateTextView.setTextSize(fontSize - 5);
		// The alarm time string is put straight before the name with no separator added here.
		choreTextView.setText(chore.getAlarmTimeString() + chore.getName());
		choreProgressBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        // The chore is stored statically before showDialog so the timer dialog knows which
		        // chore to use.
		        ChoreChecklistWidgetActivity.selectedChore = chore;
		        ((Activity)context).showDialog(ChoreChecklistWidgetActivity.PROGRESS_TIMER);
			}
		});
		
		// Parts join with " - "; example: list "Home", routine "Daily", no location and note
		// "Trash" give "Home - Daily - Trash". List name and routine are hidden by default,
		// location and notes shown.
		String note = "";
		boolean hideListName = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_LIST_NAME, true);
		if (!hideListName)
			note = chore.getHelper().getFileName();
		
		boolean hideRoutine = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_ROUTINE, true);
		if (!hideRoutine)
		{
			if (!note.equalsIgnoreCase(""))
				note += " - ";
			note += chore.getRoutine().getName();
		}
		
		boolean hideLocation = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_LOCATION, false);
		if (!hideLocation && (chore.getLocation() != null && !chore.getLocation().getName().equalsIgnoreCase("")))
		{
			if (!note.equalsIgnoreCase(""))
				note += " - ";
			note += chore.getLocation().getName();
		}
		
		boolean hideNotes = applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_NOTES, false);
		if (!hideNotes && (chore.getNote() != null && !chore.getNote().equalsIgnoreCase("")))
		{
			if (!note.equalsIgnoreCase(""))
				note += " - ";
			note += chore.getNote();
		}
		
		
		// An empty note hides the view so the row keeps no blank line.
		if (note.equalsIgnoreCase(""))
			noteTextView.setVisibility(View.GONE);
		else
			noteTextView.setVisibility(View.VISIBLE);
		noteTextView.setText(note);
				
		// Each list's colour is stored under its file name plus "_Color"; 0 means no colour and
		// hides the swatch.
		int color = applicationUtility.getPreferences().getInt(chore.getHelper().getFileName() + "_Color", 0);
		if (color != 0)
		{
			colorImageView.setVisibility(View.VISIBLE);
			colorImageView.setColorFilter(color);
		}
		else
		{
			colorImageView.setVisibility(View.GONE);
		}
		
		// Runs after the fields above are filled; the note colour below is taken from the chore
		// text's colour as it stands after this call.
		this.choreChecklistHelper.getChoreView(v, chore, 
												true,
												this.onListSavedListener);
		
		noteTextView.setTextColor(
				this.choreChecklistHelper.getTextColor(choreTextView.getCurrentTextColor(), PreferencesActivity.NOTE_TEXT_COLOR)
				);

		return v;

	}
}
