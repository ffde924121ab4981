package com.dalmenix.app.db.entities;

/**
 * What a message carries, stored by name in the _type column.
 */
public enum MessageType {
    Photo,
    Video
}
