// A stand-in for the unserved Google sign-in service (com.google.android.gms.common), written for this project.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
