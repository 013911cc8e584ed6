package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the rights document (META-INF/rights.xml) of an EPUB container.
 */
public final class RightsXmlParser {

    /**
     * The whole document as UTF-8 text; the stream is read to its end but not closed.
     */
    public static String readRights(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
