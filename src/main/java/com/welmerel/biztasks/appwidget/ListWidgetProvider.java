/*
 * Drives the home-screen task list widget. updateWidgets sends ACTION_APPWIDGET_UPDATE to this
 * receiver, and onReceive turns it into onUpdate for every placed widget. onUpdate reads each
 * widget's settings from the default SharedPreferences under keys suffixed with the widget id,
 * styles the header, wires the click PendingIntents and attaches the list rows. Below API level 36
 * the rows come from ListWidgetService and its factory, refreshed through
 * notifyAppWidgetViewDataChanged; from 36 on, onUpdate builds them directly from a
 * ListWidgetFactory. Row taps come back as INTENT_ACTION_ITEM broadcasts that either toggle a
 * task's check state or open the task in TaskListActivity.
 */
package com.welmerel.biztasks.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.welmerel.biztasks.HuaweiUpdateService;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.Utils;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.preferences.PreferenceKeys;
import com.welmerel.biztasks.ui.TaskListActivity;

import java.util.List;
import java.util.Random;

public class ListWidgetProvider extends AppWidgetProvider
{
    /**
     * Action of the row-click template. Rows mark a check tap or a view tap by carrying an extra
     * named INTENT_ACTION_CHECK or INTENT_ACTION_VIEW_ITEM, so onReceive uses those two constants
     * as extra keys, not as actions.
     */
    private static final String INTENT_ACTION_ITEM = "appwidget.factory.action.list.item";
    public static final String INTENT_ACTION_CHECK = "appwidget.factory.action.check";
    public static final String INTENT_ACTION_VIEW_ITEM = "appwidget.factory.action.view.item";
    /**
     * Extra that holds the id of the task a row click refers to.
     */
    public static final String EXTRA_TASK_ID = "task_id";

    public static void updateWidgets(Context context)
    {
        // When this check passes on API 26 or later, nothing is refreshed while the screen is not
        // interactive, and both the broadcast and the data notification below are skipped.
        if(Utils.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(pm != null && !pm.isInteractive())
            {
                return;
            }
        }

        // Update widgets
        Intent intent = new Intent(context, ListWidgetProvider.class);
        // The broadcast carries no widget ids because onReceive looks them all up itself before
        // calling onUpdate.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);

        // Only the collection-service path needs a data-changed notification, because from API
        // level 36 onUpdate rebuilds the rows itself.
        if (Build.VERSION.SDK_INT < 36) {
            // Update list contents
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, ListWidgetProvider.class));
            // Makes each widget's RemoteViewsFactory reload its data through onDataSetChanged.
            widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);
        }
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        if ( context != null )
        {
            String action = intent.getAction();
            if ( action != null )
            {
                if ( action.equals( AppWidgetManager.ACTION_APPWIDGET_UPDATE ) )
                {
                    // This is the same screen-state guard as in updateWidgets, but the job is
                    // scheduled first, so it is queued even when this update is skipped. The early
                    // return also skips super.onReceive.
                    if(Utils.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        HuaweiUpdateService.scheduleHuaweiUpdateJob(context);
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if(pm != null && !pm.isInteractive())
                        {
                            return;
                        }
                    }

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance( context );
                    int[] appWidgetIds = widgetManager.getAppWidgetIds( new ComponentName( context, ListWidgetProvider.class ) );
                    onUpdate( context, widgetManager, appWidgetIds );
                }
                else if ( action.equals( INTENT_ACTION_ITEM ) )
                {
                    // The fill-in intent of the tapped row decides which branch runs. An intent
                    // with neither extra does nothing here.
                    if(intent.hasExtra(INTENT_ACTION_CHECK)){
                        BizTask task = ProviderQueryWrapper.getTaskById(context, intent.getStringExtra(EXTRA_TASK_ID));

                        if (task != null) {
                            // The third argument is true only when the task's current status is
                            // "needsAction". An unknown id yields null and the tap is ignored.
                            ProviderWrapper.checkTask(context, task, task.getStatus().equals("needsAction"), true, true);
                        }
                    } else if(intent.hasExtra(INTENT_ACTION_VIEW_ITEM)){
                        Intent openTaskIntent = new Intent( "viewtask" );
                        openTaskIntent.setClass(context, TaskListActivity.class );
                        // NEW_TASK is required because the activity is started from a receiver
                        // context rather than an Activity. CLEAR_TOP drops any activities above an
                        // existing TaskListActivity.
                        openTaskIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                        openTaskIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The task id comes from the row's fill-in intent, while the owner and
                        // list extras come from the template intent set in onUpdate.
                        openTaskIntent.putExtra( "extratask_id", intent.getStringExtra(EXTRA_TASK_ID) );
                        openTaskIntent.putExtra( "extraowner", intent.getStringExtra( "extraowner" ) );
                        openTaskIntent.putExtra("extralist", intent.getStringExtra( "extralist" ));
                        context.startActivity( openTaskIntent );
                    }
                }
            }
        }
        // This runs for every action that gets this far, so the base class still dispatches its
        // standard widget callbacks.
        super.onReceive( context, intent );
    }

    /**
     * Builds and pushes one complete RemoteViews per widget id. Nothing is kept between calls, so
     * every setting is read again from preferences on each pass.
     */
    @Override
    public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );

        // Loop through all widgets
        for ( int currentWidgetId : appWidgetIds )
        {
            // Create RemoteViews for widget layout
            RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.listwidget );

            // Change list appearance
            int widgetBgColor = pref.getInt("widgetbackgroundcolor"+currentWidgetId, PreferenceKeys.WIDGET_BG_COLOR_DEF);
            String widgetFont = pref.getString("widgetfontcolor"+currentWidgetId, "white");
            // Any stored value other than "white" gives black header text and the light icon
            // variants.
            boolean isWidgetFontWhite = widgetFont.equals("white");

            // Set list appearance
            views.setInt(R.id.widget_header_layout, "setBackgroundColor", widgetBgColor);
            views.setInt(R.id.widget_empty, "setBackgroundColor", widgetBgColor);
            views.setTextColor(R.id.widget_header, isWidgetFontWhite ? Color.WHITE : Color.BLACK);
            views.setImageViewResource(R.id.widget_new, isWidgetFontWhite ? R.drawable.ic_action_newtask_dark : R.drawable.ic_action_newtask_light);
            views.setImageViewResource(R.id.widget_settings, isWidgetFontWhite ? R.drawable.ic_action_settings_dark : R.drawable.ic_action_settings_light);

            // Get list configuration
            String listid = pref.getString("listid" + currentWidgetId, PreferenceKeys.LIST_ID_DEF);
            String listowner = pref.getString("listowner" + currentWidgetId, PreferenceKeys.LIST_OWNER_DEF);
            String listname = pref.getString("listname" + currentWidgetId, PreferenceKeys.LIST_NAME_DEF);
            int status = pref.getInt("liststatus" + currentWidgetId, PreferenceKeys.LIST_STATUS_DEF);
            int sortmode = pref.getInt("sortmode" + currentWidgetId, PreferenceKeys.SORT_MODE_DEF);

            // Create pending intents for list settings
            Intent settingsIntent = new Intent( context, ListWidgetConfigure.class );
            settingsIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            settingsIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
            settingsIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId );
            settingsIntent.putExtra( "list", listid );
            settingsIntent.putExtra( "status", status );
            settingsIntent.putExtra( "sort", sortmode );
            settingsIntent.putExtra( "bg", widgetBgColor );
            settingsIntent.putExtra( "font", widgetFont );
            int pendingIntentFlag;
            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Request codes keep each widget's button intents apart. For widget 7, settings uses
            // 2000007, the new-task button 1000007 and the header 7, so FLAG_UPDATE_CURRENT on one
            // does not replace another widget's or button's intent.
            PendingIntent settingsPendingIntent = PendingIntent.getActivity( context, 2000000 + currentWidgetId, settingsIntent, pendingIntentFlag);
            views.setOnClickPendingIntent( R.id.widget_settings, settingsPendingIntent );

            // Create pending intents for task list
            if ( listid != null )
            {
                // Open selected list from widget
                Intent listIntent = new Intent( context, TaskListActivity.class );
                listIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                listIntent.putExtra( "extraowner", listowner );
                listIntent.putExtra( "extralist", listid );
                PendingIntent pendingIntentHeader = PendingIntent.getActivity( context, currentWidgetId, listIntent, pendingIntentFlag);
                views.setOnClickPendingIntent( R.id.widget_header, pendingIntentHeader );

                // Create new task
                Intent createTaskIntent = new Intent( context, TaskListActivity.class );
                createTaskIntent.setAction( "createtask" );
                createTaskIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                createTaskIntent.putExtra( "extraowner", listowner );
                createTaskIntent.putExtra( "extralist", listid );
                createTaskIntent.putExtra( "extratask_id", "add new task" );
                PendingIntent pendingIntentNewTask = PendingIntent.getActivity( context, 1000000 + currentWidgetId, createTaskIntent, pendingIntentFlag);
                views.setOnClickPendingIntent( R.id.widget_new, pendingIntentNewTask );
            }
            else
            {
                listname = context.getString( R.string.listnotfound );
                PendingIntent pendingIntentHeader = PendingIntent.getActivity( context, currentWidgetId, settingsIntent, pendingIntentFlag);
                views.setOnClickPendingIntent( R.id.widget_header, pendingIntentHeader );
                // This is the settings intent again, under the new-task request code, so the two
                // buttons hold separate PendingIntents.
                views.setOnClickPendingIntent( R.id.widget_new, PendingIntent.getActivity( context, 1000000 + currentWidgetId, settingsIntent, pendingIntentFlag) );
            }
            views.setTextViewText( R.id.widget_header, listname );

            // Create pending intents for list items
            Intent appWidgetIntent = new Intent( context, ListWidgetProvider.class );
            appWidgetIntent.setAction( INTENT_ACTION_ITEM );
            appWidgetIntent.putExtra( "extraowner", listowner );
            appWidgetIntent.putExtra( "extralist", listid );
            PendingIntent pendingIntent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                appWidgetIntent.setPackage(context.getPackageName());
                // Rows add the task id and the check or view extra through fill-in intents, which
                // requires a mutable template from API 31. The fixed request code is the same for
                // every widget, so with FLAG_UPDATE_CURRENT each widget's pass replaces the extras
                // of one shared PendingIntent.
                pendingIntent = PendingIntent.getBroadcast( context, 435194, appWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
            }
            else
            {
                pendingIntent = PendingIntent.getBroadcast( context, 435194, appWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            }
            views.setPendingIntentTemplate( android.R.id.list, pendingIntent );

            // Show list
            if (Build.VERSION.SDK_INT < 36) {
                Intent listwidgetservice = new Intent(context, ListWidgetService.class);
                listwidgetservice.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
                // Intent.filterEquals ignores extras, so this per-widget data Uri is what makes
                // one widget's service intent differ from another's.
                listwidgetservice.setData(Uri.parse("content:/appwidgetId/" + currentWidgetId));
                if (Utils.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // When the device check passes on API 24 or later, a random extra makes each
                    // update's service intent differ from the previous one.
                    listwidgetservice.putExtra("nonce", new Random().nextInt());
                }
                views.setRemoteAdapter(currentWidgetId, android.R.id.list, listwidgetservice);
            } else {
                // This factory runs in-process. onDataSetChanged must run before getTasks and
                // getViewAt so the tasks are loaded, and each row's id is its position. A null
                // task list means no adapter is set in this pass.
                ListWidgetFactory factory = new ListWidgetFactory(context, currentWidgetId);
                factory.onDataSetChanged();
                List<BizTask> tasks = factory.getTasks();
                if (tasks != null) {
                    RemoteViews.RemoteCollectionItems.Builder builder = new RemoteViews.RemoteCollectionItems.Builder();
                    for (int i = 0; i < tasks.size(); i++) {
                        builder.addItem(i, factory.getViewAt(i));
                    }

                    views.setRemoteAdapter(android.R.id.list, builder.build());
                }
            }

            // Update widget
            appWidgetManager.updateAppWidget( currentWidgetId, views );
        }
    }
}
