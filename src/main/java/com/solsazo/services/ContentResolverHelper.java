/*
 * Wraps a ContentResolver bound to one content URI to fetch list names, download a list's XML, and
 * upload or create lists. Outcomes are reported through a ParameterHelper that the caller passes
 * in and reads back. The name-list and download queries pass user credentials and keys as
 * selectionArgs against an empty selection, then read the rows by column name. downloadList and
 * syncList both start from getListFromLocalDB's cached copy of a list. That copy decides
 * duplicate-name handling, the cache id sent back, the creator sent, and whether an unchanged list
 * can skip upload. The name-list calls return null when the provider reports an error.
 */
package com.solsazo.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.NotificationUtility;
import com.solsazo.common.R;

import java.util.ArrayList;

/**
 * Holds one resolver, target URI and provider name for its whole life; each method builds its own
 * URI, selection arguments or ContentValues from them.
 */
public class ContentResolverHelper {	
	private ContentResolver contentResolver;
	private Uri CONTENT_URI;
	private String PROVIDER_NAME;
	/**
	 * Used here only to turn string resource ids into the text placed in displayMessage.
	 */
	private ApplicationUtility applicationUtility;
	
	public ContentResolverHelper(Context context, Uri uri, String providerName){
		contentResolver = context.getContentResolver();
		this.CONTENT_URI = uri;
		// The provider name is used only to build the UriHelper that classifies the URI returned
		// by insert in syncList.
		this.PROVIDER_NAME = providerName;
		this.applicationUtility = new ApplicationUtility(context); 
	}
	
	/**
	 * Get lists name from server
	 * @param userName
	 * @param password
	 * @param listType
	 * @param applicationName 
	 * @return list of ListContent, or null if the provider reported an error
	 */
	public ArrayList<ListContent> getListsName(String userName, String password, String listType, String applicationName){
		ArrayList<ListContent> resultList = new ArrayList<ListContent>();
		String selection = "";
		// Credentials and list type go as selectionArgs in this order: user name, password, list
		// type.
		String[] selectionArgs = {userName, password, listType};
		String sortOrder = "";
		// The single projection entry names the kind of query, not the columns read back; the loop
		// below reads columns outside it.
		String[] projection = new String[] { "namelistonly" };
		
		Cursor cursor = this.contentResolver.query(this.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			if(cursor.moveToFirst()){
				//Check error exception
				String errorMessage = cursor.getString(cursor.getColumnIndex("error"));
				// The first row's error column decides the outcome: non-empty text closes the
				// cursor and returns null, while null or empty text means every row, the first
				// included, is a list. A null cursor or one with no rows gives an empty list, so
				// callers can tell an error (null) from no lists (empty).
				if(errorMessage != null && !errorMessage.equalsIgnoreCase("")){
					cursor.close();
					return null;
				}else {
					do {
						ListContent list = new ListContent();
						list.setListID(cursor.getString(cursor.getColumnIndex("serverlistid")));
						list.setListName(cursor.getString(cursor.getColumnIndex("listname")));
						list.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdby")));
						
						// The timestamp is read only when its column index is above 0, so a
						// missing column (-1) or index 0 leaves it unset; a ListQueryCursor maps
						// this column to 4, so there it is read.
						if(cursor.getColumnIndex("currenttimestamp") > 0)
							list.setCurrentTimeStamp(cursor.getString(cursor.getColumnIndex("currenttimestamp")));
						resultList.add(list);
					} while (cursor.moveToNext());
				}
			}				
		}
		if(cursor != null)
			cursor.close();
		return resultList;
	}	
	
	/**
	 * Get lists name from server
	 * 
	 * @param concurId
	 * @param userName
	 * @param password
	 * @param appName
	 * @return list of ListContent, or null if the provider reported an error
	 */
	public ArrayList<ListContent> getListsNameByConcurTripId(String concurId, String userName, String password, String appName){
		ArrayList<ListContent> resultList = new ArrayList<ListContent>();
		String selection = "";
		// Same flow as getListsName, but the trip id comes first in the arguments and a different
		// projection entry selects this query.
		String[] selectionArgs = {concurId, userName, password};
		String sortOrder = "";
		String[] projection = new String[] { "concurnamelistonly" };
		
		Cursor cursor = this.contentResolver.query(this.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			if(cursor.moveToFirst()){
				//Check err
				String errorMessage = cursor.getString(cursor.getColumnIndex("error"));
				if(errorMessage != null && !errorMessage.equalsIgnoreCase("")){					
					cursor.close();
					return null;
				}else {
					do {
						ListContent list = new ListContent();
						list.setListID(cursor.getString(cursor.getColumnIndex("serverlistid")));
						list.setListName(cursor.getString(cursor.getColumnIndex("listname")));
						list.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdby")));
						if(cursor.getColumnIndex("currenttimestamp") > 0)
							list.setCurrentTimeStamp(cursor.getString(cursor.getColumnIndex("currenttimestamp")));
						resultList.add(list);
					} while (cursor.moveToNext());
				}
			}				
		}
		if(cursor != null)
			cursor.close();
		
		return resultList;
	}
	
	
	/**
	 * Checks whether the server list clashes with a local one and, if not, fetches its XML into
	 * parameters.listContent. Resets listName, displayMessage and isSuccess first, so no earlier
	 * values leak into the result.
	 */
	public boolean downloadList(String userName, String password, ListContent listContent, ParameterHelper parameters) {
		ListContent currentLocalList = null;
		parameters.fileName = listContent.getListName(); //If has any error we will display a message. This is name that will be used in the error message				
		parameters.listName = "";
		parameters.displayMessage = "";
		parameters.isSuccess =false;		
				
		// With no local copy, a pos of 0 or more makes the list a clash unless the current user
		// created it.
		int sharePosition = parameters.pos;
		boolean isDuplicateName = false;
		String cacheId = "";
		
		// The local cached copy supplies the cache id sent with the download, and the name and
		// creator checked for clashes.
		currentLocalList = getListFromLocalDB(listContent.getListID());	
		if (currentLocalList != null) {
			cacheId = currentLocalList.getListCacheID();
			parameters.listName = currentLocalList.getListName();
			String currentCreatedByEmail = currentLocalList.getCreatedBy();
			// Same name ignoring case but another creator is a clash: a local 'Trip' by user A
			// against a server 'trip' by user B sets isDuplicateName, while the same creator
			// passes.
			if(parameters.listName.equalsIgnoreCase(parameters.fileName) && (!currentCreatedByEmail.equalsIgnoreCase(listContent.getCreatedBy())))
				isDuplicateName =true;	
		} else {
			if(sharePosition >= 0){
				if(!userName.equalsIgnoreCase(listContent.getCreatedBy()))
					isDuplicateName = true;
			}
		}	
				
		// A clash returns before any query, leaving isSuccess false and only displayMessage set.
		if(isDuplicateName){
			parameters.displayMessage = applicationUtility.getText(R.string.messageDuplicateListName);
		}else {					
			String selection = "";
			// cacheId is empty when there is no local copy; parameters.listName also stays empty
			// in that case.
			String[] selectionArgs = {userName, password, listContent.getListID(), cacheId};
			String sortOrder = "";	
			// A null projection asks for all columns; only the first row's
			// serveroriginalxmlcontent is read, and any row at all counts as success.
			Cursor cursor = this.contentResolver.query(this.CONTENT_URI, null, selection, selectionArgs, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				parameters.isSuccess = true;	
				parameters.listContent = cursor.getString(cursor.getColumnIndex("serveroriginalxmlcontent"));
			}				
			if(cursor != null)
				cursor.close();
		}
		
		return parameters.isSuccess;
	}
	
	
	
	/**
	 * Plain sync: it never skips on an unchanged timestamp and shows no notification.
	 */
	public boolean syncList(String userName, String password, String appName, ParameterHelper parameters){				
		return syncList(userName, password, appName, parameters, false, null, null);		
	}
	
	/**
	 * Uploads parameters.listContent under parameters.listName. A non-empty listId updates that
	 * list, while an empty or null listId inserts a new one. Returns parameters.isSuccess, with
	 * displayMessage holding the text to show.
	 */
	public boolean syncList(String userName, String password, String appName, ParameterHelper parameters, 
			boolean isSaveOnServerIfModifiedList, ArrayList<ListContent> listContentOnline, NotificationUtility notificationUtility){
				
		parameters.isSuccess =false;
		parameters.displayMessage = "";
		
		ContentValues values = new ContentValues();
		values.put(RestfulHelper.CLIENT_XML_CONTENT, parameters.listContent);
		values.put(RestfulHelper.LIST_NAME, parameters.listName);		
		values.put(RestfulHelper.USER_NAME, userName);
		values.put(RestfulHelper.PASSWORD, password);
		values.put(RestfulHelper.LIST_TYPE, appName);	
		
		if(parameters.listId != null && !parameters.listId.equalsIgnoreCase("")){
			boolean shouldSync = true;
			ListContent currentLocalList = getListFromLocalDB(parameters.listId);
			if(currentLocalList != null){
				values.put(RestfulHelper.ORIGINAL_XML_CONTENT_ID, currentLocalList.getListCacheID()); //Current cacheid use in syncing on server
				// The creator sent is the one stored locally, not the current user; without a
				// local copy the current user is sent instead.
				values.put(RestfulHelper.CREATED_BY_EMAIL, currentLocalList.getCreatedBy());					
								
				// When the server listing is passed in, a list with the same id and the same
				// timestamp as the local copy means the server copy is unchanged. The update is
				// then skipped and counted as success with an empty displayMessage: local T1 and
				// online T1 skip, while online T2 still syncs.
				if(isSaveOnServerIfModifiedList && listContentOnline != null && listContentOnline.size() > 0){
					for(ListContent list : listContentOnline){
						String onlineListId = list.getListID();
						if(onlineListId != null && onlineListId.equalsIgnoreCase(currentLocalList.getListID())){															
							if(list.getCurrentTimeStamp() != null){
								String onlineTimeStampStr = list.getCurrentTimeStamp();
								if(onlineTimeStampStr.equalsIgnoreCase(currentLocalList.getCurrentTimeStamp())){ // equal currentTime stamp, no update from another user
									shouldSync = false;
									parameters.isSuccess = true;
									break;
								}
							}
						}
					}
				}
			}else {
				values.put(RestfulHelper.CREATED_BY_EMAIL, userName);
			}
			
			if(shouldSync){
				if(notificationUtility != null)
					notificationUtility.showSyncNotification(parameters.listName);
				// The list id goes under UriHelper.URI_ID so the update addresses that one list.
				Uri uri = Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID + "/" + parameters.listId);
				int result = contentResolver.update(uri, values, "", null);
				// A positive result is taken as success; any other value selects the failure text,
				// and the three codes checked below each append a specific reason to it.
				if (result > 0) {					
					parameters.displayMessage = parameters.listName + applicationUtility.getText(R.string.messageListIsUpdated);
					parameters.isSuccess = true;
				}else {
					parameters.displayMessage = applicationUtility.getText(R.string.messageFailToUploadList);
					if(result == CommonXmlFormatConstants.NoMatchingExceptionInt){
						parameters.displayMessage += applicationUtility.getText(R.string.messageSharedListError);
					}else if(result == CommonXmlFormatConstants.DuplicateNameExceptionInt)
						parameters.displayMessage += parameters.listName + applicationUtility.getText(R.string.messageDuplicateNameOnServer);
					else if(result == CommonXmlFormatConstants.InvalidEmailPasswordInt)
						parameters.displayMessage += applicationUtility.getText(R.string.messageInvalidEmailPassword);
					else
						parameters.displayMessage += applicationUtility.getText(R.string.messageUnknownError);
				}
			
			}
		
		}else {
			// A new list is always sent with the current user as creator.
			values.put(RestfulHelper.CREATED_BY_EMAIL, userName);

			Uri newUri = contentResolver.insert(CONTENT_URI, values);
			UriHelper uriHelper = new UriHelper(PROVIDER_NAME);
			if (newUri != null) {
				 // The kind of the returned URI encodes the outcome: an error, a message code
				 // or the new list id. A null URI or any other kind leaves isSuccess false
				 // and displayMessage empty.
				 switch (uriHelper.match(newUri)){
					 case UriHelper.ERROR:
						 String error = uriHelper.getValue(newUri);
						 parameters.displayMessage = applicationUtility.getText(R.string.messageFailToUploadUnknownException);
						 // A duplicate-name error replaces the generic failure text with one
						 // naming the list; other errors keep the generic text.
						 if(error.equalsIgnoreCase(MessageXmlFormat.ReturnMessage.FailMessage.ExceptionElement.AddListToServer.DuplicateNameException)){
							 parameters.displayMessage = parameters.listName + applicationUtility.getText(R.string.messageDuplicateNameOnServer);
						 }
						 break;
					 case UriHelper.MESSAGE:
						 parameters.displayMessage = uriHelper.getValue(newUri);
						 break; 					
					 case UriHelper.NEW_LIST_ID:
						 // Storing the new id in parameters makes a later syncList with the same
						 // parameters take the update path.
						 parameters.listId = uriHelper.getValue(newUri);
						 parameters.displayMessage = parameters.listName + applicationUtility.getText(R.string.messageListIsUpdated);
						 parameters.isSuccess = true;
						 break;
					 default:
						 break;
				 }
			}
		}
		return parameters.isSuccess;
	}
	
	/**
	 * Reads the cached local copy of one list. Returns null when there is no row, or when the
	 * query throws, in which case the exception is logged as a warning.
	 */
	public ListContent getListFromLocalDB(String listID){
		ListContent list = null;
		try {
			Uri uri = Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID + "/" + listID);
			// The selection asks for the cached copy; only the first row is used.
			Cursor cursor = contentResolver.query(uri, null, "cache='true'", null, "");
			if(cursor != null && cursor.moveToFirst()){
				list = new ListContent();
				// The id comes from the argument, not from the cursor.
				list.setListID(listID);
				list.setListCacheID(cursor.getString(cursor.getColumnIndex("originalxmlcontentid")));	
				list.setListContent(cursor.getString(cursor.getColumnIndex("serveroriginalxmlcontent")));
				list.setCreatedBy(cursor.getString(cursor.getColumnIndex("createdby")));
				list.setListName(cursor.getString(cursor.getColumnIndex("listname")));
				if(cursor.getColumnIndex("currenttimestamp") > 0)
					list.setCurrentTimeStamp(cursor.getString(cursor.getColumnIndex("currenttimestamp")));
			}
			if(cursor != null)
				cursor.close();
		} catch (Exception e) {
			Log.w("ContentResolverHelper", e.getMessage());
		}
		return list;
	}
	
		
	
}
