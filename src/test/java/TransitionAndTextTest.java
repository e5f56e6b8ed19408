import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screen wipe's ending, and the width the bitmap text measures and the box it is cut to. */
public class TransitionAndTextTest {
    /** Updates the wipe until it reports its end, and returns how many updates that took. */
    static int updatesToEnd(WipeTransition wipe) {
        int updates = 1;
        while (wipe.update() == 0) {
            updates++;
        }
        return updates;
    }

    @Test
    public void coverKeepsItsLastFrameAndRevealFinishes() {
        WipeTransition wipe = new WipeTransition();
        wipe.start(0, 0, 240, 299, 8, 12, 10, 1);
        assertEquals(7, updatesToEnd(wipe));
        assertFalse(wipe.finished);
        assertEquals(0, wipe.update());

        wipe.start(0, 0, 240, 299, 8, 0, 10, 1);
        assertEquals(7, updatesToEnd(wipe));
        assertTrue(wipe.finished);
        assertEquals(0, wipe.update());
    }

    @Test
    public void textMeasuresByGlyphAdvanceIgnoringCase() {
        assertEquals(63, TextRenderer.measureWidth("FIGHT", 3));
        assertEquals(63, TextRenderer.measureWidth("Fight", 3));
        assertEquals(37, TextRenderer.measureWidth("Fight", 1));
        assertEquals(0, TextRenderer.measureWidth("Fight", 4));
    }

    @Test
    public void glyphsCrossingTheBottomOfABoxAreCutAtIt() {
        Emulator.GlyphClips g = new Emulator.GlyphClips();
        BattleCanvas.graphics = g;
        for (int size = 1; size <= 3; size++) {
            // The box runs from y 100 to 120, so 5 rows of a glyph drawn at 115 show.
            TextRenderer.drawAligned("A", 10, 115, size, 0, 0, 100, 240, 20);
            assertArrayEquals("size " + size, new int[] {115, 5}, g.clips.get(size - 1));
        }
    }
}
