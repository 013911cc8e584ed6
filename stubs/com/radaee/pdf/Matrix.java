// Replacement for the RadaeePDF SDK (com.radaee.pdf, a proprietary native engine that is not served):
// the engine's work is handed to Apache PDFBox. Only the members the app calls are here.
package com.radaee.pdf;

/**
 * Maps PDF user space (points, y up) to bitmap pixels: x' = sx * x + dx, y' = sy * y + dy.
 * A negative sy flips the page so that its top lands at the top of the bitmap.
 */
public class Matrix {
    final float sx;
    final float sy;
    final float dx;
    final float dy;

    public Matrix(float sx, float sy, float dx, float dy) {
        this.sx = sx;
        this.sy = sy;
        this.dx = dx;
        this.dy = dy;
    }

    /** Destroy: a plain Java object holds nothing to free. */
    public final void a() {
    }
}
