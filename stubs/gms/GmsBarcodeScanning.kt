// Stand-in for the Google Play services code scanner: startScan answers with the code held up to the
// camera stand-in (CameraStandIn.code, set by a test or a run), and fails as the real one does when none is.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

object CameraStandIn {
    /** A run can hold a code up from the start with -Dlilac.camera=<code>. */
    @Volatile
    var code: String? = System.getProperty("lilac.camera")
}

object GmsBarcodeScanning {
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val shown = CameraStandIn.code ?: return Tasks.forException(IllegalStateException("No camera to scan with"))
        return Tasks.forResult(Barcode(shown))
    }
}
