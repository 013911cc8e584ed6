// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One manifest item of the book. Its data is read from the EPUB zip each time it is asked for.
 */
public class Resource {

    private final ZipFile zipFile;
    private final ZipEntry entry;
    private final String id;
    private final String href;
    private final String inputEncoding;
    private final boolean encrypted;
    private final String mediaOverlay;
    private String title;

    public Resource(ZipFile zipFile, ZipEntry entry, String id, String href, String inputEncoding,
                    boolean encrypted, String mediaOverlay) {
        this.zipFile = zipFile;
        this.entry = entry;
        this.id = id;
        this.href = href;
        this.inputEncoding = inputEncoding;
        this.encrypted = encrypted;
        this.mediaOverlay = mediaOverlay;
    }

    public String getId() {
        return id;
    }

    /** Path relative to the package document's folder, as the manifest names it (URL-decoded). */
    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInputEncoding() {
        return inputEncoding;
    }

    /** Compressed size of the resource's zip entry. */
    public long getCompressedSize() {
        return entry.getCompressedSize();
    }

    /** Whether META-INF/encryption.xml lists this resource. */
    public boolean isEncrypted() {
        return encrypted;
    }

    /** Id of the SMIL resource named by the manifest item's media-overlay attribute, or null. */
    public String getMediaOverlay() {
        return mediaOverlay;
    }

    public InputStream getInputStream() throws IOException {
        return zipFile.getInputStream(entry);
    }

    public byte[] getData() throws IOException {
        InputStream in = getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Releases cached data; no data is cached here, as it is read from the zip on each call. */
    public void close() {
    }
}
