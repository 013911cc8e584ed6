// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

/**
 * A media type with the file extensions that stand for it; equal when the names are.
 */
public class MediaType {

    private final String name;
    private final String[] extensions;

    public MediaType(String name, String... extensions) {
        this.name = name;
        this.extensions = extensions;
    }

    public String getName() {
        return name;
    }

    public String[] getExtensions() {
        return extensions;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaType && name.equals(((MediaType) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
