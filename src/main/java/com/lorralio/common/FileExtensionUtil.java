package com.lorralio.common;

public class FileExtensionUtil {

    /** The part of name after its last dot ("a.b.mp4" gives "mp4"), or "" when it has none. */
    public static String getExtension(String name) {
        if (name == null) return "";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(dot + 1) : "";
    }
}
