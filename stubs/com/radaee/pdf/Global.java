// Replacement for the RadaeePDF SDK (com.radaee.pdf, a proprietary native engine that is not served):
// the engine's work is handed to Apache PDFBox. Only the members the app calls are here.
package com.radaee.pdf;

import android.content.Context;

/**
 * Library set-up and clean-up. PDFBox loads no native library and keeps no temporary files of
 * its own, so both calls have nothing to do.
 */
public final class Global {

    /** Init: prepares the engine before any document is opened. */
    public static void a(Context context) {
    }

    /** RemoveTmp: removes the engine's temporary files. */
    public static void a() {
    }
}
