// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

/**
 * Boolean operations on closed integer paths. Only NON_ZERO filling is used by the callers.
 */
public interface Clipper {
    enum PolyType { SUBJECT, CLIP }

    /**
     * Clipper also offers the UNION and XOR clip types and the EVEN_ODD, POSITIVE and NEGATIVE
     * fill types; only these constants exist here.
     */
    enum ClipType { INTERSECTION, DIFFERENCE }

    enum PolyFillType { NON_ZERO }

    enum JoinType { MITER }

    enum EndType { CLOSED_POLYGON }

    boolean addPath(Path path, PolyType polyType, boolean closed);

    boolean addPaths(Paths paths, PolyType polyType, boolean closed);

    boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType);

    boolean execute(ClipType clipType, PolyTree polytree, PolyFillType subjFillType, PolyFillType clipFillType);
}
