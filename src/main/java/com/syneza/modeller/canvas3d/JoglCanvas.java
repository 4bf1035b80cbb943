/*
 * Renders a Model's visible faces on an SWT canvas through a JOGL OpenGL 3 context and a
 * GlRenderer, and forwards keyboard and mouse events to a replaceable list of Tool3d objects. The
 * constructor wraps the canvas's native context in a JOGL context; the resize and paint listeners
 * each make both current, draw, and release it. Every display copies the renderer's model-view and
 * projection matrices and the viewport into double arrays. projectWorldToScreen and
 * projectScreenToWorld hand those arrays to GLU, and all picking is built on those two methods.
 * Picking therefore reflects the camera and size as of the last display or reshape.
 */
package com.syneza.modeller.canvas3d;

import com.google.common.collect.Lists;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.syneza.modeller.tool3d.Tool3d;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.GLBuffers;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.opengl.GLCanvas;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import static com.jogamp.opengl.GL.*;

/**
 * Holds the camera, model and active tools shared by rendering, picking and event dispatch.
 */
public class JoglCanvas extends GLCanvas implements HasCamera {
    private GLU glu;

    /**
     * Near and far distances used by getLinearDepth; ZFAR is also handed to setClipPlane once the
     * model has been drawn.
     */
    private static final double ZNEAR = 0.2;
    private static final double ZFAR = 10000.0;

    private final Camera camera = new Camera();

    /**
     * Filled by updateMatrices and read by both projection methods; they hold zeros until the
     * first reshape or display.
     */
    private int[] viewport = new int[4];
    private double[] projectionMatrix = new double[16];
    private double[] modelViewMatrix = new double[16];

    private final Model model = new Model();
    /**
     * Replaced as a whole by setActiveTools; the listeners read this field on each event, so they
     * always use the current list.
     */
    private List<Tool3d> activeTools = new ArrayList<>();

    private final boolean outlineFaces = false;
    private final boolean showVertices = true;

    private int modelViewMatrixLocation;

    /**
     * Built on the same camera instance, so the view matrix it returns follows camera changes.
     */
    private GlRenderer glRenderer = new GlRenderer(camera);

    private final FpsCounter fpsCounter = new FpsCounter();

    public JoglCanvas(Composite parent) {
        super(parent, SWT.NO_BACKGROUND, getGlData());

        this.glu = new GLU();
        addKeyHandler();
        addMouseHandler();
        // The SWT context must be current before createExternalGLContext, because that call wraps
        // whichever native context is current on this thread.
        setCurrent();

        GLProfile glProfile = GLProfile.getDefault();
        GLContext glContext = GLDrawableFactory.getFactory(glProfile).createExternalGLContext();

        init(glContext.getGL().getGL3());

        // Both listeners share one JOGL context, so each makes it current for its own GL calls and
        // releases it afterwards.
        addListener(SWT.Resize, e -> {
            setCurrent();
            glContext.makeCurrent();
            reshape(glContext.getGL().getGL3(), 0, 0,
                    getClientArea().width, getClientArea().height);
            glContext.release();
        });

        // The 3D scene is drawn and swapped first; the SWT GC passes run afterwards, once the
        // context has been released.
        addPaintListener(e -> {
            setCurrent();
            glContext.makeCurrent();
            display(glContext.getGL().getGL3());
            swapBuffers();
            glContext.release();

            display2d(e.gc);
            activeTools.forEach(tool -> tool.display2d(e.gc));
        });
    }

    /**
     * Double buffering is needed because the paint listener calls swapBuffers; the 16-bit depth
     * buffer is what the face drawing depends on.
     */
    private static GLData getGlData() {
        GLData gldata = new GLData();
        gldata.doubleBuffer = true;
        gldata.depthSize = 16;
        return gldata;
    }

    private void addKeyHandler() {
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // ESC cancels every tool, then the same event still goes to keyPressed, so tools
                // see ESC after they have been cancelled.
                if (e.keyCode == SWT.ESC) {
                    activeTools.forEach(tool -> tool.cancel());
                }
                activeTools.forEach(tool -> tool.keyPressed(e));
            }
        });
    }

    /**
     * The callback gets no event details, only notice that a context menu was requested.
     */
    public void addContextMenuHandler(Runnable callback) {
        addMenuDetectListener(event -> callback.run());
    }

    /**
     * The old tools are cancelled before the list is replaced; the new list is a copy, so later
     * changes to the caller's list have no effect here.
     */
    public void setActiveTools(List<Tool3d> tools) {
        activeTools.forEach(tool -> tool.cancel());
        activeTools = new ArrayList<>(tools);
    }

    private void addMouseHandler() {
        class Listener implements
                MouseListener, MouseMoveListener, MouseWheelListener {
            /**
             * Set by mouseDown and cleared by mouseUp.
             */
            private boolean dragging = false;

            public void mouseMove(MouseEvent e) {
                // A press that opened the context menu gets no mouseUp here, so a move counts as a
                // drag only while a button is held.
                if (dragging && (e.stateMask & SWT.BUTTON_MASK) != 0) {
                    activeTools.forEach(tool -> tool.mouseDragged(e));
                }
                // Every move also reaches mouseMoved, so during a drag a tool gets mouseDragged
                // and then mouseMoved for the same event.
                activeTools.forEach(tool -> tool.mouseMoved(e));
            }

            public void mouseScrolled(MouseEvent e) {
                activeTools.forEach(tool -> tool.mouseWheel(e));
                // asyncExec runs after the current event has been dispatched, so tools get the
                // wheel position again as a move once every tool has handled the wheel.
                Display.getCurrent().asyncExec(() -> {
                    activeTools.forEach(tool -> tool.mouseMoved(e));
                });
            }

            public void mouseDoubleClick(MouseEvent e) {
                activeTools.forEach(tool -> tool.mouseDoubleClick(e));
            }

            public void mouseDown(MouseEvent e) {
                dragging = true;
                activeTools.forEach(tool -> tool.mousePressed(e));
                // Taking focus on press lets the key listener, and ESC in particular, reach the
                // tools.
                setFocus();
            }

            public void mouseUp(MouseEvent e) {
                dragging = false;
                activeTools.forEach(tool -> tool.mouseReleased(e));
            }
        }
        Listener mouseListener = new Listener();
        addMouseListener(mouseListener);
        addMouseMoveListener(mouseListener);
        addMouseWheelListener(mouseListener);
    }

    /**
     * Sets up the renderer and fixed GL state once, right after the context is created.
     */
    public void init(GL3 gl) {

        glRenderer.init(gl);

        gl.glClearColor(0.98f, 0.98f, 0.98f, 0);
        gl.glClearDepth(1.0f);
        // Enables the glPolygonOffset values that drawFaces sets, which push filled faces back
        // behind edges drawn at the same depth.
        gl.glEnable(GL_POLYGON_OFFSET_FILL);
        // Clockwise winding counts as front-facing, which fits the negated face normals in
        // drawFaces.
        gl.glFrontFace(GL_CW);
        gl.glEnable(GLLightingFunc.GL_NORMALIZE);

    }

    /**
     * Rounds each coordinate to 0.01 with Math.round, which rounds halves upward: 1.234 gives
     * 123.4, then 123, then 1.23; -0.005 gives -0.5, then 0, then 0.0.
     */
    public Vector3d snapToGrid(Vector3d point) {
        double x = Math.round(point.getX() * 100) / 100.0;
        double y = Math.round(point.getY() * 100) / 100.0;
        double z = Math.round(point.getZ() * 100) / 100.0;
        return new Vector3d(x, y, z);
    }

    /**
     * Uses the origin as reference and returns the first entry: the nearest face hit if there is
     * one, otherwise the first plane hit in z, y, x order; null if nothing is hit.
     */
    public Vector3d getPickedPoint(double mx, double my) {
        return getPickedPoints(mx, my, new Vector3d(0, 0, 0))
                .stream()
                .map(PickedItem::point)
                .findFirst()
                .orElse(null);
    }

    /**
     * The face hits come first, sorted by camera distance; the plane hits follow in fixed order
     * and are not merged into that sort.
     */
    public List<PickedItem> getPickedPoints(double mx, double my, Vector3d referencePoint) {
        if (referencePoint == null) {
            return getPickedPoints(mx, my, new Vector3d(0, 0, 0));
        }
        List<PickedItem> pickedPoints = new ArrayList<>();

        pickedPoints.addAll(getPickedFaces(mx, my));

        // These are the three axis-aligned planes through referencePoint; a plane seen edge-on or
        // behind the camera yields null and is skipped.
        Vector3d zPicked = getPointOnPlane(referencePoint, new Vector3d(0, 0, 1), mx, my);
        Vector3d yPicked = getPointOnPlane(referencePoint, new Vector3d(0, 1, 0), mx, my);
        Vector3d xPicked = getPointOnPlane(referencePoint, new Vector3d(1, 0, 0), mx, my);

        if (zPicked != null) {
            pickedPoints.add(new PickedItem(null, zPicked, camera.getPosition().subtract(zPicked).length()));
        }
        if (yPicked != null) {
            pickedPoints.add(new PickedItem(null, yPicked, camera.getPosition().subtract(yPicked).length()));
        }
        if (xPicked != null) {
            pickedPoints.add(new PickedItem(null, xPicked, camera.getPosition().subtract(xPicked).length()));
        }
        // The ground plane z = 0 is always tried as well; with the default origin reference it
        // repeats zPicked.
        Vector3d zOriginPicked = getPointOnPlane(new Vector3d(0, 0, 0), new Vector3d(0, 0, 1), mx, my);
        if (zOriginPicked != null) {
            pickedPoints.add(new PickedItem(null, zOriginPicked, camera.getPosition().subtract(zOriginPicked).length()));
        }
        return pickedPoints;
    }

    public PickedItem getPickedFace(double mx, double my) {
        return getPickedFaces(mx, my).stream().findFirst().orElse(null);
    }

    public List<PickedItem> getPickedFaces(double mx, double my) {
        return getPickedItems(model.getVisibleFaces(), face -> getPointInFace(face, mx, my));
    }

    public <T extends Selectable> PickedItem getPickedItem(Collection<T> items, Function<T, Vector3d> pointInItemFunction) {
        return getPickedItems(items, pointInItemFunction)
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Each item's distance is measured from the camera to its hit point, and the list is sorted
     * nearest first. Openings and faces whose normal is parallel to z lose 0.001, so they win
     * near-ties: an opening at 10.0005 scores 9.9995 and sorts ahead of a wall at 10.0.
     */
    public <T extends Selectable> List<PickedItem> getPickedItems(Collection<T> items, Function<T, Vector3d> pointInItemFunction) {
        List<PickedItem> pickedItems = new ArrayList<>();
        for (T item : items) {
            Vector3d point = pointInItemFunction.apply(item);
            if (point != null) {
                double distance = camera.getPosition().subtract(point).length();
                if (item instanceof Face) {
                    Face face = (Face) item;
                    if (face.isOpening()) {
                        distance -= 0.001;
                    } else {

                        Vector3d normal = GeomUtil.getNormal(face.getPoints());
                        if (normal.isParallelTo(new Vector3d(0, 0, 1))) {
                            distance -= 0.001;
                        }
                    }
                }

                pickedItems.add(new PickedItem(item, point, distance));
            }
        }
        return ListFunctions.sortBy(pickedItems, PickedItem::distance);
    }

    /**
     * Returns null when no face lies under the given pixel.
     */
    public Double getPickedDistance(int mx, int my) {
        PickedItem item = getPickedFace(mx, my);
        return item == null ? null : item.distance();
    }

    private static Vector3d getPerpendicular2d(Vector3d v) {
        return new Vector3d(v.getY(), -v.getX(), 0);
    }

    /**
     * Two-point faces are picked as screen-space segments. For larger faces the mouse ray is cut
     * with the face plane, and a triangle accepts the hit only if the point lies in the 3D
     * triangle, the mouse lies in the projected triangle, and, while clipping is on, z is below
     * the clip position.
     */
    private Vector3d getPointInFace(Face face, double mx, double my) {
        if (face.getPoints().size() == 2) {
            Vector3d start = face.getPoints().get(0);
            Vector3d end = face.getPoints().get(1);
            Vector3d point = getPointOnLine(start, end, mx, my);
            if (point != null && (!model.isClipActive() || point.getZ() < model.getClipPosition())) {
                return point;
            }
        } else {
            for (List<Vector3d> triangle : face.getTriangles()) {
                // Lists.transform returns lazy views, so the projection runs again each time
                // pointInPoly reads a vertex.
                List<Vector3d> projectedTriangle = Lists.transform(triangle, vertex -> projectWorldToScreen(vertex));
                List<Vector3d> flatTriangle = Lists.transform(projectedTriangle, vertex -> new Vector3d(vertex.getX(), vertex.getY(), 0));
                Vector3d point = getPointOnPlane(
                        face.getPoints().get(0),
                        GeomUtil.getNormal(face.getPoints()),
                        mx, my);
                if (point != null &&
                        GeomUtil.pointInPoly(triangle, point) &&
                        (!model.isClipActive() || point.getZ() < model.getClipPosition()) &&
                        GeomUtil.pointInPoly(flatTriangle, new Vector3d(mx, my, 0))) {
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * Projects the segment to the screen and accepts the mouse when it is under 10 pixels from the
     * segment's line and beyond the start. t is the projected offset over the segment length, and
     * the screen point at t, depth included, is unprojected back to world. For example, a=(0,0),
     * b=(100,0) and mouse (30,4) give a distance of 4 and t=0.3.
     */
    private Vector3d getPointOnLine(Vector3d start, Vector3d end, double mx, double my) {
        Vector3d screenStart = projectWorldToScreen(start);
        Vector3d screenEnd = projectWorldToScreen(end);

        Vector3d a = new Vector3d(screenStart.getX(), screenStart.getY(), 0);
        Vector3d b = new Vector3d(screenEnd.getX(), screenEnd.getY(), 0);
        Vector3d point = new Vector3d(mx, my, 0);
        Vector3d direction = b.subtract(a).normalize();
        double distance = point.subtract(a).cross(direction).length();
        if (distance < 10 &&
                point.subtract(a).dot(b.subtract(a)) > 0.5) {
            double t = point.subtract(a).project(b.subtract(a)).length() / b.subtract(a).length();
            if (t >= 0 && t <= 1) {
                return projectScreenToWorld(screenEnd.subtract(screenStart)
                        .multiply(t)
                        .add(screenStart));
            }
        }
        return null;
    }

    /**
     * Unprojecting the pixel at window depth 0 and 1 gives points on the near and far planes, so
     * the line between them is the mouse ray. A hit behind the near point fails the dot test and
     * returns null, as does no intersection.
     */
    public Vector3d getPointOnPlane(Vector3d point, Vector3d normal, double mx, double my) {
        Vector3d lineStart = projectScreenToWorld(new Vector3d(mx, my, 0));
        Vector3d lineEnd = projectScreenToWorld(new Vector3d(mx, my, 1));

        Vector3d intersection = new Line3d(lineStart, lineEnd).intersect(new Plane3d(point, normal));
        if (intersection == null) {
            return null;
        }
        if (lineEnd.subtract(lineStart).dot(intersection.subtract(lineStart)) < 0) {
            return null;
        }
        return intersection;
    }

    /**
     * Converts window depth back to eye distance: z=0 gives 4000/20000=0.2 (ZNEAR) and z=1 gives
     * 4000/0.4=10000 (ZFAR).
     */
    private double getLinearDepth(double z) {
        return (2 * ZNEAR * ZFAR) / (ZFAR + ZNEAR - (2 * z - 1) * (ZFAR - ZNEAR));
    }

    @Override
    public Vector3d projectWorldToScreen(Vector3d v) {
        double[] p = new double[3];
        glu.gluProject(v.getX(), v.getY(), v.getZ(),
                modelViewMatrix, 0, projectionMatrix, 0, viewport, 0, p, 0);
        return new Vector3d(p[0], getHeight() - p[1], p[2]);
    }

    @Override
    public Vector3d projectScreenToWorld(Vector3d v) {
        double[] p = new double[3];
        glu.gluUnProject(v.getX(), getHeight() - v.getY(), v.getZ(),
                modelViewMatrix, 0, projectionMatrix, 0, viewport, 0, p, 0);
        return new Vector3d(p[0], p[1], p[2]);
    }

    /**
     * Adapter that takes the GL3 from a GLAutoDrawable.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        reshape(drawable.getGL().getGL3(), x, y, width, height);
    }

    public void reshape(GL3 gl, int x, int y, int width, int height) {
        // A zero-height area still gets a one-pixel viewport. updateMatrices reads the client area
        // itself.
        if (height == 0) {
            height = 1;
        }

        gl.glViewport(0, 0, width, height);

        updateMatrices(gl);
    }

    /**
     * GLU needs double arrays, so the float matrices are widened element by element; the viewport
     * is rebuilt from the current client area.
     */
    private void updateMatrices(GL3 gl) {
        float[] modelViewMatrixF = glRenderer.getModelViewMatrix(camera);
        float[] projectionMatrixF = glRenderer.getProjectionMatrix(getWidth(), getHeight());
        for (int i = 0; i < 16; i++) {
            this.modelViewMatrix[i] = modelViewMatrixF[i];
            this.projectionMatrix[i] = projectionMatrixF[i];
        }

        viewport = new int[]{0, 0, getWidth(), getHeight()};
    }

    /**
     * Reshaping first makes the viewport and stored matrices match the current size and camera
     * before anything is drawn or picked.
     */
    public void display(GL3 gl) {

        fpsCounter.displayFrame();

        reshape(gl, 0, 0, getWidth(), getHeight());

        gl.glClear(GL_COLOR_BUFFER_BIT |
                GL_DEPTH_BUFFER_BIT);

        glRenderer.startDisplay3d(gl, getWidth(), getHeight());

        drawGrid(gl);

        // Only faces, edges and vertices are drawn under the model's clip plane.
        if (model.isClipActive()) {
            glRenderer.setClipPlane(gl, model.getClipPosition());
        }

        drawFaces(gl);
        drawEdges(gl);
        drawVertices(gl);

        // Tools and the section lines are drawn after setClipPlane receives ZFAR in place of the
        // model's clip position.
        glRenderer.setClipPlane(gl, ZFAR);
        activeTools.forEach(tool -> tool.display3d(gl, glRenderer));

        // The section lines lie exactly at the clip position.
        drawClippedLines(gl);

        display2d(gl);

        // Refreshes the stored matrices from the camera as it stands after the tools have drawn,
        // so picking between frames uses that state.
        updateMatrices(gl);

    }

    private void display2d(GL3 gl) {
        glRenderer.startDisplay2d(gl, getWidth(), getHeight());
        activeTools.forEach(tool -> tool.display2d(gl, glRenderer));
    }

    private void display2d(GC gc) {
    }

    /**
     * Selected faces are always drawn opaque. Other faces are opaque only when alpha is exactly 1
     * and count as transparent when it is below 1.
     */
    private void drawFaces(GL3 gl) {

        List<Face> transparentFaces = ListFunctions.select(model.getVisibleFaces(),
                face -> !face.isSelected() && face.getColor().w < 1);

        List<Face> nonTransparentFaces = ListFunctions.select(model.getVisibleFaces(),
                face -> face.isSelected() || face.getColor().w == 1);
        // The offset pushes opaque faces back so that edges at the same depth draw over them.
        gl.glPolygonOffset(0.4f, 0.4f);

        drawFaces(gl, nonTransparentFaces);

        gl.glEnable(GL_BLEND);
        gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // far faces first, so blending composes back to front
        transparentFaces = ListFunctions.sortBy(transparentFaces,
                face -> -GeomUtil.getAveragePoint(face.getPoints()).subtract(camera.getPosition()).lengthSquared());

        gl.glPolygonOffset(0f, 0f);
        drawFaces(gl, transparentFaces);
        gl.glDisable(GL_BLEND);

    }

    /**
     * Builds one batch holding one normal and one colour per triangle, so the three lists stay
     * aligned index by index for drawBatch.
     */
    private void drawFaces(GL3 gl, List<Face> faces) {
        List<List<Vector3d>> polygons = new ArrayList<>();
        List<Vector3d> normals = new ArrayList<>();
        List<Vector4d> colors = new ArrayList<>();

        for (Face face : faces) {
            // The normal is negated to suit the clockwise front-face setting from init.
            Vector3d normal = GeomUtil.getNormal(face.getPoints()).multiply(-1);
            Vector4d color;
            if (face.isSelected()) {
                color = new Vector4d(1.0, 0.6f, 0.4f, 1);
            } else {
                color = new Vector4d(
                        face.getColor().x,
                        face.getColor().y,
                        face.getColor().z,
                        face.getColor().w);
            }

            Vector3d offset;
            // Faces whose normal is parallel to z are drawn in place; every other face is raised
            // 0.002 in z.
            if (normal.isParallelTo(new Vector3d(0, 0, 1))) {
                offset = new Vector3d(0.0, 0.0, 0);
            } else {
                offset = new Vector3d(0, 0, 0.002);
            }
            for (List<Vector3d> triangle : face.getTriangles()) {
                polygons.add(ListFunctions.map(triangle, point -> point.add(offset)));
                normals.add(normal);
                colors.add(color);
            }
        }


        glRenderer.drawBatch(gl, GL_TRIANGLES, polygons, normals, colors);

    }

    /**
     * Each visible triangle adds either 0 or 2 section points, so the list always holds whole
     * pairs.
     */
    private void drawClippedLines(GL3 gl) {
        if (!model.isClipActive()) {
            return;
        }

        List<Vector3d> points = new ArrayList<>();
        for (Face face : model.getVisibleFaces()) {
            gl.glLineWidth(2);
            for (List<Vector3d> triangle : face.getTriangles()) {
                points.addAll(getClippingLine(triangle));
            }
        }

        glRenderer.drawLines(gl, points, new Vector4d(0.2f, 0.2f, 0.2f, 1.0));
    }

    /**
     * Selected faces with fewer than three points, which are lines, use the selection colour at
     * alpha 0.2; all other outlines are dark.
     */
    private void drawEdges(GL3 gl) {
        gl.glLineWidth(2);
        for (Face face : model.getVisibleFaces()) {
            List<Vector3d> points = face.getPoints();
            Vector4d color;
            if (face.isSelected() && face.getPoints().size() < 3) {
                color = new Vector4d(1.0, 0.6f, 0.4f, 0.2f);
            } else {
                color = new Vector4d(0.2f, 0.2f, 0.0f);
            }
            glRenderer.drawLineLoop(gl, points, color);
        }
    }

    /**
     * Draws a camera-facing square at each face point, using the transform's first two columns as
     * the right and up axes. The half-size is distance/350, so a point 35 units away gets 0.1 and
     * a 0.2-wide square, keeping markers a similar size on screen. In orthographic mode the
     * half-size is fixed at 0.1. A point shared by several faces is drawn once per face.
     */
    private void drawVertices(GL3 gl) {
        gl.glLineWidth(2);
        Matrix4d transform = camera.getTransform();
        Vector3d cameraRight = new Vector3d(
                transform.getEntry(0, 0), transform.getEntry(1, 0), transform.getEntry(2, 0));
        Vector3d cameraUp = new Vector3d(
                transform.getEntry(0, 1), transform.getEntry(1, 1), transform.getEntry(2, 1));
        List<Vector3d> allPoints = new ArrayList<>();

        for (Face face : model.getVisibleFaces()) {
            List<Vector3d> points = face.getPoints();
            for (int i = 0; i < points.size(); i++) {
                Vector3d point = points.get(i);
                double s = camera.getPosition().subtract(point).length() / 350.0;
                if (camera.isOrthogonal()) {
                    s = 0.1;
                }
                Vector3d right = cameraRight.multiply(s);
                Vector3d up = cameraUp.multiply(s);

                // The corners go around the square: bottom-left, top-left, top-right,
                // bottom-right.
                allPoints.add(point.subtract(right).subtract(up));
                allPoints.add(point.subtract(right).add(up));
                allPoints.add(point.add(right).add(up));
                allPoints.add(point.add(right).subtract(up));
            }
        }
        glRenderer.drawQuads(gl, allPoints, new Vector3d(new double[]{1.0, 0.0, 0.0, 0.0}), new Vector4d(0,0,0,1));
    }

    /**
     * Finds where triangle edges cross z = clipPosition. An edge counts only when exactly one end
     * is strictly above the plane, so the z values differ and t never divides by zero. For a.z=0,
     * b.z=10 and clip 4, t=0.4. A closed loop crosses an even number of times, so a triangle
     * yields 0 or 2 points.
     */
    private List<Vector3d> getClippingLine(List<Vector3d> triangle) {
        double clipPosition = model.getClipPosition();
        List<Vector3d> line = new ArrayList<>();
        for (int i = 0; i < triangle.size(); i++) {
            Vector3d a = triangle.get((i + 0) % triangle.size());
            Vector3d b = triangle.get((i + 1) % triangle.size());
            if ((a.getZ() > clipPosition) !=
                    (b.getZ() > clipPosition)) {
                double t = (clipPosition - a.getZ()) / (b.getZ() - a.getZ());
                line.add(new Vector3d(
                        a.getX() + t * (b.getX() - a.getX()),
                        a.getY() + t * (b.getY() - a.getY()),
                        clipPosition
                ));
            }
        }
        if (line.size() < 2) {
            return new ArrayList<Vector3d>();
        }
        return line;
    }

    /**
     * Copies the camera transform row by row, with entry (row x, column y) stored at x*4+y.
     */
    private float[] getModelViewMatrix() {
        float[] matrix = new float[16];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                matrix[x * 4 + y] = (float) camera.getTransform().getEntry(x, y);
            }
        }
        return matrix;
    }


    /**
     * Draws grid lines every 5 units across -500 to 500 in the z = 0 plane, skipping 0 where the
     * axes go: 200 lines in each direction. The positive half-axes are drawn at width 2 and the
     * negative halves at width 1.
     */
    private void drawGrid(GL3 gl) {
        gl.glLineWidth(1);
        for (double x = -500; x <= 500; x += 5) {
            if (x != 0) {
                glRenderer.drawLine(gl, new Vector3d(x, -500, 0), new Vector3d(x, 500, 0), new Vector4d(0.9f, 0.9f, 0.9f));
                glRenderer.drawLine(gl, new Vector3d(-500, x, 0), new Vector3d(500, x, 0), new Vector4d(0.9f, 0.9f, 0.9f));
            }
        }
        gl.glLineWidth(2);

        glRenderer.drawLine(gl, new Vector3d(0, 0, 0), new Vector3d(500, 0, 0), new Vector4d(0.9f, 0.5f, 0.5f));
        glRenderer.drawLine(gl, new Vector3d(0, 0, 0), new Vector3d(0, 500, 0), new Vector4d(0.5f, 0.9f, 0.5f));
        glRenderer.drawLine(gl, new Vector3d(0, 0, 0), new Vector3d(0, 0, 500), new Vector4d(0.5f, 0.5f, 0.9f));

        gl.glLineWidth(1);

        glRenderer.drawLine(gl, new Vector3d(0, 0, 0), new Vector3d(-500, 0, 0), new Vector4d(0.9f, 0.5f, 0.5f));
        glRenderer.drawLine(gl, new Vector3d(0, 0, 0), new Vector3d(0, -500, 0), new Vector4d(0.5f, 0.9f, 0.5f));
        glRenderer.drawLine(gl, new Vector3d(0, 0, 0), new Vector3d(0, 0, -500), new Vector4d(0.5f, 0.5f, 0.9f));
    }

    /**
     * Interleaves position and colour per vertex, giving 6 floats and a 24-byte stride; two
     * vertices make 12 floats, or 48 bytes of buffer data.
     */
    private void drawLine(GL3 gl, Vector3d start, Vector3d end, Vector3d color) {
        float[] vertices = {
                (float) start.getX(), (float) start.getY(), (float) start.getZ(), (float) color.getX(), (float) color.getY(), (float) color.getZ(),
                (float) end.getX(), (float) end.getY(), (float) end.getZ(), (float) color.getX(), (float) color.getY(), (float) color.getZ()
        };
        FloatBuffer vertexBuffer = GLBuffers.newDirectFloatBuffer(vertices);

        int[] vao = new int[1];
        int[] vbo = new int[1];
        // A fresh vertex array and buffer are created for each call and deleted after the draw, so
        // nothing persists between calls.
        gl.glGenVertexArrays(1, vao, 0);
        gl.glGenBuffers(1, vbo, 0);

        int VAO = vao[0];
        int VBO = vbo[0];

        gl.glBindVertexArray(VAO);

        gl.glBindBuffer(GL_ARRAY_BUFFER, VBO);

        gl.glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * Float.BYTES, vertexBuffer, GL3.GL_STATIC_DRAW);

        gl.glVertexAttribPointer(0, 3, gl.GL_FLOAT, false, 6 * Float.BYTES, 0);
        gl.glEnableVertexAttribArray(0);

        // Color attribute
        gl.glVertexAttribPointer(0, 3, gl.GL_FLOAT, false, 6 * Float.BYTES, 3 * Float.BYTES);
        gl.glEnableVertexAttribArray(1);

        gl.glBindBuffer(gl.GL_ARRAY_BUFFER, 0);
        gl.glBindVertexArray(0);

        gl.glUniformMatrix4fv(modelViewMatrixLocation, 1, false, getModelViewMatrix(), 0);

        // Bind VAO and draw the line
        gl.glBindVertexArray(VAO);
        gl.glDrawArrays(gl.GL_LINES, 0, 2); // Draw 2 vertices as a line
        gl.glBindVertexArray(0);

        // Cleanup
        gl.glDeleteVertexArrays(1, vao, 0);
        gl.glDeleteBuffers(1, vbo, 0);

    }

    /**
     * redraw queues a paint, and the faces appear on the next display.
     */
    public void setFaces(List<Face> faces) {
        model.setFaces(faces);
        redraw();
    }

    /**
     * Reads the client area on each call, so the size always reflects the latest resize.
     */
    public int getWidth() {
        return getClientArea().width;
    }

    public int getHeight() {
        return getClientArea().height;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    /**
     * Appends a new Vector3d with the same coordinates in place of the given instance.
     */
    private static void addCopyOfPoint(List points, Vector3d point) {
        points.add(new Vector3d(point.getX(), point.getY(), point.getZ()));
    }
}
