/*
 * Shows a day-by-day completion report for one chore of a routine over a chosen date range, in two
 * pager tabs: a calendar-like grid of day cells and a weekly bar graph. onCreate reads the routine
 * and its chores and wires the chore spinner and the two date buttons; any change to them selects
 * tab 0. Selecting or reselecting a tab runs selectTab, which finds the containers of the shown
 * page and calls createDailyReport to rebuild both views from the database. Tapping a day cell
 * toggles its completion record. The database adapter is closed on pause and when state is saved,
 * and is reopened just before each query or write.
 */
package com.solsazo.chorechecklist;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportDailyActivity extends AppCompatActivity
{
	private ApplicationUtility applicationUtility;
	private TabLayout tabLayout;
	private Button fromDateButton;
	private Button toDateButton;
	/**
	 * Button that the date-picker callback writes into; it is set each time either date button is
	 * clicked.
	 */
	private Button currentButton;
	private Spinner choreSpinner;
	private ArrayAdapter<CharSequence> choreSpinnerAdapter;
	/**
	 * Report containers found through the pager fragments. Each stays null until its tab has been
	 * selected once, and createDailyReport fills only the ones that are set.
	 */
	private LinearLayout reportGraphLayout;
	private LinearLayout reportDetailHeaderLayout, reportDetailLayout;
	/**
	 * Routine whose chore list backs the spinner; spinner positions index routine.getChores()
	 * directly because both were filled in the same order.
	 */
	private Routine routine;
	/**
	 * Read from preferences with a default of true; it decides the header order, the day-of-week
	 * numbering and the pattern index used when the grid is built.
	 */
	private boolean weekStartsOnSunday;
	private ReportDBAdapter reportDBAdapter;
	private boolean redraw;
	private ViewPager viewPager;
	private ReportDailyPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The utility is built before super.onCreate so the theme can be applied before
		// setContentView, which a theme must precede to take effect.
		applicationUtility = new ApplicationUtility(this);
		super.onCreate(savedInstanceState);
		applicationUtility.setActivityTheme(this);
	    this.setContentView(R.layout.reports_daily);
	    
	    if(ApplicationUtility.isAndroidIceCreamAndAbove())
	    	this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    reportDBAdapter = new ReportDBAdapter(this);    
	    reportDBAdapter.open();
	    
	    SharedPreferences preferences =  applicationUtility.getPreferences();
	    weekStartsOnSunday = preferences.getBoolean(PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true);
	    
	    Bundle bundle;
	    // Restored state takes precedence over the launching intent's extras; both use the same
	    // keys, matching what onSaveInstanceState writes.
	    if(savedInstanceState == null)
	    {
	    	Intent intent = getIntent();
			// Without an intent the method returns before any view or listener is wired.
			if(intent == null)
				return;
			bundle = intent.getExtras();
	    }
	    else
	    	bundle = savedInstanceState;
		
		routine = bundle.getParcelable("routine");
		ArrayList<Chore> chores = bundle.getParcelableArrayList("chores");
		// The chores travel as their own list and are attached back to the routine here.
		routine.setChores(chores);
		
		setTitle(applicationUtility.getText(R.string.labelReport) + " - "  +  routine.getName());
		
		fromDateButton = (Button)findViewById(R.id.fromDateButton);
		toDateButton = (Button)findViewById(R.id.toDateButton);
		
		choreSpinner = (Spinner)findViewById(R.id.choreSpinner);
		choreSpinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		choreSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The spinner is filled only when there are chores; its entries follow the list's order.
		if(chores != null && chores.size() > 0)
		{
			for(Chore chore : chores)
				choreSpinnerAdapter.add(chore.getName());
			
			choreSpinner.setAdapter(choreSpinnerAdapter);
			choreSpinner.setSelection(0);
		}
		
		choreSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
					{
						// Selecting the detail tab rebuilds the report through the tab listener,
						// reselection included, so a new chore is shown at once.
						tabLayout.getTabAt(0).select();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{}
				});
			
		DateTime toDate = DateTime.today();
		toDateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, toDate));

		DateTime fromDate = toDate;
		fromDate.addMonths(-1);
		fromDateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, toDate));
		
		// Both date buttons share this listener; it remembers the pressed button so the date
		// callback below writes into the right one.
		View.OnClickListener dateButtonClickListener =
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					currentButton = (Button)view;
					// The picker opens on the date the button currently shows, parsed back from
					// its short-date text.
					applicationUtility.showDatePicker(DateTime.parse(DateTime.DateTimeFormatType.ShortDate, currentButton.getText().toString()));
				}
			};
		fromDateButton.setOnClickListener(dateButtonClickListener);
		toDateButton.setOnClickListener(dateButtonClickListener);
		
		applicationUtility.onDateSetListener(
			new OnDateSetListener()
			{
				@Override
				public void onDateSet(DateTime selectedDate) 
				{
					// A date after today is refused with an alert and the button keeps its old
					// text; otherwise the new date is shown and the detail tab is selected, which
					// rebuilds the report.
					if(selectedDate.after(DateTime.today(), true))
				        applicationUtility.showAlertDialog("You cannot enter future date");
					else
					{
						currentButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, selectedDate));
						tabLayout.getTabAt(0).select();
					}
				}
			});
		
		this.tabLayout = (TabLayout) findViewById(R.id.reportTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Detail Report"));
        tabLayout.addTab(tabLayout.newTab().setText("Graph Report"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Only the light theme sets tab text and background colors here; otherwise the layout's
        // defaults stay.
        if(applicationUtility.isLightTheme())
        {
        	tabLayout.setTabTextColors(getResources().getColor(R.color.inactive_text), getResources().getColor(R.color.normal_text));
        	tabLayout.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        }
 
        this.viewPager = (ViewPager) findViewById(R.id.reportPager);
        // The adapter is given the tab count, so the pager has exactly one page per tab.
        adapter = new ReportDailyPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping pages is forwarded to the tab layout, which selects the matching tab and so also
        // reaches selectTab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
         
        tabLayout.setOnTabSelectedListener(
	        new TabLayout.OnTabSelectedListener()
	        {
	            @Override
	            public void onTabSelected(TabLayout.Tab tab)
	            {
	            	selectTab(tab);
	            }
	 
	            @Override
	            public void onTabUnselected(TabLayout.Tab tab)
	            {
	            }
	 
	            @Override
	            public void onTabReselected(TabLayout.Tab tab)
	            {
	            	// Reselection rebuilds as well, so selecting tab 0 while it is already shown
	            	// still refreshes the report.
	            	selectTab(tab);
	            }
	        });
	    
		applicationUtility.setBackground(this);
	}
	
	/**
	 * Moves the pager to the tab's page, picks up that page's containers and rebuilds the report.
	 * instantiateItem returns the fragment the adapter holds for the position, and the containers
	 * are found through the fragment's activity, so the lookup searches the whole activity
	 * hierarchy. Only the detail tab redraws the weekday header; containers from an earlier
	 * selection stay in their fields and are refilled too.
	 */
	private void selectTab(TabLayout.Tab tab)
	{
		viewPager.setCurrentItem(tab.getPosition());
		
		ReportDailyDetailView reportDailyDetailView;
		ReportDailyGraphView reportDailyGraphView;
		
		switch(tab.getPosition())
        {
	        case 0:
	        	reportDailyDetailView = ((ReportDailyDetailView)adapter.instantiateItem(viewPager, viewPager.getCurrentItem()));
				reportDetailHeaderLayout = (LinearLayout)reportDailyDetailView.getActivity().findViewById(R.id.reportDetailHeaderLayout);
				reportDetailLayout = (LinearLayout)reportDailyDetailView.getActivity().findViewById(R.id.reportDetailLayout);
				createDailyReportHeader();
	            break;
	        case 1:
	        	reportDailyGraphView = ((ReportDailyGraphView)adapter.instantiateItem(viewPager, viewPager.getCurrentItem()));
				reportGraphLayout = (LinearLayout)reportDailyGraphView.getActivity().findViewById(R.id.reportGraphLayout);
	            break;
        }
		
		createDailyReport();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Closed on pause; createDailyReport and the day-cell click handler reopen it when needed.
		if(reportDBAdapter.isOpen())
    		reportDBAdapter.close();
	}
	
	@Override
	protected void onStart()
	{
		ChoreChecklistApplication.startActivity();
	    super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		ChoreChecklistApplication.stopActivity();
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Both keys are read back by onCreate when the activity is recreated.
		outState.putParcelable("routine", routine);
		outState.putParcelableArrayList("chores", routine.getChores());
		super.onSaveInstanceState(outState);
		
		// Close the database connection when saving state; it is reopened when needed.
		if(reportDBAdapter.isOpen())
    		reportDBAdapter.close();
	}
	
	private void customizeTab(TabWidget tabWidget, int position) 
	{
	    View v = tabWidget.getChildAt(position);
	    View tv;
	    if (v instanceof LinearLayout) {
	      tv = ((LinearLayout) tabWidget.getChildAt(position)).getChildAt(1);
	      if (tv instanceof TextView)
	    	  ((TextView) tv).setTextSize(12);
	    } else if (v instanceof RelativeLayout) {
	      tv = ((RelativeLayout) tabWidget.getChildAt(position)).getChildAt(1);
	      if (tv instanceof TextView)
	    	  ((TextView) tv).setTextSize(12);
	    }
    }
	
	/**
	 * Builds one row of seven weekday labels. The label string holds eight three-letter names that
	 * start and end with Sunday, so a Sunday-start week reads names 0 to 6 and a Monday-start week
	 * reads names 1 to 7; on a Monday start, i = 6 gives position 21, the trailing Sun.
	 */
	private void createDailyReportHeader()
	{
		reportDetailHeaderLayout.removeAllViews();
		TableLayout tableLayout = new TableLayout(this);
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		
		TableRow headerTableRow = new TableRow(this);
		String dayTexts = "SunMonTueWedThuFriSatSun";
		int position;
        
		for(int i = 0; i < 7; i++)
		{   	
	    	
	    	if(weekStartsOnSunday)
	    		position = i * 3; // Each day is 3 letters long
	    	else
	    		position = (i + 1) * 3; // Each day is 3 letters long;
	    	
	    	TextView dayTextView = new TextView(this);
	    	dayTextView.setText(dayTexts.substring(position, position + 3));
	    	dayTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
	    	headerTableRow.addView(dayTextView);
		}
		tableLayout.addView(headerTableRow, layoutParams);
		reportDetailHeaderLayout.addView(tableLayout);
	}
	
	/**
	 * Rebuilds the detail grid and the graph for the selected chore between the two button dates.
	 * Each table row is one calendar week; cells outside the range are hidden, days the chore
	 * pattern leaves out are marked not included, and days with a stored record are checked. For
	 * each week it records the first cell's month-day label and the completion percentage, and
	 * these two arrays feed the graph.
	 */
	private void createDailyReport()
	{
		final Chore chore = routine.getChores().get(choreSpinner.getSelectedItemPosition());
		DateTime fromDate  = DateTime.parse(DateTime.DateTimeFormatType.ShortDate, fromDateButton.getText().toString());
		DateTime toDate  = DateTime.parse(DateTime.DateTimeFormatType.ShortDate, toDateButton.getText().toString());
		
		// Both containers are cleared first because the report is rebuilt in full on every tab
		// selection.
		if(reportDetailLayout != null)
			reportDetailLayout.removeAllViews();
		if(reportGraphLayout != null)
			reportGraphLayout.removeAllViews();
		
		// Counting both ends: equal from and to dates give 1 day, and a to date before the from
		// date gives 0 or less.
		int days = toDate.daysAfter(fromDate) + 1;
		
		if(days <= 0) // days == 0 is same day and is true. If toDate < fromDate we should not proceed
			return;
		
		// Days of the week in the week's own order: with weeks starting on Monday, Sunday is the
		// last day, 8.
		int fromDayOfWeek = (!weekStartsOnSunday && fromDate.getDayOfWeek() == Calendar.SUNDAY) ? 8 : fromDate.getDayOfWeek();
		int toDayOfWeek = (!weekStartsOnSunday && toDate.getDayOfWeek() == Calendar.SUNDAY) ? 8 : toDate.getDayOfWeek();
		
		// Row count is full weeks plus partial rows. Sunday start, Friday to the next Tuesday:
		// days=5, weeks=0+2=2. Wednesday to the Wednesday two weeks on: days=15, weeks=2+1=3.
		// Wednesday to the next Tuesday: days=7, weeks=1+1=2.
		int weeks = days / 7;
		
		// When the range starts on the week's first day, rows start aligned and only leftover days
		// add a row: Sunday start, a Sunday over 14 days gives 2 rows. Otherwise the first row is
		// partial, and a further row is needed when the leftover days wrap past the end of the
		// week.
		if((weekStartsOnSunday && fromDayOfWeek == Calendar.SUNDAY) || (!weekStartsOnSunday && fromDayOfWeek == Calendar.MONDAY)) // From date selected falls on the Sunday or Monday depending on SundayStartsOnWeek
			weeks += (days % 7 == 0 )? 0 : 1;
		else
			weeks += (fromDayOfWeek > toDayOfWeek && days % 7 != 0) ? 2 : 1;
		
		// The pattern is doubled so that the Monday-start index d + 1, up to 7, stays within the
		// string and, for a seven-character pattern, reads its first character again.
		String pattern = chore.getDayPattern() + chore.getDayPattern();
			
		TableLayout reportTableLayout = new TableLayout(this);
		String[] weekStartDateArray = new String[weeks];
		int[] weekChoreCompletionPercentage = new int[weeks]; 
		
		for(int w = 0; w < weeks; w++)
		{
			TableRow weekTableRow = new TableRow(this);
			
			int completedDays = 0;
			// Starts at seven and loses one for each hidden or excluded cell, leaving the number
			// of days in this week's part of the range on which the chore is due.
			int chorePatternTotalCount = 7;
			
			//Add days
			for(int d = 0; d < 7; d++)
			{
				int position;						
				
		    	if(weekStartsOnSunday)
		    		position = d;
		    	else
		    		position = d + 1;
		    	
		    	DateTime cellDate = new DateTime(fromDate.getDate());
		    	// Offset from the from date to this cell. Sunday start, from a Wednesday (day 4):
		    	// w = 0, d = 0 gives -3, the Sunday before, and d = 3 gives 0, the from date
		    	// itself. Monday start, from a Sunday (day 8): d = 0 gives -6 and d = 6 gives 0.
		    	cellDate.addDays((w * 7) - fromDayOfWeek + position + 1);
		    	
		    	// The first cell's date labels the week on the graph, even when that cell is
		    	// hidden because it falls before the range.
		    	if(d == 0)
		    		weekStartDateArray[w] = DateTime.format(DateTime.DateTimeFormatType.MonthDayDate, cellDate);
		    		
		    	// A new month starts inside this week: close the current table and add a month header
		    	if(cellDate.after(fromDate, true) && cellDate.getDayOfMonth() == 1)
		    	{
		    		if(d > 0)
		    		{
		    			for(int n = d; n < 7; n++)
		    				insertBlankDayTextView(weekTableRow);
		    			reportTableLayout.addView(weekTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		    		}
		    		
			    	if(reportDetailLayout != null)
			    		reportDetailLayout.addView(reportTableLayout);
			    	
			    	TextView monthTextView = new TextView(this);
			    	monthTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
			    	monthTextView.setBackgroundColor(Color.GRAY);
			    	monthTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			    	monthTextView.setText(DateTime.format(DateTime.DateTimeFormatType.MonthDate, cellDate));
			    	
			    	if(reportDetailLayout != null)
			    		reportDetailLayout.addView(monthTextView);
			    	
			    	reportTableLayout = new TableLayout(this);
			    	weekTableRow = new TableRow(this);
		    		if(d > 0)
		    		{
		    			for(int n = 0; n < d; n++)
		    				insertBlankDayTextView(weekTableRow);
		    		}
		    	}
		    	ReportDayTextView dayTextView = new ReportDayTextView(this);
		    	dayTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
		    	dayTextView.setTextSize(14);
		    	dayTextView.setHeight(60);
		    	dayTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		    	dayTextView.setDueDate(cellDate);
		    	dayTextView.setText(Integer.toString(cellDate.getDayOfMonth()));
		    	
		    	
		    	// Cells before the from date in the first row and after the to date in the last
		    	// row are hidden; invisible views still take their space, so columns stay aligned.
		    	if(w == 0 && position < (fromDayOfWeek - 1))
		    	{
		    		dayTextView.setVisibility(View.INVISIBLE);
		    		chorePatternTotalCount--;
		    		
		    	}
		    	else if (w == (weeks - 1) && position > (toDayOfWeek - 1))
		    	{
		    		dayTextView.setVisibility(View.INVISIBLE);
		    		chorePatternTotalCount--;
		    	}
		    	else
		    	{
		    		position = (weekStartsOnSunday) ? d : d + 1;
			    	// A "0" at the day's pattern position marks the cell not included and removes
			    	// it from the week's total; an empty pattern leaves every day included.
			    	if(!pattern.equalsIgnoreCase("") && pattern.substring(position,position + 1).equalsIgnoreCase("0"))
			    	{
		    			dayTextView.setIncluded(false);
			    		chorePatternTotalCount--;
		    		}
		    		
			    	// Reopened here because onPause or onSaveInstanceState may have closed it.
			    	if(!reportDBAdapter.isOpen())
			    		reportDBAdapter.open();
			    		
			    	// Any record for this chore and date checks the day; it counts as completed only
			    	// when the pattern includes the day, as the total counts only those.
			    	Cursor cursor = reportDBAdapter.setCursorToRecord(chore.getLocalId(), cellDate);
					
					if(cursor != null)
					{
						if (cursor.moveToFirst())
						{
							dayTextView.setChecked(true);
							if(dayTextView.isIncluded())
								completedDays++;
				        }
						cursor.close();
					}
		    		
		    		// Only cells inside the range get a click handler. A tap flips the check and
		    		// writes at once: unchecking deletes the record for that date, and checking
		    		// inserts one with the date as both due and completion date, updating instead
		    		// when insert returns -1. The week's percentage and the graph change only on
		    		// the next rebuild.
		    		dayTextView.setOnClickListener(
		    			new View.OnClickListener()
		    			{
		    				@Override
		    				public void onClick(View view)
		    				{
		    					redraw = true;
		    					ReportDayTextView dayTextView = (ReportDayTextView)view;
		    					dayTextView.setChecked(!dayTextView.isChecked());
		    					
		    					if(!reportDBAdapter.isOpen())
		    						reportDBAdapter.open();
		    					
		    					if(!dayTextView.isChecked())
		    						reportDBAdapter.deleteByDueDate(chore.getLocalId(), dayTextView.getDueDate());
		    					else
		    					{
			    					long id = reportDBAdapter.insert(chore.getLocalId(), dayTextView.getDueDate(), dayTextView.getDueDate());
		    						if(id == -1)
		    							reportDBAdapter.update(chore.getLocalId(), dayTextView.getDueDate(), dayTextView.getDueDate());
		    					}
		    				}
		    			});
					}
		    	weekTableRow.addView(dayTextView);
			}
			// Integer percentage rounded down: 3 checked of 5 due days gives 60. With no due days
			// completedDays is also 0, since it counts only included visible cells, so the result
			// is 0.
			weekChoreCompletionPercentage[w] = (chorePatternTotalCount != 0) ? (completedDays * 100) / chorePatternTotalCount : (completedDays * 100) /1;
			reportTableLayout.addView(weekTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
		// The last table is added after the loop; earlier tables were added at each month split.
		if(reportDetailLayout != null)
			reportDetailLayout.addView(reportTableLayout);
		
		if(reportGraphLayout != null)
		{
			// The graph gets one label and one percentage per week row, in row order.
			ReportGraphView reportGraphView = new ReportGraphView(this, weekStartDateArray, weekChoreCompletionPercentage, applicationUtility.isLightTheme());
			reportGraphView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			reportGraphLayout.addView(reportGraphView);
		}
	}
	
	/**
	 * Adds an invisible placeholder cell with the same layout weight as a day cell, so padding
	 * keeps later cells in their weekday columns.
	 */
	private void insertBlankDayTextView(TableRow tableRow)
	{
		ReportDayTextView dayTextView = new ReportDayTextView(this);
    	dayTextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
    	dayTextView.setVisibility(View.INVISIBLE);
    	tableRow.addView(dayTextView);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action-bar home button, enabled in onCreate, acts as back.
		if(item.getItemId() == android.R.id.home)
	    {
	      // app icon in action bar clicked; go home
	      onBackPressed();
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
}
