package com.solsazo.services;

/**
 * Called once the user is signed in to list sync.
 */
public interface OnAfterLoginListener {
	void onAfterLogin();
}
