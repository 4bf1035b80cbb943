// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

/**
 * The root of a clip result; its children are the outer rings.
 */
public class PolyTree extends PolyNode {
    public PolyTree() {
        super(null, new Path());
    }
}
