package com.solsazo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.OnAfterLoginListener;
import com.solsazo.services.ParameterHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Application base of a list app: the running instance, the selected lists per key, the list
 * chooser, the started-activity counter and the cloud sync of the lists through the cloud
 * connector's content provider (PROVIDER_NAME, CONTENT_URI, LIST_TYPE, set by the subclass).
 */
public abstract class ListApplication extends Application {
	/**
	 * Full edition: no lite limits.
	 */
	public static boolean isLiteVersion = false;
	/**
	 * Marks unsynced edits, so the last activity to stop syncs them.
	 */
	public static boolean listSaved = false;

	/**
	 * Same key as PreferencesActivity.SELECTED_LISTS_FOR_AUTOSYNC, the lists the automatic syncs
	 * take.
	 */
	private static final String SELECTED_LISTS_FOR_AUTOSYNC = "selectedListsForAutoSync";
	private static final String SYNC_EMAIL = "syncEmail";
	private static final String SYNC_PASSWORD = "syncPassword";
	/**
	 * Prefix of the key holding the hash of a list's content as it was at its last sync.
	 */
	private static final String SYNCED_CONTENT = "syncedContent_";

	private static ListApplication instance;
	private static int activityCounter = 0;
	private static final AtomicInteger runningSyncs = new AtomicInteger();
	private static final Object SYNC_LOCK = new Object();

	protected Context context;
	protected ApplicationUtility applicationUtility;
	protected String PROVIDER_NAME;
	protected Uri CONTENT_URI;
	protected String LIST_TYPE;

	private OnListSelectedListener onListSelectedListener = null;
	private OnListsSyncedListener onListsSyncedListener = null;

	public static ListApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		activityCounter = 0; // a new application has no started activities yet
		context = getApplicationContext();
		applicationUtility = new ApplicationUtility(context);
	}

	public static void startActivity() {
		activityCounter++;
	}

	public static void stopActivity() {
		if (activityCounter > 0)
			activityCounter--;
	}

	/**
	 * Number of started activities that are not stopped yet.
	 */
	public static int getActivityCounter() {
		return activityCounter;
	}

	// ---- Selected lists (stored per key as a JSON array of names in the default preferences) ----

	/**
	 * The names under key whose list file exists; never null.
	 */
	public ArrayList<String> getSelectedListNames(String key) {
		return getSelectedListNames(key, true);
	}

	/**
	 * The names saved under key, a new modifiable list, never null. With onlyExistingLists, names
	 * without a list file in DataHelper.FULLPATH are left out (false for keys that hold other
	 * values, such as widget ids).
	 */
	public ArrayList<String> getSelectedListNames(String key, boolean onlyExistingLists) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(applicationUtility.getPreferences().getString(key, "[]"));
			for (int i = 0; i < array.length(); i++) {
				String name = array.getString(i);
				if (!onlyExistingLists || DataHelper.FULLPATH == null || new File(DataHelper.FULLPATH, name + ".xml").exists())
					names.add(name);
			}
		} catch (JSONException e) {
			// an unreadable value counts as no selection
		}
		return names;
	}

	public void addSelectedListNames(String key, String name) {
		ArrayList<String> names = getSelectedListNames(key, false);
		if (!names.contains(name)) {
			names.add(name);
			updateSelectedListNames(key, names);
		}
	}

	public void deleteSelectedListNames(String key, String name) {
		ArrayList<String> names = getSelectedListNames(key, false);
		names.removeAll(Collections.singleton(name));
		updateSelectedListNames(key, names);
	}

	/**
	 * Replaces the names saved under key.
	 */
	public void updateSelectedListNames(String key, ArrayList<String> names) {
		applicationUtility.savePreferences(key, new JSONArray(names).toString());
	}

	public void deleteSelectedListNamesByKey(String key) {
		applicationUtility.deletePreferences(key);
	}

	public boolean isListSelected(String key, String name) {
		return getSelectedListNames(key, false).contains(name);
	}

	/**
	 * Shows the list files with the ones under key checked. OK saves the checked names under key
	 * and calls chooseListsForAction; Cancel keeps the old choice.
	 */
	public void chooseListsFor(final Activity activity, final String key, int titleRes) {
		ArrayList<String> files = DataHelper.getFiles();
		final String[] names = files == null ? new String[0] : files.toArray(new String[files.size()]);
		final boolean[] checked = new boolean[names.length];
		ArrayList<String> selected = getSelectedListNames(key, false);
		for (int i = 0; i < names.length; i++)
			checked[i] = selected.contains(names[i]);

		new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<String> chosen = new ArrayList<String>();
						for (int i = 0; i < names.length; i++)
							if (checked[i]) chosen.add(names[i]);
						updateSelectedListNames(key, chosen);
						chooseListsForAction(activity, key);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Runs after a choice of lists is saved; tells the OnListSelectedListener.
	 */
	public void chooseListsForAction(Activity activity, String selectedListsKey) {
		if (onListSelectedListener != null)
			onListSelectedListener.onListSelected();
	}

	public void setOnListSelectedListener(OnListSelectedListener onListSelectedListener) {
		this.onListSelectedListener = onListSelectedListener;
	}

	public void setOnListsSyncedListener(OnListsSyncedListener onListsSyncedListener) {
		this.onListsSyncedListener = onListsSyncedListener;
	}

	/**
	 * Title, subtitle (none when empty) and icon of the activity's action bar; homeAsUp shows the
	 * up arrow (the activity handles android.R.id.home).
	 */
	public void setDisplayTitleAndIcon(Activity activity, String title, String subtitle, int iconRes, boolean homeAsUp) {
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		if (actionBar == null)
			return;
		actionBar.setTitle(title);
		actionBar.setSubtitle(subtitle == null || subtitle.equals("") ? null : subtitle);
		actionBar.setIcon(iconRes);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void cancelSyncNotification() {
		new NotificationUtility(context).cancelSyncNotification();
	}

	// ---- Cloud sync ----

	/**
	 * E-mail of the user signed in to list sync; "" when nobody is.
	 */
	public String getSyncUserId() {
		return applicationUtility.getPreferences().getString(SYNC_EMAIL, "");
	}

	/**
	 * Calls listener at once when the user is signed in; otherwise asks e-mail and password first
	 * (saved for later syncs) and calls it on OK. Empty fields keep the user signed out.
	 */
	public void checkForLogin(Activity activity, final OnAfterLoginListener listener) {
		SharedPreferences preferences = applicationUtility.getPreferences();
		if (!getSyncUserId().equals("") && !preferences.getString(SYNC_PASSWORD, "").equals("")) {
			listener.onAfterLogin();
			return;
		}
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText emailText = new EditText(activity);
		emailText.setHint(R.string.syncEmailHint);
		emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(emailText);
		final EditText passwordText = new EditText(activity);
		passwordText.setHint(R.string.syncPasswordHint);
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(passwordText);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.syncSignInTitle)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String email = emailText.getText().toString().trim();
						String password = passwordText.getText().toString();
						if (email.equals("") || password.equals("")) {
							Toast.makeText(context, R.string.messageInvalidEmailPassword, Toast.LENGTH_LONG).show();
							return;
						}
						applicationUtility.savePreferences(SYNC_EMAIL, email);
						applicationUtility.savePreferences(SYNC_PASSWORD, password);
						listener.onAfterLogin();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The automatic syncs: the lists selected for auto sync (see the overload below).
	 */
	public void syncLists(Activity activity, boolean showMessages, boolean downloadLists, boolean skipIfSyncing) {
		syncLists(activity, showMessages, downloadLists, skipIfSyncing, null, SELECTED_LISTS_FOR_AUTOSYNC);
	}

	/**
	 * Syncs lists with the cloud connector on a background thread, with the sync notification,
	 * when a user is signed in (otherwise does nothing):
	 * - each list of listNames (null: the lists under selectedListsKey) that was never uploaded or
	 *   changed since its last sync is uploaded; a new server id is stored in its list file;
	 * - downloadLists (start-up sync, menu sync): then the user's lists on the server that this
	 *   device lacks or whose server copy changed since this device last synced them are
	 *   downloaded (not a list another user created, not over a local list of the same name with
	 *   another id); a new one joins selectedListsKey;
	 * - showMessages (menu sync only): the outcome of each list is shown in a dialog on activity;
	 *   false syncs silently (activity may be null);
	 * - skipIfSyncing (start-up sync, widget sync): do nothing while another sync runs; the last
	 *   stop's sync and the menu sync always run, after the running one.
	 * Then the OnListsSyncedListener is told on the UI thread.
	 */
	public void syncLists(final Activity activity, final boolean showMessages, final boolean downloadLists, boolean skipIfSyncing,
			final ArrayList<String> listNames, final String selectedListsKey) {
		final String userId = getSyncUserId();
		final String password = applicationUtility.getPreferences().getString(SYNC_PASSWORD, "");
		if (userId.equals("") || password.equals(""))
			return;
		if (skipIfSyncing && runningSyncs.get() > 0)
			return;
		runningSyncs.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> messages;
				try {
					synchronized (SYNC_LOCK) {
						messages = sync(userId, password, downloadLists, listNames != null ? listNames : getSelectedListNames(selectedListsKey), selectedListsKey);
					}
				} finally {
					runningSyncs.decrementAndGet();
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (onListsSyncedListener != null)
							onListsSyncedListener.onListsSynced();
						if (showMessages && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
							StringBuilder text = new StringBuilder();
							for (String message : messages)
								text.append(text.length() > 0 ? "\n" : "").append(message);
							new ApplicationUtility(activity).showAlertDialog(text.length() > 0 ? text.toString() : applicationUtility.getText(R.string.syncListsUpToDate));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The work of syncLists; returns the messages of each list.
	 */
	private ArrayList<String> sync(String userId, String password, boolean downloadLists, ArrayList<String> listNames, String selectedListsKey) {
		ArrayList<String> messages = new ArrayList<String>();
		ContentResolverHelper helper = new ContentResolverHelper(context, CONTENT_URI, PROVIDER_NAME);
		NotificationUtility notificationUtility = new NotificationUtility(context);
		SharedPreferences preferences = applicationUtility.getPreferences();

		for (String listName : listNames) {
			ParameterHelper params = new ParameterHelper();
			params.listName = listName;
			params.listContent = getListContentForSyncing(listName, params);
			boolean isNew = params.listId == null || params.listId.equals("");
			if (!isNew && hash(params.listContent).equals(preferences.getString(SYNCED_CONTENT + listName, "")))
				continue; // not changed since its last sync
			helper.syncList(userId, password, LIST_TYPE, params, false, null, notificationUtility);
			if (params.isSuccess) {
				if (isNew) // write the new server id into the list file
					setListContentFromSyncing(params.listContent, params, userId);
				markSynced(listName);
			}
			if (params.displayMessage != null && !params.displayMessage.equals(""))
				messages.add(params.displayMessage);
		}

		if (downloadLists) {
			ArrayList<ListContent> onlineLists = helper.getListsName(userId, password, LIST_TYPE, LIST_TYPE);
			if (onlineLists == null) {
				messages.add(applicationUtility.getText(R.string.messageInvalidEmailPassword));
				onlineLists = new ArrayList<ListContent>();
			}
			for (ListContent onlineList : onlineLists) {
				String listName = onlineList.getListName();
				boolean exists = new File(DataHelper.FULLPATH, listName + ".xml").exists();
				if (exists) {
					ParameterHelper local = new ParameterHelper();
					getListContentForSyncing(listName, local);
					if (!onlineList.getListID().equals(local.listId))
						continue; // another list of that name lives here
					ListContent cachedList = helper.getListFromLocalDB(onlineList.getListID());
					if (cachedList != null && onlineList.getCurrentTimeStamp() != null
							&& onlineList.getCurrentTimeStamp().equals(cachedList.getCurrentTimeStamp()))
						continue; // the server copy is the one this device last synced
				}
				ParameterHelper params = new ParameterHelper();
				notificationUtility.showSyncNotification(listName);
				if (helper.downloadList(userId, password, onlineList, params)) {
					params.listName = listName;
					params.listId = onlineList.getListID();
					setListContentFromSyncing(params.listContent, params, onlineList.getCreatedBy());
					markSynced(listName);
					if (!exists)
						addSelectedListNames(selectedListsKey, listName);
					messages.add(listName + applicationUtility.getText(R.string.messageListIsUpdated));
				} else if (!params.displayMessage.equals("")) {
					messages.add(params.displayMessage);
				}
			}
		}
		notificationUtility.cancelSyncNotification();
		return messages;
	}

	/**
	 * Records the list's current content as synced.
	 */
	private void markSynced(String listName) {
		ParameterHelper params = new ParameterHelper();
		params.listName = listName;
		applicationUtility.savePreferences(SYNCED_CONTENT + listName, hash(getListContentForSyncing(listName, params)));
	}

	private static String hash(String content) {
		return content == null ? "" : Integer.toHexString(content.hashCode()) + ":" + content.length();
	}

	/**
	 * The sync envelope of the list listName; sets params.listId to the list's server id.
	 */
	public abstract String getListContentForSyncing(String listName, ParameterHelper params);

	/**
	 * Writes a synced envelope as the list params.listName with server id params.listId; userId is
	 * the user the list comes from.
	 */
	public abstract void setListContentFromSyncing(String data, ParameterHelper params, String userId);
}
