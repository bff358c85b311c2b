/*
 * Settings screen listing the XML headers plus one header per stored account. Each account header
 * opens AccountFragment with the account as JSON under the "account" argument. Icons for disabled
 * accounts are resolved from theme attributes, so they follow the light or dark theme.
 */
package com.welmerel.biztasks.preferences;

import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizAccount;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends PreferenceBaseActivity {
	private int mGoogleOff;
	private int mToodleDoOff;
	
	private List<BizAccount> mBizAccounts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, where the theme is set. The resolved ids therefore match the
		// chosen light or dark icons. super.onCreate built the headers before, so they are built again.
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.googleOffIcon, typedValue, true);
		mGoogleOff = typedValue.resourceId;

		getTheme().resolveAttribute(R.attr.toodledoOffIcon, typedValue, true);
		mToodleDoOff = typedValue.resourceId;
		invalidateHeaders();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// endsWith accepts a full class name or a suffix of one; only these three fragments may be
		// opened.
		return GeneralFragment.class.getName().endsWith(fragmentName)
				|| AboutFragment.class.getName().endsWith(fragmentName)
				|| AccountFragment.class.getName().endsWith(fragmentName);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preferences_headers, target);
		loadAccounts();

		for (BizAccount account : mBizAccounts) {
			Bundle bundle = new Bundle();
			bundle.putString("account", GsonSingleton.get().toJson(account));

			Header header = new Header();
			header.title = account.getTitle();
			header.summaryRes = account.isEnabled() ? R.string.signedin : R.string.signedout;
			header.fragment = AccountFragment.class.getName();
			
			// Type 0 is Google; any other type gets the ToodleDo icons.
			if (account.getType() == 0) {
				// mGoogleOff and mToodleDoOff stay 0 until onCreate resolves them, which is why
				// onCreate rebuilds the headers.
				header.iconRes = account.isEnabled() ? R.drawable.ic_action_google_on : mGoogleOff;
			} else{
				header.iconRes = account.isEnabled() ? R.drawable.ic_action_toodledo_on : mToodleDoOff;	
			}
			header.fragmentArguments = bundle;
			// Each account goes in at index 1, after the first XML header, so later accounts end
			// above earlier ones: A then B gives [first, B, A, ...].
			target.add(1, header);
		}
	}

	private void loadAccounts() {
		// Queries accounts of types 0 and 1; Arrays.asList wraps the array in a fixed-size list.
		Cursor cur = ProviderQueryWrapper.getAccounts(this ,new String[]{"0", "1"});
		mBizAccounts = Arrays.asList(ModelCursorTransformer.cursorToAccounts(cur));
		cur.close();
	}
}
