/*
 * Android service that creates the account authenticator once in onCreate and returns that
 * authenticator's binder on each bind.
 */
package com.welmerel.biztasks.toodledo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ToodleDoAuthenticatorService extends Service {

	private ToodleDoAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new ToodleDoAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the superclass handling and asks for START_REDELIVER_INTENT.
		if (intent == null)
			return Service.START_REDELIVER_INTENT;
		
		return super.onStartCommand(intent, flags, startId);
	}
}
