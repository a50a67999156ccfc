/*
 * Draws a bar graph of weekly completion percentages, one green bar per entry, with axes 20 pixels
 * in from the left and bottom. The weeks and percentage arrays are parallel; each bar has its
 * percentage written above it and, below the axis, its week label, or its week number once there
 * are more than six weeks. Axis and text colors follow the light or dark theme.
 */
package com.solsazo.chorechecklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ReportGraphView extends View
{
	private String[] weeks;
	private int[] percentage;
	private boolean lightTheme;
	
	public ReportGraphView(Context context, String[] weeks, int[] percentage, boolean lightTheme)
	{
		super(context);
		this.weeks = weeks;
		this.percentage = percentage;
		this.lightTheme = lightTheme;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
        Rect shapeRect = new Rect();
        Paint axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor((lightTheme) ? Color.BLACK : Color.WHITE);

        Paint textPaint = new Paint();
        textPaint.setColor((lightTheme) ? Color.BLACK : Color.WHITE);
        textPaint.setTextSize(16);
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setAntiAlias(true);
        
        Paint rectPaint = new Paint();
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStrokeWidth(1);
        rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        this.getLocalVisibleRect(shapeRect);
        
        //X and Y Axis
        canvas.drawLine(shapeRect.left, shapeRect.bottom - 20, shapeRect.right, shapeRect.bottom - 20, axisPaint);
        canvas.drawLine(shapeRect.left + 20, shapeRect.top, shapeRect.left + 20, shapeRect.bottom, axisPaint);
        
        // With more than six weeks, label the bars by week number instead of week start date
        if(weeks.length > 6)
        	canvas.drawText("week", shapeRect.right - 40, shapeRect.bottom - 5, textPaint);
        canvas.drawText("%", shapeRect.left + 2, shapeRect.top + 15, textPaint);
        
        // Each week gets an equal slot of the width right of the axis, so at least one week must
        // be passed; with right at 320 and 4 weeks each slot is 75.
        int width = (shapeRect.right - 20) / (weeks.length); //Divide total week between x and right in equal widths
        
        int x, y;
        for(int week = 0; week < weeks.length; week++)
        {
        	x = (width * week) + (width / 2);
        	// Bar height scales the percentage onto the view height less 80 pixels, leaving room
        	// for the label above: a height of 400 at 50% gives a bar 160 tall whose base sits 20
        	// above the bottom.
        	y = (shapeRect.bottom - 20) - (((shapeRect.bottom - shapeRect.top) - 80) * percentage[week] / 100);
        	// A bar starts half a slot in and is a third of a slot wide; week 0 in a 75-wide slot
        	// spans 37 to 62.
        	canvas.drawRect(x, y, x + (width / 3), shapeRect.bottom - 20, rectPaint);
        	canvas.drawText(percentage[week] + "%", x, y - 10, textPaint);
        	// With more than six weeks, label the bars by week number instead of week start date
        	if(weeks.length > 6)
        		canvas.drawText(Integer.toString(week + 1), x, shapeRect.bottom - 5, textPaint);
        	else
        		canvas.drawText(weeks[week], x, shapeRect.bottom - 5, textPaint);
        }
	}	
}
