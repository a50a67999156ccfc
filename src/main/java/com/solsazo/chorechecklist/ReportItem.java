/*
 * Holds one completion record for a chore: the chore's id, the date the chore was due and the date
 * it was completed. Fields are set through the constructor or the setters, and none of them is
 * checked for null.
 */
package com.solsazo.chorechecklist;

import com.solsazo.common.DateTime;

public class ReportItem
{
	private String choreId;
	private DateTime dueDate;
	private DateTime completionDate;
	
	public String getChoreId() {
		return choreId;
	}
	public void setChoreId(String choreId) {
		this.choreId = choreId;
	}
	public DateTime getDueDate() {
		return dueDate;
	}
	public void setDueDate(DateTime dueDate) {
		this.dueDate = dueDate;
	}
	public DateTime getCompletionDate() {
		return completionDate;
	}
	public void setCompletionDate(DateTime completion) {
		this.completionDate = completion;
	}
	
	public ReportItem(String choreId, DateTime dueDate, DateTime completionDate)
	{
		super();
		this.choreId = choreId;
		this.dueDate = dueDate;
		this.completionDate = completionDate;
	}
}
