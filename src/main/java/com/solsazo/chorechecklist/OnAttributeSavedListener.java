package com.solsazo.chorechecklist;

public interface OnAttributeSavedListener{

	/**
	 * Receives an int, named view, once an attribute is saved.
	 */
	void onAttributeSaved(int view);

}
