/*
 * Shows a list of Report objects as an expandable list. Each group row shows the report's chore
 * name in the platform's one-line layout. Each child row shows one ReportItem's completion date
 * and due date in the platform's two-line layout, each date after a label from string resources.
 * Counts and rows are read from the list reference handed to the constructor at the time they are
 * asked for.
 */
package com.solsazo.chorechecklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solsazo.common.DateTime;

import java.util.ArrayList;

/**
 * Report screen rows: one group per chore (its label with the completion count) and one child per
 * completion, showing the completion date and the date it was due.
 */
public class ReportListAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Held by reference, so the adapter reads whatever that list holds when the list view asks.
	 */
	private ArrayList<Report> reports;

	public ReportListAdapter(Context context, ArrayList<Report> reports) {
		this.context = context;
		this.reports = reports;
	}

	@Override
	public int getGroupCount() {
		return reports.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<ReportItem> reportItems = reports.get(groupPosition).getReportItems();
		// A report with a null item list counts as having no children, so its group row shows with
		// nothing under it.
		return reportItems != null ? reportItems.size() : 0;
	}

	@Override
	public Report getGroup(int groupPosition) {
		return reports.get(groupPosition);
	}

	@Override
	public ReportItem getChild(int groupPosition, int childPosition) {
		// No null check on the item list; this relies on getChildrenCount having returned zero for
		// such a group.
		return reports.get(groupPosition).getReportItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change when the list changes; hasStableIds says so.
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row already has the right layout and only needs its text replaced.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getChoreName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
		}
		// The label and the formatted date are joined directly, so any space between them must
		// come from the string resource.
		ReportItem reportItem = getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(context.getString(R.string.labelCompletedOn)
				+ DateTime.format(DateTime.DateTimeFormatType.LongDate, reportItem.getCompletionDate()));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(context.getString(R.string.labelDueOn)
				+ DateTime.format(DateTime.DateTimeFormatType.LongDate, reportItem.getDueDate()));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows only display dates and cannot be selected.
		return false;
	}
}
