package zoz.reciteword.e;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and hands the answer to a PermissionResultListener, split into the
 * granted and the denied ones.
 */
public class PermissionHelper {

    public interface PermissionResultListener {
        void onPermissionsGranted(List<String> permissions);

        void onPermissionsDenied(List<String> permissions);
    }

    /**
     * The rationale is not shown: the system dialog asks at once.
     */
    public static void requestPermissions(Activity activity, String rationale, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Each listener hears of the granted permissions if any, then of the denied ones if any.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionResultListener... listeners) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (PermissionResultListener listener : listeners) {
            if (!granted.isEmpty()) {
                listener.onPermissionsGranted(granted);
            }
            if (!denied.isEmpty()) {
                listener.onPermissionsDenied(denied);
            }
        }
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
