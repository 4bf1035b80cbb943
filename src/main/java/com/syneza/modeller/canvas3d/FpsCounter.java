/*
 * Measures frame rate. displayFrame counts frames and, once more than a second has passed, stores
 * frames per elapsed second and restarts the count. displayFps draws the stored value.
 */
package com.syneza.modeller.canvas3d;

import org.eclipse.swt.graphics.GC;

public class FpsCounter {
    private long lastFPSTime;
    private float fps;
    private int frameCount;

    public void displayFrame() {
        long currentTime = System.nanoTime();
        if (lastFPSTime == 0) {
            lastFPSTime = currentTime;
        }
        long timeElapsed = currentTime - lastFPSTime;
        if (timeElapsed > 1000000000) {
            // 60 frames over 1.2 seconds give 50.
            fps = frameCount / (timeElapsed / 1000000000f);
            lastFPSTime = currentTime;
            frameCount = 0;
        }
        frameCount++;
    }

    public void displayFps(GC gc) {
        gc.drawText("FPS: " + fps, 10, 10, true);
    }
}
