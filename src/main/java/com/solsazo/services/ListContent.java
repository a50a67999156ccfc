package com.solsazo.services;

/**
 * One list as the cloud connector reports it: server id, name, creator, timestamp of the server
 * copy, and for a cached copy its cache id and content.
 */
public class ListContent {
	private String listID;
	private String listName;
	private String createdBy;
	private String currentTimeStamp;
	private String listCacheID;
	private String listContent;

	public String getListID() { return listID; }
	public void setListID(String listID) { this.listID = listID; }
	public String getListName() { return listName; }
	public void setListName(String listName) { this.listName = listName; }
	public String getCreatedBy() { return createdBy; }
	public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
	public String getCurrentTimeStamp() { return currentTimeStamp; }
	public void setCurrentTimeStamp(String currentTimeStamp) { this.currentTimeStamp = currentTimeStamp; }
	public String getListCacheID() { return listCacheID; }
	public void setListCacheID(String listCacheID) { this.listCacheID = listCacheID; }
	public void setListContent(String listContent) { this.listContent = listContent; }
}
