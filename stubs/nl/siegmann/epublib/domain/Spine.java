// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading order.
 */
public class Spine {

    private final ArrayList<SpineReference> spineReferences;

    public Spine(ArrayList<SpineReference> spineReferences) {
        this.spineReferences = spineReferences;
    }

    /** An ArrayList (callers cast it). */
    public List<SpineReference> getSpineReferences() {
        return spineReferences;
    }

    /** Null when the index is out of range. */
    public Resource getResource(int index) {
        if (index < 0 || index >= spineReferences.size()) {
            return null;
        }
        return spineReferences.get(index).getResource();
    }

    public int size() {
        return spineReferences.size();
    }
}
