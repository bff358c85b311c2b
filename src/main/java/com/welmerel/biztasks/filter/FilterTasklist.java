/*
 * Filter on a task-list string value: both constructors fix the operand at OR and the method at 0,
 * and the overridden setters throw, so those codes cannot change afterwards and only the value
 * stays mutable.
 */
package com.welmerel.biztasks.filter;

import com.welmerel.biztasks.filter.FilterUtils.Operand;

public class FilterTasklist extends Filter {

    private String value;

    public FilterTasklist() {
        super(Operand.OR, 0);
    }

    public FilterTasklist(String value) {
        super(Operand.OR, 0);
        this.value = value;
    }

    @Override
    public void setOperand(int operand) {
        throw new IllegalArgumentException("Set operand isn't allowed for FilterTasklist");
    }

    @Override
    public void setMethod(int method) {
        throw new IllegalArgumentException("Set method isn't allowed for FilterTasklist");
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
