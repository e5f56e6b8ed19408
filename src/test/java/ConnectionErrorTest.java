import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** With the score server down, the invite shows the connection error. */
public class ConnectionErrorTest {
    @Test
    public void inviteWithServerDownShowsConnectionError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Emulator.start("http://localhost:" + port + "/scores");
        ScoresTest.invite("amy@example.org");
        assertTrue(Emulator.screen.hasError);
        assertEquals("Connection error...", Emulator.screen.statusMessage);
    }
}
