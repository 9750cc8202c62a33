/*
 * Requests the runtime permissions that are not yet granted.
 */
package android_serialport_api;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ApplyPermissions {
    /**
     * Requests those of permissions that activity does not hold yet, through fragment when one is
     * given and through the activity otherwise; the answer arrives in onRequestPermissionsResult
     * with requestCode. Nothing is requested when all are already granted.
     */
    public static void applyPermissions(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        String[] need = list.toArray(new String[0]);
        if (fragment != null) {
            fragment.requestPermissions(need, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, need, requestCode);
        }
    }
}
