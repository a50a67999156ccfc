package com.solsazo.services;

/**
 * Keys of the ContentValues sent to the cloud connector's provider.
 */
public class RestfulHelper {
	public static final String CLIENT_XML_CONTENT = "clientxmlcontent";
	public static final String LIST_NAME = "listname";
	public static final String USER_NAME = "username";
	public static final String PASSWORD = "password";
	public static final String LIST_TYPE = "listtype";
	/**
	 * The cache id of the copy this device last synced.
	 */
	public static final String ORIGINAL_XML_CONTENT_ID = "originalxmlcontentid";
	public static final String CREATED_BY_EMAIL = "createdbyemail";
}
