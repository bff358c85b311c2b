/*
 * Plugs ToodleDo accounts into the Android AccountManager. Adding an account goes through the
 * login activity. A token request first reuses the cached key if the server still accepts it; if
 * not, it builds a new key from the stored password and user data and caches it. Editing,
 * confirming and updating credentials and feature queries get fixed answers.
 */
package com.welmerel.biztasks.toodledo;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Authenticator of the ToodleDo accounts. The auth token is the ToodleDo session key, built from
 * the stored password and the "USERID" user data.
 */
public class ToodleDoAuthenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public ToodleDoAuthenticator(Context context) {
		super(context);
		mContext = context;
		// Runs once per authenticator. Because it runs in the constructor, it always comes before
		// any call in this class to ToodleDoAccount.sServerAuthenticate.
		ToodleDoAccount.readApiUrl(context);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		// No account is created here. The returned intent opens the login screen, and the response
		// travels with it so the screen can hand its result back to the AccountManager.
		Intent intent = new Intent(mContext, ToodleDoAuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * A cached key is reused while the server still accepts it; otherwise a new one is fetched.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		AccountManager am = AccountManager.get(mContext);
		// Reads only the AccountManager's cache. It gives null when no key has been stored for
		// this account and token type.
		String key = am.peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(key) || !ToodleDoServerAuthenticate.isValidKey(key)) {
			try {
				// The app's versionCode, the device model and the SDK level are sent to the server
				// together with the credentials.
				int vers = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				key = ToodleDoAccount.sServerAuthenticate.getUserKey(account.name, am.getPassword(account),
						am.getUserData(account, "USERID"), vers, Build.MODEL, Build.VERSION.SDK_INT);
			} catch (Exception e) {
				// Every failure, whether in reading the package info or in the server call,
				// becomes a NetworkErrorException, so callers see only one kind of error.
				throw new NetworkErrorException(e);
			}
			if (TextUtils.isEmpty(key))
				throw new NetworkErrorException("No session key");
			// Storing the new key makes the next call take the cached branch above, as long as
			// isValidKey still accepts the key.
			am.setAuthToken(account, authTokenType, key);
		}

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, key);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return ToodleDoAccount.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Every feature check answers false, so a search for accounts by feature leaves these
		// accounts out.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
