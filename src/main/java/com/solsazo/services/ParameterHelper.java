package com.solsazo.services;

/**
 * In and out parameters of one list upload or download (see ContentResolverHelper).
 */
public class ParameterHelper {
	public String fileName;
	public String listName;
	public String displayMessage;
	public boolean isSuccess;
	/**
	 * A value >= 0 makes downloadList refuse a list another user created when there is no local
	 * copy of it.
	 */
	public int pos;
	public String listContent;
	/**
	 * Server id of the list; null or "" for a list never uploaded.
	 */
	public String listId;
}
