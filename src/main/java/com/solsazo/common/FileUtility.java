package com.solsazo.common;

import android.content.Context;

/**
 * File helper bound to a context; the app only creates it.
 */
public class FileUtility {
	private Context context;

	public FileUtility(Context context) {
		this.context = context;
	}
}
