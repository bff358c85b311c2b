/*
 * Defines a task list whose contents come from filter criteria rather than membership. Each
 * criterion (title, note, due date, state, reminder, task list, account, priority, week day) is
 * kept as an SQL condition string whose tokens are separated by single spaces. The clause-based
 * setters store the string and then re-parse it into the matching public list of filter objects,
 * so those lists follow the last value passed in. getFilterSQLSelection joins every non-null
 * condition with AND into one selection expression. Due-date clauses arrive with day offsets,
 * which setFilterDueDate swaps for epoch milliseconds while keeping the offsets in
 * filterDueDateValues, so getFilterDueDateDB can restore the relative form.
 */
package com.welmerel.biztasks.model;

import com.welmerel.biztasks.filter.FilterDueDate;
import com.welmerel.biztasks.filter.FilterTasklist;
import com.welmerel.biztasks.filter.FilterTitle;
import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.MethodTitle;
import com.welmerel.biztasks.filter.FilterUtils.Operand;
import com.welmerel.biztasks.filter.FilterWeekDay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Clause strings are split on single spaces. The first clause takes three tokens (column,
 * operator, value), and each further clause adds a connector in front, so n clauses give 4n-1
 * tokens. That is why (tokens.length+1)/4 sizes every parsed array and value tokens sit at
 * positions 2, 6, 10 and so on.
 */
public class SmartTaskList extends TaskList {
    private String filterTitle;
    private String filterDueDate;
    private String filterState;
    private String filterReminder;
    private String filterTasklist;
    private String filterWeekDay;
    private String filterPriority;
    private String filterAccount;
    private String filterNote;
    private boolean hideWhenEmpty;
    /**
     * Holds the day offsets of the due-date clauses after the first, in clause order. The parsed
     * list and getFilterDueDateDB index it by clause position, so it has to match filterDueDate
     * clause for clause.
     */
    private ArrayList<Integer> filterDueDateValues = new ArrayList<Integer>();
    /**
     * These are parsed copies of the string criteria, rebuilt by each setter and set to null when
     * the criterion is cleared. Editing these lists changes neither the strings nor the SQL.
     */
    public ArrayList<FilterTasklist> filterAccounts;
    public ArrayList<FilterTitle> filterTitles;
    public ArrayList<FilterDueDate> filterDueDates;
    public ArrayList<FilterDueDate> filterPriorities;
    public ArrayList<FilterTitle> filterNotes;
    public ArrayList<FilterTasklist> filterTasklists;
    public ArrayList<FilterWeekDay> filterWeekDays;
    /**
     * Closes the current parenthesized group and opens the next one, so every criterion becomes
     * its own group in a single AND chain.
     */
    private static final String SQL_AND = ") AND (";

    public SmartTaskList() {
        super(true);
    }

    /**
     * Example: with only the state set to completed, the result is "((title IS NOT NULL) AND
     * (status = 'completed'))". Wrapping each criterion keeps an OR inside one group from
     * spreading into the others.
     */
    public String getFilterSQLSelection() {
        String sql;
        if (filterDueDate != null) {//filterDueDate should always be first
            // AND binds tighter than OR, so the fragment's leading "due != Long.MAX_VALUE" only
            // covers its first term; repeated around the whole fragment it keeps tasks without a
            // due date out of every OR-joined term too.
            sql = "((title IS NOT NULL) AND (due != " + Long.MAX_VALUE + ") AND (" + filterDueDate;
        }
        else {
            sql = "((title IS NOT NULL";
        }
        if (filterTitle != null) {
            // Restores spaces in quoted title values. They are stored as the marker so that
            // splitting on spaces keeps each value in one token.
            sql += SQL_AND + filterTitle.replace("|-|^|\ufffd|", " ");
        }
        if (filterState != null) {
            sql += SQL_AND + filterState;
        }
        if (filterReminder != null) {
            sql += SQL_AND + filterReminder;
        }
        if (filterTasklist != null) {
            sql += SQL_AND + filterTasklist;
        }
        if (filterAccount != null) {
            sql += SQL_AND + filterAccount;
        }
        if (filterNote != null) {
            sql += SQL_AND + filterNote.replace("|-|^|\ufffd|", " ");
        }
        if (filterPriority != null) {
            sql += SQL_AND + filterPriority;
        }
        if (filterWeekDay != null) {
            sql += SQL_AND + filterWeekDay;
        }
        // Closes the last criterion's group and the outer group opened at the start.
        sql += "))";
        return sql;
    }

    public void setFilterState(String state) {
        this.filterState = state;
    }

    public String getFilterState() {
        return filterState;
    }

    /**
     * Only these two status values are accepted. Any other input, null included, clears the state
     * criterion.
     */
    public void setFilterStateValue(String state) {
        if (state != null && (state.equals("completed") || state.equals("needsAction"))) {
            filterState = "status = '"+state+"'";
        }
        else {
            filterState = null;
        }
    }

    /**
     * Recovers the status by substring search in the stored condition. A condition set directly
     * through setFilterState that contains neither word yields null.
     */
    public String getFilterStateValue() {
        if (filterState != null) {
            if (filterState.contains("completed")) {
                return "completed";
            }
            else if (filterState.contains("needsAction")) {
                return "needsAction";
            }
        }
        return null;
    }

    public void setFilterReminder(String reminder) {
        this.filterReminder = reminder;
    }

    public String getFilterReminder() {
        return filterReminder;
    }

    /**
     * 1 selects tasks with a reminder and 0 tasks without one. Any other value clears the reminder
     * criterion.
     */
    public void setFilterReminderValue(int value) {
        if (value == 1) {
            filterReminder = "reminder > 0";
        }
        else if (value == 0) {
            filterReminder = "reminder IS null OR reminder = 0";
        }
        else {
            filterReminder = null;
        }
    }

    /**
     * Returns -1 when nothing is set or when the stored text matches neither form that
     * setFilterReminderValue writes.
     */
    public int getFilterReminderValue() {
        if (filterReminder != null) {
            // the "no reminder" filter also ends with "0", so it has to be recognized first
            if (filterReminder.contains("null")) {
                return 0;
            }
            else if (filterReminder.endsWith("0")) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * The field is assigned first because getFilterTasklistValues parses the field, not the
     * argument.
     */
    public void setFilterTasklist(String tasklist) {
        this.filterTasklist = tasklist;
        if (tasklist != null) {
            filterTasklists = new ArrayList<>(Arrays.asList(getFilterTasklistValues()));
        } else {
            filterTasklists = null;
        }
    }

    public String getFilterTasklist() {
        return filterTasklist;
    }

    /**
     * Takes the value token of each clause and strips its first and last characters, which are the
     * quotes. Example: "a = 'x' OR a = 'y'" has 7 tokens, so the array gets (7+1)/4 = 2 entries,
     * for x and y. Connector and operator tokens are never inspected, and an unset criterion gives
     * an empty array.
     */
    public FilterTasklist[] getFilterTasklistValues() {
        if (filterTasklist != null) {
            String[] tokens = filterTasklist.split(" ");
            FilterTasklist[] filterValues = new FilterTasklist[(tokens.length+1)/4];
            int count = 0;
            for (int i=2; i<tokens.length; i+=4) {
                String tasklistId = tokens[i].substring(1, tokens[i].length()-1);
                filterValues[count] = new FilterTasklist(tasklistId);
                count++;
            }
            return filterValues;
        }
        else {
            return new FilterTasklist[0];
        }
    }

    public void setFilterTitle(String title) {
        this.filterTitle = title;
        if (title != null) {
            filterTitles = new ArrayList<>(Arrays.asList(getFilterTitleValues()));
        } else {
            filterTitles = null;
        }
    }

    public String getFilterTitle() {
        return filterTitle;
    }

    /**
     * Unlike the task-list parser, this returns null when no title criterion is set.
     */
    public FilterTitle[] getFilterTitleValues() {
        if (filterTitle != null) {
            String[] tokens = filterTitle.split(" ");
            FilterTitle[] filterValues = new FilterTitle[(tokens.length+1)/4];
            String connection;
            String operation;
            String content;
            // The first clause has no connector, so it reads tokens 0 to 2. Each later clause
            // reads connector, column, operator and value. After each clause i rests on its value
            // token at 2, 6, 10, so i/4 fills slots 0, 1, 2 in order.
            for (int i=0; i<tokens.length; i++) {
                if (i == 0) {
                    connection = "noOp";
                    operation = tokens[i+1];
                    i+=2;
                    content = tokens[i];
                }
                else {
                    connection = tokens[i];
                    operation = tokens[i+2];
                    i+=3;
                    content = tokens[i];
                }
                // Drops the surrounding quotes, turns SQL's doubled single quote back into one and
                // turns the space marker back into a space.
                content = content.substring(1, content.length() - 1).replace("''", "'").replace("|-|^|\ufffd|", " ");

                // Any connector other than AND or OR, including the first clause's noOp, leaves
                // -1.
                int intConnection = -1;
                if(connection.equals("AND")) {
                    intConnection = Operand.AND;
                }
                else if(connection.equals("OR")) {
                    intConnection = Operand.OR;
                }
                // For LIKE, the position of % picks the method: %x% is contains, x% is starts with
                // and %x is ends with. A LIKE value without %, or any operator other than = or
                // LIKE, keeps -1.
                int intOperation = -1;
                if (operation != null) {
                    if (operation.equals("=")) {
                        intOperation = MethodTitle.EQUATES;
                    }
                    else if(operation.equals("LIKE")) {
                        if(content.endsWith("%")) {
                            if(content.startsWith("%")) {
                                intOperation = MethodTitle.CONTAINS;
                            }
                            else {
                                intOperation = MethodTitle.STARTS;
                            }
                        }
                        else if(content.startsWith("%")) {
                            if(content.endsWith("%")) {
                                intOperation = MethodTitle.CONTAINS;
                            }
                            else {
                                intOperation = MethodTitle.ENDS;
                            }
                        }
                    }
                }
                // Wildcards are removed so the filter holds only the text. For example, LIKE
                // '%milk%' becomes CONTAINS "milk".
                filterValues[i/4] = new FilterTitle(intConnection, intOperation, content.replace("%", ""));
            }
            return filterValues;
        }
        else {
            return null;
        }
    }

    /**
     * Expects a three-token first clause and then connector, column, operator and value for each
     * later clause. Only the later clauses are converted: the integer day offset in token i+3 is
     * stored in filterDueDateValues and replaced in the string with epoch milliseconds. For
     * example, a later clause ending in "<= 2" gets the milliseconds of today's midnight plus two
     * days.
     */
    public void setFilterDueDate(String dueDate) {
        if (dueDate != null) {
            String[] tokens = dueDate.split(" ");
            // Cleared so the offsets collected below belong only to this string's clauses.
            filterDueDateValues.clear();
            for (int i = 0; i < tokens.length; i++) {
                if (i != 0) {
                    Calendar now = Calendar.getInstance();
                    // The UTC calendar takes the local calendar date at 00:00:00.000. The result
                    // is UTC midnight of the device's current date, not local midnight.
                    Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    today.set(
                            now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                            0, 0, 0
                    );
                    today.set(Calendar.MILLISECOND, 0);
                    // A non-integer token throws NumberFormatException after filterDueDateValues
                    // has been cleared, while filterDueDate still holds its old string.
                    int filterDueDateValue = Integer.parseInt(tokens[i+3]);
                    filterDueDateValues.add(filterDueDateValue);
                    // Calendar is lenient by default, so an offset past the end of the year
                    // carries into the next year, and a negative offset reaches back.
                    today.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR)+filterDueDateValue);
                    tokens[i+3] = Long.toString(today.getTimeInMillis());
                    // Lands on the clause's last token. Together with the first clause's step of 2
                    // and the loop increment, i visits 3, 7, 11.
                    i+=3;
                }
                else {
                    i+=2;
                }
            }
            // Rejoins the tokens with single spaces, and trim removes the trailing one.
            dueDate = "";
            for (String token : tokens) {
                dueDate += token + " ";
            }
            filterDueDate = dueDate.trim();
            // Built after filterDueDate is assigned because the parser reads that field.
            filterDueDates = getFilterDueDateValues();
        }
        else {
            filterDueDate = null;
            filterDueDateValues.clear();
            filterDueDates = null;
        }
    }

    /**
     * Returns the due-date condition in its relative form for storage. It walks the same token
     * positions as setFilterDueDate and puts the stored day offsets back in place of the
     * milliseconds. It requires filterDueDateValues to hold exactly one offset per clause after
     * the first, which is how setFilterDueDate leaves it.
     */
    public String getFilterDueDateDB() {
        if (filterDueDate != null) {
            String[] tokens = filterDueDate.split(" ");
            int counter = 0;
            for (int i = 0; i < tokens.length; i++) {
                if (i != 0) {
                    // counter follows clause order, so the first stored offset goes back into the
                    // second clause's value token.
                    tokens[i+3] = Integer.toString(filterDueDateValues.get(counter));
                    i+=3;
                    counter++;
                }
                else {
                    i+=2;
                }
            }
            String dueDate = "";
            for (String token : tokens) {
                dueDate += token + " ";
            }
            return dueDate.trim();
        }
        else {
            return null;
        }
    }

    public String getFilterDueDate() {
        return filterDueDate;
    }

    /**
     * Returns one FilterDueDate per clause after the first, carrying the day offset rather than
     * the milliseconds in the string. It returns null when nothing is set or when there is no
     * later clause. Starting at 3 skips the first clause, and each pass ends on its clause's value
     * token so the loop increment reaches the next connector.
     */
    public ArrayList<FilterDueDate> getFilterDueDateValues() {
        ArrayList<FilterDueDate> filterValues = null;
        if (filterDueDateValues != null && filterDueDate != null) {
            String[] tokens = filterDueDate.split(" ");
            int counter = 0;
            for (int i = 3; i < tokens.length; i++) {
                String connection;
                String operation = null;
                long content = 0;
                if(i>0) {
                    connection = tokens[i];
                    operation = tokens[i+2];
                    content = filterDueDateValues.get(counter);
                    counter++;
                    i+=3;
                }
                else {
                    connection = "noOp";
                }

                int intConnection = -1;
                if(connection.equals("AND")) {
                    intConnection = Operand.AND;
                }
                else if(connection.equals("OR")) {
                    intConnection = Operand.OR;
                }
                int intOperation = -1;

                if( operation != null){
                    // "!=" keeps the operation at -1
                    if(!operation.equals("!=")) {
                        if (operation.equals("=")) {
                            intOperation = MethodDueDate.EQUAL;
                        }
                        else if(operation.equals("<=")) {
                            intOperation = MethodDueDate.LESS_THAN_OR_EQUAL;
                        }
                        else if(operation.equals("<")) {
                            intOperation = MethodDueDate.LESS_THAN;
                        }
                        else if(operation.equals(">=")) {
                            intOperation = MethodDueDate.GREATER_THAN_OR_EQUAL;
                        }
                        else if(operation.equals(">")) {
                            intOperation = MethodDueDate.GREATER_THAN;
                        }
                        else {
                            // Any other operator text falls back to LESS_THAN.
                            intOperation = MethodDueDate.LESS_THAN;
                        }
                    }

                    if(filterValues == null) {
                        filterValues = new ArrayList<>();
                    }
                    if(i>2){
                        filterValues.add(new FilterDueDate(intConnection, intOperation, content));
                    }
                }
            }
        }
        return filterValues;
    }

    /**
     * Account clauses use the same layout as task-list clauses. The field is assigned before
     * parsing because the parser reads it.
     */
    public void setFilterAccount(String account) {
        this.filterAccount = account;
        if (account != null) {
            filterAccounts = new ArrayList<>(Arrays.asList(getFilterAccountValues()));
        } else {
            filterAccounts = null;
        }
    }

    public String getFilterAccount() {
        return filterAccount;
    }

    /**
     * Same token positions as the task-list parser: a quoted value at 2, 6, 10 with its quotes
     * stripped, one entry per clause, and an empty array when unset.
     */
    public FilterTasklist[] getFilterAccountValues() {
        if (filterAccount != null) {
            String[] tokens = filterAccount.split(" ");
            FilterTasklist[] filterValues = new FilterTasklist[(tokens.length+1)/4];
            int count = 0;
            for (int i=2; i<tokens.length; i+=4) {
                String account = tokens[i].substring(1, tokens[i].length()-1);
                filterValues[count] = new FilterTasklist(account);
                count++;
            }
            return filterValues;
        }
        else {
            return new FilterTasklist[0];
        }
    }

    public void setFilterNote(String note) {
        this.filterNote = note;
        if (note != null) {
            filterNotes = new ArrayList<>(Arrays.asList(getFilterNoteValues()));
        } else {
            filterNotes = null;
        }
    }

    public String getFilterNote() {
        return filterNote;
    }

    /**
     * Same parsing as getFilterTitleValues applied to the note criterion. Token positions, quote
     * and space-marker handling and the wildcard-to-method mapping all match, and null is returned
     * when unset.
     */
    public FilterTitle[] getFilterNoteValues() {
        if (filterNote != null) {
            String[] tokens = filterNote.split(" ");
            FilterTitle[] filterValues = new FilterTitle[(tokens.length+1)/4];
            String connection;
            String operation;
            String content;
            for (int i=0; i<tokens.length; i++) {
                if (i == 0) {
                    connection = "noOp";
                    operation = tokens[i+1];
                    i+=2;
                    content = tokens[i];
                }
                else {
                    connection = tokens[i];
                    operation = tokens[i+2];
                    i+=3;
                    content = tokens[i];
                }
                content = content.substring(1, content.length() - 1).replace("''", "'").replace("|-|^|\ufffd|", " ");

                int intConnection = -1;
                if(connection.equals("AND")) {
                    intConnection = Operand.AND;
                }
                else if(connection.equals("OR")) {
                    intConnection = Operand.OR;
                }
                int intOperation = -1;
                if (operation != null) {
                    if (operation.equals("=")) {
                        intOperation = MethodTitle.EQUATES;
                    }
                    else if(operation.equals("LIKE")) {
                        if(content.endsWith("%")) {
                            if(content.startsWith("%")) {
                                intOperation = MethodTitle.CONTAINS;
                            }
                            else {
                                intOperation = MethodTitle.STARTS;
                            }
                        }
                        else if(content.startsWith("%")) {
                            if(content.endsWith("%")) {
                                intOperation = MethodTitle.CONTAINS;
                            }
                            else {
                                intOperation = MethodTitle.ENDS;
                            }
                        }
                    }
                }
                filterValues[i/4] = new FilterTitle(intConnection, intOperation, content.replace("%", ""));
            }
            return filterValues;
        }
        else {
            return null;
        }
    }

    public void setFilterPriority(String priority) {
        this.filterPriority = priority;
        if (priority != null) {
            filterPriorities = new ArrayList<>(Arrays.asList(getFilterPriorityValues()));
        } else {
            filterPriorities = null;
        }
    }

    public String getFilterPriority() {
        return filterPriority;
    }

    /**
     * Reads the integer at each value position and makes every entry an OR-connected EQUAL match,
     * whatever connector or operator the string holds. For example, "p = 1 OR p = 3" gives entries
     * for 1 and 3. A non-numeric value token throws NumberFormatException.
     */
    public FilterDueDate[] getFilterPriorityValues() {
        if (filterPriority != null) {
            String[] tokens = filterPriority.split(" ");
            FilterDueDate[] filterValues = new FilterDueDate[(tokens.length+1)/4];
            int count = 0;
            int content;
            for (int i=2; i<tokens.length; i+=4) {
                content = Integer.parseInt(tokens[i]);
                filterValues[count] = new FilterDueDate(Operand.OR, MethodDueDate.EQUAL, content);
                count++;
            }
            return filterValues;
        }
        else {
            return null;
        }
    }

    public void setFilterWeekDay(String weekDay) {
        this.filterWeekDay = weekDay;
        if (weekDay != null) {
            filterWeekDays = new ArrayList<>(Arrays.asList(getFilterWeekDayValues()));
        } else {
            filterWeekDays = null;
        }
    }

    public String getFilterWeekDay() {
        return filterWeekDay;
    }

    /**
     * Reads the integer value token of each clause into a FilterWeekDay and returns null when
     * unset. A non-numeric value throws NumberFormatException.
     */
    public FilterWeekDay[] getFilterWeekDayValues() {
        if (filterWeekDay != null) {
            String[] tokens = filterWeekDay.split(" ");
            FilterWeekDay[] filterValues = new FilterWeekDay[(tokens.length+1)/4];
            int count = 0;
            int content;
            for (int i=2; i<tokens.length; i+=4) {
                content = Integer.parseInt(tokens[i]);
                filterValues[count] = new FilterWeekDay(content);
                count++;
            }
            return filterValues;
        }
        else {
            return null;
        }
    }

    public void setHiddenWhenEmpty(boolean hide) {
        this.hideWhenEmpty = hide;
    }

    public boolean isHiddenWhenEmpty() {
        return hideWhenEmpty;
    }
}
