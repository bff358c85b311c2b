/*
 * Lets the user choose device Google and ToodleDo accounts to sign in with, then processes the
 * chosen accounts one at a time on a background task. The choices come from AccountManager and are
 * shown with one sticky header per account type. Tapping a row toggles it, and the list survives
 * recreation as Gson JSON in the saved state. Continue checks Google Play services, locks the
 * controls and adds the headless ProcessFragment. For each enabled account it fetches a Google
 * Tasks token when needed, stores the account, turns on automatic sync and makes the first one the
 * selected account. Skip, or an emptied queue, finishes the activity and sets "appfirstopened" to
 * false.
 */
package com.welmerel.biztasks.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.LegacyCode;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.sync.SyncUtil;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SignInFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Taken from getActivity in onCreate, so the host must be a SignInActivity or the cast throws
     * ClassCastException.
     */
    private SignInActivity mActivity;
    private LayoutInflater mInflater;

    /**
     * Backs the adapter in order, so a row position is an index into this list. It is replaced
     * wholesale by updateAccountList and by state restore.
     */
    private ArrayList<BizAccount> mAccounts = new ArrayList<>();
    private AccountListAdapter mAccountAdapter;

    private StickyListHeadersListView mListView;
    private View mSkipButton;
    private View mContinueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (SignInActivity) getActivity();
        mInflater = mActivity.getLayoutInflater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signinfragment, null);

        mAccountAdapter = new AccountListAdapter();

        mListView = (StickyListHeadersListView) view.findViewById(android.R.id.list);

        mListView.setDrawingListUnderStickyHeader(false);
        mListView.setAreHeadersSticky(LegacyCode.isHoneycomb());

        mListView.setAdapter(mAccountAdapter);
        mListView.setOnItemClickListener(this);

        mSkipButton = view.findViewById(R.id.signin_skip);
        mSkipButton.setOnClickListener(this);
        mContinueButton = view.findViewById(R.id.signin_continue);
        mContinueButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The restored list keeps the user's checkmarks, and refreshAccountList only appends
        // device accounts not already in it.
        if (savedInstanceState != null) {
            Type type = new TypeToken<ArrayList<BizAccount>>() {}.getType();
            mAccounts = GsonSingleton.get().fromJson(savedInstanceState.getString("accounts"), type);
            refreshAccountList();

            // A registered ProcessFragment means sign-in is still running, so the controls are
            // locked again just as onClick locked them before recreation.
            if (getFragmentManager().findFragmentByTag(ProcessFragment.class.getName()) != null) {
                mSkipButton.setEnabled(false);
                mContinueButton.setEnabled(false);
                mListView.setOnItemClickListener(null);
            }
        } else updateAccountList();

        mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Rebuilds the list from scratch with every account unchecked. Google accounts use the account
     * name as id and ToodleDo accounts use their "USERID" user data. Google accounts come first,
     * so each type forms one header group. Example: two Google accounts and one ToodleDo account
     * give positions 0 and 1 with type 0 and position 2 with type 1.
     */
    public void updateAccountList() {
        AccountManager accountManager = AccountManager.get(mActivity);
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");
        Account[] toodleDoAccounts = accountManager.getAccountsByType("com.welmerel.biztasks.toodledo");

        mAccounts = new ArrayList<>(googleAccounts.length + toodleDoAccounts.length);
        for (Account account : googleAccounts) {
            BizAccount bizAccount = new BizAccount();
            bizAccount.setId(account.name);
            bizAccount.setTitle(account.name);
            bizAccount.setType(0);
            bizAccount.setEnabled(false);
            mAccounts.add(bizAccount);
        }

        for (Account account : toodleDoAccounts) {
            BizAccount bizAccount = new BizAccount();
            bizAccount.setId(accountManager.getUserData(account, "USERID"));
            bizAccount.setTitle(account.name);
            bizAccount.setType(1);
            bizAccount.setEnabled(false);
            mAccounts.add(bizAccount);
        }

        mAccountAdapter.notifyDataSetChanged();
    }

    /**
     * Merges device accounts into the existing list without resetting checkmarks. Entries already
     * present are left untouched and nothing is removed. The contains test relies on BizAccount
     * equality, with a probe that holds only the id when tested.
     */
    public void refreshAccountList() {
        AccountManager accountManager = AccountManager.get(mActivity);
        Account[] googleAccounts = accountManager.getAccountsByType("com.google");
        Account[] toodleDoAccounts = accountManager.getAccountsByType("com.welmerel.biztasks.toodledo");

        for (Account account : googleAccounts) {
            BizAccount bizAccount = new BizAccount();
            bizAccount.setId(account.name);
            if (!mAccounts.contains(bizAccount)) {
                bizAccount.setTitle(account.name);
                bizAccount.setType(0);
                bizAccount.setEnabled(false);
                mAccounts.add(bizAccount);
            }
        }

        for (Account account : toodleDoAccounts) {
            BizAccount bizAccount = new BizAccount();
            bizAccount.setId(accountManager.getUserData(account, "USERID"));
            if (!mAccounts.contains(bizAccount)) {
                bizAccount.setTitle(account.name);
                bizAccount.setType(1);
                bizAccount.setEnabled(false);
                mAccounts.add(bizAccount);
            }
        }

        mAccountAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as a JSON string and read back with a TypeToken in onActivityCreated.
        outState.putString("accounts", GsonSingleton.get().toJson(mAccounts));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the enabled flag that both the row checkbox and SignInTask read.
        BizAccount item = mAccounts.get(position);
        item.setEnabled(!item.isEnabled());
        mAccountAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == mSkipButton) finishSignIn();
        else {
            // Play services must be available before starting, since Google accounts need
            // GoogleAuthUtil tokens.
            int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
            if (availability == ConnectionResult.SUCCESS) {
                // Same lock as the restore path in onActivityCreated, so nothing can change while
                // accounts are processed.
                mSkipButton.setEnabled(false);
                mContinueButton.setEnabled(false);
                mListView.setOnItemClickListener(null);
                mActivity.setSupportProgressBarIndeterminateVisibility(true);

                ProcessFragment pf = new ProcessFragment();
                // Tagged with its class name so onActivityCreated can detect a running sign-in
                // after recreation.
                getFragmentManager().beginTransaction().add(pf, ProcessFragment.class.getName()).commit();
            } else {
                // 111 is the request code that onActivityResult below checks for.
                GooglePlayServicesUtil.getErrorDialog(availability, mActivity, 111).show();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                // Replays the continue click, which checks availability again before starting.
                onClick(mContinueButton);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by Skip and by ProcessFragment once its queue is empty. commit writes the flag
     * synchronously.
     */
    private void finishSignIn() {
        mActivity.finish();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        prefs.edit().putBoolean("appfirstopened", false).commit();
    }

    /**
     * Headless fragment working through mSigninAccounts from the head, with one SignInTask per
     * account. Each finished, failed or cancelled account is removed, and finishSignIn runs once
     * the queue is empty. The "signin" fragment is looked up again before use because this
     * fragment outlives activity recreation.
     */
    public static class ProcessFragment extends Fragment {
        /**
         * Context for token requests, provider inserts and preferences, taken once in onCreate.
         */
        private Activity mActivity;
        private SignInFragment mSignInFragment;

        /**
         * The queue whose head is always the account being processed. It is saved as JSON with
         * "first" in onSaveInstanceState.
         */
        private ArrayList<BizAccount> mSigninAccounts;
        /**
         * True until one account has gone through doInBackground. Saving it in state keeps a
         * restored run from replacing the selected account.
         */
        private boolean mFirst;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // With retention, onCreate is not repeated on configuration changes, so the task is
            // not started twice. The saved-state branch covers re-creation from state.
            setRetainInstance(true);
            mActivity = getActivity();
            // Requires the SignInFragment to be added under the tag "signin".
            mSignInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("signin");

            if (savedInstanceState != null) {
                mFirst = savedInstanceState.getBoolean("first");
                Type type = new TypeToken<ArrayList<BizAccount>>() {}.getType();
                mSigninAccounts = GsonSingleton.get().fromJson(savedInstanceState.getString("accounts"), type);
            } else {
                mFirst = true;
                // A copy: the task removes accounts from it off the UI thread, while the list view
                // reads the fragment's own list.
                mSigninAccounts = new ArrayList<>(mSignInFragment.mAccounts);
            }

            // Starts the chain. Each task starts the next one from onPostExecute or
            // onActivityResult.
            SignInTask signInTask = new SignInTask();
            signInTask.execute();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putBoolean("first", mFirst);
            outState.putString("accounts", GsonSingleton.get().toJson(mSigninAccounts));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Code 0 is the consent intent started for a UserRecoverableAuthException.
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    // Consent was granted, so the same head account is retried, since it was not
                    // removed.
                    SignInTask signInTask = new SignInTask();
                    signInTask.execute();

                } else {
                    // A refusal drops the head account and moves on. Example: the queue [A, B]
                    // refused on A becomes [B] and a new task starts on B.
                    if (mSigninAccounts.size() > 0) {
                        mSigninAccounts.remove(0);
                        if (mSigninAccounts.size() == 0) {
                            mSignInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("signin");
                            mSignInFragment.finishSignIn();
                        } else {
                            SignInTask signInTask = new SignInTask();
                            signInTask.execute();
                        }
                    } else {
                        // The queue was already empty, so there is nothing left to drop.
                        mSignInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("signin");
                        mSignInFragment.finishSignIn();
                    }
                }

            } else super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Processes the current head account off the UI thread and returns any token failure
         * instead of throwing it, so onPostExecute can decide how to continue.
         */
        private class SignInTask extends AsyncTask<Void, Void, Exception> {

            @Override
            protected Exception doInBackground(Void... params) {
                // Drops unchecked accounts from the head, so the head is enabled or the queue is
                // empty. Example: [off, off, on] leaves [on].
                while (mSigninAccounts.size() > 0 && !mSigninAccounts.get(0).isEnabled()) {
                    mSigninAccounts.remove(0);
                }

                // An empty queue returns null, and onPostExecute then finishes sign-in.
                if (mSigninAccounts.size() == 0) return null;
                BizAccount currentAccount = mSigninAccounts.get(0);

                // Type 0 accounts are Google accounts. The token itself is not kept; only whether
                // getToken throws matters here.
                if (currentAccount.getType() == 0) {
                    try {
                        String accountName = currentAccount.getTitle();
                        String scopes = "oauth2:https://www.googleapis.com/auth/tasks";
                        GoogleAuthUtil.getToken(mActivity, accountName, scopes);

                    } catch (IOException | GoogleAuthException e) {
                        // UserRecoverableAuthException is a GoogleAuthException, so it is caught
                        // here too and handled separately in onPostExecute.
                        return e;
                    }
                }

                // Builds the platform Account from the title and string type, which the sync
                // settings below are keyed on.
                Account account = new Account(currentAccount.getTitle(), currentAccount.getStringType());
                ProviderWrapper.insertAccount(mActivity, currentAccount);

                // Marks the account syncable for the task provider authority and enables automatic
                // sync before the first manual sync is requested.
                ContentResolver.setIsSyncable(account, "com.welmerel.biztasks.taskprovider", 1);
                ContentResolver.setSyncAutomatically(account, "com.welmerel.biztasks.taskprovider", true);
                SyncUtil.changePeriodicSync("21600", account);
                SyncUtil.requestManualSync(mActivity, currentAccount.getId());

                // Only the first signed-in account becomes the selected account.
                if (mFirst) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    prefs.edit().putString("selectedaccount", currentAccount.getId()).commit();
                    mFirst = false;
                }

                return null;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            protected void onPostExecute(Exception e) {
                if (e == null) {
                    // An empty queue after a null result means doInBackground found no enabled
                    // account left.
                    if (mSigninAccounts.size() == 0) {
                        mSignInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("signin");
                        mSignInFragment.finishSignIn();
                    } else {
                        // The head was processed, so it is dropped before the next account is
                        // checked.
                        mSigninAccounts.remove(0);
                        if (mSigninAccounts.size() == 0) {
                            mSignInFragment = (SignInFragment) getFragmentManager().findFragmentByTag("signin");
                            mSignInFragment.finishSignIn();
                        } else {
                            SignInTask signInTask = new SignInTask();
                            signInTask.execute();
                        }
                    }

                } else if (e instanceof UserRecoverableAuthException) {
                    // Tested before the IOException and GoogleAuthException branches because it is
                    // the more specific type. The consent result returns to onActivityResult with
                    // code 0.
                    UserRecoverableAuthException ex = (UserRecoverableAuthException) e;
                    startActivityForResult(ex.getIntent(), 0);

                } else if (e instanceof IOException) {
                    Toast.makeText(mActivity, R.string.ioerror, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    // Dropped like a refused consent: the next account starts or sign-in finishes.
                    onActivityResult(0, Activity.RESULT_CANCELED, null);

                } else if (e instanceof GoogleAuthException) {
                    // Other auth failures are handled like a refused consent, after a toast.
                    Toast.makeText(mActivity, R.string.autherror, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    onActivityResult(0, Activity.RESULT_CANCELED, null);

                }
            }
        }
    }

    /**
     * Serves mAccounts to the list. The header id is the account type, so each consecutive run of
     * one type gets a single header.
     */
    private class AccountListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        @Override
        public int getCount() {
            return (mAccounts != null) ? mAccounts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mAccounts != null) ? mAccounts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are unused, since onItemClick works from positions.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The holder is stored as the tag so recycled rows skip the findViewById lookups.
                convertView = mInflater.inflate(R.layout.signinfragment_item, null);
                AccountViewHolder holder = new AccountViewHolder();
                holder.accName = (TextView) convertView.findViewById(R.id.acc_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            }

            BizAccount account = mAccounts.get(position);
            AccountViewHolder holder = (AccountViewHolder) convertView.getTag();
            holder.accName.setText(account.getTitle());
            holder.checkBox.setChecked(account.isEnabled());
            // The checkbox does not take clicks, so taps reach the row and onItemClick does the
            // toggling.
            holder.checkBox.setClickable(false);

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView text;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.signinfragment_header, parent, false);
                text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(text);
            } else text = (TextView) convertView.getTag();

            BizAccount item = mAccounts.get(position);
            // Any type other than 0 is labeled ToodleDo.
            text.setText((item.getType() == 0) ? "Google" : "ToodleDo");

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Consecutive rows with equal types share one header.
            return mAccounts.get(position).getType();
        }

        private class AccountViewHolder {
            TextView accName;
            CheckBox checkBox;
        }
    }
}
