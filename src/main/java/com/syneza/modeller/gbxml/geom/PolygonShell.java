/*
 * Draws lists of 3d points as 2d polygon outlines in an SWT window, with a small demo in main.
 * main passes a fixed list of points and an empty list to Triangulator.triangulate and shows the
 * returned point lists. displayPolygons opens a window whose paint handler finds one x/y bounding
 * box around all the lists, scales them uniformly to fit the canvas, and draws each list as a
 * closed outline. z is ignored. The call returns only after the window is closed.
 */
package com.syneza.modeller.gbxml.geom;

import com.syneza.modeller.canvas3d.Triangulator;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.List;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PolygonShell {

    public static void main(String[] args) {
        // The sample points all lie at z = 2. Only x and y reach the screen.
        List<Vector3d> polygon = List.of(
                new Vector3d(12.219980000000001, 22.220000000000002, 2),
                new Vector3d(12.219970000000002, 22.220000000000002, 2),
                new Vector3d(10.227540000000001, 26.913380000000004, 2),
                new Vector3d(6.9477, 20.668400000000002, 2),
                new Vector3d(6.947710000000001, 20.668400000000002, 2),
                new Vector3d(7.762600000000001, 22.220000000000002, 2),
                new Vector3d(12.219970000000002, 22.220000000000002, 2),
                new Vector3d(13.317330000000002, 19.635070000000002, 2));

        List<List<Vector3d>> triangulation = new Triangulator().triangulate(polygon, List.of());

        displayPolygons(triangulation);
    }

    public static void displayPolygon(List<Vector3d> list) {
        // Wraps the single outline so it goes through the same fitting and drawing path as a list
        // of outlines.
        displayPolygons(List.of(list));
    }

    public static void displayPolygons(List<List<Vector3d>> list) {
        // A fixed seed gives the same colour sequence on each run. Because this Random is shared
        // by every repaint, the colours still change from one repaint to the next.
        Random random = new Random(0);

        // Create a Display and Shell
        final Display display = Display.getCurrent() == null ? new Display() : Display.getCurrent();
        // The display comes from Display.getCurrent when the calling thread already has one, so a
        // second call on that thread does not create another Display.
        final Shell     shell   = new Shell(display);
        shell.setText("Polygon Drawing Example");
        shell.setSize(400, 400);
        shell.setLayout(new FillLayout());

        // Create a Canvas to draw the polygon
        final Canvas canvas = new Canvas(shell, SWT.NONE);

        // Paint the background and the polygons
        canvas.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {


                // Everything below runs on every repaint, so a resize re-fits the drawing to the
                // new canvas bounds.
                GC gc = e.gc;
                gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
                gc.fillRectangle(canvas.getBounds());

                // Set the color for the polygon
                gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));

                // Calculate the scaling factor and offset to fit the polygon
                int canvasWidth  = canvas.getBounds().width;
                int canvasHeight = canvas.getBounds().height;
                // These start at the extreme values so the first point seen sets all four. If the
                // list is empty, they stay extreme, but nothing is drawn.
                double minX      = Double.MAX_VALUE;
                double minY      = Double.MAX_VALUE;
                double maxX      = -Double.MAX_VALUE;
                double maxY      = -Double.MAX_VALUE;

                // Find the bounding box of all polygons
                for (List<Vector3d> polygon : list) {
                    for (Vector3d point : polygon) {
                        minX = Math.min(minX, point.getX());
                        minY = Math.min(minY, point.getY());
                        maxX = Math.max(maxX, point.getX());
                        maxY = Math.max(maxY, point.getY());
                    }
                }

                // The margin widens the fitted extent by 20 model units before scaling, then
                // shifts each point by 10 pixels.
                double margin = 10.0;
                // For example, x values from 7 to 13 on a 400-pixel-wide canvas give 400 / (6 +
                // 20) ≈ 15.4 pixels per unit. Taking the smaller of the two scales keeps the
                // aspect ratio.
                double scaleX = (canvasWidth) / (maxX - minX + margin * 2);
                double scaleY = (canvasHeight) / (maxY - minY + margin * 2);
                double scale  = Math.min(scaleX, scaleY);
                // Draw the polygon
                for (List<Vector3d> polygon : list) {
                    // nextInt(255) yields 0 to 254, so each channel stays below full intensity.
                    // Each outline gets its own colour.
                    gc.setForeground(new Color(random.nextInt(255), random.nextInt(255), random.nextInt(255)));
                    int[] pointArray = new int[polygon.size() * 2];
                    for (int i = 0; i < polygon.size(); i++) {
                        Vector3d point = polygon.get(i);
                        // y is not flipped, so larger model y values are drawn further down the
                        // canvas.
                        pointArray[i * 2] = (int) ((point.getX() - minX) * scale + margin);
                        pointArray[i * 2 + 1] = (int) ((point.getY() - minY) * scale + margin);
                    }
                    gc.drawPolygon(pointArray);
                }
            }
        });

        // This loop blocks the caller until the shell is disposed, which happens when the user
        // closes the window.
        shell.open();

        // Start the event loop
        while (!shell.isDisposed()) {
            // readAndDispatch returns false when no event is pending, so the thread sleeps until
            // the next event instead of spinning.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

    }
}
