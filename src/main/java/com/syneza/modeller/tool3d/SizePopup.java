/*
 * Collects two numbers typed as one string in a popup over the 3D canvas, and on Enter passes both
 * to each registered callback. Redrawing and world-to-screen projection go to the canvas given to
 * the constructor.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.ui.TextPopup;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public class SizePopup extends TextPopup<BiConsumer<Double, Double>> {
    private final JoglCanvas mainCanvas;

    public SizePopup(JoglCanvas mainCanvas) {
        this.mainCanvas = mainCanvas;
    }

    // Accepts two numbers separated by a single ',' or 'x', e.g. "3.5x2"
    @Override protected void addCharacter(KeyEvent e) {
        if(e.character >= '0' && e.character <= '9') {
            text += e.character;
        } else if(e.character == '.' && !text.replaceAll("^.*[,x]", "").contains(".")) {
            text += e.character;
        } else if((e.character == ',' || e.character == 'x') && !(text.contains(",") || text.contains("x"))) {
            text += e.character;
        } else if(e.keyCode == SWT.BS && !text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
        } else if(e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
            // split drops a trailing empty part, so "3x" gives one part and clears the text. "x2"
            // gives an empty first part, whose parse throws, so it also clears the text.
            try {String[] parts = text.split("[,x]");
                if(parts.length == 2) {
                    double distance1 = Double.parseDouble(parts[0]);
                    double distance2 = Double.parseDouble(parts[1]);
                    textEnteredCallbacks.forEach(callback -> callback.accept(distance1, distance2));
                } else {
                    text = null;
                }
            } catch(NumberFormatException ex) {
                text = null;
            }
        }
    }

    @Override protected void redraw() {mainCanvas.redraw();}

    @Override protected Vector3d projectWorldToScreen(Vector3d worldPoint) {return mainCanvas.projectWorldToScreen(worldPoint);}
}
