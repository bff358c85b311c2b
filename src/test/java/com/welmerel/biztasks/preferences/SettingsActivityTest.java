/*
 * Robolectric tests of the settings screen. Helpers open SettingsActivity, read its header titles,
 * open a header's PreferenceFragment by clicking its row, and drive preferences through their
 * listeners as a user's choice would. One test changes general settings and follows a theme change
 * through the restart of both screens. Another adds accounts through the chooser dialog and
 * removes a Google account with its lists and periodic sync. The last checks a signed-out
 * account's icon and a cancelled authorization after the screen is recreated. Stored values are
 * read from the default SharedPreferences.
 */
package com.welmerel.biztasks.preferences;

import static com.welmerel.biztasks.Fixtures.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.EditText;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.reminder.ReminderUtil;
import com.welmerel.biztasks.sync.GoogleLoginAsyncTask;
import com.welmerel.biztasks.toodledo.ToodleDoAuthenticatorActivity;
import com.welmerel.biztasks.ui.TaskListActivity;
import com.welmerel.biztasks.ui.TaskListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Opens the settings with the intent the main screen's "settings" item starts */
    private static SettingsActivity openSettings(Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state, so its header
        // list is filled before the tests read it.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String headerTitle(SettingsActivity settings, int position) {
        // Each adapter row is a PreferenceActivity.Header, and its title is resolved against the
        // activity's resources.
        PreferenceActivity.Header header = (PreferenceActivity.Header) settings.getListAdapter().getItem(position);
        return header.getTitle(settings.getResources()).toString();
    }

    private static PreferenceFragment openHeader(SettingsActivity settings, int position) {
        // Idling the main looper lets the fragment transaction finish. The shown fragment is then
        // the first in the manager.
        shadowOf(settings.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** What a ListPreference does when the user picks a value. */
    private static void choose(PreferenceFragment fragment, String key, String value) {
        ListPreference preference = (ListPreference) fragment.findPreference(key);
        // The value is stored only if the change listener accepts it, so a rejected value leaves
        // the preference as it was.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the preference's click listener directly, skipping the view click.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button's click posted to the main thread before the test reads the
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int googleOffIcon(Activity activity) {
        TypedValue value = new TypedValue();
        // Resolves the theme attribute to its drawable id. The tests compare it with the light and
        // dark icons to tell which theme an activity uses.
        activity.getTheme().resolveAttribute(R.attr.googleOffIcon, value, true);
        return value.resourceId;
    }

    @Test
    public void generalSettingsChangeWhatTheAppDoesAndAboutShowsTheVersion() throws Exception {
        // The settings are opened with the exact intent that the main screen's settings item
        // started.
        TaskListActivity main = (TaskListActivity) Host.launch();
        assertEquals(R.drawable.ic_action_google_off_light, googleOffIcon(main));
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity settings = openSettings(shadowOf(main).getNextStartedActivityForResult().intent);

        // The starting database adds no account header, so only General and About show.
        assertEquals(2, settings.getListAdapter().getCount());
        assertEquals("General", headerTitle(settings, 0));
        assertEquals("About", headerTitle(settings, 1));

        PreferenceFragment about = openHeader(settings, 1);
        assertEquals("1.0", about.findPreference("version").getSummary());
        // Going back returns to the header list before the next header is opened.
        settings.onBackPressed();

        PreferenceFragment general = openHeader(settings, 0);
        // The list value "3" is stored as an int under another key, pref_sortmode, and must equal
        // SORT_ALPHABETIC. The summary follows the chosen entry.
        choose(general, "real_pref_sortmode", "3");
        assertEquals(TaskListFragment.SORT_ALPHABETIC, prefs.getInt("pref_sortmode", TaskListFragment.SORT_ORDER));
        assertEquals("Alphabetical", general.findPreference("real_pref_sortmode").getSummary());
        // These three values are stored as strings and parsed back as ints for the checks.
        choose(general, "duedatedefault", "1");
        assertEquals(1, Integer.parseInt(prefs.getString("duedatedefault", "-1")));
        choose(general, "postponeconfig", "7");
        assertEquals(7, Integer.parseInt(prefs.getString("postponeconfig", "1")));
        choose(general, "rem_defdays", "-1");
        assertEquals(-1, Integer.parseInt(prefs.getString("rem_defdays", "-1000")));

        // The time dialog is confirmed without changes, so the stored value shows the time the
        // dialog starts at when nothing was set.
        click(general, "rem_deftime");
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(12 * 60, prefs.getInt("rem_deftime", -1));

        click(general, "rem_snooze");
        AlertDialog snooze = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) snooze.findViewById(R.id.listedit_title)).setText("15");
        press(snooze);
        assertEquals("15 minutes", general.findPreference("rem_snooze").getSummary());
        BizTask task = new BizTask();
        task.setId("t");
        task.setAccountId("a");
        long before = System.currentTimeMillis();
        ReminderUtil.snoozeTasks(context, new BizTask[]{task});
        // The reminder must land more than 14 and at most 15 minutes after the time taken before
        // the call. For example, with before at 0 ms, any value from 840001 to 900000 ms passes.
        assertTrue(task.getReminder() > before + 14 * 60000 && task.getReminder() <= before + 15 * 60000);

        // Choosing a theme finishes the settings and starts a new SettingsActivity. Building that
        // intent shows the dark icon, so the theme applies on relaunch.
        choose(general, "apptheme", "apptheme_dark_blue");
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(R.drawable.ic_action_google_off_dark,
                googleOffIcon(Robolectric.buildActivity(SettingsActivity.class, restart).setup().get()));
        // The main screen restarts on the settings' result (request 0) and comes up dark; handed
        // over as Android does (Robolectric's receiveResult would pair the intent with the restart)
        shadowOf(main).clearNextStartedActivities();
        // Even RESULT_CANCELED with no data makes the main screen finish and start itself again.
        main.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        restart = shadowOf(main).getNextStartedActivity();
        assertEquals(R.drawable.ic_action_google_off_dark,
                googleOffIcon(Robolectric.buildActivity(TaskListActivity.class, restart).setup().get()));
    }

    @Test
    public void accountsAreAddedThroughTheChooserAndRemovedWithTheirLists() {
        // Sets up a Google account g1 with one list. Once it exists, two lists are present: the
        // local one and Errands.
        BizAccount google = new BizAccount("g1", "someone@example.com", 0, true);
        GoogleLoginAsyncTask.initBizTaskAccount(context, google);
        BizTaskList list = new BizTaskList();
        list.setId("gl1");
        list.setTitle("Errands");
        list.setOwnerAccount("g1");
        ProviderWrapper.insertTasklist(context, list);
        Await.until("the Google account's list", () -> count(ProviderQueryWrapper.getAllTasklistsCursor(context)) == 2);

        SettingsActivity settings = openSettings(new Intent(context, SettingsActivity.class));
        assertEquals("someone@example.com", headerTitle(settings, 1));

        // The new-account button opens a dialog. Item 0 starts the account chooser limited to
        // "com.google" accounts, and item 1 starts ToodleDoAuthenticatorActivity, each with its
        // own request code.
        settings.findViewById(R.id.toolbar_newaccount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PreferenceBaseActivity.REQUEST_CODE_ADD_ACCOUNT_GOOGLE, chooser.requestCode);
        assertArrayEquals(new String[]{"com.google"}, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
        settings.findViewById(R.id.toolbar_newaccount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult toodledo = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PreferenceBaseActivity.REQUEST_CODE_ADD_ACCOUNT_TOODLEDO, toodledo.requestCode);
        assertEquals(ToodleDoAuthenticatorActivity.class.getName(), toodledo.intent.getComponent().getClassName());

        PreferenceFragment account = openHeader(settings, 1);
        // The account's header shows its periodic sync setting as "6 hours".
        assertEquals("6 hours", account.findPreference("periodicsync").getSummary());
        // Confirming removal deletes the account's list, leaving the local one. It also deletes
        // the account row and drops the periodic syncs for the
        // "com.welmerel.biztasks.taskprovider" authority.
        click(account, "remove");
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        Await.until("the account's lists removed", () -> count(ProviderQueryWrapper.getAllTasklistsCursor(context)) == 1);
        // The same "0" argument found the Google account before removal, so an empty result shows
        // its row is gone.
        assertEquals(0, count(ProviderQueryWrapper.getAccounts(context, new String[]{"0"})));
        assertTrue(ContentResolver.getPeriodicSyncs(new Account("someone@example.com", "com.google"),
                "com.welmerel.biztasks.taskprovider").isEmpty());
    }

    @Test
    public void aSignedOutAccountShowsItsIconAndTheAuthorizationIsCancelledAfterTheScreenTurned() {
        // an account that an earlier version signed out
        ProviderWrapper.insertAccount(context, new BizAccount("g2", "someone@example.com", 0, false));
        // The test waits until the account row can be read, so its header exists when the screen
        // is built.
        Await.until("the account", () -> count(ProviderQueryWrapper.getAccounts(context, new String[]{"0"})) == 1);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The header of an account stored with false as its last argument shows the theme's
        // googleOffIcon.
        assertEquals(googleOffIcon(settings), ((PreferenceActivity.Header) settings.getListAdapter().getItem(1)).iconRes);

        // The screen turns while the authorization screen shows, then the user cancels it.
        settings = controller.recreate().get();
        // The cancelled result reaches the recreated activity, not the one that started the
        // authorization. The test passes if handling it and idling the looper throw nothing.
        settings.onActivityResult(PreferenceBaseActivity.REQUEST_CODE_AUTHORIZATION_TASK, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
