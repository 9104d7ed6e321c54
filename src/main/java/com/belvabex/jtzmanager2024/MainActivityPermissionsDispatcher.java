/*
 * Opens the two photo pickers behind a check for external storage read and write permission. If
 * both permissions are held, the picker opens at once; otherwise the system asks the user, and
 * onRequestPermissionsResult opens the picker that matches the request code once all are granted.
 * MainActivity calls the WithPermissionCheck methods and forwards its permission results here.
 */
package com.belvabex.jtzmanager2024;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    private MainActivityPermissionsDispatcher() {
    }

    static void showSinglePhotoPickerWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWSINGLEPHOTOPICKER)) {
            target.showSinglePhotoPicker();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWSINGLEPHOTOPICKER, REQUEST_SHOWSINGLEPHOTOPICKER);
        }
    }

    static void showMultiPhotoPickerWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWMULTIPHOTOPICKER)) {
            target.showMultiPhotoPicker();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWMULTIPHOTOPICKER, REQUEST_SHOWMULTIPHOTOPICKER);
        }
    }

    /**
     * The request codes tell the two pickers apart when the result comes back, even though both
     * ask for the same permissions.
     */
    private static final int REQUEST_SHOWMULTIPHOTOPICKER = 0;

    private static final int REQUEST_SHOWSINGLEPHOTOPICKER = 1;

    private static final String[] PERMISSION_SHOWMULTIPHOTOPICKER = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final String[] PERMISSION_SHOWSINGLEPHOTOPICKER = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    static void onRequestPermissionsResult(@NonNull MainActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWMULTIPHOTOPICKER:
                // If any permission is denied at this step, no picker opens and the page gets no
                // answer from here.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showMultiPhotoPicker();
                }
                break;
            case REQUEST_SHOWSINGLEPHOTOPICKER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showSinglePhotoPicker();
                }
                break;
            default:
                break;
        }
    }
}
