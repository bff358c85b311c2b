package com.welmerel.biztasks.filter;

/**
 * Number filter for the due date (a day offset) or the priority; the method is one of
 * FilterUtils.MethodDueDate.
 */
public class FilterDueDate extends Filter {

    private long value;

    public FilterDueDate() {
    }

    public FilterDueDate(int operand, int method, long value) {
        super(operand, method);
        this.value = value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

}
