// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

public abstract class Point {

    /**
     * A point on the integer grid. z is accepted for the constructor's sake; clipping is 2D only.
     */
    public static class LongPoint extends Point {
        private final long x;
        private final long y;

        /**
         * z is discarded here, whereas Clipper's LongPoint keeps it.
         */
        public LongPoint(long x, long y, long z) {
            this.x = x;
            this.y = y;
        }

        public long getX() {
            return x;
        }

        public long getY() {
            return y;
        }
    }
}
