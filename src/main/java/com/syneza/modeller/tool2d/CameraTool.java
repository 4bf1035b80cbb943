/*
 * Plan-view navigation tool. Dragging with the middle button pans the canvas by the pointer's
 * movement since the last event, and the wheel passes its count and the pointer position to the
 * canvas zoom.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;

import org.eclipse.swt.events.MouseEvent;

public class CameraTool implements Tool2d
{
    private final PlanCanvas planCanvas;
    private boolean dragging;
    /**
     * Pointer position at the last press or drag, so each pan moves only by the change since then.
     */
    private int prevX, prevY;

    public CameraTool(PlanCanvas planCanvas)
    {
        this.planCanvas = planCanvas;
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        if (event.button == 2)
        {
            prevX = event.x;
            prevY = event.y;
            dragging = true;
        }
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        if (event.button == 2)
        {
            dragging = false;
        }
    }

    @Override
    public void mouseDragged(MouseEvent event)
    {
        if (dragging)
        {
            // For example, a drag from (100,50) to (110,45) pans by (10,-5) and then stores
            // (110,45) for the next step.
            planCanvas.pan(event.x - prevX, event.y - prevY);
            prevX = event.x;
            prevY = event.y;
        }
    }

    @Override
    public void mouseWheel(MouseEvent event)
    {
        // Zoom in/out
        planCanvas.zoom(event.count, event.x, event.y);
    }
}
