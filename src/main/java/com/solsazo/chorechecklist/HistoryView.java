/*
 * Draws a chore's completion strip in a single onDraw pass, one report-database query per day. The
 * adapter is opened in the constructor, reopened inside the loop when it is closed, and closed
 * after every draw, so each redraw opens it again. The paints take their color from the light
 * theme's secondary text color, or else from the stored text color preference.
 */
package com.solsazo.chorechecklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.util.Calendar;

/**
 * Draws one circle for each of the last 30 days ending today. The circle is filled when the report
 * database has a record for the chore on that day. Sundays and Saturdays also get an underline.
 */
public class HistoryView extends View {
    private Paint paintUnselected = new Paint();
    private Paint paintCircle = new Paint();
    private Chore chore;
    private ReportDBAdapter reportDBAdapter;
    private RectF circle = new RectF();
    private RectF underline = new RectF();
    /**
     * The drawing is sized from the day-circle font size: scale is a tenth of it, so a 20px font
     * gives a scale of 2 and cells 16px high.
     */
    private int dayCircleFontSize = getResources().getDimensionPixelSize(R.dimen.dayCircleFontSize);
    private float scale = dayCircleFontSize/10.0f;
    private ApplicationUtility applicationUtility;

    public HistoryView(android.content.Context context, Chore chore) {
        super(context);
        reportDBAdapter = new ReportDBAdapter(context);
        // The first draw finds the adapter open; onDraw closes it at the end, and later draws
        // reopen it inside the loop.
        reportDBAdapter.open();
        this.chore = chore;

        applicationUtility = new ApplicationUtility(context);

        ChoreChecklistApplication choreChecklistApplication = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();

        int textColor;
        if(applicationUtility.isLightTheme())
            textColor = choreChecklistApplication.getResources().getColor(android.R.color.secondary_text_light);
        else
            textColor = applicationUtility.getColor(PreferencesActivity.TEXT_COLOR, R.color.normal_text);

        paintUnselected.setColor(textColor);
        paintUnselected.setStyle(Paint.Style.STROKE);
        paintUnselected.setAntiAlias(true);

        paintCircle.setColor(textColor);
        paintCircle.setStrokeWidth(2);
        paintCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        paintCircle.setAntiAlias(true);
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        Rect r = new Rect();
        getLocalVisibleRect(r);

        // The date starts 30 days back and is moved forward one day before each query, so i=1 is
        // 29 days ago and i=30 is today.
        DateTime d = DateTime.today();
        d.addDays(-30);

        // The width is split into 32 cells, and only cells 1 to 30 are used, which leaves one
        // empty cell at each edge. For example, a 640px view gives 20px cells, and integer
        // division drops any remainder.
        int cellWidth = (r.right - r.left)/32;
        float cellHeight = 8* scale;

        for(int i = 1; i < 31; i++) {
            // The oval is inset by scale on both sides, so it is 6*scale wide and 8*scale tall.
            // The underline spans the middle half of that height, sits 2*scale below the oval and
            // is 1px thick.
            circle.set(cellWidth * i + scale, 2,
                    cellWidth * i + cellHeight - scale, 2+ cellHeight);
            underline.set(cellWidth * i + cellHeight/4, 2+ cellHeight + scale*2,
                    cellWidth * i + cellHeight*3/4, 3+ cellHeight + scale*2);
            d.addDays(1);

            if(!reportDBAdapter.isOpen())
                reportDBAdapter.open();
            // A row for the chore on that day draws a filled oval, and no row draws an outline. A
            // null cursor draws no oval at all.
            Cursor c = reportDBAdapter.setCursorToRecord(chore.getLocalId(), d);
            if(c != null) {
                if(c.moveToFirst()) {
                    canvas.drawOval(circle, paintCircle);
                }else{
                    canvas.drawOval(circle, paintUnselected);
                }
                c.close();
            }
            
            if(d.getDayOfWeek() == Calendar.SUNDAY || d.getDayOfWeek() == Calendar.SATURDAY)
            	canvas.drawRect(underline, paintUnselected);
        }
        reportDBAdapter.close();
    }
}
