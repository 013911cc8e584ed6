// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.service;

import java.util.Locale;

import nl.siegmann.epublib.domain.MediaType;

/**
 * Media types by file extension.
 */
public class MediatypeService {

    public static final MediaType XHTML = new MediaType("application/xhtml+xml", ".xhtml", ".htm", ".html");

    private static final MediaType[] MEDIA_TYPES = {
        XHTML,
        new MediaType("text/css", ".css"),
        new MediaType("image/jpeg", ".jpg", ".jpeg"),
        new MediaType("image/png", ".png"),
        new MediaType("image/gif", ".gif"),
        new MediaType("image/svg+xml", ".svg"),
        new MediaType("application/x-dtbncx+xml", ".ncx"),
        new MediaType("application/smil+xml", ".smil"),
        new MediaType("application/javascript", ".js"),
        new MediaType("audio/mpeg", ".mp3"),
        new MediaType("audio/mp4", ".m4a", ".aac"),
        new MediaType("audio/ogg", ".ogg", ".oga"),
        new MediaType("video/mp4", ".mp4", ".m4v"),
        new MediaType("video/webm", ".webm"),
        new MediaType("video/ogg", ".ogv"),
    };

    /** Null when no media type has the file name's extension. */
    public static MediaType determineMediaType(String filename) {
        for (MediaType mediaType : MEDIA_TYPES) {
            if (hasExtension(filename, mediaType.getExtensions())) {
                return mediaType;
            }
        }
        return null;
    }

    public static boolean isVideoFile(String path) {
        MediaType mediaType = determineMediaType(path);
        return mediaType != null && mediaType.getName().startsWith("video/");
    }

    public static boolean isAudioFile(String path) {
        MediaType mediaType = determineMediaType(path);
        return mediaType != null && mediaType.getName().startsWith("audio/");
    }

    private static boolean hasExtension(String filename, String[] extensions) {
        if (filename == null) {
            return false;
        }
        String name = filename.toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
