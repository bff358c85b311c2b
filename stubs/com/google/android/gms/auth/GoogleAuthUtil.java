// A stand-in for the unserved Google sign-in service (com.google.android.gms.auth), written for this
// project: tokens come from the device's AccountManager, not from Google.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Gives OAuth tokens for the Google accounts on the device. A token stored in the AccountManager
 * for the account and scope is used; else the token is "local-" and the account name. An account
 * whose user data for the scope is "false" has not yet allowed it: the exception's intent asks
 * the user (the screen that answers it stores "true").
 */
public final class GoogleAuthUtil {

	private static final String ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		AccountManager accountManager = AccountManager.get(context);
		for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				if ("false".equals(accountManager.getUserData(account, scope))) {
					throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.GRANT")
							.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope));
				}
				String token = accountManager.peekAuthToken(account, scope);
				return token != null ? token : "local-" + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	/** Drops a token from the cache, so the next getToken gives a fresh one */
	public static void clearToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
	}

	public static void invalidateToken(Context context, String token) {
		clearToken(context, token);
	}
}
