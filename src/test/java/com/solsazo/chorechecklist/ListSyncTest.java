/*
 * Tests cloud sync of chore lists by picking the sync item in ChoreChecklistWidgetActivity's menu
 * and reading the message of the dialog that appears afterwards. To act as a second device,
 * newDevice copies the list files and default preferences into memory, wipes both and installs a
 * new connector provider. backTo puts one of those copies back, including the provider instance it
 * held. The activity field is shared by successive menuSync calls and is reset whenever the device
 * changes. One test calls ContentResolverHelper and the provider's cursor directly, and another
 * checks how selected list names are stored under a preference key.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solsazo.chorechecklist.Routine.FrequencyType;
import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;
import com.solsazo.stubs.CloudConnectorProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Cloud list sync from the due-date view's "sync list" item against the connector stand-in. A
 * second device is the same app with a fresh list folder, preferences and connector cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSyncTest {
	private final ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
	/**
	 * The System.nanoTime suffix gives each test instance its own account name, so two tests never
	 * sign in as the same user.
	 */
	private final String user = "sync" + System.nanoTime() + "@example.com";
	/**
	 * Preference key for lists shown in the widget view; saveHome adds to it, and the first test
	 * checks that a downloaded list is added under it too.
	 */
	private final String key = PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW;
	private ChoreChecklistWidgetActivity activity;
	/**
	 * The provider currently registered under the connector authority; newDevice replaces it and
	 * backTo reinstates a saved one, so each device keeps its own provider instance.
	 */
	private ContentProvider connector;

	@Before
	public void installConnector() {
		// Creates a new provider and registers it under AUTHORITY; this runs before each test and
		// again for every new device.
		connector = Robolectric.setupContentProvider(CloudConnectorProvider.class, CloudConnectorProvider.AUTHORITY);
	}

	/** Picks "sync list", signs in when asked, and returns the outcome the sync shows. */
	private String menuSync() throws Exception {
		// Built lazily and then reused, so repeated syncs on one device go through the same
		// activity until newDevice clears it.
		if (activity == null)
			activity = Robolectric.buildActivity(ChoreChecklistWidgetActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.syncList);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog whose custom view is a LinearLayout is treated as the sign-in form, with the
		// user at child 0 and the password at child 1. When no form appears, dialog holds whatever
		// alert was latest before, such as the previous sync's outcome.
		if (dialog != null && shadowOf(dialog).getView() instanceof LinearLayout) {
			LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
			((EditText) form.getChildAt(0)).setText(user);
			((EditText) form.getChildAt(1)).setText("secret");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Each round runs posted main-thread work and then sleeps 10 ms, which gives work
		// finishing off the main thread time to post its result; 1000 rounds cap the sleeping at
		// about ten seconds.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Any alert other than the one seen right after the click is taken as the outcome, and
			// its message is returned.
			if (latest != dialog)
				return shadowOf(latest).getMessage().toString();
			Thread.sleep(10);
		}
		throw new AssertionError("the sync did not finish");
	}

	/**
	 * Builds one Weekly routine with interval 1 whose chores are all due at day(0), saves it as
	 * listName and marks that list selected under key.
	 */
	private void saveHome(String listName, String... chores) {
		ArrayList<Chore> list = new ArrayList<Chore>();
		for (String chore : chores)
			list.add(ChoreModelTest.chore(chore, ChoreModelTest.day(0)));
		ChoreModelTest.saveList(app, listName, ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, list.toArray(new Chore[0])));
		app.addSelectedListNames(key, listName);
	}

	/**
	 * Always reads the list "Home" and only its first routine.
	 */
	private ArrayList<String> choreNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Chore chore : ChoreModelTest.loadList(app, "Home").getRoutines().get(0).getChores())
			names.add(chore.getName());
		return names;
	}

	/** Switches to a new device and returns the state of the one left. */
	private Object[] newDevice() throws Exception {
		// Each file in the list folder is read into memory by name and then deleted, so the next
		// device starts with an empty folder.
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (File file : new File(DataHelper.FULLPATH).listFiles()) {
			files.put(file.getName(), Files.readAllBytes(file.toPath()));
			file.delete();
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// Snapshot layout read back by backTo: index 0 holds the file map, 1 a copy of the
		// preferences, 2 the provider.
		Object[] device = { files, new HashMap<String, Object>(preferences.getAll()), connector };
		// commit writes synchronously, so the next activity cannot see the old device's
		// preferences.
		preferences.edit().clear().commit();
		installConnector();
		// Forces menuSync to build a fresh activity against the new state.
		activity = null;
		return device;
	}

	@SuppressWarnings("unchecked")
	private void backTo(Object[] device) throws Exception {
		// Wipes the current device first; the snapshot newDevice returns here is discarded.
		newDevice();
		for (Map.Entry<String, byte[]> file : ((Map<String, byte[]>) device[0]).entrySet())
			Files.write(new File(DataHelper.FULLPATH, file.getKey()).toPath(), file.getValue());
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Each value is put back with the editor method matching its boxed type.
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) device[1]).entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) editor.putString(entry.getKey(), (String) value);
			else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
			else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
		}
		editor.commit();
		// Re-registering the saved instance replaces the provider that newDevice just installed,
		// so the device gets its own connector cache back.
		connector = (ContentProvider) device[2];
		ShadowContentResolver.registerProviderInternal(CloudConnectorProvider.AUTHORITY, connector);
	}

	@Test
	public void uploadedListReachesASecondDeviceAndChangesTravelBothWays() throws Exception {
		saveHome("Home", "Dishes");
		assertEquals("Home is updated.", menuSync());
		// The upload writes a serverId attribute into the local Home.xml, which links the file to
		// its copy on the server.
		assertTrue(new String(Files.readAllBytes(new File(DataHelper.FULLPATH, "Home.xml").toPath())).contains("serverId="));

		// first keeps device one's files, preferences and provider for backTo.
		Object[] first = newDevice();
		assertEquals("Home is updated.", menuSync());
		assertEquals(Arrays.asList("Dishes"), choreNames());
		// Downloading also adds the list to the widget selection on the new device.
		assertTrue(app.isListSelected(key, "Home"));

		Checklist home = ChoreModelTest.loadList(app, "Home");
		Chore laundry = ChoreModelTest.chore("Laundry", ChoreModelTest.day(0));
		laundry.setRoutine(home.getRoutines().get(0));
		home.getRoutines().get(0).getChores().add(laundry);
		// Saved through DataHelper rather than the UI, so the next sync has a local change to
		// upload.
		new DataHelper(app).saveList(home);
		assertEquals("Home is updated.", menuSync());

		backTo(first);
		// Device one still holds only Dishes locally, so this sync has to pull Laundry from the
		// server.
		assertEquals("Home is updated.", menuSync());
		assertEquals(Arrays.asList("Dishes", "Laundry"), choreNames());
		// Nothing has changed on either side since the last sync, so the sync reports that the
		// lists are up to date.
		assertEquals("The lists are up to date.", menuSync());
	}

	@Test
	public void sameNameFromAnotherDeviceGetsTheDuplicateMessage() throws Exception {
		saveHome("Home", "Dishes");
		assertEquals("Home is updated.", menuSync());

		// Device two has its own local Home that was never synced and so has no serverId.
		newDevice();
		saveHome("Home", "Windows");
		assertEquals("Home already exists on the server.", menuSync());
		// The refused list keeps its local chore and is not replaced by the server's Dishes.
		assertEquals(Arrays.asList("Windows"), choreNames());
	}

	@Test
	public void unchangedListIsNotUploadedAgainAndEveryRowIsRead() throws Exception {
		saveHome("Home", "Dishes");
		assertEquals("Home is updated.", menuSync());
		Uri uri = Uri.parse("content://" + CloudConnectorProvider.AUTHORITY + "/" + UriHelper.URI_LIST);
		ContentResolverHelper helper = new ContentResolverHelper(app, uri, CloudConnectorProvider.AUTHORITY);
		// Returns the server's lists for this user, including the timestamp of Home after the
		// first upload.
		ArrayList<ListContent> online = helper.getListsName(user, "secret", "Chorechecklist", "Chorechecklist");
		ParameterHelper params = new ParameterHelper();
		params.listName = "Home";
		// Builds the sync content from the local Home, which is unchanged since the upload.
		params.listContent = app.getListContentForSyncing("Home", params);
		assertTrue(helper.syncList(user, "secret", "Chorechecklist", params, true, online, null));
		// An unchanged timestamp shows that the second syncList call did not write Home again.
		assertEquals(online.get(0).getCurrentTimeStamp(), helper.getListsName(user, "secret", "Chorechecklist", "Chorechecklist").get(0).getCurrentTimeStamp());

		// the usual loop over a fresh cursor
		Cursor cursor = app.getContentResolver().query(uri, new String[] { "namelistonly" }, "", new String[] { user, "secret", "Chorechecklist" }, "");
		// A new cursor starts before its first row, so moveToNext visits every row, here only the
		// single list of this user.
		int rows = 0;
		while (cursor.moveToNext())
			rows++;
		assertEquals(1, rows);
	}

	@Test
	public void selectedListNamesPerKey() {
		// With no chores given this still saves a list named Home, so Home counts as an existing
		// list; "Gone" has no file.
		saveHome("Home");
		app.updateSelectedListNames("k", new ArrayList<String>(Arrays.asList("Home", "Gone")));
		// The one-argument form drops names with no saved list, while passing false returns every
		// stored name.
		assertEquals(Arrays.asList("Home"), app.getSelectedListNames("k"));
		assertEquals(Arrays.asList("Home", "Gone"), app.getSelectedListNames("k", false));
		// Adding a name that is already stored leaves a single entry.
		app.addSelectedListNames("k", "Home");
		app.deleteSelectedListNames("k", "Gone");
		assertEquals(Arrays.asList("Home"), app.getSelectedListNames("k", false));
		assertTrue(app.isListSelected("k", "Home"));
		app.deleteSelectedListNamesByKey("k");
		// After the key is deleted the result is an empty list that the caller can add to.
		ArrayList<String> none = app.getSelectedListNames("k", false);
		none.add("x");
		assertEquals(Arrays.asList("x"), none);
	}
}
