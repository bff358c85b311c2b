/*
 * Plain holder for a filter's two int codes: an operand that joins it to neighbouring filters and
 * a method that picks the comparison; the no-argument constructor leaves both at 0.
 */
package com.welmerel.biztasks.filter;

public class Filter {

    private int operand;

    private int method;

    public Filter() {
    }

    public Filter(int operand, int method) {
        this.operand = operand;
        this.method = method;
    }

    public void setOperand(int operand) {
        this.operand = operand;
    }

    public int getOperand() {
        return operand;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getMethod() {
        return method;
    }

}
