package com.dalmenix.app.data.entity;

/**
 * Private files are readable only by the recipients they are shared with; public files by anyone
 * with the link.
 */
public enum MessagePublicityType {
    Private,
    Public
}
