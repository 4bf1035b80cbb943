/*
 * Builds a list of pairs of neighbouring items that wraps around at the end.
 */
package com.gsl.gwt.shared.util;

import java.util.ArrayList;
import java.util.List;

public final class IteratorUtil {
    private IteratorUtil() {
    }

    /**
     * Each point paired with the next, including the closing pair of the last and the first.
     */
    public static <T> Iterable<Pair<T, T>> getLoopedIterable(List<T> items) {
        List<Pair<T, T>> pairs = new ArrayList<>();
        // An empty list gives no pairs; a single item is paired with itself.
        for (int i = 0; i < items.size(); i++) {
            pairs.add(new Pair<>(items.get(i), items.get((i + 1) % items.size())));
        }
        return pairs;
    }
}
