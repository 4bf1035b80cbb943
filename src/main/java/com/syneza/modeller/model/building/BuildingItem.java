/*
 * Base type for every building item, giving empty faces and no-op geometry edits by default, plus
 * a static id counter that subclasses draw ids from. Items implementing HasId are equal when their
 * class and id match; other items compare by identity.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BuildingItem
{
    /**
     * Shared by every subclass and every building in the process.
     */
    protected static long nextId = 1L;

    protected boolean visible = true;

    public String getName()
    {
        return getClass().getSimpleName();
    }

    public Collection<Face> generateFaces()
    {
        return Collections.emptyList();
    }

    public Collection<Face> generateExternalFaces()
    {
        return generateFaces();
    }

    public void applyTransform(Matrix4d transform)
    {
    }

    public void moveVertex(Vector3d start, Vector3d end)
    {
    }

    public void moveFace(List<Vector3d> facePoints, Vector3d offset)
    {
    }

    public abstract BuildingItem clone();

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public static void resetNextId(List<BuildingItem> buildingItems)
    {
        // Ignores items without HasId and does not look into children; ids 2, 5 and 3 give 6, and
        // an empty list gives 1.
        nextId = buildingItems.stream().mapToLong(item -> switch (item)
        {
            case HasId hasId -> hasId.getId();
            default -> 0L;
        }).max().orElse(0L)+1;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == null || other.getClass() != getClass())
            return false;
        if (this instanceof HasId hasId && other instanceof HasId otherHasId)
            return hasId.getId() == otherHasId.getId();
        return this == other;
    }
    
    @Override
    public int hashCode()
    {
        // The long id is cast to int, so equal ids always give equal hashes, as equals requires.
        return (this instanceof HasId hasId ? (int)hasId.getId() : super.hashCode());
    }
}
