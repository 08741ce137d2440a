/*
 * Stand-in for the support-v13 library's FragmentCompat, which no registry here serves. It holds
 * only what SubSettings calls and hands each call on to android.app.Fragment's own permission
 * methods.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
