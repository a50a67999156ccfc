/*
 * Draws a row of seven day cells, each an oval holding the day's initial, and outlines the days
 * whose position in the pattern holds "1". All sizes derive from the dayCircleFontSize dimension.
 * A preference, read on every draw, decides whether the week starts on Sunday or Monday.
 */
package com.solsazo.chorechecklist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.solsazo.common.ApplicationUtility;

public class DayCircle extends View {
	/**
	 * Eight letters, so index 7 gives Sunday's "S" when the week starts on Monday.
	 */
	private String weekDays = "SMTWTFSS";
	private String dayPattern;
	private int dayCircleFontSize = getResources().getDimensionPixelSize(R.dimen.dayCircleFontSize);
	private Paint paintUnselected = new Paint();
	private Paint paintText = new Paint();
	private Paint paintCircle = new Paint();
	private RectF oval = new RectF();
	private RectF ovalBorder = new RectF();
	/**
	 * Layout unit: a 20px font gives a scale of 2.0 and cells 36px wide.
	 */
	private float scale = (float) dayCircleFontSize / 10;
	private ApplicationUtility applicationUtility;
	
	public DayCircle(Context context, String dayPattern, String contentDescription) {
		super(context);
		// Doubled so that index 7 exists and repeats Sunday's flag. For example, "1000001" becomes
		// "10000011000001"; with a Monday start the last cell reads index 7, which is "1". An
		// empty pattern stays empty, and onDraw checks for that.
		this.dayPattern = dayPattern + dayPattern;
		applicationUtility = new com.solsazo.common.ApplicationUtility(context);
		ChoreChecklistApplication application = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();		
		int backgroundColor;
		int textColor;
		boolean isLightScheme = applicationUtility.isLightTheme();
		// A light theme uses platform colors; otherwise the stored routine and text colors are
		// used, with resource colors as defaults.
		if (isLightScheme) {
			backgroundColor = application.getResources().getColor(android.R.color.background_light);
			textColor = application.getResources().getColor(android.R.color.secondary_text_light);
		} else {
			backgroundColor = applicationUtility.getColor(PreferencesActivity.ROUTINE_COLOR, R.color.group_background);
			textColor = applicationUtility.getColor(PreferencesActivity.TEXT_COLOR, R.color.normal_text);									
		}
		this.paintUnselected.setColor(backgroundColor);
		this.paintUnselected.setStyle(Paint.Style.FILL_AND_STROKE);
		this.paintText.setColor(textColor);
		this.paintText.setTextSize(dayCircleFontSize);
		this.paintText.setStrokeWidth(1);
		this.paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		this.paintText.setAntiAlias(true);				
		this.paintCircle.setColor(textColor);
		this.paintCircle.setStrokeWidth(2);
		this.paintCircle.setStyle(Paint.Style.STROKE);
		this.paintCircle.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With a scale of 2, cell s fills x 1+36s to 32+36s; the oval spans y 2 to 26, and the
		// border spans y 1 to 28.
		int cellWidth = (int) (scale * 18);
		String c;
		int i;
		for (int s = 0; s < 7; s++) {
			oval.set(1 + cellWidth * s, 2, scale * 16 + cellWidth * s, scale * 13);
			ovalBorder.set(1 + cellWidth * s, 1, scale * 16 + cellWidth * s, scale * 14);
			if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true)) {
				i = s;	
			} else {
				i = s + 1;
			}
			c = this.weekDays.substring(i, i + 1);
			canvas.drawOval(oval, this.paintUnselected);
			// Only days marked "1" get the outline; an empty pattern draws none.
			if (!dayPattern.equalsIgnoreCase("") && this.dayPattern.substring(i, i + 1).equalsIgnoreCase("1")) {
				canvas.drawOval(ovalBorder, this.paintCircle);
			}
			// Centered on x = 36s + 16 (at a scale of 2) by subtracting half the measured text
			// width; the baseline sits 11 scale units down.
			canvas.drawText(c, cellWidth * s + scale * 8 - this.paintText.measureText(c) / 2, scale * 11, this.paintText);
		}
	}

}
