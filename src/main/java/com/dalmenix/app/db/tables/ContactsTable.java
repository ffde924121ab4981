package com.dalmenix.app.db.tables;

/**
 * The contacts table under its alias "USR" in the last-messages join.
 */
public final class ContactsTable {
    private ContactsTable() {
    }

    public static String addPrefix(String column) {
        return "USR." + column;
    }
}
