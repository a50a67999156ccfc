package com.solsazo.common;

/**
 * Called when the continue button of a tip dialog is pressed.
 */
public interface OnContinueButtonClickListener {
	void onContinueButtonClick();
}
