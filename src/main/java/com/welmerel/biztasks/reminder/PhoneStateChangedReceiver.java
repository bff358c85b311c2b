package com.welmerel.biztasks.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * First step of missed-call handling: it saves the number while ringing and starts the checking
 * service once the phone is idle.
 */
public class PhoneStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Ignore if in "Do nothing" mode.
		String mode = settings.getString("missedcall_mode", "missedcall_show_popup");
		// An unset mode counts as the popup mode.
		if (!mode.equals("missedcall_do_nothing")) {

			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			// OFFHOOK is ignored. An answered call also ends in IDLE, and the service then finds
			// no MISSED entry for it.
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				// State is ringing. Save the number in preferences.
				String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				if (!TextUtils.isEmpty(incomingNumber)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("incoming_number", incomingNumber);
					// commit writes synchronously, so the number is saved before the idle state
					// starts the service.
					editor.commit();
				}
			} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				// State is idle. If there was a missed call, handle it.
				// Do this in an IntentService because we have to give the phone
				// call log time to update, else it does not detect the
				// missed call.
				context.startService(new Intent(context, PhoneStateChangedIntentService.class));
			}

		}
	}

}
