/*
 * Builds an SQL WHERE-clause string by concatenation: the constructor writes the first comparison
 * of databaseField against a long, and each append call adds another joined by AND or OR. No
 * parentheses are added, so SQL's precedence of AND over OR applies to the joined terms.
 */
package com.welmerel.biztasks.filter;

import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.Operand;

public class SelectionBuilderDueDate {

    private String selection;
    private String databaseField;

    public SelectionBuilderDueDate(String databaseField, int method, long value) {
        // Rows with no due date hold Long.MAX_VALUE, so for the due column this guard is kept and
        // joined with AND: LESS_THAN with 500 gives "due != 9223372036854775807 AND due < 500".
        // priority and duedate_dayofweek drop the guard.
        selection = "due != " + Long.MAX_VALUE;
        this.databaseField = databaseField;
        if (databaseField.equals("due")) {
            selection += " AND ";
        } else if (databaseField.equals("priority") || databaseField.equals("duedate_dayofweek")) {
            selection = "";
        }
        addSelection(method, value);
    }

    public SelectionBuilderDueDate append(int flag, int method, long value) {
        // A flag other than AND or OR adds nothing and leaves the selection unchanged.
        if (flag == Operand.AND) {
            selection += " AND ";
            addSelection(method, value);
        } else if (flag == Operand.OR) {
            selection += " OR ";
            addSelection(method, value);
        }
        return this;
    }

    public String getSelection() {
        return selection;
    }

    private void addSelection(int method, long value) {
        // A method code outside the six constants appends nothing.
        switch (method) {
            case MethodDueDate.LESS_THAN: {
                selection += databaseField + " < " + Long.toString(value);
                break;
            }
            case MethodDueDate.LESS_THAN_OR_EQUAL: {
                selection += databaseField + " <= " + Long.toString(value);
                break;
            }
            case MethodDueDate.EQUAL: {
                selection += databaseField + " = " + Long.toString(value);
                break;
            }
            case MethodDueDate.GREATER_THAN_OR_EQUAL: {
                selection += databaseField + " >= " + Long.toString(value);
                break;
            }
            case MethodDueDate.GREATER_THAN: {
                selection += databaseField + " > " + Long.toString(value);
                break;
            }
            case MethodDueDate.UNEQUAL: {
                selection += databaseField + " != " + Long.toString(value);
                break;
            }
        }
    }
}
