/*
 * Builds an SQL condition matching databaseField against one or more string values, joined only by
 * OR; null values are skipped, so a builder given only nulls returns an empty selection.
 */
package com.welmerel.biztasks.filter;

public class SelectionBuilderTasklist {

    private String selection;
    private String databaseField;

    public SelectionBuilderTasklist(String databaseField, String value) {
        selection = "";
        this.databaseField = databaseField;
        if (value != null) {
            addSelection(value);
        }
    }

    public SelectionBuilderTasklist append(String value) {
        if (value != null) {
            // List entries are only ever joined by OR; the first value given needs no joiner.
            selection += selection.isEmpty() ? "" : " OR ";
            addSelection(value);
        }

        return this;
    }

    public String getSelection() {
        return selection;
    }

    private void addSelection(String value) {
        // Doubling single quotes keeps the value inside the quoted SQL literal: it's becomes
        // 'it''s'.
        value = value.replace("'", "''");
        selection += databaseField + " = '" + value + "'";
    }
}
