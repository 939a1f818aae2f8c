package zoz.reciteword.e;

import android.Manifest;

/**
 * The permissions the app needs before it starts: its books, voices and exports live in
 * external storage.
 */
public class RequiredPermissions {
    public static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
