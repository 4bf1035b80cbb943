// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One ring of a clip result. Children of an outer ring are its holes.
 */
public class PolyNode {
    private final PolyNode parent;
    private final Path polygon;
    final List<PolyNode> childs = new ArrayList<>();

    PolyNode(PolyNode parent, Path polygon) {
        this.parent = parent;
        this.polygon = polygon;
    }

    public List<PolyNode> getChilds() {
        return Collections.unmodifiableList(childs);
    }

    /**
     * Nodes at odd depth below the tree root are holes.
     */
    public boolean isHole() {
        boolean hole = true;
        for (PolyNode node = parent; node != null; node = node.parent) {
            hole = !hole;
        }
        return hole;
    }

    public Path getPolygon() {
        return polygon;
    }
}
