package com.solsazo.chorechecklist;

import com.solsazo.common.DateTime;

import java.util.Comparator;

/**
 * 
 * Comparator class to sort report items by ascending due date, items without a due date last
 * 
 */
public class ReportItemComparatorByDueDate implements Comparator<ReportItem>
{
	/**
	 * Two items without a due date compare equal, so a stable sort such as Collections.sort keeps
	 * their relative order.
	 */
	@Override
	public int compare(ReportItem reportItem1, ReportItem reportItem2)
	{
		DateTime dueDate = reportItem1.getDueDate();
		if(dueDate != null && reportItem2.getDueDate() != null)
		{
			return (reportItem1.getDueDate().before(reportItem2.getDueDate(), false)) ? -1 : (reportItem1.getDueDate().after(reportItem2.getDueDate(), false)) ? 1 : 0;
		}
		else if (reportItem1.getDueDate() == null && reportItem2.getDueDate() != null)
			return 1;
		else if (reportItem1.getDueDate() != null && reportItem2.getDueDate() == null)
			return -1;
		else
			return 0;
	}
}
