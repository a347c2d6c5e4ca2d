package com.torvavia.dCloud.utils;

public class AndroidDownloadManager {
    /**
     * The file name that an address ends in, e.g. a.mp4 for http://host/v/a.mp4.
     */
    public static String getFileNameByUrl(String url) {
        // With no slash the whole address comes back; with a trailing slash, an empty name.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
