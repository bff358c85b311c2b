package com.welmerel.biztasks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.preferences.Priority;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of one button per priority, very low (-1) to very high (3). As with the weekday buttons,
 * a button's enabled state is its selected flag. In single choice mode (the default) exactly the
 * clicked priority is selected; otherwise a click toggles it.
 */
public class PriorityButtons extends LinearLayout implements View.OnClickListener {

    public interface OnPriorityChangedListener {
        void onPriorityChanged(int priority, List<Integer> selectedPriorities);
    }

    private final TextView[] mButtons = new TextView[5];
    private boolean mSingleChoice = true;
    private OnPriorityChangedListener mListener;

    public PriorityButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Button i holds priority i - 1.
        for (int i = 0; i < mButtons.length; i++) {
            View button = inflater.inflate(R.layout.priority_button, this, false);
            mButtons[i] = button.findViewById(R.id.btn_priority);
            mButtons[i].setText(Priority.getPriorityName(context, i - 1, true));
            mButtons[i].setTextColor(Priority.getPriorityTextColor(context, i - 1, null));
            mButtons[i].setEnabled(false);
            button.setTag(i - 1);
            button.setOnClickListener(this);
            addView(button);
        }
    }

    public void useSingleChoiceMode(boolean singleChoice) {
        mSingleChoice = singleChoice;
    }

    public void setOnPriorityChangedListener(OnPriorityChangedListener listener) {
        mListener = listener;
    }

    /**
     * Selects the priority without notifying the listener. In single choice mode the others are
     * deselected.
     */
    public void setSingleButtonEnabled(int priority) {
        for (int i = 0; i < mButtons.length; i++) {
            if (i == priority + 1) {
                mButtons[i].setEnabled(true);
            } else if (mSingleChoice) {
                mButtons[i].setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int priority = (Integer) v.getTag();
        if (mSingleChoice) {
            setSingleButtonEnabled(priority);
        } else {
            mButtons[priority + 1].setEnabled(!mButtons[priority + 1].isEnabled());
        }
        if (mListener != null) {
            List<Integer> selected = new ArrayList<>();
            for (int i = 0; i < mButtons.length; i++) {
                if (mButtons[i].isEnabled()) selected.add(i - 1);
            }
            mListener.onPriorityChanged(priority, selected);
        }
    }
}
