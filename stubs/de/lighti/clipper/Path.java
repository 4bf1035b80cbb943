// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

import java.util.ArrayList;

/**
 * A closed ring of integer points, without a repeated closing point.
 */
public class Path extends ArrayList<Point.LongPoint> {
}
