/*
 * Drives the menu from the title on one MIDlet shared by the class, and checks the item list, its
 * wrap-around, the sound toggle and the scrolling of the Help and About pages. Each test ends back
 * on the menu, screen 12, so the next one can start from there whatever order they run in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start to the menu, the sound toggle, and the Help and About pages. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:9/scores");
    }

    @Test
    public void titleLeadsToMenuWhoseItemsCycle() {
        // On a fresh start the title is still up, so this waits more than ten ticks before leaving
        // it.
        if (Emulator.screen.screenId == 11) {
            int frame = BattleCanvas.frameCount;
            Emulator.waitFor(() -> BattleCanvas.frameCount > frame + 10, "the title's blink to tick");
        }
        Emulator.choose(Emulator.EXHIBITION);
        Emulator.waitForSelect();
        // The right soft key leaves warrior select and returns to the menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(12);
        // Seven items: Sound sits at index 3, which matches Emulator.SOUND.
        assertArrayEquals(new String[] {"Exhibition", "Tournament", "High Score", "Sound On", "Help", "About", "Exit"}, Emulator.screen.menuItems);
        // Each press of right moves the selection one step forward; the seventh press wraps from 6
        // back to 0, since 7 % 7 is 0.
        for (int i = 1; i <= 7; i++) {
            Emulator.press(Emulator.key(Canvas.RIGHT));
            Emulator.waitForScreen(12);
            assertEquals(i % 7, Emulator.screen.menuIndex);
        }
        // From index 0, left wraps round to 6, which is Exit.
        Emulator.press(Emulator.key(Canvas.LEFT));
        Emulator.waitForScreen(12);
        assertEquals(6, Emulator.screen.menuIndex);
    }

    @Test
    public void soundItemStopsAndAllowsTheMusic() {
        Emulator.choose(Emulator.SOUND);
        Emulator.waitFor(() -> "Sound Off".equals(Emulator.screen.menuItems[3]), "Sound Off");
        // With sound off no track is current, and a playSound call keeps it that way.
        assertFalse(BattleCanvas.soundManager.playbackEnabled);
        assertEquals(-1, BattleCanvas.soundManager.currentTrack);
        BattleCanvas.playSound(1);
        assertEquals(-1, BattleCanvas.soundManager.currentTrack);

        // The menu is still on index 3, so fire toggles the sound back on and track 0 becomes
        // current again.
        Emulator.press(Emulator.key(Canvas.FIRE));
        Emulator.waitFor(() -> "Sound On".equals(Emulator.screen.menuItems[3]), "Sound On");
        assertTrue(BattleCanvas.soundManager.playbackEnabled);
        assertEquals(0, BattleCanvas.soundManager.currentTrack);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        Emulator.choose(Emulator.HELP);
        Emulator.waitForScreen(41);
        assertEquals(27, Emulator.screen.helpText.length);
        // One press of down goes straight to -182 on the 27-line help page, and a second press
        // keeps it there. One press of up returns to 0.
        Emulator.press(Emulator.key(Canvas.DOWN));
        assertEquals(-182, BattleCanvas.scrollOffset);
        Emulator.press(Emulator.key(Canvas.DOWN));
        assertEquals(-182, BattleCanvas.scrollOffset);
        Emulator.press(Emulator.key(Canvas.UP));
        assertEquals(0, BattleCanvas.scrollOffset);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(12);

        Emulator.choose(Emulator.ABOUT);
        Emulator.waitForScreen(42);
        assertEquals("Developed by:", Emulator.screen.helpText[1]);
        Emulator.press(Emulator.key(Canvas.DOWN));
        // The About text needs no scrolling, so down leaves the offset at 0.
        assertEquals(0, BattleCanvas.scrollOffset);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(12);
    }
}
