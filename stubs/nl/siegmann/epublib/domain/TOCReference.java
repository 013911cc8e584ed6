// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

import java.util.List;

/**
 * One entry of the table of contents; its resource is null when the entry names no resource of the book.
 */
public class TOCReference {

    private final String title;
    private final Resource resource;
    private final String fragmentId;
    private final List<TOCReference> children;

    public TOCReference(String title, Resource resource, String fragmentId, List<TOCReference> children) {
        this.title = title;
        this.resource = resource;
        this.fragmentId = fragmentId;
        this.children = children;
    }

    public String getTitle() {
        return title;
    }

    public Resource getResource() {
        return resource;
    }

    public String getResourceId() {
        return resource == null ? null : resource.getId();
    }

    /** The resource's href with "#fragment" when the entry names one. */
    public String getCompleteHref() {
        if (resource == null) {
            return null;
        }
        return fragmentId == null || fragmentId.isEmpty() ? resource.getHref() : resource.getHref() + "#" + fragmentId;
    }

    public List<TOCReference> getChildren() {
        return children;
    }
}
