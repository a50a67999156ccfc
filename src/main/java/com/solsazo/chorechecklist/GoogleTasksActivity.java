/*
 * Syncs the chores from the lists chosen for the widget view with a Google Tasks task list whose
 * title matches the app's display name. The sync button runs getResultsFromApi, which checks Play
 * Services, then a chosen account, then the network. Each failed check except the network opens a
 * prompt, and the prompt's result comes back through onActivityResult or the permission callback,
 * which calls getResultsFromApi again. Once every check passes, MakeRequestTask talks to the
 * service on a background thread using the chore snapshot taken in onCreate. Failures go to
 * onCancelled, which can restart the chain through the Play Services dialog or the authorization
 * screen.
 */
package com.solsazo.chorechecklist;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.NotificationUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class GoogleTasksActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Preference key for the chosen account; log off stores an empty string here, and
     * chooseAccount treats empty the same as absent.
     */
    private static final String PREF_ACCOUNT_NAME  = "accountName";
    /**
     * Request codes that onActivityResult uses to tell apart the results of the Play Services
     * dialog, the account picker and the authorization screen.
     */
    static final int REQUEST_ACCOUNT_PICKER        = 1000;
    static final int REQUEST_AUTHORIZATION         = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES  = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * The one OAuth scope requested gives read and write access to Google Tasks, which the sync
     * needs to create lists and update tasks.
     */
    private static final String[] SCOPES           = { "https://www.googleapis.com/auth/tasks" };
    private TextView currentGoogleAccount;
    private Button syncButton;
    private Button logOffButton;
    private TextView statusText;
    /**
     * Created in onCreate with no account. The account name is set later, either from preferences
     * in chooseAccount or from the account picker.
     */
    GoogleAccountCredential mCredential;
    private ApplicationUtility applicationUtility;
    private ChoreChecklistApplication choreChecklistApplication;
    private DataHelper dataHelper;
    /**
     * Filled once in onCreate and handed by reference to each MakeRequestTask, which reads it and
     * sets finish dates on its chores.
     */
    private ArrayList<Chore> chores = new ArrayList<Chore>();
    private NotificationUtility notificationUtility;

    @Override
    public void onCreate(Bundle savedInstanceState){
        applicationUtility = new ApplicationUtility(this);
        choreChecklistApplication = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
        dataHelper = new DataHelper(this);
        super.onCreate(savedInstanceState);
        applicationUtility.setActivityTheme(this);

        // Chores are gathered once, when the screen opens, so a sync works on that snapshot. The
        // order is overdue, today, upcoming, then no due date. findTaskInChoreList takes the first
        // name match, so among chores sharing a name the earlier group wins.
        ArrayList<Routine> routines = ChoreChecklistHelper.loadRoutines(
                this, PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, true);
        ArrayList<Chore> overdueChores = new ArrayList<Chore>();
        ArrayList<Chore> dueTodayChores = new ArrayList<Chore>();
        ArrayList<Chore> upcomingChores = new ArrayList<Chore>();
        ArrayList<Chore> noDueDateChores = new ArrayList<Chore>();

        ChoreChecklistHelper.groupChores(routines,
                overdueChores, dueTodayChores, upcomingChores, noDueDateChores, applicationUtility);

        if(overdueChores.size() > 0)
            chores.addAll(overdueChores);
        if(dueTodayChores.size() > 0)
            chores.addAll(dueTodayChores);
        if(upcomingChores.size() > 0)
            chores.addAll(upcomingChores);
        if(noDueDateChores.size() > 0)
            chores.addAll(noDueDateChores);

        setContentView(R.layout.google_tasks);

        choreChecklistApplication.setDisplayTitleAndIcon(this,
                applicationUtility.getText(R.string.titleSyncWithGoogleTasks), "",
                R.mipmap.chorechecklist, true);
        syncButton = (Button)findViewById(R.id.syncButton);
        statusText = (TextView)findViewById(R.id.syncStatus);
        currentGoogleAccount = (TextView)findViewById(R.id.currentGoogleAccount);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getResultsFromApi returns as soon as a prompt is shown or the task is started,
                // so the button is enabled again before the sync itself ends.
                syncButton.setEnabled(false);
                statusText.setText("");
                getResultsFromApi();
                syncButton.setEnabled(true);
            }
        });
        logOffButton = (Button)findViewById(R.id.logOffButton);
        logOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After this, getSelectedAccountName is null and the saved name is empty. The next
                // sync therefore reaches chooseAccount and opens the account picker instead of
                // reusing a name.
                mCredential.setSelectedAccount(null);
                currentGoogleAccount.setText("");
                applicationUtility.savePreferences(PREF_ACCOUNT_NAME, "");
            }
        });

        // The credential stays without an account until chooseAccount or the picker result sets
        // one. The back-off sets the retry timing the credential uses when requesting tokens.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        // Only the label is filled here; the credential gets the saved name on the first sync,
        // when chooseAccount finds it in preferences.
        currentGoogleAccount.setText(applicationUtility.getPreferences().getString(PREF_ACCOUNT_NAME, ""));
        notificationUtility = new NotificationUtility(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returning true for every item marks each menu selection as handled, not only the home
        // button.
        return true;
    }

    /**
     * The checks run in a fixed order, because an account cannot be chosen without Play Services
     * and a request needs both. Only the network failure ends the chain with a message; the other
     * two branches resume it from their callbacks.
     */
    private void getResultsFromApi() {
        if (! isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (! isDeviceOnline()) {
            statusText.setText("No network connection available.");
        } else {
            new MakeRequestTask(mCredential, chores, dataHelper).execute();
        }
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // When the error is not one the user can resolve, no dialog or message is shown and the
        // sync does nothing.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog reports back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES, where a
        // RESULT_OK retries the sync.
        Dialog dialog = apiAvailability.getErrorDialog(
                GoogleTasksActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            String accountName = applicationUtility.getPreferences().getString(PREF_ACCOUNT_NAME, null);
            if ((accountName != null) && !accountName.equalsIgnoreCase("")) {
                mCredential.setSelectedAccountName(accountName);
                currentGoogleAccount.setText(accountName);
                // The credential now has an account name, so this call goes past the account check
                // to the network check and the task.
                getResultsFromApi();
            } else {
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                } else {
                    statusText.setText(
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.");
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // Saving the name lets later syncs skip the picker through chooseAccount's
                        // preference branch.
                        applicationUtility.savePreferences(PREF_ACCOUNT_NAME, accountName);
                        mCredential.setSelectedAccountName(accountName);
                        currentGoogleAccount.setText(accountName);
                        getResultsFromApi();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    getResultsFromApi();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Hands the result to EasyPermissions, which calls the callbacks below and reruns the
        // method annotated with this request code.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    /**
     * Being an inner class, it uses the activity's applicationUtility, statusText and
     * notificationUtility. The String list it returns holds the status lines shown when the sync
     * ends.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private com.google.api.services.tasks.Tasks mService = null;
        private Exception mLastError = null;
        /**
         * The task list is found by comparing this title case-insensitively, so a list renamed on
         * Google Tasks is treated as missing and a new one is created.
         */
        private String taskListName = applicationUtility.getText(R.string.appDisplayName);
        private ArrayList<Chore> chores;
        private DataHelper dataHelper;

        MakeRequestTask(GoogleAccountCredential credential, ArrayList<Chore> chores, DataHelper dataHelper) {
            this.chores = chores;
            this.dataHelper = dataHelper;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from preferences when one is stored there, and otherwise falls
            // back to the library's default service URL.
            mService = new com.google.api.services.tasks.Tasks.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(applicationUtility.getText(R.string.appName))
                    .setRootUrl(applicationUtility.getPreferences().getString(PreferencesActivity.GOOGLE_TASKS_ROOT_URL,
                            com.google.api.services.tasks.Tasks.DEFAULT_ROOT_URL))
                    .build();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);

                List<String> result = new ArrayList<String>();
                result.add("Failed to sync with Google Tasks.\n");
                // The exception may have no cause; fall back to its own message
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                result.add("Error: " + cause.getMessage());

                return result;
            }
        }
        private List<String> getDataFromApi() throws IOException {
            // When the account has no task lists at all, or the list call returns nothing, results
            // stays empty and onPostExecute reports "No results returned."
            List<String> results = new ArrayList<String>();

            // List the tasklists.
            TaskLists result = mService.tasklists().list().execute();
            if(result != null && result.getItems() != null) {
                // Search for the task list name
                TaskList tlist = findTaskList(result, taskListName);
                if(tlist == null) {
                    // Create the task list
                    createTaskList(results);
                } else {
                    results.add(taskListName + " exists in Google Tasks. Syncing...");

                    // Get all the tasks from Google Tasks
                    com.google.api.services.tasks.model.Tasks allTasks = mService.tasks().list(tlist.getId()).execute();
                    // The service returns the tasks a page at a time; the later pages' tasks are
                    // added to the first page's, so every task is matched below.
                    com.google.api.services.tasks.model.Tasks page = allTasks;
                    // The items check is needed because later pages are added to the first page's
                    // list. If the first page has no items, no further pages are fetched.
                    while(page != null && page.getNextPageToken() != null && allTasks.getItems() != null) {
                        page = mService.tasks().list(tlist.getId()).setPageToken(page.getNextPageToken()).execute();
                        if(page.getItems() != null)
                            allTasks.getItems().addAll(page.getItems());
                    }
                    // Completed chores are grouped by their helper's file name, so each file is
                    // written once after all tasks are read, not once per task.
                    Hashtable<String, ArrayList<Chore>> doneChoresByFileName = new Hashtable<String, ArrayList<Chore>>();
                    if (allTasks != null && allTasks.getItems() != null) {
                        List<Task> tasks = allTasks.getItems();
                        // Set the Chore's finished dates and progress as per the tasks' completed dates and status
                        for (Task t : tasks) {
                            Chore c = findTaskInChoreList(t);
                            if(c != null) {
                                Date completed = null;
                                Date due = null;
                                if(t.getCompleted() != null)
                                    completed = new Date(t.getCompleted().getValue());
                                if(t.getDue() != null)
                                    due = new Date(t.getDue().getValue());
                                // Because && binds tighter than ||, this reads as (finished,
                                // completed and finished before completed) or (never finished and
                                // completed). For example, a chore finished on the 3rd whose task
                                // was completed on the 5th takes the 5th, while a completion on
                                // the 2nd is ignored.
                                if(c.getFinishedDate() != null && completed != null && c.getFinishedDate().getDate().before(completed) ||
                                        c.getFinishedDate() == null && completed != null) {
                                    c.setFinishedDate(new DateTime(completed));
                                    c.setProgress(100);
                                    // A recurring chore gets its next due date from the new finish
                                    // date. Its task is reopened with that due date and a
                                    // needsAction status, so it appears again on Google Tasks,
                                    // while a one-time chore's task stays completed.
                                    if(!c.isOneTimeChore()) {
                                        // update the task's due date
                                        c.calculateDueDate();
                                        t.setDue(new com.google.api.client.util.DateTime(c.getDueDate().getDate()));
                                        t.setCompleted(null);
                                        t.setStatus("needsAction");
                                        mService.tasks().update(tlist.getId(), t.getId(), t).execute();
                                    }

                                    ArrayList<Chore> doneChoresPerFile = doneChoresByFileName.get(c.getHelper().getFileName());
                                    if(doneChoresPerFile == null) {
                                        doneChoresPerFile = new ArrayList<Chore>();
                                        doneChoresByFileName.put(c.getHelper().getFileName(), doneChoresPerFile);
                                    }
                                    doneChoresPerFile.add(c);
                                } else if(c.getDueDate() != null && due != null && c.getDueDate().getDate().after(due)) {
                                    // update the task's due date
                                    t.setDue(new com.google.api.client.util.DateTime(c.getDueDate().getDate()));
                                    mService.tasks().update(tlist.getId(), t.getId(), t).execute();
                                }
                            }
                        }

                        if(doneChoresByFileName.size() > 0) {
                            // Save the done chores to the file
                            Set<String> keys = doneChoresByFileName.keySet();
                            for(String k: keys) {
                                // All chores in one group share a file name, so the helper of the
                                // first one saves the whole group.
                                Chore c = doneChoresByFileName.get(k).get(0);
                                c.getHelper().saveList(doneChoresByFileName.get(k));
                            }
                        }
                    }

                    // Add the chores that are not yet in Google Tasks
                    // On Google Tasks, search for the Chore's name
                    for(Chore chore: chores) {
                        // When allTasks is null or empty, every chore is inserted. Tasks inserted
                        // during this loop are not in allTasks, so several chores sharing a name each
                        // get a task.
                        Task t = findChoreInTasks(allTasks, chore);
                        if(t == null) {
                            // Not found so add to Google Tasks
                            insertTask(tlist, chore);
                        }
                    }
                }
            }

            return results;
        }

        /**
         * Titles are matched case-insensitively, and the first match is returned, so several
         * chores with one name all find the same task.
         */
        private Task findChoreInTasks(com.google.api.services.tasks.model.Tasks ts, Chore c) {
            Task t = null;
            if(ts != null && ts.getItems() != null) {
                // Loop through the tasks searching for the chore's name
                for(Task task: ts.getItems()) {
                    if(task.getTitle().equalsIgnoreCase(c.getName())) {
                        t = task;
                        break;
                    }
                }
            }

            return t;
        }

        private Chore findTaskInChoreList(Task t) {
            Chore c = null;
            for(Chore chore: chores) {
                // Null entries in the snapshot are skipped; otherwise the first chore whose name
                // matches the title wins.
                if(chore != null && chore.getName().equalsIgnoreCase(t.getTitle())) {
                    c = chore;
                    break;
                }
            }

            return c;
        }

        private TaskList findTaskList(TaskLists taskLists, String tasklistName) {
            TaskList tlist = null;
            List<TaskList> tlists = taskLists.getItems();
            for(TaskList t: tlists) {
                // Lists with no title are skipped, and the first title that matches
                // case-insensitively is used.
                if(t.getTitle() != null && t.getTitle().equalsIgnoreCase(tasklistName)) {
                    tlist = t;
                    break;
                }
            }

            return tlist;
        }

        private void createTaskList(List<String> results) throws IOException {
            // A new list receives every chore in the snapshot with no completion step, since it
            // has no tasks yet whose state could be read back.
            results.add(taskListName + " doesn't exist. Create it in Google Tasks...");
            TaskList taskList = new TaskList().setTitle(taskListName);
            TaskList createdTaskList = mService.tasklists().insert(taskList).execute();
            if(createdTaskList != null) {
                // Add the chores as tasks on Google Tasks
                for(Chore chore: chores) {
                    results.add("Add task: " + chore.getName());
                    insertTask(createdTaskList, chore);
                }
            }
        }

        private void insertTask(TaskList taskList, Chore chore) throws IOException {
            // Only the name, and the due date and note when present, go to the new task; a chore's
            // finished state is not copied.
            Task t = new Task().setTitle(chore.getName());
            if(chore.getDueDate() != null)
                t.setDue(new com.google.api.client.util.DateTime(chore.getDueDate().getDate()));
            if(chore.getNote() != null)
                t.setNotes(chore.getNote());
            mService.tasks().insert(taskList.getId(), t).execute();
        }

        @Override
        protected void onPreExecute() {
            statusText.setText("Syncing with Google Tasks ...");
            // All of the app's notifications are cleared before the sync notification is shown, so
            // it is the only one left while the task runs.
            notificationUtility.cancelAll();
            notificationUtility.showSyncNotification("Syncing with Google Tasks ...");
        }

        @Override
        protected void onPostExecute(List<String> output) {
            notificationUtility.cancelSyncNotification();
            String messageText = "";
            // The empty case covers a run that had no task lists to work on. Any other output gets
            // a success line appended before its lines are joined for display.
            if (output == null || output.size() == 0) {
                messageText = "No results returned.";
                statusText.setText("No results returned.");
            } else {
                messageText = "Syncing finished successfully";
                output.add("Syncing finished successfully");
                statusText.setText(TextUtils.join("\n", output));
            }
            notificationUtility.showSyncNotification(R.mipmap.chorechecklist, "Syncing with Google Tasks", messageText);
        }

        @Override
        protected void onCancelled() {
            // A Play Services error reopens that dialog, and an authorization error starts the
            // consent screen, whose RESULT_OK in onActivityResult retries the sync. Other errors
            // only show their message.
            notificationUtility.cancelSyncNotification();
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            GoogleTasksActivity.REQUEST_AUTHORIZATION);
                } else {
                    statusText.setText("The following error occurred:\n"
                            + mLastError.getMessage());
                }
            } else {
                statusText.setText("Request cancelled.");
            }
        }
    }
}
