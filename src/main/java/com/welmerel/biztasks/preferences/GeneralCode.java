/*
 * Drives the general settings screen: the constructor loads each stored value from the default
 * SharedPreferences with a fallback, creates the reminder notification channel on Android O and
 * later, registers itself as listener and fills in every summary. Changes then flow through
 * onPreferenceChange, which updates the cached field, the stored value where the framework will
 * not, and the summary; snooze length and default reminder time use custom dialogs opened from
 * onPreferenceClick instead. The cached fields and the widgets must stay in step, since summaries
 * are built from them.
 */
package com.welmerel.biztasks.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TimePicker;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.reminder.NotificationChannelUtil;

import java.text.DateFormat;
import java.util.Calendar;

public class GeneralCode implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener{
	/**
	 * Locale time format used for the default-time summary.
	 */
	final private DateFormat mTimeFormat;
	
	final private Activity mContext;
	
	final private ListPreference mTheme;
	final private ListPreference mDefReminder;
	final private Preference mDefTime;
	final private ListPreference mDueDateDef;
	final private ListPreference mPostpone;
	final private ListPreference mPositionDef;
	final private ListPreference mListDef;
	final private Preference mNotificationChannel;
	
	private String mListDefValue;
	private String mPositionDefValue;
	private String mDueDateDefValue;
	/**
	 * Minutes after midnight, or -1 for no default time; e.g. 450 means 7:30.
	 */
	private int mDefTimeValue;
	private String mDefReminderValue;
	private String mPostponeValue;
	private String mThemeValue;
	private int mDefSortValue;
	private String mRingtoneValue;
	/**
	 * Stored in milliseconds; shown and edited in minutes.
	 */
	private int mSnoozeTimeValue;
	private int mSmartDefSortValue;
	private final Preference mSnoozeTime;
	private final ListPreference mDefSort;
	private final ListPreference mSmartDefSort;
	private final RingtonePreference mRingtone;

	final private SharedPreferences mSharedPreferences;
	
	GeneralCode(Activity context, Preference theme, Preference defsort, Preference smartsort, Preference snoozetime,
			Preference daysdef, Preference timedef, Preference positiondef, Preference ringtone, Preference duedatedef,
			Preference postpone, Preference listdef, Preference notificationChannel){
		mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mContext=context;

		mTheme=(ListPreference)theme;
		mDefSort=(ListPreference)defsort;
		mSmartDefSort=(ListPreference)smartsort;
		mSnoozeTime=snoozetime;
		mDefReminder=(ListPreference)daysdef;
		mDefTime=timedef;
		mRingtone=(RingtonePreference)ringtone;
        mDueDateDef=(ListPreference)duedatedef;
        mPostpone=(ListPreference)postpone;
        mPositionDef=(ListPreference)positiondef;
		mListDef=(ListPreference)listdef;
		mNotificationChannel=notificationChannel;

		// Fallbacks apply only when nothing is stored yet; the integer ones come from
		// PreferenceKeys.
		mThemeValue=mSharedPreferences.getString("apptheme", "apptheme_light_blue");
		mDefSortValue=mSharedPreferences.getInt("pref_sortmode", PreferenceKeys.PREF_SORT_MODE_DEF);
		mSmartDefSortValue=mSharedPreferences.getInt("pref_smart_sortmode", PreferenceKeys.PREF_SMART_SORT_MODE_DEF);
		mSnoozeTimeValue=mSharedPreferences.getInt("rem_snooze", PreferenceKeys.DEF_SNOOZE);
		mListDefValue=mSharedPreferences.getString("tasklistdefault", "");
		mPositionDefValue=mSharedPreferences.getString("positiondefault", "bot");
		mDueDateDefValue=mSharedPreferences.getString("duedatedefault", "-1");
		mDefTimeValue=mSharedPreferences.getInt("rem_deftime", PreferenceKeys.DEF_TIME_DEFAULT);
		mDefReminderValue=mSharedPreferences.getString("rem_defdays", "-1000");
		mRingtoneValue=mSharedPreferences.getString("rem_ringtone", PreferenceKeys.DEF_RINGTONE);
        mPostponeValue=mSharedPreferences.getString("postponeconfig", "1");
		// Notification channels exist only from API 26; the channel is built from the stored
		// ringtone, vibration and LED flags.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			boolean enableVibration = mSharedPreferences.getBoolean("rem_vibration", false);
			boolean enableLED = mSharedPreferences.getBoolean("rem_led", false);
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				NotificationChannelUtil.createNotificationChannel(context, notificationManager, mRingtoneValue, enableVibration, enableLED);
			}
		}
		
		// Snooze time, default time and notification channel are click targets that open dialogs
		// or settings; the rest react to value changes.
		mTheme.setOnPreferenceChangeListener(this);
		mDefSort.setOnPreferenceChangeListener(this);
		mSmartDefSort.setOnPreferenceChangeListener(this);
		mSnoozeTime.setOnPreferenceClickListener(this);
		mDefReminder.setOnPreferenceChangeListener(this);
		mDefTime.setOnPreferenceClickListener(this);
		mRingtone.setOnPreferenceChangeListener(this);
		mListDef.setOnPreferenceChangeListener(this);
		mPositionDef.setOnPreferenceChangeListener(this);
		mDueDateDef.setOnPreferenceChangeListener(this);
		mPostpone.setOnPreferenceChangeListener(this);
		mNotificationChannel.setOnPreferenceClickListener(this);
		
		// Runs after the values are loaded, so each summary starts from the stored setting.
		setThemeSummary();
		setSortSummary();
		setSmartSortSummary();
		setSnoozeSummary();
		setDaysSummary();
		setTimeSummary();
		setRingtoneSummary();
		setDueDateSummary();
		setPostponeSummary();
		setPositionSummary();
		setListSummary();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference){
		if(preference==mSnoozeTime){
			showSnoozeNumberPicker();
			return true;
		}
		else if(preference==mDefTime){
			showTimePicker();
			return true;
		}else if(preference==mNotificationChannel){
			goToNotificationChannelSettings();
		}
		// The channel entry falls through to false after launching system settings.
		return false;
	}

	private void goToNotificationChannelSettings(){
		// Opens the system page for the "channel_reminders" channel, an action that exists only
		// from API 26.
		Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_CHANNEL_ID, "channel_reminders");
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
		mContext.startActivity(intent);
	}
	
	private void showSnoozeNumberPicker(){
		// Reuses the task list creation dialog layout as a numeric input, hiding its colour
		// picker.
		View view=mContext.getLayoutInflater().inflate(R.layout.managetasklistfragment_createdialog, null);
		final EditText titleText=view.findViewById(R.id.listedit_title);
		titleText.setInputType(InputType.TYPE_CLASS_NUMBER);
		titleText.setHint("");
		// Converts stored milliseconds to whole minutes, e.g. 300000 shows as 5.
		titleText.setText(Integer.toString(mSnoozeTimeValue/60000));
		titleText.selectAll();
		view.findViewById(R.id.listedit_colorpicker).setVisibility(View.GONE);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.rem_snoozetime);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String minutes=titleText.getText().toString();
				// An empty field is treated as zero minutes rather than failing to parse.
				if(minutes.equals("")){
					minutes="0";
				}
				dialog.dismiss();
				
				mSnoozeTimeValue=Integer.parseInt(minutes)*60000;
				mSharedPreferences.edit().putInt("rem_snooze", mSnoozeTimeValue).apply();
				setSnoozeSummary();
			}
		});
		
		AlertDialog dialog=builder.create();
		dialog.show();
		// Forces the keyboard open so the number can be typed straight away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
	}

	private void showTimePicker(){
		// With no default time set the picker starts at 720 minutes, i.e. 12:00; e.g. 450 starts
		// it at hour 7, minute 30.
		int defTime=mDefTimeValue == -1 ? 720 : mDefTimeValue;
		boolean is24h= android.text.format.DateFormat.is24HourFormat(mContext);
		final TimePicker timePicker=new TimePicker(mContext);
		timePicker.setIs24HourView(is24h);
		timePicker.setCurrentHour(defTime/60);
		timePicker.setCurrentMinute(defTime%60);
		
		AlertDialog.Builder builder;
		// The light blue theme gets an explicit dialog style; any other theme uses the activity's
		// default.
		if("apptheme_light_blue".equals(mThemeValue)){
			builder=new AlertDialog.Builder(mContext, R.style.Base_Theme_AppCompat_Light_Dialog2);
		}else{
			builder=new AlertDialog.Builder(mContext);
		}
		builder.setTitle(R.string.time_default);
		builder.setView(timePicker);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			// Stores hours and minutes back as minutes after midnight: 7:30 becomes 450.
			mDefTimeValue=timePicker.getCurrentHour()*60 + timePicker.getCurrentMinute();
			mSharedPreferences.edit().putInt("rem_deftime", mDefTimeValue).apply();
			setTimeSummary();
			});
		// The negative button clears the default time by storing -1, which setTimeSummary shows as
		// the no-time text.
		builder.setNegativeButton(R.string.notime, (dialog, which) -> {
			mDefTimeValue=-1;
			mSharedPreferences.edit().putInt("rem_deftime", mDefTimeValue).apply();
			setTimeSummary();
			dialog.dismiss();
		});
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		builder.show();
	}

	private void setThemeSummary(){
		mTheme.setValue(mThemeValue);
		mTheme.setSummary(mTheme.getEntry());
	}
	
	private void setSortSummary(){
		mDefSort.setValue(Integer.toString(mDefSortValue));
		mDefSort.setSummary(mDefSort.getEntry());
	}

	private void setSmartSortSummary(){
		mSmartDefSort.setValue(Integer.toString(mSmartDefSortValue));
		mSmartDefSort.setSummary(mSmartDefSort.getEntry());
	}
	
	private void setSnoozeSummary(){
		// Integer division drops partial minutes, e.g. 90000 ms shows as 1.
		int min=mSnoozeTimeValue/60000;
		mSnoozeTime.setSummary(String.format(mContext.getString(R.string.rem_snoozesum), min));
	}
	
	/**
	 * Reads the entry straight from the widget, which already holds its value.
	 */
	private void setDaysSummary(){
		mDefReminder.setSummary(mDefReminder.getEntry());
	}

	private void setTimeSummary(){
		// Only the hour and minute of today's calendar are set; the format shows just the time
		// part.
		if(mDefTimeValue != -1){			
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, mDefTimeValue/60);
			cal.set(Calendar.MINUTE, mDefTimeValue%60);
			mDefTime.setSummary(mTimeFormat.format(cal.getTime()));
		}else{
			mDefTime.setSummary(mContext.getString(R.string.notime));
		}
	}
	
	private void setRingtoneSummary(){
		String title;
		// An empty ringtone value means silent, and a URI RingtoneManager cannot resolve also
		// shows as none.
		if(mRingtoneValue.equals("")){
			title=mContext.getString(R.string.none);
		}else{
			Ringtone ringtone=RingtoneManager.getRingtone(mContext, Uri.parse(mRingtoneValue));
			if(ringtone!=null){
				title=ringtone.getTitle(mContext);
			}else{
				title=mContext.getString(R.string.none);
			}
		}
		mRingtone.setSummary(title);
	}

	private void setDueDateSummary(){
		mDueDateDef.setSummary(mDueDateDef.getEntry());
	}
	
	private void setPostponeSummary(){
		mPostpone.setSummary(mPostpone.getEntry());
	}
	
	private void setPositionSummary(){
		mPositionDef.setSummary(mPositionDef.getEntry());
	}

	private void setListSummary(){
		mListDef.setSummary(mListDef.getEntry());
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue){
		// A theme change restarts the activity so the new theme applies; returning true lets the
		// framework persist the string.
		if(preference==mTheme){
			mThemeValue=(String)newValue;
			setThemeSummary();
			mContext.finish();
			mContext.startActivity(mContext.getIntent());
			return true;
		}else if(preference==mDefSort){
			// Sort modes are kept as ints, so the handler parses the chosen string, writes the int
			// itself and returns false instead of letting the framework store a String.
			mDefSortValue=Integer.parseInt((String)newValue);
			mSharedPreferences.edit().putInt("pref_sortmode", mDefSortValue).apply();
			setSortSummary();
		}else if(preference==mSmartDefSort){
			mSmartDefSortValue=Integer.parseInt((String)newValue);
			mSharedPreferences.edit().putInt("pref_smart_sortmode", mSmartDefSortValue).apply();
			setSmartSortSummary();
		}else if(preference==mDefReminder){
			// setValue runs before the summary update because this listener fires before the
			// framework applies newValue, so getEntry would still return the old label.
			mDefReminderValue=(String)newValue;
			mDefReminder.setValue(mDefReminderValue);
			setDaysSummary();
			return true;
		}else if(preference==mRingtone){
			mRingtoneValue=(String)newValue;
			setRingtoneSummary();
			return true;
		}else if(preference==mDueDateDef){
			// ListPreference.setValue applies and persists the choice here, so the false returned
			// below does not lose it.
			mDueDateDefValue=(String)newValue;
			mDueDateDef.setValue(mDueDateDefValue);
			setDueDateSummary();
		}else if(preference==mPostpone){
			mPostponeValue=(String)newValue;
			mPostpone.setValue(mPostponeValue);
			setPostponeSummary();
		}else if(preference==mPositionDef){
			mPositionDefValue=(String)newValue;
			mPositionDef.setValue(mPositionDefValue);
			setPositionSummary();
		}else if(preference==mListDef){
			mListDefValue=(String)newValue;
			mListDef.setValue(mListDefValue);
			setListSummary();
		}
		
		// False for every branch that stored or applied the value itself, and for unmatched
		// preferences.
		return false;
	}
}
