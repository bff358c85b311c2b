/*
 * Adapts an array of task lists for a spinner. The superclass builds both the closed view and each
 * drop-down row from platform layouts. bindView then replaces the text view's text with the list
 * title and puts a round dot in the list's colour at its start. The dot's diameter is a dimension
 * read once in the constructor, and it also sets the gap before the text.
 */
package com.welmerel.biztasks.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizTaskList;

/**
 * Adapter for choosing a task list. Each row's android.R.id.text1 shows the list title after a dot
 * in the list colour; positions follow the given array.
 */
public class TasklistSpinnerAdapter extends ArrayAdapter<BizTaskList> {
    private final int mDotSize;

    public TasklistSpinnerAdapter(Context context, BizTaskList[] tasklists) {
        this(context, tasklists, android.R.layout.simple_spinner_item);
        // The two-argument form uses the platform spinner item layout for the closed view and its
        // drop-down item layout for the open list.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public TasklistSpinnerAdapter(Context context, BizTaskList[] tasklists, int layout) {
        super(context, layout, android.R.id.text1, tasklists);
        mDotSize = context.getResources().getDimensionPixelSize(R.dimen.imageview_size_small);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(super.getView(position, convertView, parent), getItem(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(super.getDropDownView(position, convertView, parent), getItem(position));
    }

    private View bindView(View view, BizTaskList tasklist) {
        // ArrayAdapter has already filled this view with the item's toString; it is overwritten
        // here with the title.
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(tasklist.getTitle());
        // A fresh oval drawable is made on every bind, each with its own paint colour taken from
        // the list.
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(tasklist.getColor());
        dot.setIntrinsicWidth(mDotSize);
        dot.setIntrinsicHeight(mDotSize);
        text.setCompoundDrawablesWithIntrinsicBounds(dot, null, null, null);
        // The gap between dot and title is half the dot size; e.g. a 16 px dot leaves 8 px.
        text.setCompoundDrawablePadding(mDotSize / 2);
        return view;
    }
}
