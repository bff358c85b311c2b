/*
 * Plain JUnit tests of the three selection builders. Each builder turns filter choices into SQL
 * WHERE text, one append at a time, and each test compares getSelection() with an exact string.
 */
package com.welmerel.biztasks.filter;

import static org.junit.Assert.assertEquals;

import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.MethodTitle;
import com.welmerel.biztasks.filter.FilterUtils.Operand;

import org.junit.Test;

public class SelectionBuilderTest {

    @Test
    public void titleSelectionEscapesQuotesMarksSpacesAndJoins() {
        SelectionBuilderTitle sb = new SelectionBuilderTitle("title", MethodTitle.CONTAINS, "it's a");
        sb.append(Operand.OR, MethodTitle.STARTS, "x").append(Operand.AND, MethodTitle.ENDS, "y")
                .append(Operand.AND, MethodTitle.EQUATES, "z").append(Operand.OR, MethodTitle.EQUATES, null)
                .append(7, MethodTitle.EQUATES, "ignored").append(Operand.AND, 9, "nothing");
        // In the expected text, the quote in it's is doubled and the space becomes SPACE_REPLACE.
        // The null value, operand 7 and method 9 add no condition of their own.
        assertEquals("title LIKE '%it''s" + SelectionBuilderTitle.SPACE_REPLACE + "a%' OR title LIKE 'x%'"
                + " AND title LIKE '%y' AND title = 'z' AND ", sb.getSelection());
        // a first value of null: the next value starts the selection
        assertEquals("notes LIKE 'x%'", new SelectionBuilderTitle("notes", MethodTitle.CONTAINS, null)
                .append(Operand.AND, MethodTitle.STARTS, "x").getSelection());
    }

    @Test
    public void dueDateSelectionExcludesUndatedTasksOnlyForDue() {
        SelectionBuilderDueDate due = new SelectionBuilderDueDate("due", MethodDueDate.GREATER_THAN_OR_EQUAL, 5);
        due.append(Operand.AND, MethodDueDate.LESS_THAN, 9).append(Operand.OR, MethodDueDate.UNEQUAL, 3)
                .append(5, MethodDueDate.EQUAL, 1);
        // For the "due" column, the builder puts a due != Long.MAX_VALUE test first. The append
        // with operand 5 adds nothing.
        assertEquals("due != " + Long.MAX_VALUE + " AND due >= 5 AND due < 9 OR due != 3", due.getSelection());

        SelectionBuilderDueDate priority = new SelectionBuilderDueDate("priority", MethodDueDate.EQUAL, 2);
        priority.append(Operand.OR, MethodDueDate.LESS_THAN_OR_EQUAL, 0).append(Operand.OR, MethodDueDate.GREATER_THAN, 1);
        // Any other column, here priority, gets no such leading test.
        assertEquals("priority = 2 OR priority <= 0 OR priority > 1", priority.getSelection());
    }

    @Test
    public void tasklistSelectionJoinsWithOrAndEscapes() {
        SelectionBuilderTasklist sb = new SelectionBuilderTasklist("ownerList", "a'b");
        sb.append(null).append("c");
        // List values are joined with OR and a null value is skipped. A builder holding only null
        // gives an empty string.
        assertEquals("ownerList = 'a''b' OR ownerList = 'c'", sb.getSelection());
        assertEquals("", new SelectionBuilderTasklist("account", null).getSelection());
        assertEquals("account = 'c'", new SelectionBuilderTasklist("account", null).append("c").getSelection());
    }
}
