package com.dalmenix.app.data.entity;

/**
 * Anything the share grid can send to: a contact row or one of the additional share targets.
 */
public interface IContact {
    long getId();
}
