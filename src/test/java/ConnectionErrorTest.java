import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** With the score server down, the invite shows the connection error and the contact e-mail. */
public class ConnectionErrorTest {
    @Test
    public void inviteWithServerDownShowsConnectionError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Emulator.start("http://localhost:" + port + "/scores", "support.team@samplegames.example");
        ScoresTest.invite("amy@example.org");
        assertTrue(Emulator.screen.hasError);
        assertEquals("Connection error...", Emulator.screen.statusMessage);

        // Two lines of message, then the e-mail, too long for one line and with no space, cut
        // before its '@'.
        Emulator.GlyphClips g = new Emulator.GlyphClips();
        Emulator.draw(g);
        List<Integer> lines = new ArrayList<>();
        for (int[] clip : g.clips) {
            if (!lines.contains(clip[0])) {
                lines.add(clip[0]);
            }
        }
        assertEquals(List.of(99, 115, 135, 151), lines);
    }
}
