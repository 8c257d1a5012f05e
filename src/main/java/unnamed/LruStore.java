package unnamed;

import java.util.LinkedHashMap;

/**
 * Initial capacity 0 is allowed, and the map grows on the first insert.
 */
public final class LruStore {

    // Access-ordered, so iteration runs from least to most recently used
    public final LinkedHashMap entries = new LinkedHashMap<>(0, 0.75f, true);

}
