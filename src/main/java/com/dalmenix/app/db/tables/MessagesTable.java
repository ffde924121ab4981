package com.dalmenix.app.db.tables;

/**
 * The incoming messages table under its alias "MSG" in the last-messages join.
 */
public final class MessagesTable {
    private MessagesTable() {
    }

    public static String addPrefix(String column) {
        return "MSG." + column;
    }
}
