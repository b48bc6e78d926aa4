/*
 * Runs a camera QR scan and hands the decoded text to other screens through a StringLiveData taken
 * from the "walletsScope" Koin scope. onCreate asks the permission helper to run startScanner, and
 * a granted request result also leads there. startScanner builds the scanner view, attaches it and
 * starts the camera. A decoded code is published and closes the screen, while a null result shows
 * an error dialog. onStop and onRestart pause and resume the camera on the same view, which stays
 * null until scanning has started.
 */
package com.lorretia.view.scanqrcode

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.PermissionHelper
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.livedata.StringLiveData
import com.google.zxing.BarcodeFormat
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.koin.android.ext.android.getKoin

class ScanQrCodeActivity : AppCompatActivity() {

    private val koinScope =  getKoin().getScope("walletsScope")
    /**
     * Both the scope and the live data are resolved while the activity object is being
     * constructed, before onCreate, not lazily like the helpers below.
     */
    private val scanResult = koinScope.get<StringLiveData>(StringLiveData::class, null, null)

    private val dialogHelperLazy: DialogHelper by lazy {
        getKoin().rootScope
                .get(DialogHelper::class, null, null)
    }

    private val permissionHelperLazy: PermissionHelper by lazy {
        getKoin().rootScope
                .get(PermissionHelper::class, null, null)
    }

    private var scannerView: ZXingScannerView? = null

    private fun startScanner() {
        // A new view is created on each call, and the field points at the latest one so the
        // lifecycle methods act on it.
        scannerView = ZXingScannerView(this)
        // Only a non-null result reaches the shared live data; null leads to the error dialog
        // instead.
        scannerView?.setResultHandler {
            if (it != null) {
                scanResult.update(it.text)
                finish()
            } else {
                dialogHelperLazy.showInfoDialogByIds(this, R.string.error, R.string.error_qr_scan)
            }
        }
        // Decoding is limited to QR codes, so other barcode types are ignored.
        scannerView?.setFormats(listOf(BarcodeFormat.QR_CODE))
        // The view is placed in the layout's frame container before its camera is started.
        findViewById<FrameLayout>(ResourceIds.frame_layout_scan_qr_main).addView(scannerView)
        scannerView?.startCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr_code)
        // Without the camera permission the scanner is not started here; it is started later from
        // onRequestPermissionsResult instead, once granted.
        permissionHelperLazy.runIfPermitted(this, "android.permission.CAMERA") { startScanner() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Answer to the camera permission request; without the camera there is nothing to scan,
        // so a denial closes the screen.
        if(requestCode == 5002){
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startScanner() else finish()
        }
    }

    // The camera is held only while the screen is visible.
    override fun onStop() {
        super.onStop()
        scannerView?.stopCamera()
    }

    override fun onRestart() {
        super.onRestart()
        // Before the scanner exists this safe call does nothing, and so does the one in onStop.
        scannerView?.startCamera()
    }

    companion object Launcher{
        /**
         * With a null context an intent is still built, but nothing is started.
         */
        fun start(context: Context?) {
            val intent = Intent(context, ScanQrCodeActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
