package com.solsazo.services;

/**
 * Names shared by the list XML formats, and the error codes the cloud connector's update()
 * returns instead of a row count (distinct, and never > 0, so that they cannot be taken for rows).
 */
public class CommonXmlFormatConstants {
	public static final String NameAttribute = "name";
	public static final String CategoryElement = "category";
	public static final String ItemElement = "item";
	/**
	 * Attribute holding the server id of a list or an item ("id" is the local id of a chore).
	 */
	public static final String ServerID = "serverId";

	public static final int NoMatchingExceptionInt = -1;
	public static final int DuplicateNameExceptionInt = -2;
	public static final int InvalidEmailPasswordInt = -3;
}
