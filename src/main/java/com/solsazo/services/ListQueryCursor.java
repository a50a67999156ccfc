/*
 * Serves an in-memory list of CursorItem rows through the Cursor interface, so a list of values
 * can be returned where a Cursor is expected. Each row has eight fixed string columns, and the
 * index constants, getColumnIndex, getColumnName and getColumnNames must keep the same order.
 * Navigation moves a single _index through moveToFirst, moveToPosition and moveToNext, and
 * getString reads the row it selects. As a CrossProcessCursor it offers no window and instead
 * copies rows into a CursorWindow in fillWindow.
 */
package com.solsazo.services;

import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

import java.util.ArrayList;

public class ListQueryCursor extends CursorWrapper implements CrossProcessCursor{
	/**
	 * _index is the selected row, -1 until a move; getString needs a successful move first.
	 */
	private ArrayList<CursorItem> _internallist;
	private int _index;
	
	/**
	 * Column positions; they must match getColumnNames and the switches in getString and
	 * getColumnName.
	 */
	private static final int ORIGINAL_XML_CONTENT_ID_INDEX = 0;
	private static final int SERVER_ORIGINAL_XML_CONTENT_INDEX = 1;
	private static final int CREATE_BY_INDEX = 2;
	private static final int CREATE_DATETIME_INDEX = 3;
	private static final int CURRENT_TIMESTAMP_INDEX = 4;
	private static final int SERVER_LIST_ID_INDEX = 5;
	private static final int LIST_NAME_INDEX = 6;
	private static final int ERROR_INDEX = 7;
	
	/**
	 * One row, each field one column; a null field is written as a null cell by fillWindow.
	 */
	public static class CursorItem{
		public String ORIGINAL_XML_CONTENT_ID;
		public String SERVER_ORIGINAL_XML_CONTENT;
		public String CREATE_BY;
		public String CREATE_DATETIME;
		public String CURRENT_TIMESTAMP;
		public String SERVER_LIST_ID;
		public String LIST_NAME;
		public String ERROR;
	}
	
	public ListQueryCursor(ArrayList<CursorItem> internallist) {
		// No cursor is wrapped; the overrides below answer from _internallist.
		super(null);
		this._internallist = internallist;
		this._index = -1;
	}
	
	@Override
	public boolean moveToFirst() {
		// A null or empty list returns false and leaves _index where it was.
		if(this._internallist == null || this._internallist.size() == 0)
			return false;
		this._index = 0;
		return true;
	}

	@Override
	public boolean moveToPosition(int position) {
		if(this._internallist == null || this._internallist.size() == 0)
			return false;
		// The position is stored as given; fillWindow relies on this to set -1, so its first
		// moveToNext lands on row 0.
		this._index = position;
		return true;
	}

	@Override
	public String getString(int columnIndex) {
		switch (columnIndex) {
			case ORIGINAL_XML_CONTENT_ID_INDEX:
				return this._internallist.get(this._index).ORIGINAL_XML_CONTENT_ID;					 	
			case SERVER_ORIGINAL_XML_CONTENT_INDEX:
				return this._internallist.get(this._index).SERVER_ORIGINAL_XML_CONTENT;
			case CREATE_BY_INDEX:
				return this._internallist.get(this._index).CREATE_BY;
			case CREATE_DATETIME_INDEX:
				return this._internallist.get(this._index).CREATE_DATETIME;
			case CURRENT_TIMESTAMP_INDEX:
				return this._internallist.get(this._index).CURRENT_TIMESTAMP;
			case SERVER_LIST_ID_INDEX:
				return this._internallist.get(this._index).SERVER_LIST_ID;
			case LIST_NAME_INDEX:
				return this._internallist.get(this._index).LIST_NAME;
			case ERROR_INDEX:
				return this._internallist.get(this._index).ERROR;
		}
		return null;
	}
	
	@Override
	public int getColumnIndex(String columnName) {		
		if ("createdby".equalsIgnoreCase(columnName))
			return CREATE_BY_INDEX;
		if ("createddatetime".equalsIgnoreCase(columnName))
			return CREATE_DATETIME_INDEX;
		if ("currenttimestamp".equalsIgnoreCase(columnName))
			return CURRENT_TIMESTAMP_INDEX;
		if ("originalxmlcontentid".equalsIgnoreCase(columnName))
			return ORIGINAL_XML_CONTENT_ID_INDEX;
		if ("serverlistid".equalsIgnoreCase(columnName))			
			return SERVER_LIST_ID_INDEX;
		if ("serveroriginalxmlcontent".equalsIgnoreCase(columnName))			
			return SERVER_ORIGINAL_XML_CONTENT_INDEX;
		if ("listname".equalsIgnoreCase(columnName))			
			return LIST_NAME_INDEX;
		if ("error".equalsIgnoreCase(columnName))			
			return ERROR_INDEX;
		// Any other name gives 0, the index of originalxmlcontentid, rather than -1.
		return 0;
	}

	@Override
	public String[] getColumnNames() {
		return new String[] {
				"originalxmlcontentid",
				"serveroriginalxmlcontent",
				"createdby",
				"createddatetime",
				"currenttimestamp",
				"serverlistid",
				"listname",
				"error"
		};
	}

	@Override
	public boolean moveToNext() {
		if(this._internallist == null || this._internallist.size() == 0)
			return false;
		// At the last row it returns false without moving, so _index still points at that row.
		if(this._index == this._internallist.size() - 1)
			return false;
		this._index ++;
		return true;
	}

	@Override
	public int getCount() {
		return this._internallist.size();
	}

	@Override
	public int getPosition() {
		return this._index;
	}
	
	@Override
	public void fillWindow(int pos, CursorWindow window) {
		 // A pos equal to getCount passes this check but copies no rows.
		 if (pos < 0 || pos > getCount()) {
	            return;
	        }
	        // The reference keeps the window alive while it is filled.
	        window.acquireReference();
	        try {
	            // Example: pos 2 sets _index to 1, and the first moveToNext selects row 2, which
	            // setStartPosition marks as the window's first row.
	            moveToPosition(pos - 1);
	            window.clear();
	            window.setStartPosition(pos);
	            int columnNum = getColumnCount();
	            window.setNumColumns(columnNum);
	            while (moveToNext() && window.allocRow()) {
	                for (int i = 0; i < columnNum; i++) {
	                    String field = getString(i);
	                    if (field != null) {
	                        // getPosition gives the absolute row number, matching the start
	                        // position set above. A cell that does not fit frees the half-written
	                        // row and stops filling that row.
	                        if (!window.putString(field, getPosition(), i)) {
	                            window.freeLastRow();
	                            break;
	                        }
	                    } else {
	                        if (!window.putNull(getPosition(), i)) {
	                            window.freeLastRow();
	                            break;
	                        }
	                    }
	                }
	            }
	        } catch (IllegalStateException e){
	            //simply ignore it
	        } finally {
	            // Runs even after an IllegalStateException, so the reference taken above is always
	            // given back.
	            window.releaseReference();
	        }
	}

	/**
	 * Nothing to release, since the rows are objects held in a list.
	 */
	@Override
	public void close() {
	}

	@Override
	public int getColumnCount() {
		return 8; //originalxmlcontentid, serveroriginalxmlcontent, createdby, createddatetime,
				  //currenttimestamp, serverlistid, listname, error
	}

	@Override
	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
			case ORIGINAL_XML_CONTENT_ID_INDEX:
					return "originalxmlcontentid";					 	
			case SERVER_ORIGINAL_XML_CONTENT_INDEX:
					return "serveroriginalxmlcontent";
			case CREATE_BY_INDEX:
					return "createdby";
			case CREATE_DATETIME_INDEX:
					return "createddatetime";
			case CURRENT_TIMESTAMP_INDEX:
					return "currenttimestamp";
			case SERVER_LIST_ID_INDEX:
					return "serverlistid";
			case LIST_NAME_INDEX:
					return "listname";
			case ERROR_INDEX:
					return "error";
		}
		return null;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {		
		return true;
	}

	/**
	 * Accepts every move, because the rows are already in memory and nothing needs loading.
	 */
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		return true;
	}

	/**
	 * Changes are never reported, since the data is a fixed list.
	 */
	@Override
	public void registerContentObserver(ContentObserver observer) {
		
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		
	}

	@Override
	public CursorWindow getWindow() {
		// A null window leaves the rows to be copied through fillWindow.
		return null;
	}
}
