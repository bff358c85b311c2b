/*
 * Robolectric tests of the task list home-screen widget. The first test stores a list with four
 * tasks, one of them completed, and configures a new widget through ListWidgetConfigure, typing a
 * colour into the background picker. It then checks the widget header, the open rows served by
 * ListWidgetService's factory, that ticking a parent row completes it along with its subtask, and
 * the new-task intent. The second test checks that a widget whose saved smart list no longer
 * exists yields no rows.
 */
package com.welmerel.biztasks.appwidget;

import static com.welmerel.biztasks.Fixtures.newTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Fixtures;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.ui.TaskListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void configuredWidgetShowsOpenTasksAndTicksThem() throws Exception {
        BizTaskList list = new BizTaskList();
        list.setId(UUID.randomUUID().toString());
        list.setTitle("Errands");
        list.setOwnerAccount("account");
        // The list insert is not awaited; the task inserts below are awaited by counting the
        // list's tasks instead.
        ProviderWrapper.insertTasklist(context, list);
        BizTask done = newTask("Old receipt", list);
        done.setStatus("completed");
        // The first task is passed with an array of two further tasks, one already completed; the
        // tick below treats these as its subtasks.
        ProviderWrapper.insertTask(context, newTask("Call the bank", list), new BizTask[]{newTask("Find the papers", list), done}, true);
        // The inserts finish asynchronously, so the count is polled until it reaches 3, and 4
        // after the next insert.
        Await.until("tasks", () -> count(list) == 3);
        ProviderWrapper.insertTask(context, newTask("Post letter", list), null, true);
        Await.until("last task", () -> count(list) == 4);

        // The launcher places the widget, then starts its configure activity.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget returns the new widget's id, which the configure intent carries under
        // EXTRA_APPWIDGET_ID.
        int id = widgets.createWidget(ListWidgetProvider.class, R.layout.listwidget);
        Activity configure = Robolectric.buildActivity(ListWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, ListWidgetConfigure.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        Spinner lists = configure.findViewById(R.id.widget_chooselist);
        // The position whose item equals "Errands" is selected; if none matches, the selection is
        // left as it was.
        for (int i = 0; i < lists.getCount(); i++)
            if (lists.getItemAtPosition(i).equals("Errands")) lists.setSelection(i);
        // A colour code typed in the shown background dialog reaches the transparency bar's gradient.
        configure.findViewById(R.id.button_colorpicker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.etxt_color_code)).setText("00FF00");
        shadowOf(Looper.getMainLooper()).idle();
        View bar = picker.findViewById(R.id.transparency_bar);
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        // The bar's rightmost pixel at mid-height should be opaque green, matching the typed code
        // 00FF00.
        assertEquals(Color.GREEN, drawn.getPixel(bar.getWidth() - 1, bar.getHeight() / 2));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        configure.findViewById(R.id.actionbar_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Configuration ends with RESULT_OK and stores the chosen list's id under "listid" plus
        // the widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(list.getId(), PreferenceManager.getDefaultSharedPreferences(context).getString("listid" + id, null));

        View widget = widgets.getViewFor(id);
        assertEquals("Errands", ((TextView) widget.findViewById(R.id.widget_header)).getText().toString());
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Only the three open tasks appear, in this order; the completed task is left out.
        assertEquals(Arrays.asList("Call the bank", "Find the papers", "Post letter"), titles(rows));

        // Ticking the parent row (as the host shows it in the widget's list) completes it with its subtask.
        ListView listView = widget.findViewById(android.R.id.list);
        RemoteViews row = rows.getViewAt(0);
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View rowView = row.apply(context, listView);
        // A one-item adapter that returns the applied row makes that row the list view's content.
        listView.setAdapter(new ArrayAdapter<String>(context, 0, new String[]{""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView;
            }
        });
        listView.measure(0, 0);
        // Measuring and laying out at 480 by 480 makes the list view add the row as a child before
        // it is clicked.
        listView.layout(0, 0, 480, 480);
        rowView.findViewById(R.id.widget_check).performClick();
        // Completion is stored asynchronously, so rows are re-read until one remains: the parent
        // and its open subtask have both gone.
        Await.until("ticked", () -> titles(rows).size() == 1);
        assertEquals(Arrays.asList("Post letter"), titles(rows));

        // The widget's new-task button starts TaskListActivity with the create action, the list id
        // and the task extra checked below.
        widget.findViewById(R.id.widget_new).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("createtask", started.getAction());
        assertEquals(list.getId(), started.getStringExtra("extralist"));
        assertEquals("add new task", started.getStringExtra("extratask_id"));
    }

    @Test
    public void widgetOfADeletedSmartListShowsNoRows() {
        // widget 7 was set to a smart list that has since been deleted
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("listid7", UUID.randomUUID().toString()).putBoolean("listtype7", true).commit();
        // The factory is built from those preferences alone, since this test stores no list or
        // task.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(0, titles(rows).size());
    }

    private List<String> titles(RemoteViewsService.RemoteViewsFactory rows) {
        // onDataSetChanged makes the factory reload before its count and rows are read, so each
        // call sees the current tasks.
        rows.onDataSetChanged();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++)
            titles.add(((TextView) rows.getViewAt(i).apply(context, new FrameLayout(context)).findViewById(R.id.widget_title)).getText().toString());
        return titles;
    }

    private int count(BizTaskList list) {
        // Counts the list's task rows with a provider query; Fixtures.count closes the cursor.
        return Fixtures.count(ProviderQueryWrapper.getTasksByListCursor(context, list.getId(), false));
    }
}
