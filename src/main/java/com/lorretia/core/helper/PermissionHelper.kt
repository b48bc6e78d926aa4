/*
 * Runs a callback only when a runtime permission is already granted, and otherwise asks the system
 * for it. Only the camera permission is handled, so runIfPermitted ignores any other permission. A
 * grant made in the system dialog does not run the callback here, because the result reaches the
 * activity's onRequestPermissionsResult under request code 5002.
 */
package com.lorretia.core.helper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionHelper {

    private fun requestCameraPermission(activity: Activity, onPermissionGranted: () -> Unit) {
        requestPermission(activity, android.Manifest.permission.CAMERA, 5002, onPermissionGranted)
    }

    private fun requestPermission(activity: Activity, permission: String, requestCode: Int, onPermissionGranted: () -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, neither the request nor the callback happens.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(permission), requestCode)
            }
        } else {
            onPermissionGranted()
        }
    }

    fun runIfPermitted(activity: Activity, permission: String, onPermissionGranted: () -> Unit) {
        if (permission == Manifest.permission.CAMERA) {
            requestCameraPermission(activity, onPermissionGranted)
        }
    }
}
