/*
 * Mutable model of one task as the app stores it, with conversion to and from the Google Tasks API
 * Task. setGoogleTask copies API fields in, cutting the due time to midnight UTC and turning
 * missing timestamps into the Long.MAX_VALUE sentinel; getGoogleTask reverses this, mapping the
 * sentinel back to absent or explicitly null dates. Priority, reminder, repeat and sync-status
 * fields are untouched by both conversions, and getGoogleParent resolves the local parent id to
 * its Google id through ProviderQueryWrapper.
 */
package com.welmerel.biztasks.model;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import java.util.Calendar;
import java.util.TimeZone;

public class BizTask {

    /**
     * Status strings as the Google Tasks API uses them; getBoolStatus and setBoolStatus map
     * between these two and a boolean.
     */
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_NEEDSACTION = "needsAction";

    private String title = "";
    /**
     * id is the local key and googleId the server key; equals compares id only.
     */
    private String id;
    private String googleId;
    private String parentId;
    private String notes;
    /**
     * Long.MAX_VALUE means no due date; getGoogleTask sends no due for it, and
     * SelectionBuilderDueDate's due guard excludes it.
     */
    private long due = Long.MAX_VALUE;
    /**
     * Calendar.DAY_OF_WEEK of the due date, 1 for Sunday to 7 for Saturday, or -1 when there is no
     * due date.
     */
    private int dueWeekDay = -1; //Week_DAY
    private String status = STATUS_NEEDSACTION;
    /**
     * Long.MAX_VALUE means not completed; getGoogleTask sends it as an explicit null date.
     */
    private long completed = Long.MAX_VALUE;
    private boolean deleted;
    /**
     * Milliseconds since the epoch; setGoogleTask stores Long.MAX_VALUE when the server gives
     * none, and getGoogleTask then omits it.
     */
    private long updated;
    private String position = "";
    private String taskListId;
    private long reminder = 0;
    private int priority = 1;
    private int repeatField = 0;
    private int repeatInterval = 1;
    private boolean repeatUseCompletion = false;
    private int reminderDaysBefore = -1000;
    private int time = -1;
    private int reminderState = 0;
    private String repeatWeeklyDays = "";
    /**
     * Bit set of sync flags: setSyncStatus ORs bits in, replaceSyncStatus flips them and
     * clearSyncStatus zeroes all.
     */
    private int syncStatus;
    private String accountId;
    private int bizPosition;
    private boolean hidden = false;
    private int listColor = 0;
    private String contactPhone = "";
    private String location;


    public BizTask() {
    }

    public BizTask(Task task, String taskListId, String accountId) {
        setGoogleTask(task, taskListId, accountId);
    }

    public void setGoogleTask(Task task, String taskListId, String accountId) {

        // Defaults used when the task has no due date, matching the field initialisers.
        long due = Long.MAX_VALUE;
        int dueWeekDay = -1;

        DateTime taskDue = task.getDue();
        Calendar calendar;

        if (taskDue != null) {
            // Truncating to midnight in UTC keeps only the date: a due of 90061000 ms, one day and
            // 3661 seconds after the epoch, becomes 86400000, whose DAY_OF_WEEK is 6, Friday.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //time is converted to UTC zone
            calendar.setTimeInMillis(task.getDue().getValue());

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            due = calendar.getTimeInMillis();
            dueWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

        }

        // Title, position, notes and status are taken as given, so they are null wherever the API
        // object leaves them unset, replacing the field defaults.
        this.googleId = task.getId();

        this.title = task.getTitle();
        this.updated = task.getUpdated() != null ? task.getUpdated().getValue() : Long.MAX_VALUE;
        this.position = task.getPosition();
        this.notes = task.getNotes();
        this.status = task.getStatus();
        this.due = due;
        this.dueWeekDay = dueWeekDay;
        this.completed = task.getCompleted() != null ? task.getCompleted().getValue() : Long.MAX_VALUE;

        // The Boolean wrappers may be null, so each is read with a false default; a hidden task is
        // also marked deleted, while hidden keeps its own copy.
        setDeleted(task.getDeleted() != null ? task.getDeleted() : false);

        if (task.getHidden() != null && task.getHidden()) {
            setDeleted(true);
        }

        this.hidden = task.getHidden() != null ? task.getHidden() : false;

        // List and account ids come from the caller's arguments.
        this.taskListId = taskListId;
        this.accountId = accountId;

    }

    public Task getGoogleTask() {

        Task googleTask = new Task();

        googleTask.setId(googleId);
        googleTask.setTitle(title);
        googleTask.setUpdated(updated == Long.MAX_VALUE ? null : new DateTime(updated));
        googleTask.setPosition(position);
        googleTask.setNotes(notes);
        googleTask.setStatus(status);
        googleTask.setDue(due != Long.MAX_VALUE ? new DateTime(due) : null);
        // Data.NULL_DATE_TIME serialises as a JSON null, so a task that is not completed sends
        // completed explicitly cleared, unlike due and updated, which become plain null and are
        // left out.
        googleTask.setCompleted(completed == Long.MAX_VALUE ? Data.NULL_DATE_TIME : new DateTime(completed));
        googleTask.setDeleted(deleted);
        googleTask.setHidden(hidden);

        return googleTask;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDue(long due) {
        this.due = due;
    }

    public long getDue() {
        return due;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    public String getNotes() {
        return notes;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * True only for STATUS_COMPLETED; needsAction or any other string gives false.
     */
    public boolean getBoolStatus() {
        return status.equals(STATUS_COMPLETED);
    }

    /**
     * Collapses the status to one of the two known strings.
     */
    public void setBoolStatus(boolean status) {
        if (status) {
            this.status = STATUS_COMPLETED;
        } else {
            this.status = STATUS_NEEDSACTION;
        }
    }


    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * Returns null when parentId is null or no row has that id; otherwise the parent's google_id
     * column as stored. The cursor is closed whether or not a row was found.
     */
    public String getGoogleParent(Context context) {

        String googleId = null;

        if (parentId != null) {

            Cursor cParentTask = ProviderQueryWrapper.getTaskCursorById(context, parentId);

            if (cParentTask.moveToFirst()) {
                googleId = cParentTask.getString(cParentTask.getColumnIndex("google_id"));
            }

            cParentTask.close();

        }

        return googleId;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getUpdated() {
        return updated;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }

    public void setBizPosition(int position) {
        this.bizPosition = position;
    }

    public int getBizPosition() {
        return bizPosition;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getCompleted() {
        return completed;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setTaskListId(String listId) {
        this.taskListId = listId;
    }

    public String getTaskListId() {
        return taskListId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        // ORs the given bits into the current set instead of replacing it: from 0b01,
        // setSyncStatus(0b10) leaves 0b11.
        this.syncStatus |= syncStatus;
    }

    public void replaceSyncStatus(int syncStatus) {
        // XOR toggles each given bit: from 0b11, replaceSyncStatus(0b01) gives 0b10, but from 0b10
        // the same call sets the bit, giving 0b11.
        this.syncStatus ^= syncStatus;
    }

    public void clearSyncStatus() {
        this.syncStatus = 0;
    }

    public void setReminder(long reminder) {
        this.reminder = reminder;
    }

    public long getReminder() {
        return reminder;
    }

    @Override
    public boolean equals(Object o) {

        // Two tasks are equal when their local ids match; no other field is compared.
        if (o instanceof BizTask) {
            return ((BizTask) o).id.equals(id);
        } else {
            return false;
        }

    }

    public int getListColor() {
        return listColor;
    }

    public void setListColor(int listColor) {
        this.listColor = listColor;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public int getRepeatField() {
        return repeatField;
    }

    public void setRepeatField(int repeatField) {
        this.repeatField = repeatField;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public boolean isRepeatUseCompletion() {
        return repeatUseCompletion;
    }

    public void setRepeatUseCompletion(boolean repeatUseCompletion) {
        this.repeatUseCompletion = repeatUseCompletion;
    }

    public int getReminderDaysBefore() {
        return reminderDaysBefore;
    }

    public void setReminderDaysBefore(int reminderDaysBefore) {
        this.reminderDaysBefore = reminderDaysBefore;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getReminderState() {
        return reminderState;
    }

    public void setReminderState(int reminderState) {
        this.reminderState = reminderState;
    }

    public String getRepeatWeeklyDays() {
        return repeatWeeklyDays;
    }

    public void setRepeatWeeklyDays(String repeatWeeklyDays) {
        this.repeatWeeklyDays = repeatWeeklyDays;
    }

    public int getDueWeekDay() {
        return dueWeekDay;
    }

    public void setDueWeekDay(int dueWeekDay) {
        this.dueWeekDay = dueWeekDay;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }


    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }


}
