package com.welmerel.biztasks.toodledo;

public class ToodleDoAccount {


	public static final String ACCOUNT_NAME = "ToodleDo (Business Tasks)";
	public static final String ACCOUNT_TYPE = "com.welmerel.biztasks.toodledo";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to the ToodleDo account";
	public static final String TOODLEDO_APP_ID = "YOUR_TOODLEDO_APP_ID";
	public static final String TOODLEDO_APP_TOKEN = "YOUR_TOODLEDO_APP_TOKEN";

	public final static ToodleDoServerAuthenticate sServerAuthenticate = new ToodleDoServerAuthenticate();

	public ToodleDoAccount() {}
}
