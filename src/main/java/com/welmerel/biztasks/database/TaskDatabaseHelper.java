/*
 * Creates and migrates the app's SQLite database of task lists, tasks, smart lists, accounts and
 * locations, and seeds default rows along with the SharedPreferences keys that point at them. On a
 * fresh install onCreate builds every table in its current shape, then createSmartLists and
 * createLocalList insert the starter lists and store their ids in the default preferences. On an
 * existing database onUpgrade enters a fall-through switch at the stored version and runs every
 * later step in order, mixing ALTER TABLE statements, row rewrites and preference edits. Both
 * paths use the same preference keys, so keys written at creation are the ones later migrations
 * read.
 */
package com.welmerel.biztasks.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.colorpicker.ColorPicker;
import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.Operand;
import com.welmerel.biztasks.filter.SelectionBuilderDueDate;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.sync.SyncState;
import com.welmerel.biztasks.sync.SyncUtil;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade the first time a database handle is requested,
 * wrapping either call in a transaction that commits only if it returns normally.
 */
class TaskDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Used for string and color resources, for the default SharedPreferences, and by the delayed
	 * sync request that the version 12 step posts.
	 */
	private Context context;
		
	/**
	 * Raising this value makes the framework call onUpgrade with the stored version as oldVersion,
	 * so onCreate must produce the same schema that the upgrade chain ends with.
	 */
	private static final int DATABASE_VERSION = 30;
	private static final String DATABASE_NAME = "tasksapp.db";
	
	TaskDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new install never runs onUpgrade, so every column here must match what the ALTER TABLE
		// steps add, including defaults such as list_count 0 and calendar_visibility 1.
		db.execSQL("create table tasklists(" +
				"_id integer primary key autoincrement, " +
				"tl_id text not null, " +
				"title text not null, " +
				"updated integer not null, " +
				"ownerAccount text not null, " +
				"color text not null, " +
				"favorite integer not null, " +
				"updated_flag integer not null, " +
				"created_flag integer not null, " +
				"deleted_flag integer not null, " +
				"cleared_flag integer not null," +
				"default_tasklist integer not null," +
				"list_color integer not null," +
				"list_count integer not null default 0," +
				"google_id text, " +
				"calendar_visibility integer not null default 1" +
				");");
		
		
		// created_flag is the column the version 10 and 12 steps test to decide whether t_id is
		// copied into google_id or whether the row is deleted.
		db.execSQL("create table tasks(" +
					"_id integer primary key autoincrement, " +
					"t_id text not null, " +
					"title text not null, " +
					"updated integer not null, " +
					"parent text, " +
					"position text not null, " +
					"notes text, " +
					"status text not null, " +
					"due integer not null, " +
					"completed integer not null, " +
					"deleted text not null," +
					"hidden integer not null," +
					"ownerList text not null," +
					"account text not null," +
					"reminder integer," +
					"biz_position integer not null," +
					"dontshow integer not null," +
					"updated_flag integer not null," +
					"created_flag integer not null," + 
					"deleted_flag integer not null," +
					"moved_flag integer not null," +
					"listcolor integer not null," +
					"google_id text," +
					"priority integer not null," +
					"repeatfield integer not null," +
					"repeatinterval integer not null," +
					"repeatusecompletiondate integer not null," +
					"time integer not null," +
					"daysbefore integer not null," +
					"reminderstate integer not null," +
					"repeatweeklydays text not null," + 
					"duedate_dayofweek text not null," +
					"location_id text," +
					"contact_numbers text" +
					");");
		
		// filter_* columns are free text; createSmartLists fills filter_DueDate from a
		// SelectionBuilderDueDate selection string.
		db.execSQL("create table smartlists(" +
					"_id integer primary key autoincrement, " +
					"tl_id text not null, " +
					"title text not null, " +					
					"ownerAccount text not null," +
					"favorite integer not null," +
					"filter_DueDate text," +
					"filter_Title text," +
					"filter_State text," +
					"filter_HIDDEN text," +
					"filter_Reminder text," +
					"filter_Tasklist text," +
					"filter_Account text," +
					"filter_Notes text," +
					"filter_Priority text," +
					"filter_Weekday text," +
					"default_tasklist integer not null," +
					"hide_when_empty integer not null," +
					"list_color integer not null," +
					"list_count integer not null default 0" +
					");");
		
		// type takes the values 0, 1 and 2 in this class: 2 for the local account, and 0 or 1 for
		// accounts imported in the version 11 step.
		db.execSQL("create table accounts(" +
                "_id integer primary key autoincrement, " +
                "id text not null, " +
                "title text not null, " +
                "type integer not null, " +
                "enabled integer not null);");
		
		// lat and lon are nullable reals, so a location may exist without coordinates.
		db.execSQL("create table locations(" +
                "_id integer primary key autoincrement, " +
                "id text not null, " +
                "name text not null, " +
                "description text, " +
				"lat real, " +
				"lon real " +
                ");");
		
		// Smart List Standard "Alle Aufgaben" erzeugen
		createSmartLists(db);
		
		// Lokale Liste erzeugen
		createLocalList(db);
	}
	
	/**
	 * Legt Smart Lists auf der Datenbank an
	 * 
	 * @param db
	 */
	private void createSmartLists(SQLiteDatabase db) {
		// One random owner id is shared by all three smart lists, so they all carry the same
		// ownerAccount value.
		String smartListAccount = UUID.randomUUID().toString();
		
		SmartTaskList standardAllList = new SmartTaskList();
		standardAllList.setId(UUID.randomUUID().toString());
		standardAllList.setTitle(context.getString(R.string.all_tasks));
		standardAllList.setOwnerAccount(smartListAccount);
		standardAllList.setFavorite(false);
		standardAllList.setHiddenWhenEmpty(false);
		// Only the all-tasks list is the default and stays visible when empty; the today and week
		// lists hide when they have no tasks.
		standardAllList.setDefaultTasklist(true);
		standardAllList.setColor(context.getResources().getColor(R.color.color_holo_yellow));
		
		SmartTaskList todaysList = new SmartTaskList();
		todaysList.setId(UUID.randomUUID().toString());
		todaysList.setTitle(context.getString(R.string.today_tasks));
		todaysList.setOwnerAccount(smartListAccount);
		todaysList.setFavorite(false);
		todaysList.setHiddenWhenEmpty(true);
		// Filters the "due" column with EQUAL against 0.
		SelectionBuilderDueDate selectionBuilderToday = new SelectionBuilderDueDate("due", MethodDueDate.EQUAL, 0L);
		todaysList.setFilterDueDate(selectionBuilderToday.getSelection());
		todaysList.setColor(context.getResources().getColor(R.color.color_holo_red));
		
		SmartTaskList weeklyList = new SmartTaskList();
		weeklyList.setId(UUID.randomUUID().toString());
		weeklyList.setTitle(context.getString(R.string.next_week_tasks));
		weeklyList.setOwnerAccount(smartListAccount);
		weeklyList.setFavorite(false);
		weeklyList.setHiddenWhenEmpty(true);
		// The appended AND clause turns this into a range of GREATER_THAN_OR_EQUAL 0 and LESS_THAN
		// 7, which covers offsets 0 through 6.
		SelectionBuilderDueDate selectionBuilderWeek = new SelectionBuilderDueDate("due", MethodDueDate.GREATER_THAN_OR_EQUAL, 0L);
		selectionBuilderWeek.append(Operand.AND, MethodDueDate.LESS_THAN, 7L);
		weeklyList.setFilterDueDate(selectionBuilderWeek.getSelection());
		weeklyList.setColor(context.getResources().getColor(R.color.color_holo_red_dark));
		
		// Rows are built by ModelCursorTransformer.smartlistToValues. The all-tasks id is then
		// saved both as alltaskslistidkey and as selectedlist, and commit() writes it
		// synchronously before createLocalList runs.
		db.insert("smartlists", null, ModelCursorTransformer.smartlistToValues(standardAllList));
		db.insert("smartlists", null, ModelCursorTransformer.smartlistToValues(todaysList));
		db.insert("smartlists", null, ModelCursorTransformer.smartlistToValues(weeklyList));

		// IDs in SharedPreferences ablegen
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("alltaskslistidkey", standardAllList.getId())
				.putString("selectedlist", standardAllList.getId()).commit();
	}
	
	/**
	 * Legt die initiale Liste auf der Datenbank an
	 * 
	 * @param db
	 */
	private void createLocalList(SQLiteDatabase db) {
		// Account ID erzeugen
		String localListAccount = "zzzzzzz" + UUID.randomUUID().toString();
		
		// Initiale Liste erstellen
		BizTaskList localList = new BizTaskList();
		// The generated account id is reused as the list's ownerAccount, as the selectedaccount
		// preference and as the id of the accounts row, which ties the three together.
		localList.setId(UUID.randomUUID().toString());
		localList.setTitle(context.getString(R.string.local_list));
		localList.setOwnerAccount(localListAccount);
		localList.setUpdated(0L);
		localList.setSyncStatus(SyncState.SYNCED);
		localList.setColor(context.getResources().getColor(R.color.color_holo_green));
		localList.setFavorite(false);
		localList.setDefaultTasklist(true);
		
		// Liste auf Datenbank ablegen
		db.insert("tasklists", null, ModelCursorTransformer.tasklistToValues(localList));
		
		// IDs in SharedPreferences ablegen
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selectedaccount", localListAccount).commit();
		
		// Account fuer Lokal-Liste erzeugen
		ContentValues localAccount = new ContentValues();
		// Mirrors the local account row that the version 11 step writes: type 2, and enabled
		// false, which ContentValues stores as 0.
		localAccount.put("id", localListAccount);
		localAccount.put("title", context.getString(R.string.local));
		localAccount.put("type", 2);
		localAccount.put("enabled", false);
		
		// Auf Datenbank ablegen
		db.insert("accounts", null, localAccount);
	}

	/**
	 * No case ends with a break until case 29, so entering at oldVersion runs that step and every
	 * later one in sequence. A new migration belongs after case 29's code, with the break moved
	 * below it. An exception rolls back the helper's transaction and leaves the stored version
	 * unchanged, but preference edits already committed stay.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

		// Later steps reuse this instance; step 23 fetches the same default preferences again.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		switch (oldVersion) {
		// Reads pref_sortmode and writes it back, defaulting to 0, so the key is stored
		// explicitly.
		case 1:
			// Status des Sortmodes auf den Status des alten SortModes setzen
			int oldSortMode = pref.getInt("pref_sortmode", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pref_sortmode", oldSortMode);
			editor.commit();
		// The new default_tasklist columns start at 0, and only the all-tasks smart list and the
		// local list are then set to 1.
		case 2:
			// defaulttasklist Spalte anlegen
			db.execSQL("ALTER TABLE tasklists ADD COLUMN default_tasklist INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE smartlists ADD COLUMN default_tasklist INTEGER DEFAULT 0");
			
			// Standardliste auf default_tasklist = true setzen
			String alltaskslistId = pref.getString("alltaskslistidkey", null);
			// The all-tasks smart list is matched by the id saved under alltaskslistidkey.
			String[] whereAllList = { alltaskslistId };
			ContentValues defaultValuesAll = new ContentValues();
			defaultValuesAll.put("default_tasklist", 1);
			db.update("smartlists", defaultValuesAll, "tl_id=?", whereAllList);
			
			// Lokale Liste auf default_tasklist = true setzen
			Cursor cur = db.query("tasklists", null, "title=?", new String[] { context.getString(R.string.local_list) }, null, null, null);
			// The local list is found by its localized title, and only the first matching row is
			// flagged.
			if (cur.moveToFirst()) {
				// Liste iterieren
				String listId = cur.getString(cur.getColumnIndex("tl_id"));
				
				// Liste updaten
				String[] where = { listId };
				ContentValues defaultValues = new ContentValues();
				defaultValues.put("default_tasklist", 1);
				db.update("tasklists", defaultValues, "tl_id=?", where);
			}
			cur.close();
		case 3:
			// Alle versteckten Aufgaben löschen.
			String[] whereTasks = { "1" };
			// Tasks with hidden = 1 are marked deleted by setting the text column deleted to 1,
			// rather than having their rows removed.
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			db.update("tasks", values, "hidden=?", whereTasks);
		case 4:
			// favorite is cleared on every smart list before the weekly list is added.
			db.execSQL("ALTER TABLE smartlists ADD COLUMN hide_when_empty INTEGER DEFAULT 0");
			
			ContentValues defaultValues = new ContentValues();
			defaultValues.put("favorite", 0);
			db.update("smartlists",  defaultValues, null, null);

			// The owner comes from smartaccountkey, or a fresh UUID when that key is absent; the
			// fresh value is not saved back.
			String smartaccountkey = pref.getString("smartaccountkey", UUID.randomUUID().toString());
			// Erstelle Smart List "Nächste Woche"
			SmartTaskList weeklyList = new SmartTaskList();
			weeklyList.setId(UUID.randomUUID().toString());
			weeklyList.setTitle(context.getString(R.string.next_week_tasks));			
			weeklyList.setOwnerAccount(smartaccountkey);
			weeklyList.setHiddenWhenEmpty(true);
			weeklyList.setFavorite(false);
			SelectionBuilderDueDate selectionBuilderWeek = new SelectionBuilderDueDate("due", MethodDueDate.GREATER_THAN_OR_EQUAL, 0L);
			selectionBuilderWeek.append(Operand.AND, MethodDueDate.LESS_THAN, 7L);
			weeklyList.setFilterDueDate(selectionBuilderWeek.getSelection());
			
			// Component Values
			ContentValues componentValues = new ContentValues();
			// Only columns that exist at this version are written; list_color and list_count
			// arrive in steps 5 and 9, and the step 5 loop also colors this new row.
			componentValues.put("tl_id", weeklyList.getId());
			componentValues.put("title", weeklyList.getTitle());
			componentValues.put("ownerAccount", weeklyList.getOwnerAccount());
			componentValues.put("favorite", weeklyList.isFavorite() ? 1 : 0);
			componentValues.put("filter_DueDate", weeklyList.getFilterDueDateDB());	
			componentValues.put("filter_Title", weeklyList.getFilterTitle());				
			componentValues.put("filter_State", weeklyList.getFilterState());
			componentValues.put("filter_Reminder", weeklyList.getFilterReminder());
			componentValues.put("filter_Tasklist", weeklyList.getFilterTasklist());
			componentValues.put("default_tasklist", weeklyList.isDefaultTasklist() ? 1 : 0);
			componentValues.put("hide_when_empty", weeklyList.isHiddenWhenEmpty() ? 1 : 0);
			
			// Smart List in Datenbank schreiben
			db.insert("smartlists", null, componentValues);
		case 5:
			// Task rows get listcolor so that each task can carry its owning list's color, which
			// the loop below copies by matching ownerList.
			db.execSQL("ALTER TABLE tasklists ADD COLUMN list_color INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE smartlists ADD COLUMN list_color INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE tasks ADD COLUMN listcolor integer not null DEFAULT 0");
			
			// Holo-Farben holen
			int[] colorArray = ColorPicker.getHoloColors(context);

			Cursor listCursor = db.query("tasklists", null, null, null, null, null, null);
			if (listCursor.moveToFirst()) {
				while (!listCursor.isAfterLast()) {	
					String listTlId = listCursor.getString(listCursor.getColumnIndex("tl_id"));
					// nextInt(6) picks colorArray indexes 0 to 5 for task lists, while smart lists
					// use nextInt(4) + 6, which gives indexes 6 to 9. For example, nextInt(4)
					// returning 2 selects colorArray[8].
					int color = colorArray[new Random().nextInt(6)];
					
					ContentValues listColorValues = new ContentValues();
					listColorValues.put("list_color", color);
					db.update("tasklists", listColorValues, "tl_id=?", new String[] { listTlId });
					
					ContentValues taskColorValues = new ContentValues();
					taskColorValues.put("listcolor", color);
					// Every task whose ownerList equals this list's tl_id receives the same color
					// value as the list.
					db.update("tasks", taskColorValues, "ownerList=?", new String[] {listTlId});
					listCursor.moveToNext();
				}
			}
			listCursor.close();
			
			// Farben der Smartlists setzen
			Cursor smartListCursor = db.query("smartlists", null, null, null, null, null, null);
			if (smartListCursor.moveToFirst()) {
				while (!smartListCursor.isAfterLast()) {
					String listTlId = smartListCursor.getString(smartListCursor.getColumnIndex("tl_id"));
					int color = colorArray[new Random().nextInt(4) + 6];
					
					ContentValues smartListColorValues = new ContentValues();
					smartListColorValues.put("list_color", color);
					db.update("smartlists", smartListColorValues, "tl_id=?", new String[] { listTlId });
					
					smartListCursor.moveToNext();
				}
			}
			smartListCursor.close();
		// Copies locallistkey into selectedaccount and alltaskslistidkey into selectedlist, using
		// an empty string when either key is missing.
		case 6:
			// Account ID in SharedPreferences setzen
			pref.edit()
				.putString("selectedaccount", pref.getString("locallistkey", ""))
				.putString("selectedlist", pref.getString("alltaskslistidkey", ""))
				.commit();
		case 7:
			// Spalte nur hinzufügen, wenn sie nicht schon hinzugefügt wurde
			Cursor c = db.rawQuery("SELECT * FROM tasklists LIMIT 0,1", null);
		    // getColumnIndex reads the result's column names, which are present even when the
		    // table has no rows, so the ALTER runs only when the column is absent.
		    c.moveToFirst();
		    if(c.getColumnIndex("color") == -1) {
		    	db.execSQL("ALTER TABLE tasklists ADD COLUMN color text not null DEFAULT ''");
		    }
		    c.close();
		case 8:
			c = db.rawQuery("SELECT * FROM tasks LIMIT 0,1", null);
		    c.moveToFirst();
		    if(c.getColumnIndex("google_id") == -1) {
		    	db.execSQL("ALTER TABLE tasks ADD COLUMN google_id TEXT");
		    }
		    c.close();
		    // Existing tasks get priority 1 through the column default.
		    db.execSQL("ALTER TABLE tasks ADD COLUMN priority INTEGER DEFAULT 1");
		case 9:
			db.execSQL("ALTER TABLE tasklists ADD COLUMN list_count integer not null DEFAULT 0");
			db.execSQL("ALTER TABLE smartlists ADD COLUMN list_count integer not null DEFAULT 0");
			// The count work is queued only after both list_count columns exist.
			CountService.enqueueWork(context, null);
		case 10:
			// For tasks with created_flag 0, google_id is set to the row's own t_id, matched by
			// t_id; rows with any other created_flag keep google_id null.
			c = db.query("tasks", null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String googleId = c.getString(c.getColumnIndex("t_id"));
				if (c.getInt(c.getColumnIndex("created_flag")) == 0) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("google_id", googleId);
					db.update("tasks", contentValues, "t_id = ?", new String[]{googleId});
				}
				c.moveToNext();
			}
			c.close();			
		// Upgraded databases get the same accounts table that onCreate builds, followed by a local
		// type 2 account whose id comes from locallistkey.
		case 11:
			// Accounts Tabelle anlegen
			db.execSQL("create table accounts(" +
                    "_id integer primary key autoincrement, " +
                    "id text not null, " +
                    "title text not null, " +
                    "type integer not null, " +
                    "enabled integer not null);");

            // Lokalen Account anlegen
            values = new ContentValues();
            values.put("id", pref.getString("locallistkey", ""));
			values.put("title", context.getString(R.string.local));
			values.put("type", 2);
            values.put("enabled", 0);
            db.insert("accounts", null, values);

            // Wenn Google Daten vorhanden sind Account anlegen
            String googleAccounts = pref.getString("accounts", null);
            // The accounts preference holds a JSON string array that is parsed with Gson. An id
            // that also exists as a preference key becomes type 1, takes that key's value as its
            // title, and has the key removed. Any other id becomes type 0 and uses the id as its
            // title. For example, ["acc1"] with preference acc1 = "Work" inserts (acc1, Work, 1,
            // 1).
            if (googleAccounts != null) {
				// The same ContentValues object is reused for every insert, and each branch
				// overwrites all four keys first.
				String[] account = GsonSingleton.get().fromJson(googleAccounts, String[].class);
                for (String acc : account) {
					if (pref.contains(acc)) {
						values.put("id", acc);
						values.put("title", pref.getString(acc, ""));
						values.put("type", 1);
						values.put("enabled", 1);
						pref.edit().remove(acc).commit();
					} else {
						values.put("id", acc);
						values.put("title", acc);
						values.put("type", 0);
						values.put("enabled", 1);
					}
					db.insert("accounts", null, values);
				}
			}
			// The accounts preference is removed whether or not it was present.
			pref.edit().remove("accounts").commit();
		case 12:
			// For accounts of type 0 and 1, the preference "lastsynchronization" + id is removed;
			// type 2 accounts keep theirs.
			Cursor accs = db.query("accounts", null, null, null, null, null, null);
			accs.moveToFirst();
			while (!accs.isAfterLast()) {
				int type = accs.getInt(accs.getColumnIndex("type"));

				if (type == 0) {
					String email = accs.getString(accs.getColumnIndex("id"));

					pref.edit().remove("lastsynchronization" + email).commit();
				} else if (type == 1) {
					String email = accs.getString(accs.getColumnIndex("id"));

					pref.edit().remove("lastsynchronization" + email).commit();
				}
				accs.moveToNext();
			}
			accs.close();

			// Nicht hochgeladene Aufgaben, die das Flag created haben richtig eintragen.

			c = db.query("tasks", null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Tasks with no google_id and created_flag 0 are deleted, and so are tasks whose
				// google_id parses as a UUID with created_flag 0; with created_flag set, that local
				// UUID is cleared from google_id. Ids that are not UUIDs make UUID.fromString
				// throw, and those rows are left as they are.
				String googleId = c.getString(c.getColumnIndex("google_id"));
				if (googleId == null || googleId.equals("")) {
					if (c.getInt(c.getColumnIndex("created_flag")) == 0) {
						db.delete("tasks", "t_id=?", new String[] { c.getString(c.getColumnIndex("t_id")) });
					}
				} else {
					try {
						UUID.fromString(googleId);
						if (c.getInt(c.getColumnIndex("created_flag")) == 0) {
							db.delete("tasks", "t_id=?", new String[]{c.getString(c.getColumnIndex("t_id"))});
						} else {
							ContentValues contentValues = new ContentValues();
							contentValues.putNull("google_id");
							db.update("tasks", contentValues, "t_id=?", new String[]{c.getString(c.getColumnIndex("t_id"))});
						}
					} catch (IllegalArgumentException e) {
						// keine zu updatende ID in der Tabelle.
					}
				}
				c.moveToNext();
			}
			c.close();
			// The manual sync request is posted to the main Looper with a 10 000 ms delay rather
			// than being called from inside the upgrade.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					SyncUtil.requestManualSync(context);
				}
			}, 10000L);
		// The repeat columns default to 0 for existing tasks.
		case 13:
			// Repeat Optionen anlegen.
			db.execSQL("ALTER TABLE tasks ADD COLUMN repeatfield integer not null DEFAULT 0");
			db.execSQL("ALTER TABLE tasks ADD COLUMN repeatinterval integer not null DEFAULT 0");
			db.execSQL("ALTER TABLE tasks ADD COLUMN repeatusecompletiondate integer not null DEFAULT 0");
		case 14:
			// Allen Aufgaben den Positionswert für normales Sortieren hinzufügen.
			Cursor listsCurser = db.query("tasklists", new String[] {"tl_id"}, "deleted_flag= 0", null, null, null, null);
			// Only lists with deleted_flag 0 are renumbered, and tasks are numbered in cursor
			// order.
			listsCurser.moveToFirst();
			while (!listsCurser.isAfterLast()) {
				String listId = listsCurser.getString(listsCurser.getColumnIndex("tl_id"));
				Cursor tasksCursor = db.query("tasks", new String[]{"t_id"}, "ownerList=?", new String[] { listId }, null, null, null);
				tasksCursor.moveToFirst();
				int count = tasksCursor.getCount();
				int position = 0;
				while (!tasksCursor.isAfterLast()) {
					// This line runs only when the list has at least one task, so count is never 0
					// here. With 3 tasks the step is 1073741823 / 3 = 357913941, giving positions
					// 357913941, 715827882 and 1073741823.
					position = position + (1073741823 / count);
					String t_id = tasksCursor.getString(tasksCursor.getColumnIndex("t_id"));
					ContentValues contentValues = new ContentValues();
					contentValues.put("t_id", t_id);
					contentValues.put("biz_position", position);
					db.update("tasks", contentValues, "t_id= ?", new String[]{t_id});
					tasksCursor.moveToNext();
				}
				tasksCursor.close();
				listsCurser.moveToNext();
			}
			listsCurser.close();
		case 15:
			// Both columns default to -1; step 16 then fills only the tasks that have a positive
			// reminder, and step 23 later rewrites daysbefore -1 to -1000.
			db.execSQL("ALTER TABLE tasks ADD COLUMN daysbefore integer not null DEFAULT -1");
			db.execSQL("ALTER TABLE tasks ADD COLUMN time integer not null DEFAULT -1");
		case 16:
			// due is read as a UTC calendar date. That year, month and day are set on a local
			// Calendar that keeps the current time of day. The reminder is then advanced one day
			// at a time until it is no longer before that point, and the steps are counted.
			Calendar dueCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar localCal = Calendar.getInstance();

			Cursor taskCursor = db.query("tasks", new String[] { "t_id", "due", "reminder" }, "reminder is not null AND reminder > 0", null, null, null, null);
			taskCursor.moveToFirst();
			while (!taskCursor.isAfterLast()) {
				String t_id = taskCursor.getString(taskCursor.getColumnIndex("t_id"));
				long due = taskCursor.getLong(taskCursor.getColumnIndex("due"));
				long remindTime = taskCursor.getLong(taskCursor.getColumnIndex("reminder"));

				dueCal.setTimeInMillis(due);

				Calendar dueCalcroppedTome = Calendar.getInstance();
				dueCalcroppedTome.set(dueCal.get(Calendar.YEAR), dueCal.get(Calendar.MONTH), dueCal.get(Calendar.DAY_OF_MONTH));

				localCal.setTimeInMillis(remindTime);

				int daysBefore = 0;
				// Example: a reminder on day 7 at 09:00 and a task due on day 10, with the upgrade
				// running at 08:00. The reminder moves to day 8, then 9, then 10, and stops at a
				// count of 3 because day 10 09:00 is not before day 10 08:00.
				while (localCal.before(dueCalcroppedTome) && remindTime > 0L) {
					localCal.add(Calendar.DAY_OF_YEAR, 1);
					daysBefore++;
				}

				// Counts above 28 are snapped to 31, 62, 93, 124, 155, 186 or 365. For example, 50
				// falls in the 47 to 77 band and becomes 62, and 250 becomes 365. Counts of 28 or
				// less stay as counted.
				if (daysBefore > 28) {
					if (daysBefore <= 46) {
						daysBefore = 31;
					} else if (daysBefore <= 77) {
						daysBefore = 62;
					} else if (daysBefore <= 108) {
						daysBefore = 93;
					} else if (daysBefore <= 139) {
						daysBefore = 124;
					} else if (daysBefore <= 170) {
						daysBefore = 155;
					} else if (daysBefore <= 201) {
						daysBefore = 186;
					} else {
						daysBefore = 365;
					}
				}

				ContentValues contentValues = new ContentValues();
				contentValues.put("daysbefore", daysBefore);
				// Stores minutes after midnight of the advanced reminder, so 09:30 becomes 9 * 60
				// + 30 = 570.
				int daysBeforeTime = localCal.get(Calendar.HOUR_OF_DAY) * 60 + localCal.get(Calendar.MINUTE);
				contentValues.put("time", daysBeforeTime);

				db.update("tasks", contentValues, "t_id=?", new String[] { t_id });
				taskCursor.moveToNext();
			}
			taskCursor.close();
		case 17:
			// rem_defdays and rem_deftime are written back with their current values, or with "0"
			// and 720 when absent, so both keys are stored explicitly.
			boolean onbydefault = pref.getBoolean("rem_onbydefault", false);
			String defdays = pref.getString("rem_defdays", "0");
			int deftime = pref.getInt("rem_deftime", 720); //60 * 12 = 720 default 12:00h

			pref.edit()
					.putString("rem_defdays", defdays)
					.putInt("rem_deftime", deftime)
					.commit();
		// Adds one more nullable smart-list filter column, as step 20 below does with
		// filter_Notes.
		case 18:
			db.execSQL("ALTER TABLE smartlists ADD COLUMN filter_Account text");
		case 20:
			db.execSQL("ALTER TABLE smartlists ADD COLUMN filter_Notes text");
		case 21:
			Log.d("LOGGA2", "datenbankupgrade durchgef\ufffdhrt");
			// Applies to task lists what step 10 did for tasks: rows with created_flag 0 get tl_id
			// copied into the new google_id column.
			db.execSQL("ALTER TABLE tasklists ADD COLUMN google_id TEXT");
			c = db.query("tasklists", null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String googleId = c.getString(c.getColumnIndex("tl_id"));
				if (c.getInt(c.getColumnIndex("created_flag")) == 0) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("google_id", googleId);
					db.update("tasklists", contentValues, "tl_id = ?", new String[]{googleId});
				}
				c.moveToNext();
			}
			c.close();
		case 22:
			// Existing tasks start with reminderstate 0.
			db.execSQL("ALTER TABLE tasks ADD COLUMN reminderstate integer not null DEFAULT 0");
		case 23:
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			// A stored or defaulted "-1" becomes "-1000", and any other number is kept. Tasks with
			// daysbefore -1 are then set to -1000, so the preference and the rows are moved to the
			// same value.
			int daysbefore = Integer.parseInt(pref.getString("rem_defdays", "-1"));

			String defaultDays = "-1000";
			if (daysbefore != -1) {
				defaultDays = Integer.toString(daysbefore);
			}

			pref.edit().putString("rem_defdays", defaultDays).commit();

			ContentValues cv = new ContentValues();
			cv.put("daysbefore", -1000);

			db.update("tasks", cv, "daysbefore=?", new String[] { Integer.toString(-1) });
		case 24:
			// Existing tasks get an empty repeatweeklydays string.
			db.execSQL("ALTER TABLE tasks ADD COLUMN repeatweeklydays text not null DEFAULT ''");
		case 25:
			// Rows whose due equals Long.MAX_VALUE are skipped and keep -1. For all other rows the
			// UTC day of week is stored as Calendar.DAY_OF_WEEK, from 1 for Sunday to 7 for
			// Saturday. Reusing ovalues works because its single key is overwritten on each pass.
			db.execSQL("ALTER TABLE tasks ADD COLUMN duedate_dayofweek int not null DEFAULT -1");
			Cursor dueCursor = db.query("tasks", null, "due!= ?", new String[] { Long.toString(Long.MAX_VALUE) }, null, null, null);
			dueCursor.moveToFirst();

			ContentValues ovalues = new ContentValues();
			Calendar calen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			while (!dueCursor.isAfterLast()) {
				String t_id = dueCursor.getString(dueCursor.getColumnIndex("t_id"));
				long dueDate = dueCursor.getLong(dueCursor.getColumnIndex("due"));

				calen.setTimeInMillis(dueDate);

				ovalues.put("duedate_dayofweek", calen.get(Calendar.DAY_OF_WEEK));
				db.update("tasks", ovalues, "t_id= ?", new String[] {t_id});
				dueCursor.moveToNext();
			}
			dueCursor.close();
		case 26:
			// Existing lists default to calendar_visibility 1, the same default that onCreate
			// declares.
			db.execSQL("ALTER TABLE tasklists ADD COLUMN calendar_visibility int not null DEFAULT 1");
		case 27:
			db.execSQL("ALTER TABLE smartlists ADD COLUMN filter_Priority text");
			db.execSQL("ALTER TABLE smartlists ADD COLUMN filter_Weekday text");
		case 28:
			// contact_numbers defaults to an empty string, while location_id stays null.
			db.execSQL("ALTER TABLE tasks ADD COLUMN contact_numbers text DEFAULT ''");
			db.execSQL("ALTER TABLE tasks ADD COLUMN location_id text");
		case 29:
			// An unset mode defaults to missedcall_show_popup, so it also sets the flag. The flag
			// is set for both listed modes, and apply() writes it asynchronously, unlike the
			// commit() calls above.
			final String missedCallKey = pref.getString("missedcall_mode", "missedcall_show_popup");
			if (!TextUtils.isEmpty(missedCallKey) && (missedCallKey.equals("missedcall_create_task") || missedCallKey.equals("missedcall_show_popup"))) {
				pref.edit().putBoolean("missedcall_show_removed_dialog", true).apply();
			}
			break;
		// Any oldVersion without a matching case runs no migration step.
		default:
			break;
		}
	}
}
