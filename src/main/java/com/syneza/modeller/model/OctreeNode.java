/*
 * One cube of the octree, given by its centre and side length, holding a list of entries and, once
 * split, eight child cubes. An entry stays in a node when its box straddles the node's centre
 * planes. Otherwise it moves into the child octant that contains it, once the node is full enough
 * and large enough to split. A query tests this node's entries, then descends into the one child
 * holding the query box, or into every child if the box straddles.
 */
package com.syneza.modeller.model;

import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class OctreeNode<T> {
    /**
     * Either all null or all filled, because a split creates all eight at once; that is why
     * getCollisions checks only index 0.
     */
    private final OctreeNode<T>[] children = new OctreeNode[8];
    private final double centerX;
    private final double centerY;
    private final double centerZ;
    private final double size;
    private List<OctreeLeaf<T>> leaves;

    public OctreeNode(double centerX, double centerY, double centerZ, double size) {
        this.leaves = new ArrayList<>();
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.size = size;
    }

    /**
     * The octants of the min and max corners decide placement: different octants mean the box
     * crosses a centre plane and must stay here.
     */
    public void add(BoundingBox3d box, T value) {
        int position1 = getPosition(box.getMinPoint());
        int position2 = getPosition(box.getMaxPoint());
        if (position1 != position2) {
            leaves.add(new OctreeLeaf<>(box, value));
        } else if (leaves.size() < 5 || size < 1) {
            leaves.add(new OctreeLeaf<>(box, value));
        } else {
            if (children[position1] != null) {
                children[position1].add(box, value);
            } else {
                // To split, all eight children are created, the list is emptied, and the new box
                // and every old entry are re-added through add. Straddling entries land back here
                // and the rest move down. Since the children now exist, this branch does not run
                // again for this node.
                for (int i = 0; i < 8; i++) {
                    children[i] = createSubNode(i);
                }
                List<OctreeLeaf<T>> oldLeaves = leaves;
                leaves = new ArrayList<>();
                add(box, value);
                for (OctreeLeaf<T> leaf : oldLeaves) {
                    add(leaf.getBox(), leaf.getValue());
                }
            }
        }
    }

    public void getCollisions(Collection<T> collisions, BoundingBox3d box) {
        int position1 = getPosition(box.getMinPoint());
        int position2 = getPosition(box.getMaxPoint());
        for (OctreeLeaf<T> leaf : leaves) {
            if (leaf.getBox().intersects(box)) {
                collisions.add(leaf.getValue());
            }
        }
        if (children[0] != null) {
            // A query box inside one octant can only meet entries stored under that child, because
            // those entries lie wholly inside their own octant.
            if (position1 == position2) {
                children[position1].getCollisions(collisions, box);
            } else {
                for (OctreeNode<T> child : children) {
                    child.getCollisions(collisions, box);
                }
            }
        }
    }

    /**
     * Child index bits choose the upper half: 4 for x, 2 for y, 1 for z, matching getPosition.
     * Each child has half the side and is centred a quarter of the parent side away; for example,
     * parent centre 0 and side 8 give child 7 centre (2, 2, 2) and side 4.
     */
    private OctreeNode<T> createSubNode(int i) {
        double s = size / 2;
        if (i == 0) {
            return new OctreeNode<>(centerX - s / 2, centerY - s / 2, centerZ - s / 2, s);
        } else if (i == 1) {
            return new OctreeNode<>(centerX - s / 2, centerY - s / 2, centerZ + s / 2, s);
        } else if (i == 2) {
            return new OctreeNode<>(centerX - s / 2, centerY + s / 2, centerZ - s / 2, s);
        } else if (i == 3) {
            return new OctreeNode<>(centerX - s / 2, centerY + s / 2, centerZ + s / 2, s);
        } else if (i == 4) {
            return new OctreeNode<>(centerX + s / 2, centerY - s / 2, centerZ - s / 2, s);
        } else if (i == 5) {
            return new OctreeNode<>(centerX + s / 2, centerY - s / 2, centerZ + s / 2, s);
        } else if (i == 6) {
            return new OctreeNode<>(centerX + s / 2, centerY + s / 2, centerZ - s / 2, s);
        } else if (i == 7) {
            return new OctreeNode<>(centerX + s / 2, centerY + s / 2, centerZ + s / 2, s);
        }
        throw new IllegalArgumentException("Illegal argument: " + i);
    }

    private int getPosition(Vector3d point) {
        return getPosition(point.getX(), point.getY(), point.getZ());
    }

    /**
     * Only coordinates strictly below the centre go to the lower half, so a point exactly on a
     * centre plane counts as upper.
     */
    private int getPosition(double x, double y, double z) {
        if (x < centerX) {
            if (y < centerY) {
                return z < centerZ ? 0 : 1;
            } else {
                return z < centerZ ? 2 : 3;
            }
        } else {
            if (y < centerY) {
                return z < centerZ ? 4 : 5;
            } else {
                return z < centerZ ? 6 : 7;
            }
        }
    }
}
