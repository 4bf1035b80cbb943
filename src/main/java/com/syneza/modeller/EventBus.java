/*
 * Keeps two separate lists of callbacks, one for model changes and one for selection changes.
 * Firing an event runs that event's list in the order the handlers were added.
 */
package com.syneza.modeller;

import java.util.ArrayList;
import java.util.List;

public class EventBus {

    private final List<Runnable> modelChangedHandlers = new ArrayList<>();
    private final List<Runnable> modelSelectionChangedHandlers = new ArrayList<>();

    public void addModelChangedHandler(Runnable handler) {
        modelChangedHandlers.add(handler);
    }

    public void addModelSelectionChangedHandler(Runnable handler) {
        modelSelectionChangedHandlers.add(handler);
    }

    public void fireModelChanged() {
        // Runs a copy of the list, so a handler that adds another handler while this runs does not
        // disturb the current pass.
        new ArrayList<>(modelChangedHandlers).forEach(Runnable::run);
    }

    public void fireModelSelectionChanged() {
        new ArrayList<>(modelSelectionChangedHandlers).forEach(Runnable::run);
    }

    public void clear() {
        modelChangedHandlers.clear();
        modelSelectionChangedHandlers.clear();
    }
}
