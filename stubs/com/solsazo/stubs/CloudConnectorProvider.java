package com.solsazo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.solsazo.services.CommonXmlFormatConstants;
import com.solsazo.services.ListQueryCursor;
import com.solsazo.services.MessageXmlFormat;
import com.solsazo.services.RestfulHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the cloud connector app (provider authority com.solsazo.chorechecklistcloudconnector)
 * and the cloud service behind it, which the app reaches through ContentResolverHelper.
 * The server's lists (id, name, type, content, creator, timestamp, version) are kept in memory
 * in a static map, so every registration of this provider, i.e. every "device", sees the same
 * server. Each registered instance keeps its own cache of the copies it last synced (cache id =
 * server id and version, content, timestamp), as the connector app on one device does.
 * Sign-in is not rebuilt: any non-empty e-mail and password are accepted, and a user sees the
 * lists he created. An upload replaces the server copy (no merging). Register it as installing
 * the connector would:
 * Robolectric.setupContentProvider(CloudConnectorProvider.class, "com.solsazo.chorechecklistcloudconnector").
 */
public class CloudConnectorProvider extends ContentProvider {
	public static final String AUTHORITY = "com.solsazo.chorechecklistcloudconnector";
	private static final String INVALID_EMAIL_PASSWORD_EXCEPTION = "InvalidEmailPasswordException";

	private static class ServerList {
		String id;
		String name;
		String type;
		String content;
		String createdBy;
		String timestamp;
		int version;
	}

	private static final Map<String, ServerList> server = new LinkedHashMap<String, ServerList>();
	private static int lastId = 0;
	private static long lastTimestamp = 0;

	/**
	 * This device's copies, by server id.
	 */
	private final Map<String, ListQueryCursor.CursorItem> cache = new HashMap<String, ListQueryCursor.CursorItem>();
	private final UriHelper uriHelper = new UriHelper(AUTHORITY);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		synchronized (server) {
			ArrayList<ListQueryCursor.CursorItem> rows = new ArrayList<ListQueryCursor.CursorItem>();
			int kind = uriHelper.match(uri);
			if (kind == UriHelper.LIST_ID) {
				// the cached copy ("cache='true'")
				ListQueryCursor.CursorItem cached = cache.get(uriHelper.getValue(uri));
				if (cached != null)
					rows.add(cached);
			} else if (kind == UriHelper.LIST && projection != null && "namelistonly".equals(projection[0])) {
				// selectionArgs: user, password, list type
				if (!isValidLogin(selectionArgs[0], selectionArgs[1])) {
					ListQueryCursor.CursorItem error = new ListQueryCursor.CursorItem();
					error.ERROR = INVALID_EMAIL_PASSWORD_EXCEPTION;
					rows.add(error);
				} else {
					for (ServerList list : server.values())
						if (list.createdBy.equalsIgnoreCase(selectionArgs[0]) && list.type.equals(selectionArgs[2]))
							rows.add(toRow(list, false));
				}
			} else if (kind == UriHelper.LIST && projection == null) {
				// download; selectionArgs: user, password, list id, cache id
				ServerList list = server.get(selectionArgs[2]);
				if (isValidLogin(selectionArgs[0], selectionArgs[1]) && list != null && list.createdBy.equalsIgnoreCase(selectionArgs[0])) {
					ListQueryCursor.CursorItem row = toRow(list, true);
					cache.put(list.id, row);
					rows.add(row);
				}
			}
			return new ListQueryCursor(rows);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized (server) {
			String user = values.getAsString(RestfulHelper.USER_NAME);
			if (!isValidLogin(user, values.getAsString(RestfulHelper.PASSWORD)))
				return uriHelper.getUri(UriHelper.URI_ERROR, INVALID_EMAIL_PASSWORD_EXCEPTION);
			String name = values.getAsString(RestfulHelper.LIST_NAME);
			String type = values.getAsString(RestfulHelper.LIST_TYPE);
			if (findByName(user, type, name, null) != null)
				return uriHelper.getUri(UriHelper.URI_ERROR, MessageXmlFormat.ReturnMessage.FailMessage.ExceptionElement.AddListToServer.DuplicateNameException);
			ServerList list = new ServerList();
			list.id = Integer.toString(++lastId);
			list.name = name;
			list.type = type;
			list.content = values.getAsString(RestfulHelper.CLIENT_XML_CONTENT);
			list.createdBy = values.getAsString(RestfulHelper.CREATED_BY_EMAIL);
			list.timestamp = nextTimestamp();
			list.version = 1;
			server.put(list.id, list);
			cache.put(list.id, toRow(list, true));
			return uriHelper.getUri(UriHelper.URI_NEW_LIST_ID, list.id);
		}
	}

	/**
	 * Uploads over the list .../lists/id/<id>: 1 (one row), or an error code of
	 * CommonXmlFormatConstants.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		synchronized (server) {
			String user = values.getAsString(RestfulHelper.USER_NAME);
			if (!isValidLogin(user, values.getAsString(RestfulHelper.PASSWORD)))
				return CommonXmlFormatConstants.InvalidEmailPasswordInt;
			ServerList list = uriHelper.match(uri) == UriHelper.LIST_ID ? server.get(uriHelper.getValue(uri)) : null;
			if (list == null || !list.createdBy.equalsIgnoreCase(user))
				return CommonXmlFormatConstants.NoMatchingExceptionInt;
			String name = values.getAsString(RestfulHelper.LIST_NAME);
			if (findByName(user, list.type, name, list.id) != null)
				return CommonXmlFormatConstants.DuplicateNameExceptionInt;
			list.name = name;
			list.content = values.getAsString(RestfulHelper.CLIENT_XML_CONTENT);
			list.timestamp = nextTimestamp();
			list.version++;
			cache.put(list.id, toRow(list, true));
			return 1;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0; // the app deletes no list on the server
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isValidLogin(String user, String password) {
		return user != null && !user.trim().equals("") && password != null && !password.equals("");
	}

	/**
	 * The user's list of that type and name (ignoring case), other than the list exceptId.
	 */
	private static ServerList findByName(String user, String type, String name, String exceptId) {
		for (ServerList list : server.values())
			if (list.createdBy.equalsIgnoreCase(user) && list.type.equals(type) && list.name.equalsIgnoreCase(name) && !list.id.equals(exceptId))
				return list;
		return null;
	}

	/**
	 * Strictly increasing, so two uploads in the same millisecond differ.
	 */
	private static String nextTimestamp() {
		lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
		return Long.toString(lastTimestamp);
	}

	private static ListQueryCursor.CursorItem toRow(ServerList list, boolean withContent) {
		ListQueryCursor.CursorItem row = new ListQueryCursor.CursorItem();
		row.SERVER_LIST_ID = list.id;
		row.LIST_NAME = list.name;
		row.CREATE_BY = list.createdBy;
		row.CURRENT_TIMESTAMP = list.timestamp;
		if (withContent) {
			row.ORIGINAL_XML_CONTENT_ID = list.id + "." + list.version;
			row.SERVER_ORIGINAL_XML_CONTENT = list.content;
		}
		return row;
	}
}
