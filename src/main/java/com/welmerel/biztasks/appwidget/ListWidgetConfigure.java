/*
 * Dialog activity where the user picks what one list widget shows: a list from a single spinner
 * (smart lists first, then ordinary lists), a status filter, a sort mode, a background color and a
 * font color. onCreate prefills the controls from intent extras, falls back to defaults, and swaps
 * the sort spinner's adapter to match the chosen list's type. Done writes the choices to default
 * shared preferences under keys suffixed with the widget id, which ListWidgetFactory reads back.
 * It then refreshes the widgets and returns RESULT_OK; discard only closes the dialog.
 */
package com.welmerel.biztasks.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welmerel.biztasks.HuaweiUpdateService;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.colorpicker.ColorPickerDialog;
import com.welmerel.biztasks.colorpicker.OnColorSetListener;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.preferences.PreferenceKeys;
import com.welmerel.biztasks.ui.BaseDialogActivity;
import com.welmerel.biztasks.ui.TaskListFragment;
import com.welmerel.biztasks.widget.ColorView;

public class ListWidgetConfigure extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Extras used to prefill the settings of an existing widget. EXTRA_FONT carries "white", and
     * any other string means black.
     */
    public static final String EXTRA_LIST = "list";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_SORT = "sort";
    public static final String EXTRA_BG = "bg";
    public static final String EXTRA_FONT = "font";

    /**
     * Widget id from the launching intent, 0 when absent. It suffixes every preference key written
     * in onClick.
     */
    private int appWidgetId;

    /**
     * Both arrays are filled in onCreate. Spinner positions below smartLists.length index
     * smartLists; higher positions index bizLists at the position minus that length.
     */
    private BizTaskList[] bizLists;
    private SmartTaskList[] smartLists;

    private Spinner listSpinner, statusSpinner, sortSpinner;
    private ColorView bgButton;
    private Spinner fontSpinner;

    /**
     * ARGB value that includes the alpha chosen in the picker; it is stored unchanged.
     */
    private int bgColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        String listId = null;
        if(getIntent().hasExtra(EXTRA_LIST)) listId = getIntent().getStringExtra(EXTRA_LIST);

        // Without the extra, the status spinner starts at position 1.
        int status = 1;
        if(getIntent().hasExtra(EXTRA_STATUS)) status = getIntent().getIntExtra(EXTRA_STATUS, 1);

        int sort = -1;
        if(getIntent().hasExtra(EXTRA_SORT)) sort = getIntent().getIntExtra(EXTRA_SORT, -1);

        if(getIntent().hasExtra(EXTRA_BG)) bgColor = getIntent().getIntExtra(EXTRA_BG, 0);
        else bgColor = PreferenceKeys.WIDGET_BG_COLOR_DEF;

        int fontColor = 1;
        // Converts the font string into a spinner position: "white" gives 1 and any other string
        // gives 0, the reverse of the mapping in onClick. A missing extra keeps 1.
        if(getIntent().hasExtra(EXTRA_FONT)) fontColor = getIntent().getStringExtra(EXTRA_FONT).equals("white") ? 1 : 0;

        setContentView(R.layout.listwidget_chooser);

        listSpinner = findViewById(R.id.widget_chooselist);
        statusSpinner = findViewById(R.id.widget_status);
        sortSpinner = findViewById(R.id.widget_sortmode);
        bgButton = findViewById(R.id.button_colorpicker);
        fontSpinner = findViewById(R.id.widget_choosefontcolor);

        findViewById(R.id.actionbar_done).setOnClickListener(this);
        findViewById(R.id.actionbar_discard).setOnClickListener(this);

        // Two sort option sets, one for ordinary lists and one for smart lists. The list spinner's
        // listener switches between them.
        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this, R.array.menu_sort_options, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> smartSortAdapter = ArrayAdapter.createFromResource(this, R.array.menu_sort_options_smart, android.R.layout.simple_spinner_item);
        smartSortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Cursor smartcursor = ProviderQueryWrapper.getAllSmartlistsCursor(this, false);
        smartLists = ModelCursorTransformer.cursorToSmartlists(smartcursor);

        Cursor taskcursor = ProviderQueryWrapper.getAllTasklistsCursor(this);
        bizLists = ModelCursorTransformer.cursorToTasklists(taskcursor);

        // Example: 2 smart lists and 3 ordinary lists give 5 items, and position 3 maps to
        // bizLists[1]. selected stays 0 when listId is null or matches no list.
        String[] items = new String[smartLists.length + bizLists.length];
        int selected = 0;

        for (int i = 0; i < smartLists.length; i++) {
            items[i] = smartLists[i].getTitle();

            if(listId != null && listId.equals(smartLists[i].getId())) selected = i;
        }

        for (int i = smartLists.length; i < items.length; i++) {
            items[i] = bizLists[i-smartLists.length].getTitle();

            if(listId != null && listId.equals(bizLists[i-smartLists.length].getId())) selected = i;
        }

        smartcursor.close();
        taskcursor.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listSpinner.setAdapter(adapter);
        listSpinner.setSelection(selected);
        listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the current sort position across the adapter swap. A position past the end
                // of the new adapter falls back to 0.
                int oldSelection = sortSpinner.getSelectedItemPosition();

                ArrayAdapter<CharSequence> newadapter;

                if(position < smartLists.length) newadapter = smartSortAdapter;
                else newadapter = sortAdapter;

                sortSpinner.setAdapter(newadapter);

                if(oldSelection >= newadapter.getCount()) oldSelection = 0;

                sortSpinner.setSelection(oldSelection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.spinner, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(spinnerAdapter);
        statusSpinner.setSelection(status);

        // The first adapter depends on the preselected list's type. getPositionForSort(sort,
        // false) turns the stored sort mode into a spinner position.
        sortSpinner.setAdapter(selected < smartLists.length ? smartSortAdapter : sortAdapter);
        sortSpinner.setSelection(TaskListFragment.getPositionForSort(sort, false));

        bgButton.setColor(bgColor);
        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports color and alpha separately, and they are merged into one ARGB
                // int. Example: alpha 128 with red 0xFF0000 gives 0x80FF0000.
                new ColorPickerDialog(ListWidgetConfigure.this, bgColor, new OnColorSetListener() {
                    @Override
                    public void onColorSet(int color, int alpha) {
                        bgColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));

                        bgButton.setColor(bgColor);
                    }
                }, ColorPickerDialog.LAYOUT_TRANSPARENCY).show();
            }
        });

        ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(this, R.array.widget_font_color, android.R.layout.simple_spinner_item);
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(fontAdapter);
        fontSpinner.setSelection(fontColor);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.actionbar_done) {

            int selectedPosition = listSpinner.getSelectedItemPosition();

            String listId;
            String title;
            String owner;
            boolean isSmartList;
            int sort;

            // Positions below smartLists.length are smart lists, matching the order in which
            // onCreate filled the spinner.
            if(selectedPosition < smartLists.length) {
                listId = smartLists[selectedPosition].getId();
                title = smartLists[selectedPosition].getTitle();
                owner = smartLists[selectedPosition].getOwnerAccount();
                isSmartList = true;

                // Same position-to-sort mapping as for ordinary lists; only the SORT_ORDER result
                // is remapped below.
                sort = TaskListFragment.getSortForPosition(sortSpinner.getSelectedItemPosition());

                if(sort == TaskListFragment.SORT_ORDER) sort = TaskListFragment.SORT_DEFAULT; // smart lists store sort mode 2 as automatic sort
            } else {
                listId = bizLists[selectedPosition-smartLists.length].getId();
                title = bizLists[selectedPosition-smartLists.length].getTitle();
                owner = bizLists[selectedPosition-smartLists.length].getOwnerAccount();
                isSmartList = false;

                sort = TaskListFragment.getSortForPosition(sortSpinner.getSelectedItemPosition());
            }

            // Status is stored as the raw spinner position.
            int liststatus = statusSpinner.getSelectedItemPosition();
            String fontColor = fontSpinner.getSelectedItemPosition() == 0 ? "black" : "white";

            // Every key ends in appWidgetId so each widget keeps its own settings.
            // ListWidgetFactory reads them back with the same suffix. apply() updates the
            // in-memory preferences at once, so the refresh below already sees the new values.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("listid" + appWidgetId, listId)
                    .putString("listname" + appWidgetId, title)
                    .putString("listowner" + appWidgetId, owner)
                    .putBoolean("listtype" + appWidgetId, isSmartList)
                    .putInt("liststatus" + appWidgetId, liststatus)
                    .putInt("sortmode" + appWidgetId, sort)
                    .putInt("widgetbackgroundcolor" + appWidgetId, bgColor)
                    .putString("widgetfontcolor" + appWidgetId, fontColor)
                    .apply();


            // Sends an update broadcast to the provider for this widget id only, then refreshes
            // the list widgets directly.
            Intent updateintent = new Intent(this, ListWidgetProvider.class);
            updateintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
            sendBroadcast(updateintent);

            ListWidgetProvider.updateWidgets(this);

            // The result carries the widget id; with RESULT_OK the host keeps the newly placed
            // widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            // scheduleHuaweiUpdateJob targets API 26, so it is called only on O or later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                HuaweiUpdateService.scheduleHuaweiUpdateJob(getApplicationContext());
        }

        // Both done and discard end here. Discard sets no result, so the default canceled result
        // stands.
        finish();
    }
}
