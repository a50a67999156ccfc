/*
 * Shows, for one routine, how many of each chore's expected due occurrences in a chosen date range
 * were completed, as an expandable list of completion records per chore. The routine and its
 * chores arrive through intent extras or saved state, and two buttons hold the range as short-date
 * text, which is the only place createReport reads the range from. Picking a date through either
 * button rebuilds the report, and future dates are refused. For each chore, createReport counts
 * due occurrences with the counter for the routine's frequency, leaving out an overlapping
 * vacation period. It then reads completion rows from ReportDBAdapter and refills the shared
 * reports list that the adapter displays.
 */
package com.solsazo.chorechecklist;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;

import java.util.ArrayList;
import java.util.Collections;

public class ReportActivity extends AppCompatActivity {

    private Button fromDateButton;
    private Button toDateButton;
    /**
     * Set by the click listener to whichever date button was tapped, so the single date-set
     * callback knows which button to update.
     */
    private Button currentButton;
    private ApplicationUtility applicationUtility;
    private ReportListAdapter reportListAdapter;
    /**
     * The same list instance is handed to reportListAdapter; createReport clears and refills it in
     * place and then notifies the adapter, so it must not be reassigned after onCreate.
     */
    private ArrayList<Report> reports;
    private Routine routine;
    private ReportDBAdapter reportDBAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so the theme can be applied before setContentView, since a
        // theme set after the layout is inflated does not affect it.
        applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);

        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.reports);

        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Opened here for the first report; onPause and onSaveInstanceState close it again.
        reportDBAdapter = new ReportDBAdapter(this);
        reportDBAdapter.open();

        // A fresh start reads the routine from the intent extras, and a recreated activity reads
        // the same two keys written by onSaveInstanceState.
        if (savedInstanceState == null) {
            if (getIntent() == null)
                return;

            savedInstanceState = getIntent().getExtras();
        }

        routine = savedInstanceState.getParcelable("routine");

        // Chores travel as a separate parcelable list and are reattached to the routine, mirroring
        // how onSaveInstanceState stores them.
        ArrayList<Chore> chores = savedInstanceState.getParcelableArrayList("chores");
        routine.setChores(chores);

        setTitle(applicationUtility.getText(R.string.labelReport) + " - " + routine.getName());

        fromDateButton = (Button)findViewById(R.id.fromDateButton);
        toDateButton = (Button)findViewById(R.id.toDateButton);

        // The default range ends today and starts three years back for yearly routines, three
        // months back for monthly ones, and one month back otherwise, e.g. today minus one month
        // for a daily or weekly routine.
        DateTime fromDate = DateTime.today();
        switch (routine.getFrequencyType()) {
            case Yearly:
                fromDate.addYears(-3);
                break;
            case Monthly:
                fromDate.addMonths(-3);
                break;
            default:
                fromDate.addMonths(-1);
                break;
        }
        fromDateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, fromDate));
        toDateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, DateTime.today()));

        // One listener serves both buttons: it remembers the tapped button and opens the picker at
        // the date currently shown on it.
        View.OnClickListener clickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                currentButton = (Button)v;
                applicationUtility.showDatePicker(DateTime.parse(DateTime.DateTimeFormatType.ShortDate, currentButton.getText().toString()));
            }
        };

        fromDateButton.setOnClickListener(clickListener);
        toDateButton.setOnClickListener(clickListener);

        applicationUtility.onDateSetListener(new OnDateSetListener() {
            @Override
            public void onDateSet(DateTime dateTime) {
                // A future date brings up an alert and leaves the button and report unchanged. A
                // from date later than the to date is accepted; the counters then return zero and
                // no completion falls in the range.
                if (dateTime.after(DateTime.today(),true)) {
                    applicationUtility.showAlertDialog("You cannot enter future date");
                } else {
                    currentButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, dateTime));
                    createReport();
                }
            }
        });

        // The adapter is bound to this empty list before the first createReport fills it.
        reports = new ArrayList<Report>();

        ExpandableListView reportList = (ExpandableListView) findViewById(R.id.reportList);
        reportListAdapter = new ReportListAdapter(this, reports);
        reportList.setAdapter(reportListAdapter);

        createReport();
        applicationUtility.setBackground(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Guarded because onSaveInstanceState may already have closed the database.
        if (reportDBAdapter.isOpen())
            reportDBAdapter.close();
    }

    @Override
    protected void onStart() {
        ChoreChecklistApplication.startActivity();
        super.onStart();
    }

    @Override
    protected void onStop() {
        ChoreChecklistApplication.stopActivity();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("routine", routine);
        outState.putParcelableArrayList("chores", routine.getChores());

        super.onSaveInstanceState(outState);

        // The database is closed here as well as in onPause; createReport reopens it when a new
        // date is picked.
        if (reportDBAdapter.isOpen())
            reportDBAdapter.close();
    }

    // Counts the due occurrences within [fromDate, toDate]; choreDueDate is moved in place.
    private int getDayCountForDailyChores(DateTime fromDate, DateTime toDate, DateTime choreDueDate, int numberOfDays) {
        int dayCount = 0;

        if (fromDate.after(toDate, true)) {
            return dayCount;
        }

        // Align choreDueDate near toDate. A later due date walks back until it is not after
        // toDate. An earlier one walks forward until it is after toDate minus one period, so an
        // occurrence on toDate itself is reached.
        if (choreDueDate.after(toDate, true)) {
            while (choreDueDate.after(toDate, true))
                choreDueDate.addDays(numberOfDays * -1);
        } else {
            // A copy is shifted back one period so that toDate itself, which the caller reuses, is
            // not moved.
            DateTime dueDate = new DateTime(toDate.getDate());
            dueDate.addDays(numberOfDays * -1);
            if (!choreDueDate.after(dueDate, true)) {
                while (!choreDueDate.after(dueDate, true))
                    choreDueDate.addDays(numberOfDays);
            }
        }

        // Each due date that is after fromDate, as after compares, counts once while stepping back
        // one period. The loop stops at the first date that is not after fromDate.
        while (choreDueDate.after(fromDate, true)) {
            dayCount++;
            choreDueDate.addDays(numberOfDays * -1);
        }

        return dayCount;
    }

    /**
     * Same align-then-count scheme as the daily counter, stepping numberOfWeeks * 7 days; e.g. a
     * frequency number of 2 moves the due date 14 days per step. choreDueDate is moved in place
     * here too.
     */
    private int getDayCountForWeeklyChores(DateTime fromDate, DateTime toDate, DateTime choreDueDate, int numberOfWeeks) {
        int dayCount = 0;

        if (fromDate.after(toDate, true)) {
            return dayCount;
        }

        if (choreDueDate.after(toDate, true)) {
            while (choreDueDate.after(toDate, true))
                choreDueDate.addDays(numberOfWeeks * - 7);
        } else {
            DateTime dueDate = new DateTime(toDate.getDate());
            dueDate.addDays(numberOfWeeks * -7);
            if (!choreDueDate.after(dueDate, true)) {
                while (!choreDueDate.after(dueDate, true))
                    choreDueDate.addDays(numberOfWeeks * 7);
            }
        }

        while (choreDueDate.after(fromDate, true)) {
            dayCount++;
            choreDueDate.addDays(numberOfWeeks * - 7);
        }

        return dayCount;
    }

    /**
     * Same align-then-count scheme, stepping numberOfMonths months through addMonths and moving
     * choreDueDate in place.
     */
    private int getDayCountForMonthlyChores(DateTime fromDate, DateTime toDate, DateTime choreDueDate, int numberOfMonths) {
        int dayCount = 0;

        if (fromDate.after(toDate, true)) {
            return dayCount;
        }

        if (choreDueDate.after(toDate, true)) {
            while (choreDueDate.after(toDate, true))
                choreDueDate.addMonths(numberOfMonths * - 1);
        } else {
            DateTime dueDate = new DateTime(toDate.getDate());
            dueDate.addMonths(numberOfMonths * -1);
            if (!choreDueDate.after(dueDate, true)) {
                while (!choreDueDate.after(dueDate, true))
                    choreDueDate.addMonths(numberOfMonths);
            }
        }

        while (choreDueDate.after(fromDate, true)) {
            dayCount++;
            choreDueDate.addMonths(numberOfMonths * - 1);
        }

        return dayCount;
    }

    /**
     * Same align-then-count scheme, stepping numberOfYears years through addYears and moving
     * choreDueDate in place.
     */
    private int getDayCountForYearlyChores(DateTime fromDate, DateTime toDate, DateTime choreDueDate, int numberOfYears) {
        int dayCount = 0;

        if (fromDate.after(toDate, true)) {
            return dayCount;
        }

        if (choreDueDate.after(toDate, true)) {
            while (choreDueDate.after(toDate, true))
                choreDueDate.addYears(numberOfYears * - 1);
        } else {
            DateTime dueDate = new DateTime(toDate.getDate());
            dueDate.addYears(numberOfYears * -1);
            if (!choreDueDate.after(dueDate, true)) {
                while (!choreDueDate.after(dueDate, true))
                    choreDueDate.addYears(numberOfYears);
            }
        }

        while (choreDueDate.after(fromDate, true)) {
            dayCount++;
            choreDueDate.addYears(numberOfYears * - 1);
        }

        return dayCount;
    }

    /**
     * Rebuilds reports from the two button dates. For each chore it works out the expected due
     * count, gathers the completion records that fall in the range, and labels the chore as
     * completed/expected with a whole percentage.
     */
    private void createReport() {
        reports.clear();
        // onPause and onSaveInstanceState close the database, so it is reopened here.
        if (!reportDBAdapter.isOpen())
            reportDBAdapter.open();
        if (routine.getChores() != null) {
            int dayCount;
            DateTime fromDate  = DateTime.parse(DateTime.DateTimeFormatType.ShortDate, fromDateButton.getText().toString());
            DateTime toDate  = DateTime.parse(DateTime.DateTimeFormatType.ShortDate, toDateButton.getText().toString());

            // The vacation only matters when it overlaps the range: it must not end before
            // fromDate or start after toDate.
            boolean hasVacationDate = false;
            if (routine.hasVacationDate() &&
                    !fromDate.after(routine.getVacationEndDate(), true) && !toDate.before(routine.getVacationStartDate(), true)) {
                hasVacationDate = true;
            }

            for (Chore chore : routine.getChores()) {
                dayCount = 0;
                DateTime choreDueDate = chore.getDueDate();

                switch (routine.getFrequencyType()) {
                    case Daily:
                        // With an overlapping vacation the count is split into [fromDate, vacation
                        // start] and [vacation end, toDate]. A span whose start is after its end
                        // adds zero; e.g. a vacation that began before fromDate gives nothing for
                        // the first span. The second call starts from wherever the first call left
                        // choreDueDate and realigns it to its own end date.
                        if (hasVacationDate) {
                            dayCount = getDayCountForDailyChores(fromDate, routine.getVacationStartDate(), choreDueDate, routine.getFrequencyNumber());
                            dayCount += getDayCountForDailyChores(routine.getVacationEndDate(), toDate, choreDueDate, routine.getFrequencyNumber());
                        } else {
                            dayCount = getDayCountForDailyChores(fromDate, toDate, choreDueDate, routine.getFrequencyNumber());
                        }
                        break;
                    case Weekly:
                        if (hasVacationDate) {
                            dayCount = getDayCountForWeeklyChores(fromDate, routine.getVacationStartDate(), choreDueDate, routine.getFrequencyNumber());
                            dayCount += getDayCountForWeeklyChores(routine.getVacationEndDate(), toDate, choreDueDate, routine.getFrequencyNumber());
                        } else {
                            dayCount = getDayCountForWeeklyChores(fromDate, toDate, choreDueDate, routine.getFrequencyNumber());
                        }
                        break;
                    case Monthly:
                        if (hasVacationDate) {
                            dayCount = getDayCountForMonthlyChores(fromDate, routine.getVacationStartDate(), choreDueDate, routine.getFrequencyNumber());
                            dayCount += getDayCountForMonthlyChores(routine.getVacationEndDate(), toDate, choreDueDate, routine.getFrequencyNumber());
                        } else {
                            dayCount = getDayCountForMonthlyChores(fromDate, toDate, choreDueDate, routine.getFrequencyNumber());
                        }
                        break;
                    case Yearly:
                        if (hasVacationDate) {
                            dayCount = getDayCountForYearlyChores(fromDate, routine.getVacationStartDate(), choreDueDate, routine.getFrequencyNumber());
                            dayCount += getDayCountForYearlyChores(routine.getVacationEndDate(), toDate, choreDueDate, routine.getFrequencyNumber());
                        } else {
                            dayCount = getDayCountForYearlyChores(fromDate, toDate, choreDueDate, routine.getFrequencyNumber());
                        }
                        break;
                }

                Report report = new Report(chore.getName());
                report.setReportItems(new ArrayList<ReportItem>());
                // Distinct query grouped by due date, so each due date of this chore gives one
                // row. Columns follow the projection order: index 1 is the due date and index 2
                // the completion date.
                Cursor c = reportDBAdapter.setCursorToRecord(chore.getLocalId());
                int completedCount = 0;
                if (c != null) {
                    while (c.moveToNext()) {
                        DateTime completedDate = DateTime.parse(DateTime.DateTimeFormatType.LongDate, c.getString(2));
                        // Only completions on or between the two dates, as before and after
                        // compare, are counted and listed.
                        if (!completedDate.before(fromDate,true) && !completedDate.after(toDate,true)) {
                            completedCount++;
                            ReportItem item = new ReportItem(chore.getLocalId(),
                                    DateTime.parse(DateTime.DateTimeFormatType.LongDate, c.getString(1)),
                                    completedDate);
                            report.getReportItems().add(item);
                        }
                    }
                    c.close();
                }
                // Example: 3 completions out of 4 expected gives "Name (3/4 75%)". The percentage
                // uses integer division, so 2 of 3 shows 66%. A zero expected count leaves out the
                // percentage so there is no division by zero.
                report.setChoreName(chore.getName() +
                        " (" + completedCount + "/" + dayCount + " " +
                        (dayCount != 0 ? Integer.toString(completedCount * 100 / dayCount) + "%" : "") +
                        ")");

                // Chores with no completion in the range are left out of the list, and the listed
                // records are ordered by ReportItemComparatorByDueDate.
                if (report.getReportItems().size() > 0) {
                    Collections.sort(report.getReportItems(), new ReportItemComparatorByDueDate());
                    reports.add(report);
                }
            }
        }

        // Runs even when the routine has no chores, so a cleared list is shown empty.
        reportListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button acts as back, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}
