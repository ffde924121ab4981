package com.dalmenix.app.data.entity;

/**
 * A photo; it serves as its own thumbnail unless another is given.
 */
public class PhotoMessageInfo extends MessageInfo {

    public PhotoMessageInfo(String photoFilePath) {
        this(photoFilePath, photoFilePath);
    }

    public PhotoMessageInfo(String photoFilePath, String thumbFilePath) {
        super(Type.Photo, photoFilePath, thumbFilePath);
    }
}
