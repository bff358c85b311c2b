/*
 * Supplies the widget list's RemoteViewsFactory, built for the widget id carried in the intent, or
 * for 0 when that extra is missing.
 */
package com.welmerel.biztasks.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory( Intent intent )
    {
        int appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
        return new ListWidgetFactory( this, appWidgetId );
    }
}
