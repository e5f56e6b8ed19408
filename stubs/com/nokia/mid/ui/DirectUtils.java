package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for Nokia's DirectUtils (no registry serves that API): a DirectGraphics that draws
 * through MIDP 2.0 drawRegion.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * MIDP rotates clockwise, so a counter-clockwise 90 is its 270 and the other way round.
     */
    static int transform(int manipulation) {
        switch (manipulation) {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
