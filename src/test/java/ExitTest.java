import static org.junit.Assert.assertNotNull;

import java.util.TimerTask;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit shows the logo, then destroys the MIDlet and hands the host back. */
public class ExitTest {
    @Test
    public void exitShowsLogoAndEndsTheMidlet() throws Exception {
        Emulator.start("http://localhost:9/scores");
        Emulator.choose(Emulator.EXIT);
        Emulator.waitForScreen(20);
        assertNotNull(BattleCanvas.splashImage);
        // notifyDestroyed ends the MIDlet's context in the host; destroyApp cancels the game's timer.
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(Emulator.midlet) == null, "notifyDestroyed");
        try {
            Emulator.screen.timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            throw new AssertionError("the game's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }
}
