/*
 * Hands each widget factory request to a WidgetListViewsFactory built from the application context
 * and the intent.
 */
package com.solsazo.chorechecklist;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyRemoteViewsService extends RemoteViewsService{
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {

		return new WidgetListViewsFactory(this.getApplicationContext(), 

				intent);
	}
	

}
