package com.solsazo.chorechecklist;

public interface OnAttributeSavedListener{

	/**
	 * Receives the attribute type once an attribute is saved.
	 */
	void onAttributeSaved(int attributeType);

}
