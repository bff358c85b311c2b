/*
 * Defines the int codes shared by the filter classes: method codes for text and date comparisons,
 * the AND/OR operand codes, and filter type indexes 0 to 8. getFilterTypeNames uses those type
 * indexes as positions in an array of localized display names.
 */
package com.welmerel.biztasks.filter;

import android.content.Context;

import com.welmerel.biztasks.R;

public class FilterUtils {

    // Methods title
    public static interface MethodTitle {

        public static final int STARTS = 0;
        public static final int ENDS = 1;
        public static final int EQUATES = 2;
        public static final int CONTAINS = 3;

    }

    // Methods due date
    public static interface MethodDueDate {

        public static final int LESS_THAN = 0;
        public static final int LESS_THAN_OR_EQUAL = 1;
        public static final int EQUAL = 2;
        public static final int GREATER_THAN_OR_EQUAL = 3;
        public static final int GREATER_THAN = 4;
        /**
         * Negative, unlike the others, so it lies outside the 0 to 4 run of date methods;
         * SelectionBuilderDueDate maps it to !=.
         */
        public static final int UNEQUAL = -1;

    }

    // Operand
    public static interface Operand {

        public static final int AND = 0;
        public static final int OR = 1;

    }

    // Type
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_LIST = 1;
    public static final int TYPE_DUEDATE = 2;
    public static final int TYPE_REMINDER = 3;
    public static final int TYPE_STATE = 4;
    public static final int TYPE_ACCOUNT = 5;
    public static final int TYPE_NOTES = 6;
    public static final int TYPE_PRIORITY = 7;
    public static final int TYPE_WEEKDAY = 8;
    /**
     * Must equal the highest TYPE_ index plus one; adding a type without raising it makes
     * getFilterTypeNames throw ArrayIndexOutOfBoundsException.
     */
    private static final int mFilterTypeArrayLength = 9;


    //Static getter
    public static String[] getFilterTypeNames(Context context) {
        // Each name is stored at the index of its type constant, so names[TYPE_DUEDATE] is the due
        // date label; the Context is needed only to reach the string resources.
        String[] names = new String[mFilterTypeArrayLength];

        names[TYPE_TITLE] = context.getResources().getString(R.string.smartlist_filter_title);
        names[TYPE_LIST] = context.getResources().getString(R.string.smartlist_filter_list);
        names[TYPE_DUEDATE] = context.getResources().getString(R.string.smartlist_filter_duedate);
        names[TYPE_REMINDER] = context.getResources().getString(R.string.smartlist_filter_reminder);
        names[TYPE_STATE] = context.getResources().getString(R.string.smartlist_filter_state);
        names[TYPE_ACCOUNT] = context.getResources().getString(R.string.smartlist_filter_account);
        names[TYPE_NOTES] = context.getResources().getString(R.string.smartlist_filter_notes);
        names[TYPE_PRIORITY] = context.getResources().getString(R.string.priority);
        names[TYPE_WEEKDAY] = context.getResources().getString(R.string.weekday);

        return names;
    }

    //Constructor
    private FilterUtils() {

    }

}
