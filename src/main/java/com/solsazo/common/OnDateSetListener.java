package com.solsazo.common;

/**
 * Called with the date chosen in ApplicationUtility's date picker.
 */
public interface OnDateSetListener {
	void onDateSet(DateTime dateTime);
}
