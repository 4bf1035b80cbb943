// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

import java.util.ArrayList;

/**
 * Only the list methods are here; Clipper's Paths also has helpers such as cleanPolygons.
 */
public class Paths extends ArrayList<Path> {
}
