package com.dalmenix.app.net;

import java.util.Locale;

/**
 * The kinds of file a message or gallery item is made of, with the extension and content type the
 * app gives them. The content types are what MimeTypeMap reports for the extensions.
 */
public enum FileExtension {
    Photo(".jpg", "image/jpeg"),
    Video(".mp4", "video/mp4"),
    MetaData(".meta", "application/octet-stream"),
    Audio(".m4a", "audio/mp4");

    private final String mExtension;
    private final String mContentType;

    FileExtension(String extension, String contentType) {
        mExtension = extension;
        mContentType = contentType;
    }

    /**
     * Matches the end of a file path or URL (a query or fragment is ignored), ignoring case.
     * Returns null when the path ends in none of the extensions.
     */
    public static FileExtension fromPath(String path) {
        String name = path.replaceFirst("[?#].*$", "").toLowerCase(Locale.US);
        for (FileExtension extension : values()) {
            if (name.endsWith(extension.mExtension)) {
                return extension;
            }
        }
        return null;
    }

    /**
     * The extension with its leading dot, e.g. ".jpg".
     */
    public String getExtension() {
        return mExtension;
    }

    public String getContentType() {
        return mContentType;
    }
}
