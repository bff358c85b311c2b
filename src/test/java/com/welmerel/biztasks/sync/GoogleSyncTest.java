/*
 * Runs the app's Google Tasks sync against a local GoogleTasksServer. A second Tasks client built
 * in setUp acts as another device of the same account, writing and reading the same server. One
 * test signs in through the account chooser and the consent screen, forcing a fixed interleaving
 * of the sign-in thread and the drawer, and checks the account the screen ends on. Another makes
 * changes on both sides and checks that each reaches the other, including after an expired token
 * and a list deleted remotely. A third checks task order across a long list. Each sync goes
 * through SyncService's binder, and helpers read lists, tasks, accounts and unsent changes back
 * from the provider.
 */
package com.welmerel.biztasks.sync;

import static com.welmerel.biztasks.Fixtures.count;
import static com.welmerel.biztasks.Fixtures.newTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.tasks.server.GoogleTasksServer;
import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.database.TaskContentProvider;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.ui.TaskListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GoogleSyncTest {

    private static final String NAME = "ann@example.com";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/tasks";
    /**
     * Provider authority under which the sync state and sync requests for the account are looked
     * up.
     */
    private static final String AUTHORITY = "com.welmerel.biztasks.taskprovider";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = new Account(NAME, "com.google");
    private Tasks server;

    @Before
    public void setUp() throws Exception {
        Host.contentService();
        String root = GoogleTasksServer.start();
        // Points the app at the local server's root URL, so every API call the app makes goes
        // there.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("google_tasks_root_url", root).commit();
        // Registers the Google account with the shadow AccountManager so the chooser result and
        // token lookups can find it.
        shadowOf(AccountManager.get(context)).addAccount(account);
        // Another device of the account, talking to the same server
        server = new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new GoogleCredential().setAccessToken("local-" + NAME)).setRootUrl(root).setApplicationName("test").build();
    }

    @Test
    public void addingTheAccountThroughTheChooserBringsItsListsAndTasks() throws Exception {
        TaskList errands = server.tasklists().insert(new TaskList().setTitle("Errands")).execute();
        server.tasks().insert(errands.getId(), new Task().setTitle("Buy milk").setNotes("2 l")).execute();
        // The user has not yet allowed the app to reach the account's tasks.
        AccountManager.get(context).setUserData(account, SCOPE, "false");

        // the main screen offers to add an account on a first run
        TaskListActivity activity = (TaskListActivity) Host.launch();
        // A first run starts with the Local account only.
        assertEquals("[Local]", accountTitles());
        Spinner accounts = ReflectionHelpers.getField(activity, "mAccountSpinner");
        // Before any account is added, the screen's selected account is whatever sits first in the
        // spinner.
        assertEquals(((BizAccount) accounts.getItemAtPosition(0)).getId(), activity.mSelectedAccount);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Clicking the dialog's first item must start the account chooser for a result, with
        // request code 10012.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10012, chooser.requestCode);
        // Answers the chooser the way AccountManager's chooser does, with the account name and
        // type as extras.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, NAME).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));

        // A one-element array lets the lambda below keep the request it found.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        // past the main screen's notification permission request
        Await.until("consent screen", () -> (consent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && consent[0].requestCode == 10014);
        // Access is granted before the consent result is delivered, so the sign-in that the result
        // starts finds the scope allowed.
        AccountManager.get(context).setUserData(account, SCOPE, "true");
        // The order that lets the drawer fall back to Local: the sign-in's account insert reloads
        // the drawer, which binds the accounts with Local selected, and the sign-in ends between
        // that binding and the report of its selection. The sign-in thread waits at its insert
        // until the drawer has the reloaded accounts and is about to bind them.
        CountDownLatch reloaded = new CountDownLatch(1);
        Thread[] signIn = new Thread[1];
        // Each AsyncTask started from here runs on a new thread whose handle is kept, which lets
        // the observer below tell the sign-in thread from others.
        ShadowPausedAsyncTask.overrideExecutor(task -> (signIn[0] = new Thread(task)).start());
        // A ContentObserver made with a null handler is called directly on the notifying thread,
        // so the sign-in thread blocks inside its account insert until the latch opens.
        context.getContentResolver().registerContentObserver(TaskContentProvider.ACCOUNT_CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (Thread.currentThread() == signIn[0]) Uninterruptibles.awaitUninterruptibly(reloaded);
            }
        });
        ListView drawer = activity.findViewById(R.id.menu_list);
        drawer.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Posted to the main looper, this runs after the drawer has taken the reloaded
                // accounts. It releases the sign-in thread and then joins it, so the sign-in
                // finishes before the main thread goes on to report the drawer's selection.
                new Handler(Looper.getMainLooper()).post(() -> {
                    reloaded.countDown();
                    Uninterruptibles.joinUninterruptibly(signIn[0]);
                });
            }
        });
        // Delivering the consent result starts the sign-in, which meets the observer and the latch
        // set up above.
        shadowOf(activity).receiveResult(consent[0].intent, Activity.RESULT_OK, null);
        Host.settle();
        // The accounts the drawer and the settings list
        assertEquals("[" + NAME + ", Local]", accountTitles());
        assertEquals(NAME, PreferenceManager.getDefaultSharedPreferences(context).getString("selectedaccount", null));
        // Sign-in must mark the account syncable for the provider and request at least one sync.
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests > 0);
        // the account the main screen shows
        assertEquals(NAME, activity.mSelectedAccount);
        assertEquals(NAME, ((BizAccount) accounts.getSelectedItem()).getId());

        // The server holds its default list plus Errands, so after the first sync the account has
        // both, with the task and its notes.
        sync();
        assertEquals("[My Tasks, Errands]", titles(lists()).toString());
        List<BizTask> tasks = tasks(lists().get(1));
        assertEquals("[Buy milk]", titles(tasks).toString());
        assertEquals("2 l", tasks.get(0).getNotes());
        Host.settle();
        // The activity's "norm" field holds the lists in a different order from the provider
        // query, with Errands first.
        assertEquals("[Errands, My Tasks]", titles(Arrays.asList((Object[]) ReflectionHelpers.getField(activity, "norm"))).toString());
        // a user's pick still switches the account
        accounts.setSelection(1);
        Host.settle();
        assertEquals(((BizAccount) accounts.getItemAtPosition(1)).getId(), activity.mSelectedAccount);
    }

    @Test
    public void changesOnEitherSideReachTheOtherAndARefusedTokenIsFetchedAgain() throws Exception {
        TaskList errands = server.tasklists().insert(new TaskList().setTitle("Errands")).execute();
        // Each insert goes first on the server, so the app receives these four in reverse: Buy
        // milk, Call Bob, Post letter, Empty bin.
        for (String title : new String[]{"Empty bin", "Post letter", "Call Bob", "Buy milk"}) {
            server.tasks().insert(errands.getId(), new Task().setTitle(title)).execute();
        }
        GoogleLoginAsyncTask.initBizTaskAccount(context, new BizAccount(NAME, NAME, 0, true));
        // initBizTaskAccount has to request a sync before the test runs one; sync() passes the
        // extras of that request.
        Await.until("sync request", () -> ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests > 0);
        sync();
        // Index 0 is the server's default list and index 1 is Errands.
        BizTaskList list = lists().get(1);
        List<BizTask> tasks = tasks(list);
        assertEquals("[Buy milk, Call Bob, Post letter, Empty bin]", titles(tasks).toString());

        // A list added and one renamed, and tasks added, edited, completed, indented under the task
        // above them, and trashed in the app
        BizTaskList garden = new BizTaskList();
        garden.setId(UUID.randomUUID().toString());
        garden.setTitle("Garden");
        garden.setOwnerAccount(NAME);
        ProviderWrapper.insertTasklist(context, garden);
        list.setTitle("Shopping");
        ProviderWrapper.updateTasklist(context, list, false, true);
        ProviderWrapper.insertTask(context, newTask("Water plants", list), null, true);
        BizTask dropped = newTask("Rake leaves", list);
        ProviderWrapper.insertTask(context, dropped, null, true);
        // Four unsent rows so far: Garden, the renamed list and the two new tasks. Waiting here
        // makes sure "Rake leaves" is stored before it is trashed.
        Await.until("task added", () -> pending() == 4);
        ProviderWrapper.moveToTrash(context, dropped, true, true);
        tasks.get(0).setTitle("Buy oat milk");
        ProviderWrapper.updateTask(context, tasks.get(0), true);
        ProviderWrapper.checkTask(context, tasks.get(2), true, false, true);
        // The parent is set on the object as well as passed to moveTaskRight, making Call Bob a
        // child of Buy milk, the task above it.
        tasks.get(1).setParentId(tasks.get(0).getId());
        ProviderWrapper.moveTaskRight(context, tasks.get(1), tasks.get(0).getId(), true);
        ProviderWrapper.moveToTrash(context, tasks.get(3), true, true);
        // Eight unsent rows: the four above, plus the edited, completed, indented and trashed
        // existing tasks. The trashed new task is already counted.
        Await.until("changes stored", () -> pending() == 8);
        // The app's own request: upload only, 5 s after the last change
        Await.until("upload request", () -> {
            // Each poll moves the main looper 5 seconds on, until the app's delayed request is
            // recorded with the upload-only extra.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getBoolean(SyncUtil.EXTRAS_UPLOAD_ONLY);
        });
        // This sync takes the upload-only extras of that request, because sync() reads the latest
        // sync status.
        sync();

        assertEquals("[My Tasks, Shopping, Garden]", titles(server.tasklists().list().execute().getItems()).toString());
        assertEquals("[My Tasks, Shopping, Garden]", titles(lists()).toString());
        assertEquals(0, pending());
        Map<String, Task> online = new HashMap<>();
        // Deleted tasks are listed too, so Empty bin shows with its deleted flag. Rake leaves is
        // absent because it was trashed before it ever reached the server.
        for (Task task : server.tasks().list(errands.getId()).setShowDeleted(true).execute().getItems()) {
            online.put(task.getTitle(), task);
        }
        assertEquals("[Buy oat milk, Call Bob, Empty bin, Post letter, Water plants]", new TreeSet<>(online.keySet()).toString());
        assertEquals("completed", online.get("Post letter").getStatus());
        assertEquals(online.get("Buy oat milk").getId(), online.get("Call Bob").getParent());
        assertTrue(online.get("Empty bin").getDeleted());
        assertFalse(online.get("Water plants").getDeleted());

        // Changed and deleted on the server; meanwhile the token the app holds has expired
        server.tasks().patch(errands.getId(), online.get("Call Bob").getId(), new Task().setTitle("Call Bob at 5")).execute();
        server.tasks().delete(errands.getId(), online.get("Post letter").getId()).execute();
        AccountManager.get(context).setAuthToken(account, SCOPE, "expired");
        // The manual request is recorded once the looper idles, and sync() then runs with its
        // extras.
        SyncUtil.requestManualSync(context, NAME);
        shadowOf(Looper.getMainLooper()).idle();
        sync();
        // After the server refuses the expired token the app drops it, so no token stays cached,
        // yet the sync still brings in the remote rename and deletion.
        assertNull(AccountManager.get(context).peekAuthToken(account, SCOPE));
        assertEquals("[Buy oat milk, Call Bob at 5, Water plants]", titles(tasks(list)).toString());

        // A list renamed in the app that another device deleted, and a list added in the app:
        // the rename fails, the added list still takes its own answer
        BizTaskList vegetables = lists().get(2);
        server.tasklists().delete(vegetables.getGoogleId()).execute();
        vegetables.setTitle("Vegetables");
        ProviderWrapper.updateTasklist(context, vegetables, false, true);
        BizTaskList attic = new BizTaskList();
        attic.setId(UUID.randomUUID().toString());
        attic.setTitle("Attic");
        attic.setOwnerAccount(NAME);
        ProviderWrapper.insertTasklist(context, attic);
        Await.until("lists changed", () -> count(ProviderQueryWrapper.getAllNotSyncedTasklistsCursor(context, NAME)) == 2);
        sync();
        // The renamed list ends on the server after Attic, and no list is left unsent.
        assertEquals("[My Tasks, Shopping, Attic, Vegetables]", titles(server.tasklists().list().execute().getItems()).toString());
        assertEquals(0, count(ProviderQueryWrapper.getAllNotSyncedTasklistsCursor(context, NAME)));
    }

    @Test
    public void aListOfMoreThanOnePageKeepsTheServerOrder() throws Exception {
        TaskList errands = server.tasklists().insert(new TaskList().setTitle("Errands")).execute();
        List<String> order = new ArrayList<>();
        // Each of the 30 inserts goes first, so order holds Errand 29 down to Errand 0; the synced
        // list must match it exactly.
        for (int i = 0; i < 30; i++) {
            // each new task goes first
            server.tasks().insert(errands.getId(), new Task().setTitle("Errand " + i)).execute();
            order.add(0, "Errand " + i);
        }
        GoogleLoginAsyncTask.initBizTaskAccount(context, new BizAccount(NAME, NAME, 0, true));
        Await.until("sync request", () -> ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests > 0);
        sync();
        assertEquals(order.toString(), titles(tasks(lists().get(1))).toString());
    }

    /** Runs a sync as Android's sync manager does: binds the sync service and starts the adapter */
    private void sync() throws Exception {
        // Binds SyncService with the SyncAdapter action and wraps the returned binder as the AIDL
        // interface.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        SyncResult[] result = new SyncResult[1];
        // Makes the binder call appear to come from the system uid, as a call from the sync
        // manager would.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, AUTHORITY, account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras);
        // startSync returns before the sync ends; the call waits for onFinished to hand back a
        // result.
        Await.until("sync", () -> result[0] != null);
    }

    private String accountTitles() {
        Cursor cursor = ProviderQueryWrapper.getAccounts(context, null);
        List<String> titles = new ArrayList<>();
        for (BizAccount account : ModelCursorTransformer.cursorToAccounts(cursor)) {
            titles.add(account.getTitle());
        }
        cursor.close();
        return titles.toString();
    }

    /** Lists and tasks with changes still to be sent */
    private int pending() {
        Cursor tasks = ProviderQueryWrapper.getAllNotSyncedTasksFromAccountCursor(context, NAME);
        Cursor lists = ProviderQueryWrapper.getAllNotSyncedTasklistsCursor(context, NAME);
        tasks.close();
        lists.close();
        // Counts unsent tasks plus unsent lists of the account; the tests wait on this total
        // before syncing.
        return tasks.getCount() + lists.getCount();
    }

    private List<BizTaskList> lists() {
        Cursor cursor = ProviderQueryWrapper.getAllTasklistsOfAccountCursor(context, NAME);
        List<BizTaskList> lists = ModelCursorTransformer.cursorToTasklistsArrayList(cursor);
        cursor.close();
        return lists;
    }

    private List<BizTask> tasks(BizTaskList list) {
        // Reads a list's tasks in the order the provider returns them, which the order assertions
        // rely on.
        Cursor cursor = ProviderQueryWrapper.getTasksByListCursor(context, 0, 2, true, list.getId());
        List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(cursor);
        cursor.close();
        return tasks;
    }

    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) {
            // Takes titles from app tasks, from API lists and from the app's own list model; any
            // other element type fails the final cast.
            titles.add(item instanceof BizTask ? ((BizTask) item).getTitle()
                    : item instanceof TaskList ? ((TaskList) item).getTitle() : ((com.welmerel.biztasks.model.TaskList) item).getTitle());
        }
        return titles;
    }
}
