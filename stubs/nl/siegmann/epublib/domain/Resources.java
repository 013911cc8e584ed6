// Replacement for the epublib fork the app was built with (the served epublib-core lacks these members),
// written from the app's calls: only the classes and members the app calls.
package nl.siegmann.epublib.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The book's manifest resources, by href.
 */
public class Resources {

    private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

    public void add(Resource resource) {
        resources.put(resource.getHref(), resource);
    }

    public Resource getById(String id) {
        if (id == null) {
            return null;
        }
        for (Resource resource : resources.values()) {
            if (id.equals(resource.getId())) {
                return resource;
            }
        }
        return null;
    }

    /** A fragment ("#...") in the href is ignored. */
    public Resource getByHref(String href) {
        if (href == null) {
            return null;
        }
        int hash = href.indexOf('#');
        return resources.get(hash >= 0 ? href.substring(0, hash) : href);
    }

    public Map<String, Resource> getResourceMap() {
        return resources;
    }
}
