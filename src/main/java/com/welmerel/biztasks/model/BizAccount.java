package com.welmerel.biztasks.model;

/**
 * An account the app keeps lists for. Type 0 is a Google account, 1 a ToodleDo account and 2 the
 * local account.
 */
public class BizAccount {

    public static final String TYPE_GOOGLE = "com.google";
    public static final String TYPE_TOODLEDO = "com.welmerel.biztasks.toodledo";
    public static final String TYPE_LOCAL = "com.welmerel.biztasks.local";

    private String id;
    private String title;
    private int type;
    private boolean enabled;

    public BizAccount() {
    }

    public BizAccount(String id, String title, int type, boolean enabled) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * The android account type that belongs to this account's type.
     */
    public String getStringType() {
        switch (type) {
            case 0:
                return TYPE_GOOGLE;
            case 1:
                return TYPE_TOODLEDO;
            default:
                return TYPE_LOCAL;
        }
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Accounts are equal when their ids are; the lists' headers look their account up by id.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BizAccount && id != null && id.equals(((BizAccount) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
