/*
 * A bold day cell for the report grid that carries its due date, whether the chore's pattern
 * includes the day, and whether it is checked. Checking paints the background in a fixed blue, and
 * excluding the day switches to a normal typeface. onDraw outlines the cell in white and, for
 * included days, adds a small dot in the same blue.
 */
package com.solsazo.chorechecklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.TextView;

import com.solsazo.common.DateTime;

public class ReportDayTextView extends TextView
{
	private DateTime dueDate;
	/**
	 * Defaults to true, so a cell counts toward the week's total until setIncluded(false) is
	 * called.
	 */
	private boolean included = true;
	private boolean checked;
	private int checkedColor;
	
	public ReportDayTextView(Context context)
	{
		super(context);
		this.checkedColor = Color.rgb(56, 161, 215);
		this.setTypeface(null, Typeface.BOLD);
	}

	public DateTime getDueDate()
	{
		return dueDate;
	}

	public void setDueDate(DateTime dueDate)
	{
		this.dueDate = dueDate;
	}

	public boolean isIncluded()
	{
		return included;
	}

	public void setIncluded(boolean included)
	{
		this.included = included;
		if(!this.included)
			this.setTypeface(null, Typeface.NORMAL);
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
		
		// The background is the only visible sign of the checked state.
		if(this.checked)
			this.setBackgroundColor(checkedColor);
		else
			this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
        Rect shapeRect = new Rect();
        this.getLocalVisibleRect(shapeRect);
        
        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.WHITE);
        // Included cells get a 3-pixel border, excluded ones a 2-pixel border.
        rectPaint.setStrokeWidth(this.isIncluded()? 3 : 2);
        
        canvas.drawRect(shapeRect, rectPaint);
        
        if(this.isIncluded())
        {
        	Paint fillPaint = new Paint();
        	fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        	fillPaint.setColor(checkedColor);
        	fillPaint.setStrokeWidth(2);
            
        	// The dot has radius 4 and sits 8 pixels in from the lower-right corner of the visible
        	// area.
        	canvas.drawCircle(shapeRect.right - 8, shapeRect.bottom - 8, 4, fillPaint);
        }
	}
}
