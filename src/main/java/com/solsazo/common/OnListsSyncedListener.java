package com.solsazo.common;

/**
 * Called after the lists have been synced with the cloud.
 */
public interface OnListsSyncedListener {
	void onListsSynced();
}
