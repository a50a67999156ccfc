package com.solsazo.common;

/**
 * Called after a list file has been written.
 */
public interface OnListSavedListener {
	void onListSaved();
}
