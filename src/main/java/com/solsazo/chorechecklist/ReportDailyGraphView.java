/*
 * Fragment for the pager's second page; it inflates the layout whose graph container the activity
 * fills with a bar graph.
 */
package com.solsazo.chorechecklist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ReportDailyGraphView extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.reports_daily_graph, container, false);
	}	
}
