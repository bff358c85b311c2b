/*
 * Holds the fixed identifiers for the ToodleDo account type, the auth token type and the app
 * credentials. It also holds the API base address in a shared static field. readApiUrl replaces
 * that address from default shared preferences. ToodleDoServerAuthenticate builds each request
 * from the address's scheme and authority, so a user-set address only takes effect once readApiUrl
 * has run.
 */
package com.welmerel.biztasks.toodledo;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

public class ToodleDoAccount {


	public static final String ACCOUNT_NAME = "ToodleDo (Business Tasks)";
	public static final String ACCOUNT_TYPE = "com.welmerel.biztasks.toodledo";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to the ToodleDo account";
	public static final String TOODLEDO_APP_ID = "YOUR_TOODLEDO_APP_ID";
	public static final String TOODLEDO_APP_TOKEN = "YOUR_TOODLEDO_APP_TOKEN";

	/**
	 * One shared instance of the HTTP authentication helper, created when this class loads.
	 */
	public final static ToodleDoServerAuthenticate sServerAuthenticate = new ToodleDoServerAuthenticate();

	/** Address of the ToodleDo API, read from the "toodledo_api_url" setting. */
	public static Uri sApi = Uri.parse("https://api.toodledo.com");

	/**
	 * When the preference is absent, the same default host is parsed again, so sApi is never left
	 * unset.
	 */
	public static void readApiUrl(Context context) {
		sApi = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("toodledo_api_url", "https://api.toodledo.com"));
	}

	public ToodleDoAccount() {}
}
