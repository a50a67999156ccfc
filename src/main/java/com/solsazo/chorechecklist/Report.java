/*
 * Groups a chore's name with its ReportItem entries; the constructor sets only the name, so
 * getReportItems returns null until setReportItems is called.
 */
package com.solsazo.chorechecklist;

import java.util.ArrayList;

public class Report 
{
	private String choreName;
	private ArrayList<ReportItem> reportItems;
	
	public String getChoreName() 
	{
		return choreName;
	}
	public void setChoreName(String choreName) 
	{
		this.choreName = choreName;
	}
	
	public ArrayList<ReportItem> getReportItems() 
	{
		return reportItems;
	}
	public void setReportItems(ArrayList<ReportItem> reportItems) 
	{
		this.reportItems = reportItems;
	}
	
	public Report(String choreName)
	{
		this.choreName = choreName;
	}
}
