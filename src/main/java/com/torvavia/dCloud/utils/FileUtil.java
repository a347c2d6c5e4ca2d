package com.torvavia.dCloud.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FileUtil {
    /**
     * Asks the media scanner to index the file, so that it shows in the album.
     */
    public static void notifySystemScanFile(Context context, File file) {
        // This only asks for a scan; the file appears in the album once the scanner has run.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
