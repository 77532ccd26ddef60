package com.valrotra.OmarAbdullah;

import android.os.Environment;

/**
 * Downloads are written to external storage, so they need it mounted and writable.
 */
public class StorageUtils {

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports a different state, so it fails this
     * check.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
