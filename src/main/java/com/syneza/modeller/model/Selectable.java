/*
 * Holds a selected flag and a list of attached objects in plain mutable fields, with no notice
 * when either changes.
 */
package com.syneza.modeller.model;

import java.util.List;

/**
 * Something that can be picked and selected, carrying the objects it stands for: building items
 * for model faces, gbXML ids for the gbXML view's faces. Equality stays identity, since selection
 * changes while faces sit in hash sets.
 */
public abstract class Selectable {
    private boolean selected;
    private List<?> data = List.of();

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Unchecked cast: the caller picks the element type, and a mismatch fails only when an element
     * is used.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getData() {
        return (List<T>) data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }
}
