/*
 * Exposes a numeric identifier; Group and Line return their id field.
 */
package com.syneza.modeller.model.building;

public interface HasId {
    long getId();
}
