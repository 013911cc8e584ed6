// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

/**
 * One spine itemref.
 */
public class SpineReference {

    private final Resource resource;
    private final int alignment;

    public SpineReference(Resource resource, int alignment) {
        this.resource = resource;
        this.alignment = alignment;
    }

    public Resource getResource() {
        return resource;
    }

    /** 0 default (no or centre page spread), 1 page-spread-left, 2 page-spread-right. */
    public int getAlignment() {
        return alignment;
    }
}
