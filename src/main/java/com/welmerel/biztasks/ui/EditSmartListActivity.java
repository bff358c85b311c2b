/*
 * Edits a smart list received as JSON in the intent and saves it through its fragment when back is
 * pressed.
 */
package com.welmerel.biztasks.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.SmartTaskList;

public class EditSmartListActivity extends BaseSecondaryActivity {

    public static final String LIST_ARGUMENT = "smartlisttoedit";

    public SmartTaskList mSmartlist;
    private EditSmartListFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            String smartlist = getIntent().getExtras().getString(LIST_ARGUMENT);
            // Without the extras mSmartlist stays null; a color of 0 counts as unset and gets the
            // yellow default.
            mSmartlist = GsonSingleton.get().fromJson(smartlist, SmartTaskList.class);
            //No color? Set up default
            if (mSmartlist.getColor() == 0) {
                mSmartlist.setColor(getResources().getColor(R.color.color_holo_yellow));
            }
        }
        setContentView(R.layout.editsmartlistactivity);
        final Configuration config = getResources().getConfiguration();
        // The window background is dropped below 600dp smallest width, or below 720dp in portrait;
        // a 650dp device drops it in portrait and keeps it in landscape.
        if (config.smallestScreenWidthDp < 600 || (config.smallestScreenWidthDp < 720
                && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            getWindow().setBackgroundDrawable(null);
        }
        // Looked up by the tag editsmart after setContentView has inflated the layout.
        mFragment = (EditSmartListFragment) getSupportFragmentManager().findFragmentByTag("editsmart");
    }

    @Override
    public void onBackPressed() {
        // Saves before the default back handling closes the activity.
        mFragment.save();
        super.onBackPressed();
    }
}
