package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's DirectGraphics (no registry serves that API): only the drawImage that the
 * game calls. manipulation is 0 (none), 8192 (flip horizontal), 16384 (flip vertical) or 90, 180,
 * 270 (rotate counter-clockwise).
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
