package org.apache.http.impl.client;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A collection class that contains {@link URI uris} to which
 * an HTTP request has been redirected.
 * <p>
 * This class is not synchronized. Multiple threads should have their
 * own instance of an <code>HttpContext</code>.
 * </p>
 */
@NotThreadSafe
public class RedirectLocations {

    /**
     * Each URI is held at most once, so adding a repeat does nothing and contains reports whether
     * a location was already visited.
     */
    private final Set<URI> uris;

    public RedirectLocations() {
        super();
        this.uris = new HashSet<URI>();
    }

    public boolean contains(final URI uri) {
        return this.uris.contains(uri);
    }

    public void add(final URI uri) {
        this.uris.add(uri);
    }

    /**
     * Returns false when the URI was not present.
     */
    public boolean remove(final URI uri) {
        return this.uris.remove(uri);
    }

}
