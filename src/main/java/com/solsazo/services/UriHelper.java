package com.solsazo.services;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * The URIs of the cloud connector's provider: the lists ("content://<provider>/lists"), one list
 * (".../lists/id/<id>"), and the result URIs an insert returns, whose kind tells the outcome
 * (ERROR, MESSAGE, NEW_LIST_ID) and whose last segment carries the value.
 */
public class UriHelper {
	public static final String URI_LIST = "lists";
	public static final String URI_ID = "id";
	public static final String URI_ERROR = "error";
	public static final String URI_MESSAGE = "message";
	public static final String URI_NEW_LIST_ID = "newlistid";

	public static final int ERROR = 1;
	public static final int MESSAGE = 2;
	public static final int NEW_LIST_ID = 3;
	public static final int LIST = 4;
	public static final int LIST_ID = 5;

	private String providerName;
	private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	public UriHelper(String providerName) {
		this.providerName = providerName;
		uriMatcher.addURI(providerName, URI_ERROR + "/*", ERROR);
		uriMatcher.addURI(providerName, URI_MESSAGE + "/*", MESSAGE);
		uriMatcher.addURI(providerName, URI_NEW_LIST_ID + "/*", NEW_LIST_ID);
		uriMatcher.addURI(providerName, URI_LIST, LIST);
		uriMatcher.addURI(providerName, URI_LIST + "/" + URI_ID + "/*", LIST_ID);
	}

	/**
	 * One of the kinds above, or UriMatcher.NO_MATCH (-1).
	 */
	public int match(Uri uri) {
		return uriMatcher.match(uri);
	}

	/**
	 * The value a URI carries: the error name, the message, the list id.
	 */
	public String getValue(Uri uri) {
		return uri.getLastPathSegment();
	}

	/**
	 * A result URI of the given kind (URI_ERROR, URI_MESSAGE, URI_NEW_LIST_ID) carrying value.
	 */
	public Uri getUri(String kind, String value) {
		return Uri.parse("content://" + providerName + "/" + kind + "/" + Uri.encode(value));
	}
}
