/*
 * Keeps a 3D camera as a world position with rotations about X and Z and turns that pose into a
 * view transform. moveCamera, rotateCamera and zoomCamera adjust the pose, and the orthographic
 * presets fix it on an axis. Between startOrbit and stopOrbit a second pair of angles and a pivot
 * offset take over. Rotation, panning and perspective zoom then steer by the orbit angles, and
 * getPosition and getTransform derive the camera from the base position through orbit. stopOrbit
 * writes the orbited pose back into the free fields.
 */
package com.syneza.modeller.canvas3d;

import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;

public class Camera {
    private static final boolean orbitAroundOrigin = false;

    /**
     * Free-camera pose: the X rotation is clamped to plus or minus pi/2. While orbiting, the
     * position is the orbit's base point and these angles go unused.
     */
    private Vector3d cameraPosition;
    private double cameraRotationX;
    private double cameraRotationZ;

    /**
     * Used only while orbitting is true; orbitOffset points from cameraPosition to the pivot, and
     * its length is the orbit radius.
     */
    private double orbitRotationX;
    private double orbitRotationZ;
    private Vector3d orbitOffset;
    private boolean orbitting;

    /**
     * Only orthographic views use zoom: it scales panning and never drops below 1.
     */
    private double zoom = 200;
    private boolean orthogonal = false;

    public Camera() {
        resetPosition();
    }

    /**
     * resetPosition runs first so the angles and orbit state start at their defaults; only the
     * position is replaced.
     */
    public Camera(Vector3d position) {
        resetPosition();
        cameraPosition = position;
    }

    public void resetPosition() {
        cameraPosition = new Vector3d(30, 70, 15);
        cameraRotationX = 0.1;
        cameraRotationZ = 3.35;
        orbitOffset = new Vector3d(0, 0, 0);
        orbitting = false;
    }

    public void setPerspectiveView() {
        orthogonal = false;
    }

    public void setOrthogonalPlanView() {
        orthogonal = true;
        // Each preset sets position and both angles, 300 units out along one axis; zoom is left as
        // it was, and setPerspectiveView later keeps this pose.
        cameraPosition = new Vector3d(0, 0, 300);
        cameraRotationX = Math.PI / 2;
        cameraRotationZ = 0;
    }

    public void setOrthogonalLeftView() {
        orthogonal = true;
        cameraPosition = new Vector3d(-300, 0, 0);
        cameraRotationX = 0;
        cameraRotationZ = Math.PI / 2;
    }

    public void setOrthogonalRightView() {
        orthogonal = true;
        cameraPosition = new Vector3d(300, 0, 0);
        cameraRotationX = 0;
        cameraRotationZ = -Math.PI / 2;
    }

    public void setOrthogonalFrontView() {
        orthogonal = true;
        cameraPosition = new Vector3d(0, -300, 0);
        cameraRotationX = 0;
        cameraRotationZ = 0;
    }

    public void setOrthogonalBackView() {
        orthogonal = true;
        cameraPosition = new Vector3d(0, 300, 0);
        cameraRotationX = 0;
        cameraRotationZ = Math.PI;
    }

    /**
     * The pivot lies distance units ahead along the current view and is stored as an offset from
     * cameraPosition; the current angles move into the orbit fields.
     */
    public void startOrbit(double distance) {
        orbitRotationX = cameraRotationX;
        orbitRotationZ = cameraRotationZ;
        orbitOffset = moveForward(cameraPosition, cameraRotationX, cameraRotationZ, distance).subtract(cameraPosition);
        cameraRotationX = 0;
        cameraRotationZ = 0;
        orbitting = true;
    }

    public void stopOrbit() {
        if (orbitting) {
            // Bakes the orbited pose into the free fields so the transform does not jump when
            // orbiting ends; a call without startOrbit does nothing.
            cameraPosition = orbit(cameraPosition, orbitRotationX, orbitRotationZ, orbitOffset);
            cameraRotationX = orbitRotationX;
            cameraRotationZ = orbitRotationZ;
            orbitOffset = new Vector3d(0, 0, 0);
            orbitRotationX = 0;
            orbitRotationZ = 0;
            orbitting = false;
        }
    }

    public void moveCamera(double dx, double dy) {
        // Orthographic panning scales with zoom: at zoom 200 the step is 200/700 of the
        // perspective one. dx is negated so the scene follows the drag. While orbiting, the orbit
        // angles carry the view.
        double s = 10.0 / 3000;
        if (orthogonal) {
            s *= zoom / 700;
        }
        cameraPosition = orbitting ? pan(cameraPosition, orbitRotationX, orbitRotationZ, -dx * s, dy * s)
                : pan(cameraPosition, cameraRotationX, cameraRotationZ, -dx * s, dy * s);
    }

    public void rotateCamera(int dx, int dy) {
        if (orbitting) {
            // 200 pixels of drag turn one radian; the X angle is clamped to plus or minus pi/2 and
            // the Z angle wrapped into [0, 2pi), so 6.4 becomes about 0.12 and -0.1 about 6.18.
            orbitRotationX += dy / 200.;
            orbitRotationZ += dx / 200.;
            orbitRotationX = Math.max(orbitRotationX, -Math.PI / 2);
            orbitRotationX = Math.min(orbitRotationX, Math.PI / 2);
            orbitRotationZ = (orbitRotationZ + 2 * Math.PI) % (2 * Math.PI);
        } else {
            cameraRotationX += dy / 200.;
            cameraRotationZ += dx / 200.;
            cameraRotationX = Math.max(cameraRotationX, -Math.PI / 2);
            cameraRotationX = Math.min(cameraRotationX, Math.PI / 2);
            cameraRotationZ = (cameraRotationZ + 2 * Math.PI) % (2 * Math.PI);
        }
    }

    /**
     * Orthographic zoom never drops below 1, so the projection keeps a width and the view stays
     * drawn. In perspective, positive dy moves the camera backward along the view.
     */
    public void zoomCamera(double dy) {
        if (orthogonal) {
            zoom += dy;
            if (zoom < 1) {
                zoom = 1;
            }
        } else if (orbitting) {
            // While orbiting, the step follows the orbit angles and moves the base position; the
            // offset, and so the radius, is unchanged.
            cameraPosition = moveForward(cameraPosition, orbitRotationX, orbitRotationZ, -dy);
        }  else {
            cameraPosition = moveForward(cameraPosition, cameraRotationX, cameraRotationZ, -dy);
        }
    }

    public double getZoom() {
        return zoom;
    }

    public Vector3d getPosition() {
        if (orbitting) {
            return orbit(cameraPosition, orbitRotationX, orbitRotationZ, orbitOffset);
        }
        return cameraPosition;
    }

    public void setPosition(Vector3d position) {
        this.cameraPosition = position;
    }

    public Matrix4d getTransform() {
        Matrix4d transform = Matrix4d.identity();
        if (orbitting) {
            Vector3d orbitPosition = orbit(cameraPosition, orbitRotationX, orbitRotationZ, orbitOffset);
            // The inverse camera translation followed by the Z and X rotations builds the
            // world-to-view transform; the final quarter turn about X applies in both modes.
            transform = transform.multiply(Matrix4d.translation(orbitPosition).inverse());
            transform = transform.multiply(Matrix4d.rotationZ(orbitRotationZ));
            transform = transform.multiply(Matrix4d.rotationX(orbitRotationX));
        } else {
            transform = transform.multiply(Matrix4d.translation(this.cameraPosition).inverse());
            transform = transform.multiply(Matrix4d.rotationZ(cameraRotationZ));
            transform = transform.multiply(Matrix4d.rotationX(cameraRotationX));
        }
        transform = transform.multiply(Matrix4d.rotationX(-Math.PI / 2));
        return transform;
    }

    private static Vector3d orbit(Vector3d position, double rx, double rz, Vector3d offset) {
        Matrix4d positionTransform = Matrix4d.identity();
        positionTransform = positionTransform.multiply(Matrix4d.translation(0, -offset.length(), 0));
        positionTransform = positionTransform.multiply(Matrix4d.rotationX(-rx));
        positionTransform = positionTransform.multiply(Matrix4d.rotationZ(-rz));
        positionTransform = positionTransform.multiply(Matrix4d.translation(offset));
        positionTransform = positionTransform.multiply(Matrix4d.translation(position));
        return positionTransform.transform3d(new Vector3d(0, 0, 0));
    }

    private static Vector3d pan(Vector3d position, double rx, double rz, double dx, double dy) {
        // The step lies in the camera's local x-z plane, with y being the forward axis used by
        // moveForward, and the inverse camera rotations turn it into world space.
        Vector3d vector = new Vector3d(dx, 0, dy);
        Matrix4d transform = Matrix4d.identity();
        transform = transform.multiply(Matrix4d.rotationX(rx).inverse());
        transform = transform.multiply(Matrix4d.rotationZ(rz).inverse());
        vector = transform.transform3d(vector);
        return vector.add(position);
    }

    private static Vector3d moveForward(Vector3d position, double rx, double rz, double r) {
        // Moves r units along the camera's local y axis turned into world space; negative r moves
        // backward.
        Vector3d vector = new Vector3d(0, r, 0);
        Matrix4d transform = Matrix4d.identity();
        transform = transform.multiply(Matrix4d.rotationX(rx).inverse());
        transform = transform.multiply(Matrix4d.rotationZ(rz).inverse());
        vector = transform.transform3d(vector);
        return vector.add(position);
    }

    public boolean isOrthogonal() {
        return orthogonal;
    }
}
