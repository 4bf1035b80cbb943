/*
 * Keyboard entry of one number in a popup over the 3D canvas. Digits, one decimal point, a leading
 * minus when allowed, and backspace edit the text; return or enter parses it and passes the value
 * and entry point to every registered callback.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.ui.TextPopup;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public class ScalarPopup extends TextPopup<BiConsumer<Double, Vector3d>> {

    private final JoglCanvas mainCanvas;
    private boolean allowNegative = false;

    public ScalarPopup(JoglCanvas mainCanvas) {
        this.mainCanvas = mainCanvas;
    }

    /**
     * Point length away from a towards b: a (0,0,0), b (3,4,0), length 10 gives (6,8,0).
     */
    public static Vector3d getEndPointByLength(Vector3d a, Vector3d b, double length) {
        return a.add(b.subtract(a).normalize().multiply(length));
    }

    public void setAllowNegative(boolean allowNegative) {
        this.allowNegative = allowNegative;
    }

    @Override
    protected void redraw() {
        mainCanvas.redraw();
    }

    @Override
    protected Vector3d projectWorldToScreen(Vector3d worldPoint) {
        return mainCanvas.projectWorldToScreen(worldPoint);
    }

    @Override
    protected void addCharacter(KeyEvent e) {
        if (e.character >= '0' && e.character <= '9') {
            text += e.character;
        } else if (e.character == '-' && text.isEmpty() && allowNegative) {
            text += e.character;
        } else if (e.character == '.' && !text.contains(".")) {
            text += e.character;
        } else if (e.keyCode == SWT.BS && !text.isEmpty()) { // backspace
            text = text.substring(0, text.length() - 1);
        } else if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) { // return or enter
            try {
                // Empty text or a lone "-" or "." fails to parse, so the callbacks do not run and
                // the text is set to null.
                double distance = Double.parseDouble(text);
                textEnteredCallbacks.forEach(callback -> callback.accept(distance, textEntryPoint));
            } catch (NumberFormatException ex) {
                text = null;
            }
        }
    }
}
