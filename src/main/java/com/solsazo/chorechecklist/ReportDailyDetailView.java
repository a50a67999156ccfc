/*
 * Fragment for the pager's first page; it inflates the detail layout whose header and body
 * containers the activity fills.
 */
package com.solsazo.chorechecklist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ReportDailyDetailView extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.reports_daily_detail, container, false);
	}
}
