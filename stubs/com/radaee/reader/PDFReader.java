// Replacement for the RadaeePDF SDK (com.radaee.reader, a proprietary native engine that is not served):
// the engine's work is handed to Apache PDFBox. Only the members the app calls are here.
package com.radaee.reader;

/** Holder of the reader's listener type. */
public class PDFReader {

    /** Reader listener; the app implements it and the reader calls nothing on it. */
    public interface a {
    }
}
