package com.solsazo.common;

import android.content.Context;

/**
 * File helper; the app only creates it.
 */
public class FileUtility {
	public FileUtility(Context context) {
	}
}
