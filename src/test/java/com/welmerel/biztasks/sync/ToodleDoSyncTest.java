/*
 * Runs the ToodleDo sign-in and sync against a local ToodleDoServer, started fresh for each test
 * with one user, a Work folder and three tasks. One test logs in through
 * ToodleDoAuthenticatorActivity, first with a wrong password and then the right one, registers the
 * account, and syncs both ways, checking which side's edits win. The other starts from a stale
 * token and checks that folders and tasks deleted on the server are removed in the app. Each sync
 * runs ToodleDoSyncService's adapter through its binder, and lookup helpers find lists and tasks
 * by title in the app and on the server.
 */
package com.welmerel.biztasks.sync;

import static com.welmerel.biztasks.Fixtures.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.toodledo.api.ToodleDoServer;
import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.Utils;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.toodledo.ToodleDoAccount;
import com.welmerel.biztasks.toodledo.ToodleDoAuthenticatorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToodleDoSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ToodleDoServer server;
    private ToodleDoServer.User user;
    private final Account account = new Account("ann@example.com", ToodleDoAccount.ACCOUNT_TYPE);

    @Before
    public void startServer() throws Exception {
        server = ToodleDoServer.start(context);
        user = server.addUser("ann@example.com", "secret");
        JsonObject work = user.addFolder("Work");
        task("Buy milk", work.get("id").getAsString());
        // Folder "0" is the server side of the app's default "No Folder" list: these tasks land
        // there, and tasks added to it are sent with folder "0".
        task("Call Bob", "0");
        task("Old note", "0");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginThenTwoWaySync() throws Exception {
        // A bare activity is enough to build the intent that opens the login screen.
        Activity settings = Robolectric.buildActivity(Activity.class).get();
        ToodleDoAuthenticatorActivity login = Robolectric.buildActivity(ToodleDoAuthenticatorActivity.class,
                Utils.getAddToodleDoAccountIntent(settings)).setup().get();
        ((EditText) login.findViewById(R.id.accountName)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.accountPassword)).setText("wrong");
        login.findViewById(R.id.submit).performClick();
        // A refused login re-enables the submit button, shows the auth error toast and adds no
        // account.
        Await.until("login refused", () -> login.findViewById(R.id.submit).isEnabled());
        assertEquals(context.getString(R.string.autherror), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.get(context).getAccountsByType(ToodleDoAccount.ACCOUNT_TYPE).length);

        ((EditText) login.findViewById(R.id.accountPassword)).setText("secret");
        login.findViewById(R.id.submit).performClick();
        // A successful login finishes the activity, and its result carries the server's user id.
        Await.until("login", login::isFinishing);
        Intent result = shadowOf(login).getResultIntent();
        assertEquals(user.id, result.getStringExtra("USER_ID"));
        assertEquals(account, AccountManager.get(context).getAccountsByType(ToodleDoAccount.ACCOUNT_TYPE)[0]);
        // taken as FirstSignInActivity and PreferenceBaseActivity take the result
        GoogleLoginAsyncTask.initBizTaskAccount(context, new BizAccount(result.getStringExtra("USER_ID"),
                result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), 1, true));
        Await.until("account row", () -> count(ProviderQueryWrapper.getAccount(context, account.name, 1)) == 1);

        sync();
        List<BizTaskList> lists = lists();
        // The first sync gives two lists: Work from the folder, and No Folder as the default list.
        assertEquals(2, lists.size());
        BizTaskList work = list("Work");
        assertTrue(list("No Folder").isDefaultTasklist());
        assertEquals(work.getId(), local("Buy milk").getTaskListId());
        assertEquals(list("No Folder").getId(), local("Call Bob").getTaskListId());

        add("Pay rent", work.getId());
        add("Post letter", list("No Folder").getId());
        BizTask milk = local("Buy milk");
        milk.setTitle("Buy oat milk");
        ProviderWrapper.updateTask(context, milk, true);
        ProviderWrapper.checkTask(context, local("Call Bob"), true, false, true);
        ProviderWrapper.moveToTrash(context, local("Old note"), true, true);
        // Five tasks, since the trashed one is still stored with its deleted flag until a sync
        // sends it.
        Await.until("local changes", () -> tasks().size() == 5 && local("Buy oat milk") != null
                && local("Call Bob").getBoolStatus() && local("Old note").getDeleted());

        sync();
        JsonObject added = remote("Pay rent");
        // A new task goes up with its folder's server id, and "0" for completed and due date when
        // none is set.
        assertEquals(work.getGoogleId(), added.get("folder").getAsString());
        assertEquals("0", added.get("completed").getAsString());
        assertEquals("0", added.get("duedate").getAsString());
        assertEquals("0", remote("Post letter").get("folder").getAsString());
        // The edited task keeps its server id, so it was updated on the server, not created again.
        assertEquals(milk.getGoogleId(), remote("Buy oat milk").get("id").getAsString());
        assertNotEquals("0", remote("Call Bob").get("completed").getAsString());
        assertNull(remote("Old note"));

        // renamed in the app, then later on the server: the server's name is the newer one
        work.setTitle("Office");
        ProviderWrapper.updateTasklist(context, work, false, true);
        milk = local("Buy oat milk");
        milk.setTitle("Buy rice milk");
        ProviderWrapper.updateTask(context, milk, true);
        Await.until("local rename", () -> list("Office") != null && local("Buy rice milk") != null);
        Thread.sleep(1000); // the API counts changes in whole seconds
        JsonObject change = new JsonObject();
        change.addProperty("id", milk.getGoogleId());
        change.addProperty("title", "Buy soy milk");
        user.editTask(change);
        // These server edits come at least a second after the local renames, so the server's names
        // count as newer and win.
        user.editFolder(work.getGoogleId(), "Jobs");
        sync();
        // The server's rename is applied to the existing rows: the task and the list keep their
        // app ids, and the server folder keeps the name Jobs.
        assertEquals(milk.getId(), local("Buy soy milk").getId());
        assertEquals(milk.getGoogleId(), remote("Buy soy milk").get("id").getAsString());
        assertEquals(work.getId(), list("Jobs").getId());
        assertEquals("Jobs", user.folders.get(work.getGoogleId()).get("name").getAsString());
    }

    @Test
    public void staleKeyListsAndServerDeletions() throws Exception {
        Bundle userData = new Bundle();
        userData.putString("USERID", user.id);
        AccountManager.get(context).addAccountExplicitly(account, "secret", userData);
        // The cached token is stale, yet the first sync below still imports the folder and its
        // task.
        AccountManager.get(context).setAuthToken(account, ToodleDoAccount.AUTHTOKEN_TYPE_FULL_ACCESS, "stale");
        GoogleLoginAsyncTask.initBizTaskAccount(context, new BizAccount(user.id, account.name, 1, true));
        Await.until("account row", () -> count(ProviderQueryWrapper.getAccount(context, account.name, 1)) == 1);
        sync();
        assertEquals(list("Work").getId(), local("Buy milk").getTaskListId());

        BizTaskList home = new BizTaskList();
        home.setId(UUID.randomUUID().toString());
        home.setTitle("Home");
        home.setOwnerAccount(user.id);
        ProviderWrapper.insertTasklist(context, home);
        Await.until("list", () -> list("Home") != null);
        Thread.sleep(1000); // the API counts changes in whole seconds
        user.deleteFolder(list("Work").getGoogleId());
        user.deleteTask(local("Old note").getGoogleId());
        sync();
        // The first folder left on the server is Home, with the server id the app stored for it.
        assertEquals(list("Home").getGoogleId(), user.folders.values().iterator().next().get("id").getAsString());
        assertEquals("Home", user.folders.values().iterator().next().get("name").getAsString());
        assertNull(list("Work"));
        // With Work deleted on the server, the app drops the list and moves its task into No
        // Folder.
        assertEquals(list("No Folder").getId(), local("Buy milk").getTaskListId());
        // The local removal of a task deleted on the server is polled for instead of checked once.
        Await.until("server deletion", () -> local("Old note") == null);
    }

    private void add(String title, String listId) {
        BizTask task = new BizTask();
        task.setId(UUID.randomUUID().toString());
        task.setTitle(title);
        task.setTaskListId(listId);
        task.setAccountId(user.id);
        // The task has no server id yet, so the next sync must send it as new.
        ProviderWrapper.insertTask(context, task, null, true);
    }

    private void task(String title, String folder) {
        JsonObject task = new JsonObject();
        task.addProperty("title", title);
        task.addProperty("folder", folder);
        user.addTask(task);
    }

    /** Runs the sync adapter through its binder, as the sync manager does. */
    private void sync() throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ToodleDoSyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, "com.welmerel.biztasks.taskprovider", account, new Bundle());
        // Fails the test if the adapter does not report it has finished within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private List<BizTaskList> lists() {
        Cursor cursor = ProviderQueryWrapper.getAllTasklistsOfAccountCursor(context, user.id);
        List<BizTaskList> lists = ModelCursorTransformer.cursorToTasklistsArrayList(cursor);
        cursor.close();
        return lists;
    }

    private BizTaskList list(String title) {
        for (BizTaskList list : lists()) {
            // Returns the first list with the exact title, or null when none has it.
            if (list.getTitle().equals(title)) return list;
        }
        return null;
    }

    private List<BizTask> tasks() {
        Cursor cursor = ProviderQueryWrapper.getAllTasksOfAccountCursor(context, user.id);
        List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(cursor);
        cursor.close();
        return tasks;
    }

    private BizTask local(String title) {
        for (BizTask task : tasks()) {
            // Returns the first of the account's tasks with the exact title, including trashed
            // ones, or null.
            if (task.getTitle().equals(title)) return task;
        }
        return null;
    }

    private JsonObject remote(String title) {
        // Looks up the server's copy of a task by title, or null once it has been deleted there.
        for (JsonObject task : user.tasks.values()) {
            if (task.get("title").getAsString().equals(title)) return task;
        }
        return null;
    }
}
