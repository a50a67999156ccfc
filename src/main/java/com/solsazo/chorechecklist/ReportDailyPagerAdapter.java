/*
 * Supplies the report pager's pages: position 0 is the detail fragment and position 1 the graph
 * fragment, each created on demand. The page count comes from the constructor, and the activity
 * passes its tab count so pages and tabs line up.
 */
package com.solsazo.chorechecklist;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Page Adapter for Report Activity
 *
 */
public class ReportDailyPagerAdapter extends FragmentStatePagerAdapter 
{
    int mNumOfTabs;
 
    public ReportDailyPagerAdapter(FragmentManager fm, int numOfTabs) 
    {
        super(fm);
        
        this.mNumOfTabs = numOfTabs;
    }
 
    @Override
    public Fragment getItem(int position) 
    {		
        switch (position) 
        {
	        case 0:
	        	return new ReportDailyDetailView();
	        case 1:
	        	return new ReportDailyGraphView();
	        default:    
		        return null;
        }
    }
 
    @Override
    public int getCount() 
    {
        return mNumOfTabs;
    }
}
