/*
 * Generic single-pass loops over collections for mapping, filtering, searching, sorting and
 * reducing, each driven by a Function or predicate. Several helpers are built on others: any on
 * find, uniqBy and compact on select, uniq on uniqBy, and maxBy on minBy.
 */
package com.gsl.gwt.shared.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * List helpers. Every list returned is a new, mutable ArrayList.
 */
public final class ListFunctions {
    private ListFunctions() {
    }

    public static <A, B> List<B> map(Iterable<A> items, Function<A, B> f) {
        List<B> result = new ArrayList<>();
        for (A item : items) {
            result.add(f.apply(item));
        }
        return result;
    }

    public static <A, B> List<B> flatMap(Collection<A> items, Function<A, Collection<B>> f) {
        List<B> result = new ArrayList<>();
        for (A item : items) {
            result.addAll(f.apply(item));
        }
        return result;
    }

    public static <A> List<A> select(Collection<A> items, Function<A, Boolean> predicate) {
        List<A> result = new ArrayList<>();
        for (A item : items) {
            // A predicate that returns null throws NullPointerException when it is unboxed here.
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static <A> boolean any(Collection<A> items, Function<A, Boolean> predicate) {
        // Goes through find, so a matching item that is itself null makes this return false.
        return find(items, predicate) != null;
    }

    /**
     * Stops at the first failure; an empty collection gives true.
     */
    public static <A> boolean all(Collection<A> items, Function<A, Boolean> predicate) {
        for (A item : items) {
            if (!predicate.apply(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first matching item, or null.
     */
    public static <A> A find(Collection<A> items, Function<A, Boolean> predicate) {
        for (A item : items) {
            if (predicate.apply(item)) {
                return item;
            }
        }
        return null;
    }

    @SafeVarargs
    public static <A> List<A> concat(List<? extends A>... lists) {
        List<A> result = new ArrayList<>();
        for (List<? extends A> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    public static <A> List<A> reverse(List<A> items) {
        List<A> result = new ArrayList<>(items);
        Collections.reverse(result);
        return result;
    }

    /**
     * A stable ascending sort on the key.
     */
    public static <A, K extends Comparable<K>> List<A> sortBy(Collection<A> items, Function<A, K> key) {
        List<A> result = new ArrayList<>(items);
        // List.sort is stable, so items with equal keys keep their input order.
        result.sort(Comparator.comparing(key::apply));
        return result;
    }

    /**
     * The item with the smallest key, or null when there are none.
     */
    public static <A> A minBy(Collection<A> items, Function<A, Double> key) {
        A best = null;
        // The starting key is never compared, because best == null forces the first item to be
        // taken.
        double bestKey = 0;
        for (A item : items) {
            double k = key.apply(item);
            // Strict less-than keeps the earliest item among equal keys; an empty collection
            // returns null.
            if (best == null || k < bestKey) {
                best = item;
                bestKey = k;
            }
        }
        return best;
    }

    public static <A> A maxBy(Collection<A> items, Function<A, Double> key) {
        // Negating the key turns the largest into the smallest, and ties still go to the earliest
        // item.
        return minBy(items, item -> -key.apply(item));
    }

    /**
     * Keeps the first item for each distinct key.
     */
    public static <A, K> List<A> uniqBy(Collection<A> items, Function<A, K> key) {
        Set<K> seen = new HashSet<>();
        // Set.add returns true only the first time a key is seen, so select keeps first
        // occurrences; this relies on select calling the predicate once per item, in order. Keys
        // need consistent equals and hashCode.
        return select(items, item -> seen.add(key.apply(item)));
    }

    public static <A> List<A> uniq(Collection<A> items) {
        return uniqBy(items, item -> item);
    }

    /**
     * The items without nulls.
     */
    public static <A> List<A> compact(Collection<A> items) {
        return select(items, item -> item != null);
    }

    public static <A> List<A> flatten(Collection<? extends Collection<A>> lists) {
        List<A> result = new ArrayList<>();
        lists.forEach(result::addAll);
        return result;
    }

    public static double sum(Collection<? extends Number> numbers) {
        double sum = 0;
        for (Number number : numbers) {
            sum += number.doubleValue();
        }
        return sum;
    }

    public static double min(Collection<? extends Number> numbers) {
        // Starts at positive infinity, which is also what an empty collection returns.
        double min = Double.POSITIVE_INFINITY;
        for (Number number : numbers) {
            min = Math.min(min, number.doubleValue());
        }
        return min;
    }

    /**
     * Calls f on each item and the next one, including the last with the first.
     */
    public static <A> void eachLoopedCons(List<A> items, BiConsumer<A, A> f) {
        for (int i = 0; i < items.size(); i++) {
            // The modulo wraps the last index to 0; a single item is paired with itself, and an
            // empty list causes no calls.
            f.accept(items.get(i), items.get((i + 1) % items.size()));
        }
    }
}
