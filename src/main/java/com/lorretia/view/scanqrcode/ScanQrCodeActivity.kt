package com.lorretia.view.scanqrcode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.lorretia.R
import com.lorretia.ResourceIds
import com.lorretia.core.helper.PermissionHelper
import com.lorretia.core.helper.dialog.DialogHelper
import com.lorretia.livedata.StringLiveData

/**
 * A non-null scan result is sent to the shared store and closes the screen; a null result only
 * shows an error dialog, and the activity stays open.
 */
class ScanQrCodeActivity : AppCompatActivity() {

    private val koinScope =  p.b.a.b.a.a.a(this).h("walletsScope")
    private val walletStore = koinScope.f(StringLiveData::class, null, null)

    private val dialogHelperLazy: DialogHelper by lazy {
        p.b.a.b.a.a.a(this).g()
                .f(DialogHelper::class, null, null)
    }

    private val permissionHelperLazy: PermissionHelper by lazy {
        p.b.a.b.a.a.a(this).g()
                .f(PermissionHelper::class, null, null)
    }

    private var scannerView: m.a.a.b.a? = null

    private fun startScanner() {
        scannerView = m.a.a.b.a(this)
        scannerView?.setResultHandler {
            if (it != null) {
                walletStore.update(it.f())
                finish()
            } else {
                dialogHelperLazy.setError(this, R.string.error, R.string.error_qr_scan)
            }
        }
        scannerView?.setFormats(listOf(e.f.h.a.QR_CODE))
        findViewById<FrameLayout>(ResourceIds.frame_layout_scan_qr_main).addView(scannerView)
        scannerView?.e()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr_code)
        // Without the camera permission the scanner is not started here; it is started later from
        // onRequestPermissionsResult instead.
        permissionHelperLazy.runIfPermitted(this, "android.permission.CAMERA") { startScanner() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Answer to the camera permission request
        if(requestCode == 5002){
            startScanner()
        }
    }

    companion object Launcher{
        fun start(context: Context?) {
            val intent = Intent(context, ScanQrCodeActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
