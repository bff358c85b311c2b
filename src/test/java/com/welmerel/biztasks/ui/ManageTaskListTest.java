/*
 * Drives the task-list management screen end to end through its dialogs and row buttons, then
 * checks each change by querying the content provider with the app's cursor loaders. A list is
 * created with a picked colour, renamed from its row, recoloured through a typed colour code,
 * starred and deleted. The steps share the activity field and must run in this order, since each
 * one finds the list by its latest title. Provider state is polled with Await.until, while view
 * clicks go through click(), which idles the main looper so dialogs and posted work appear before
 * the next step.
 */
package com.welmerel.biztasks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTaskList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class ManageTaskListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set at the start of the test, before any helper runs; wrappedList() reads its first
     * fragment.
     */
    private ManageTasklistActivity activity;

    @Test
    public void listIsCreatedRenamedRecolouredMadeFavouriteAndDeleted() {
        // TaskListActivity's "manage" item starts the screen with this intent.
        activity = Robolectric.buildActivity(ManageTasklistActivity.class,
                new Intent(context, ManageTasklistActivity.class)).setup().get();

        // An empty title saves nothing.
        shadowOf(activity).clickMenuItem(R.id.newtasklist);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(activity).clickMenuItem(R.id.newtasklist);
        AlertDialog create = dialog();
        ((EditText) create.findViewById(R.id.listedit_title)).setText("Work");
        click(create.findViewById(R.id.listedit_colorpicker));
        // The swatch opens a second dialog, so dialog() now returns the picker rather than the
        // create dialog kept in create.
        AlertDialog picker = dialog();
        click(picker.findViewById(R.id.colorpicker_color_3));
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        click(create.getButton(AlertDialog.BUTTON_POSITIVE));
        Await.until("new list", () -> find("Work") != null);
        BizTaskList work = find("Work");
        // Two lists: the new one plus the default local list that is checked further down.
        assertEquals(2, lists(ProviderQueryWrapper.getAllTasklistsCursorLoader(context)).length);
        // The third swatch is expected to store holo green as the list's colour int.
        assertEquals(context.getResources().getColor(R.color.color_holo_green), work.getColor());

        // Rename: a click on the row opens the same dialog with the list's title.
        ListView list = wrappedList();
        View row = row("Work");
        // The adapter position is the child's index plus the first visible position, since the
        // list view only holds the rows on screen.
        list.performItemClick(row, list.indexOfChild(row) + list.getFirstVisiblePosition(), 0);
        // Runs the posted work so the rename dialog exists before dialog() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = dialog();
        assertEquals("Work", ((EditText) rename.findViewById(R.id.listedit_title)).getText().toString());
        ((EditText) rename.findViewById(R.id.listedit_title)).setText("Office");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        Await.until("renamed", () -> find("Office") != null);

        // Recolour through the picker's colour code field, also after the picker's state is restored.
        click(row("Office").findViewById(R.id.listedit_color));
        picker = dialog();
        picker.onRestoreInstanceState(picker.onSaveInstanceState());
        ((EditText) picker.findViewById(R.id.etxt_color_code)).setText("123456");
        // Six hex digits give an opaque colour: the preview shows 0xFF123456, which is the typed
        // code with full alpha added.
        assertEquals(0xFF123456, ((ColorDrawable) picker.findViewById(R.id.color_picker_img).getBackground()).getColor());
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        Await.until("recoloured", () -> find("Office").getColor() == 0xFF123456);

        click(row("Office").findViewById(R.id.listedit_fav));
        // The star is stored without waiting, so the favourite loader is polled until it returns
        // the one list.
        Await.until("favourite", () -> lists(ProviderQueryWrapper.getFavoriteTasklistsCursorLoader(context)).length == 1);
        assertEquals("Office", lists(ProviderQueryWrapper.getFavoriteTasklistsCursorLoader(context))[0].getTitle());

        // The default list can't be removed; its header names its account.
        View local = row(context.getString(R.string.local_list));
        assertEquals(View.GONE, local.findViewById(R.id.listedit_remove).getVisibility());
        assertEquals(context.getString(R.string.local), ((TextView) ((WrapperView) local).getHeader()).getText().toString());
        click(row("Office").findViewById(R.id.listedit_remove));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Await.until("deleted", () -> find("Office") == null);
        // Deleting the starred list also removes it from the favourite query, which would
        // otherwise still hold one row.
        assertEquals(0, lists(ProviderQueryWrapper.getFavoriteTasklistsCursorLoader(context)).length);
    }

    private ListView wrappedList() {
        // The fragment's view is the sticky-header list; its wrapped ListView holds the actual row
        // views.
        return ((StickyListHeadersListView) activity.getSupportFragmentManager().getFragments().get(0).getView()).getWrappedList();
    }

    private void click(View v) {
        // Fails if no listener handled the click, then idles the main looper so dialogs and other
        // posted work happen before the next step.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View row(String title) {
        // Waits for a row showing the title, since the list reloads after each provider change.
        Await.until("row " + title, () -> rowOrNull(title) != null);
        return rowOrNull(title);
    }

    private View rowOrNull(String title) {
        ListView list = wrappedList();
        // Only the row views attached right now are searched, so a row that is not laid out is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.listedit_title);
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private BizTaskList find(String title) {
        // Queries the provider afresh on each call, so polling with it sees the latest stored
        // state.
        for (BizTaskList list : lists(ProviderQueryWrapper.getAllTasklistsCursorLoader(context))) {
            if (title.equals(list.getTitle())) return list;
        }
        return null;
    }

    private static BizTaskList[] lists(CursorLoader loader) {
        // loadInBackground runs the query on the calling thread; the cursor is closed once its
        // rows have been turned into models.
        Cursor cursor = loader.loadInBackground();
        BizTaskList[] lists = ModelCursorTransformer.cursorToTasklists(cursor);
        cursor.close();
        return lists;
    }
}
