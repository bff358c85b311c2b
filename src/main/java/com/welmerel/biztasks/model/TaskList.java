/*
 * Holds the fields shared by regular task lists and smart lists: identity, title, owner account,
 * colour, count and flags. Whether a list is smart is fixed when the object is built. Identity
 * rests on the id alone, so the object works as a key in hash-based collections.
 */
package com.welmerel.biztasks.model;

/**
 * Common part of a regular task list and a smart list.
 */
public class TaskList {

    /**
     * Final and set only by the constructor, so a list cannot change between smart and regular
     * after creation.
     */
    private final boolean smartList;
    private String id;
    /**
     * Protected so that subclasses can set the title directly, without going through setTitle.
     */
    protected String title;
    private String ownerAccount;
    private int color;
    private int count;
    private boolean favorite;
    private boolean defaultTasklist;
    private boolean edited;

    public TaskList(boolean isSmartList) {
        this.smartList = isSmartList;
    }

    public boolean isSmartList() {
        return smartList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isDefaultTasklist() {
        return defaultTasklist;
    }

    public void setDefaultTasklist(boolean defaultTasklist) {
        this.defaultTasklist = defaultTasklist;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * Equality uses only the id.
     */
    @Override
    public boolean equals(Object o) {
        // Two lists with the same id are equal even when their titles, colours, counts or flags
        // differ. A list whose id is null equals no list, not even itself.
        return o instanceof TaskList && id != null && id.equals(((TaskList) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: lists that share an id get the same hash, and a list without an
        // id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
