package com.welmerel.biztasks.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizAccount;

/**
 * Adapter for choosing an account. Each row's android.R.id.text1 shows the account title after
 * the icon of its type: Google and ToodleDo accounts in colour when enabled and greyed out when
 * not, the local account plain. dark selects the icons for a dark background, and the title's
 * colour: the inverse text colour there, the primary text colour on a light one.
 */
public class AccountSpinnerAdapter extends ArrayAdapter<BizAccount> {
    private final boolean mDark;

    public AccountSpinnerAdapter(Context context, BizAccount[] accounts, boolean dark) {
        super(context, R.layout.tasklistactivity_drawerspinner, android.R.id.text1, accounts);
        setDropDownViewResource(R.layout.accountspinneradapter_drawerdropdown);
        mDark = dark;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = bindView(super.getView(position, convertView, parent), getItem(position));
        ((TextView) view.findViewById(android.R.id.text1)).setTextColor(getContext().getResources()
                .getColor(mDark ? R.color.textcolor_primary_inverse : R.color.textcolor_primary));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(super.getDropDownView(position, convertView, parent), getItem(position));
    }

    private View bindView(View view, BizAccount account) {
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(account.getTitle());
        text.setCompoundDrawablesWithIntrinsicBounds(getIcon(account), 0, 0, 0);
        return view;
    }

    private int getIcon(BizAccount account) {
        if (account.getType() == 0) {
            if (account.isEnabled()) return R.drawable.ic_action_google_on;
            return mDark ? R.drawable.ic_action_google_off_dark : R.drawable.ic_action_google_off_light;
        } else if (account.getType() == 1) {
            if (account.isEnabled()) return R.drawable.ic_action_toodledo_on;
            return mDark ? R.drawable.ic_action_toodledo_off_dark : R.drawable.ic_action_toodledo_off_light;
        }
        return mDark ? R.drawable.ic_action_local_on_dark : R.drawable.ic_action_local_on_light;
    }
}
