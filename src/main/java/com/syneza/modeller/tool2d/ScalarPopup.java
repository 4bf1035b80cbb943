/*
 * Length popup for the 2D tools: it accepts digits, a single decimal point and backspace, and on
 * Enter passes the parsed number and the entry point to every registered callback. Drawing goes to
 * the plan canvas, and world points map to canvas pixels with the z coordinate set to 0.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.ui.TextPopup;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public class ScalarPopup extends TextPopup<BiConsumer<Double, Vector2d>> {

    private final PlanCanvas planCanvas;

    public ScalarPopup(PlanCanvas planCanvas) {
        this.planCanvas = planCanvas;
    }

    public static Vector2d getEndPointByLength(Vector2d start, Vector2d end, double length) {
        // Keeps the direction from start to end and scales it to length: start (1,1), end (1,5),
        // length 2 gives (1,3).
        return start.add(end.subtract(start).normalize().multiply(length));
    }

    @Override
    protected void redraw() {
        planCanvas.redraw();
    }

    @Override
    protected Vector3d projectWorldToScreen(Vector3d worldPoint) {
        return new Vector3d(planCanvas.tx(worldPoint.getX()), planCanvas.ty(worldPoint.getY()), 0);
    }

    @Override
    protected void addCharacter(KeyEvent e) {
        if (e.character >= '0' && e.character <= '9') {
            text += e.character;
        } else if (e.character == '.' && !text.contains(".")) {
            text += e.character;
        } else if (e.keyCode == SWT.BS && !text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
        } else if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
            try {
                double distance = Double.parseDouble(text);
                // Each callback gets a new Vector2d built from textEntryPoint rather than the
                // popup's own object.
                textEnteredCallbacks.forEach(callback -> callback.accept(distance,
                    new Vector2d(textEntryPoint)));
            } catch (NumberFormatException ex) {
                // Empty text or a lone "." fails to parse, so the text becomes null and no
                // callback runs.
                text = null;
            }
        }
    }
}
