// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.util.PolygonExtracter;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.precision.GeometryPrecisionReducer;

/**
 * Grows (or with a negative delta shrinks) closed paths with mitred corners, rounded back to the
 * integer grid.
 */
public class ClipperOffset {
    private final List<Geometry> polygons = new ArrayList<>();

    /**
     * joinType and endType are ignored, so every path is offset as a closed polygon with mitred
     * corners, whereas Clipper applies the join and end type it is given.
     */
    public void addPath(Path path, Clipper.JoinType joinType, Clipper.EndType endType) {
        Geometry polygon = DefaultClipper.toPolygon(path);
        if (polygon != null) {
            polygons.add(polygon);
        }
    }

    @SuppressWarnings("unchecked")
    public void execute(Paths solution, double delta) {
        solution.clear();

        BufferParameters parameters = new BufferParameters();
        parameters.setJoinStyle(BufferParameters.JOIN_MITRE);
        // Clipper's default miter limit
        parameters.setMitreLimit(2.0);

        Geometry offset = BufferOp.bufferOp(DefaultClipper.union(polygons), delta, parameters);
        Geometry rounded = GeometryPrecisionReducer.reduce(offset, DefaultClipper.PRECISION);
        DefaultClipper.addPolygons(PolygonExtracter.getPolygons(rounded), solution);
    }
}
