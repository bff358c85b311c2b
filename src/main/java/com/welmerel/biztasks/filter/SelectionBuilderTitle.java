/*
 * Builds an SQL condition on a text column from title filters, each turned into LIKE or = against
 * an escaped literal and joined by AND or OR as each append call asks. Null values, unknown flags
 * and unknown methods add nothing.
 */
package com.welmerel.biztasks.filter;

import com.welmerel.biztasks.filter.FilterUtils.MethodTitle;
import com.welmerel.biztasks.filter.FilterUtils.Operand;

public class SelectionBuilderTitle {

    /**
     * Marker written in place of each space in a search value before it goes into the SQL literal.
     */
    public static final String SPACE_REPLACE = "|-|^|\uFFFD|";
    private String selection;
    private String databaseField;

    public SelectionBuilderTitle(String databaseField, int method, String value) {
        // Starts empty so append can tell from isEmpty whether a joiner is needed.
        selection = "";
        this.databaseField = databaseField;
        if (value != null) {
            addSelection(method, value);
        }

    }

    public SelectionBuilderTitle append(int flag, int method, String value) {
        // A null value is skipped entirely, joiner included. The first value given starts the
        // selection without a joiner.
        if (value != null) {
            if (flag == Operand.AND) {
                selection += selection.isEmpty() ? "" : " AND ";
                addSelection(method, value);
            } else if (flag == Operand.OR) {
                selection += selection.isEmpty() ? "" : " OR ";
                addSelection(method, value);
            }
        }
        return this;
    }

    public String getSelection() {
        return selection;
    }

    private void addSelection(int method, String value) {
        value = value.replace("'", "''");
        value = value.replace(" ", SPACE_REPLACE); // Can not search for spaces at the moment

        // Example: CONTAINS with value ab gives "<field> LIKE '%ab%'"; STARTS puts % only after
        // the value, ENDS only before it, and EQUATES uses = with no wildcards.
        switch (method) {
            case MethodTitle.STARTS: {
                selection += databaseField + " LIKE '" + value + "%'";
                break;
            }
            case MethodTitle.ENDS: {
                selection += databaseField + " LIKE '%" + value + "'";
                break;
            }
            case MethodTitle.EQUATES: {
                selection += databaseField + " = '" + value + "'";
                break;
            }
            case MethodTitle.CONTAINS: {
                selection += databaseField + " LIKE '%" + value + "%'";
                break;
            }
        }

    }

}
