/*
 * Holds the SharedPreferences keys used across the app, many paired with the default value a
 * reader passes along with the key. As interface fields, all are implicitly public static final.
 */
package com.welmerel.biztasks.preferences;

import android.graphics.Color;
import android.provider.Settings;

@SuppressWarnings({"SpellCheckingInspection", "deprecation"})
public interface PreferenceKeys {
	// default
	String FLAG_DEFAULT_TASKLIST = "is_the_default_tasklist_already_marked";

	// Theme
	String THEME = "apptheme";
	// Values stored under THEME; code in this package compares only against THEME_LIGHT_BLUE, so
	// any other value means dark.
	String THEME_LIGHT_BLUE = "apptheme_light_blue";
	String THEME_DARK_BLUE = "apptheme_dark_blue";

	// General
	String POSITION_DEFAULT = "positiondefault";
	String DEF_POSITION_DEFAULT = "bot";

	String POSTPONE_CONFIG = "postponeconfig";
	String DEF_POSTPONE_CONFIG = "1";
	String LIST_DEFAULT = "tasklistdefault";
	String DEF_LIST_DEFAULT = "";


	String REM_LED = "rem_led";
	String REM_VIBRATION = "rem_vibration";
	String REM_SNOOZE = "rem_snooze";

	String REM_POPUP = "rem_popup";
	String REM_NOTIFICATION_CHANNEL = "rem_notification_channel";
	String REMINDER_DEFAULT = "rem_defdays";
	String DEF_REMINDER_DEFAULT = "-1000";
	String TIME_DEFAULT = "rem_deftime";
	String DUEDATE_DEFAULT = "duedatedefault";


	String SYNC_LAST = "lastsynchronization";

	int DEF_TIME_DEFAULT = -1;
	String DEF_DUEDATE_DEFAULT = "-1";
	// The system default notification sound as a URI string.
	String DEF_RINGTONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
	int DEF_SNOOZE = 3600000;
	boolean DEF_POPUP = false;
	boolean DEF_LED = false;
	boolean DEF_VIBRATION = false;

	// Tasks
	String SORT_MODE = "sortmode";
	int SORT_MODE_DEF = -1;

	String REM_RINGTONE = "rem_ringtone";


	// Widget
	String WIDGET_BG_COLOR = "widgetbackgroundcolor";
	// Black with alpha 128 of 255, about half transparent.
	int WIDGET_BG_COLOR_DEF = Color.argb(128, 0, 0, 0);
	String WIDGET_FONT_COLOR = "widgetfontcolor";
	String WIDGET_FONT_COLOR_DEF = "white";

	String SELECTED_ACCOUNT = "selectedaccount";
	String SELECTED_LIST = "selectedlist";
	String SELECTED_SPINNERITEM = "selectedspinneritem";

	// Database
	String LIST_ID = "listid";
	// Null defaults, so getString with these returns null when the key is absent.
	String LIST_ID_DEF = null;
	String LIST_NAME = "listname";
	String LIST_NAME_DEF = null;
	String LIST_OWNER = "listowner";
	String LIST_OWNER_DEF = null;
	String LIST_TYPE = "listtype";
	// Boxed Boolean, unlike the primitive defaults elsewhere.
	Boolean LIST_TYPE_DEF = true;
	String LIST_STATUS = "liststatus";
	int LIST_STATUS_DEF = 1;

	// Account sync preference
	String PREF_SYNC_AUTH = "auth";
	String PREF_SYNC_AUTO = "autosync";
	String PREF_SYNC_PERIODIC = "periodicsync";
	String PREF_SYNC_REMOVE = "remove";
	String FIRST_OPENED = "appfirstopened";


	// Differ from the "real_" prefixed keys that GeneralFragment looks up.
	String PREF_SORT_MODE = "pref_sortmode";
    String PREF_SMART_SORT_MODE = "pref_smart_sortmode";

	int PREF_SORT_MODE_DEF = 2;

	int PREF_SMART_SORT_MODE_DEF = 0;

	String ALL_LIST_ID = "alltaskslistidkey";
	
	// Missed calls
	String MISSEDCALL_POPUP = "missedcall_show_popup";
	String MISSEDCALL_NOTHING = "missedcall_do_nothing";
	String MISSEDCALL_MODE = "missedcall_mode";
	String MISSEDCALL_CREATE = "missedcall_create_task";
	String MISSEDCALL_SHOW_DIALOG = "missedcall_show_removed_dialog";
	String MISSEDCALL_LIST = "missedcall_list";

	String LAST_TIME_HUAWEI_UPDATE_SERVICE_SCHEDULED = "huawei_update_service_scheduled";
	// A read with this default returns 0 until a time is stored.
	long DEF_LAST_TIME_HUAWEI_UPDATE_SERVICE_SCHEDULED = 0;

}
