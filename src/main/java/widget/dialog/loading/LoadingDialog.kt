package widget.dialog.loading

import android.app.Dialog
import android.content.Context
import com.lorretia.R

/** A plain, not cancelable dialog showing the `view_loading` layout. */
class LoadingDialog(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.view_loading)
        setCancelable(false)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
