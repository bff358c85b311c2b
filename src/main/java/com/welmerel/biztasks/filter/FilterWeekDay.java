/*
 * Filter holding an int week-day value: both constructors fix the operand at OR and the method at
 * MethodDueDate.EQUAL, and setOperand and setMethod throw, so a week-day filter always matches by
 * equality.
 */
package com.welmerel.biztasks.filter;

import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.Operand;

public class FilterWeekDay extends Filter {

    private int value;

    public FilterWeekDay() {
        super(Operand.OR, MethodDueDate.EQUAL);
    }

    public FilterWeekDay(int value) {
        super(Operand.OR, MethodDueDate.EQUAL);
        this.value = value;
    }

    @Override
    public void setOperand(int operand) {
        throw new IllegalArgumentException("Set operand isn't allowed for FilterWeekDay");
    }

    @Override
    public void setMethod(int method) {
        throw new IllegalArgumentException("Set method isn't allowed for FilterWeekDay");
    }

    /**
     * No range check is made on the value.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
