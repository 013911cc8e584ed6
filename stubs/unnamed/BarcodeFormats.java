// Stand-in for the ZBar camera scanner's BarcodeFormat (me.dm7 barcodescanner). The scanner needs a
// camera device and ZBar's native decoder, which can't be had here; this lets the app's code run.
package unnamed;

public enum BarcodeFormats
{
    QR
}
