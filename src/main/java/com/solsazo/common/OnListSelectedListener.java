package com.solsazo.common;

/**
 * Called after the user confirms a choice of lists.
 */
public interface OnListSelectedListener {
	void onListSelected();
}
