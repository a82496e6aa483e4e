/*
 * Immutable value for one contact group row, built by GroupQuery from the provider's columns. Its
 * getters supply the group's label and account text, with fallbacks when columns are null.
 */
package com.dordadex.pbmain;

/**
 * One contact group of the contacts provider, with the account it belongs to.
 *
 */
public class GroupEntry {
    private final long id;
    private final String title;
    private final String systemId;
    private final String accountName;
    private final String accountType;

    GroupEntry(long id, String title, String systemId, String accountName, String accountType) {
        this.id = id;
        this.title = title;
        this.systemId = systemId;
        this.accountName = accountName;
        this.accountType = accountType;
    }

    public long getId() {
        return id;
    }

    /** the group's title, or null */
    public String getTitle() {
        return title;
    }

    /** the title, or the system id of a system group without one */
    public String getName() {
        return title != null ? title : systemId;
    }

    public String getFallbackName() {
        // getName returns null when both title and system id are null; this gives a label by row
        // id instead, so id 42 gives #42.
        return "#" + id;
    }

    /** the account the group belongs to */
    public String getSource() {
        if (accountName != null)
            return accountName;
        // The account name wins; without it the account type is used, and with neither the group
        // is reported as Local.
        return accountType != null ? accountType : "Local";
    }

    public String getDescription() {
        return getSource();
    }
}
