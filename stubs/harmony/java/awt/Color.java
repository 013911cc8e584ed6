// Stand-in for harmony.java.awt.Color of the Android port of iText the app was built with (that port is
// not served). The served iText 2.1.7 takes java.awt.Color, so this is a java.awt.Color under the name
// the app imports, with the constructor the app calls (NotebookPdfExporter).
package harmony.java.awt;

public class Color extends java.awt.Color {

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
