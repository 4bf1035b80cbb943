/*
 * Keeps a many-to-many relation in two insertion-ordered maps, one from each side. Every add and
 * remove updates both maps, so get and getReverse stay consistent. Removals can leave empty value
 * sets behind, which the contains checks and forEach tolerate.
 */
package com.syneza.modeller.gbxml;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * A bidirectional map. Each key maps to multiple values and vice versa.
 */
public class BiMap<A, B> {
    private final Map<A, Set<B>> map = new LinkedHashMap<>();
    private final Map<B, Set<A>> reverseMap = new LinkedHashMap<>();

    public void add(A a, B b) {
        map.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        reverseMap.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    public void remove(A a) {
        // The forward set is read first to find each reverse set holding a; those sets are emptied
        // of a but stay in the reverse map.
        map.getOrDefault(a, Collections.emptySet()).forEach(b-> reverseMap.get(b).remove(a));
        map.remove(a);
    }

    public void remove(A a, B b) {
        if (map.containsKey(a)) {
            map.get(a).remove(b);
        }
        final Set<A> reverse = reverseMap.get(b);
        if (reverse != null) {
            reverse.remove(a);
        }
    }

    public boolean contains(A a) {
        final Set<B> set = map.get(a);
        // Because emptied sets stay in the map, presence means a non-empty set rather than just a
        // map entry.
        return set != null && !set.isEmpty();
    }

    public boolean containsReverse(B b) {
        final Set<A> set = reverseMap.get(b);
        return set != null && !set.isEmpty();
    }

    public void removeReverse(B b) {
        reverseMap.get(b).forEach(a -> map.get(a).remove(b));
        reverseMap.remove(b);
    }

    public Set<B> get(A a) {
        return Collections.unmodifiableSet(map.getOrDefault(a, Collections.emptySet()));
    }

    public Set<A> getReverse(B b) {
        return Collections.unmodifiableSet(reverseMap.getOrDefault(b, Collections.emptySet()));
    }

    public Collection<A> keySet() {
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Calls the consumer once per pair, in insertion order of keys and then of values; keys whose
     * sets were emptied produce no calls.
     */
    public void forEach(BiConsumer<A, B> consumer) {
        map.forEach((a, set) -> set.forEach(b -> consumer.accept(a, b)));
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
