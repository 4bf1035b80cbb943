/*
 * Gives read access to the building items nested under an item.
 */
package com.syneza.modeller.model.building;

import java.util.Collection;

public interface HasChildren {
    Collection<? extends BuildingItem> getChildren();
}
