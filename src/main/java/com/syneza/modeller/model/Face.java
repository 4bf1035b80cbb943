/*
 * Holds one drawable polygon of the model: its outline points, the triangles derived from them for
 * rendering, a display colour, and flags for visibility, interior status and openings, with
 * attached data kept through the Selectable base. Triangles are computed when a face is built or
 * its points are replaced. The outline is cleaned, any holes are cut away with the intersector,
 * and each remaining polygon is triangulated. getTriangles therefore reflects the last constructor
 * or setPoints call.
 */
package com.syneza.modeller.model;

import com.syneza.modeller.canvas3d.Triangulator;
import com.syneza.modeller.gbxml.geom.Intersector;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Color4f;

public class Face extends Selectable {
    private List<Vector3d> points;
    private List<List<Vector3d>> triangles;
    private Color4f color;
    private boolean interior;
    private boolean opening;
    private boolean visible;

    /**
     * The single data object is wrapped in an immutable one-element list; List.of rejects null, so
     * data must not be null here.
     */
    public Face(List<Vector3d> points, Object data, boolean visible, boolean interior) {
        this(points, List.of(data), visible, interior);
    }

    public Face(List<Vector3d> points, List<Object> data, boolean visible, boolean interior) {
        this(points, List.of(), data, visible, interior);
    }

    public Face(List<Vector3d> points, List<List<Vector3d>> holes, List<Object> data, boolean visible, boolean interior) {
        // The outline is copied, so later changes to the caller's list do not alter this face. The
        // triangles are computed from the given points and holes.
        this.points = new ArrayList<>(points);
        this.triangles = triangulate(points, holes);
        // Default colour is fully opaque, with components 1, 0.9 and 0.7. The opening flag starts
        // false.
        this.color = new Color4f(1f, 0.9f, 0.7f, 1f);
        this.visible = visible;
        this.interior = interior;
        setData(data);
    }

    /**
     * Shares the point list, triangle list and Color4f object with the source instead of copying
     * them. Changing the shared colour's components therefore affects both faces. setPoints and
     * setColor replace the references only on the face they are called on.
     */
    public Face(Face face) {
        this.points = face.points;
        this.triangles = face.triangles;
        this.color = face.color;
        this.interior = face.interior;
        this.opening = face.opening;
        this.visible = face.visible;
        this.setData(face.getData());
    }

    public List<Vector3d> getPoints() {
        return points;
    }

    public void setPoints(List<Vector3d> points) {
        this.points = new ArrayList<>(points);
        // Three or fewer points are used directly as the single triangle, without cleanup, and
        // that triangle is the caller's list, not the copy. Larger outlines go through triangulate
        // with no holes.
        this.triangles = points.size() <= 3 ? List.of(points) : triangulate(points, new ArrayList<>());
    }

    private static List<List<Vector3d>> triangulate(List<Vector3d> points, List<List<Vector3d>> holes) {
        // Duplicates are removed before collinear points. Each hole is then subtracted from every
        // current polygon in turn; a difference can split one polygon into several, and each piece
        // is cleaned again. Each result is triangulated with no holes, since the holes are already
        // cut away.
        List<List<Vector3d>> polygons = List.of(GeomUtil.removeCollinear(GeomUtil.removeDuplicate(points)));
        for (var hole : holes) {
            polygons = ListFunctions.flatMap(polygons, polygon -> Intersector.difference(polygon, hole));
            polygons = ListFunctions.map(polygons, polygon -> GeomUtil.removeCollinear(GeomUtil.removeDuplicate(polygon)));
        }
        return ListFunctions.flatMap(polygons, polygon -> new Triangulator().triangulate(polygon, List.of()));
    }

    public Color4f getColor() {
        return color;
    }

    public void setColor(Color4f color) {
        this.color = color;
    }

    public List<List<Vector3d>> getTriangles() {
        return triangles;
    }

    public boolean isOpening() {
        return opening;
    }

    public void setOpening(boolean opening) {
        this.opening = opening;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInterior() {
        return interior;
    }
}
