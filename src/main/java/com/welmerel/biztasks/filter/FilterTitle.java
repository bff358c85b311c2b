package com.welmerel.biztasks.filter;

/**
 * Text filter for the title or the notes; the method is one of FilterUtils.MethodTitle.
 */
public class FilterTitle extends Filter {

    private String value;

    public FilterTitle() {
    }

    public FilterTitle(int operand, int method, String value) {
        super(operand, method);
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
