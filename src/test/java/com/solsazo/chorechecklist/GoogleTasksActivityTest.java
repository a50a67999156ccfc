/*
 * Drives GoogleTasksActivity's sync button against a local TasksServer that accepts one token,
 * with the Play services and auth shadows supplying that token. setUp points the app at the server
 * through a preference, registers and permits the account, saves a Home list with one weekly chore
 * due today and selects it for the widget view. AsyncTasks run on a single-thread executor, so
 * sync can wait for the background work and then idle the main looper. Each test compares the
 * status text, the tasks held by the server and the chores reloaded from disk.
 */
package com.solsazo.chorechecklist;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.api.services.tasks.model.Task;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.stubs.ShadowGoogleApiAvailability;
import com.solsazo.stubs.ShadowGoogleAuthUtil;
import com.solsazo.stubs.TasksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Tasks sync against the stand-ins: TasksServer on 127.0.0.1 and the Play services and
 * token shadows. The host's part (account picked, GET_ACCOUNTS granted) is done in setUp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class GoogleTasksActivityTest
{
    private static final String ACCOUNT = "user@example.com";
    // Single-threaded, so a task submitted after the sync work can only run once that work is
    // done.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Application app;
    private TasksServer server;
    private String taskListName;

    @Before
    public void setUp() throws Exception
    {
        this.app = RuntimeEnvironment.getApplication();
        this.server = new TasksServer(ShadowGoogleAuthUtil.TOKEN);
        // The server's task list is looked up by the app's display name.
        this.taskListName = this.app.getString(R.string.appDisplayName);
        ApplicationUtility utility = new ApplicationUtility(this.app);
        // Stores the server's root URL in the preference the activity reads to reach Google Tasks.
        utility.savePreferences(PreferencesActivity.GOOGLE_TASKS_ROOT_URL, this.server.getRootUrl());
        utility.savePreferences("accountName", ACCOUNT);
        shadowOf(this.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(this.app)).addAccount(new Account(ACCOUNT, "com.google"));
        // AsyncTasks go to this executor instead of the default one, letting sync wait on it.
        ShadowPausedAsyncTask.overrideExecutor(this.executor);

        Checklist checklist = new Checklist("Home");
        Routine routine = new Routine();
        routine.setName("Weekly");
        routine.setFrequencyNumber(1);
        routine.setFrequencyType(Routine.FrequencyType.Weekly);
        routine.setShowInWidget(true);
        Chore chore = new Chore("Vacuum", "Living room");
        chore.setRoutine(routine);
        chore.setDueDate(DateTime.today());
        routine.setChores(new ArrayList<Chore>(Arrays.asList(chore)));
        checklist.setRoutines(new ArrayList<Routine>(Arrays.asList(routine)));
        new DataHelper(this.app).saveList(checklist);
        ((ChoreChecklistApplication) ChoreChecklistApplication.getInstance())
                .addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, "Home");
    }

    @After
    public void tearDown()
    {
        this.server.stop();
        // Stops the server and the executor so neither outlives the test.
        this.executor.shutdownNow();
    }

    @Test
    public void firstSyncCreatesTheListAndOneTaskPerChore() throws Exception
    {
        String status = sync(Robolectric.setupActivity(GoogleTasksActivity.class));

        // The status log has a line for each task added and ends with the finished message. The
        // status itself is the failure text.
        assertTrue(status, status.contains("Add task: Vacuum") && status.endsWith("Syncing finished successfully"));
        List<Task> tasks = this.server.getTasks(this.taskListName);
        assertEquals(1, tasks.size());
        assertEquals("Vacuum", tasks.get(0).getTitle());
        assertEquals("Living room", tasks.get(0).getNotes());
        // The task's due value is the chore's due date in milliseconds.
        assertEquals(loadChore("Vacuum").getDueDate().getDate().getTime(), tasks.get(0).getDue().getValue());
    }

    @Test
    public void completedTaskChecksOffTheChoreAndNewChoresAreAdded() throws Exception
    {
        sync(Robolectric.setupActivity(GoogleTasksActivity.class));
        Task task = this.server.getTasks(this.taskListName).get(0);
        // Marks the task completed before the second sync, as if it had been done in Google Tasks.
        task.setStatus("completed").setCompleted(new com.google.api.client.util.DateTime(System.currentTimeMillis()));
        // a chore made after the first sync
        Checklist checklist = new Checklist("Home");
        new DataHelper(this.app).loadList("Home", true, checklist);
        Chore dust = new Chore("Dust", "");
        Routine routine = checklist.getRoutines().get(0);
        dust.setRoutine(routine);
        dust.setDueDate(DateTime.tomorrow());
        routine.getChores().add(dust);
        new DataHelper(this.app).saveList(checklist);

        String status = sync(Robolectric.setupActivity(GoogleTasksActivity.class));

        assertTrue(status, status.endsWith("Syncing finished successfully"));
        Chore vacuum = loadChore("Vacuum");
        assertNotNull(vacuum.getFinishedDate());
        // The completion is pulled into the app: the chore is checked off and its weekly due date
        // moves past today.
        assertTrue(vacuum.getDueDate().after(DateTime.today(), true));
        List<Task> tasks = this.server.getTasks(this.taskListName);
        assertEquals(2, tasks.size());
        // The completed task is reopened as needsAction and given the chore's new due date.
        assertEquals("needsAction", tasks.get(0).getStatus());
        assertEquals(vacuum.getDueDate().getDate().getTime(), tasks.get(0).getDue().getValue());
        // The chore added locally after the first sync becomes a second task.
        assertEquals("Dust", tasks.get(1).getTitle());
    }

    @Test
    public void tasksPastTheFirstPageAreMatched() throws Exception
    {
        // more chores than the service returns on one page
        Checklist checklist = new Checklist("Home");
        new DataHelper(this.app).loadList("Home", true, checklist);
        Routine routine = checklist.getRoutines().get(0);
        for (int i = 1; i <= 20; i++)
        {
            Chore chore = new Chore("Chore " + i, "");
            chore.setRoutine(routine);
            chore.setDueDate(DateTime.tomorrow());
            routine.getChores().add(chore);
        }
        new DataHelper(this.app).saveList(checklist);
        sync(Robolectric.setupActivity(GoogleTasksActivity.class));
        List<Task> tasks = this.server.getTasks(this.taskListName);
        // Index 20 is the last of the 21 tasks: Vacuum plus the 20 chores added here.
        Task last = tasks.get(20);
        last.setStatus("completed").setCompleted(new com.google.api.client.util.DateTime(System.currentTimeMillis()));

        sync(Robolectric.setupActivity(GoogleTasksActivity.class));

        assertEquals(21, tasks.size());
        // The chore behind the last task is checked off, so the second sync matched that task as
        // well.
        assertNotNull(loadChore(last.getTitle()).getFinishedDate());
    }

    @Test
    public void refusedTokenNoServerOrNoNetworkShowInTheStatus() throws Exception
    {
        GoogleTasksActivity activity = Robolectric.setupActivity(GoogleTasksActivity.class);
        // The server refuses any token but its own, and the status shows the 401.
        ShadowGoogleAuthUtil.token = "revoked";
        assertTrue(sync(activity).contains("401 Unauthorized"));
        ShadowGoogleAuthUtil.token = ShadowGoogleAuthUtil.TOKEN;
        // With the server stopped, the request fails and the status starts with the general error
        // text.
        this.server.stop();
        assertTrue(sync(activity).startsWith("The following error occurred:"));
        // With no active network, the status is only the no-connection message.
        shadowOf((ConnectivityManager) this.app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No network connection available.", sync(activity));
    }

    /** Clicks Sync, waits for the background task and runs its result on the main looper. */
    private String sync(GoogleTasksActivity activity) throws Exception
    {
        activity.findViewById(R.id.syncButton).performClick();
        // The empty task runs only after the sync work ahead of it, so get waits, up to 30
        // seconds, for the sync to end.
        this.executor.submit(new Runnable() { public void run() { } }).get(30, TimeUnit.SECONDS);
        // Runs the task's result on the main thread so the status view is updated before it is
        // read.
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.syncStatus)).getText().toString();
    }

    private Chore loadChore(String name)
    {
        // Reloads every widget-view list and returns the first chore with that name, or null if
        // none has it.
        for (Routine routine : ChoreChecklistHelper.loadRoutines(this.app, PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, true))
        {
            for (Chore chore : routine.getChores())
            {
                if (chore.getName().equals(name))
                {
                    return chore;
                }
            }
        }
        return null;
    }
}
