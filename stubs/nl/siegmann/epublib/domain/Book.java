// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A book as read by EpubReader.
 */
public class Book {

    private final Resources resources;
    private final Spine spine;
    private final TableOfContents tableOfContents;
    private final String title;
    private final Resource coverImage;
    private final Resource opfResource;

    public Book(Resources resources, Spine spine, TableOfContents tableOfContents, String title,
                Resource coverImage, Resource opfResource) {
        this.resources = resources;
        this.spine = spine;
        this.tableOfContents = tableOfContents;
        this.title = title;
        this.coverImage = coverImage;
        this.opfResource = opfResource;
    }

    public Resources getResources() {
        return resources;
    }

    public Spine getSpine() {
        return spine;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    /** The first dc:title, "" when there is none. */
    public String getTitle() {
        return title;
    }

    public Resource getCoverImage() {
        return coverImage;
    }

    /** The package document. */
    public Resource getOpfResource() {
        return opfResource;
    }

    /** The spine's resources in reading order, then those only the table of contents names; each once. */
    public List<Resource> getContents() {
        Set<Resource> result = new LinkedHashSet<Resource>();
        for (SpineReference reference : spine.getSpineReferences()) {
            result.add(reference.getResource());
        }
        addTocResources(tableOfContents.getTocReferences(), result);
        return new ArrayList<Resource>(result);
    }

    private static void addTocResources(List<TOCReference> references, Set<Resource> result) {
        for (TOCReference reference : references) {
            if (reference.getResource() != null) {
                result.add(reference.getResource());
            }
            addTocResources(reference.getChildren(), result);
        }
    }
}
