/*
 * Wraps a video file and its thumbnail as a Video-type capture; the thumbnail path is never
 * defaulted.
 */
package com.dalmenix.app.data.entity;

public class VideoMessageInfo extends MessageInfo {

    public VideoMessageInfo(String videoFilePath, String thumbFilePath) {
        super(Type.Video, videoFilePath, thumbFilePath);
    }
}
