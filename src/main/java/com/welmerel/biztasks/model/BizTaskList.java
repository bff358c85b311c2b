/*
 * Task-list model linking the inherited title to a Google Tasks API TaskList: setGoogleTaskList
 * copies id, title and updated time in, and getGoogleTaskList builds a fresh API object from them.
 * syncStatus is a bit set that setSyncStatus ORs into and clearSyncStatus zeroes.
 */
package com.welmerel.biztasks.model;

import com.google.api.client.util.DateTime;

public class BizTaskList extends TaskList {

    private String googleId;
    /**
     * Long.MAX_VALUE until set: a missing updated time, as setGoogleTaskList stores it.
     */
    private Long updated = Long.MAX_VALUE;
    private int syncStatus;

    public BizTaskList() {
        super(false);
    }

    public BizTaskList(com.google.api.services.tasks.model.TaskList tasklist) {
        super(false);
        setGoogleTaskList(tasklist);
    }

    public void setGoogleTaskList(com.google.api.services.tasks.model.TaskList tasklist) {
        this.googleId = tasklist.getId();
        this.title = tasklist.getTitle();
        this.updated = tasklist.getUpdated() != null ? tasklist.getUpdated().getValue() : Long.MAX_VALUE;
    }

    public com.google.api.services.tasks.model.TaskList getGoogleTaskList() {

        com.google.api.services.tasks.model.TaskList tasklist = new com.google.api.services.tasks.model.TaskList();

        tasklist.setId(googleId);
        tasklist.setTitle(title);
        // A list whose updated time was never set sends none.
        tasklist.setUpdated(updated == Long.MAX_VALUE ? null : new DateTime(updated));

        return tasklist;
    }

    //Setter
    public void setUpdated(long updated) {
        this.updated = updated;
    }

    //Getter
    public long getUpdated() {
        // Unboxes the Long field; it is never null here because the initialiser, setGoogleTaskList
        // and setUpdated each store a value.
        return updated;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        // ORs the bits in rather than replacing them: from 0b01, setSyncStatus(0b10) leaves 0b11.
        this.syncStatus |= syncStatus;
    }

    public void clearSyncStatus() {
        this.syncStatus = 0;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getGoogleId() {
        return googleId;
    }
}
